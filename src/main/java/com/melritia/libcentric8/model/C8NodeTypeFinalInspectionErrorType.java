/*
 * Models a FinalInspectionErrorType node with an acceptance limit key and an error type key. The
 * JSON constructor throws a RuntimeException that includes the indented input when getType() is
 * not exactly FinalInspectionErrorType.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionErrorType extends C8Node {

    static public final String ACCEPTANCE_LIMIT = "AcceptanceLimit";
    static public final String ERROR_TYPE = "ErrorType";

    public C8NodeTypeFinalInspectionErrorType() {
        super("FinalInspectionErrorType");
    }

    public C8NodeTypeFinalInspectionErrorType(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionErrorType")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionErrorType JSON:"
                            + node.toString(2));
        }

    }
}
