/*
 * A C8Node fixed to type "Country"; the JSON constructor throws a RuntimeException with the
 * indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeCountry extends C8Node {

    public C8NodeTypeCountry() {
        super("Country");
    }

    public C8NodeTypeCountry(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("Country")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Country JSON:" + jo.toString(2));
        }

    }
}
