/*
 * Builds "Image" nodes. The JSON constructor checks the type, then stores each listed image key as
 * a "url" change attribute and GeneratedFor as a "ref". When Tags is present, it also stores Tags
 * as a "stringvector".
 */
package com.melritia.libcentric8.model;

import com.melritia.libcentric8.util.C8Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа Image.
 * для нод с типом Image.
 *
 *
 */
public class C8NodeTypeImage extends C8Node
{


	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeImage()
	{
		super("Image");
	}

    /**
     * Конструктор для определения ноды из jsonObject
     *
     * @param jRootObject
     */
	public C8NodeTypeImage(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("Image"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be Image JSON:" + jRootObject.toString(2));
		}
        for (String attrName : C8Constants.JSON_RESPONSE_KEY_IMAGE) {
            // optString yields an empty string for an absent key, so every key in the list gets a
            // url attribute even when the object omits it.
            String attrUrl = jRootObject.optString(attrName);
            putChangeAttribute(new C8ChangeNodeAttribute(attrName, "url", attrUrl));
        }
        String	attrGeneratedFor = jRootObject.optString("GeneratedFor");
        putChangeAttribute(new C8ChangeNodeAttribute("GeneratedFor", "ref", attrGeneratedFor));

        JSONArray jsonArray = jRootObject.optJSONArray("Tags");
        // optJSONArray returns null for a missing or non-array value; an empty array still creates
        // the attribute.
        if (jsonArray != null) {
            C8ChangeNodeAttribute attrChange = new C8ChangeNodeAttribute("Tags", "stringvector", null);
            attrChange.addValues(jsonArray);
            putChangeAttribute(attrChange);
        }

	}
}
