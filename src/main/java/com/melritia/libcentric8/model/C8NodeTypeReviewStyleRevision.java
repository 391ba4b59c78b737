/*
 * Models a ReviewStyleRevision node: after the type check, the JSON constructor registers Pages as
 * a vector tagged refvector and State through addLocalizedEnum.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeReviewStyleRevision extends C8Node {

    public C8NodeTypeReviewStyleRevision() {
        super("ReviewStyleRevision");
    }

    public C8NodeTypeReviewStyleRevision(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("ReviewStyleRevision")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be ReviewStyleRevision JSON:" + json.toString(2));
        }

        // The third argument names the vector kind; the size-chart revision types pass the same
        // refvector tag for Pages.
        addAttrVector(json, "Pages", "refvector");

        addLocalizedEnum(json, "State");

    }
}
