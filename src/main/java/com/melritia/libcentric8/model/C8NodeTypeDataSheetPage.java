/*
 * Builds a DataSheetPage node from JSON by checking its type and then turning each known field
 * into a typed change attribute. Some fields are always written with defaults; others are written
 * only when present.
 */
package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeDataSheetPage extends C8Node {

		public C8NodeTypeDataSheetPage() {
		super("DataSheetPage");
	}
	
	public C8NodeTypeDataSheetPage(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("DataSheetPage")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be DataSheetPage JSON:"+obj.toString(2));
		}	
		
		// AspectRatio is always written; a missing value defaults to 1.0 and is stored as the
		// string "1.0" through concatenation.
		double aspectRatio = obj.optDouble("AspectRatio",1.0);
		putChangeAttribute(new C8ChangeNodeAttribute("AspectRatio", "float", aspectRatio+""));
		String snapshot = obj.optString("Snapshot", null);
		if(snapshot!=null){
			putChangeAttribute(new C8ChangeNodeAttribute("Snapshot", "ref", snapshot));
		}
		// SplitPct is read with a default of 0.5 but is stored only when a Snapshot reference
		// exists, so a page without a snapshot never carries it.
		double splitPct = obj.optDouble("SplitPct",0.5);
		if(snapshot!=null){
			putChangeAttribute(new C8ChangeNodeAttribute("SplitPct", "float", splitPct+""));
		}
		// SnapshotShared is always written, as "false" when the key is absent.
		boolean snapshotShared = obj.optBoolean("SnapshotShared",false);
		putChangeAttribute(new C8ChangeNodeAttribute("SnapshotShared", "boolean", snapshotShared+""));
		JSONArray comments = obj.optJSONArray("Comments");
		if(comments!=null){
			// The refvector attribute starts with a null value and then receives the array entries
			// through addValues.
			C8ChangeNodeAttribute attr = new C8ChangeNodeAttribute("Comments", "refvector", null);
			attr.addValues(comments);
			putChangeAttribute(attr);
		}
		String content = obj.optString("Content", null);		
		if(content!=null){
			putChangeAttribute(new C8ChangeNodeAttribute("Content", "string", content));
		}
		String contentJson = obj.optString("ContentJson", null);
		if(contentJson!=null){
			putChangeAttribute(new C8ChangeNodeAttribute("ContentJson", "string", contentJson));
		}
	}
}
