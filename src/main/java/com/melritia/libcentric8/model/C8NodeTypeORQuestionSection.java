package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Узел вида ORQuestionSection
 *
 */
public class C8NodeTypeORQuestionSection extends C8Node
{

	/**
	 * The node type here must match the string checked by the JSON constructor.
	 */
	public C8NodeTypeORQuestionSection()
	{
		super("ORQuestionSection");
	}

	/**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject
	 */
	public C8NodeTypeORQuestionSection(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);

		if (!getType().equals("ORQuestionSection"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ORQuestionSection JSON:" + jRootObject.toString(2));
		}

        // Counters are read as ints; points, score and weight as doubles. Unlike the subsection,
        // Weight is read here.
        addAttrInt(jRootObject, "NumFlagged");
        addAttrInt(jRootObject, "NumQuestions");
        addAttrInt(jRootObject, "NumResponded");
		addAttrDouble(jRootObject, "PointsPossible");
		addAttrDouble(jRootObject, "PointsScored");
		addAttrDouble(jRootObject, "Score");
		addAttrDouble(jRootObject, "Weight");
    }

	/**
	 * Конструктор по секции шаблона; данные секции не переносятся
	 *
	 * @param section секция шаблона
	 */
	public C8NodeTypeORQuestionSection(C8NodeTypeORTSection section)
	{
		super("ORQuestionSection");
	}
}
