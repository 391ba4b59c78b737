/*
 * Typed wrapper for StyleType nodes: after C8Node reads the JSON and the type is checked, the
 * Config and ProductionConfig references and the Published flag are registered.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeStyleType extends C8Node {


    public C8NodeTypeStyleType() {
        super("StyleType");
    }

    public C8NodeTypeStyleType(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("StyleType")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be StyleType JSON:" + jsonObject.toString(2));
        }
        // Runs only after the type check, so a mismatched object throws before any attribute is
        // added.
        addAttrRef(jsonObject,                                        "Config");
        addAttrRef(jsonObject,                                        "ProductionConfig");
        addAttrBoolean(jsonObject,                                    "Published");
    }
}
