/*
 * Holds XML query strings for finding Image nodes, and issues three kinds of server calls through
 * the shared C8WebService instance on behalf of the application's current C8 user. The constants
 * come in three forms: complete queries, fragments with no XML header, and templates whose
 * ____PAR1____ marker has to be replaced before use. They differ in ModifiedAt sort direction and
 * in which Tags condition, if any, they add. findSystemFolders searches a node's child Folders by
 * URL, the refresh method runs a node operation, and onQueryImageTags forwards a value search
 * built by the caller. Each call passes this repository itself into the service call.
 */
package com.melritia.libuic8.register;

import android.util.Log;

import com.melritia.libcentric8.model.C8Parameter;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.operations.Module;
import com.melritia.libcentric8.operations.ModuleApparel;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositorySearchItemImages extends NetworkRepository {
	private static final String TAG = "NRSearchItemImages";
	/**
	 * Fragment only, with no XML declaration or Query wrapper; it is the same node filter used
	 * inside every full query below, apart from the space before the closing slash.
	 */
	public static final String NODE_PARAMETER_IMAGE = "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\" />";
	/**
	 * Ordering fragments: DESC on ModifiedAt matches the NEWEST_FIRST suffix and ASC matches
	 * NEWEST_LAST, the same split used by every query pair below.
	 */
	public static final String ORDER_NEWEST_FIRST = "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\" />";
	public static final String ORDER_NEWEST_LAST = "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\" />";

	/**
	 * Complete query for Image nodes with no Tags condition. The BLANKS and NON_BLANKS variants
	 * below differ only by an extra Tags attribute test with Op US or FS, and each FIRST/LAST pair
	 * differs only in Sequence.
	 */
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_ALL_NEWEST_FIRST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>"
			+ "</Query>";

	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_ALL_NEWEST_LAST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>"
			+ "</Query>\n";

	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_BLANKS_NEWEST_FIRST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"Tags\" Op=\"US\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>"
			+ "</Query>\n";

	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_BLANKS_NEWEST_LAST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"Tags\" Op=\"US\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>"
			+ "</Query>\n";

	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_NON_BLANKS_NEWEST_FIRST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"Tags\" Op=\"FS\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>"
			+ "</Query>\n";
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_NON_BLANKS_NEWEST_LAST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"Tags\" Op=\"FS\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>"
			+ "</Query>\n";

	/* The query below for C840UP compatibility */
	public static final String TEMPLATE_ATTRIBUTE_TAG_BLANK_C840UP = "<Attribute Id=\"Node Name\" Op=\"US\" Path=\"(Image)Child:Tags(Tag)\"/>";
	public static final String TEMPLATE_ATTRIBUTE_TAG_NON_BLANK_C840UP = "<Attribute Id=\"Node Name\" Op=\"FS\"  Path=\"(Image)Child:Tags(Tag)\"/>";
	/**
	 * Applies the same FS test as the plain NON_BLANKS queries, but to Node Name along the Path
	 * (Image)Child:Tags(Tag) instead of to a Tags attribute.
	 */
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_NON_BLANKS_NEWEST_FIRST_C840UP = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"Node Name\" Op=\"FS\" Path=\"(Image)Child:Tags(Tag)\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>"
			+ "</Query>\n";

	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_NON_BLANKS_NEWEST_LAST_C840UP = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"Node Name\" Op=\"FS\"  Path=\"(Image)Child:Tags(Tag)\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>"
			+ "</Query>\n";

	/**
	 * FOOTER forms carry only the node filter and the ordering, with no Query wrapper or XML
	 * declaration. The QUERY_FOOTER forms add the Query tags but still have no declaration.
	 */
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_ALL_NEWEST_FIRST_FOOTER = "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>";
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_ALL_NEWEST_FIRST_QUERY_FOOTER = "<Query>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" + "</Query>";
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_ALL_NEWEST_LAST_FOOTER = "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>";
	public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_ALL_NEWEST_LAST_QUERY_FOOTER = "<Query>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" + "</Query>\n";

	public static final String TEMPLATE_ATTRIBUTE_TAG_BLANK = "<Attribute Id=\"Tags\" Op=\"US\" />";

	/**
	 * Its ____PAR1____ marker stands for the tag value tested with EQ and must be substituted
	 * before the string is sent; nothing in this class performs that substitution.
	 */
	public static final String TEMPLATE_ATTR_TAG = "<Attribute Id=\"Tags\" Op=\"EQ\" SValue=\"____PAR1____\" />";
	public static final String TEMPLATE_ATTRIBUTE_TAG_NON_BLANK = "<Attribute Id=\"Tags\" Op=\"FS\" />";

	/* Below for C840UP compatibility */
	public static final String TEMPLATE_ATTR_TAG_C840UP = "<Attribute Id=\"Node Name\" Op=\"EQ\"  Path=\"(Image)Child:Tags(Tag)\" SValue=\"____PAR1____\"/>";

	/**
	 * Wraps conditions that are already built in an OR group, so two filled TEMPLATE_ATTR_TAG
	 * strings joined and put in place of ____PAR1____ form one grouped condition.
	 */
	public static final String TEMPLATE_GROUP_OR = "<OR>____PAR1____</OR>";
	/**
	 * Unlike NODE_PARAMETER_IMAGE, the type tested here comes from ____PAR1____, and the test
	 * carries a Path of Parent:Images.
	 */
	public static final String TEMPLATE_NODE_PARAMETER = "<Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"____PAR1____\" />";
	/**
	 * Two conditions in one string: an NE test on the Images attribute with Dimension 0, then a
	 * type test whose type replaces ____PAR1____.
	 */
	public static final String TEMPLATE_SUB_FOLDER_TAG_XML = "<Attribute Id=\"Images\" Op=\"NE\" Dimension=\"0\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\"/>";

	/**
	 * The C864UP queries drop the Tags test and filter on IgnoreInSearch equal to false; their
	 * OrderByAttribute also omits the empty Path attribute that the older queries send.
	 */
	public static final String XML_QUERY_TAGS_C864UP_NEWEST_FIRST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Sequence=\"DESC\"/>"
			+ "</Query>";

	public static final String XML_QUERY_TAGS_C864UP_NEWEST_LAST = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<Query>"
			+ "<Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\"/>"
			+ "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>"
			+ "<OrderByAttribute Id=\"ModifiedAt\" Sequence=\"ASC\"/>"
			+ "</Query>";

	/**
	 * Constructors mirror the base class one for one and add no state of their own.
	 */
	public NetworkRepositorySearchItemImages(IOperationResult opReceiver) {
		super(opReceiver);
	}

	public NetworkRepositorySearchItemImages(IOperationResult opReceiver,ICustomCallbackSelectors mapping) {
		super(opReceiver,mapping);
	}

	public NetworkRepositorySearchItemImages(IRequestInfo context) {
		super(context);
	}

	public NetworkRepositorySearchItemImages() {
		super();
	}

	/**
	 * Lists the folders directly under the given node: its URL plus ?Path=Child:Folders is sent as
	 * the single search value, and netId is passed through unchanged.
	 */
	public void findSystemFolders(IC8Node thisImage, String netId) {
		String[] values = {
				thisImage.getUrl() + "?Path=" + "Child:" + "Folders" };
		// Headers sent with this request: Fmt.Complete set to Ref, a Prv.URL value, and
		// X-FileVaultUnmanaged.CheckSubdirs set to true.
		VolleyHttpClient.Pair[] headers = {
				new VolleyHttpClient.Pair("Fmt.Complete", "Ref"),
				new VolleyHttpClient.Pair("Prv.URL",
						"centric://" + "_CS_FileSystemUnmanaged"),
				new VolleyHttpClient.Pair(
						"X-FileVaultUnmanaged.CheckSubdirs", "true") };
		C8WebService.getInstance().searchNodeByUrl(netId,
				App.getApplication().getC8user(),
				values, null, null, null, this, headers);
	}


	public void onRefreshScene7Image(String scene7Url, String netId){
		Log.i(TAG, "Refresh Images for Browsing");
		// The refresh operation XML built by ModuleApparel.getXml, carrying a ParentAttr parameter
		// with cnl and the given URL, is combined with a NODES_OPERATIONS envelope whose
		// ____PAR1____ marker shows where the operation belongs.
		String opTemplate = Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", ModuleApparel.getXml("RefreshScene7Image",new C8Parameter("ParentAttr","cnl",scene7Url)));
		// The complete operation text is logged at debug level, so every call writes the URL into
		// the log.
		Log.d(TAG, "Call operation:\n" + opTemplate);
		C8WebService.getInstance().opExecute(netId, App.getApplication().getC8user(), opTemplate, this);
	}

	/**
	 * Pure pass-through: each argument reaches searchValuesByXML unchanged, with the current user
	 * inserted as the second argument. Nothing is validated here, so null or empty values reach
	 * the service exactly as given.
	 */
	public void onQueryImageTags(String scene7ImageUrl, String[] fAttrList, String cnOrder,String aOrder, String cnSeq, Boolean aSeq,String queryXml) {
		C8WebService.getInstance().searchValuesByXML(scene7ImageUrl,
				App.getApplication().getC8user(), fAttrList, cnOrder, aOrder,
				cnSeq, aSeq, queryXml, this);
	}
}
