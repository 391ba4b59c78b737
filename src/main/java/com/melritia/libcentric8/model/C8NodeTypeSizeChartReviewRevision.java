/*
 * Models a SizeChartReviewRevision node: after the type check, the JSON constructor registers the
 * IsCurrent and Usable flags, RevisionComment, the State enum, StateChangeTime and Pages tagged
 * refvector.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSizeChartReviewRevision extends C8Node {

    public C8NodeTypeSizeChartReviewRevision() {
        super("SizeChartReviewRevision");
    }

    public C8NodeTypeSizeChartReviewRevision(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SizeChartReviewRevision")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SizeChartReviewRevision JSON:" + json.toString(2));
        }
        addAttrBoolean(json, "IsCurrent");

        addAttrBoolean(json, "Usable");

        addAttrString(json, "RevisionComment");

        addLocalizedEnum(json, "State");

        // StateChangeTime is the one key in this constructor registered through addAttrTime.
        addAttrTime(json, "StateChangeTime");

        addAttrVector(json, "Pages", "refvector");
    }
}
