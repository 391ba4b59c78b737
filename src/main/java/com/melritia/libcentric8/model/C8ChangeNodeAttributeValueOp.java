/*
 * Builds a ChangeAttribute element that applies an operation to an existing attribute value rather
 * than setting a new one. The inherited value field holds the operation name, such as Append or
 * SetKey, and it is written as the ValueOp attribute. Entries added through addValueEntry become
 * child elements in the order they were added, and when there are none the element is
 * self-closing.
 */
package com.melritia.libcentric8.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;

public class C8ChangeNodeAttributeValueOp extends C8ChangeNodeAttribute {
    public static final String VALUE_OP_APPEND = "Append";
    public static final String VALUE_OP_CHANGE_KEY = "ChangeKey";
    public static final String VALUE_OP_INSERT = "Insert";
    public static final String VALUE_OP_REMOVE = "Remove";
    public static final String VALUE_OP_REMOVE_ALL = "RemoveAll";
    public static final String VALUE_OP_REMOVE_KEY = "RemoveKey";
    public static final String VALUE_OP_REPLACE = "Replace";
    public static final String VALUE_OP_SET_KEY = "SetKey";

    /**
     * Holds entries in insertion order; toXml writes them in the same order.
     */
    ArrayList<ValueEntry> listEntries = new ArrayList<>(3);

    public C8ChangeNodeAttributeValueOp(String attributeId, String type, String valueOp){
        // The operation name goes into the inherited value field, which toXml writes as ValueOp.
        super(attributeId, type, valueOp);
    }

    public void addValueEntry(ValueEntry value){
        listEntries.add(value);
    }

    @Override
    public String toXml(){
        // With no entries the element closes itself and carries only Id, Type and ValueOp.
        if (listEntries.size() == 0){
            return "<ChangeAttribute Id=\"" + encodeXml(metaInfo.attrId) + "\" Type=\"" + encodeXml(metaInfo.type) + "\" ValueOp=\"" + encodeXml(value) + "\"/>";
        }

        /*
        <ChangeAttribute Id="AdditionalUoMs" Type="stringvector" ValueOp="SetKey">
            <string Key="1">CTN</string>
        </ChangeAttribute>
         */

        final StringBuilder buf = new StringBuilder(200);

        buf.append("<ChangeAttribute Id=\"" + encodeXml(metaInfo.attrId) + "\" Type=\"" + encodeXml(metaInfo.type) + "\" ValueOp=\"" + encodeXml(value) + "\"" + ">");

        final Iterator<ValueEntry> iterator = listEntries.iterator();
        while(iterator.hasNext()) {
            final ValueEntry next = iterator.next();
            // Each entry builds its own element, so the markup of a keyed entry and a plain entry
            // differs only inside that call.
            buf.append(next.toXml());
        }
        buf.append("</ChangeAttribute>");

        return buf.toString();
    }

    /**
     * The base class helper is private and so cannot be reached from here, so this class keeps its
     * own copy, which ValueEntry also uses.
     */
    private static String encodeXml(String text){
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    public static class ValueEntry implements Serializable{
        String valueType;
        String value;
        String keyVal;

        public ValueEntry(@ATTR_TYPE String valueType, String value){
            this.valueType = valueType;
            this.value = value;
        }

        public ValueEntry(@ATTR_TYPE String valueType, String value, String keyVal){
            this.valueType = valueType;
            this.value = value;
            this.keyVal = keyVal;
        }

        /**
         * valueType becomes the element name without encoding, while the key and value are
         * encoded. For example, ("string", "CTN", "1") gives <string Key="1">CTN</string>, and
         * ("string", "1") gives <string>1</string>.
         */
        public String toXml(){
            if (keyVal == null) {
                //<string>1</string>
                return (new StringBuilder(60)).append("<" + valueType + ">").append(encodeXml(value)).append("</" + valueType + ">").toString();
            }
            //<string Key="1">CTN</string>
            return (new StringBuilder(100)).append("<" + valueType + " Key=\"" + encodeXml(keyVal) + "\"" + ">").append(encodeXml(value)).append("</" + valueType + ">").toString();
        }
    }

    /**
     * Source-only marker for String values that carry one of the VALUE_OP_* names.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ATTR_VALUE_OP {}
}
