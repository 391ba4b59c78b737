/*
 * Models a "ProductSize" node. The JSON constructor checks the type, then reads DimensionType as a
 * localized enum, IsTwoDim as a boolean, LocalizedName as a string map, SizeCode as an int and the
 * literal "US Label" key as a string. SYS_ID, LABEL and the two dimension-size constants are not
 * read here.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вид-узел в графе Magic8
 */
public class C8NodeTypeProductSize extends C8Node {

    public static final String SIZE_CODE = "SizeCode";
    public static final String SYS_ID = "SysID";
    public static final String LABEL = "Label";
    public static final String DIMENSION_TYPE = "DimensionType";
    public static final String DIMENSION1_SIZE = "Dimension1Size";
    public static final String DIMENSION2_SIZE = "Dimension2Size";
    public static final String IS_TWO_DIM = "IsTwoDim";
    public static final String LOCALIZED_NAME = "LocalizedName";



	/**
	 * Конструктор с учетом, что id = null
	 *
	 *
	 */
	public C8NodeTypeProductSize() {
        super("ProductSize");
    }


    /**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeProductSize(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("ProductSize"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ProductSize JSON:" + jRootObject.toString(2));
		}
		addLocalizedEnum(jRootObject, DIMENSION_TYPE);
		addAttrBoolean(jRootObject, IS_TWO_DIM);

		addAttrStringMap(jRootObject, LOCALIZED_NAME);
		addAttrInt(jRootObject, SIZE_CODE);
		// This key contains a space and has no constant of its own in this class.
		addAttrString(jRootObject, "US Label");
	}
}
