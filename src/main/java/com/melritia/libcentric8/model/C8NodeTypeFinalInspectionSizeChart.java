/*
 * Represents a graph node of type "FinalInspectionSizeChart". The no-arg constructor creates a
 * blank node of that type. The JSON constructor lets the base class parse the object and then
 * rejects any other type, throwing a RuntimeException that carries the JSON indented by two
 * spaces. Neither constructor reads the public string constants.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionSizeChart extends C8Node {
    public static final String	SIZES		= "Sizes";
    public static final String	FI_SIZE_CHART_DIMENSIONS = "FISizeChartDimensions";
    public static final String UNLINKED = "Unlinked";
    public static final String SIZE_CHART_REVISION = "SizeChartRevision";
    public static final String	SIZE_CHART_REVISION_NAME = "SizeChartRevisionName";
    public static final String SIZE_REVISION = "SizeRange";
    public static final String SIZE_CHART_REVISION_PHASE = "SizeChartRevisionPhase";
    public static final String SIZE_CHART_REVISION_STATE = "SizeChartRevisionState";


    /**
     * Конструктор с учетом, что id = null
     *
     */
    public C8NodeTypeFinalInspectionSizeChart() {
        super("FinalInspectionSizeChart");
    }




    /**
     * Конструктор для построения объекта из jsonObject
     *
     * @param jRootObject исходный объекта JSON из ответа с сервера
     */
    public C8NodeTypeFinalInspectionSizeChart(JSONObject jRootObject) throws JSONException {
        super(jRootObject);
        // getType() reports what the base constructor parsed, so this check can only come after
        // super(jRootObject). The literal must stay identical to the one passed by the no-arg
        // constructor.
        if (!getType().equals("FinalInspectionSizeChart")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be FinalInspectionSizeChart"
                    + " JSON:" + jRootObject.toString(2));
        }
    }
}
