/*
 * Builds and sends a paged search for Style nodes linked to one season-like node.
 * searchStylesFromToStructured records the requested rank window, fills the form map and the list
 * of repeated pairs, and gets the query XML from getSearchXml. getSearchXml picks one of four
 * templates and fills in their placeholders. The request goes out through VolleyHttpClient with
 * this repository as the listener, so the response is handled by what NetworkRepository provides.
 * Every template limits results to Type Style and orders them by Name ascending.
 */
package com.melritia.libuic8.register;

import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.UIParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkRepositorySearchStylesStructured extends NetworkRepository {

    private final String TAG = "NetworkRepositorySearchStyles";


    /**
     * Used when search text is given and only active styles are wanted. ____PAR3____ becomes the
     * link attribute id, ____PAR1____ the parent node URL, and ____PAR2____ the cleaned search
     * text. The text is matched with RE against either Node Name or Code.
     */
    public static final String SEARCH_STYLE_ACTIVE_NODE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<QUERY>" +
            "<AND>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
            "<Attribute Id=\"____PAR3____\" Op=\"EQ\" RValue=\"____PAR1____\" />" +
            "<Attribute Id=\"Active\" Op=\"EQ\" SValue=\"true\" />" +
            "<OR>" +
            "<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR2____%\" />" +
            "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR2____%\" />" +
            "</OR>" +
            "</AND>" +
            "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />" +
            "</QUERY>";

    /**
     * Same as SEARCH_STYLE_ACTIVE_NODE without the Active equals true condition, so inactive
     * styles are also returned.
     */
    public static final String SEARCH_STYLE_NODE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<QUERY>" +
            "<AND>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
            "<Attribute Id=\"____PAR3____\" Op=\"EQ\" RValue=\"____PAR1____\" />" +
            "<OR>" +
            "<Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%____PAR2____%\" />" +
            "<Attribute Id=\"Code\" Op=\"RE\" SValue=\"%____PAR2____%\" />" +
            "</OR>" +
            "</AND>" +
            "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />" +
            "</QUERY>";

    /**
     * Used when the search text is empty and only active styles are wanted. Here ____PAR2____ is
     * the attribute id and ____PAR1____ the URL, numbered differently from the search templates,
     * so getSearchXml fills each pair separately.
     */
    public static final String STYLE_ACTIVE_ALL = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<QUERY>" +
            "<AND>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
            "<Attribute Id=\"____PAR2____\" Op=\"EQ\" RValue=\"____PAR1____\" />" +
            "<Attribute Id=\"Active\" Op=\"EQ\" SValue=\"true\" />" +
            "</AND>" +
            "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />" +
            "</QUERY>";

    /**
     * Same as STYLE_ACTIVE_ALL without the Active filter.
     */
    public static final String STYLE_ALL = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<QUERY>" +
            "<AND>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" />" +
            "<Attribute Id=\"____PAR2____\" Op=\"EQ\" RValue=\"____PAR1____\" />" +
            "</AND>" +
            "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />" +
            "</QUERY>";




    public NetworkRepositorySearchStylesStructured() {
    }
    public NetworkRepositorySearchStylesStructured(IRequestInfo requestInfo) {
        super(requestInfo);
    }
    public NetworkRepositorySearchStylesStructured(IOperationResult operationResult) {
        super(operationResult);
    }
    public NetworkRepositorySearchStylesStructured(IOperationResult operationResult, ICustomCallbackSelectors customCallbackSelectors) {
        super(operationResult, customCallbackSelectors);
    }

    /**
     * Sends one page of results, from iFromRank to iToRank, for the given season; the search text
     * is taken from PersistenceManager, not from a parameter.
     */
    public void searchStylesFromToStructured(IC8NodeImage season, boolean displayActiveOnly, boolean isSubscribedToStyle, int iFromRank, int iToRank, String requestTag) {
        Log.d(TAG,"FROM:"+iFromRank+" TO:"+iToRank);
        // The rank window is stored in the inherited userData field before the request is sent.
        userData = new UIParams(iFromRank, iToRank);


        final Map<String, String> stringParams = new HashMap<>(10);
        stringParams.put("SessionURL", App.getApplication().getC8user().getSessionToken());
        stringParams.put("OutputJSON", "2");
        stringParams.put("Operation", "QueryByXML");
        // The stored search query must be set in PersistenceManager before this call, because
        // getSearchXml chooses between listing all styles and searching on it.
        stringParams.put("Qry.XML", getSearchXml(season, PersistenceManager.getInstance().getSearchQuery(), displayActiveOnly ));

        stringParams.put("Module", "Search");

        // Keys such as Dep.Path and Fmt.Attr.List repeat, so they go in a list of pairs rather
        // than the map, which would keep only one value per key.
        final List<VolleyHttpClient.Pair> stringValues = new ArrayList<>(10);

        stringValues.add( new VolleyHttpClient.Pair("Dep.Path","Child:Images"));
        stringValues.add( new VolleyHttpClient.Pair("Dep.Path","Child:ProductType/Child:ProductionConfig"));

        stringValues.add( new VolleyHttpClient.Pair("Dep.Path","Child:ProductSizes"));

        // Each Fmt.Attr.List value names a node type, then after a colon the semicolon-separated
        // attributes to return for that type.
        stringValues.add( new VolleyHttpClient.Pair("Fmt.Attr.List","Style:Images;Code;ParentSeason;Active;ProductType;ProductSizes;ProductSourcing"));
        stringValues.add( new VolleyHttpClient.Pair("Fmt.Attr.List","Image:Thumbnail;SmallImage;Viewable"));

        stringValues.add( new VolleyHttpClient.Pair("Fmt.Complete", "Ref"));


        // With the subscription on, Qry.Limit.Path narrows results to the user's favorites path,
        // built from a template filled with the user's info.
        if (isSubscribedToStyle) {            // is the subscription ON?

            String srcUrl = C8Constants.getTemplate("____PAR1____?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__",true, App.getApplication().getC8user().getUserInfo());
            stringParams.put("Qry.Limit.Path",srcUrl);
        }

        // Both bounds are sent as decimal strings; for example ranks 0 and 49 become "0" and "49".
        stringParams.put("Qry.Limit.Begin",""+iFromRank);
        stringParams.put("Qry.Limit.End",""+iToRank);


        // Sent with method code 1 and this repository as the callback, to the current user's
        // server URL.
        VolleyHttpClient.getInstance().send(1, requestTag, App.getApplication().getC8user().getServerURL(), this, stringParams, stringValues, null ,C8WebService.REQUEST_TOKENS);
    }


    /**
     * Returns the query XML for the season node. A node of type "Season" is matched through the
     * attribute id "ParentSeason"; any other type name is used as the attribute id unchanged.
     * Example: type Season, URL U, empty search text, active only gives STYLE_ACTIVE_ALL with Id
     * ParentSeason and RValue U.
     */
    String getSearchXml( IC8NodeImage season, String searchQuery, boolean displayActiveOnly ) {
        final String url = season.getUrl();
        String type = season.getType();

        if (type.equals("Season")) {
            type = "ParentSeason";
        }

        String xml;                     // select Query first

        // TextUtils.isEmpty is true for both null and "", so either one lists all styles for the
        // node.
        if (TextUtils.isEmpty(searchQuery) ) {                       // nothing entered for search
            if (displayActiveOnly)
                xml = STYLE_ACTIVE_ALL;
            else
                xml = STYLE_ALL;
            xml = xml.replace("____PAR1____",url).replace("____PAR2____",type);              // assign object URL and type name of instance object of any type
        } else {
            // searching subset
            String msg = " =======Search for Styles. Where attribute Type:"+type +" Has URL:"+url+" Search string:"+searchQuery;
            Log.d(TAG, msg);

            msg = " =======Search for ALL Styles. Where attribute Type:"+type +" Has URL:"+url+" Search string:"+searchQuery;
            Log.d(TAG, msg);


            // Only the cleaned text from C8Util.getC8SearchStr goes into the query; the raw text
            // appears only in the log lines above.
            String searchQueryCleaned = C8Util.getC8SearchStr(searchQuery);

            if (displayActiveOnly)
                xml = SEARCH_STYLE_ACTIVE_NODE;
            else
                xml = SEARCH_STYLE_NODE;

            // String.replace swaps every occurrence, so the Node Name and Code conditions both
            // receive the same search text.
            xml = xml.replace("____PAR1____",url).replace("____PAR2____",searchQueryCleaned).
                    replace("____PAR3____",type);         // prepare final string for network

        }

        Log.d(TAG, "Start search season node:" + season.getNameCnt());
        Log.d(TAG, "XML:\n" + xml);

        return xml;
    }



}
