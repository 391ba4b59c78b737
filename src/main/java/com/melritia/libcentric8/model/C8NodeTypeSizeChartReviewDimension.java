/*
 * Models a SizeChartReviewDimension node: after the type check, the JSON constructor registers
 * five measurement doubles, an Actuals vector and a ReviewSize reference.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSizeChartReviewDimension extends C8Node {

    public C8NodeTypeSizeChartReviewDimension() {
        super("SizeChartReviewDimension");
    }

    public C8NodeTypeSizeChartReviewDimension(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SizeChartReviewDimension")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SizeChartReviewDimension JSON:" + json.toString(2));
        }
        addAttrDouble(json, "Pattern");
        addAttrDouble(json, "Revised");
        addAttrDouble(json, "RevisedPattern");
        addAttrDouble(json, "RevisedPatternWithShrinkage");
        addAttrDouble(json, "Target");
        // Actuals carries the doublevector tag, unlike the refvector tag passed for vectors in the
        // sibling node types.
        addAttrVector(json, "Actuals", "doublevector");
        addAttrRef(json, "ReviewSize");
    }
}
