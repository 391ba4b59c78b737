/*
 * Sends search, delete, logout, breadcrumb and query requests to a Centric8-style server. Each
 * request uses the current user from App and passes this object as the callback. When a
 * listenerCustom is set, each callback and the user-data and op-listener accessors pass straight
 * through to it. Otherwise a success is posted to one MutableLiveData and a failure, with a built
 * error text, to another. A ViewModelHttpResponse can supply those LiveData objects so its
 * observers receive the results.
 */
package com.melritia.libuic8.register;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkRepository implements ICustomCallbackSelectors{
    private static final String TAG = "HttpResponse";

    /**
     * Used only when there is no listenerCustom, or when it is not a DefaultHttpResponseListener.
     */
    IOperationResult opListener = null;
    /**
     * When non-null, this takes over every callback and the userData accessors, and this object's
     * own LiveData are not touched.
     */
    ICustomCallbackSelectors listenerCustom = null;
    /**
     * MutableLiveData.setValue must run on the main thread, so posting a result this way assumes
     * the callbacks arrive there.
     */
    private MutableLiveData<C8ResponseData> c8ResponseMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<C8ResponseData> responseErrorMutableLiveData = new MutableLiveData<>();

    @Override
    public IRequestInfo getUserData() {
        IRequestInfo res = null;
        if (listenerCustom != null){
            res = listenerCustom.getUserData();
        }else {
            res = userData;
        }
        return res;
    }

    @Override
    public void setUserData(IRequestInfo userData) {
        if (listenerCustom != null){
            listenerCustom.setUserData(userData);
        }else {
            this.userData = userData;
        }
    }

    /**
     * Request context that is attached to every C8ResponseData this object posts itself.
     */
    IRequestInfo userData;

    public NetworkRepository(IOperationResult opListener){
        // Each constructor chains to the no-argument one, so the two LiveData fields are always
        // created before any listener or data is set.
        this();
        this.opListener = opListener;
    }
    public NetworkRepository(IOperationResult opListener, ICustomCallbackSelectors listenerCustom){
        this();
        this.opListener = opListener;
        this.listenerCustom = listenerCustom;
    }
    public NetworkRepository(IRequestInfo userData){
        this();
        this.userData = userData;
    }
    public NetworkRepository(){
    }


    @Override
    public void requestDidFinishWithResponse(C8Response response) {
        if (listenerCustom != null){
            listenerCustom.requestDidFinishWithResponse(response);
        }else{
            // With no custom listener, a success becomes a C8ResponseData with no error text and
            // is posted to the response LiveData.
            updateResponse(new C8ResponseData(response, null, userData));
        }
    }

    @Override
    public void requestDidFailWithError(C8Response response) {
        if (listenerCustom != null){
            listenerCustom.requestDidFailWithError(response);
        }else {
            String strError;
            // Picks the error text in order: the server's error string if it is non-empty;
            // otherwise the HTTP status, such as "Uknown reason. \nHTTP status 500" for status
            // 500; or the bare message when response is null.
            if (response != null && !TextUtils.isEmpty(response.getErrorString())) {
                strError = response.getErrorString();
            } else if (response != null) {
                strError = "Uknown reason. \nHTTP status " + response.getStatus();
            } else {
                strError = "Uknown reason.";
            }

            Log.e(TAG, "!!!!!!! Error HTTP Request failed:" + strError);
            updateResponseError(new C8ResponseData(response, strError, userData));
        }
    }

    @Override
    public void showError(final Context context, String strError) {
        // Checked before the listener branch, so a context that is not alive gets no message from
        // either path.
        if (!ActivityUtils.isContextAlive(context)) return;

        if (listenerCustom != null){
            listenerCustom.showError(context, strError);
        }else {
            Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
        }
    }

    public IOperationResult getOpListener() {
        IOperationResult res = null;
        // Only a DefaultHttpResponseListener exposes an op listener; any other custom listener
        // falls back to this object's own field.
        if (listenerCustom != null && listenerCustom instanceof DefaultHttpResponseListener){
            res = ((DefaultHttpResponseListener)listenerCustom).getOpListener();
        }else {
            res = opListener;
        }
        return res;
    }

    public void setIOperationResult(IOperationResult listener) {
        if (listenerCustom != null && listenerCustom instanceof DefaultHttpResponseListener){
            ((DefaultHttpResponseListener)listenerCustom).setIOperationResult(listener);
        }else {
            this.opListener = listener;
        }
    }

    void updateResponse(C8ResponseData cResponse){
        c8ResponseMutableLiveData.setValue(cResponse);
    }
    void updateResponseError(C8ResponseData cResponse){
        responseErrorMutableLiveData.setValue(cResponse);
    }

    public MutableLiveData<C8ResponseData> getC8ResponseLiveData() {
        return c8ResponseMutableLiveData;
    }

    public void setC8ResponseLiveData(MutableLiveData<C8ResponseData> cResponseServerLiveData) {
        this.c8ResponseMutableLiveData = cResponseServerLiveData;
    }

    /**
     * A null view model is ignored, which leaves both current LiveData objects in place.
     */
    public void setC8ResponseLiveData(ViewModelHttpResponse viewModelHttpResponse) {
        if (viewModelHttpResponse != null){
            // Both success and error LiveData are swapped in, so observers of the view model
            // receive what this object posts.
            setC8ResponseLiveData(viewModelHttpResponse.getHttpLiveData());
            setResponseErrorMutableLiveData(viewModelHttpResponse.getHttpLiveDataError());
        }
    }

    public MutableLiveData<C8ResponseData> getResponseErrorMutableLiveData() {
        return responseErrorMutableLiveData;
    }

    public void setResponseErrorMutableLiveData(MutableLiveData<C8ResponseData> responseErrorData) {
        this.responseErrorMutableLiveData = responseErrorData;
    }

    /**
     * Static and tag-based: it stops requests with the given tag through C8WebService, and a null
     * tag does nothing.
     */
    public static void disableSearch(String taskTag) {
        if (taskTag != null) {
            C8WebService.getInstance().stopRequests(taskTag);
        }
    }

    public String searchNodeByUrl(String rootPath, String[] urls){
        return C8WebService.getInstance().searchNodeByUrl(rootPath, App.getApplication().getC8user(), urls, null, null, null, this);
    }
    public String searchNodeByUrl(String rootPath, String[] urls, String infoFormat, String[] subCollectName, String[] fieldList, VolleyHttpClient.Pair... additionalPairs) {
        return C8WebService.getInstance().searchNodeByUrl(rootPath, App.getApplication().getC8user(), urls, infoFormat, subCollectName, fieldList, this, additionalPairs);

    }

    public void onDelete(String urlPath, String rootPath) {
        // Wraps one path in a list; the string returned by the list overload is dropped.
        ArrayList<String> urls = new ArrayList<>(1);
        urls.add(urlPath);
        onDelete(urls,rootPath);
    }

    public String onDelete(ArrayList<String> urlList,String rootPath){
        Log.i(TAG, "Deleting Nodes:" + urlList.toString());
        return C8WebService.getInstance().deleteImages(rootPath, App.getApplication().getC8user(), urlList,this);
    }

    public static String getEscapedComment(String angleComment) {
        // Unescapes first and then escapes, so text that arrives already escaped is not escaped a
        // second time, provided C8Util's two methods undo each other.
        return C8Util.escapeXMLChars(C8Util.unescapeXMLChars(angleComment));
    }

    public String onLogout(String rootPath){
        Log.i(TAG, "Logout");
        return C8WebService.getInstance().logoutRequest(rootPath, App.getApplication().getC8user(), this);
    }

    public void buildBreadCrump(String rootPath, String url, String depPath){
        C8User user = App.getApplication().getC8user();
        // Starts from the basic search parameters for the user and adds the breadcrumb module and
        // operation on top of them; DepAttr is added only when depPath is non-null.
        Map<String, String> requestParams = C8WebService.getInstance().getBasicSearchQueryParams(user);
        requestParams.put("URL", url);
        if (depPath != null) requestParams.put("DepAttr", depPath);
        requestParams.put("Module", "SiteAdmin");
        requestParams.put("Operation", "BuildBreadcrumb");
        requestParams.put("Fmt.Node.Info", "Mid");
        // The response comes back through this object's callbacks rather than as a return value.
        VolleyHttpClient.getInstance().send(1, rootPath,
                user.getServerURL(), this, requestParams, null, null, C8WebService.REQUEST_TOKENS);
    }
    public void queryByUrls(String rootPath, String[] urls,List<VolleyHttpClient.Pair> pairs){
        C8User user = App.getApplication().getC8user();
        Map<String, String> requestParams = C8WebService.getInstance().getBasicSearchQueryParams(user);
        requestParams.put("Module", "Search");
        requestParams.put("Operation", "QueryByURL");
        requestParams.put("Fmt.Node.Info", "Mid");
        // A null list is replaced with a new one. Otherwise the caller's list is changed in place,
        // with one Qry.URL pair added per url.
        if(pairs == null){
            pairs = new ArrayList<>();
        }
        // urls must not be null here. For example, urls {"a","b"} with a Dep.Path pair already
        // present sends three pairs: Dep.Path, Qry.URL=a, Qry.URL=b.
        for (String url : urls) {
            pairs.add(new VolleyHttpClient.Pair("Qry.URL", url));
        }
        VolleyHttpClient.getInstance().send(1, rootPath,
                user.getServerURL(), this, requestParams, pairs, null, C8WebService.REQUEST_TOKENS);
    }
    public void queryByUrls(String rootPath, String[] urls,String desPath) {
        List<VolleyHttpClient.Pair> pairs = new ArrayList<>(10);
        pairs.add(new VolleyHttpClient.Pair("Dep.Path", desPath));
        queryByUrls(rootPath, urls, pairs);
    }
    public void queryByUrls(String rootPath, List<IC8Node> urls,String desPath) {
        List<VolleyHttpClient.Pair> pairs = new ArrayList<>(10);
        pairs.add(new VolleyHttpClient.Pair("Dep.Path", desPath));
        // The node list is turned into an array so the IC8Node[] overload can pull each node's
        // URL.
        queryByUrls(rootPath, urls.toArray(new IC8Node[0]), pairs);
    }

    public void queryByUrls(String rootPath, IC8Node[] nodes, List<VolleyHttpClient.Pair> pairs){
        String[] urls = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            urls[i] = nodes[i].getUrl();
        }
        queryByUrls(rootPath, urls,pairs);
    }

    public void namesByXml(String rootPath, String[] urls, String from, List<VolleyHttpClient.Pair> pairs){
            C8User user = App.getApplication().getC8user();
            Map<String, String> requestParams = C8WebService.getInstance().getBasicSearchQueryParams(user);
            requestParams.put("Module", "Search");
            requestParams.put("Fmt.Node.Info", "Mid");
            requestParams.put("Operation", "NamesByXML");
            // The XML query goes in the request parameters, while any URLs go in the repeated
            // pairs.
            requestParams.put("Qry.XML", from);
            if (pairs == null){
                pairs = new ArrayList<>();
            }
            // Unlike queryByUrls, a null urls array is allowed here and simply adds no Qry.URL
            // pairs.
            if (urls != null)for (String url : urls) {
                pairs.add(new VolleyHttpClient.Pair("Qry.URL", url));
            }
            VolleyHttpClient.getInstance().send(1, rootPath,
                    user.getServerURL(), this, requestParams, pairs, null, C8WebService.REQUEST_TOKENS);

    }

}
