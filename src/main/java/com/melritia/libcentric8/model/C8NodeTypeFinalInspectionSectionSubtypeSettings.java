/*
 * Models a FinalInspectionSectionSubtypeSettings node with four attribute keys. Building from JSON
 * fails with an unchecked exception carrying the indented input unless getType() equals
 * FinalInspectionSectionSubtypeSettings exactly.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionSectionSubtypeSettings extends C8Node {
    static public final String ACTIVE = "Active";
    static public final String DEVIATION_RANGES = "DeviationRanges";
    static public final String LINKING_TYPE = "LinkingType";
    /**
     * Holds the same text as LINKING_TYPE but is a separate constant.
     */
    static public final String PREFIX_LINKING_TYPE = "LinkingType";

    public C8NodeTypeFinalInspectionSectionSubtypeSettings() {
        super("FinalInspectionSectionSubtypeSettings");
    }

    public C8NodeTypeFinalInspectionSectionSubtypeSettings(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionSectionSubtypeSettings")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionSectionSubtypeSettings JSON:"
                            + node.toString(2));
        }

    }
}
