/*
 * Models an "ORQuestionSubsection" node. The JSON constructor checks the type, then passes three
 * counters to the int helper and points possible, points scored and score to the double helper.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Узел вида ORQuestionSubSection
 *
 */
public class C8NodeTypeORQuestionSubSection extends C8Node
{
	public C8NodeTypeORQuestionSubSection()
	{
		super("ORQuestionSubsection");
	}

	/**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject
	 */
	public C8NodeTypeORQuestionSubSection(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);

		// The literal spells Subsection with a lowercase s, unlike the class name, and it must
		// match the no-arg constructor's.
		if (!getType().equals("ORQuestionSubsection"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ORQuestionSubsection JSON:" + jRootObject.toString(2));
		}
		addAttrInt(jRootObject, "NumFlagged");
		addAttrInt(jRootObject, "NumQuestions");
		addAttrInt(jRootObject, "NumResponded");
		addAttrDouble(jRootObject, "PointsPossible");
		addAttrDouble(jRootObject, "PointsScored");
		addAttrDouble(jRootObject, "Score");
	}
}
