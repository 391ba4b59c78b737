/*
 * Models a FinalInspectionPickPlan node by naming its carton, quantity and line item keys. The
 * JSON constructor throws an unchecked exception carrying the indented input unless the type
 * equals FinalInspectionPickPlan exactly.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionPickplan extends C8Node {

    static public final String CARTON_NUMBERS = "CartonNumbers";
    static public final String LINE_ITEMS = "LineItems";
    static public final String SECTION = "Section";
    static public final String TARGET_PICK_QTY = "TargetPickQty";
    static public final String TARGET_SAMPLES_CNT = "TargetSamplesCnt";
    static public final String TOTAL_CARTON_QTY = "TotalCartonQty";

    public C8NodeTypeFinalInspectionPickplan() {
        // The type string spells PickPlan with a capital P, unlike the class name, and the check
        // below uses the same spelling.
        super("FinalInspectionPickPlan");
    }

    public C8NodeTypeFinalInspectionPickplan(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionPickPlan")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionPickPlan JSON:"
                            + node.toString(2));
        }

    }
}
