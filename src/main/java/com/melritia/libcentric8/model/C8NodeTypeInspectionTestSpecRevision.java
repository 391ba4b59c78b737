/*
 * Represents an "InspectionTestSpecRevision" node. The no-arg constructor creates a node of that
 * type without an id. The JSON constructor leaves all parsing to the base class and only verifies
 * the type, throwing a RuntimeException with the indented JSON when it differs. The string
 * constants are attribute keys, and neither constructor reads them.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа InspectionTestSpecRevision.
 * для нод с типом InspectionTestSpecRevision.
 *
 *
 */
public class C8NodeTypeInspectionTestSpecRevision extends C8Node
{
	public static final String	CLARIFICATION_NUMBER = "ClarificationNumber";
	public static final String	DESCRIPTION			 = "Description";
	public static final String	MASTER				 = "Master";
	/**
	 * Holds the dotted key "Revision.State", which is distinct from STATE below, the bare "State"
	 * key.
	 */
	public static final String	PREFIX_STATE				= "Revision.State";
    public static final String	STATE				= "State";
    public static final String	USABLE				= "Usable";
    public static final String	ALLOW_NOT_APPLICABLE	= "AllowNotApplicable";
    public static final String	APPLY_TO_STYLE_TYPES	= "ApplyToStyleTypes";
	public static final String	APPROVAL_TIME			= "ApprovalTime";
	public static final String	APPROVER			= "Approver";
    public static final String	BOM_MATERIAL_FILTER	= "BOMMaterialFilter";
    public static final String	BOM_PLACEMENT_FILTER	= "BOMPlacementFilter";
    public static final String	BOM_COLOR_DEPENDANT	= "BOMColorwayDependent";


    public static final String	REVISION_COMMENT	= "RevisionComment";

    /**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeInspectionTestSpecRevision()
	{
		super("InspectionTestSpecRevision");
	}

	/**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject
	 */
	public C8NodeTypeInspectionTestSpecRevision(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		// Nothing follows this check: unlike most node classes in this package, no typed attribute
		// helper is called, so none of the keys above are read here.
		if (!getType().equals("InspectionTestSpecRevision"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be InspectionTestSpecRevision JSON:" + jRootObject.toString(2));
		}
	}
}
