/*
 * Typed wrapper for SupplierRequest nodes whose JSON constructor, after the type check, copies the
 * SRSuppliers array into a reflist change attribute.
 */
package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSupplierRequest extends C8Node {

    public C8NodeTypeSupplierRequest() {
        super("SupplierRequest");
    }

    public C8NodeTypeSupplierRequest(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("SupplierRequest")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be SupplierRequest JSON:" + jsonObject.toString(2));
        }
        C8ChangeNodeAttribute changeAttribute = null;
        // optJSONArray yields null when the key is missing or not an array, so such a request gets
        // no SRSuppliers change attribute at all.
        JSONArray suppliesJArray = jsonObject.optJSONArray("SRSuppliers");
        if (suppliesJArray != null) {
            changeAttribute = new C8ChangeNodeAttribute("SRSuppliers", "reflist", null);
            changeAttribute.addValues(suppliesJArray);
            putChangeAttribute(changeAttribute);
        }

    }
}
