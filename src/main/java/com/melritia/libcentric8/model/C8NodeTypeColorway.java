/*
 * A C8Node of type "Colorway". After the type check, the JSON constructor stores any "Samples"
 * array as a change attribute.
 */
package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeColorway extends C8Node {

    public C8NodeTypeColorway() {
        super("Colorway");
    }

    public C8NodeTypeColorway(JSONObject jo) throws JSONException {
        super(jo);
        
        if (!getType().equals("Colorway")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Colorway JSON:" + jo.toString(2));
        }
        
        // An absent or non-array "Samples" adds nothing. Otherwise its values go into a
        // "refvector" change attribute named Samples.
        JSONArray samples = jo.optJSONArray("Samples");
        if (samples != null) {
            C8ChangeNodeAttribute attr = new C8ChangeNodeAttribute("Samples", "refvector", null);
            attr.addValues(samples);
            putChangeAttribute(attr);
        }
    }
}
