/*
 * A C8Node for type "BusinessObject" (singular, unlike the class name). The JSON constructor
 * throws a RuntimeException with the indented JSON for any other type.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeBusinessObjects extends C8Node {

    /**
     * These constants hold key names that are equal to their own identifiers and are offered to
     * callers; none of them is read in this class.
     */
    public static final String AttributeClassName = "AttributeClassName";
    public static final String RootClassName = "RootClassName";
    public static final String OtherClassNames = "OtherClassNames";
    public static final String RelatedClassNames = "RelatedClassNames";
    public static final String ConfigurableAttributes = "ConfigurableAttributes";
    public static final String DisplayNameSeparator = "DisplayNameSeparator";
    public static final String DisplayNameAttribute1 = "DisplayNameAttribute1";
    public static final String DisplayNameAttribute2 = "DisplayNameAttribute2";
    public static final String Enabled = "Enabled";

    public C8NodeTypeBusinessObjects() {
        super("BusinessObject");
    }

    public C8NodeTypeBusinessObjects(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("BusinessObject")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be BusinessObject JSON:" + jo.toString(2));
        }
    }
}
