/*
 * Represents a CustomAttribute node that is either created empty with that type or parsed from
 * JSON and rejected unless the parsed type matches. The constants name the keys of its attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeCustomAttribute extends C8Node {

	public static final String Enabled						= "Enabled";
	public static final String CreateOnly 					= "CreateOnly";
	public static final String FormOnly 					= "FormOnly";
	public static final String Required 					= "Required";
	public static final String TargetClassName 				= "TargetClassName";
	public static final String TargetClassSubtypeAttributeId= "TargetClassSubtypeAttributeId";
	public static final String Format 						= "Format";
	/**
	 * Unlike the other keys here, this one and ValueType contain a space, so the constant name
	 * does not match its string exactly.
	 */
	public static final String InitialValue					= "Initial Value";
	public static final String ValueType					= "Value Type";
	public static final String Hidden						= "Hidden";
	public static final String Optional						= "Optional";

	public C8NodeTypeCustomAttribute() {
		super("CustomAttribute");
	}
	
	/**
	 * The type check uses the type read by the base constructor, so it can only run after
	 * super(obj).
	 */
	public C8NodeTypeCustomAttribute(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("CustomAttribute")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be CustomAttribute JSON:"+obj.toString(2));
		}	
			
	}
	
	
		
}
