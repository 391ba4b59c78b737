/*
 * Defines the Defect node type with attribute key constants; the JSON constructor rejects any
 * object whose parsed type is not Defect.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDefect extends C8Node {
	public static final String DESCRIPTION 				= "Description";
	public static final String DEFAULT_ERROR_TYPE 		= "DefaultErrorType";
	public static final String ACTIVE 					= "Active";
	public static final String CODE 					= "Code";
	public static final String DEFECT_CATEGORY 			= "DefectCategory";
	public static final String TAGS						= "Tags";
	public static final String IMAGES 					= "Images";
	public static final String LOCALIZED_NAME			= "LocalizedName";
	/**
	 * Holds the same string as DEFECT_CATEGORY, so either constant addresses the same key.
	 */
	public static final String PREFIX_DEFECT_CATEGORY 	= "DefectCategory";

	public C8NodeTypeDefect() {
		super("Defect");
	}
	
	public C8NodeTypeDefect(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("Defect")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be Defect JSON:"+obj.toString(2));
		}	
			
	}
}
