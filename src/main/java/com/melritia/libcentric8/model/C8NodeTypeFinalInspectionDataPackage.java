/*
 * Models a FinalInspectionDataPackage node with two attribute keys. Building it from JSON fails
 * with a RuntimeException that quotes the input when the type C8Node reports is not exactly
 * FinalInspectionDataPackage.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionDataPackage extends C8Node {

    static public final String PDF = "PDF";
    static public final String UNLINKED = "Unlinked";

    public C8NodeTypeFinalInspectionDataPackage() {
        super("FinalInspectionDataPackage");
    }

    public C8NodeTypeFinalInspectionDataPackage(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionDataPackage")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionDataPackage JSON:"
                            + node.toString(2));
        }

    }
}
