/*
 * Models a FinalInspectionBatchErrorType node with three attribute key constants. The JSONObject
 * constructor passes the object to C8Node and then throws an unchecked RuntimeException that
 * quotes the JSON when getType() is not exactly FinalInspectionBatchErrorType.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBatchErrorType extends C8Node {

    static public final String CURRENT_DEFECT_COUNT = "CurrentDefectCount";
    static public final String ERROR_ACCEPTANCE_LIMIT = "ErrorAcceptanceLimit";
    static public final String INSPECTION_ERROR_TYPE = "InspectionErrorType";

    public C8NodeTypeFinalInspectionBatchErrorType() {
        super("FinalInspectionBatchErrorType");
    }

    public C8NodeTypeFinalInspectionBatchErrorType(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionBatchErrorType")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBatchErrorType JSON:"
                            + node.toString(2));
        }

    }
}
