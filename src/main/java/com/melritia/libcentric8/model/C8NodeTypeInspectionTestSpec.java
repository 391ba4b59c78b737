package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа InspectionTestSpec.
 * для нод с типом InspectionTestSpec.
 *
 *
 */
public class C8NodeTypeInspectionTestSpec extends C8Node
{

    public static final String CODE = "Code" ;
    /**
     * PREFIX_LINKING_TYPE and LINKING_TYPE both hold LinkingType, so either constant yields the
     * same key.
     */
    public static final String PREFIX_LINKING_TYPE = "LinkingType";
    public static final String LINKING_TYPE = "LinkingType";
    public static final String TAGS = "Tags";

	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeInspectionTestSpec()
	{
		super("InspectionTestSpec");
	}


	/**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject
	 */
	public C8NodeTypeInspectionTestSpec(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		// Only the type is validated. Code, LinkingType and Tags are not read here.
		if (!getType().equals("InspectionTestSpec"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be InspectionTestSpec JSON:" + jRootObject.toString(2));
		}
	}
}
