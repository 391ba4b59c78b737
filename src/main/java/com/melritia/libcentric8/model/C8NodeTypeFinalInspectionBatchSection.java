/*
 * Models a FinalInspectionBatchSection node by naming its attribute keys. The JSONObject
 * constructor hands the object to C8Node and then rejects it with a RuntimeException that includes
 * the indented JSON unless getType() equals FinalInspectionBatchSection exactly.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBatchSection extends C8Node {
    static public final String ACTUAL_SAMPLES_TESTED = "ActualSamplesTested";
    static public final String CAPTURE_MEASURMENT_SAMPLES = "CaptureMeasurementSamples";
    static public final String INSPECTION_SECTION_STATE = "InspectionSectionState";
    /**
     * Holds the same text as INSPECTION_SECTION_STATE but is a separate constant, so the two must
     * be changed one at a time to stay equal.
     */
    static public final String PREFIX_INSPECTION_SECTION_STATE = "InspectionSectionState";
    static public final String SAMPLES = "Samples";
    static public final String SAMPLING_PLAN = "SamplingPlan";
    static public final String SECTION = "Section";
    static public final String SUBTYPE = "Subtype";
    static public final String TARGET_SAMPLES_TESTED = "TargetSamplesTested";
    static public final String TESTS = "Tests";

    public C8NodeTypeFinalInspectionBatchSection() {
        super("FinalInspectionBatchSection");
    }

    public C8NodeTypeFinalInspectionBatchSection(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionBatchSection")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBatchSection JSON:"
                            + node.toString(2));
        }

    }
}
