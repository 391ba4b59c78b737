/*
 * Models a FileSystemFile node with Size and Path key constants; the JSON constructor only checks
 * the type and copies no attributes itself.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFileSystemFile extends C8Node {

	public static final String SIZE = "Size";
	public static final String PATH = "Path";

	public C8NodeTypeFileSystemFile() {
		super("FileSystemFile");
	}

	public C8NodeTypeFileSystemFile(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FileSystemFile")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be StyleType JSON:"+obj.toString(2));
		}
	}
}
