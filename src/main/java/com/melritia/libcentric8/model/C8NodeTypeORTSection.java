/*
 * Models an "ORTSection" node; the JSON constructor verifies the type and then reads only the
 * Weight key through the double helper.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Узел вида ORTSection
 *
 */
public class C8NodeTypeORTSection extends C8Node
{

    public C8NodeTypeORTSection()
    {
        super("ORTSection");
    }

    /**
     * Конструктор для определения ноды из jsonObject
     *
     * @param jRootObject
     */
    public C8NodeTypeORTSection(JSONObject jRootObject) throws JSONException
    {
        super(jRootObject);

        // getType() is filled in by super, so this check must follow it.
        if (!getType().equals("ORTSection"))
        {
            throw new RuntimeException("Wrong node type " + getType() + " Should be ORTSection JSON:" + jRootObject.toString(2));
        }
        addAttrDouble(jRootObject, "Weight");
    }
}
