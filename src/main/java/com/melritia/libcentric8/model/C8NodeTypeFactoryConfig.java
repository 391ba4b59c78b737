/*
 * Models a FactoryConfig node; parsing from JSON checks the type and then copies the
 * SingleSectionReview boolean.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFactoryConfig extends C8Node {

	public C8NodeTypeFactoryConfig() {
		super("FactoryConfig");
	}

	public C8NodeTypeFactoryConfig(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FactoryConfig")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FactoryConfig JSON:"+obj.toString(2));
		}

		addAttrBoolean(obj, "SingleSectionReview");
	}
}
