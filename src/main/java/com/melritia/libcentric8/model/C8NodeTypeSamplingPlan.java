/*
 * Models a SamplingPlan node: it exposes attribute key constants and a constructor that only lets
 * C8Node read the JSON and checks that the type is SamplingPlan.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSamplingPlan extends C8Node {

    public static final String DESCRIPTION = "Description";
    public static final String ITEMS = "Items";
    public static final String INSPECTION_LEVEL = "InspectionLevel";
    public static final String SAMPLING_PLAN_ACCEPTANCE_LIMITS = "SamplingPlanAcceptanceLimits";
    /**
     * Holds the same string as INSPECTION_LEVEL, so the two constants compare equal.
     */
    public static final String INSPECTION_LEVEL_PREFIX = "InspectionLevel";

    public C8NodeTypeSamplingPlan() {
        super("SamplingPlan");
    }


    public C8NodeTypeSamplingPlan(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SamplingPlan")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SamplingPlan JSON:" + json.toString(2));
        }
    }

}
