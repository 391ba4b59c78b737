/*
 * Wraps a C8Node whose type is CreateFormDefinition, either created empty or parsed from JSON, and
 * exposes two attribute key strings for callers.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeCreateFormDefinition extends C8Node {
	
	public static final String ConfigurableAttributes 	= "ConfigurableAttributes";
	public static final String AttributePaths 			= "AttributePaths";
				
	public C8NodeTypeCreateFormDefinition() {
		super("CreateFormDefinition");
	}

	/**
	 * Rejects JSON of any other type after the base parse, and puts the source object, indented by
	 * two spaces, into the exception message.
	 */
	public C8NodeTypeCreateFormDefinition(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("CreateFormDefinition")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be CreateFormDefinition JSON:"+obj.toString(2));
		}	
		
	}

}
