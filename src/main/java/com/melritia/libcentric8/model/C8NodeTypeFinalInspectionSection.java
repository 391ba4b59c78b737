/*
 * Models a FinalInspectionSection node by naming its sampling and test-spec keys. The JSON
 * constructor passes the object to C8Node and then throws a RuntimeException with the indented
 * JSON unless getType() equals FinalInspectionSection.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionSection extends C8Node {
    /**
     * FISectionSAMPLE_QTY_METHOD_Prefix and SAMPLE_QTY_METHOD hold the same text but are separate
     * constants, so each must be edited on its own.
     */
    static public final String FISectionSAMPLE_QTY_METHOD_Prefix = "SampleQtyMethod";
    static public final String SAMPLE_QTY_METHOD = "SampleQtyMethod";
    static public final String SAMPLE_QTY_PCT = "SampleQtyPct";
    static public final String SAMPLE_QTY_VALUE = "SampleQtyValue";
    static public final String SUB_TYPE = "Subtype";
    static public final String TEST_SPECS_COUNT = "TestSpecsCount";
    static public final String TEST_SPEC_REVS = "TestSpecRevs";

    public C8NodeTypeFinalInspectionSection() {
        super("FinalInspectionSection");
    }

    public C8NodeTypeFinalInspectionSection(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionSection")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionSection JSON:"
                            + node.toString(2));
        }

    }
}
