/*
 * Models a FinalInspectionBOM node. It names the BOM attribute keys and the revision state values,
 * and gathers those states into one array. The JSON constructor hands the object to C8Node and
 * then throws a RuntimeException that includes the indented JSON unless getType() is exactly
 * FinalInspectionBOM.
 */
package com.melritia.libcentric8.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBom extends C8Node {

    /**
     * The array is declared above the STATE_ constants. It still receives their values because
     * each of them is a constant String initialized from a literal. If any STATE_ value stopped
     * being a constant expression, its entry here would be null. The nine entries are not in
     * alphabetical order, so code that indexes this array depends on the listed order.
     */
    static public final String[] REVISION_STATES = { C8NodeTypeFinalInspectionBom.STATE_DRAFT,
                                                   C8NodeTypeFinalInspectionBom.STATE_CLOSED,
                                                   C8NodeTypeFinalInspectionBom.STATE_APPROVED,
                                                   C8NodeTypeFinalInspectionBom.STATE_SUBMITTED,
                                                   C8NodeTypeFinalInspectionBom.STATE_ABANDONED,
                                                   C8NodeTypeFinalInspectionBom.STATE_SUPERSEDED,
                                                   C8NodeTypeFinalInspectionBom.STATE_MANAGED,
                                                   C8NodeTypeFinalInspectionBom.STATE_PENDING,
                                                   C8NodeTypeFinalInspectionBom.STATE_PENDING2 };
    static public final String BOM_COLORWAYS = "Colorways";
    static public final String BOM_FI_PART_MATERIALS = "FIPartMaterials";
    static public final String BOM_REVISION = "BOMRevision";
    static public final String BOM_REVISION_NAME = "BOMRevisionName";
    static public final String BOM_REVISION_PHASE = "BOMRevisionPhase";
    static public final String BOM_REVISION_STATE = "BOMRevisionState";
    static public final String BOM_UNLINKED = "Unlinked";
    static public final String PREFIX_STATE = "Revision.State";
    static public final String STATE_ABANDONED = "ABANDONED";
    static public final String STATE_APPROVED = "APPROVED";
    static public final String STATE_CLOSED = "CLOSED";
    static public final String STATE_DRAFT = "DRAFT";
    static public final String STATE_MANAGED = "MANAGED";
    static public final String STATE_PENDING = "PENDING";
    static public final String STATE_PENDING2 = "PENDING2";
    static public final String STATE_SUBMITTED = "SUBMITTED";
    static public final String STATE_SUPERSEDED = "SUPERSEDED";

    @Retention(RetentionPolicy.SOURCE)
    public @interface REVISION_STATE_ENUMS {

    }

    public C8NodeTypeFinalInspectionBom() {
        // The type name uses upper-case BOM, unlike the class name, and the check below compares
        // against this same spelling.
        super("FinalInspectionBOM");
    }

    public C8NodeTypeFinalInspectionBom(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionBOM")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBOM JSON:"
                            + node.toString(2));
        }

    }
}
