/*
 * A C8Node fixed to type "BuildInAttribute"; the JSON constructor throws a RuntimeException with
 * the indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeBuildInAttribute extends C8Node {

    public C8NodeTypeBuildInAttribute() {
        super("BuildInAttribute");
    }

    public C8NodeTypeBuildInAttribute(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("BuildInAttribute")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be BuildInAttribute JSON:" + jo.toString(2));
        }
    }
}
