/*
 * Models a SizeChartRevision node: after the type check, the JSON constructor registers nine
 * attributes, among them three localized enums, File through addAttrUrl, StateChangeTime through
 * addAttrTime, and an Items vector tagged refvector.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSizeChartRevision extends C8Node {

    public C8NodeTypeSizeChartRevision() {
        super("SizeChartRevision");
    }

    public C8NodeTypeSizeChartRevision(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SizeChartRevision")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SizeChartRevision JSON:" + json.toString(2));
        }
        addAttrString(json, "Description");

        addLocalizedEnum(json, "Dimension1Type");

        addLocalizedEnum(json, "Dimension2Type");

        // File is the only key in these node types registered through addAttrUrl.
        addAttrUrl(json, "File");

        addAttrString(json, "RevisionComment");

        addLocalizedEnum(json, "State");

        addAttrTime(json, "StateChangeTime");

        addAttrBoolean(json, "Usable");

        addAttrVector(json, "Items", "refvector");
    }
}
