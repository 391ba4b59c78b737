/*
 * Models a SizeChartDimension node: after the type check, the JSON constructor registers one
 * boolean, three references, two strings and four doubles, passing each key to the typed helper
 * for its value.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSizeChartDimension extends C8Node {

    public C8NodeTypeSizeChartDimension() {
        super("SizeChartDimension");
    }

    public C8NodeTypeSizeChartDimension(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SizeChartDimension")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SizeChartDimension JSON:" + json.toString(2));
        }

        addAttrBoolean(json, "Blanks");

        addAttrRef(json, "Original");

        addAttrRef(json, "Actual");

        addAttrRef(json, "OriginalPGD");

        addAttrString(json, "Comment");

        addAttrString(json, "ReviewComment");

        // Shrinkage, Stretch and both tolerances are read as doubles; ToleranceNegative has its
        // own key rather than being derived from Tolerance.
        addAttrDouble(json, "Shrinkage");

        addAttrDouble(json, "Stretch");

        addAttrDouble(json, "Tolerance");

        addAttrDouble(json, "ToleranceNegative");
    }
}
