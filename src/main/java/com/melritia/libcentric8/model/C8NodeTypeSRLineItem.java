/*
 * Models an SRLineItem node; after the type check, the JSON constructor turns an optional
 * SRLineItemSamples array into a reflist change attribute, built directly with
 * C8ChangeNodeAttribute rather than through an addAttr helper.
 */
package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSRLineItem extends C8Node {

    public C8NodeTypeSRLineItem() {
        super("SRLineItem");
    }

    public C8NodeTypeSRLineItem(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SRLineItem")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SRLineItem JSON:" + json.toString(2));
        }
        // optJSONArray yields null when the key is missing or is not an array, so such input adds
        // no attribute instead of failing.
        JSONArray selections = json.optJSONArray("SRLineItemSamples");
        if(selections != null) {
            C8ChangeNodeAttribute refSelections = new C8ChangeNodeAttribute("SRLineItemSamples", "reflist", null);
            refSelections.addValues(selections);
            this.putChangeAttribute(refSelections);
        }
    }

}
