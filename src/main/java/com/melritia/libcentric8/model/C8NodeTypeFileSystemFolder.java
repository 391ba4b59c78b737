/*
 * Parses a FileSystemFolder node by checking its type, then stores the Files and Folders arrays as
 * reflist attributes and Path as a string attribute, each only when present.
 */
package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFileSystemFolder extends C8Node {

	public C8NodeTypeFileSystemFolder() {
		super("FileSystemFolder");
	}

	public C8NodeTypeFileSystemFolder(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FileSystemFolder")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FileSystemFolder JSON:"+obj.toString(2));
		}

		// A missing or non-array Files entry makes optJSONArray return null, and then no attribute
		// is written.
		JSONArray files = obj.optJSONArray("Files");
		if(files != null) {
			C8ChangeNodeAttribute attribute = new C8ChangeNodeAttribute("Files", "reflist", null);
			attribute.addValues(files);
			putChangeAttribute(attribute);
		}

		JSONArray folders = obj.optJSONArray("Folders");
		if(folders != null) {
			C8ChangeNodeAttribute attribute = new C8ChangeNodeAttribute("Folders", "reflist", null);
			attribute.addValues(folders);
			putChangeAttribute(attribute);
		}

		String path = obj.optString("Path", null);
		if(path != null) {
			// Unlike the list attributes, the path value is applied with setValue after
			// construction rather than through the constructor argument.
			C8ChangeNodeAttribute attribute = new C8ChangeNodeAttribute("Path", "string", null);
			attribute.setValue(path);
			putChangeAttribute(attribute);
		}
	}
}
