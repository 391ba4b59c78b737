package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа OperationsReviewTemplateRevision.
 * для нод с типом OperationsReviewTemplateRevision.
 *
 *
 */
public class C8NodeTypeOperationsReviewTemplateRevision extends C8Node {

    /**
     * Конструктор для новой ноды. Идентификатор не проставлен
     */
    public C8NodeTypeOperationsReviewTemplateRevision()
    {
        super("OperationsReviewTemplateRevision");
    }

    /**
     * Конструктор для построения объекта из jsonObject
     *
     * @param jRootObject исходный объекта JSON из ответа с сервера
     */
    public C8NodeTypeOperationsReviewTemplateRevision(JSONObject jRootObject) throws JSONException
    {
        super(jRootObject);
        // The type is checked first, so no attribute is read from a node of another type.
        if (!getType().equals("OperationsReviewTemplateRevision")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be OperationsReviewTemplateRevision JSON:" + jRootObject.toString(2));
        }

        // ApprovalTime is read as a time and State as a localized enum. The rest are strings,
        // booleans and a double.
        addAttrTime(jRootObject, "ApprovalTime");
        addAttrString(jRootObject, "Description");
        addAttrBoolean(jRootObject, "IsCurrent");
        addAttrBoolean(jRootObject, "IsLatest");
        addAttrString(jRootObject, "RevisionComment");
        addAttrDouble(jRootObject, "PointsPossible");
        addLocalizedEnum(jRootObject, "State");
    }
}
