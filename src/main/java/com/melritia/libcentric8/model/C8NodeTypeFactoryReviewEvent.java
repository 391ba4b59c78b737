/*
 * Wraps a FactoryReviewEvent node; the JSON constructor verifies the type and adds no further
 * attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFactoryReviewEvent extends C8Node {

	public C8NodeTypeFactoryReviewEvent() {
		super("FactoryReviewEvent");
	}

	public C8NodeTypeFactoryReviewEvent(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FactoryReviewEvent")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FactoryReviewEvent JSON:"+obj.toString(2));
		}
	}
}
