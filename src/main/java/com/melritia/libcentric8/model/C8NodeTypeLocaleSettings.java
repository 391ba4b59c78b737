package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа LocaleSettings.
 * для нод с типом LocaleSettings.
 *
 *
 */
public class C8NodeTypeLocaleSettings extends C8Node
{
    /**
     * Keys for callers only; the JSON constructor reads none of them.
     */
    public static final String ACTIVE = "Active" ;
    public static final String APPLIED_ON = "AppliedOn" ;
    public static final String DATE_PATTERN = "DatePattern" ;
    public static final String DECIMAL_SEPARATOR = "DecimalSeparator" ;
    public static final String GROUP_SEPARATOR = "GroupSeparator" ;
    public static final String MODIFIED = "Modified" ;
    public static final String NUMBER_SEPARATOR = "NumberSeparator" ;
    public static final String TIME_PATTERN = "TimePattern" ;

	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeLocaleSettings()
	{
		super("LocaleSettings");
	}

    /**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject
	 */
	public C8NodeTypeLocaleSettings(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		// A mismatch throws an unchecked exception with the JSON, indented by two, in the message.
		if (!getType().equals("LocaleSettings"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be LocaleSettings JSON:" + jRootObject.toString(2));
		}
	}
}
