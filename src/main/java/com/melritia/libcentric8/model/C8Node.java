/*
 * Holds one node of a remote data model in memory: its URL, name, type and parent, its access
 * rights, its creation and publish times, a map of typed change attributes with a parallel map of
 * localized ones, child nodes and image sets. The JSON constructor reads the fixed fields and then
 * fills the attribute map through the addAttr helpers. Each helper wraps one JSON value as a typed
 * C8ChangeNodeAttribute and stores it under its id, replacing any earlier entry with that id. copy
 * rebuilds a node through NodeFactory and copies each nested object through its own copy method,
 * while getLastModifyTime takes the latest publish time over the child tree and images.
 */
package com.melritia.libcentric8.model;

import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.util.LocalizedData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8Node implements IC8Node {
	private static final String TAG = "C8Node";
	public static final String ATTRIBUTES_IMAGES = "Images";


	/**
	 * Shared by every instance and only ever incremented, so two offline URLs made within the same
	 * nanosecond still differ by their suffix.
	 */
	private static int counter = 0;

	/**
	 * Builds a locally unique placeholder URL from the nanosecond clock plus the counter, for
	 * nodes that have no server URL yet.
	 */
	public static String getOfflineUrl() {
		return "AG" + System.nanoTime() + "_" + (counter++);
	}

	/**
	 * Keyed by each child's URL, as putChild stores it, and kept in insertion order by the
	 * LinkedHashMap.
	 */
	Map<String, IC8Node> mapChildren;

	/**
	 * Keyed by each image set's getDurl value, as putC8Images stores it.
	 */
	Map<String, C8Images> mapC8Images;

	/** Image node object */
	IC8NodeImage nodeImage;

	String url;
	String name;
	String type;
	String parent;
	IC8NodeImage parentNode;
	String parentSeason;
	Hierarchy hierarchy;
	Map<String, C8ChangeNodeAttribute> changeAttributes;
	Map<String, C8ChangeNodeAttribute> changeAttributesTranslated;
	/**
	 * A negative value means no counter is appended by getNameCnt.
	 */
	int cntStyleCounter = -1;
	int pos;
	String favUrl;
	/**
	 * ct and pt hold seconds, not milliseconds: the setters divide by 1000 and toString multiplies
	 * back. The value -1 marks a time that is absent or unparsable.
	 */
	long ct;
	long pt;

	/**
	 * Creates the four maps. Every constructor except the four-argument one reaches this through
	 * this().
	 */
	public void init() {
		changeAttributes = new LinkedHashMap<String, C8ChangeNodeAttribute>(10);
		changeAttributesTranslated = new LinkedHashMap<String, C8ChangeNodeAttribute>(10);
		mapChildren = new LinkedHashMap<String, IC8Node>(10);
		mapC8Images = new LinkedHashMap<String, C8Images>(10);
	}

	public C8Node() {
		url = getOfflineUrl();
		type = "UndefinedType";
		init();
	}

	/**
	 * Does not call init, so all maps stay null here. The put methods create them lazily, and
	 * readers check for null.
	 */
	public C8Node(String url, String name, String type, String parent) {
		this.url = url;
		this.name = name;
		this.type = type;
		this.parent = parent;
	}

	public C8Node(String type) {
		this();
		this.type = type;
	}

	/**
	 * All rights default to true. Only the JSON constructor changes them, and only when a $Right
	 * object is present.
	 */
	boolean isAdmin = true;
	boolean isWrite = true;
	boolean isRead = true;

	public C8Node(JSONObject json) throws JSONException {
		this();
		// this() has already set a generated URL and the default type. These optString values
		// replace both, with an empty string when a key is missing.
		name = json.optString("$Name");
		url = json.optString("$URL");
		type = json.optString("$Type");
		parent = json.optString("__Parent__");

		parentSeason = json.optString("ParentSeason");

		String time = json.optString("$CT");
		if (!TextUtils.isEmpty(time)) {
			try {
				// A value outside the int range or a non-numeric one throws, and the catch turns
				// it into -1.
				ct = Integer.parseInt(time);
			} catch (Throwable e) {
				ct = -1;
			}
		} else {
			ct = -1;
		}

		time = json.optString("$PT");
		// When $PT is absent, ModifiedAt is used as the publish time instead.
		if (TextUtils.isEmpty(time)) {
			time = json.optString("ModifiedAt");
		}
		if (!TextUtils.isEmpty(time)) {
			try {
				pt = Integer.parseInt(time);
			} catch (Throwable e) {
				pt = -1;
			}
		} else {
			pt = -1;
		}

		// optString returns an empty string, never null, for a missing key, so this comparison is
		// enough to trigger the fallback.
		if (parentSeason.equals("")) {
			parentSeason = json.optString("MaterialOriginalSeason");
		}

		// These helpers store their results in changeAttributes, which this() has already created.
		addAttrRefMap(json, ATTRIBUTES_IMAGES);
		addAttrString(json, "Description");
		addAttrRef(json, "__Parent__");

		JSONObject jsRight = json.optJSONObject("$Right");
		if (jsRight != null) {
			// Inside a present $Right object, a missing key reads as 0 and so becomes false.
			isAdmin = jsRight.optInt("Admin") != 0;
			isWrite = jsRight.optInt("Write") != 0;
			isRead = jsRight.optInt("Read") != 0;
		}

		JSONArray jsTags = json.optJSONArray("Tags");
		// Tags are stored only for a non-empty array, as a stringvector attribute built from the
		// array values.
		if ((jsTags != null) && (jsTags.length() > 0)) {
			C8ChangeNodeAttribute tags = new C8ChangeNodeAttribute("Tags", "stringvector", null);
			tags.addValues(jsTags);
			putChangeAttribute(tags);
		}

		// FreezeStatus is always stored, as false when missing. FreezeStatusChangedAt is skipped
		// when empty.
		addAttrBoolean(json, "FreezeStatus");
		addAttrTime(json, "FreezeStatusChangedAt");
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getParent() {
		return parent;
	}

	@Override
	public void setParent(String parent) {
		this.parent = parent;
	}

	@Override
	public IC8NodeImage getParentNode() {
		return parentNode;
	}

	@Override
	public String getParentSeason() {
		return parentSeason;
	}

	@Override
	public void setParentSeason(String parentSeason) {
		this.parentSeason = parentSeason;
	}

	@Override
	public void setParentNode(IC8NodeImage parentNode) {
		this.parentNode = parentNode;
		// Keeps the parent URL string in step with the parent object. Clearing the node also
		// clears the URL.
		if (parentNode != null) {
			parent = parentNode.getUrl();
		} else {
			parent = null;
		}
	}

	@Override
	public Map<String, C8ChangeNodeAttribute> getChangeAttributes() {
		return changeAttributes;
	}

	@Override
	public Map<String, C8ChangeNodeAttribute> getChangeAttributesTranslated() {
		return changeAttributesTranslated;
	}

	@Override
	public void setChangeAttributes(Map<String, C8ChangeNodeAttribute> changeAttributes) {
		this.changeAttributes = changeAttributes;
	}

	@Override
	public void setChangeAttributesTranslated(Map<String, C8ChangeNodeAttribute> changeAttributesTranslated) {
		this.changeAttributesTranslated = changeAttributesTranslated;
	}

	@Override
	public C8ChangeNodeAttribute removeChangeAttribute(String strId) {
		if (changeAttributes != null) {
			return changeAttributes.remove(strId);
		}
		return null;
	}

	@Override
	public void putChangeAttribute(C8ChangeNodeAttribute changeAttribute) {
		// Needed for nodes built with the four-argument constructor, whose maps start null.
		if (changeAttributes == null) {
			changeAttributes = new LinkedHashMap<String, C8ChangeNodeAttribute>(10);
		}
		changeAttributes.put(changeAttribute.getAttributeId(), changeAttribute);
	}

	@Override
	public void putChangeAttributeTranslated(C8ChangeNodeAttribute changeAttribute) {

		if (changeAttributesTranslated == null) {
			changeAttributesTranslated = new LinkedHashMap<String, C8ChangeNodeAttribute>(10);
		}
		changeAttributesTranslated.put(changeAttribute.getAttributeId(), changeAttribute);

	}

	@Override
	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public void setHierarchy(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	@Override
	public void addHierarchyObject(IC8NodeImage parent) {
		if (hierarchy == null) {
			hierarchy = new Hierarchy(10);
		}
		hierarchy.add(parent);
	}

	@Override
	public IC8NodeImage findHierarchyObject(String url) {
		if (hierarchy == null) {
			return null;
		}
		for (IC8NodeImage parent : hierarchy) {
			if (parent.getUrl().equals(url)) {
				return parent;
			}
			IC8NodeImage ret = parent.findHierarchyObject(url);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	@Override
	public int getCntStyleCounter() {
		return cntStyleCounter;
	}

	@Override
	public void setCntStyleCounter(int cntStyleCounter) {
		this.cntStyleCounter = cntStyleCounter;
	}

	@Override
	public String getNameCnt() {
		// For example, name "Shirt" with counter 2 gives "Shirt(2)", while the default -1 gives
		// just "Shirt".
		return cntStyleCounter >= 0 ? getName() + "(" + cntStyleCounter + ")" : getName();
	}

	@Override
	public void setPos(int pos) {
		this.pos = pos;
	}

	@Override
	public int getPos() {
		return pos;
	}

	@Override
	public String getFavUrl() {
		return favUrl;
	}

	@Override
	public void setFavUrl(String favUrl) {
		this.favUrl = favUrl;
	}

	@Override
	public List<IC8Node> findChildren(String type) {
		if (mapChildren == null) {
			return new ArrayList<IC8Node>(0);
		}

		List<IC8Node> children = new ArrayList<IC8Node>(10);
		for (String k : mapChildren.keySet()) {
			IC8Node node = mapChildren.get(k);
			if ((type != null) && (!node.getType().equals(type))) {
				continue;
			}
			children.add(node);
		}
		return children;
	}

	@Override
	public IC8Node getChild(String type) {
		if ((mapChildren == null) || (type == null)) {
			return null;
		}
		// Looks up the entry whose map key equals the argument. putChild keys entries by URL.
		return mapChildren.get(type);
	}

	@Override
	public void putChild(IC8Node node) {
		if (mapChildren == null) {
			mapChildren = new LinkedHashMap<String, IC8Node>(10);
		}
		// A child with the same URL as an existing one replaces it in place, keeping the earlier
		// position.
		mapChildren.put(node.getUrl(), node);
	}

	@Override
	public void putChild(JSONObject childNode) {
		// Any failure while building the node is logged and swallowed, so one bad object adds
		// nothing and throws nothing.
		try {
			putChild(NodeFactory.getInstance().generateNode(childNode));
		} catch (Throwable e) {
			Log.e(TAG, "Problem parsing JSON object", e);
		}
	}

	@Override
	public void putChild(JSONArray nodeSet) {
		// Elements that are not JSON objects are skipped silently. A failing element is logged and
		// the loop continues with the next one.
		int len = nodeSet.length();
		for (int i = 0; i < len; i++) {
			try {
				Object obj = nodeSet.get(i);
				if (obj instanceof JSONObject) {
					putChild((JSONObject) obj);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Problem parsing JSON array", e);
			}
		}
	}

	@Override
	public IC8Node removeChild(String url) {
		if (mapChildren == null) {
			return null;
		}
		return mapChildren.remove(url);
	}

	@Override
	public void removeChildsByType(String type) {
		if (mapChildren == null) {
			return;
		}
		if (type == null) {
			mapChildren.clear();
		} else {
			// Removes through the iterator so the map can be changed while it is being walked. A
			// null type clears all children instead.
			for (Iterator<Map.Entry<String, IC8Node>> it = mapChildren.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, IC8Node> entry = it.next();
				if (entry.getValue().getType().equals(type)) {
					it.remove();
				}
			}
		}
	}
	@Override
	public boolean hasRightsAdmin() {
		return isAdmin;
	}

	@Override
	public boolean hasRightsWrite() {
		return isWrite;
	}

	@Override
	public boolean hasRightsRead() {
		return isRead;
	}

	@Override
	public long getCreationTime() {
		return ct;
	}

	public void setCreationTime(long ct) {
		// Takes milliseconds and stores seconds, so 1500 becomes 1.
		this.ct = ct / 1000;
	}

	@Override
	public long getPublishTime() {
		return pt;
	}

	public void setPublishTime(long pt) {
		this.pt = pt / 1000;
	}

	@Override
	public int compareTo(IC8Node another) {
		if (another == null) {
			return 1;
		}
		long diff = another.getPublishTime() - getPublishTime();
		if (diff == 0) {
			return 0;
		} else if (diff < 0) {
			return -1;
		} else {
			return 1;
		}
	}

	public void addAttrString(JSONObject cNode, String attrId) {
		// optString yields an empty string for a missing key, so the attribute is always stored,
		// with an empty value in that case.
		String vString = cNode.optString(attrId);
		if (vString != null) {
			C8ChangeNodeAttribute nodeAttr;
			nodeAttr = new C8ChangeNodeAttribute(attrId, "string", vString);
			putChangeAttribute(nodeAttr);
		}
	}

	public void addAttrUrl(JSONObject cNode, String attrId) {
		String vUrl = cNode.optString(attrId);
		if (vUrl != null) {
			C8ChangeNodeAttribute nodeAttr;
			nodeAttr = new C8ChangeNodeAttribute(attrId, "url", vUrl);
			putChangeAttribute(nodeAttr);
		}
	}

	/**
	 * Adds an integer attribute to the change list
	 * @param cNode
	 *            Node to pull from
	 * @param attrId
	 *            attribute name
	 */
	public void addAttrInt(JSONObject cNode, String attrId) {
		// A missing or non-numeric value is stored as the text "-1". The long and double helpers
		// below use the same default.
		int vInt = cNode.optInt(attrId, -1);
		C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "integer", "" + vInt);
		putChangeAttribute(nodeAttr);
	}

	public void addAttrLong(JSONObject cNode, String attrId) {
		long vLong = cNode.optLong(attrId, -1);
		C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "long", "" + vLong);
		putChangeAttribute(nodeAttr);
	}

	public void addAttrDouble(JSONObject cNode, String attrId) {
		double vDouble = cNode.optDouble(attrId, -1);
		C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "double", "" + vDouble);
		putChangeAttribute(nodeAttr);
	}

	public void addAttrBoolean(JSONObject cNode, String attrId) {
		// A missing key is stored as "false".
		boolean vBoolean = cNode.optBoolean(attrId, false);
		C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "boolean", "" + vBoolean);
		putChangeAttribute(nodeAttr);
	}

	public void addAttrRef(JSONObject cNode, String attrId) {
		String url = cNode.optString(attrId);
		if (url != null) {
			C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "ref", url);
			putChangeAttribute(nodeAttr);
		}
	}

	public void addAttrRefMap(JSONObject cNode, String attrId) throws JSONException {
		addAttrMap(cNode, attrId, "refmap");
	}

	public void addAttrStringMap(JSONObject cNode, String attrId) throws JSONException {
		addAttrMap(cNode, attrId, "stringmap");
	}

	public void addAttrMap(JSONObject cNode, String attrId, String attrMap) throws JSONException {
		// Only type names ending in "map" are accepted. Any other name throws before the JSON is
		// read.
		if (!attrMap.endsWith("map")) {
			throw new RuntimeException("setAttrMap accepts only map type value. Requested type:" + attrMap);
		}
		JSONObject mapObj = cNode.optJSONObject(attrId);
		if (mapObj != null) {
			// The map is stored as its JSON text indented by two spaces. A missing or non-object
			// value adds nothing.
			C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, attrMap, mapObj.toString(2));
			putChangeAttribute(nodeAttr);
		}
	}

	public void addAttrEnum(JSONObject cNode, String attrId) {
		addAttrEnum(attrId, cNode.optString(attrId));
	}

	public void addAttrEnum(String attrId, String attrValue) {
		// The localized value goes only into the translated map, and only when the lookup returns
		// a non-empty string. The raw value is always stored below.
		String localizedData = LocalizedData.getInstance().getEmptyModuleValue(attrValue);
		if (!TextUtils.isEmpty(localizedData))
		{
			C8ChangeNodeAttribute tNodeAttr = new C8ChangeNodeAttribute(attrId, "enum", localizedData);
			putChangeAttributeTranslated(tNodeAttr);
		}
		// keep only the part after the first ':' prefix
		if (attrValue!=null){
			// Drops everything up to and including the first colon, so "abc:def" becomes "def". A
			// leading colon (pos 0) leaves the value unchanged, and a null value is stored as
			// null.
			int pos = attrValue.indexOf(':');
			if (pos > 0) {
				attrValue = attrValue.substring(pos + 1);
			}
		}
		C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "enum", attrValue);
		putChangeAttribute(nodeAttr);
	}

	public void addAttrEnum(JSONObject cNode, String attrId, String defaultValue) {
		String vEnum = cNode.optString(attrId, defaultValue);
		addAttrEnum(attrId, vEnum);
	}

	public void addAttrVector(JSONObject cNode, String attrId) throws JSONException {
		JSONArray jsvector = cNode.optJSONArray(attrId);
		if (jsvector != null) {
			// Without a type argument the vector is stored as refvector. A missing array adds
			// nothing.
			C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "refvector", null);
			nodeAttr.addValues(jsvector);
			putChangeAttribute(nodeAttr);
		}
	}

	public void addAttrVector(JSONObject cNode, String attrId, String type) throws JSONException {
		JSONArray jsvector = cNode.optJSONArray(attrId);
		if (jsvector != null) {
			C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, type, null);
			nodeAttr.addValues(jsvector);
			putChangeAttribute(nodeAttr);
		}
	}

	public void addAttrTime(JSONObject cNode, String attrId) {
		String time = cNode.optString(attrId);
		if (TextUtils.isEmpty(time)) {
			return;
		}
		// A non-numeric value throws NumberFormatException to the caller; there is no catch here,
		// unlike the ct and pt parsing.
		long vTime = Long.parseLong(time);
		C8ChangeNodeAttribute nodeAttr = new C8ChangeNodeAttribute(attrId, "time", "" + vTime);
		putChangeAttribute(nodeAttr);
	}

	public void addLocalizedEnum(JSONObject cNode, String attr) {
		String enumString = cNode.optString(attr);
		addAttrEnum(attr, enumString);
	}

	/**
	 * With type "Style" and both other arguments null, the result filters Value="Style" and orders
	 * by Id="Name" with Sequence="ASC". The arguments are concatenated into the text as given.
	 */
	public static String getTypeQueryXml(String type, String attOrder, String attSequence) {

		if (attOrder == null) {
			attOrder = "Name";
		}
		if (attSequence == null) {
			attSequence = "ASC";
		}

		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<QUERY>" + "<Node" + " Parameter=\"Type\"" + " Op=\"EQ\"" + " Value=\"" + type + "\"/><OrderByAttribute Id=\"" + attOrder
				+ "\" Sequence=\"" + attSequence + "\"/> </QUERY>";
	}

	public String getTypeQueryXml(String att, String attSequence) {
		// Uses this node's own type as the query filter.
		return getTypeQueryXml(type, att, attSequence);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("url:").append(url).append(" name:").append(name).append(" pos:").append(pos).append(" fav url:").append(favUrl);
		sb.append(" type:").append(type).append(" parent season:").append(parentSeason).append(" parent URL:").append(parent);
		sb.append(" style counter:").append(cntStyleCounter);
		sb.append(" parent node:").append(parentNode != null ? parentNode.getHierarchy() + " parent type:" + parentNode.getType() + " parent name:" + parentNode.getName() : null);
		sb.append(" hierarchy:").append(hierarchy);
		sb.append(" isAdmin:").append(isAdmin).append(" isWrite:").append(isWrite).append(" isRead:").append(isRead);
		// Converts stored seconds back to milliseconds for Date. Zero or -1 prints "not exist".
		sb.append(" creation time:").append(ct > 0 ? new Date(ct * 1000) : "not exist");
		sb.append(" publish time:").append(pt > 0 ? new Date(pt * 1000) : "not exist");
		return sb.toString();
	}

	@Override
	public IC8Node copy() {
		// The factory builds an instance of the node's type. Every field is then copied, and
		// nested objects are copied through their own copy methods rather than shared.
		C8Node node = (C8Node) NodeFactory.getInstance().generateNode(type);
		node.url = url;
		node.name = name;
		node.type = type;
		node.parent = parent;
		node.ct = ct;
		node.pt = pt;

		if (parentNode != null) {
			node.parentNode = (IC8NodeImage) parentNode.copy();
		}
		node.parentSeason = parentSeason;

		// Each hierarchy entry is copied into a new list of the same size.
		if (hierarchy != null) {
			node.hierarchy = new Hierarchy(hierarchy.size());
			for (IC8NodeImage parentNode : hierarchy) {
				IC8NodeImage n = (IC8NodeImage) parentNode.copy();
				node.hierarchy.add(n);
			}
		}

		node.cntStyleCounter = cntStyleCounter;

		node.pos = pos;
		node.favUrl = favUrl;

		node.isAdmin = isAdmin;
		node.isWrite = isWrite;
		node.isRead = isRead;

		// Copies keep the same keys and order, so later edits to the copy do not reach this node's
		// attribute objects.
		if (changeAttributes != null) {
			for (String k : changeAttributes.keySet()) {
				C8ChangeNodeAttribute nodeAttr = changeAttributes.get(k).copy();
				node.changeAttributes.put(k, nodeAttr);
			}
		}

		if (changeAttributesTranslated != null) {
			for (String k : changeAttributesTranslated.keySet()) {
				C8ChangeNodeAttribute nodeAttr = changeAttributesTranslated.get(k).copy();
				node.changeAttributesTranslated.put(k, nodeAttr);
			}
		}

		if (mapChildren != null) {
			for (String k : mapChildren.keySet()) {
				IC8Node n = mapChildren.get(k).copy();
				node.mapChildren.put(k, n);
			}
		}
		if (nodeImage != null) {
			node.nodeImage = (IC8NodeImage) nodeImage.copy();
		}

		if (nodeImage != null) {
			node.nodeImage = (IC8NodeImage) nodeImage.copy();
		}

		if (mapC8Images != null) {
			for (String k : mapC8Images.keySet()) {
				C8Images n = mapC8Images.get(k).copy();
				node.mapC8Images.put(k, n);
			}
		}
		return node;
	}

	/**
	 * update node values from given node (name, url, parent url, parent season,
	 * creation and publish time), NOT from attributes
	 * 
	 * @param node
	 *            given node
	 */
	@Override
	public void updateValues(IC8Node node) {
		// Both nodes must have the same type, else a RuntimeException is thrown before any field
		// changes.
		String tType = node.getType();
		if (!getType().equals(tType)) {
			throw new RuntimeException("Can't update node " + getType() + " with another type " + tType);
		}

		name = node.getName();
		url = node.getUrl();
		parent = node.getParent();
		parentSeason = node.getParentSeason();
		ct = node.getCreationTime();
		pt = node.getPublishTime();
		parentSeason = node.getParentSeason();
	}

	/**
	 * update node attributes(set/replace in existing)
	 * 
	 * @param node
	 *            given node
	 */
	@Override
	public void updateAttributes(IC8Node node) {
		// Entries from the given node overwrite those with the same id. Ids it lacks are kept, and
		// each value is copied before storing.
		Map<String, C8ChangeNodeAttribute> changeNodes = node.getChangeAttributes();
		if (changeNodes != null) {
			for (String key : changeNodes.keySet()) {
				C8ChangeNodeAttribute changeAttribute = changeNodes.get(key).copy();
				putChangeAttribute(changeAttribute);
			}
		}
		Map<String, C8ChangeNodeAttribute> translatedNodes = node.getChangeAttributesTranslated();
		if (translatedNodes != null) {
			for (String key : translatedNodes.keySet()) {
				C8ChangeNodeAttribute changeAttribute = translatedNodes.get(key).copy();
				putChangeAttributeTranslated(changeAttribute);
			}
		}
	}

	@Override
	public IC8NodeImage getC8NodeImage() {
		return nodeImage;
	}

	@Override
	public void setC8NodeImage(IC8NodeImage c8NodeImage) {
		this.nodeImage = c8NodeImage;
	}

	@Override
	public Map<String, IC8Node> getAllChild() {
		return mapChildren;
	}

	@Override
	public Map<String, C8Images> getAllC8Images() {
		return mapC8Images;
	}

	@Override
	public void putC8Images(C8Images c8i) {
		if (mapC8Images == null) {
			mapC8Images = new LinkedHashMap<String, C8Images>(10);
		}
		// An image set with the same getDurl value replaces the existing one.
		mapC8Images.put(c8i.getDurl(), c8i);
	}

	@Override
	public void removeC8NodeImage(String url) {
		if (mapC8Images == null) {
			return;
		}
		mapC8Images.remove(url);
	}

	@Override
	public long getLastModifyTime() {
		// Takes the largest of this node's pt, each child's recursive result and each image set's
		// publish time. For example, pt 100, a child at 250 and an image at 180 give 250.
		long ret = pt;
		if (mapChildren != null) {
			for (String k : mapChildren.keySet()) {
				IC8Node node = mapChildren.get(k);
				long cret = node.getLastModifyTime();
				if (cret > ret) {
					ret = cret;
				}
			}
		}
		if (mapC8Images != null) {
			for (String k : mapC8Images.keySet()) {
				C8Images node = mapC8Images.get(k);
				long cret = node.getPublishTime();
				if (cret > ret) {
					ret = cret;
				}
			}
		}
		return ret;
	}

}
