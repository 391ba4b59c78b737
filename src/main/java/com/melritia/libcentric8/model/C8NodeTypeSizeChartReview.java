/*
 * Models a SizeChartReview node; the JSON constructor checks the type, then registers Description,
 * SubType as a localized enum, two references and ReviewSizes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSizeChartReview extends C8Node {

    public C8NodeTypeSizeChartReview() {
        super("SizeChartReview");
    }

    public C8NodeTypeSizeChartReview(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SizeChartReview")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SizeChartReview JSON:" + json.toString(2));
        }
        addAttrString(json, "Description");

        addLocalizedEnum(json, "SubType");

        addAttrRef(json, "ReviewSupplier");

        addAttrRef(json, "ReviewSizeChart");

        // This call uses the two-argument addAttrVector, with no vector kind such as the refvector
        // tag passed in sibling types.
        addAttrVector(json, "ReviewSizes");
    }
}
