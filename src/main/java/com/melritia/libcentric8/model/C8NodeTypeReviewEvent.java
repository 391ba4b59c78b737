/*
 * Models a ReviewEvent node; beyond what C8Node reads, the JSON constructor only checks the type,
 * and on a mismatch it throws RuntimeException with the JSON printed at an indent of two.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeReviewEvent extends C8Node {

    public C8NodeTypeReviewEvent() {
        super("ReviewEvent");
    }


    public C8NodeTypeReviewEvent(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("ReviewEvent")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be ReviewEvent JSON:" + json.toString(2));
        }
    }

}
