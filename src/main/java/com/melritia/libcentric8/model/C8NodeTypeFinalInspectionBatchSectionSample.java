/*
 * Models a FinalInspectionBatchSectionSample node with three key constants. The JSON constructor
 * rejects any object whose type, read through C8Node, is not exactly
 * FinalInspectionBatchSectionSample.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBatchSectionSample extends C8Node {

    static public final String COLOR_WAY = "FIBSSampleColorway";
    static public final String SAMPLE_SIZE = "FIBSSampleSize";
    /**
     * Its text matches FI_SAMPLE_DIMENSIONS in C8NodeTypeFinalInspectionBatchTest, unlike the
     * FIBS-prefixed keys above it.
     */
    static public final String SAMPLE_SIZE_DIMENSIONS = "FISampleDimensions";

    public C8NodeTypeFinalInspectionBatchSectionSample() {
        super("FinalInspectionBatchSectionSample");
    }

    public C8NodeTypeFinalInspectionBatchSectionSample(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionBatchSectionSample")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBatchSectionSample JSON:"
                            + node.toString(2));
        }

    }
}
