/*
 * Models a SizeChartReviewSize node: after the type check, the JSON constructor registers a
 * ReviewSize reference and a ReviewSizeSamples vector tagged refvector; a mismatched type throws
 * RuntimeException with the JSON indented by two.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSizeChartReviewSize extends C8Node {

    public C8NodeTypeSizeChartReviewSize() {
        super("SizeChartReviewSize");
    }

    public C8NodeTypeSizeChartReviewSize(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SizeChartReviewSize")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SizeChartReviewSize JSON:" + json.toString(2));
        }
        addAttrRef(json, "ReviewSize");

        addAttrVector(json, "ReviewSizeSamples", "refvector");
    }
}
