/*
 * Wraps a JSON object describing an image tag, with Count, Type and Value as field names. It keeps
 * the text form beside the parsed object so the data survives Java serialization.
 */
package com.melritia.libcentric8.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CImageTag implements Serializable {
    public static final String TAG         = "CImageTag";
    public static final String FIELD_COUNT = "Count";
    public static final String FIELD_TYPE  = "Type";
    public static final String FIELD_VALUE = "Value";
    /**
     * Transient, so it is null after deserialization; getJsonObject and getFieldVal reparse it
     * from jsonObjectString when needed.
     */
    private transient JSONObject jsonObject;
    private String jsonObjectString;


    public CImageTag() {

    }
    public CImageTag(String jsonString) throws JSONException {
        jsonObject = new JSONObject(jsonString);
        jsonObjectString = jsonString;
    }
    public CImageTag(JSONObject jsonObject) throws JSONException {
        this.jsonObject = jsonObject;
        jsonObjectString = jsonObject.toString();
    }

    public JSONObject getJsonObject() throws JSONException {
        if (jsonObject == null && jsonObjectString != null) {
            jsonObject = new JSONObject(jsonObjectString);

        }
        return jsonObject;
    }

    public String getFieldVal(String fieldname) {
        try {
            if (jsonObject == null && jsonObjectString != null) {
                jsonObject = new JSONObject(jsonObjectString);
            }
            // optString returns an empty string for a missing field. An object built with the
            // no-argument constructor has nothing to parse, so the resulting NullPointerException
            // is caught and null is returned.
            return jsonObject.optString(fieldname);
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!Error getFieldVal", t);
        }
        return null;
    }
}
