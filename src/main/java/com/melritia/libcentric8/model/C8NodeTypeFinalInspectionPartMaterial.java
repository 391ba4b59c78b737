/*
 * Models a FinalInspectionPartMaterial node by naming its material and color keys. The JSON
 * constructor passes the object to C8Node and throws a RuntimeException that quotes the JSON if
 * getType() is not exactly FinalInspectionPartMaterial.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionPartMaterial extends C8Node {

    static public final String COLORWAYS_COLOR = "ColorwaysColor";
    static public final String COMMON_COLOR = "CommonColor";
    static public final String COMMON_SIZE = "CommonSize";
    static public final String MATERIAL = "Material";
    static public final String MATERIAL_CODE = "MaterialCode";
    static public final String PART_MATERIAL = "PartMaterial";
    static public final String PART_MATERIAL_ID = "PartMaterialID";
    static public final String PART_MATERIAL_MAIN_MATERIAL = "PartMaterialMainMaterial";
    /**
     * Same text as BOM_UNLINKED in C8NodeTypeFinalInspectionBom and UNLINKED in
     * C8NodeTypeFinalInspectionDataPackage.
     */
    static public final String UNLINKED = "Unlinked";

    public C8NodeTypeFinalInspectionPartMaterial() {
        super("FinalInspectionPartMaterial");
    }

    public C8NodeTypeFinalInspectionPartMaterial(JSONObject node) throws JSONException {
        super(node);
        if (!getType().equals("FinalInspectionPartMaterial")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionPartMaterial JSON:"
                            + node.toString(2));
        }

    }
}
