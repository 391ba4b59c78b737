/*
 * Models a FinalInspectionPickPlanLineItem node with five attribute keys. The JSON constructor
 * fails with a RuntimeException quoting the input if getType() is not exactly
 * FinalInspectionPickPlanLineItem.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionPickplanLineItem extends C8Node {
    /**
     * The key text is the singular CartonNumber, while C8NodeTypeFinalInspectionPickplan uses the
     * plural CartonNumbers.
     */
    static public final String CARTON_NMB = "CartonNumber";
    static public final String COLORWAY = "Colorway";
    static public final String PICK_QTY = "PickQty";
    static public final String SIZE = "Size";
    static public final String SKU = "SKU";

    public C8NodeTypeFinalInspectionPickplanLineItem() {
        super("FinalInspectionPickPlanLineItem");
    }

    public C8NodeTypeFinalInspectionPickplanLineItem(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionPickPlanLineItem")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionPickPlanLineItem JSON:"
                            + node.toString(2));
        }

    }
}
