/*
 * Turns attribute type names into integer codes equal to their index in ATTRIBUTE_TYPES, through a
 * lookup map built on first use. Unknown names are logged and given the code of "string".
 */
package com.melritia.libcentric8.model;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttrTypeMap {

    private static final String TAG = "C8ChangeNodeAttributeTypeMap";

    /**
     * Each code is the entry's position in this array: "url" is 0, "string" 5 and "error" 65.
     * Inserting or reordering entries shifts the codes of every later entry.
     */
    public static final String[] ATTRIBUTE_TYPES = new String[]{
            "url",
            "urllist",
            "urlmap",
            "urlset",
            "urlvector",
            "string",
            "stringlist",
            "stringmap",
            "stringset",
            "stringvector",
            "integer",
            "integerlist",
            "integermap",
            "integerset",
            "integervector",

            "int64",
            "int64list",
            "int64map",
            "int64set",
            "int64vector",

            "long",
            "longlist",
            "longmap",
            "longset",
            "longvector",

            "double",
            "doublelist",
            "doublemap",
            "doubleset",
            "doublevector",

            "float",
            "floatlist",
            "floatmap",
            "floatset",
            "floatvector",

            "boolean",
            "booleanlist",
            "booleanmap",
            "booleanset",
            "booleanvector",

            "ref",
            "reflist",
            "refmap",
            "refset",
            "refvector",

            "enum",
            "enumlist",
            "enummap",
            "enumset",
            "enumvector",

            "time",
            "timelist",
            "timemap",
            "timeset",
            "timevector",

            "expression",
            "expressionlist",
            "expressionmap",
            "expressionset",
            "expressionvector",

            "cnl",
            "cnllist",
            "cnlmap",
            "cnlset",
            "cnlvector",

            "error"

    };

    /**
     * Volatile, so a thread that sees a non-null reference sees a filled map. setupMap fills a
     * local map before publishing it, and two racing first calls only build identical maps.
     */
    private static volatile Map<String, Integer> MAP_ATTRIBUTES = null;

    private static final void setupMap() {

        int len = ATTRIBUTE_TYPES.length;

        Map<String, Integer> map = new LinkedHashMap<String, Integer>(len);

        for (int idx = 0; idx < len; idx++) {
            map.put(ATTRIBUTE_TYPES[idx], idx);
        }

        MAP_ATTRIBUTES = map;

    }

    /**
     * "integerset" gives 13; an unknown name such as "foo" is logged and gives 5, the code of
     * "string".
     */
    public static final int attrTypeToInt(String attrType) {

        if (MAP_ATTRIBUTES == null) {
            setupMap();
        }

        Integer i = MAP_ATTRIBUTES.get(attrType);
        if (i == null) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error Uknown type:" + attrType);
            i = MAP_ATTRIBUTES
                    .get("string");
        }
        return i;

    }
}
