/*
 * A C8Node of type "Contact". After the type check, the JSON constructor registers the phone,
 * email, address, job and language fields as string attributes.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeContact extends C8Node {

    public C8NodeTypeContact() {
        super("Contact");
    }

    public C8NodeTypeContact(JSONObject jo) throws JSONException {
        super(jo);

        if (!getType().equals("Contact")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Contact JSON:" + jo.toString(2));
        }
        // All ten contact fields are added as plain strings, including the localized address and
        // the language.
        addAttrString(jo, "PhoneNumber");
        addAttrString(jo, "Mobile");
        addAttrString(jo, "Email");
        addAttrString(jo, "Address");
        addAttrString(jo, "Address1");
        addAttrString(jo, "Address2");
        addAttrString(jo, "JobTitle");
        addAttrString(jo, "Purpose");
        addAttrString(jo, "LocalizedAddress");
        addAttrString(jo, "Language");

    }
}
