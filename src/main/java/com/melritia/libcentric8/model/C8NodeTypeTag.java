/*
 * Typed wrapper for Tag nodes: the JSON constructor lets C8Node parse the object and throws a
 * RuntimeException unless its type is Tag.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeTag extends C8Node {


    public C8NodeTypeTag() {
        super("Tag");
    }

    public C8NodeTypeTag(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("Tag")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Tag JSON:" + jsonObject.toString(2));
        }
    }
}
