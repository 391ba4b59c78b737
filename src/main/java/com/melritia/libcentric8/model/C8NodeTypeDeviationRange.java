/*
 * Represents a DeviationRange node that is either created empty or parsed from JSON, which must
 * carry that type; DEVIATION names one of its attribute keys.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDeviationRange extends C8Node {

	public C8NodeTypeDeviationRange() {
		super("DeviationRange");
	}

	public static final String DEVIATION 	= "Deviation";
	
	public C8NodeTypeDeviationRange(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("DeviationRange")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be Comment JSON:"+obj.toString(2));
		}	
			
	}

}
