/*
 * Typed wrapper for StyleTypeConfiguration nodes: the JSON constructor lets C8Node parse the
 * object, throws on a type mismatch, then registers four boolean flags and one map attribute.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeStyleTypeConfiguration extends C8Node {


    public C8NodeTypeStyleTypeConfiguration() {
        super("StyleTypeConfiguration");
    }

    public C8NodeTypeStyleTypeConfiguration(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("StyleTypeConfiguration")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be StyleTypeConfiguration JSON:" + jsonObject.toString(2));
        }
        addAttrBoolean(jsonObject,                                    "Available");
        addAttrBoolean(jsonObject,                                    "HasColor");
        addAttrBoolean(jsonObject,                                    "HasSize");
        addAttrBoolean(jsonObject,                                    "IsSizeOwner");
        // Unlike the four flags, TDSMap is added as a map, with "booleanmap" passed as its kind.
        addAttrMap(jsonObject,                                        "TDSMap",                   "booleanmap");
    }
}
