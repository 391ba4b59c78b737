/*
 * Models a FinalInspectionShipment node with quantity and shipment keys. The JSON constructor
 * hands the object to C8Node and then throws a RuntimeException quoting the JSON unless getType()
 * is exactly FinalInspectionShipment.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionShipment extends C8Node {
    static public final String QUANTITY = "Quantity";
    static public final String SHIPMENT = "Shipment";

    public C8NodeTypeFinalInspectionShipment() {
        super("FinalInspectionShipment");
    }

    public C8NodeTypeFinalInspectionShipment(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionShipment")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionShipment JSON:"
                            + node.toString(2));
        }

    }
}
