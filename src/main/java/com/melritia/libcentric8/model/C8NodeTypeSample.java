/*
 * Models a Sample node: after the type check, the JSON constructor registers SampleType and
 * SampleStatus as localized enums, two references, RequestNumber as a string and RequestedQty
 * through addAttrDouble.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSample extends C8Node {

    public C8NodeTypeSample() {
        super("Sample");
    }


    public C8NodeTypeSample(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("Sample")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be Sample JSON:" + json.toString(2));
        }

        addLocalizedEnum(json, "SampleType");
        addLocalizedEnum(json, "SampleStatus");
        addAttrRef(json,"SampleSRLineItem");
        addAttrRef(json,"ProductSize");
        addAttrString(json,"RequestNumber");
        addAttrDouble(json,"RequestedQty");
    }

}
