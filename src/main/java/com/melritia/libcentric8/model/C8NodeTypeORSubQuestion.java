package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа ORSubQuestion.
 * для нод с типом ORSubQuestion.
 *
 *
 */
public class C8NodeTypeORSubQuestion extends C8Node
{


	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeORSubQuestion()
	{
		super("ORSubQuestion");
	}

	/**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeORSubQuestion(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("ORSubQuestion"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ORSubQuestion JSON:" + jRootObject.toString(2));
		}

        // Response is the only attribute read for a sub-question.
        addAttrEnum(jRootObject, "Response");
	}


	/**
	 * Left empty, so attributes from another node are never copied into a sub-question.
	 */
	@Override
	public void updateAttributes(IC8Node nodeFrom) {
		// атрибуты из другой ноды не переносятся
	}

}
