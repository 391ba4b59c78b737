/*
 * Parses a DocumentRevision node by checking its type, then copies the DocumentType enum, the File
 * reference with its nested File.File string, the $CR reference and the $CT long.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDocumentRevision extends C8Node {

	public C8NodeTypeDocumentRevision() {
		super("DocumentRevision");
	}

	public C8NodeTypeDocumentRevision(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("DocumentRevision")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be DocumentRevision JSON:"+obj.toString(2));
		}
		
		addAttrEnum(obj, "DocumentType");

		addAttrRef(obj, "File");
		addAttrString(obj, "File.File");

		addAttrRef(obj, "$CR");
		addAttrLong(obj, "$CT");
	}
}
