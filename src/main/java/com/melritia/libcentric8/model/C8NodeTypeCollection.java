/*
 * A C8Node fixed to type "Collection"; the JSON constructor throws a RuntimeException with the
 * indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeCollection extends C8Node {
    public C8NodeTypeCollection() {
        super("Collection");
    }

    public C8NodeTypeCollection(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("Collection")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Collection JSON:" + jo.toString(2));
        }
    }

}
