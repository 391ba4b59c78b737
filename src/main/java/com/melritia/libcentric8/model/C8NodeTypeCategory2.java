/*
 * A C8Node fixed to type "Category2"; the JSON constructor throws a RuntimeException with the
 * indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeCategory2 extends C8Node {

    public C8NodeTypeCategory2() {
        super("Category2");
    }

    public C8NodeTypeCategory2(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("Category2")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Category2 JSON:" + jo.toString(2));
        }
    }
}
