/*
 * Models a FinalInspectionSectionSubtype node with three attribute keys. The JSON constructor
 * throws a RuntimeException that quotes the input when the type C8Node reports is not exactly
 * FinalInspectionSectionSubtype.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionSectionSubtype extends C8Node {
    static public final String PUBLISHED = "Published";

    static public final String SETTINGS = "Settings";
    static public final String SETUP_SETTINGS = "SetupSettings";

    public C8NodeTypeFinalInspectionSectionSubtype() {
        super("FinalInspectionSectionSubtype");
    }

    public C8NodeTypeFinalInspectionSectionSubtype(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionSectionSubtype")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be FinalInspectionSectionSubtype JSON:" + node.toString(2));
        }

    }
}
