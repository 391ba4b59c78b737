/*
 * Builds IC8Node objects from JSON node descriptions, guided by per-attribute meta info made of an
 * id, a type name, a flag mask and an expression. The meta info is read from the node's "$attrs"
 * object into an insertion-ordered map. buildFullIC8Node then walks the node's own keys and skips
 * those in SET_EXCLUDE. It hands each remaining key to createAttribute, which picks a setter
 * helper by type name and stores the filled C8ChangeNodeAttribute on the node. Numbers, booleans
 * and enums pass through LocalizedData.getEmptyModuleValue, and the findNodesByAttrUrls family
 * later resolves URL-valued attributes back to node objects.
 */
package com.melritia.libcentric8.model;

import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.util.LocalizedData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the meta info for one attribute; the static helpers below read its public fields directly.
 */
public class AttrMetaInfo implements Serializable {

	/**
	 * The meta-info object sits under this key in a node JSON; it is also in the exclude list, so
	 * it never becomes an attribute itself.
	 */
	public static final String KEY_ATTS = "$attrs";

	public static final String KEY_TYPE = "Type";

	public static final String KEY_EXP = "Exp";

	public static final String KEY_FG = "FG";

	public static final String TAG = "AttrMetaInfo";

	public String attrId;
	public String type;
	/**
	 * Read from "FG" with optInt, so it is 0 when the meta object has no such entry.
	 */
	public int flags;
	public String exp;

	/**
	 * Any JSON key in this array is skipped by both buildFullIC8Node(Map, JSONObject) and
	 * buildFullIC8NodeImage, so adding a name here stops that key from becoming an attribute.
	 */
	public static final String[] ARRAY_NAMES_EXCLUDE = { "$R", "Node Name",
			"Node Type", "$FG", "$VR", "$CR", "$PB", "Node Crew", KEY_ATTS,
            "FI_Comment",
            "__DomainKey__",
            "$Name", "$URL", "$Type", "__Parent__",
            "ParentSeason",
            "$CT",
            "$PT",
            "ModifiedAt",
            "MaterialOriginalSeason",
            "$Right",
            "FreezeStatus",
            "FreezeStatusChangedAt",
            "FreezeStatusChangedBy"};

    public final static ArrayList<String> ARRAY_LIST_EXCLUDE = new ArrayList<String>(
            Arrays.asList(ARRAY_NAMES_EXCLUDE));

    /**
     * Built from the array through the list, so the array is the one place to edit; the set serves
     * the contains checks in the build loops.
     */
    public final static Set<String> SET_EXCLUDE = new LinkedHashSet<String>(
            ARRAY_LIST_EXCLUDE);

	public AttrMetaInfo() {

	}

	public AttrMetaInfo(String attrId, String type, int flags, String exp) {
		super();
		this.attrId = attrId;
		this.type = type;
		this.flags = flags;
		this.exp = exp;
	}

	/**
	 * The copy has the same four field values and can be reassigned without touching this
	 * instance.
	 */
	public AttrMetaInfo copy() {
		AttrMetaInfo ret = new AttrMetaInfo();

		ret.attrId = attrId;
		ret.type = type;
		ret.flags = flags;
		ret.exp = exp;

		return ret;

	}

	/**
	 * Reads jo[attrId] according to aMetaInfo.type and, for every case that ends in break, puts
	 * the attribute into node.getChangeAttributes() under attrId. Expression types, enum
	 * collections, "error" and unknown types return early and store nothing. A plain "enum" is
	 * stored by addAttrEnum instead, which uses defVal when the key is absent.
	 */
	public static void createAttribute(AttrMetaInfo aMetaInfo, JSONObject jo,
			IC8Node node, String defVal) throws JSONException {

		C8ChangeNodeAttribute attr = new C8ChangeNodeAttribute(aMetaInfo, null);

		String aName = aMetaInfo.attrId;

		switch (aMetaInfo.type) {
		case "boolean":
			setAttrBoolean(jo, aName, attr);
			break;
		case "booleanlist":
		case "booleanset":
		case "booleanvector":
			setAttrVectorListSetBoolean(jo, aName, attr);

			break;
			// Map types

		case "cnlmap":
		case "refmap":
		case "stringmap":
		case "urlmap":
		case "booleanmap":
			// Map types keep the nested object as indented JSON text rather than as separate
			// values.
			setAttrMap(jo, aName, attr);
			break;
			// Set value
		case "cnl":
		case "ref":
		case "string":
		case "url":
			setScalarValue(jo, aName, attr);
			break;
		case "cnllist":
		case "cnlset":
		case "cnlvector":
		case "reflist":
		case "refset":
		case "refvector":
		case "stringlist":
		case "stringset":
		case "stringvector":
		case "urllist":
		case "urlset":
		case "urlvector":
			setAttrVectorListSet(jo, aName, attr);
			break;
		case "timelist":
		case "timeset":
		case "timevector":
		case "doublelist":
		case "doubleset":
		case "doublevector":
		case "int64list":
		case "int64set":
		case "int64vector":
		case "integerlist":
		case "integerset":
		case "integervector":
		case "longlist":
		case "longset":
		case "longvector":
		case "floatlist":
		case "floatset":
		case "floatvector":
			setAttrVectorListSetNumber(jo, aName, attr);
			break;
		case "time":
		case "double":
		case "int64":
		case "integer":
		case "long":
		case "float":
			setAttrNumber(jo, aName, attr);
			break;
		case "timemap":
		case "doublemap":
		case "int64map":
		case "integermap":
		case "longmap":
		case "floatmap":
			setAttrMap(jo, aName, attr);
			break;
		case "expression":
		case "expressionlist":
		case "expressionset":
		case "expressionvector":
		case "expressionmap":

			// No attribute is created for expression kinds, so the node has no entry for this key.
			return;
		case "enum":
			if (defVal != null) {
				// With a default, a missing key yields defVal instead of optString's empty string.
				addAttrEnum(jo, aName, defVal, node);
			} else {
				addAttrEnum(jo, aName, node);
			}
			return;

		case "enumlist":
		case "enumset":
		case "enumvector":
		case "enummap":
			return;

		case "error":

			Log.e(TAG, "!!!!!!!!!!!Error error type are not supported yet. id:"
					+ aName + " type:" + aMetaInfo.type);
			return;

		default:
			Log.e(TAG, "!!!!!!!!!!!Error error unknown type. id:" + aName
					+ " type:" + aMetaInfo.type);
			return;
		}

		// Reached only from cases that end in break; every return above skips this store.
		node.getChangeAttributes().put(aName, attr);

	}

	public static void setScalarValue(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) {

		// optString turns the JSON value into text, so a number 5 becomes "5", and a missing key
		// gives an empty string, which is stored as the value.
		Object o = jo.optString(key);
		if (o != null) {
			attr.setValue(o.toString());
		} else {
			Log.e(TAG,
					"!!!!!!Error setScalarValue.JSON doesn't have entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	/**
	 * Adds the values of the JSON array stored under key to attr.
	 * 
	 * @param jo
	 * @param key
	 * @param attr
	 * @throws JSONException
	 */
	public static void setAttrVectorListSet(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		JSONArray ja = jo.optJSONArray(key);
		if (ja != null) {
			// The whole array goes to addValues, which does the per-element conversion.
			attr.addValues(ja);

		} else {
			Log.e(TAG,
					"!!!!!!Error setAttrVectorListSet.JSON doesn't have entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	/**
	 * Assumes that JSON Array have only numbers. In this case value includes
	 * only original toString. To parse string into Number the call
	 * BigDecimal(valstToString ) should be used
	 * 
	 * @param jo
	 * @param key
	 * @param attr
	 * @throws JSONException
	 */
	public static void setAttrVectorListSetNumber(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		JSONArray ja = jo.optJSONArray(key);
		if (ja != null) {
			setValuesNumber(ja, key, attr);

		} else {
			Log.e(TAG,
					"!!!!!!Error setAttrVectorListSetNumber.JSON doesn't have entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	

	/**
	 * Each Number element is turned into text with toString; if LocalizedData has a non-empty
	 * replacement for that text, the replacement is added instead. Non-number elements are logged
	 * and skipped, so [1, "x", 2.5] with no replacements gives the two values "1" and "2.5".
	 */
	public static void setValuesNumber(JSONArray ja, String key,
			C8ChangeNodeAttribute attr) throws JSONException {
		if (ja == null) {
			return;
		}

		int imax = ja.length();

		for (int i = 0; i < imax; i++) {

			Object o = ja.get(i);

			if (o instanceof Number) {
				String ost = o.toString();
				String val = LocalizedData.getInstance().getEmptyModuleValue(ost);
                if(!TextUtils.isEmpty(val)){
                    attr.addValue(val);
                } else {
                    attr.addValue(ost);
                }
				

			} else {
				Log.e(TAG,
						"!!!!!!Error setValuesNumber.JSON value " + o
								+ "  is not Number. index:" + i + " key:" + key
								+ " JSON:" + o.toString());
			}

		}

	}

	/**
	 * Sets values from JSON Object to C8ChangeNodeAttribute
	 * 
	 * 
	 * @param jo
	 * @param key
	 * @param attr
	 * @throws JSONException
	 */
	public static void setAttrMap(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		// createAttribute calls this only for the map types, so this throws only when the method
		// is called directly with an attribute whose type does not end in "map".
		if (!attr.getType().endsWith("map")) {
			throw new RuntimeException(
					"setAttrMap accepts only map type value. Requested type:"
							+ key);
		}

		JSONObject jm = jo.optJSONObject(key);
		if (jm != null) {
			// Indent of 2 spaces per level; the attribute holds the whole map as one JSON string.
			attr.setValue(jm.toString(2));
		} else {
			Log.e(TAG,
					"!!!!!!Error setAttrMap. JSON doesn't have entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	public static void setAttrNumber(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		// opt returns null only for a missing key; a JSON null is a non-Number object and takes
		// the logging branch.
		Object o = jo.opt(key);

		if (o != null) {

			if (o instanceof Number) {
				Number n = (Number) o;
				// Keeps the parsed form, so 3 is stored as "3" and 2.5 as "2.5".
				attr.setValue(n.toString());
			} else {

				Log.e(TAG,
						"!!!!!!Error setAttrInt.JSON value " + o
								+ " is not Number. key:" + key + " JSON:"
								+ jo.toString());

			}

		} else {
			Log.e(TAG,
					"!!!!!!Error setAttrInt.JSON doesn't have Number entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	public static void setAttrBoolean(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		Object o = jo.opt(key);

		if (o != null) {

			// Only real JSON booleans are accepted; the string "true" is logged and leaves the
			// value unset.
			if (o instanceof Boolean) {
				Boolean b = (Boolean) o;
				attr.setValue(b.toString());
			} else {

				Log.e(TAG,
						"!!!!!!Error setAttrInt.JSON value is not Boolean. key:"
								+ key + " JSON:" + jo.toString());

			}

		} else {
			Log.e(TAG,
					"!!!!!!Error setBoolean.JSON doesn't have Boolean entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	/**
	 * Works like setValuesNumber but accepts only Boolean elements, each replaced by its
	 * LocalizedData text when that text is non-empty.
	 */
	public static void setValuesBoolean(JSONArray ja, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		if (ja == null) {
			return;
		}

		int imax = ja.length();

		for (int i = 0; i < imax; i++) {

			Object o = ja.get(i);

			if (o instanceof Boolean) {

				String ost = o.toString();

				String val = LocalizedData.getInstance()
						.getEmptyModuleValue(ost);

                if(!TextUtils.isEmpty(val)){
                    attr.addValue(val);
                } else {
                    attr.addValue(ost);
                }

			} else {
				Log.e(TAG,
						"!!!!!!Error setValuesNumber.JSON value is not Boolean. index:"
								+ i + " key:" + key + " JSON:" + o.toString());
			}

		}

	}

	/**
	 * We assume that attribute type is a boolean list, set or vector
	 * 
	 * @param jo
	 * @param key
	 * @param attr
	 * @throws JSONException
	 */
	public static void setAttrVectorListSetBoolean(JSONObject jo, String key,
			C8ChangeNodeAttribute attr) throws JSONException {

		JSONArray ja = jo.optJSONArray(key);
		if (ja != null) {
			setValuesBoolean(ja, key, attr);
		} else {
			Log.e(TAG,
					"!!!!!!Error setAttrVectorListSetBoolean.JSON doesn't have entry key:"
							+ key + " JSON:" + jo.toString());
		}

	}

	public static void addAttrEnum(JSONObject jo, String key, IC8Node node) {
		addAttrEnum(key, jo.optString(key), node);
	}

	/**
	 * Stores up to two attributes. The translated map gets one only when LocalizedData returns a
	 * non-empty value for the full text. The plain map always gets the text with everything up to
	 * the first colon removed.
	 */
	public static void addAttrEnum(String key, String val, IC8Node node) {

        String localVal = LocalizedData.getInstance().getEmptyModuleValue(val);

        if(!TextUtils.isEmpty(localVal)){
            node.getChangeAttributesTranslated().put(key, new C8ChangeNodeAttribute(key, "enum", localVal));
        }

        // Keep only the part after the first ':'
        if(val != null)
        {
            int idx = val.indexOf(':');
            // A colon at index 0 is left alone because idx must be positive: "Color:Red" becomes
            // "Red", while ":Red" and "Red" stay unchanged.
            if(idx > 0)
            {
                val = val.substring(idx + 1);
            }
        }
		
		node.getChangeAttributes().put(key, new C8ChangeNodeAttribute(key, "enum", val));
		
	}

	/**
	 * Uses def when the attribute is not present
	 * 
	 * @param jo
	 * @param key
	 * @param def
	 * @param node
	 */
	public static void addAttrEnum(JSONObject jo, String key, String def,
			IC8Node node) {
		// optString(key, def) returns def only when the key is missing.
		addAttrEnum(key, jo.optString(key, def), node);
	}

	/**
	 * One entry per key in jo's iteration order; each value must be a JSON object, as
	 * parseMetaInfoName requires.
	 */
	public static ArrayList<AttrMetaInfo> parseAttrMetaAsList(JSONObject jo) {

		Iterator<String> keys = jo.keys();

		ArrayList<AttrMetaInfo> ret = new ArrayList<AttrMetaInfo>(jo.length());

		while (keys.hasNext()) {

			String key = keys.next();
			ret.add(parseMetaInfoName(key, jo));
		}

		return ret;
	}

	/**
	 * The LinkedHashMap keeps the keys in the order jo.keys() returned them.
	 */
	public static Map<String, AttrMetaInfo> parseAttrMetaAsMap(JSONObject jo) {

		Iterator<String> keys = jo.keys();

		Map<String, AttrMetaInfo> ret = new LinkedHashMap<String, AttrMetaInfo>(
				jo.length());

		while (keys.hasNext()) {

			String key = keys.next();
			ret.put(key, parseMetaInfoName(key, jo));
		}

		return ret;
	}

	/**
	 * A missing "Type" defaults to "string", a missing "FG" to 0 and a missing "Exp" to an empty
	 * string.
	 */
	public static AttrMetaInfo parseMetaInfoName(String key, JSONObject jo) {

		JSONObject jom = jo.optJSONObject(key);
		String type = jom.optString(KEY_TYPE, "string");
		int mask = jom.optInt(KEY_FG);
		String exp = jom.optString(KEY_EXP);

		return new AttrMetaInfo(key, type, mask, exp);
	}

	/**
	 * Returns the meta map of the first array element whose "$Type" equals type and that has an
	 * "$attrs" object. A matching element without "$attrs" is passed over and the search goes on.
	 * The result is an empty map when nothing matches.
	 */
	public static Map<String, AttrMetaInfo> getMetaInfoForType(String type,
			JSONArray ja) {

		Map<String, AttrMetaInfo> ret = new LinkedHashMap<String, AttrMetaInfo>(
				10);

		int lenAr = ja.length();

		for (int idx = 0; idx < lenAr; idx++) {

			JSONObject jo = ja.optJSONObject(idx);
			String tp = jo.optString("$Type");
			if (type.equals(tp)) {

				JSONObject joa = jo.optJSONObject(KEY_ATTS);

				if (joa != null) {

					ret = parseAttrMetaAsMap(joa);
					return ret;
				}

			}

		}

		return ret;
	}

	/**
	 * Throws a RuntimeException when "$Type" differs from type. A missing "$attrs" is only logged,
	 * so the node is built with empty meta info and every attribute is read as a string.
	 */
	public static IC8Node buildFullIC8Node(String type, JSONObject jo)
			throws JSONException {

		String ntp = jo.optString("$Type");
		if (!type.equals(ntp)) {
			throw new RuntimeException("Wrong node type " + ntp
					+ " Should be " + type + " JSON:" + jo.toString(2));
		}

		JSONObject jom = jo.optJSONObject(KEY_ATTS);
		if (jom == null) {
			Log.e(TAG,
					"!!!!!!!!!!!Error No meta information in node JSON:"
							+ jo.toString(2));
		}

		Map<String, AttrMetaInfo> mtm = jom != null ? parseAttrMetaAsMap(jom)
				: new LinkedHashMap<String, AttrMetaInfo>(0);

		return buildFullIC8Node(mtm, jo);

	}

	/**
	 * Same as the typed overload but without the "$Type" check.
	 */
	public static IC8Node buildFullIC8Node(JSONObject jo) throws JSONException {

		JSONObject jom = jo.optJSONObject(KEY_ATTS);
		if (jom == null) {
			Log.e(TAG,
					"!!!!!!!!!!!Error No meta information in node JSON:"
							+ jo.toString(2));
		}

		Map<String, AttrMetaInfo> mtm = jom != null ? parseAttrMetaAsMap(jom)
				: new LinkedHashMap<String, AttrMetaInfo>(0);

		return buildFullIC8Node(mtm, jo);

	}

	/**
	 * NodeFactory creates the node from the same JSON, and each key that is not excluded becomes
	 * an attribute.
	 */
	public static IC8Node buildFullIC8Node(Map<String, AttrMetaInfo> mtm,
			JSONObject jo) throws JSONException {

		IC8Node node = NodeFactory.getInstance().generateNode(jo);

		Iterator<String> keys = jo.keys();
		while (keys.hasNext()) {

			String key = keys.next();

			if (SET_EXCLUDE.contains(key)) {
				continue;
			}

			AttrMetaInfo aMetaInfo = mtm.get(key);
			if (aMetaInfo == null) {
				// Keys without meta info get string meta with flags 0, so they are stored as plain
				// text through setScalarValue.
				aMetaInfo = new AttrMetaInfo(key, "string", 0, "");
			}

			createAttribute(aMetaInfo, jo, node, null);

		}

		return node;
	}

	/**
	 * Fills a node supplied by the caller; unlike buildFullIC8Node, keys without meta info are
	 * logged and skipped instead of being read as strings.
	 */
	public static IC8NodeImage buildFullIC8NodeImage(IC8NodeImage node,
			Map<String, AttrMetaInfo> mtm, JSONObject jo) throws JSONException {

		Iterator<String> keys = jo.keys();
		while (keys.hasNext()) {

			String key = keys.next();

			if (SET_EXCLUDE.contains(key)) {
				continue;
			}

			AttrMetaInfo aMetaInfo = mtm.get(key);
			if (aMetaInfo != null) {

				createAttribute(aMetaInfo, jo, node, null);
			} else {
				Log.e(TAG,
						"!!!!!!!!!!!!Error. buildFullIC8NodeImage Attribute "
								+ key + " doesn't have meta info");
			}

		}

		return node;
	}

	/**
	 * Resolves each value of attribute key to a child of node through the URL-keyed map from
	 * getAllChild(); URLs with no child are logged and dropped. The list is sorted by name when
	 * sort is omitted or its first element is true, and keeps attribute order when that element is
	 * false. An absent attribute yields an empty list.
	 */
	public static ArrayList<IC8Node> findNodesByAttrUrls(IC8Node node,
			String key, Boolean... sort) {

		ArrayList<IC8Node> ret = new ArrayList<IC8Node>(10);

		C8ChangeNodeAttribute attr = node.getChangeAttributes().get(key);

		if (attr == null) {
			return ret;
		}

		String[] urls = attr.getValues();

		Map<String, IC8Node> mcn = node.getAllChild();

		for (String url : urls) {

			IC8Node nodeAttr = mcn.get(url);

			if (nodeAttr != null) {
				ret.add(nodeAttr);
			} else {
				Log.e(TAG,
						"!!!!!!!!!!!!Error findNodesByAttrUrls no Child node with URL:"
								+ url);
			}

		}

		if (sort == null || sort.length == 0 || sort[0]) {

			Collections.sort(ret, new Comparator<IC8Node>() {
				@Override
				public int compare(IC8Node o1, IC8Node o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

		}

		return ret;

	}

	/**
	 * Scans source once for each URL, so the cost is the number of URLs times the size of source.
	 * Duplicate matches in source each appear in the result, and unmatched URLs are dropped
	 * without a log entry.
	 */
	public static ArrayList<IC8Node> findNodesByAttrUrlsFromSoure(
			IC8Node node, String key, ArrayList<IC8Node> source,
			Boolean... sort) {

		ArrayList<IC8Node> ret = new ArrayList<IC8Node>(10);

		C8ChangeNodeAttribute attr = node.getChangeAttributes().get(key);

		if (attr == null) {
			return ret;
		}

		String[] urls = attr.getValues();

		for (String url : urls) {

			for (IC8Node nodeAttr : source) {

				if (nodeAttr.getUrl().equals(url)) {
					ret.add(nodeAttr);
				}

			}
		}

		if (sort == null || sort.length == 0 || sort[0]) {

			Collections.sort(ret, new Comparator<IC8Node>() {
				@Override
				public int compare(IC8Node o1, IC8Node o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

		}

		return ret;

	}

	/**
	 * Same lookup as the Boolean overload, but the caller supplies the comparator, and a null
	 * comparator keeps attribute order.
	 */
	public static ArrayList<IC8Node> findNodesByAttrUrls(IC8Node node,
			String key, Comparator<IC8Node> sort) {

		ArrayList<IC8Node> ret = new ArrayList<IC8Node>(10);

		C8ChangeNodeAttribute attr = node.getChangeAttributes().get(key);

		if (attr == null) {
			return ret;
		}

		String[] urls = attr.getValues();

		Map<String, IC8Node> mcn = node.getAllChild();

		for (String url : urls) {

			IC8Node nodeAttr = mcn.get(url);

			if (nodeAttr != null) {
				ret.add(nodeAttr);
			} else {
				Log.e(TAG,
						"!!!!!!!!!!!!Error findNodesByAttrUrls no Child node with URL:"
								+ url);
			}

		}

		if (sort != null) {

			Collections.sort(ret, sort);

		}

		return ret;

	}

	/**
	 * Attaches each resolved node to node with putChild; URLs missing from mcn are logged and
	 * skipped, and an absent attribute changes nothing.
	 */
	public static void setNodesByAttrUrls(IC8Node node, String key,
			Map<String, IC8Node> mcn) {

		ArrayList<IC8Node> ret = new ArrayList<IC8Node>(10);

		C8ChangeNodeAttribute attr = node.getChangeAttributes().get(key);

		if (attr == null) {
			return;
		}

		String[] urls = attr.getValues();

		for (String url : urls) {

			IC8Node nodeAttr = mcn.get(url);

			if (nodeAttr != null) {

				node.putChild(nodeAttr);

			} else {
				Log.e(TAG,
						"!!!!!!!!!!!!Error setNodesByAttrUrls no Child node with URL:"
								+ url);
			}

		}

	}

}
