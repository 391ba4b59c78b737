/*
 * Parses a FactoryReviewTemplateRevision node from JSON and rejects other types, then copies the
 * approval time, the possible points as a double and the localized State enum.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFactoryReviewTemplateRevision extends C8Node {

	public C8NodeTypeFactoryReviewTemplateRevision() {
		super("FactoryReviewTemplateRevision");
	}

	public C8NodeTypeFactoryReviewTemplateRevision(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FactoryReviewTemplateRevision")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FactoryReviewTemplateRevision JSON:"+obj.toString(2));
		}

		addAttrTime(obj, "ApprovalTime");
		addAttrDouble(obj, "PointsPossible");
		addLocalizedEnum(obj, "State");
	}
}
