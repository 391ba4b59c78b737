/*
 * Models a "FinalInspectionSizeChartDimension" node. The no-arg constructor makes an empty node of
 * that type. The JSON constructor first lets the base class parse the object and checks the type.
 * It then hands three keys to the typed helpers: both tolerances as doubles and the description as
 * a string. The other constants are not read here.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionSizeChartDimension extends C8Node {
    public static final String	ABSOLUTES			= "Absolutes";
    public static final String	DESCRIPTION			= "Description";
    public static final String	INSPECTION_TOLERANCE					= "InspectionTolerance";
    public static final String	INSPECTION_TOLERANCE_NEG					= "InspectionToleranceNegative";
    public static final String UNLINKED = "Unlinked";
    public static final String SIZE_CHART_DIMENSION = "SizeChartDimension";
    public static final String APPAREL_DIMENSION = "ApparelDimension";

    /**
     * Конструктор с учетом, что id = null
     *
     */
    public C8NodeTypeFinalInspectionSizeChartDimension() {
        super("FinalInspectionSizeChartDimension");
    }




    /**
     * Конструктор для построения объекта из jsonObject
     *
     * @param jRootObject исходный объекта JSON из ответа с сервера
     */
    public C8NodeTypeFinalInspectionSizeChartDimension(JSONObject jRootObject) throws JSONException {
        super(jRootObject);
        if (!getType().equals("FinalInspectionSizeChartDimension")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be FinalInspectionSizeChartDimension"
                    + " JSON:" + jRootObject.toString(2));
        }
        // Reached only after the type check passes; a mismatched object throws before any
        // attribute helper runs.
        addAttrDouble(jRootObject, INSPECTION_TOLERANCE);
        addAttrDouble(jRootObject, INSPECTION_TOLERANCE_NEG);
        addAttrString(jRootObject, DESCRIPTION);
    }
}
