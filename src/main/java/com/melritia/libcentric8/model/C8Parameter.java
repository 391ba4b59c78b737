/*
 * Describes one named, typed parameter of an AQL request and renders it as a Parameter XML
 * element. A parameter holds either a single value or, for list types, an array of URLs; toXml
 * picks the form by whether the type contains "list" after its first character. The nested
 * subclasses preset the id and type of common parameters, so callers pass only the value.
 * testC8ParameterList prints sample output for a list parameter, both on its own and inside a
 * ModuleAQL request.
 */
package com.melritia.libcentric8.model;

import com.melritia.libcentric8.node.C8NodeManager;
import com.melritia.libcentric8.operations.ModuleAQL;

import java.io.Serializable;

/**
 * This class is used in order to insert values into AQL query
 * In case when the desired selected values have to be brought based on user selection
 */
public class C8Parameter implements Serializable {
    public final static String TAG = "C8Parameter";

    /**
     * value is written only for single-value types and urls only for list types; toXml ignores
     * whichever one does not match the type.
     */
    String type;
    String id;
    String value;
    String[] urls;

    /**
     * Ids used by the preset subclasses below; C8ParameterURL uses the literal URL, which has no
     * constant here.
     */
    public final  static String ID_TYPE = "Type";
    public final  static String ID_FROM_URL = "FromURL";
    public final  static String ID_PARENT_URL = "ParentURL";
    public static final String ID_TOGGLE = "Toggle";
    public final static String ID_PARENT_ATTR = "ParentAttr";


    public C8Parameter() {
        this.id = null;
        this.value = null;
        this.type = null;
    }

    public C8Parameter(String id, String type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    /**
     * For list types such as reflist; value stays null.
     */
    public C8Parameter(String id, String type, String[] urls) {
        this.id = id;
        this.type = type;
        this.urls = urls;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    /**
     * Builds the XML by concatenation. Only the value and each URL go through
     * C8NodeManager.escapeXml; id and type are written as given, with null written as an empty
     * attribute.
     */
    public String toXml() {

        // indexOf finds where "list" starts: "reflist" gives 3 and "string" gives -1. A type
        // beginning with "list" gives 0, which is also handled as a single value.
        int colonIndex = type == null ? -1 : type.indexOf("list");
        if (colonIndex <= 0) { // single value
            return "<Parameter Id=\"" + (id == null ? "" : id) +
                    "\" Type=\"" + (type == null ? "" : type) +
                    "\" Value=\"" + (value == null ? "" : C8NodeManager.escapeXml(value)) +
                    "\" />";
        }
        StringBuffer sb = new StringBuffer(1024);
        sb.append("<Parameter Id=\"").append(id==null?"":id).append("\" Type=\"").append(type==null?"":type).append("\"");
        // A list type with null or no URLs yields a self-closing element, for example <Parameter
        // Id="Order" Type="reflist"/>.
        if (urls == null || urls.length == 0) {
            sb.append("/>");
        } else {
            sb.append(">");
            String tag = type.substring(0, colonIndex); // get "ref" or "string" from "reflist" or "stringlist"
            for (String url : urls) {
                // With urls {"C388935"} and type reflist, this emits <ref>C388935</ref> inside the
                // Parameter element.
                sb.append("<").append(tag).append(">").append(C8NodeManager.escapeXml(url)).append("</").append(tag).append(">");
            }
            sb.append("</Parameter>");
        }
        return sb.toString();
    }


    /**
     * Prints the XML for a reflist parameter with one URL, with an empty array and with null. Each
     * time it then prints the same parameter placed in a ModuleAQL request beside string and ref
     * parameters.
     */
    public static final void testC8ParameterList() {
        String[] test;
        String[][] tests = {
                {"C388935"},
                {},
                null
        };
        String xml = "";
        for (int i = 0; i < tests.length; i++) {
            test = tests[i];
            System.out.println("========================");
            C8Parameter testList = new C8Parameter("Order", "reflist", test);
            xml = testList.toXml();
            System.out.println("C8Parameter with list of urls:" + "\n" + xml);
            xml = ModuleAQL.getXml("PartiallyPassInspectionBatch", new C8Parameter("PartialPassComment", "string", "test comment"), testList, new C8ParameterURL("C388966"), new C8ParameterParentUrl("C388927"));
            System.out.println("Partial Pass XML:" + "\n" + xml);
        }

    }

    /**
     * Each preset subclass sets id and type in its no-argument constructor, and the one-argument
     * form chains to it before storing the value, so only the value differs per instance.
     */
    public static class C8ParameterType extends C8Parameter {
        public C8ParameterType() {
            this.id = "Type";
            this.type = "string";
        }
        public C8ParameterType(String value) {
            this();
            this.value = value;
        }
    }

    public  static class C8ParameterFromURL extends C8Parameter {
        public C8ParameterFromURL() {
            this.id = "FromURL";
            this.type = "ref";
        }
        public C8ParameterFromURL(String url) {
            this();
            value = url;
        }
    }

    public static class C8ParameterParentUrl extends C8Parameter {
        public C8ParameterParentUrl() {
            this.id = "ParentURL";
            this.type ="ref";
        }
        public C8ParameterParentUrl(String value) {
            this();
            this.value = value;
        }
    }
    public static class C8ParameterParentAttr extends C8Parameter {
        public C8ParameterParentAttr() {
            this.id = "ParentAttr";
            this.type ="string";
        }
        public C8ParameterParentAttr(String value) {
            this();
            this.value = value;
        }
    }

    public static class C8ParameterURL extends C8Parameter {
        public C8ParameterURL() {
            this.id = "URL";
            this.type ="ref";
        }
        public C8ParameterURL(String value) {
            this();
            this.value = value;
        }
    }

    /**
     * The value is the text "true" or "false", typed boolean.
     */
    public static class C8ParameterToggle extends C8Parameter {
        public C8ParameterToggle() {
            this.id = ID_TOGGLE;
            this.type ="boolean";
        }
        public C8ParameterToggle(boolean toggle) {
            this();
            this.value = "" + toggle;
        }
    }
}
