package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа InspectionErrorType.
 * для нод с типом InspectionErrorType.
 *
 *
 */
public class C8NodeTypeInspectionErrorType extends C8Node
{

    /**
     * FullInspection is a key for callers and is not read by the JSON constructor.
     */
    public static final String FULL_INSPECTION = "FullInspection";

	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeInspectionErrorType()
	{
		super("InspectionErrorType");
	}

	/**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject
	 */
	public C8NodeTypeInspectionErrorType(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		// A mismatch throws an unchecked exception with the pretty-printed JSON attached.
		if (!getType().equals("InspectionErrorType"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be InspectionErrorType JSON:" + jRootObject.toString(2));
		}
	}
}
