/*
 * A C8Node fixed to type "AcceptanceLimit". The no-arg constructor sets that type, and the JSON
 * constructor throws a RuntimeException with the indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeAcceptanceLimit extends C8Node {

    /**
     * Key name offered to callers; nothing in this class reads it.
     */
    public static final String SORT_ORDER = "SortOrder";
    
    public C8NodeTypeAcceptanceLimit() {
        super("AcceptanceLimit");
    }

    public C8NodeTypeAcceptanceLimit(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("AcceptanceLimit")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be AcceptanceLimit JSON:" + jo.toString(2));
        }
    }
}
