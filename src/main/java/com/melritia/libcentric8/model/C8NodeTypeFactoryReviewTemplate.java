/*
 * Parses a FactoryReviewTemplate node by checking its type, then copies the CurrentRevision
 * reference and the Active flag into attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFactoryReviewTemplate extends C8Node {

	public C8NodeTypeFactoryReviewTemplate() {
		super("FactoryReviewTemplate");
	}

	public C8NodeTypeFactoryReviewTemplate(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FactoryReviewTemplate")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FactoryReviewTemplate JSON:"+obj.toString(2));
		}

		addAttrRef(obj, "CurrentRevision");
		addAttrBoolean(obj, "Active");
	}
}
