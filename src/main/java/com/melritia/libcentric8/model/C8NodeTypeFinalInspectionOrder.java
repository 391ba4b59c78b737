/*
 * Models a FinalInspectionOrder node with one attribute key. The JSON constructor rejects, with an
 * unchecked exception, any object whose type is not exactly FinalInspectionOrder.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionOrder extends C8Node {

    static public final String ORDER = "Order";

    public C8NodeTypeFinalInspectionOrder() {
        super("FinalInspectionOrder");
    }

    public C8NodeTypeFinalInspectionOrder(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionOrder")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionOrder JSON:"
                            + node.toString(2));
        }

    }
}
