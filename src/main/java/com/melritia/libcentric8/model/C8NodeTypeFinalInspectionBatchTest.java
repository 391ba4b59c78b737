/*
 * Models a FinalInspectionBatchTest node. It names its attribute keys and its response values, and
 * it pairs the response values with fixed array positions. The JSON constructor passes the object
 * to C8Node and then throws a RuntimeException that includes the indented JSON unless getType() is
 * exactly FinalInspectionBatchTest.
 */
package com.melritia.libcentric8.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBatchTest extends C8Node {
    static public final String ACTUAL_INSPECTED_CNT = "ActualInspectedCnt";
    static public final String COLORWAY = "Colorway";
    static public final String COMMENT = "Comment";
    static public final String DEFECTS = "Defects";
    static public final String DEVIATION_VALUES = "DeviationValues";
    static public final String FI_SAMPLE_DIMENSIONS = "FISampleDimensions";
    static public final String FI_SIZE_CHART_DIMENSION = "FISizeChartDimension";
    static public final String INTOLERANCE_CNT = "InToleranceCnt";
    static public final String OUTTOLERANCE_CNT = "OutToleranceCnt";
    static public final String PREFIX_TEST_RESPONSE = "InspectionTestResponse";
    static public final String RESPONSE = "Response";
    static public final String RESPONSE_FAILED = "Failed";
    static public final String RESPONSE_PASSED = "Passed";
    static public final String RESPONSE_TODO = "";
    static public final String TARGET_COLOR = "TargetColor";
    static public final String TEST_SPEC_REV = "TestSpecRev";

    /**
     * The order of this array fixes the meaning of the INDEX_BTN_ values below. For example,
     * RESPONSE_STATES[INDEX_BTN_FAIL] is RESPONSE_STATES[2], which is RESPONSE_FAILED. Reordering
     * the array or changing an index changes which response each index selects.
     */
    public static final String[] RESPONSE_STATES = {C8NodeTypeFinalInspectionBatchTest.RESPONSE_PASSED, C8NodeTypeFinalInspectionBatchTest.RESPONSE_TODO, C8NodeTypeFinalInspectionBatchTest.RESPONSE_FAILED};
    /**
     * These indices must stay within 0 to 2 to index the three-entry RESPONSE_STATES without an
     * ArrayIndexOutOfBoundsException. Because they are not final, their values are read at run
     * time rather than fixed as constants.
     */
    public static int INDEX_BTN_PASS = 0;
    public static int INDEX_BTN_TODO = 1;
    public static int INDEX_BTN_FAIL = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TEST_STATE {

    }

    public C8NodeTypeFinalInspectionBatchTest() {
        super("FinalInspectionBatchTest");
    }

    public C8NodeTypeFinalInspectionBatchTest(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionBatchTest")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBatchTest JSON:" + node
                            .toString(2));
        }

    }
}
