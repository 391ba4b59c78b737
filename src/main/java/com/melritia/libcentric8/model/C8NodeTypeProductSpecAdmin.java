package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вид-узел в графе Magic8
 */
public class C8NodeTypeProductSpecAdmin extends C8Node {


	/**
	 * Конструктор с учетом, что id = null
	 *
	 *
	 */
	public C8NodeTypeProductSpecAdmin() {
        super("ProductSpecAdmin");
    }

	/**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeProductSpecAdmin(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("ProductSpecAdmin"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ProductSpecAdmin JSON:" + jRootObject.toString(2));
		}

		// The SC settings mix types: the tolerance delta is a double, format settings are strings,
		// and display, rounding and units are localized enums.
		addAttrDouble(jRootObject, "SCValueToleranceDelta");
		// The key XMI.ID contains a dot and is read as a plain string.
		addAttrString(jRootObject, "XMI.ID");
		addAttrBoolean(jRootObject, "SCEvaluateSuggestRevised");
		addLocalizedEnum(jRootObject, "SCGradingDefaultDisplay");
		addLocalizedEnum(jRootObject, "SCRoundToFraction");
		addAttrString(jRootObject, "SCFormatIncrement");
		addAttrString(jRootObject, "SCFormatToleranceDelta");
		addAttrBoolean(jRootObject, "SCDisplayOldComment");
		addAttrString(jRootObject, "SCFormatAbsolute");
		addLocalizedEnum(jRootObject, "SCValueUnits");
		addAttrString(jRootObject, "SCFormatTolerance");
	}
}
