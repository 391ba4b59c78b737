/*
 * A C8Node fixed to type "ColorwaySettings"; the JSON constructor throws a RuntimeException with
 * the indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeColorwaySettings extends C8Node {

    public C8NodeTypeColorwaySettings() {
        super("ColorwaySettings");
    }

    public C8NodeTypeColorwaySettings(JSONObject jo) throws JSONException {
        super(jo);
        
        if (!getType().equals("ColorwaySettings")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be ColorwaySettings JSON:" + jo.toString(2));
        }
    }
}
