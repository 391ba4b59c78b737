/*
 * Models a SamplingPlanItem node with constants for its LotSize, CartonQty, ErrorAcceptanceLimits
 * and SampleQty keys; the JSON constructor registers none of them and only rejects objects whose
 * type differs.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSamplingPlanItem extends C8Node {

    public static final String LOT_SIZE = "LotSize";
    public static final String CARTON_QTY = "CartonQty";
    /**
     * The constant name is singular, but its value, ErrorAcceptanceLimits, is plural.
     */
    public static final String ERROR_ACCEPTANCE_LIMIT = "ErrorAcceptanceLimits";
    public static final String SAMPLE_QTY = "SampleQty";

    public C8NodeTypeSamplingPlanItem() {
        super("SamplingPlanItem");
    }


    public C8NodeTypeSamplingPlanItem(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SamplingPlanItem")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SamplingPlanItem JSON:" + json.toString(2));
        }
    }

}
