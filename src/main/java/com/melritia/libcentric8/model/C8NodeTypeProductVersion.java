/*
 * Models a "ProductVersion" node whose JSON constructor reads each key listed in KEYS as a string
 * attribute. Reading is tolerant: a failure on one key is logged, and the remaining keys are still
 * read.
 */
package com.melritia.libcentric8.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ноды типа ProductVersion.
 * для нод с типом ProductVersion.
 *
 *
 */
public class C8NodeTypeProductVersion extends C8Node {

    public static final String VERSION = "Version";
    public static final String VENDOR = "Vendor";
    public static final String PRODUCT_NAME = "ProductName";
    public static final String PRODUCT_RELEASE = "ProductRelease";
    public static final String PRODUCT_SERVICE_PACK = "ProductServicePack";
    public static final String BUILD_BRANCH = "BuildBranch";
    public static final String BUILD_ITERATION = "BuildIteration";
    public static final String BUILD_TIMESTAMP = "BuildTimeStamp";

    /**
     * Fixes the order in which the constructor tries the eight keys; adding a key here is enough
     * for the constructor to try it.
     */
    public static final String[] KEYS = {VERSION, VENDOR, PRODUCT_NAME, PRODUCT_RELEASE, PRODUCT_SERVICE_PACK, BUILD_BRANCH, BUILD_ITERATION, BUILD_TIMESTAMP};

	/**
	 * Конструктор для новой ноды. Идентификатор не проставлен
	 */
	public C8NodeTypeProductVersion() {
        super("ProductVersion");
    }

    /**
	 * Конструктор для определения ноды из jsonObject
	 *
	 * @param jRootObject исходный объекта JSON из ответа с сервера
	 */
	public C8NodeTypeProductVersion(JSONObject jRootObject) throws JSONException
	{
		super(jRootObject);
		if (!getType().equals("ProductVersion"))
		{
			throw new RuntimeException("Wrong node type " + getType() + " Should be ProductVersion JSON:" + jRootObject.toString(2));
		}
        for (String key : KEYS) {
            // Catching Throwable per key stops one failing key from aborting the whole
            // constructor. Whatever the cause, the message is logged under the tag "Node
            // ProductVersion".
            try {
                addAttrString(jRootObject, key);
            } catch (Throwable t) {
                Log.e("Node ProductVersion", "!!!!!!!Error key " + key + " not exists");
            }
        }

    }
}
