/*
 * Models a QuestionSection node: the JSON constructor lets C8Node read the object, throws
 * RuntimeException unless getType() is QuestionSection, then registers Active, LocalizedName and
 * SortOrder through the typed helpers.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeQuestionSection extends C8Node {

    public C8NodeTypeQuestionSection() {
        super("QuestionSection");
    }

    public C8NodeTypeQuestionSection(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("QuestionSection")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be QuestionSection JSON:" + json.toString(2));
        }

        addAttrBoolean(json, "Active");

        addAttrString(json, "LocalizedName");

        addAttrInt(json, "SortOrder");

    }




}
