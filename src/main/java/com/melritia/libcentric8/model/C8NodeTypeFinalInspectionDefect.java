/*
 * Models a FinalInspectionDefect node by naming the keys that link a defect to styles, sections,
 * tests, materials, sizes and images. The JSON constructor lets C8Node take the object and then
 * throws unless getType() equals FinalInspectionDefect exactly.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionDefect extends C8Node {

    static public final String ASSORTMENT_STYLE = "AssortmentStyle";
    static public final String BATCH_ERROR_TYPE = "BatchErrorType";
    /**
     * COLORWAYS and FI_PART_MATERIALS have the same text as BOM_COLORWAYS and
     * BOM_FI_PART_MATERIALS in C8NodeTypeFinalInspectionBom.
     */
    static public final String COLORWAYS = "Colorways";
    static public final String COMMENT = "Comment";
    static public final String DEFECT = "Defect";
    static public final String DEFECT_COUNTER = "DefectCounter";
    static public final String FI_PART_MATERIALS = "FIPartMaterials";
    static public final String IMAGES = "Images";
    static public final String SECTIONS = "Sections";
    static public final String SIZES = "Sizes";
    static public final String SKUS = "SKUs";
    static public final String TESTS = "Tests";

    public C8NodeTypeFinalInspectionDefect() {
        super("FinalInspectionDefect");
    }

    public C8NodeTypeFinalInspectionDefect(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionDefect")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionDefect JSON:"
                            + node.toString(2));
        }

    }
}
