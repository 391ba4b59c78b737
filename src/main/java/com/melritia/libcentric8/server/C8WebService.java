/*
 * Builds and sends requests to the server's HTTP API from one shared instance. Each request method
 * fills a parameter map with the session token, Module, Operation and output format, plus an
 * optional list of key/value pairs that may repeat. It hands both, with a callback listener, to
 * the VolleyHttpClient singleton and returns the tag used, which stopRequests can later cancel.
 * Searches send XML QUERY documents, and writes send NODES_OPERATIONS documents that end in
 * FlushChanges. A write that creates nodes first needs server-issued node URLs: it takes one from
 * a cache in PersistenceManager, and when the cache is empty it refills it ten at a time through
 * createNodeURL before sending the write.
 */
package com.melritia.libcentric8.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.melritia.libcentric8.R;
import com.melritia.libcentric8.connectivity.NetworkConnectionStatus;
import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.model.C8Node;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.VolleyHttpClient.Pair;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libcentric8.util.RequestInfoString;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds little state of its own: the static tag counter, the singleton reference and the shared
 * listenerCreateUrls. Everything a request needs travels in the maps and listener passed to
 * VolleyHttpClient.
 */
public class C8WebService {

	/**
	 * Used both as the log tag and as the tag for the node-URL batch requests and for one session
	 * overload, so stopRequests(TAG) reaches those requests.
	 */
	private static final String TAG = "C8WebService";

	/**
	 * Path tokens passed to VolleyHttpClient for most requests and URLs built here.
	 * keycloakRequest and getPrefixUrl send none, and buildLicenseUrl uses REQUEST_TOKENS_LICENSE
	 * instead.
	 */
	public static final String[] REQUEST_TOKENS = new String[] { "csi-requesthandler", "RequestHandler" };
	public static final String[] REQUEST_TOKENS_LICENSE = new String[] { "WebAccess", "ios", "C8MobilePermissions.plist" };
	
	/**
	 * Node type names as they appear in the Type filters and in the type prefix of Fmt.Attr.List
	 * values. For example, TYPE_SEASON + ":" + "Hierarchy;CntStyle" gives
	 * "Season:Hierarchy;CntStyle". TYPE_CS_SITE also selects the special case in
	 * getLocalizedPlural.
	 */
	public static final String TYPE_EMPTY = "";
	public static final String TYPE_CS_SITE = "_CS_Site";
	public static final String TYPE_CS_REVISION = "_CS_Revision";
	public static final String TYPE_CS_DATA = "_CS_Data";
	public static final String TYPE_CONTACT = "Contact";
	public static final String TYPE_STYLE = "Style";
	public static final String TYPE_MATERIAL = "Material";
	public static final String TYPE_SEASON = "Season";
	public static final String TYPE_CATEGORY1 = "Category1";
	public static final String TYPE_CATEGORY2 = "Category2";
	public static final String TYPE_COLLECTION = "Collection";
	public static final String TYPE_APPAREL_DIMENSION = "ApparelDimension";
	public static final String TYPE_SUPPLIER = "Supplier";
	public static final String TYPE_IMAGE = "Image";
	public static final String TYPE_REVIEW_STYLE = "ReviewStyle";
	public static final String TYPE_SAMPLE = "Sample";
	public static final String TYPE_FAVORITE = "Favorite";
	public static final String TYPE_COLORWAY = "Colorway";
	public static final String TYPE_COLORMATERIAL = "ColorMaterial";
	public static final String TYPE_DOCUMENT = "Document";
	public static final String TYPE_COLORSPECIFICATION = "ColorSpecification";
	public static final String TYPE_FINAL_INSPECTION = "FinalInspection";
	public static final String TYPE_SIZE_CHART_REVIEW = "SizeChartReview";
	public static final String TYPE_SIZE_CHART_REVIEW_DIMENSION = "SizeChartReviewDimension";
	public static final String TYPE_SIZE_CHART_DIMENSION = "SizeChartDimension";
	public static final String TYPE_DEFECTS = "Defect";
	public static final String TYPE_CONFIGURABLE_ATTRIBUTE = "ConfigurableAttribute";
	public static final String TYPE_IMAGE_CONTAINER = "ImageContainer";
	public static final String TYPE_MATERIAL_SECURITY_GROUP = "MaterialSecurityGroup";
	public static final String TYPE_COUNTRY = "Country";
	public static final String TYPE_FACTORY = "Factory";
	public static final String TYPE_FINAL_INSPECTION_BATCH = "FinalInspectionBatch";
	public static final String TYPE_FINAL_INSPECTION_BATCH_SECTION = "FinalInspectionBatchSection";
	/**
	 * Counter behind the default tags. Every request method increments it, even when the caller
	 * supplies a tag, and a null tag becomes its decimal text. For example, after six increments
	 * the next call with a null tag gets "7". doFavorite and similar methods increment it again
	 * inside the methods they call.
	 */
	private static int tagId = 0;
	
	
	/**
	 * Group and entry keys for LocalizedData lookups: GROUP_VIEW is used by getLocalizedPlural,
	 * and ENTRY_NAME and ENTRY_PLURAL by the getLocalized* methods.
	 */
	public static final String GROUP_VIEW = "View";
	public static final String GROUP_ATTR = "Attr";
	public static final String GROUP_ACTION = "Action";
	public static final String ENTRY_NAME = "Name";
	public static final String ENTRY_PLURAL = "Plural";
	public enum EntityTypesUrl { Style, Sample, ReviewStyle }

	/**
	 * Created on the first getInstance call and reused after that. The constructor is private, so
	 * getInstance is the only way to obtain the instance.
	 */
	private static C8WebService me = null;
	

	public static C8WebService getInstance() {
		if (me == null)
			me = new C8WebService();

		return me;
	}

	private C8WebService() {
	}

	/**
	 * Runs the reachability check first, which blocks the calling thread for up to 20 seconds
	 * while reconnecting. It then sends the request through sendKeycloak with the caller's
	 * extraParams and no request tokens, and returns the tag used.
	 */
	@MODULE_TYPE
	public String keycloakRequest(String tag, String url, Map extraParams, ICustomCallbackSelectors listener) {
		// Must come before the send, so that the host is resolved and the connection status reset
		// before this request goes out.
		resolveIpAddress(url);

		++tagId;

		// Only a null tag is replaced. Any tag the caller passes is used and returned unchanged,
		// so it can be used with stopRequests.
		if (tag == null)
			tag = "" + tagId;


		// The leading 0 or 1 is passed straight to VolleyHttpClient. Login, searches and writes
		// pass 1; logout, session and localization reads pass 0.
		VolleyHttpClient.getInstance().sendKeycloak(1, tag, url, listener, null, extraParams, null, null);

		return tag;

	}

	/**
	 * Sends SimpleLogout through sendKeycloak to the user's server URL. Unlike logoutRequest, it
	 * puts no SessionURL in the parameters.
	 */
	@MODULE_TYPE
	public String keycloakLogout(String tag, C8User user, ICustomCallbackSelectors listener) {

		++tagId;

		Map<String, String> params = new HashMap<String, String>(4);

		// Logout
		params.put("Module", "DataSource");
		params.put("Operation", "SimpleLogout");
		params.put("OutputJSON", "2");

		if (tag == null)
			tag = "" + tagId;

		VolleyHttpClient.getInstance().sendKeycloak(0, tag, user.getServerURL(), listener, params, null, null, null, REQUEST_TOKENS);

		return tag;

	}

	/**
	 * Asks the server for the current session (GetCurrentSession) as JSON. extraParams are sent
	 * alongside the fixed parameters; the three-argument overload uses them to pass an
	 * authorization header map.
	 */
	public String getKeycloakCurrentSession(String tag, String url, Map extraParams, ICustomCallbackSelectors listener) {
		++tagId;

		Log.d(TAG, "HTTP GET getKeycloakCurrentSession");

		Map<String, String> params = new HashMap<String, String>(4);

		// Security token
		params.put("Module", "DataSource");
		params.put("Operation", "GetCurrentSession");
		params.put("OutputJSON", "2");

		if (tag == null)
			tag = "" + tagId;

		VolleyHttpClient.getInstance().sendKeycloak(0, tag, url, listener, params, extraParams, null, null, REQUEST_TOKENS);

		return tag;

	}

	/**
	 * Reads the stored session token from PersistenceManager, adds it as a bearer authorization
	 * entry to a new header map, and delegates to the four-argument overload. That call uses the
	 * class TAG as its tag, so the tag argument here is not used and TAG is what gets returned.
	 */
	public String getKeycloakCurrentSession(String tag, String url, ICustomCallbackSelectors listener) {
		Log.d(TAG, "Begin getKeycloakCurrentSession");
		// Security token Header
		Map<String, String> customHeaders = new HashMap<String, String>(1);
		 final String token = PersistenceManager.getInstance().getKeycloakSessionToken();

		 C8Constants.addBearerAuthorization(token, customHeaders);

		 return getKeycloakCurrentSession(TAG, url, customHeaders, listener);
	}

	/**
	 * Sends SimpleLogin with the user's login ID and password, asking for JSON output and full
	 * node info. It skips the reachability check; loginRequest adds that check in front.
	 */
	@MODULE_TYPE
	public String loginRequestReal(String tag, C8User user, ICustomCallbackSelectors listener) {

		++tagId;

		Map<String, String> params = new HashMap<String, String>(4);

		// Authentication
		params.put("Module", "DataSource");
		params.put("Operation", "SimpleLogin");
		params.put("LoginID", user.getUserName());
		params.put("Password", user.getPassword());

		// To JSON
		params.put("OutputJSON", "2");
		// Returns attribute ID for formatting
		params.put("Fmt.Node.Info", "All");

		if (tag == null)
			tag = "" + tagId;

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;

	}
	
	/**
	 * While reconnecting, resolves and pings the server host on a helper thread, waiting up to 20 seconds.
	 */
	public void resolveIpAddress(final String urlAddress)
	{
		// Outside a reconnect the method returns at once, so ordinary requests pay no delay here.
		if(NetworkConnectionStatus.getInstance().isReconnecting())
		{
			// A new HandlerThread for each call gives the probe its own looper. It is quit at the
			// end in both cases: when the probe finished and when the wait timed out.
			HandlerThread handlerThread =  new HandlerThread("IPesolution");
			handlerThread.start();
			
			Handler mainHandler = new Handler(handlerThread.getLooper());
			
			// Monitor shared by the caller and the probe: the caller waits on it, and the probe's
			// finally block notifies it.
			final Object probeLocker = new Object();
			
			Runnable IPResolver = new Runnable()
			{
				
				@Override
				public void run() {
					
					try
					{
						// The URL parsing, host lookup and 3000 ms reachability check can each
						// throw, for example on a malformed URL or an unknown host. The outer
						// catch logs any of these, and the finally block still runs.
						final String host = (new URL(urlAddress)).getHost();
						InetAddress iPgot = InetAddress.getByName(host);
						boolean iSRecheable = iPgot.isReachable(3000);
						Log.i(TAG, "======C8 IP address:"+iPgot.getHostAddress()+" iSRecheable:"+iSRecheable);
						
						try
						{
							// Status check of the full URL. It is guarded on its own, so a failure
							// here is logged separately from the host lookup result logged above.
							NetworkConnectionStatus.getStatus(urlAddress);
						}
						catch(Throwable e)
						{
							Log.e(TAG, "!!!!!!!!!!!Error http Ping", e);
						}
						
					}
					catch(Throwable e)
					{
						Log.e(TAG, "!!!!!!!!!!!!Error isIpResolved", e);
					}
					finally
					{
						try
						{
							// resetStatus runs on every outcome of the probe, whether it succeeded
							// or threw.
							NetworkConnectionStatus.getInstance().resetStatus();
						}
						catch(Throwable e)
						{
							Log.e(TAG, "!!!!!!!!!!!!Error resetStatus", e);
						}
						
						// Wakes the caller. The caller can only be waiting here because of how the
						// post below is done.
						synchronized (probeLocker) {
							probeLocker.notify();
						}
						
					}
					
				}
			};
			
			try
			{
				// Posting while holding the monitor prevents a lost wake-up. The probe's
				// synchronized notify cannot run until wait releases the monitor, so even a probe
				// that finishes at once still finds the caller waiting. The 20000 ms timeout
				// bounds the block if the probe hangs; an interrupt or any other throwable is
				// swallowed and the method carries on.
				synchronized (probeLocker) {
					mainHandler.post(IPResolver);
					probeLocker.wait(20000);
				}
			}
			catch(Throwable e)
			{}
			
			try
			{
			 // Drops the probe if it has not started yet and ends the looper. A probe that is
			 // already running is not stopped and finishes on its own.
			 mainHandler.removeCallbacksAndMessages(null);
			 handlerThread.quit();
			}
			catch(Throwable e)
			{
				Log.e(TAG, "!!!!!!!!!!!!Error ", e);
			}
			
			Log.e(TAG, "--------Fnished IP resolution");
			
		}
		
	}

	/**
	 * Runs the reachability check (blocking up to 20 seconds while reconnecting), then the plain
	 * login request, and returns that request's tag.
	 */
	@MODULE_TYPE
	public String loginRequest(String tag, C8User user, ICustomCallbackSelectors listener) {
		
		resolveIpAddress(user.getServerURL());
		
		return loginRequestReal(tag, user, listener);
	}

	/**
	 * Sends SimpleLogout for the user's session, with the session token in the SessionURL
	 * parameter.
	 */
	@MODULE_TYPE
	public String logoutRequest(String tag, C8User user, ICustomCallbackSelectors listener) {
		++tagId;
		
		Map<String, String> params = new HashMap<String, String>(4);
		
		// Logout
		params.put("SessionURL", user.getSessionToken());
		params.put("Module", "DataSource");
		params.put("Operation", "SimpleLogout");
		params.put("OutputJSON", "2");
		
		if (tag == null)
			tag = "" + tagId;
		
		VolleyHttpClient.getInstance().send(0, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);
		
		return tag;
		
	}

	/**
	 * Requests GetWebClientSession from the given URL. No SessionURL parameter is added, so url
	 * alone decides the target.
	 */
	public String getClientSession(String tag, String url, ICustomCallbackSelectors listener) {
		++tagId;

		Map<String, String> params = new HashMap<String, String>(4);

		params.put("Module", "DataSource");
		params.put("Operation", "GetWebClientSession");
		params.put("OutputJSON", "2");

		if (tag == null)
			tag = "" + tagId;

		VolleyHttpClient.getInstance().send(0, tag, url, listener, params, null, null, REQUEST_TOKENS);

		return tag;

	}

	/**
	 * The four OR branches match: usable materials by name, usable materials by code, and
	 * non-template styles by name or by code. The style branches exclude styles whose __Parent__
	 * is the fixed reference in the template. Results are sorted by name, ascending.
	 */
	@MODULE_TYPE
	/**
	 * Searches for styles and materials by name or code. Default limits are 0..500
	 * @param tag
	 * @param user
	 * @param searchStr
	 * @param listener
	 * @param limits - begin, end
	 */
	public String searchStyleOrMaterial(String tag, C8User user, String searchStr, ICustomCallbackSelectors listener, int... limits) {

		++tagId;

		if (tag == null)
			tag = "" + tagId;

		// Starts from the shared search parameters (session, JSON, Search module, attribute and
		// count formatting) and then sets the operation on top.
		Map<String, String> params = getBasicSearchQueryParams(user);

		params.put("Operation", "QueryByXML");

		// A list rather than the map, because Dep.Path appears three times and Fmt.Attr.List four
		// times here, and map keys cannot repeat.
		List<Pair> queryParms = new ArrayList<Pair>(10);

		// Each Fmt.Attr.List value names a type followed by the attributes to return for it,
		// separated by ';'. For example, Material returns Images, Code, Active and
		// MaterialOriginalSeason.
		final String MATERIAL_ATTR_LIST = "Material:Images;Code;Active;MaterialOriginalSeason";
		// Style
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Dep.Path", "Child:ParentSeason"));
		queryParms.add(new Pair("Dep.Path", "Child:MaterialOriginalSeason"));

		final String STYLE_ATTR_LIST = "Style:Images;Code;ParentSeason;Active;__Parent__";
		final String SEASON_ATTR_LIST = "Season:Node Name";

		queryParms.add(new Pair("Fmt.Attr.List", STYLE_ATTR_LIST));
		// Season
		queryParms.add(new Pair("Fmt.Attr.List", SEASON_ATTR_LIST));
		// MasterData
		queryParms.add(new Pair("Fmt.Attr.List", MATERIAL_ATTR_LIST));
		// Image
		queryParms.add(new Pair("Fmt.Attr.List", "Image:Thumbnail;SmallImage;Viewable"));

		String query = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" />" +
		"<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR1____%\" /></AND>" +
		"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR1____%\" /></AND>" +
		"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" /><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR1____%\" /></AND>" +
		"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR1____%\" /></AND>" +
		"</OR><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
				
		// The placeholder appears once in each branch, and String.replace fills every occurrence.
		// The search text first goes through C8Util.getC8SearchStr and then lands between the %
		// characters of the template.
		query = query.replace("____PAR1____", C8Util.getC8SearchStr(searchStr));

		// Begin defaults to 0 and end to 500. Passing one value sets only the begin: limits {100}
		// sends 100 and 500, while {100, 200} sends 100 and 200. Values after the second are
		// ignored.
		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : 0));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : 500));
		
		params.put("Qry.XML", query);

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Searches for styles and materials by name or code, optionally only active styles. Default limits are 0..500
	 * @param user
	 * @param searchStr
	 * @param active
	 * @param listener
	 * @param limits - begin, end
	 */
	public String searchStyleOrMaterialByActive(String tag, C8User user, String searchStr, boolean active, ICustomCallbackSelectors listener, int... limits) {

		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = getBasicSearchQueryParams(user);

		params.put("Operation", "QueryByXML");

		List<Pair> queryParms = new ArrayList<Pair>(10);

		final String MATERIAL_ATTR_LIST = "Material:Images;Code;Active;MaterialOriginalSeason";
		// Style
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Dep.Path", "Child:ParentSeason"));
		queryParms.add(new Pair("Dep.Path", "Child:MaterialOriginalSeason"));

		final String STYLE_ATTR_LIST = "Style:Images;Code;ParentSeason;Active;__Parent__";
		final String SEASON_ATTR_LIST = "Season:Node Name";

		queryParms.add(new Pair("Fmt.Attr.List", STYLE_ATTR_LIST));
		// Season
		queryParms.add(new Pair("Fmt.Attr.List", SEASON_ATTR_LIST));
		// MasterData
		queryParms.add(new Pair("Fmt.Attr.List", MATERIAL_ATTR_LIST));
		// Image
		queryParms.add(new Pair("Fmt.Attr.List", "Image:Thumbnail;SmallImage;Viewable"));

		String query;

                // With active set, only the two style branches gain Active = true. The material
                // branches are the same in both templates, so inactive usable materials still
                // match.
                if (active) {

                        query = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                                        + "<QUERY>"
                                        + "<OR>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />"
                                        + "<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" />"
                                        + "<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "</AND>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />"
                                        + "<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" />"
                                        + "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "</AND>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
                                        + "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" />"
                                        + "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />"
                                        + "<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "<Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" />"
                                        + "</AND>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
                                        + "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" />"
                                        + "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />"
                                        + "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "<Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" />"
                                        + "</AND>"
                                        + "</OR>"
                                        + "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />"
                                        + "</QUERY>";

                } else {

                        query = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                                        + "<QUERY>"
                                        + "<OR>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />"
                                        + "<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" />"
                                        + "<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "</AND>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />"
                                        + "<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" />"
                                        + "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "</AND>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
                                        + "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" />"
                                        + "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />"
                                        + "<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "</AND>"
                                        + "<AND>"
                                        + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
                                        + "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" />"
                                        + "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />"
                                        + "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR1____%\" />"
                                        + "</AND>"
                                        + "</OR>"
                                        + "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />"
                                        + "</QUERY>";

                }
		
		// Same substitution as in searchStyleOrMaterial: replace fills the placeholder in every
		// branch of whichever template was chosen.
		query = query.replace("____PAR1____", C8Util.getC8SearchStr(searchStr));

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : 0));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : 500));
		
		params.put("Qry.XML", query);

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Lets C8Node build the query XML from the type, parent URL and search text, then runs it
	 * through searchNodesByXML, whose default window is 0..5000.
	 */
	@MODULE_TYPE
	public String searchNodesByType(String tag, C8User user, String type, String parentUrl, String seacrhStr, ICustomCallbackSelectors listener, int... limits) {

		String query = C8Node.getTypeQueryXml(type, parentUrl, seacrhStr);

		return searchNodesByXML(tag, user, query, listener, limits);
	}

	/**
	 * Runs a query document built by the caller, with the shared search parameters. No attribute
	 * lists or dependency paths are added, so the xml and the server's defaults decide what comes
	 * back. Limits default to begin 0 and end 5000.
	 */
	@MODULE_TYPE
	public String searchNodesByXML(String tag, C8User user, String xml, ICustomCallbackSelectors listener, int... limits) {

		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = getBasicSearchQueryParams(user);

		params.put("Operation", "QueryByXML");

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : 0));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : 5000));
		params.put("Qry.XML", xml);

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;
	}

	/**
	 * Finds the user's favorite items by path rather than by condition. The QUERY is empty, and
	 * Qry.Limit.Path points the search at Preferences/Favorites/__FavoriteItem__ under the user
	 * info node. Attributes are left out (Fmt.Attr.Inc No), and only minimal node info is
	 * requested.
	 */
	@MODULE_TYPE
	public String findFavorite(String tag, C8User user, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Module", "Search");

		// Returns attribute ID for formatting
		params.put("Fmt.Node.Info", "Min");

		String xmlQuery = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY></QUERY>";

		params.put("Operation", "QueryByXML");
		params.put("Qry.XML", xmlQuery);
		params.put("Fmt.Attr.Inc", "No");
		// The placeholder is filled with user.getUserInfo(), which starts the path. The same path
		// template appears again in the favorite style and material queries.
		params.put("Qry.Limit.Path", C8Constants.getTemplate("____PAR1____?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__", true, user.getUserInfo()));

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Queries the Favorite nodes under the user's preferences that point to a Style or a Material, with the favorite items as dependencies.
	 */
	@MODULE_TYPE
	public String findFavoriteDeep(String tag, C8User user, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Module", "Search");
		
		params.put("Fmt.AC.Rights", "Current");
		params.put("Fmt.Attr.Info", "ValueOnly");

		// The user preferences URL fills the __Parent__ condition. The OR tests the Node Type of
		// the node reached through __FavoriteItem__, so only favorites pointing at a style or a
		// material match.
		String xmlQuery = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Favorite\" /><Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"____PAR1____\" /><OR><Attribute Id=\"Node Type\" Op=\"EQ\" SValue=\"Style\" Path=\"Child:__FavoriteItem__\" /><Attribute Id=\"Node Type\" Op=\"EQ\" SValue=\"Material\" Path=\"Child:__FavoriteItem__\" /></OR></QUERY>", true, user.getUserPreferncesUrl());
		params.put("Qry.XML", xmlQuery);

		params.put("Dep.Path", "Child:__FavoriteItem__");
      
		// Fixed window of 1..500. Unlike the other searches, it starts at 1 and takes no limits
		// argument.
		params.put("Qry.Limit.Begin", "1");
		params.put("Qry.Limit.End", "500");

		params.put("Operation", "QueryByXML");

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Deletes every URL in imagesUrl in one Execute call: one DeleteNode element per URL, then a
	 * single FlushChanges. An empty list sends only the FlushChanges; a null list throws in the
	 * loop before any request is sent.
	 */
	@MODULE_TYPE
	public String deleteImages(String tag, C8User user, ArrayList<String> imagesUrl, ICustomCallbackSelectors listener) {
		++tagId;
		
		if (tag == null)
			tag = "" + tagId;
		
		Map<String, String> params = new HashMap<String, String>(10);
		
		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Module", "NodeProcessor");
		
		
		params.put("Operation", "Execute");
		
		StringBuilder builder = new StringBuilder(2048);
		
		for(String url:imagesUrl)
		builder.append(C8Constants.getTemplate("<DeleteNode URL=\"____PAR1____\" />", false, url));
		
		// The outer template takes the concatenated DeleteNode elements as its one placeholder
		// value, so the deletes run in list order before the flush.
		String xml = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>"+
        "____PAR1____"+
        "<FlushChanges/></NODES_OPERATIONS>", true, builder.toString());
		
		params.put("UpdatedNodes", xml);

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;
	}
	
	
	

	/**
	 * Sends updatedNodes as the UpdatedNodes parameter exactly as given, so the caller must supply
	 * the whole NODES_OPERATIONS document, including any FlushChanges. changeNodeOp is the variant
	 * that wraps a fragment. Extra pairs are appended as query parameters that may repeat.
	 */
	public String opExecute(String tag, C8User user, String updatedNodes, ICustomCallbackSelectors listener, Pair... attributes) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Module", "NodeProcessor");


		params.put("Operation", "Execute");
		params.put("UpdatedNodes", updatedNodes);


		List<Pair> queryParms = new ArrayList<Pair>(10);

		if ((attributes != null) && (attributes.length > 0)) {
			for (Pair one : attributes) {
				queryParms.add(one);
			}

		}

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}

	/**
	 * Fetches all Season nodes sorted by name and asks for their children three levels deep along
	 * the Hierarchy attribute. Seasons return Hierarchy and CntStyle; Category1, Category2 and
	 * Collection children also return __Parent__ and ParentSeason. Only the end limit is set, at
	 * 2000.
	 */
	@MODULE_TYPE
	public String getCollections(String tag, C8User user, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, TYPE_SEASON);
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");

		params.put("Dep.Child.Level", "3");
		params.put("Dep.Child.Attr", "Hierarchy");

		params.put("Qry.Limit.End", "2000");

		List<Pair> queryParms = new ArrayList<Pair>(10);

		// buildValues joins its values with ';', so this entry becomes
		// "Season:Hierarchy;CntStyle".
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_SEASON + ":" + buildValues("Hierarchy", "CntStyle")));

		// One attribute string shared by the three child types:
		// "Hierarchy;__Parent__;ParentSeason;CntStyle", with each type name put in front.
		String another = buildValues("Hierarchy", "__Parent__", "ParentSeason", "CntStyle");

		String category1 = TYPE_CATEGORY1 + ":" + another;

		String category2 = TYPE_CATEGORY2 + ":" + another;

		String collection = TYPE_COLLECTION + ":" + another;

		queryParms.add(new Pair("Fmt.Attr.List", category1));
		queryParms.add(new Pair("Fmt.Attr.List", category2));
		queryParms.add(new Pair("Fmt.Attr.List", collection));


		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Lists MaterialSecurityGroup nodes by name, with their SecurityGroupMaterials attribute and
	 * the current access rights. Limits default to 0..10000. Fmt.Attr.List can go in the map
	 * because only one list is needed.
	 */
	@MODULE_TYPE
	public String getSecurityGroups(String tag, C8User user, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");



		String xmlQuery = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>", true, TYPE_MATERIAL_SECURITY_GROUP);
		params.put("Qry.XML", xmlQuery);
	

		params.put("Module", "Search");

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		params.put("Fmt.Attr.Info", "Mid");

		params.put("Fmt.Attr.List", TYPE_MATERIAL_SECURITY_GROUP + ":" + "SecurityGroupMaterials");

		params.put("Fmt.AC.Rights", "Current");

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Returns styles whose attribute equals the given value, optionally only active ones
	 * @param tag
	 * @param active
	 * @param user
	 * @param attrName can be any attribute, season category 1, category2, collection
	 * @param attrValue
	 * @param listener
	 * @param limits begin,end the default is 0,10000
	 * @return
	 */
	public String getStylesByAttributeWithActive(String tag, boolean active, C8User user, String attrName, String attrValue, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");
		String attr = attrName;

		// A season is matched through the style's ParentSeason reference, so attrName Season
		// becomes that attribute id; any other name is used as given. attrName must not be null,
		// because equals is called on it.
		if (attrName.equals(TYPE_SEASON)) {
			attr = "ParentSeason";
		}
		
		// The active branch adds Active = true. Both templates exclude template styles and styles
		// whose __Parent__ is the fixed reference, and both compare the chosen attribute by
		// reference (RValue) with attrValue.
		if(active)
		{
			String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
	                   			"<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
						      "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +
						      "<Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" />" +
                              "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>" +
					   		  "<Attribute Id=\"____PAR1____\" Op=\"EQ\" RValue=\"____PAR2____\" />\" />" +
					   		  "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\" /></QUERY>";
			
			// ____PAR1____ takes the attribute id and ____PAR2____ the value. For example, Season
			// with a season node URL gives Id="ParentSeason" with that URL as the RValue.
			String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, attr, attrValue);

			params.put("Qry.XML", xmlQuery);
		}
		else
		{
			
			String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
 					  "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
					  "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +
					  "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>" +
		   		      "<Attribute Id=\"____PAR1____\" Op=\"EQ\" RValue=\"____PAR2____\" />\" />" +
		   		      "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\" /></QUERY>";
			
			String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, attr, attrValue);
			
			params.put("Qry.XML", xmlQuery);
		}

		params.put("Module", "Search");

		List<Pair> queryParms = new ArrayList<Pair>(10);

		// Adds image dependencies, the style and image attribute lists, and Fmt.Complete Ref. The
		// list form is what allows the two Fmt.Attr.List entries.
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		// Expands to "Style:Images;Code;ParentSeason;Active;__Parent__;ActiveColorways".
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_STYLE + ":" + buildValues("Images", "Code", "ParentSeason", "Active", "__Parent__", "ActiveColorways")));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		queryParms.add(new Pair("Fmt.Complete", "Ref"));
		
		final int BEGIN = 0;
		final int END = 10000;

		// Default window is 0..10000, and the caller can override it exactly as in the other
		// searches.
		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));
	
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}

	/**
	 * Returns styles whose attribute equals the given value
	 * @param tag
	 * @param user
	 * @param attrName can be any attribute, season category 1, category2, collection
	 * @param attrValue
	 * @param styleAttrs extra style attributes to return
	 * @param listener
	 * @param limits begin,end the default is 0,10000
	 * @return
	 */
	public String getStylesByAttribute(String tag, C8User user, String attrName, String attrValue, String[] styleAttrs, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");
		String attr = attrName;

		// Same Season to ParentSeason mapping as in getStylesByAttributeWithActive, so both
		// methods take the same attrName values.
		if (attrName.equals(TYPE_SEASON)) {
			attr = "ParentSeason";
		}
			
		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" + "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +  "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>" + "<Attribute Id=\"____PAR1____\" Op=\"EQ\" RValue=\"____PAR2____\" />\" />" + "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\" /></QUERY>";
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, attr, attrValue);
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");

		List<Pair> queryParms = new ArrayList<Pair>(10);

		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		StringBuffer styleAttributes = new StringBuffer(1024);

		// The base style attributes end with ';' so that extra ones can follow, and each extra
		// also gets a trailing ';'. For example, {"Extra"} gives
		// "Style:Images;Code;ParentSeason;Active;Extra;".
		styleAttributes.append("Style:Images;Code;ParentSeason;Active;");

		if (styleAttrs != null) {
			for (String addOne : styleAttrs) {
				styleAttributes.append(addOne).append(';');
			}
		}

		queryParms.add(new Pair("Fmt.Attr.List", styleAttributes.toString()));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		
		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));
	
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Searches only the user's favorite items (Qry.Limit.Path under the user info node). It looks
	 * for usable materials or non-template styles whose attrName attribute references attrValue,
	 * with Season mapped to ParentSeason as elsewhere. The window defaults to 0..10000.
	 */
	public String getFavoriteStylesOrMaterialsByAttribute(String tag, C8User user, String attrName, String attrValue, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");
		String attr = attrName;

		if (attrName.equals(TYPE_SEASON)) {
			attr = "ParentSeason";
		}

		String queryPath = C8Constants.getTemplate("____PAR1____?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__", true, user.getUserInfo());
		params.put("Qry.Limit.Path", queryPath);

		// Usable materials or non-template styles whose attribute matches
		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				                  "<QUERY><AND><OR>" +
		                                         "<AND>" +
		                                               "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />" +
		                                               "<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" />" +
		                                         "</AND>" +
		                                         "<AND>" +
		                                               "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
		                                               "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>" +
		                                               "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +
		                                         "</AND>" +
		                                "</OR>" +
		                                "<OR>" +
		                                          "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /> " +
		                                          "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />" +
		                                "</OR>" +
		                                 "<Attribute Id=\"____PAR1____\" Op=\"EQ\" RValue=\"____PAR2____\" />" +
		                                 "</AND>" +
		                                 "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />" +
		                                 "</QUERY>";

		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, attr, attrValue);
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");

		List<Pair> queryParms = new ArrayList<Pair>(10);
	
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		// buildValues keeps the type prefix on the first value, so this yields
		// "Style:Images;Code;ParentSeason;Active".
		queryParms.add(new Pair("Fmt.Attr.List",  buildValues("Style:Images", "Code","ParentSeason","Active")));
		queryParms.add(new Pair("Fmt.Attr.List", buildValues("Image:Thumbnail", "SmallImage", "Viewable")));
		

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Uses the same favorites path as the attribute variant, but the query only demands activity.
	 * The first OR admits usable active materials or active styles, the second admits active
	 * styles or active materials, and both must hold.
	 */
	public String getFavoriteStylesOrMaterials(String tag, C8User user, ICustomCallbackSelectors listener, int... limits) {

		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><AND><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />" +
				"<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" /></AND>" +
				"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
				"<Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" /></AND></OR>" +
				"<OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
				" <Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" /></AND>" +
				"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" /></AND></OR></AND>" +
				"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

		// No values follow, because this template has no placeholders to fill.
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true);

		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");

		params.put("Qry.Limit.Path", C8Constants.getTemplate("____PAR1____?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__", true, user.getUserInfo()));

		List<Pair> queryParms = new ArrayList<Pair>(10);

		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Fmt.Attr.List",  buildValues("Style:Images", "Code","ParentSeason","Active")));
		queryParms.add(new Pair("Fmt.Attr.List", buildValues("Image:Thumbnail", "SmallImage", "Viewable")));
		queryParms.add(new Pair("Fmt.Complete", "Ref"));
	

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Chooses between two fixed templates. With active, usable materials and non-template styles
	 * must also be Active; without it, only usability and template status are tested. The style
	 * branches of both exclude styles whose __Parent__ is the fixed reference.
	 */
	public String getFavoriteStylesOrMaterialsByActive(String tag, C8User user, boolean active, ICustomCallbackSelectors listener, int... limits) {

		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />" +
				"<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" /></AND>" +
				"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
		        "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>" +
				"<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +
				"<Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" /></AND></OR>" +
				"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
		
		String xmlQueryTemplateNoActive = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />" +
				"<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\" /></AND>" +
				"<AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
		        "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>" +
				"<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" /></AND></OR>" +
				"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";		
		
		String xmlQuery = active?C8Constants.getTemplate(xmlQueryTemplate, true):C8Constants.getTemplate(xmlQueryTemplateNoActive, true);

	
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");

		params.put("Qry.Limit.Path", C8Constants.getTemplate("____PAR1____?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__", true, user.getUserInfo()));

		List<Pair> queryParms = new ArrayList<Pair>(10);

		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Fmt.Attr.List",  buildValues("Style:Images", "Code","ParentSeason","Active")));
		queryParms.add(new Pair("Fmt.Attr.List", buildValues("Image:Thumbnail", "SmallImage", "Viewable")));
		queryParms.add(new Pair("Fmt.Complete", "Ref"));
	

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}

	/**
	 * Lists non-template styles. The active template adds Active = true, while the other excludes
	 * styles whose __Parent__ is the fixed reference instead. Results carry image dependencies,
	 * the style and image attribute lists, and Fmt.Complete Ref. The window defaults to 0..1000,
	 * smaller than in the attribute searches.
	 */
	@MODULE_TYPE
	public String getStylesAll(String tag, boolean active, C8User user, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = active?"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				     			  "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
					  			   "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +
					  			     "<Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\" />/>" +
				                  "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\"/></QUERY>":
           "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
    		"<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
                "<Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"false\" />" +
                "<Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>/>" +
              "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\"/></QUERY>";

		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true);
					
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");

		List<Pair> queryParms = new ArrayList<Pair>(10);

		queryParms.add(new Pair("Dep.Path", "Child:Images"));

		final String STYLE_ATTR_LIST =
				"Style:Images;Code;ParentSeason;Active;__Parent__;ActiveColorways";

				queryParms.add(new Pair("Fmt.Attr.List", STYLE_ATTR_LIST));
				queryParms.add(new Pair("Fmt.Attr.List", buildValues("Image:Thumbnail", "SmallImage", "Viewable")));
				queryParms.add(new Pair("Fmt.Complete", "Ref"));

		final int BEGIN = 0;
		final int END = 1000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}

	/**
	 * Returns usable materials whose MasterContainer or MaterialSecurityGroups reference the given value.
	 * @param tag
	 * @param user
	 * @param attrValue URL of the container or security group
	 * @param listener
	 * @param limits begin,end the default is 0,10000
	 * @return
	 */
	public String getMaterialByAttribute(String tag, C8User user, String attrValue, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				"<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />" +
				"<OR><Attribute Id=\"____PAR2____\" Op=\"EQ\" RValue=\"____PAR3____\" /><Attribute Id=\"MaterialSecurityGroups\" Op=\"EQ\" RValue=\"____PAR3____\" /></OR>" +
				"            <Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\"/>\" />" +
				"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
		// Fills Type with Material, the first attribute id with MasterContainer, and both
		// ____PAR3____ slots with attrValue, so a match on either reference is enough.
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, TYPE_MATERIAL, "MasterContainer", attrValue);
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");
		params.put("Fmt.Complete", "Ref");

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		// Material results bring their images and MaterialOriginalSeason as dependencies, and the
		// attribute list adds ProductColors, which the search methods above do not request.
		List<Pair> queryParms = new ArrayList<Pair>(10);
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Dep.Path", "Child:MaterialOriginalSeason"));

		final String MATERIAL_ATTR_LIST =
				"Material:Images;Code;Active;MaterialOriginalSeason;ProductColors";
		queryParms.add(new Pair("Fmt.Attr.List", MATERIAL_ATTR_LIST));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Like getMaterialByAttribute, but the two alternatives are MaterialSecurityGroups and
	 * __Parent__, both filled with attrValue. The Material type is written into the template
	 * rather than filled in.
	 */
	public String getMaterialByAttributeSimplified(String tag, C8User user, String attrValue, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" />" +						
				"<OR><Attribute Id=\"MaterialSecurityGroups\" Op=\"EQ\" RValue=\"____PAR1____\" /><Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"____PAR1____\" /></OR>" +
				"<Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\"/>\" />" +
				"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, attrValue);
		params.put("Qry.XML", xmlQuery);

		params.put("Module", "Search");
		params.put("Fmt.Complete", "Ref");

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		List<Pair> queryParms = new ArrayList<Pair>(10);
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Dep.Path", "Child:MaterialOriginalSeason"));

		final String MATERIAL_ATTR_LIST =
				"Material:Images;Code;Active;MaterialOriginalSeason;ProductColors";
		queryParms.add(new Pair("Fmt.Attr.List", MATERIAL_ATTR_LIST));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Lists every usable material sorted by name, with the same dependencies and attribute lists
	 * as the attribute-based material queries. The window defaults to 0..10000.
	 */
	public String getMaterialAll(String tag, C8User user, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");

		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />" +						
				                  "            <Attribute Id=\"Usable\" Op=\"EQ\" Value=\"true\"/>\" />" +
				                  "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, TYPE_MATERIAL);
		params.put("Qry.XML", xmlQuery);
		params.put("Module", "Search");
		params.put("Fmt.Complete", "Ref");

		final int BEGIN = 0;
		final int END = 10000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		List<Pair> queryParms = new ArrayList<Pair>(10);
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Dep.Path", "Child:MaterialOriginalSeason"));

		final String MATERIAL_ATTR_LIST =
				"Material:Images;Code;Active;MaterialOriginalSeason;ProductColors";
		queryParms.add(new Pair("Fmt.Attr.List", MATERIAL_ATTR_LIST));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Get related colorways from the style. 
	 * attrValue should be the style URL
	 * 
	 * @param tag
	 * @param user
	 * @param attrValue
	 * @param listener
	 * @return
	 */
	public String getStyleColorwayByAttribute(String tag, C8User user, String attrValue, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");
		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />" + "<Attribute Id=\"____PAR2____\" Op=\"EQ\" RValue=\"____PAR3____\" />\" />"
				+ "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
		// Matches colorways whose __Parent__ is the style URL. Only the end limit is set, at
		// 10000, so the server's default begin applies.
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, TYPE_COLORWAY, "__Parent__", attrValue);
		params.put("Qry.XML", xmlQuery);
		params.put("Module", "Search");
		List<Pair> queryParms = new ArrayList<Pair>(10);

		queryParms.add(new Pair("Dep.Path", "Child:Images"));

		// ParentSeason is fetched as a dependency alongside the images, matching the ParentSeason
		// entry in the colorway attribute list.
		queryParms.add(new Pair("Dep.Path", "Child:ParentSeason"));

		queryParms.add(new Pair("Fmt.Attr.List", TYPE_COLORWAY + ":" + buildValues("Images", "Code", "Active", "ParentSeason")));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		params.put("Qry.Limit.End", "" + 10000);
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Get related product colors from the material. 
	 * attrValue should be the material URL
	 * 
	 * @param tag
	 * @param user
	 * @param attrValue
	 * @param listener
	 * @return
	 */
	public String getMaterialProductColorByAttribute(String tag, C8User user, String attrValue, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());

		// To JSON
		params.put("OutputJSON", "2");
		params.put("Operation", "QueryByXML");
		String xmlQueryTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				"<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />" +
				"<Attribute Id=\"____PAR2____\" Op=\"EQ\" RValue=\"____PAR3____\" />\" />" +
				"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
		// ColorMaterial nodes are linked to their material through __Material__, not __Parent__.
		// As with colorways, only the end limit is set.
		String xmlQuery = C8Constants.getTemplate(xmlQueryTemplate, true, TYPE_COLORMATERIAL, "__Material__", attrValue);
		params.put("Qry.XML", xmlQuery);
		params.put("Module", "Search");
		List<Pair> queryParms = new ArrayList<Pair>(10);
		queryParms.add(new Pair("Dep.Path", "Child:Images"));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_COLORMATERIAL + ":" + buildValues("Images", "Code", "Active")));
		queryParms.add(new Pair("Fmt.Attr.List", TYPE_IMAGE + ":" + buildValues("Thumbnail", "SmallImage", "Viewable")));
		params.put("Qry.Limit.End", "" + 10000);
		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParms, null, REQUEST_TOKENS);

		return tag;
	}
	


	/**
	 * Asks the NodeProcessor for nodeCount new node URLs (CreateNodeURL). The listeners in this
	 * class read them from a URLS object holding a URL array in the JSON reply.
	 */
	public String createNodeURL(String tag, C8User user, int nodeCount, ICustomCallbackSelectors listener) {
		// A count of 1 or less throws before any tag is made or request is sent. The callers in
		// this class always ask for 10.
		if (nodeCount <= 1)
			throw new RuntimeException("Wrong counter:" + nodeCount);

		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");

		// Return URL to the node to create
		params.put("Operation", "CreateNodeURL");
		params.put("Count", "" + nodeCount);
		params.put("Fmt.Attr.Info", "ValueOnly");
		params.put("Module", "NodeProcessor");


		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;


	}

	/**
	 * Overload for callers that only want success or failure. On success, listenerCreateUrls
	 * stores the URLs in PersistenceManager and onOpOk receives the response's user data;
	 * otherwise onOpFailed receives an error text.
	 */
	public String createNodeURL(String tag, C8User user, int nodeCount, IOperationResult listener) {
		// listenerCreateUrls is one instance shared by every call on this object. Each call gets
		// its own listener, which hands its reply to listenerCreateUrls with this call's opListener.
		DefaultHttpResponseListener callListener = new DefaultHttpResponseListener() {
			@Override
			public void requestDidFinishWithResponse(C8Response responce) {
				listenerCreateUrls.opListener = listener;
				listenerCreateUrls.requestDidFinishWithResponse(responce);
			}

			@Override
			public void requestDidFailWithError(C8Response responce) {
				listenerCreateUrls.opListener = listener;
				listenerCreateUrls.requestDidFailWithError(responce);
			}
		};

		return createNodeURL(tag, user, nodeCount, callListener);

	}

	/**
	 * Returns complete node by URL.</br>
	 * Usually you need to specify <b>Qry.Limit.Path</b> = URL some times with <b>Qry.Limit.End</b>=5000 or even <b>Qry.Limit.Begin</b>=0
	 * @param tag
	 * @param user
	 * @param xmlQuery
	 * @param listener
	 * @return
	 */
	public String searchNodeByUrl(String tag, C8User user, String[] qryLimitPaths, String xmlQuery, String[] childPathList, String attr[], ICustomCallbackSelectors listener, Pair... pairs) {
		++tagId;

		if (tag == null) {
			tag = "" + tagId;
		}

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");

		params.put("Operation", "QueryByXML");
		// A null xmlQuery becomes an empty QUERY, which leaves it to the limit paths to select the
		// nodes.
		params.put("Qry.XML", xmlQuery != null ? xmlQuery : "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY></QUERY>");

		params.put("Module", "Search");
		
		List<Pair> queryParams = new ArrayList<Pair>(10);
		// The list is built in this order: limit paths, dependency paths, attribute lists, then
		// the caller's extra pairs. Each array entry becomes its own repeated parameter.
		if (qryLimitPaths != null) {
			for (String one : qryLimitPaths) {
				queryParams.add(new Pair("Qry.Limit.Path", one));
			}
		}

		if (childPathList != null) {
			for (String one : childPathList) {
				queryParams.add(new Pair("Dep.Path", one));
			}
		}

		if (attr != null) {
			for (String one : attr) {
				queryParams.add(new Pair("Fmt.Attr.List", one));
			}
		}

		if ((pairs != null) && (pairs.length > 0)) {
			for (Pair one : pairs) {
				queryParams.add(one);
			}

		}

		// An empty list is passed as null, so no extra parameters are added to the request.
		if (queryParams.size() == 0)
			queryParams = null;


		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParams, null, REQUEST_TOKENS);

		return tag;
	}
	

	/**
	 * Appends one Dep.Path pair per path to listPairs, creating the list when it is null, and
	 * returns it so the three make* helpers can be chained. A null nodePaths returns listPairs
	 * unchanged, which may itself be null.
	 */
	public List<Pair> makeChildList(String[] nodePaths, List<Pair> listPairs) {
		if (nodePaths == null)
			return listPairs;

		if (listPairs == null)
			listPairs = new ArrayList<Pair>(10);

		if (nodePaths != null) {
			for (String one : nodePaths) {
				listPairs.add(new Pair("Dep.Path", one));
			}
		}

		return listPairs;
	}

	/**
	 * Same pattern as makeChildList but with Fmt.Attr.List pairs. Each value becomes its own entry
	 * rather than being joined with ';'.
	 */
	public List<Pair> makeAttrList(String[] values, List<Pair> listPairs) {
		if (values == null)
			return listPairs;

		if (listPairs == null)
			listPairs = new ArrayList<Pair>(10);

		if (values != null) {
			for (String one : values) {
				listPairs.add(new Pair("Fmt.Attr.List", one));
			}
		}

		return listPairs;
	}

	/**
	 * Same pattern with Qry.Limit.Path pairs. For example, two paths and a null list give a new
	 * list of two pairs.
	 */
	public List<Pair> makeQueryLimitList(String[] values, List<Pair> listPairs) {
		if (values == null)
			return listPairs;

		if (listPairs == null)
			listPairs = new ArrayList<Pair>(10);

		if (values != null) {
			for (String one : values) {
				listPairs.add(new Pair("Qry.Limit.Path", one));
			}
		}

		return listPairs;

	}

	/**
	 * Fetches the given nodes directly with QueryByURL, sending one Qry.URL pair per URL in the
	 * collection's iteration order. A null or empty collection throws a RuntimeException before
	 * anything is sent.
	 */
	public String searchNodesByUrls(String tag, C8User user, Collection<String> collectionUrls, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		if ((collectionUrls == null) || (collectionUrls.size() == 0)) {
			throw new RuntimeException("searchNodeByUrlByXml. No single URL submitted");
		}

		Iterator<String> iterator = collectionUrls.iterator();

		List<Pair> queryParams = new ArrayList<Pair>(10);

		String url = null;

		while (iterator.hasNext()) {
			url = iterator.next();

			queryParams.add(new Pair("Qry.URL", url));
		}

		Map<String, String> params = getBasicSearchQueryParams(user);
		params.put("Operation", "QueryByURL");

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParams, null, REQUEST_TOKENS);

		return tag;

	}

	/**
	 * Same as searchNodesByUrls, plus one Dep.Path pair per child path, added after all the URLs.
	 */
	public String searchNodesByUrlsAndPaths(String tag, C8User user, Collection<String> collectionUrls, String[] childPathList, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		if ((collectionUrls == null) || (collectionUrls.size() == 0)) {
			throw new RuntimeException("searchNodeByUrlByXml. No single URL submitted");
		}

		Iterator<String> iterator = collectionUrls.iterator();

		List<Pair> queryParams = new ArrayList<Pair>(10);

		String url = null;

		while (iterator.hasNext()) {
			url = iterator.next();

			queryParams.add(new Pair("Qry.URL", url));
		}

		if (childPathList != null) {
			for (String one : childPathList) {
				queryParams.add(new Pair("Dep.Path", one));
			}
		}

		Map<String, String> params = getBasicSearchQueryParams(user);
		params.put("Operation", "QueryByURL");

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParams, null, REQUEST_TOKENS);

		return tag;

	}

	/**
	 * Returns complete node by URL.</br>
	 * Usually you need to specify <b>Qry.Limit.Path</b> = URL some times with <b>Qry.Limit.End</b>=5000 or even <b>Qry.Limit.Begin</b>=0
	 * @param tag
	 * @param user
	 * @param url
	 * @param listener
	 * @return
	 */
	public String searchNodeByUrlByXml(String tag, C8User user, String url, String qryLimitPath, String[] childPathList, String attr[], ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = getBasicSearchQueryParams(user);
		params.put("Operation", "QueryByURL");
		// A single node goes into the map as Qry.URL, and the request uses QueryByURL with that
		// one URL.
		params.put("Qry.URL", url);

		if (qryLimitPath != null)
			params.put("Qry.Limit.Path", qryLimitPath);

		List<Pair> queryParams = new ArrayList<Pair>(10);

		if (childPathList != null) {
			for (String one : childPathList) {
				queryParams.add(new Pair("Dep.Path", one));
			}
		}

		// Unlike searchNodeByUrl, the attributes are joined into one Fmt.Attr.List value, each
		// followed by ';'. For example, {"Style:Code", "Active"} gives "Style:Code;Active;".
		if (attr != null) {
			StringBuffer attrList = new StringBuffer(1024);

			for (String one : attr) {
				attrList.append(one).append(';');
			}
			queryParams.add(new Pair("Fmt.Attr.List", attrList.toString()));
		}

		if (queryParams.size() == 0)
			queryParams = null;

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParams, null, REQUEST_TOKENS);

		return tag;
	}
	
	/**
	 * Returns only the values of an attribute for the nodes matched by the query.<br>
	 * 
	 * @param tag
	 * @param user
	 * @param qryLimitPaths - can be null
	 * @param attrName - name of the atribute where you"re looking at, i.e. Size
	 * @param node - name of the node inside the values where you are taking values from
	 * @param path - path insde you doing the request
	 * @param infoOnly - can be null
	 * @param xmlQuery - the actual XML; an empty query is used when empty
	 * @param listener
	 * @param limits -begin and end, default 0,5000
	 * @return
	 */
	public String searchValuesByXML(String tag, C8User user, String[] qryLimitPaths, String attrName, String node, String path, Boolean infoOnly, String xmlQuery, ICustomCallbackSelectors listener, int... limits) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = getBasicSearchQueryParams(user);
		params.put("Operation", "ValuesByXML");
		
		// Stays null unless limit paths are given; in that case the list is sized to them exactly.
		List<Pair> queryParams = null;

		if (qryLimitPaths != null && qryLimitPaths.length > 0) {
			queryParams = new ArrayList<Pair>(qryLimitPaths.length);
			for (String one : qryLimitPaths) {
				queryParams.add(new Pair("Qry.Limit.Path", one));
			}
		}

		if (attrName != null)
			params.put("Qry.Value.Attr", attrName);

		if (node != null)
			params.put("Qry.Value.Node", node);

		if (path != null)
			params.put("Qry.Value.Path", path);
		
		// Boolean.toString, lowercased, gives "true" or "false". A null infoOnly leaves
		// Ext.File.Info out.
		if (infoOnly != null){
			params.put("Ext.File.Info", infoOnly.toString().toLowerCase());
		}
		
		final int BEGIN = 0;
		final int END = 5000;

		params.put("Qry.Limit.Begin", "" + (((limits != null) && (limits.length > 0)) ? limits[0] : BEGIN));
		params.put("Qry.Limit.End", "" + (((limits != null) && (limits.length > 1)) ? limits[1] : END));

		// TextUtils.isEmpty covers both null and "", so either one falls back to the empty query.
		if(TextUtils.isEmpty(xmlQuery))
		{
			xmlQuery = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY></QUERY>";
		}
		
		Log.d(TAG, "ttttttttttttttt searchValuesByXML xml:"+xmlQuery);
		
		params.put("Qry.XML", xmlQuery);

		VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, queryParams, null, REQUEST_TOKENS);

		return tag;
	}

	/**
	 * Returns the parameters shared by the search requests
	 * @param user
	 * @return
	 */
	public Map<String, String> getBasicSearchQueryParams(C8User user) {
		// A new map on every call, so each caller can add and overwrite entries. Every caller in
		// this class sets Operation afterwards.
		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());
		// To JSON
		params.put("OutputJSON", "2");
		params.put("Module", "Search");

		params.put("Fmt.Attr.Inc", "All");
		params.put("Fmt.Node.Info", "Min");
		params.put("Fmt.Complete", "Count");

		return params;
	}
	
	/**
	 * Builds a URL that fetches imageUrl through the Publisher GetDirect operation. The session
	 * token goes under SessionURL when VolleyHttpClient has no SSO session, and under
	 * SecurityTokenURL when it has one.
	 */
	public static String buildFullImageUrl(C8User user, String imageUrl) {
		Map<String, String> params = new HashMap<String, String>(5);

		if(VolleyHttpClient.getSsoSession()==null)
		{
			// Authentication
			params.put("SessionURL", user.getSessionToken());
		}
		else
		{
			params.put("SecurityTokenURL", user.getSessionToken());
		}
		
		params.put("Module", "Publisher");
		params.put("Operation", "GetDirect");

		params.put("URL", imageUrl);

		return VolleyHttpClient.buildGetUrl(user.getServerURL(), params, null, REQUEST_TOKENS);
	}
	
	/**
	 * Wraps url for Glide with a Cookie header holding the SSO cookie from VolleyHttpClient, so
	 * image loads go out with that cookie.
	 */
	public static GlideUrl getSsoGlideUrl(String url)
	{
		String ssoCookie = VolleyHttpClient.getSsoCookie();
		
		LazyHeaders.Builder urlBuilder = new  LazyHeaders.Builder().addHeader("Cookie",ssoCookie);
		
		return new GlideUrl(url,urlBuilder.build());
	}
	
	/**
	 * Adds the license path tokens, rather than REQUEST_TOKENS, to a relative URL.
	 */
	public static String buildLicenseUrl(String urlRelative)
	{
		return VolleyHttpClient.getUrlWithTokens(urlRelative, REQUEST_TOKENS_LICENSE);
	}
	
	/**
	 * Returns the server URL of the user; opens the login screen when the server URL or session is missing.
	 */
	public static String getServerUrlOrLogin(C8User user)
	{
		// Returns null without opening anything when the user or the VolleyHttpClient context is
		// null.
		if(user==null)
		{
			Log.e(TAG, "!!!!!!!!!!!Error getServerUrlOrLogin. C8User use is null");
			return null;
		}
		
		Context context = VolleyHttpClient.getContext();
		
		if(context==null)
		{
			Log.e(TAG, "!!!!!!!!!!!Error getServerUrlOrLogin. VolleyHttpClient.getContext is null");
			return null;
		}
		
		// The result stays "" when the server URL is empty. It becomes the server URL both in the
		// normal case and when only the session token is missing; in the latter case the login
		// screen is opened as well.
		String id = "";
		
		try {
			String message = null;

			if (user == null) {
				Log.e(TAG, "getServerUrlOrLogin c8user is null");
				message = context.getString(R.string.C8_WEBSERVICE_ERROR_NO_CURRENT_USER);
			} else if (TextUtils.isEmpty(user.getServerURL())) {
				Log.e(TAG, "getServerUrlOrLogin c8user.getServerURL() is empty");
				message = context.getString(R.string.C8_WEBSERVICE_ERROR_EMPTY_INPUT);
			} else if (TextUtils.isEmpty(user.getSessionToken())) {
				Log.e(TAG, "getServerUrlOrLogin c8user.getSessionToken() is empty");
				id = user.getServerURL();
				message = context.getString(R.string.C8_WEBSERVICE_ERROR_EMPTY_SESSION);
			} else {
				id = user.getServerURL();
				Log.i(TAG, "getServerUrlOrLogin serverUrl:" + id);
			}

			if (!TextUtils.isEmpty(message)) {
				// Starts the login activity from the application context with its task stack
				// cleared, carrying the message to show as a toast.
				C8Util.openActivityClearTasksFromAppContext(context,VolleyHttpClient.getLoginKlass(), C8Util.getBundleShowToast(message));
			}
		} catch (Throwable e) {
			// Any failure while choosing the message or opening the login screen is logged, and
			// the id reached so far is returned.
			Log.e(TAG, "!!!!!!!!!!!!Error getServerUrlOrLogin", e);
		}

		return id;
	}
	
	/**
	 * Concatenates the server URL from getServerUrlOrLogin, imageUrl and '&', then adds the
	 * session token under the same key as buildFullImageUrl would choose. imageUrl is appended as
	 * given rather than passed through buildGetUrl, and the first call can open the login screen
	 * as a side effect.
	 */
	public static String buildFullImageUrlByURL(C8User user, String imageUrl) {
		final String prefix = getServerUrlOrLogin(user);
		final String pattern = "&";
		
		StringBuilder builder = new StringBuilder(prefix+imageUrl+pattern);
		
		if(VolleyHttpClient.getSsoSession()==null)
		{
			// Authentication
			VolleyHttpClient.addKeyValue(builder,"SessionURL", user.getSessionToken());
		}
		else
		{
			VolleyHttpClient.addKeyValue(builder,"SecurityTokenURL", user.getSessionToken());
		}
		String result = builder.toString();
		
		// The session token is left out of the log
		Log.d(TAG, "Full URL Image URL:"+prefix+imageUrl);
		
		return result;
		
	}
	
	/**
	 * Same GetDirect URL as buildFullImageUrl, but with no session parameter and with OutputJSON
	 * set to 1.
	 */
	public static String buildFullImageUrlNoSession(C8User user, String imageUrl) {
		Map<String, String> params = new HashMap<String, String>(5);
		params.put("Module", "Publisher");
		params.put("Operation", "GetDirect");
		params.put("URL", imageUrl);
		params.put("OutputJSON", "1");
		
		return VolleyHttpClient.buildGetUrl(user.getServerURL(), params, null, REQUEST_TOKENS);
	}
	
	/**
	 * Returns the server URL with REQUEST_TOKENS added. It goes through getServerUrlOrLogin, so it
	 * can open the login screen and can receive null or "" as its base.
	 */
	public static String getServerFullUrlPath(C8User user)
	{
		return VolleyHttpClient.getUrlWithTokens(getServerUrlOrLogin(user),REQUEST_TOKENS);
	}

	/**
	 * Joins the non-empty trimmed values with ';'
	 * @param array
	 * @return
	 */
	public static String buildValues(String... array) {
		final StringBuilder attrList = new StringBuilder(256);

		 // A null or empty array gives "".
		 if(array!=null && array.length>0)
		 {
		  for(int i=0; i<array.length; ++i)
		  {
		   // Elements must not be null, because trim runs before the try block.
		   String value = array[i].trim();
		   if(value.length()>0)
		   {
		    try
		    {
		     attrList.append(value);
		     // Whether a separator is added depends on the array position, not on the values after
		     // it: a ';' follows every non-empty value except the last element. For example,
		     // ("Image:Thumbnail", " SmallImage ", "Viewable") gives
		     // "Image:Thumbnail;SmallImage;Viewable".
		     if(i<array.length-1)
		     {
		      attrList.append(";");
		     }
		    }
		    catch(Throwable t)
		    {
		     t.printStackTrace();
		    }
		   }

		  }
		 }
		 return attrList.toString();
		}
	

	/**
	 * Makes a new favorite node referencing favoriteUrl. When no node URL is cached, new node URLs are requested first.<br>
	 * 
	 * @param tag
	 * @param user current user
	 * @param favoriteUrl node to mark as favorite
	 * @param listener
	 * @return
	 */
	public String doFavorite(final String tag, final C8User user, final String favoriteUrl, final IOperationResult listener) {
		++tagId;

		// The tag returned to the caller; a null tag becomes the counter value.
		String useTag = tag != null ? tag : ("" + tagId);

		// Takes one URL from the PersistenceManager cache. A null result means no URL is cached,
		// so a batch must be fetched first.
		final String nodeUrl = PersistenceManager.getInstance().getNextUrl();

		if (nodeUrl != null) {
			makeFavoriteUrl(tag, user, favoriteUrl, nodeUrl, listener);

		} else {

			// Runs when the batch request completes: it stores the returned URLs, takes one from
			// the cache and continues with makeFavoriteUrl. Any failure is reported to listener
			// instead.
			final DefaultHttpResponseListener getUrlsListener = new DefaultHttpResponseListener() {

				@Override
				public void requestDidFailWithError(C8Response responce) {
					// On a transport failure, the server's error text is preferred, then the
					// localized unknown-error string. The fixed English text is used only when
					// there is no response object.
					if (listener != null) {
						listener.onOpFailed((responce != null) ? (responce.getErrorString()!=null ? responce.getErrorString():VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN))
								: "Make favorite node failed. Uknown Reason");
					}

				}

				@Override
				public void requestDidFinishWithResponse(C8Response responce) {
					Log.d(TAG, "Got next 10 URLs");

					// A reply that reports no success ends the flow here, choosing the error text
					// in the same order.
					if ((!responce.isSuccessed()) && (listener != null)) {
						listener.onOpFailed((responce.getErrorString() != null) ?  (responce.getErrorString()!=null ? responce.getErrorString():VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Failed to get new URL's");

						return;
					}

					try {

						JSONObject rootJo = responce.getJsonObject();

						// The reply must contain a URLS object with a URL array. A missing key
						// throws a JSONException, which the catch below reports through onOpFailed
						// with its message.
						JSONArray urls = rootJo.getJSONObject("URLS").getJSONArray("URL");

						if ((urls != null) && (urls.length() > 0)) {
							// A LinkedHashSet keeps the server's order and drops repeated URLs
							// before they are saved.
							Set<String> links = new LinkedHashSet<String>(urls.length());

							for (int index = 0; index < urls.length(); ++index) {
								links.add(urls.getString(index));
							}

							// Save URL's

							PersistenceManager.getInstance().saveNextUrls(links);

							String nextNodeURL = PersistenceManager.getInstance().getNextUrl();
							
							// If the read right after saving returns null, a second read is tried.
							if (nextNodeURL == null) {
								nextNodeURL = PersistenceManager.getInstance().getNextUrl();
							}

							makeFavoriteUrl(tag, user, favoriteUrl, nextNodeURL, listener);
						} else {
							if (listener != null) {
								listener.onOpFailed("Failed to get URLS");
							}
						}

					}

					catch (Throwable t) {
						Log.e(TAG, "Failed get URLS", t);
						if (listener != null) {
							listener.onOpFailed(t.getMessage());
						}
					}

				}
			};

			// Fetches ten URLs per batch, so later creations can use the cache without another
			// request. This request is tagged with the class TAG.
			createNodeURL(TAG, user, 10, getUrlsListener);

		}

		return useTag;

	}

	/**
	 * Make new comment and appends it to the style. When no node URL is cached, new node URLs are requested first.<br>
	 * 
	 * @param listener
	 * @param comment new comment
	 * @param user current user
	 * @param dataSheetUrl node the comment is appended to
	 * @return
	 */
	public String makeComment(final String tag, final C8User user, final String comment, final String dataSheetUrl, final IOperationResult listener) {

		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);

		// Same cache-then-fetch flow as in doFavorite, ending in makeCommentUrl instead of
		// makeFavoriteUrl.
		final String nodeUrl = PersistenceManager.getInstance().getNextUrl();

		if (nodeUrl != null) {
			makeCommentUrl(tag, user, nodeUrl, comment, dataSheetUrl, listener);

		} else {

			final DefaultHttpResponseListener getUrlsListener = new DefaultHttpResponseListener() {

				@Override
				public void requestDidFailWithError(C8Response responce) {
					if (listener != null) {
						listener.onOpFailed((responce != null) ?  (responce.getErrorString()!=null ? responce.getErrorString():VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Make comment failed.Uknown Reason");
					}

				}

				@Override
				public void requestDidFinishWithResponse(C8Response responce) {
					Log.d(TAG, "Got next 10 URLs");

					if ((!responce.isSuccessed()) && (listener != null)) {
						listener.onOpFailed((responce.getErrorString() != null) ?  (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Failed to get new URL's");
						return;
					}

					try {

						JSONObject rootJo = responce.getJsonObject();

						JSONArray urls = rootJo.getJSONObject("URLS").getJSONArray("URL");

						if ((urls != null) && (urls.length() > 0)) {
							Set<String> links = new LinkedHashSet<String>(urls.length());

							for (int index = 0; index < urls.length(); ++index) {
								links.add(urls.getString(index));
							}

							// Save URL's

							PersistenceManager.getInstance().saveNextUrls(links);

							String nextNodeURL = PersistenceManager.getInstance().getNextUrl();

							if (nextNodeURL == null) {
								nextNodeURL = PersistenceManager.getInstance().getNextUrl();
							}

							makeCommentUrl(tag, user, nextNodeURL, comment, dataSheetUrl, listener);
						} else {
							if (listener != null) {
								listener.onOpFailed("Failed to get URLS");
							}
						}

					}

					catch (Throwable t) {
						Log.e(TAG, "Failed get URLS", t);
						if (listener != null) {
							listener.onOpFailed(t.getMessage());
						}
					}

				}
			};

			createNodeURL(TAG, user, 10, getUrlsListener);

		}

		return useTag;

	}

	/**
	 * Creates the Favorite node at nodeUrl pointing at favoriteUrl and appends it to the user's favorites.<br>
	 * 
	 * @param tag
	 * @param user - current user
	 * @param favoriteUrl - node to mark as favorite
	 * @param nodeUrl - URL of the new favorite node
	 * @param listener
	 * @return
	 */
	public String makeFavoriteUrl(final String tag, final C8User user, final String favoriteUrl, final String nodeUrl, final IOperationResult listener) {
		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);
		Log.d(TAG, "Make favorite. Node:" + nodeUrl +" Use node:"+favoriteUrl);
		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());
		// Return JSON
		params.put("OutputJSON", "2");

		params.put("Module", "NodeProcessor");
		params.put("Report", "false");

		params.put("Fmt.AC.Rights", "Current");
		params.put("Fmt.Attr.Info", "ValueOnly");

		params.put("Operation", "Execute");
		params.put("ReturnNodes", "true");



		final String par1 = "____PAR1____";
		final String par2 = "____PAR2____";
		final String par3 = "____PAR3____";


		/*
		 * ____PAR1____ is the new favorite node URL, ____PAR2____ the favorite item and ____PAR3____ the user preferences node
		 */
		String changeNode = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				"<NODES_OPERATIONS>" +
				"<CreateNode URL=\"" + par1 + "\" Type=\"Favorite\" Name=\"MyFavorite" + par1 + "\">" +
				"<ChangeAttribute Id=\"__FavoriteItem__\" Type=\"ref\" Value=\"" + par2 + "\" />" +
				"</CreateNode>" +
				"<ChangeNode URL=\"" + par3 + "\">" +
				"<ChangeAttribute Id=\"Favorites\" Type=\"refvector\" ValueOp=\"Append\">" +
				"<ref>" + par1 + "</ref>" +
				"</ChangeAttribute>" +
				"</ChangeNode>" +
				"<ValidateNode URL=\"" + par1 + "\" WithAttributes=\"true\" />" +
				"<FlushChanges/></NODES_OPERATIONS>";

		// Values fill the placeholders in order. ____PAR1____ occurs four times (the new URL, the
		// name suffix, the ref and ValidateNode), so the node is created, appended and validated
		// under one URL, and its Name becomes "MyFavorite" followed by that URL.
		changeNode = C8Constants.getTemplate(changeNode, true, nodeUrl, favoriteUrl, user.getUserPreferncesUrl());

		params.put("UpdatedNodes", changeNode);


		// The inline listener turns the reply into onOpOk(response) on success, and otherwise into
		// onOpFailed with the server's error text, the localized unknown-error string or a fixed
		// message. With a null listener the reply is ignored.
		VolleyHttpClient.getInstance().send(1, useTag, user.getServerURL(), new DefaultHttpResponseListener() {
			@Override
			public void requestDidFinishWithResponse(C8Response responce) {
				if (listener != null) {
					if (responce.isSuccessed()) {
						listener.onOpOk(responce);
					} else {
						listener.onOpFailed((responce != null) ?  (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Favorite Request Failed");
					}
				}

			}

			@Override
			public void requestDidFailWithError(C8Response responce) {
				if (listener != null) {
					listener.onOpFailed((responce != null) ?  (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Favorite Request Failed");
				}


			}

		}, params, null, null, REQUEST_TOKENS);

		return useTag;
	}

	/**
	 * Creates the Comment node at nodeUrl and appends it to the Comments of dataSheetUrl.<br>
	 * 
	 * @param listener
	 * @param nodeUrl - URL of the new comment node
	 * @param dataSheetUrl - node the comment is appended to
	 * @param user - current user
	 * @param comment - new comment
	 * @return
	 */
	public String makeCommentUrl(final String tag, final C8User user, final String nodeUrl, final String comment, final String dataSheetUrl, final IOperationResult listener) {
		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);
		Log.d(TAG, "Make new comment. Node:" + nodeUrl + " Author ID:" + user.getUserNodeId() + " Comment:"+comment);
		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());
		// Return JSON
		params.put("OutputJSON", "2");

		params.put("Module", "NodeProcessor");
		params.put("Report", "false");

		params.put("Fmt.AC.Rights", "Current");
		params.put("Fmt.Attr.Info", "ValueOnly");

		params.put("Operation", "Execute");
		params.put("ReturnNodes", "true");



		/*
		 * ____PAR1____ is the comment node URL, ____PAR2____ the author node, ____PAR3____ the comment text and ____PAR4____ the node receiving the comment
		 */
		String changeNode = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				"<NODES_OPERATIONS>" +
				"<CreateNode URL=\"____PAR1____\" Type=\"Comment\">" +
				"<ChangeAttribute Id=\"Author\" Type=\"ref\" Value=\"____PAR2____\" />" +
				"<ChangeAttribute Id=\"Comment\" Type=\"string\" Value=\"____PAR3____\" />" +
				"</CreateNode>" +
				"<ChangeNode URL=\"____PAR4____\">" +
				"<ChangeAttribute Id=\"Comments\" Type=\"refvector\" ValueOp=\"Append\">" +
				"<ref>____PAR1____</ref>" +
				"</ChangeAttribute>" +
				"</ChangeNode>" +
				"<ValidateNode URL=\"____PAR1____\" WithAttributes=\"true\" />" +
				"<FlushChanges/></NODES_OPERATIONS>";

		// Fills the comment node URL, the author from user.getUserNodeId(), the comment text and
		// the target node, in that order; the order must match the template's numbering.
		changeNode = C8Constants.getTemplate(changeNode, true, nodeUrl, user.getUserNodeId(), comment, dataSheetUrl);

		params.put("UpdatedNodes", changeNode);

		VolleyHttpClient.getInstance().send(1, useTag, user.getServerURL(), new DefaultHttpResponseListener() {
			@Override
			public void requestDidFinishWithResponse(C8Response responce) {
				if (listener != null) {
					if (responce.isSuccessed()) {
						listener.onOpOk(responce);
					} else {
						listener.onOpFailed((responce != null) ?  (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "New comment Request Failed");
					}
				}



			}

			@Override
			public void requestDidFailWithError(C8Response responce) {
				if (listener != null) {
					listener.onOpFailed((responce != null) ? (responce.getErrorString()!=null ? responce.getErrorString():VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Make comment URL Request Failed");
				}


			}

		}, params, null, null, REQUEST_TOKENS);

		return useTag;



	}

	/**
	 * Creates a node of nodeType and appends it to attribute attrId of changeNodeUrl. When no node URL is cached, new node URLs are requested first.<br>
	 * 
	 * @param listener
	 * @param nodeType type of the node to create
	 * @param changeNodeUrl node receiving the new node
	 * @param attrId attribute of changeNodeUrl the new node is appended to
	 * @param user current user
	 * @return
	 */
	public String makeNodeUrl(final String tag, final C8User user, final String nodeType, final String changeNodeUrl, final String attrId, final IOperationResult listener) {

		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);

		// This six-argument form only supplies a node URL, taken from the cache or from a fresh
		// batch of 10, and then calls the seven-argument overload with it.
		final String url = PersistenceManager.getInstance().getNextUrl();

		if (url != null) {
			makeNodeUrl(tag, user, url, nodeType, changeNodeUrl, attrId, listener);

		} else {

			DefaultHttpResponseListener getUrlsListener = new DefaultHttpResponseListener() {

				@Override
				public void requestDidFailWithError(C8Response responce) {
					if (listener != null) {
						listener.onOpFailed((responce != null) ? (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)): "Create URL failed.Uknown Reason");
					}

				}

				@Override
				public void requestDidFinishWithResponse(C8Response responce) {
					Log.d(TAG, "Got next 10 URLs");

					if ((!responce.isSuccessed()) && (listener != null)) {
						listener.onOpFailed((responce.getErrorString() != null) ? (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Failed to get new URL's");
						return;
					}

					try {

						JSONObject rootJo = responce.getJsonObject();
						JSONArray urls = rootJo.getJSONObject("URLS").getJSONArray("URL");

						if ((urls != null) && (urls.length() > 0)) {
							Set<String> links = new LinkedHashSet<String>(urls.length());

							for (int index = 0; index < urls.length(); ++index) {
								links.add(urls.getString(index));
							}

							// Save URL's

							PersistenceManager.getInstance().saveNextUrls(links);

							String nextNodeURL = PersistenceManager.getInstance().getNextUrl();

							if (nextNodeURL == null) {
								nextNodeURL = PersistenceManager.getInstance().getNextUrl();
							}

							makeNodeUrl(tag, user, nextNodeURL, nodeType, changeNodeUrl, attrId, listener);
						} else {
							if (listener != null) {
								listener.onOpFailed("Failed to get URLS");
							}
						}

					}

					catch (Throwable t) {
						Log.e(TAG, "Failed get URLS", t);
						if (listener != null) {
							listener.onOpFailed(t.getMessage());
						}
					}

				}
			};

			createNodeURL(TAG, user, 10, getUrlsListener);

		}

		return useTag;



	}

	/**
	 * Creates a node of nodeType at createNodePrefix and appends it to attribute attrId of changeNodeUrl.<br>
	 * 
	 * @param listener
	 * @param createNodePrefix URL of the new node
	 * @param nodeType type of the new node
	 * @param changeNodeUrl node receiving the new node
	 * @param attrId attribute of changeNodeUrl the new node is appended to
	 * @param user current user
	 * @return
	 */
	public String makeNodeUrl(final String tag, final C8User user, final String createNodePrefix, final String nodeType, final String changeNodeUrl, final String attrId, final IOperationResult listener) {
		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);
		Log.d(TAG, "Make node:" + createNodePrefix + " Author ID:" + user.getUserNodeId() + " createNodeUrl:" + createNodePrefix + " nodeType:" + nodeType + " changeNodeUrl:" + changeNodeUrl + " Attribute ID:" + attrId);
		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());
		// Return JSON
		params.put("OutputJSON", "2");

		params.put("Module", "NodeProcessor");



		params.put("Fmt.AC.Rights", "Current");
		params.put("Fmt.Attr.Info", "ValueOnly");

		params.put("Operation", "Execute");
		params.put("ReturnNodes", "true");




		// The created node gets no attributes of its own: it is typed, appended to attribute
		// attrId of changeNodeUrl with a refvector Append, and validated.
		String changeNode = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				"<NODES_OPERATIONS>" +
				"<CreateNode URL=\"____PAR1____\" Type=\"____PAR2____\"/>" +
				"<ChangeNode URL=\"____PAR3____\">" +
				"<ChangeAttribute Id=\"____PAR4____\" Type=\"refvector\" ValueOp=\"Append\">" +
				"<ref>____PAR1____</ref>" +
				"</ChangeAttribute>" +
				"</ChangeNode>" +
				"<ValidateNode URL=\"____PAR1____\" WithAttributes=\"true\" />" +
				"<FlushChanges/></NODES_OPERATIONS>";

		// Placeholders are filled in order: new URL, node type, target node, attribute id.
		changeNode = C8Constants.getTemplate(changeNode, true, createNodePrefix, nodeType, changeNodeUrl, attrId);

		params.put("UpdatedNodes", changeNode);



		VolleyHttpClient.getInstance().send(1, useTag, user.getServerURL(), new DefaultHttpResponseListener() {
			@Override
			public void requestDidFinishWithResponse(C8Response responce) {
				if (listener != null) {
					if (responce.isSuccessed()) {
						listener.onOpOk(responce);
					} else {
						listener.onOpFailed((responce != null) ? (responce.getErrorString()!=null ? responce.getErrorString(): VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "New comment Request Failed");
					}
				}


			}

			@Override
			public void requestDidFailWithError(C8Response responce) {
				if (listener != null) {
					listener.onOpFailed((responce != null) ?  (responce.getErrorString()!=null ? responce.getErrorString(): VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "makeNodeUrl Request Failed");
				}


			}

		}, params, null, null, REQUEST_TOKENS);

		return useTag;


	}

	/**
	 * Deletes the favorite node.<br>
	 * 
	 * @param tag
	 * @param user - current user
	 * @param favoriteUrl - favorite node to delete
	 * @param listener
	 * @return
	 */
	public String deleteFavoriteUrl(final String tag, final C8User user, final String favoriteUrl, final IOperationResult listener) {
		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);
		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication
		params.put("SessionURL", user.getSessionToken());
		// Return JSON
		params.put("OutputJSON", "2");

		params.put("Module", "NodeProcessor");
		params.put("Report", "false");

		params.put("Fmt.Attr.Info", "ValueOnly");

		params.put("Operation", "Execute");
		params.put("ReturnNodes", "true");


		// A single DeleteNode, flushed in the same document, so the deletion is committed by this
		// one request.
		String changeNode = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
				"<NODES_OPERATIONS>" +
				"<DeleteNode URL=\"____PAR1____\" NoReflect=\"false\" />" +
				"<FlushChanges/></NODES_OPERATIONS>", true, favoriteUrl);

		params.put("UpdatedNodes", changeNode);


		// Handles the reply the same way as makeFavoriteUrl, passing onOpOk the response or
		// onOpFailed an error text.
		VolleyHttpClient.getInstance().send(1, useTag, user.getServerURL(), new DefaultHttpResponseListener() {
			@Override
			public void requestDidFinishWithResponse(C8Response responce) {
				if (listener != null) {
					if (responce.isSuccessed()) {
						listener.onOpOk(responce);
					} else {
						listener.onOpFailed((responce != null) ? (responce.getErrorString()!=null ? responce.getErrorString() : VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN) ): "Delete Favorite Request Failed");
					}
				}


			}

			@Override
			public void requestDidFailWithError(C8Response responce) {
				if (listener != null) {
					listener.onOpFailed((responce != null) ?  (responce.getErrorString()!=null ? responce.getErrorString(): VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Delete Favorite Request Failed");
				}


			}

		}, params, null, null, C8WebService.REQUEST_TOKENS);

		return useTag;

	}
	

	/**
	 * Appends an image to the Images of div and sets the aspect ratio and SVG content of svgUrl.
	 */
	public String changeSvg(String tag, C8User user, String div, String svgUrl, String aspectRatio, String content, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication

		params.put("SessionURL", user.getSessionToken());


		params.put("Fmt.AC.Rights", "Current");
		params.put("Fmt.Attr.Info", "Mid");

		params.put("ReturnNodes", "true");

		params.put("Module", "NodeProcessor");

		params.put("Operation", "Execute");
		// Return To JSON
		params.put("OutputJSON", "2");

		// divNode and svgNode are each serialized with toXml and concatenated, div first, into one
		// NODES_OPERATIONS document that ends in FlushChanges.
		C8ChangeNode divNode = new C8ChangeNode(div);
		divNode.addNode(new C8ChangeNodeAttributeValueOp("Images", "reflist", "Append"));

		C8ChangeNode svgNode = new C8ChangeNode(svgUrl);
		svgNode.addNode(new C8ChangeNodeAttribute("AspectRatio", "float", aspectRatio));

		// The content is escaped with C8Util.escapeXMLChars because it is placed inside the XML
		// document sent as UpdatedNodes.
		String encodedContent = C8Util.escapeXMLChars(content);
		Log.d(TAG, "Encoded SVG=\r\n" + encodedContent);
		svgNode.addNode(new C8ChangeNodeAttribute("Content", "string", encodedContent));

		String updatedNodes = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____<FlushChanges/></NODES_OPERATIONS>", true, divNode.toXml() + svgNode.toXml());

		// A failure while sending is only logged. The tag is returned anyway, and the listener may
		// never hear back.
		try {
			params.put("UpdatedNodes", updatedNodes);

			Log.d(TAG, "xml=\r\n" + updatedNodes);
			VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		} catch (Throwable t) {
			Log.e(TAG, "changeSvg", t);
		}


		return tag;
	}


	/**
	 * Concatenates the XML of each change node in list order and sends them as one flushed Execute
	 * through changeNodeOp. An empty list sends only FlushChanges.
	 */
	public String changeNode(String tag, C8User user, List<C8ChangeNode> list, ICustomCallbackSelectors listener)
	{
		StringBuilder builder = new StringBuilder(1024);

		for (C8ChangeNode one : list) {
			builder.append(one.toXml());
		}

		return changeNodeOp(tag, user, builder.toString(), listener);
	}
	
	/**
	 * Pairs list.get(i) with urlList.get(i) for every index of list and serializes each pair with
	 * toLongXmlWithVerify. urlList needs at least as many entries as list, or get throws.
	 */
	public String changeNodeLong(String tag, C8User user, List<String> urlList, List<C8ChangeNode> list, ICustomCallbackSelectors listener)
	{
		StringBuilder builder = new StringBuilder(1024);
		
		final int max = list.size();
		
		for (int index = 0;index<max;++index)
		{
			 String url = urlList.get(index);
			 
			 C8ChangeNode one = list.get(index);
			
			builder.append(one.toLongXmlWithVerify(url));
			
		}
		
		
		return changeNodeOp(tag, user, builder.toString(), listener);
	}
	
	

	/**
	 * Used for modifying a node. All attributes modified will be flushed.
	 * 
	 * @param user
	 * @param tag
	 * @param listener
	 * @param updatedNodes - valid XML containing the modified attributes example: 
	 *            <ChangeNode URL="centric:C9d54a">
	 *            <ChangeAttribute Id="Name" Type="string" Value="P1-Cotton Jersey"/>
	 *            <ChangeAttribute Id="Country" Type="ref" Value="centric:C6F79"/>
	 *            </ChangeNode>
	 *            <ValidateNode URL="centric:C9d54a" WithAttributes="true"/>
	 * @return
	 */
	public String changeNodeOp(String tag, C8User user, String updatedNodes, ICustomCallbackSelectors listener)
	{
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		// Authentication

		params.put("SessionURL", user.getSessionToken());


		params.put("Fmt.AC.Rights", "Current");
		params.put("Fmt.Attr.Info", "Mid");

		params.put("ReturnNodes", "true");

		params.put("Module", "NodeProcessor");

		params.put("Operation", "Execute");
		// Return To JSON
		params.put("OutputJSON", "2");

		// The caller's fragment is placed between NODES_OPERATIONS tags with one FlushChanges
		// after it, so callers pass only the node elements, as in the example above.
		updatedNodes = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____<FlushChanges/></NODES_OPERATIONS>", true, updatedNodes);

		// Send failures are logged rather than rethrown, and the tag is returned either way.
		try {
			params.put("UpdatedNodes", updatedNodes);

			Log.d(TAG, "xml=\r\n" + updatedNodes);
			VolleyHttpClient.getInstance().send(1, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		} catch (Throwable t) {
			Log.e(TAG, "changeNode", t);
		}


		return tag;

	}
	
	/**
	 * Used for modifying a node. All attributes modified will be flushed.
	 * Every match of tagForUrl in xml is replaced by a new node URL, which is also set as the listener's user data.
	 * 
	 * @param user
	 * @param xml
	 * @param tag
	 * @param tagForUrl
	 * @param listener
	 * @return
	 */
	public String changeNodeOpWithNewUrl(String tag, final C8User user, final String xml, final String tagForUrl, final ICustomCallbackSelectors listener)
	{
		
		++tagId;

		String useTag = tag != null ? tag : ("" + tagId);

		final String nextUrl = PersistenceManager.getInstance().getNextUrl();

		if (nextUrl != null) {

			 RequestInfoString  data = new  RequestInfoString();
			 data.infoString = nextUrl;
			 
			 // This path needs a non-null listener, because its user data is set before anything
			 // is sent. The listener can then read the new URL from the RequestInfoString.
			 listener.setUserData(data);
			 
		    	
			 // replaceAll treats tagForUrl as a regular expression and nextUrl as a replacement
			 // string, so characters such as '$' or '\' in them are not taken literally.
			 String updatedNodes = xml.replaceAll(tagForUrl,nextUrl);
			
		    changeNodeOp(tag, user, updatedNodes, listener);


		} else {

			// When the cache is empty, a batch of 10 URLs is fetched first. Every failure on this
			// path is forwarded to listener.requestDidFailWithError with the batch response.
			DefaultHttpResponseListener getUrlsListener = new DefaultHttpResponseListener() {

				@Override
				public void requestDidFailWithError(C8Response responce) {
					if (listener != null) {
						listener.requestDidFailWithError(responce);
					}


				}

				@Override
				public void requestDidFinishWithResponse(C8Response responce) {
					Log.d(TAG, "Got next 10 URLs");

					if ((!responce.isSuccessed()) && (listener != null)) {
						listener.requestDidFailWithError(responce);
						return;
					}

					try {

						JSONObject rootJo = responce.getJsonObject();
						JSONArray urls = rootJo.getJSONObject("URLS").getJSONArray("URL");

						if ((urls != null) && (urls.length() > 0)) {
							Set<String> links = new LinkedHashSet<String>(urls.length());

							for (int index = 0; index < urls.length(); ++index) {
								links.add(urls.getString(index));
							}

							// Save URL's

							PersistenceManager.getInstance().saveNextUrls(links);

							String nextNodeURL = PersistenceManager.getInstance().getNextUrl();

							if (nextNodeURL == null) {
								nextNodeURL = PersistenceManager.getInstance().getNextUrl();
							}	
							
							 RequestInfoString  data = new  RequestInfoString();
							 data.infoString = nextNodeURL;
							 
							 listener.setUserData(data);
							
							 String updatedNodes = xml.replaceAll(tagForUrl,nextNodeURL);
							
							changeNodeOp(tag, user, updatedNodes, listener);
							
						} else {
							if (listener != null) {
								listener.requestDidFailWithError(responce);
							}
						}

					}

					catch (Throwable t) {
						Log.e(TAG, "Failed get URLS", t);
						if (listener != null) {
							listener.requestDidFailWithError(responce);
						}
					}

				}
			};
			
		    // The batch request is tagged with the class TAG, so stopping useTag does not cancel
		    // it.
		    createNodeURL(TAG, user, 10, getUrlsListener);

		}

		return useTag;
	}

	/**
	 * Stops outstanding requests with that TAG.
	 * @param tag
	 */
	public void stopRequests(String tag) {
		// Pass the tags returned by the request methods; a caller-supplied tag is returned
		// unchanged, so it works here too.
		VolleyHttpClient.getInstance().stopRequests(tag);

		Log.d(TAG, "stopped all outstanding requests with TAG:" + tag);
	}

	/**
	 * Sends a request to the server URL plus "/WebAccess/Generated/" plus urlPath, with only the
	 * session token as a parameter and no request tokens. For example, urlPath "x.js" targets
	 * serverURL + "/WebAccess/Generated/x.js".
	 */
	public String getPrefixUrl(String tag, C8User user, String urlPath, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());

		VolleyHttpClient.getInstance().send(0, tag, user.getServerURL() + "/WebAccess/Generated/" + urlPath, listener, params, null, null, null);

		return tag;

	}
	
	
	

	/**
	 * Requests the localized entries for the given language code.
	 * @param tag
	 * @param user
	 * @param languageCode
	 * @param listener
	 * @return
	 */
	@MODULE_TYPE
	public String getLocalization(String tag, C8User user, String languageCode, ICustomCallbackSelectors listener) {
		// Unlike getProductVersion, it sets no OutputJSON, so the reply format is left to the
		// server.
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());
		params.put("Module", "SiteAdmin");
		params.put("Operation", "GetLocalization");
		params.put("ResolveParameterization", "true");
		params.put("LanguageCode", languageCode);

		VolleyHttpClient.getInstance().send(0, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;

	}

	/**
	 * Requests the server product version.
	 * @param tag
	 * @param user
	 * @param listener
	 * @return
	 */
	@MODULE_TYPE
	public String getProductVersion(String tag, C8User user, ICustomCallbackSelectors listener) {
		++tagId;

		if (tag == null)
			tag = "" + tagId;

		Map<String, String> params = new HashMap<String, String>(10);

		params.put("SessionURL", user.getSessionToken());

		params.put("Module", "SiteAdmin");
		params.put("Operation", "GetProductVersion");
		params.put("ResolveParameterization", "true");
		params.put("OutputJSON", "2");

		VolleyHttpClient.getInstance().send(0, tag, user.getServerURL(), listener, params, null, null, REQUEST_TOKENS);

		return tag;

	}


	/**
	 * Reads one localized value from LocalizedData by type, group and entry. Any exception is
	 * logged and turned into null, so callers cannot tell a missing entry from a failure.
	 */
	public String getLocalizedEntry(String type, String group, String entry) {

		try {
			return LocalizedData.getInstance().getGroupValue(type, group, entry);

		} catch (Throwable t) {
			Log.e(TAG, "Failed getLocalizedEntry", t);
		}

		return null;
	}

	/**
	 * Returns the type's Name entry from LocalizedData, or null on any failure.
	 */
	public String getLocalizedName(String type) {

		try {
			return LocalizedData.getInstance().getGroupValue(type, ENTRY_NAME);

		} catch (Throwable t) {
			Log.e(TAG, "Failed getLocalizedName", t);
		}

		return null;
	}

	/**
	 * Performs the same lookup as getLocalizedName, with the same null result on failure.
	 */
	public String getLocalizedNameAny(String type) {

		try {

			return LocalizedData.getInstance().getGroupValue(type, ENTRY_NAME);


		} catch (Throwable t) {
			Log.e(TAG, "Failed getLocalizedName", t);
		}

		return null;
	}

	/**
	 * Also the same Name lookup as getLocalizedName, with the constant qualified by the class
	 * name.
	 */
	public String getLocalizedNameByType(String type) {

		try {
			return LocalizedData.getInstance().getGroupValue(type, C8WebService.ENTRY_NAME);
		} catch (Throwable t) {
			Log.e(TAG, "Failed getLocalizedName", t);
		}

		return null;
	}

	public String getLocalizedPlural(String type) {

		try 	{
			// _CS_Site takes its plural from the View group's Search entry, and every other type
			// uses its Plural entry. A null type throws inside the try and yields null.
			if (type.equals(TYPE_CS_SITE)) {
				return getLocalizedEntry(type, C8WebService.GROUP_VIEW, "Search");
			} else {
				return LocalizedData.getInstance().getGroupValue(type, C8WebService.ENTRY_PLURAL);
			}

		} catch (Throwable t) {
			Log.e(TAG, "Failed getLocalizedPlural", t);

		}

		return null;
	}

	/**
	 * Merge composite models.
	 * <br>
	 * You can get attribute value(urls) from the parent <br>
	 * Get the URLs as names, get the object by the name and add it to a Map of childs
	 * @param mapParents - Parent objects are from the same type
	 * @param mapChilds
	 * @param parNameAttrName
	 * @return
	 */
	public int mergeNodes(Map<String, IC8Node> mapParents, Map<String, IC8Node> mapChilds, String parNameAttrName) {

		// Delegates with the map's values; the keys of mapParents play no part.
		Collection<IC8Node> coll = mapParents.values();

		return mergeNodes(coll, mapChilds, parNameAttrName);

	}

	/**
	 * Merge composite models.
	 * <br>
	 * You can get attribute value(urls) from the parent <br>
	 * Get the URLs as names, get the object by the name and add it to a Map of childs
	 * @param collectionParents - Parent objects are from the same type
	 * @param mapChilds
	 * @param parNameAttrName
	 * @return
	 */
	public int mergeNodes(Collection<IC8Node> collectionParents, Map<String, IC8Node> mapChilds, String parNameAttrName) {
		// Counts every successful lookup, including a child that was already present under the
		// same URL, so merging the same data again raises the count again.
		int mergedCount = 0;
		if ((collectionParents != null) && (mapChilds != null)) {
			// An empty or null attribute name returns 0 before any parent is visited.
			if (TextUtils.isEmpty(parNameAttrName)) {
				Log.e(TAG, "!!!!!!!!!!Error mergeNodes. property is empty:" + parNameAttrName);
				return 0;
			}

			C8ChangeNodeAttribute property = null;

			IC8Node child = null;

			for (IC8Node parent : collectionParents) {
				// The attribute's values are child URLs. Each URL found in mapChilds is stored in
				// the parent's child map, keyed by the child's own URL. For example, values {u1,
				// u2} with only u1 in mapChilds add one child and count 1.
				property = parent.getChangeAttributes().get(parNameAttrName);

				if (property != null) {
					final String childSet[] = property.getValues();

					for (String oneUrl : childSet) {
						child = mapChilds.get(oneUrl);

						if (child != null) {
							parent.getAllChild().put(child.getUrl(), child);

							Log.d(TAG, "++++ Added child type " + child.getType() + " to parent type " + parent.getType() + " Parent URL:" + parent.getUrl() + " NAME:" + parent.getName());
							++mergedCount;
						}
					}
				}

				// recursion
				Collection<IC8Node> collection = parent.getAllChild().values();

				// Recurses into all of the parent's children, both those just added and those
				// already there, with the same lookup map. Child references must not lead back to
				// an ancestor, since nothing tracks visited nodes.
				if (!collection.isEmpty()) {
					mergedCount += mergeNodes(collection, mapChilds, parNameAttrName);
				}
			}

		} else {
			Log.e(TAG, "!!!!!!!!!!Error mergeNodes. collectionParents == null || mapChilds == null");
		}

		return mergedCount;
	}



	/**
	 * Handles replies to CreateNodeURL for the IOperationResult overload. It saves the URLs from
	 * the URL array into PersistenceManager and reports to opListener, which holds whichever
	 * listener that overload set last.
	 */
	DefaultHttpResponseListener listenerCreateUrls = new DefaultHttpResponseListener() {

		@Override
		public void requestDidFinishWithResponse(C8Response responce) {
			Log.d(TAG, "Got next 10 URLs");

			if ((!responce.isSuccessed()) && (opListener != null)) {
				opListener.onOpFailed((responce.getErrorString() != null) ?
						(responce.getErrorString() != null ? responce.getErrorString() : VolleyHttpClient. getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Failed to get new URL's");
				return;
			}

			try {

				JSONObject rootJo = responce.getJsonObject();
				JSONArray urls = rootJo.getJSONObject("URLS").getJSONArray("URL");

				if ((urls != null) && (urls.length() > 0)) {
					Set<String> links = new LinkedHashSet<String>(urls.length());

					for (int index = 0; index < urls.length(); ++index) {
						links.add(urls.getString(index));
					}

					// Save URL's
					PersistenceManager.getInstance().saveNextUrls(links);

					// Success reports the response's user data rather than the URL list; the URLs
					// are only reachable through PersistenceManager.
					if (opListener != null) {
						opListener.onOpOk(responce.getUserData());
					}

				} else {
					if (opListener != null) {
						opListener.onOpFailed("Failed to get URLS");
					}

				}

			}

			catch (Throwable t) {
				Log.e(TAG, "Failed get URLS", t);
				if (opListener != null) {
					opListener.onOpFailed(t.getMessage());
				}
			}

		}

		@Override
		public void requestDidFailWithError(C8Response responce) {

			if (this.opListener != null) {
				this.opListener.onOpFailed((responce != null) ?
						(responce.getErrorString() != null ? responce.getErrorString() : VolleyHttpClient. getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN)) : "Create URLSs failed.Uknown Reason");
			}

		}
	};

	/**
	 * Marker with SOURCE retention: the compiler discards it, so it has no effect at runtime and
	 * cannot be found by reflection.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface MODULE_TYPE {

	}

	/**
	 * Another SOURCE-retention marker; nothing in this class is annotated with it.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface MODULE_TYPE_GROUP {

	}


}
