/*
 * Models a FinalInspectionBatchSectionSampleDimension node through six attribute key constants.
 * The JSON constructor lets C8Node read the object and then throws a RuntimeException carrying the
 * indented JSON if the type differs from FinalInspectionBatchSectionSampleDimension.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBatchSectionSampleDimension extends C8Node {

    static public final String DEVIATION = "Deviation";
    static public final String FI_BATCH_TEST = "FIBatchTest";
    /**
     * Has the same text as the constant of the same name in C8NodeTypeFinalInspectionBatchTest, so
     * both classes address the attribute by one key.
     */
    static public final String FI_SIZE_CHART_DIMENSION = "FISizeChartDimension";
    static public final String MEASURED_VALUE = "MeasuredValue";
    static public final String OUT_OF_TOLERANCE = "OutOfTolerance";
    static public final String TARGET_VALUE = "TargetValue";

    public C8NodeTypeFinalInspectionBatchSectionSampleDimension() {
        super("FinalInspectionBatchSectionSampleDimension");
    }

    public C8NodeTypeFinalInspectionBatchSectionSampleDimension(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionBatchSectionSampleDimension")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBatchSectionSampleDimension JSON:" + node.toString(2));
        }

    }
}
