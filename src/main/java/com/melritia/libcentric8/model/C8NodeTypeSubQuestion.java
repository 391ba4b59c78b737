/*
 * Typed wrapper for SubQuestion nodes; the JSON constructor checks the type C8Node read, then
 * registers ApplicableQuestionResponse as a localized enum and LocalizedName as a plain string.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSubQuestion extends C8Node {

    public C8NodeTypeSubQuestion() {
        super("SubQuestion");
    }

    public C8NodeTypeSubQuestion(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("SubQuestion")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be SubQuestion JSON:" + jsonObject.toString(2));
        }
        addLocalizedEnum(jsonObject,                                "ApplicableQuestionResponse");
        addAttrString(jsonObject,                                   "LocalizedName");
    }
}
