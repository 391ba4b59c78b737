package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа ORQuestion.
 * для нод с типом ORQuestion.
 *
 *
 */
public class C8NodeTypeORQuestion extends C8Node
{


	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeORQuestion()
	{
		super("ORQuestion");
	}

	/**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeORQuestion(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("ORQuestion"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ORQuestion JSON:" + jRootObject.toString(2));
		}

        // Only ccPointsFor is read with an extra argument, ORQuestionResponse:Yes. Response below
        // is read without one.
        addAttrEnum(jRootObject, "ccPointsFor", "ORQuestionResponse:Yes");
        addAttrBoolean(jRootObject,"Flagged");
        addAttrBoolean(jRootObject,"NotApplicable");
        addAttrDouble(jRootObject, "PointsPossible");
        addAttrDouble(jRootObject, "PointsScored");
        addAttrEnum(jRootObject, "Response");
        addAttrString(jRootObject, "ResponseText");
        addAttrString(jRootObject, "Comments");
        addAttrDouble(jRootObject, "WeightedScore");
        addAttrDouble(jRootObject, "Weight");
        // Images is read as a ref map, not as a vector.
        addAttrRefMap(jRootObject, "Images");
    }


    /**
     * Left empty, so updating from another node never copies any attribute into a question.
     */
    @Override
    public void updateAttributes(IC8Node nodeFrom) {
        // атрибуты из другой ноды не переносятся
    }

}
