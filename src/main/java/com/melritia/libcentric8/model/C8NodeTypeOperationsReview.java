package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа OperationsReview.
 * для нод с типом OperationsReview.
 *
 *
 */
public class C8NodeTypeOperationsReview extends C8Node {

    /**
     * Конструктор для новой ноды. Идентификатор не проставлен
     */
    public C8NodeTypeOperationsReview()
    {
        super("OperationsReview");
    }

    /**
     * Конструктор для построения объекта из jsonObject
     *
     * @param jRootObject исходный объекта JSON из ответа с сервера
     */
    public C8NodeTypeOperationsReview(JSONObject jRootObject) throws JSONException
    {
        super(jRootObject);
        // A mismatch throws an unchecked exception with the indented JSON.
        if (!getType().equals("OperationsReview")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be " +
                    "OperationsReview JSON:" + jRootObject.toString(2));
        }

        // Notes plus counters and points. Unlike sections, no Score or Weight is read.
        addAttrString(jRootObject, "Notes");
        addAttrInt(jRootObject, "NumFlagged");
        addAttrInt(jRootObject, "NumQuestions");
        addAttrInt(jRootObject, "NumResponded");
        addAttrDouble(jRootObject, "PointsPossible");
        addAttrDouble(jRootObject, "PointsScored");
    }
}
