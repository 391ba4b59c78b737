/*
 * A C8Node of type "ApparelDimension". The JSON constructor checks the type, then registers a
 * fixed set of boolean, string and vector attributes from the same object.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeApparelDimension extends C8Node {

    public C8NodeTypeApparelDimension() {
        super("ApparelDimension");
    }

    public C8NodeTypeApparelDimension(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("ApparelDimension")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be ApparelDimension JSON:" + jo.toString(2));
        }


        // Reached only after the type check passes, so JSON of another type never gets these
        // attributes.
        addAttrBoolean(jo, "Active");
        addAttrString(jo, "Description");
        addAttrString(jo, "DimDescAlt1");
        addAttrVector(jo, "Tags", "stringvector");
        addAttrString(jo, "Translate");
        addAttrString(jo, "Video");
    }
}
