package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа Question.
 * для нод с типом Question.
 *
 *
 */
public class C8NodeTypeQuestion extends C8Node
{

	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeQuestion()
	{
		super("Question");
	}

	/**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeQuestion(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("Question"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be Question JSON:" + jRootObject.toString(2));
		}

        JSONArray jTags = jRootObject.optJSONArray("Tags");
        // Unlike Image, Tags is put only when the array has at least one element. A missing or
        // empty array leaves no Tags attribute.
        if (jTags != null && jTags.length()>0) {
            C8ChangeNodeAttribute attrChange = new C8ChangeNodeAttribute("Tags", "stringvector", null);
            attrChange.addValues(jTags);
            putChangeAttribute(attrChange);
        }

        // Generic is read as a boolean and LocalizedName as a string map.
        addAttrBoolean(jRootObject, "Generic");
        addAttrStringMap(jRootObject, "LocalizedName");
	}
}
