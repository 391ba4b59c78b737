package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа QuestionRevision.
 * для нод с типом QuestionRevision.
 *
 *
 */
public class C8NodeTypeQuestionRevision extends C8Node
{

	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeQuestionRevision()
	{
		super("QuestionRevision");
	}

	/**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeQuestionRevision(JSONObject jRootObject) throws JSONException
	{
        super(jRootObject);
        // A mismatch throws an unchecked exception before any attribute is read.
        if (!getType().equals("QuestionRevision"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be QuestionRevision JSON:" + jRootObject.toString(2));
		}


        addAttrTime(jRootObject, "ApprovalTime");
        addAttrDouble(jRootObject, "PointsPossible");
        addAttrStringMap(jRootObject, "LocalizedDescription");
        addAttrString(jRootObject, "RevisionComment");
        addLocalizedEnum(jRootObject, "State");
        // Here ccPointsFor is read as a localized enum, while ORQuestion reads it as an enum with
        // an extra argument.
        addLocalizedEnum(jRootObject, "ccPointsFor");
        addAttrBoolean(jRootObject, "AllowNotApplicable");

	}
}
