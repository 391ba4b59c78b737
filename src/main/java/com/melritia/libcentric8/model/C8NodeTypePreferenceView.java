package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа _CS_PreferenceView.
 * для нод с типом _CS_PreferenceView.
 *
 *
 */
public class C8NodeTypePreferenceView extends C8Node
{


	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypePreferenceView()
	{
		super("_CS_PreferenceView");
	}

	/**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jPreferenceView
	 */
	public C8NodeTypePreferenceView(JSONObject jPreferenceView) throws JSONException
	{
		super(jPreferenceView);
		if (!getType().equals("_CS_PreferenceView"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be _CS_PreferenceView JSON:" + jPreferenceView.toString(2));
		}
		// The vector and maps pass their wire type explicitly: stringvector, stringmap and refmap.
		addAttrVector(jPreferenceView, "Attributes", "stringvector");
		addAttrMap(jPreferenceView, "Keys", "stringmap");
		addAttrInt(jPreferenceView, "Migrate");
		addAttrMap(jPreferenceView, "NestedViews", "refmap");
		// The key is read exactly as written, with the space.
		addAttrRef(jPreferenceView, "Node Crew");
		addAttrString(jPreferenceView, "Options");
		addAttrString(jPreferenceView, "TargetClass");
		addAttrRef(jPreferenceView, "UMEntry");
		// __DomainKey__ is read as a plain string.
		addAttrString(jPreferenceView, "__DomainKey__");
	}
}
