/*
 * Models a DSLineDivider node; parsing from JSON checks the type and then copies two span
 * attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDSLineDivider extends C8Node {
	
	public C8NodeTypeDSLineDivider() {
		super("DSLineDivider");
	}
	
	public C8NodeTypeDSLineDivider(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("DSLineDivider")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be DSLineDivider JSON:"+obj.toString(2));
		}	
		// Runs only after the type check, so a mismatched object never has its span fields copied.
		addAttrBoolean(obj,"__TableSpan__");
		addAttrString(obj,"__TextSpan__");
	}
}
