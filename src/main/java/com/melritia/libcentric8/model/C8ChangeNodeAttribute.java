/*
 * Models one attribute change for a node and writes it out as a ChangeAttribute XML element. The
 * id and type live in an AttrMetaInfo and the value is one string. Map types hold JSON object
 * text; every other type holds comma-separated items. getValues, getKeys and getStringMapValue
 * read that string back, and addValue/addValues extend it. toXml puts the value in a Value
 * attribute. toLongXml writes collection types with the value as the element body, and
 * getRefSetValues/getRefEntries build that body for reference sets.
 */
package com.melritia.libcentric8.model;

import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.LocalizedData;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8ChangeNodeAttribute implements Serializable {
    public static final String ATTR_TYPE_BOOLEAN = "boolean";
    public static final String ATTR_TYPE_BOOLEAN_LIST = "booleanlist";
    public static final String ATTR_TYPE_BOOLEAN_MAP = "booleanmap";
    public static final String ATTR_TYPE_BOOLEAN_SET = "booleanset";
    public static final String ATTR_TYPE_BOOLEAN_VECTOR = "booleanvector";
    public static final String ATTR_TYPE_CNL = "cnl";
    public static final String ATTR_TYPE_CNL_LIST = "cnllist";
    public static final String ATTR_TYPE_CNL_MAP = "cnlmap";
    public static final String ATTR_TYPE_CNL_SET = "cnlset";
    public static final String ATTR_TYPE_CNL_VECTOR = "cnlvector";
    public static final String ATTR_TYPE_DOUBLE = "double";
    public static final String ATTR_TYPE_DOUBLE_LIST = "doublelist";
    public static final String ATTR_TYPE_DOUBLE_MAP = "doublemap";
    public static final String ATTR_TYPE_DOUBLE_SET = "doubleset";
    public static final String ATTR_TYPE_DOUBLE_VECTOR = "doublevector";
    public static final String ATTR_TYPE_ENUM = "enum";
    public static final String ATTR_TYPE_ENUM_LIST = "enumlist";
    public static final String ATTR_TYPE_ENUM_MAP = "enummap";
    public static final String ATTR_TYPE_ENUM_SET = "enumset";
    public static final String ATTR_TYPE_ENUM_VECTOR = "enumvector";
    public static final String ATTR_TYPE_ERROR = "error";
    public static final String ATTR_TYPE_EXPRESSION_LIST = "expressionlist";
    public static final String ATTR_TYPE_EXPRESSION_MAP = "expressionmap";
    public static final String ATTR_TYPE_EXPRESSION_SET = "expressionset";
    public static final String ATTR_TYPE_EXPRESSION_VECTOR = "expressionvector";
    public static final String ATTR_TYPE_FLOAT = "float";
    public static final String ATTR_TYPE_FLOAT_LIST = "floatlist";
    public static final String ATTR_TYPE_FLOAT_MAP = "floatmap";
    public static final String ATTR_TYPE_FLOAT_SET = "floatset";
    public static final String ATTR_TYPE_FLOAT_VECTOR = "floatvector";
    public static final String ATTR_TYPE_INT64 = "int64";
    public static final String ATTR_TYPE_INT64_LIST = "int64list";
    public static final String ATTR_TYPE_INT64_MAP = "int64map";
    public static final String ATTR_TYPE_INT64_SET = "int64set";
    public static final String ATTR_TYPE_INT64_VECTOR = "int64vector";
    public static final String ATTR_TYPE_INTEGER = "integer";
    public static final String ATTR_TYPE_INTEGER_LIST = "integerlist";
    public static final String ATTR_TYPE_INTEGER_MAP = "integermap";
    public static final String ATTR_TYPE_INTEGER_SET = "integerset";
    public static final String ATTR_TYPE_INTEGER_VECTOR = "integervector";
    public static final String ATTR_TYPE_LONG = "long";
    public static final String ATTR_TYPE_LONG_LIST = "longlist";
    public static final String ATTR_TYPE_LONG_MAP = "longmap";
    public static final String ATTR_TYPE_LONG_SET = "longset";
    public static final String ATTR_TYPE_LONG_VECTOR = "longvector";
    public static final String ATTR_TYPE_REF = "ref";
    public static final String ATTR_TYPE_REF_LIST = "reflist";
    public static final String ATTR_TYPE_REF_MAP = "refmap";
    public static final String ATTR_TYPE_REF_SET = "refset";
    public static final String ATTR_TYPE_REF_VECTOR = "refvector";
    public static final String ATTR_TYPE_STRING = "string";
    public static final String ATTR_TYPE_STRING_LIST = "stringlist";
    public static final String ATTR_TYPE_STRING_MAP = "stringmap";
    public static final String ATTR_TYPE_STRING_SET = "stringset";
    public static final String ATTR_TYPE_STRING_VECTOR = "stringvector";
    public static final String ATTR_TYPE_TIME = "time";
    public static final String ATTR_TYPE_TIME_LIST = "timelist";
    public static final String ATTR_TYPE_TIME_MAP = "timemap";
    public static final String ATTR_TYPE_TIME_SET = "timeset";
    public static final String ATTR_TYPE_TIME_VECTOR = "timevector";
    public static final String ATTR_TYPE_URL = "url";
    public static final String ATTR_TYPE_URL_LIST = "urllist";
    public static final String ATTR_TYPE_URL_MAP = "urlmap";
    public static final String ATTR_TYPE_URL_SET = "urlset";
    public static final String ATTR_TYPE_URL_VECTOR = "urlvector";
    public static final String ATTT_TYPE_EXPRESSION = "expression";
    /**
     * getRefEntries passes this template with one value at a time to C8Constants.getTemplateAny
     * and joins the results.
     */
    public static final String REF_ENTRY = "<ref>____PAR1____</ref>";
    public static final String SEARH_COLLECTION = "^.*(list|map|set|vector).*$";
    public static final String TAG = "C8ChangeNodeAttribute";
    /**
     * Compiled once and shared. find() matches any type that contains list, map, set or vector in
     * any case, so "stringmap" and "reflist" match while "string" and "ref" do not. toLongXml
     * picks its output form from this match.
     */
    public static final Pattern pattern = Pattern.compile(SEARH_COLLECTION, Pattern.CASE_INSENSITIVE);

    AttrMetaInfo metaInfo;
    /**
     * For map types this is JSON object text such as {"Gap":"1"}; for the others it is
     * comma-separated text such as "A,B". Any of the readers below may get null here.
     */
    String value;

    public C8ChangeNodeAttribute(String attributeId, String type, String value){
        // Only the id and type are known here, so the other two AttrMetaInfo arguments are passed
        // as 0 and null.
        metaInfo = new AttrMetaInfo(attributeId, type, 0, null);
        this.value = value;
    }

    public C8ChangeNodeAttribute(AttrMetaInfo info, String value){
        // Stores the result of info.copy() rather than info itself; copy() below builds its
        // duplicate through this constructor.
        metaInfo = info.copy();
        this.value = value;
    }

    public String getAttributeId(){
        return metaInfo.attrId;
    }

    public void setAttributeId(String attributeId){
        metaInfo.attrId = attributeId;
    }
    
    @ATTR_TYPE
    public String getType(){
        return metaInfo.type;
    }
    
    public void setType(@ATTR_TYPE String type){
        metaInfo.type = type;
    }
    
    public String getValue(){
        return value;
    }
    
    public void setValue(String value){
        this.value = value;
    }
    
    public String[] getValues(){
        // A null value reads as no items, not as one empty item.
        if (value == null){
            return new String[0];
        }

        // The choice rests only on the type suffix, so a map-typed attribute whose value is not
        // JSON object text fails here. The parse error is logged and rethrown as an unchecked
        // RuntimeException that carries only the message.
        if (metaInfo.type.endsWith("map")){
            try {
                final JSONObject mapObj = new JSONObject(value);
                final Iterator<String> keys = mapObj.keys();
                final ArrayList<String> listValues = new ArrayList<>(mapObj.length());
                while (keys.hasNext()){
                    final String next = keys.next();
                    // Values come out in the order JSONObject.keys() yields them, which is the
                    // same walk getKeys uses, so keys and values line up by index.
                    listValues.add(mapObj.optString(next));
                }

                return listValues.toArray(new String[0]);

            }
            catch (Throwable th){
                Log.e(TAG, "getValues error in converting map to string.String:" + value, th);
                throw new RuntimeException(th.getMessage());
            }

        }

        // String.split drops trailing empty items, so "A,B," gives ["A","B"], while "" gives a
        // single empty string. An item that itself contains a comma comes back as two items.
        return value.split(",");
    }

    public String[] getKeys(){
        if (value == null){
            return new String[0];
        }

        if (metaInfo.type.endsWith("map")){
            try {
                final JSONObject mapObj = new JSONObject(value);
                final Iterator<String> keys = mapObj.keys();
                final ArrayList<String> listValues = new ArrayList<>(mapObj.length());

                while (keys.hasNext()){
                    listValues.add(keys.next());
                }

                return listValues.toArray(new String[0]);
            } catch (Throwable th){
                Log.e(TAG, "getKeys error in converting map to string.String:" + value, th);
                throw new RuntimeException(th.getMessage());
            }

        }

        // Non-map types have no keys, so each item serves as its own key and this returns the same
        // array as getValues.
        return getValues();
    }

    /**
     * The type is not checked, so any non-null value is parsed as JSON. If the key is absent,
     * optString returns an empty string, not null. A null value returns null.
     */
    public String getStringMapValue(String key){
        if (value == null){
            return null;
        }

        try {
            final JSONObject mapObj = new JSONObject(value);
            return mapObj.optString(key);
        } catch (Throwable th){
            Log.e(TAG, "getMapValue error in converting map to string.String:" + value, th);
            throw new RuntimeException(th.getMessage());
        }
    }

    public void addValue(String value){
        // A null argument is ignored. The first non-null value is stored as-is, and each later one
        // is joined with a comma: "A", then "B", gives "A,B".
        if (value == null) {
            return;
        }
        if (this.value != null) {
            this.value += "," + value;
        }else {
            this.setValue(value);
        }
    }

    public void addValues(JSONArray valArray) throws JSONException {
        if (valArray == null) {
            return;
        }
        final int len = valArray.length();
        for (int counter = 0; counter < len; counter++){
            // getString throws JSONException for an index it cannot read, and that exception
            // leaves this method with the earlier elements already appended.
            final String valueTobeAdded = valArray.getString(counter);

            // When LocalizedData returns non-empty text for an element, that text is stored in
            // place of the raw element. Otherwise the element is stored unchanged.
            final String emptyModulevalue = LocalizedData.getInstance().getEmptyModuleValue(valueTobeAdded);

            if (!TextUtils.isEmpty(emptyModulevalue)) {
                addValue(emptyModulevalue);
            }else {
                addValue(valueTobeAdded);
            }
        }
    }

    /**
     * Id, type and value all go through encodeXml, so characters such as quotes and ampersands
     * become entities inside the attributes.
     */
    public String toXml(){
        /*<ChangeAttribute Id="PlanningMethod" Type="string" Value="_A"/>*/
        return "<ChangeAttribute Id=\"" + encodeXml(metaInfo.attrId) + "\" Type=\"" + encodeXml(metaInfo.type) + "\" Value=\"" + encodeXml(value) + "\"/>";
    }

    public String toLongXml(){
        final Matcher matcher = pattern.matcher(getType());
        // A type with no collection word keeps the single-attribute form of toXml.
        if (!matcher.find()){
            return toXml();
        }

        /*
        <ChangeAttribute Id="OperaionRef" Type="reflist">
            <ref>/NodeSet[xxxx]/Node[xxx]</ref>
            <ref>/NodeSet[xxxx]/Node[xxx]</ref>
        </ChangeAttribute>

        <ChangeAttribute Id="Range1" Type="stringmap">
            <string Key="Gap">1</string>
            <string Key="Min">1</string>
            <string Key="Max">1</string>
        </ChangeAttribute>
        */
        return "<ChangeAttribute Id=\"" + encodeXml(metaInfo.attrId) + "\" Type=\"" + encodeXml(metaInfo.type) + "\">" + value + "</ChangeAttribute>";
    }

    /**
     * A null argument returns null, and string concatenation in the callers writes that out as the
     * text null.
     */
    private static String encodeXml(String text){
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    public C8ChangeNodeAttribute copy(){
        // Goes through the constructor that takes an AttrMetaInfo, so the duplicate keeps the id
        // and type from metaInfo.copy().
        return new C8ChangeNodeAttribute(metaInfo, this.value);
    }

    public boolean isValueEmpty(){

        return isValueEmpty(value, metaInfo.type);
    }

    public static boolean isValueEmpty(String value, @ATTR_TYPE String type){
        // Null and "" count as empty for every type.
        if (TextUtils.isEmpty(value)){
            return true;
        }
        // For url and ref types, the exact text "centric:" also counts as empty; the type must be
        // non-null once the value is non-empty.
        if (type.equals(ATTR_TYPE_URL) || type.equals(ATTR_TYPE_REF)){
            return value.equals("centric:");
        }

        return false;
    }

    /*<refset><ref>/NodeSet[ModuleOperations]/Node[a5665d07-25c4-4cdc-8c20-d439bab518bd]</ref></refset>*/
    public static String getRefEntries(String[] values){
        // The output keeps the order of the input, and an empty array yields "". The capacity of
        // 1000 only sizes the buffer up front.
        final StringBuilder buf = new StringBuilder(1000);
        final int len = values.length;
        for (int counter = 0; counter < len; counter++){
            buf.append(C8Constants.getTemplateAny(REF_ENTRY, false, values[counter]));
        }
        return buf.toString();
    }

    public static String getRefSetValues(String customKeyVals){
        // A null or empty argument still yields one entry, built from "centric:", so the set is
        // never written empty. Otherwise the text is split on commas, one ref entry per item.
        if (TextUtils.isEmpty(customKeyVals)){
            return getRefEntries(new String[]{"centric:"});
        }
        return getRefEntries(customKeyVals.split(","));
    }

    /**
     * Kept only at source level, this marker shows which String parameters and returns carry one
     * of the ATTR_TYPE_* names; nothing is checked at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ATTR_TYPE {}
}
