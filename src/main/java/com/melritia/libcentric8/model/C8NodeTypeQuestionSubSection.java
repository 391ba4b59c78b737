/*
 * Models a node whose expected type string is QuestionSubsection, with a lower-case s; the JSON
 * constructor rejects any other type before it registers the Active and LocalizedName attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeQuestionSubSection extends C8Node {

    public C8NodeTypeQuestionSubSection() {
        super("QuestionSubsection");
    }

    public C8NodeTypeQuestionSubSection(JSONObject json) throws JSONException {
        super(json);

        if(!this.getType().equals("QuestionSubsection")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be QuestionSubsection JSON:" + json.toString(2));
        }

        addAttrBoolean(json, "Active");

        addAttrString(json, "LocalizedName");

    }
}
