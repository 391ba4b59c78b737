package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вид-узел в графе Magic8
 */
public class C8NodeTypeIngredientItem extends C8Node {

	public static final String	MAIN_INGREDIENT		= "MainIngredient";  // флаг для основного сырья
    public static final String LIBRARY_ITEM = "LibraryItem";
    public static final String	ONLY_FOR_PRODUCT_SALES_REGIONS	= "OnlyForProductSalesRegions";
	public static final String	RELATIVE_QTY		= "RelativeQty";


	/**
	 * Конструктор с учетом, что id = null
	 *
	 */
	public C8NodeTypeIngredientItem() {
        // The JSON constructor below requires this same type string, so keep the two in step.
        super("IngredientItem");
    }



    /**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeIngredientItem(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		// Only the type is validated here. None of the keys declared above are read in this
		// constructor.
		if (!getType().equals("IngredientItem"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be IngredientItem JSON:" + jRootObject.toString(2));
		}

	}
}
