/*
 * Wraps a DocumentContainer node; the JSON constructor only verifies the type and adds no
 * attributes of its own.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDocumentContainer extends C8Node {

	public C8NodeTypeDocumentContainer() {
		super("DocumentContainer");
	}

	public C8NodeTypeDocumentContainer(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("DocumentContainer")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be DocumentContainer JSON:"+obj.toString(2));
		}	
	}
}
