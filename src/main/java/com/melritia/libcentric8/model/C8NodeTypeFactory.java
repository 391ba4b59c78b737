/*
 * Parses a Factory node by checking its type, then adds the localized State enum and, only when
 * the key is present, the Compliant flag.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFactory extends C8Node {

	public C8NodeTypeFactory() {
		super("Factory");
	}

	public C8NodeTypeFactory(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("Factory")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be Factory JSON:"+obj.toString(2));
		}

		addLocalizedEnum(obj, "State");

		// The has() guard keeps an absent key from being stored as "false", which optBoolean would
		// otherwise return.
		if(obj.has("Compliant")){
			boolean isCompliant = obj.optBoolean("Compliant");
			putChangeAttribute(new C8ChangeNodeAttribute("Compliant", "boolean", isCompliant+""));
		}
	}
}
