package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вид-узел в графе Magic8
 */
public class C8NodeTypeLibSources extends C8Node {


    /**
	 * Конструктор с учетом, что id = null
	 */
	public C8NodeTypeLibSources()
	{
		// The class is named LibSources but the node type is LibSourcing, the same string the JSON
		// constructor checks.
		super("LibSourcing");
	}

	/**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeLibSources(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("LibSourcing"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be LibSourcing JSON:" + jRootObject.toString(2));
		}
	}
}
