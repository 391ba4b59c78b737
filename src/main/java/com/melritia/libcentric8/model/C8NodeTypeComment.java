/*
 * A C8Node of type "Comment". After the type check, the JSON constructor registers the comment
 * text, date and author attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeComment extends C8Node {

    public C8NodeTypeComment() {
        super("Comment");
    }

    public C8NodeTypeComment(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("Comment")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Comment JSON:" + jo.toString(2));
        }

        // Each attribute uses a kind that matches its field: string for the text, time for the
        // date, reference for the author.
        addAttrString(jo, "Comment");
        addAttrTime(jo, "Date");
        addAttrRef(jo, "Author");
    }
}
