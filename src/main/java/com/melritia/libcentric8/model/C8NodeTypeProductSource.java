package com.melritia.libcentric8.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вид-узел в графе Magic8
 *
 * ProductSource
 */
public class C8NodeTypeProductSource extends C8Node {

	/**
	 * Конструктор с учетом, что id = null
	 *
	 *
	 */
	public C8NodeTypeProductSource() {
        super("ProductSource");
    }


    /**
	 * Конструктор для построения объекта из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeProductSource(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("ProductSource"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ProductSource JSON:" + jRootObject.toString(2));
		}

        // Samples is put as a refvector only when present as an array. An empty array still yields
        // the attribute.
        JSONArray jSamples = jRootObject.optJSONArray("Samples");
        if (jSamples != null) {
            C8ChangeNodeAttribute attrChange = new C8ChangeNodeAttribute("Samples", "refvector", null);
            attrChange.addValues(jSamples);
            putChangeAttribute(attrChange);
        }

        // Supplier is put as a ref attribute only when the key is present.
        String strSupplier = jRootObject.optString("Supplier", null);
        if (strSupplier != null) {
            putChangeAttribute(new C8ChangeNodeAttribute("Supplier", "ref", strSupplier));
        }
	}
}
