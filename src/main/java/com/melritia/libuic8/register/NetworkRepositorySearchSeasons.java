/*
 * Builds season-scoped Style queries and posts them as a search request. getSearchXml picks one of
 * four templates, depending on whether a name filter is given and whether only active styles are
 * wanted, then fills in the season URL and the search text. searchSeasoneNode places that XML in
 * form parameters with the session token and output settings, and adds dependency and
 * attribute-format headers plus a result limit taken from the grid span. It then sends the request
 * through the shared VolleyHttpClient with this repository as an argument.
 */
package com.melritia.libuic8.register;

import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkRepositorySearchSeasons extends NetworkRepository {
    private static final String TAG = "NetworkRepositorySearchSeasons";

    /**
     * XML lists every Season ordered by name and has no placeholder. The four style queries below
     * each need ____PAR1____ replaced by a season URL, and the two SEARCH queries also need
     * ____PAR2____ replaced by the search text.
     */
    public static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
            + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Season\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

    public static final String STYLE_ALL = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
            + "<QUERY><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
            + "<Attribute Id=\"ParentSeason\" Op=\"EQ\" RValue=\"____PAR1____\" />"
            + "</AND><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

    /**
     * The ACTIVE variants add Active equal to true, so inactive styles are left out of the
     * results.
     */
    public static final String STYLE_ACTIVE_ALL = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
            + "<QUERY><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
            + "<Attribute Id=\"ParentSeason\" Op=\"EQ\" RValue=\"____PAR1____\" />"
            + "<Attribute Id=\"Active\" Op=\"EQ\" SValue=\"true\" />"
            + "</AND><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

    /**
     * ____PAR2____ sits between percent signs in both the Node Name and Code tests inside the OR,
     * so one search string is tested against either field with RE.
     */
    public static final String SEARCH_STYLE_ACTIVE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
            + "<QUERY><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
            + "<Attribute Id=\"ParentSeason\" Op=\"EQ\" RValue=\"____PAR1____\" />"
            + "<Attribute Id=\"Active\" Op=\"EQ\" SValue=\"true\" />"
            + "<OR><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR2____%\" />"
            + "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR2____%\" /></OR>"
            + "</AND><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

    public static final String SEARCH_STYLE_ALL = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
            + "<QUERY><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />"
            + "<Attribute Id=\"ParentSeason\" Op=\"EQ\" RValue=\"____PAR1____\" />"
            + "<OR><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR2____%\" />"
            + "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR2____%\" /></OR>"
            + "</AND><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

    public NetworkRepositorySearchSeasons(IOperationResult result) {
        super(result);
    }

    public NetworkRepositorySearchSeasons(IOperationResult result, ICustomCallbackSelectors selectors) {
        super(result, selectors);
    }

    public NetworkRepositorySearchSeasons(IRequestInfo info) {
        super(info);
    }

    public NetworkRepositorySearchSeasons() {}

    /**
     * An empty or null nameFilter selects STYLE_ACTIVE_ALL or STYLE_ALL; any other value selects
     * SEARCH_STYLE_ACTIVE or SEARCH_STYLE_ALL. isActiveOnly chooses the ACTIVE form in both cases.
     * The node passed in must be the season, since its URL fills ____PAR1____.
     */
    String getSearchXml(IC8NodeImage imageNode, String nameFilter, boolean isActiveOnly) {
        String seasonUrl = imageNode.getUrl();
        Log.i(TAG, "getSearchXml seasonUrl:" + seasonUrl + " nameFilter:" + nameFilter);
        String xml = null;
        if (TextUtils.isEmpty(nameFilter)) {
            xml = isActiveOnly ? STYLE_ACTIVE_ALL : STYLE_ALL;
            // String.replace changes every occurrence of the marker and throws
            // NullPointerException if the node URL is null.
            xml = xml.replace("____PAR1____", seasonUrl);
        } else {
            xml = isActiveOnly ? SEARCH_STYLE_ACTIVE : SEARCH_STYLE_ALL;
            // The filter passes through C8Util.getC8SearchStr first, and that one result replaces
            // both ____PAR2____ markers, so the name and code tests always use the same text.
            String searchStr = C8Util.getC8SearchStr(nameFilter);
            xml = xml.replace("____PAR1____", seasonUrl);
            xml = xml.replace("____PAR2____", searchStr);
        }
        Log.d(TAG, "Start search season node:" + imageNode.getNameCnt());
        Log.d(TAG, "XML:\n" + xml);

        return xml;
    }

    public void searchSeasoneNode(IC8NodeImage seasonImageNode,
                                  String nameFilter, boolean isStyleActiveOnly,
                                  String siteUrl) {
        // Form parameters of the request: the current user's session token, OutputJSON set to 2,
        // the QueryByXML operation in the Search module, and the built query under Qry.XML.
        Map<String, String> params = new HashMap<String, String>(10);
        params.put("SessionURL",
                App.getApplication().getC8user().getSessionToken());
        params.put("OutputJSON", "2");
        params.put("Operation", "QueryByXML");
        String xml = getSearchXml(seasonImageNode, nameFilter, isStyleActiveOnly);
        params.put("Qry.XML", xml);
        params.put("Module", "Search");

        // Uses a list rather than a map because Dep.Path appears three times and Fmt.Attr.List
        // twice; a map keyed on header name would keep only one of each.
        List<VolleyHttpClient.Pair> headers = new ArrayList<VolleyHttpClient.Pair>(10);
        headers.add(new VolleyHttpClient.Pair("Dep.Path", "Child:" + "Images"));
        headers.add(new VolleyHttpClient.Pair("Dep.Path", "Child:" + "ProductType/Child:ProductionConfig"));
        headers.add(new VolleyHttpClient.Pair("Dep.Path", "Child:" + "ProductSizes"));
        // Each Fmt.Attr.List value names a node type before the colon and its attributes after it,
        // separated by semicolons: one value covers the Style results and one covers their Image
        // nodes.
        headers.add(new VolleyHttpClient.Pair("Fmt.Attr.List", "Style:Images;Code;ParentSeason;Active;ProductType;ProductSizes;ProductSourcing"));
        headers.add(new VolleyHttpClient.Pair("Fmt.Attr.List", "Image:" + "Thumbnail;SmallImage;Viewable"));
        headers.add(new VolleyHttpClient.Pair("Fmt.Complete", "Ref"));

        // The result window is twice the grid span minus one. With a grid_span of 3 that is 3 * 2
        // - 1 = 5, so Qry.Limit.Begin is 1 and Qry.Limit.End is 5.
        int maxResults = App.getApplication().getResources().getInteger(R.integer.grid_span) * 2 - 1;
        params.put("Qry.Limit.Begin", "1");
        // The end value is turned into a String by concatenation with an empty string, because
        // params holds only strings.
        params.put("Qry.Limit.End", "" + maxResults);

        // 1 is the POST request method
        VolleyHttpClient.getInstance().send(1, siteUrl, App.getApplication().getC8user().getServerURL(), this,
                params, headers, null, C8WebService.REQUEST_TOKENS);
    }


}
