package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeStyleAttributes extends C8Node {

    public C8NodeTypeStyleAttributes() {
        super("StyleAttributes");
    }


    /**
     * Only checks that the type is StyleAttributes; any other type throws a RuntimeException.
     */
    public C8NodeTypeStyleAttributes(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("StyleAttributes")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be StyleAttributes JSON:" + json.toString(2));
        }
    }
}
