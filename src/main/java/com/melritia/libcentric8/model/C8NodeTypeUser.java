/*
 * Typed wrapper for User nodes: the JSON constructor lets C8Node parse the object and throws a
 * RuntimeException unless its type is User.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeUser extends C8Node {

    public C8NodeTypeUser() {
        super("User");
    }

    public C8NodeTypeUser(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("User")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be User JSON:" + jsonObject.toString(2));
        }
    }
}
