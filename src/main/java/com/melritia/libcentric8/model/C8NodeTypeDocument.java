/*
 * Parses a Document node from JSON by checking its type, then copies the current and latest
 * revision references, the Revisions vector and the DocumentType string.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDocument extends C8Node {
	
	public C8NodeTypeDocument() {
		super("Document");
	}

	public C8NodeTypeDocument(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("Document")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be Document JSON:"+obj.toString(2));
		}

		addAttrRef(obj, "CurrentRevision");
		addAttrRef(obj, "LatestRevision");

		addAttrVector(obj, "Revisions");

		addAttrString(obj, "DocumentType");
	}
}
