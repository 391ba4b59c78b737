/*
 * A C8Node fixed to type "Category1"; the JSON constructor throws a RuntimeException with the
 * indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeCategory1 extends C8Node {

    public C8NodeTypeCategory1() {
        super("Category1");
    }

    public C8NodeTypeCategory1(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("Category1")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Category1 JSON:" + jo.toString(2));
        }
    }
}
