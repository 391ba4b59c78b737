/*
 * Typed wrapper for nodes of type TemplateSubsections; the JSON constructor only checks that type
 * after C8Node parses the object and registers no attributes of its own.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeTSubSection extends C8Node {

    public C8NodeTypeTSubSection() {
        super("TemplateSubsections");
    }

    public C8NodeTypeTSubSection(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("TemplateSubsections")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be TemplateSubsections JSON:" + jsonObject.toString(2));
        }
    }
}
