/*
 * Wraps one Volley RequestQueue in a process-wide singleton that sends form, JSON and JSON-array
 * requests and hands each outcome to an ICustomCallbackSelectors callback as a C8Response. Static
 * state is shared by every request: the Context, the login activity class, the ssoSession,
 * ssoCookie and keycloakSession strings, and the retry and timeout values. setContext and
 * setLoginKlass must be called before sending, because the failure and session-expiry paths read
 * both. Requests are built by send, sendJSON, sendGraphQLGet or sendKeycloak, which use the static
 * URL helpers buildGetUrl, buildGetUrlGraphQL, getUrlWithTokens and addKeyValue, then tagged,
 * given a retry policy, logged and queued. Listeners read the Status, Error and ErrorAdmin fields,
 * and isSessionError decides when to reopen the login activity with a cleared task stack.
 */
package com.melritia.libcentric8.server;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.melritia.libcentric8.R;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the queue as instance state but keeps session, context and retry settings static, so a
 * value set through any setter applies to every later request, whichever instance sends it.
 */
public class VolleyHttpClient {

    private static final String TAG = "VolleyHttpClient";

    /**
     * Compared for exact equality with the response's Error field inside isSessionError; any other
     * text, even a near match, is not treated as an expired session.
     */
    public static final String SRV_ERR = "SRV_ERR_SiteAdmin_INVALID_SESSION";
    /**
     * Compared for exact equality with the response's ErrorAdmin field inside isSessionError, as
     * the alternative to SRV_ERR.
     */
    public static final String SRV_ERROR_ADMIN = "The client session has expired or is invalid";
    /**
     * Key under which send copies ssoSession into the caller's params map, so it travels in the
     * query string for GET and in the form body otherwise.
     */
    public static final String SSO_SESSION_KEY = "SecurityTokenURL";
    /**
     * Header name that send's getHeaders uses to attach ssoCookie to each request it builds.
     */
    public static final String COOKIE_KEY = "Cookie";
    /**
     * Fallback operation and module name given to the analytics call when params lacks Operation
     * or Module.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * Read by every failure listener for its message strings and by getCacheDir and
     * onNoConnection; a null value makes those paths throw, so it must be set before the first
     * request completes.
     */
    private static Context context;
    /**
     * Activity that send, sendJSON and sendKeycloak open with a cleared task stack when no session
     * is present or the server reports an expired session.
     */
    private static Class<? extends Activity> loginKlass;


    /**
     * Passed as the maximum retry count to each DefaultRetryPolicy built in send, sendJSON,
     * sendGraphQLGet and sendKeycloak; it is read when a request is built, so a change affects
     * only later requests.
     */
    private static int retry = 1;
    /**
     * Initial socket timeout in milliseconds for those same retry policies; 60_000 gives each
     * first attempt one minute.
     */
    private static int timeout = 60_000;

    private static int TIMEOUT = 60_000;


    public static String getKeycloakSession() {
        return keycloakSession;
    }

    /**
     * Once non-null, send passes this value with the params map to
     * C8Constants.addBearerAuthorization on every call; setting null stops that. Only whether it
     * is set is logged.
     */
    public static void setKeycloakSession(String keycloakSession) {
        VolleyHttpClient.keycloakSession = keycloakSession;
        // the session token itself is not written to the log
        Log.i("VolleyHttpClient", "setKeycloakSession:" + (keycloakSession != null ? "set" : "null"));
    }

    private static String keycloakSession;


    /**
     * Appended after System.nanoTime() in addNoCacheRequest and incremented each time, so two
     * cache-busting values made in the same nanosecond still differ.
     */
    private static int counter = 0;

    /**
     * Created on the first getInstance call and reused afterwards, so the queue and cookie manager
     * are built once.
     */
    private static  VolleyHttpClient me;
    /**
     * Started in the constructor; every request goes through it, and stopRequests cancels from it
     * by tag.
     */
    private RequestQueue requestQueue;
    /**
     * Decides send's login gate: while null, send lets through only login or SessionURL requests.
     * setSsoSession(null) also clears ssoCookie.
     */
    private static String ssoSession;
    /**
     * Sent as the Cookie header only by requests built in send; the other senders do not read it.
     */
    private static String ssoCookie;

    /**
     * Installed as the default CookieHandler, so HttpURLConnection, which HurlStack uses, stores
     * cookies from responses and replays them on later requests from this process.
     */
    CookieManager cookieManager;

    // ===========================================================
    // Constructors
    // ===========================================================

    private VolleyHttpClient() {

        // HurlStack performs each call with HttpURLConnection, and BasicNetwork adds Volley's
        // retry and status-code handling on top of it.
        final BasicNetwork network = new BasicNetwork(new HurlStack());
        cookieManager = new CookieManager();
        // Affects every HttpURLConnection in the process, not only this client's requests;
        // creating another instance would replace the handler and its stored cookies.
        CookieHandler.setDefault(cookieManager);
        // NoCache means no response is ever stored or served from cache, which matches the
        // setShouldCache(false) calls and the request.preventCache query parameter.
        requestQueue = new RequestQueue(new NoCache(), network);
        // Starts the dispatcher threads; requests added to a queue that was never started are
        // never sent.
        requestQueue.start();
    }

    /**
     * Lazily builds the single instance; every caller shares its queue and cookie state.
     */
    public static VolleyHttpClient getInstance() {
        if (me == null) {
            me = new VolleyHttpClient();
        }
        return me;
    }

    public static Context getContext() {
        return context;
    }

    public static Class<? extends Activity> getLoginKlass() {
        return loginKlass;
    }

    public static void setLoginKlass(Class<? extends Activity> loginKlass) {
        VolleyHttpClient.loginKlass = loginKlass;
    }

    public static void setContext(Context context) {
        VolleyHttpClient.context = context;
    }

    /**
     * Builds the path app-specific external Downloads dir, then package name, then cache. A failed
     * mkdirs is only logged and the File is still returned, so callers must check exists() before
     * writing.
     */
    File getCacheDir() {

        File privateCacheDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context.getPackageName());

        File cacheDir = new File(privateCacheDir, "/cache");
        if (!cacheDir.exists() && ! cacheDir.mkdirs()) {
            Log.d(TAG, "Failed to create cache directory " + cacheDir.getPath());
        } else Log.d(TAG, "Cache dir activated:" + cacheDir.getPath());
        return cacheDir;
    }

    /**
     * Builds a form-style StringRequest. method is the code handled by getMethod, not a Volley
     * constant. The caller's params map is changed in place, since the session token and bearer
     * values are added to it. The result reaches the callback on the main thread through
     * requestDidFinishWithResponse or requestDidFailWithError, or the login activity opens
     * instead.
     */
    public void send(
                     int method,
                     final String tag,
                     final String url,
                     final ICustomCallbackSelectors callback,
                     final Map<String, String> params,
                     final List<Pair> paramsList,
                     final String body,
                     String... urlPathSuffix) {
        Log.d(VolleyHttpClient.TAG, " Sending request with TAG:" + tag);

        // check we have login if not break
        if (ssoSession != null && params != null) {
            params.put(SSO_SESSION_KEY, ssoSession);
        }
        // Without a session, a request with params goes out only if it has a SessionURL entry or
        // its Operation is exactly SimpleLogin. Otherwise the login activity opens, nothing is
        // queued, and the callback is never called. A null params map skips this check.
        if (ssoSession == null && params != null) {
            if ( params.get("SessionURL")  == null) {
                final String operation = params.get("Operation");
                if (operation == null || !operation.equals("SimpleLogin")) {
                    C8Util.openActivityClearTasksFromAppContext(context, getLoginKlass(),
                            C8Util.getSessionErrorBundleShowToast());
                    return;
                }
            }
        }


        // Runs after the session check, so whatever addBearerAuthorization puts into params is
        // sent with the other parameters.
        if (keycloakSession != null && params != null) {
            C8Constants.addBearerAuthorization(keycloakSession, params);
        }


        // Throws IllegalArgumentException for any code other than 0, 1, 2 or 4, before anything is
        // queued. For example, 3 fails here, while 4 becomes DELETE.
        final int methodInt = getMethod(method);
        String url1 = null;
        // For GET, params and paramsList go into the query string. For other methods only the path
        // suffixes change the URL, and the parameters go into the body through getParams and
        // getBody.
        if (methodInt == Request.Method.GET) {
            url1 = buildGetUrl(url, params, paramsList, urlPathSuffix);
        } else url1 = getUrlWithTokens(url, urlPathSuffix);
        // Captured before queuing, so the elapsed times logged by both listeners include queue
        // wait, every retry and the transfer.
        final long startTime = System.currentTimeMillis();
        StringRequest stringRequest = new StringRequest(methodInt, url1,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // Timing and analytics sit in their own try; any exception here reports
                    // failure with a null C8Response, so callbacks must accept null.
                    long endTime = System.currentTimeMillis() - startTime;


                    // Counts characters of the decoded string, not bytes on the wire, although the
                    // log text says Bytes.
                    int length = response.length();
                    Log.d(TAG, "==============Response Length:" + length + "Bytes Timeout:" + endTime + "ms");

                    Log.d(TAG, "HTTP Response String:" + response);

                    String operation = params != null ? params.get("Operation") : null;
                    String operationSave = operation != null ? operation:UNKNOWN;

                    String moduleParam = params != null ? params.get("Module") : null;
                    String moduleSave = moduleParam != null? moduleParam: UNKNOWN;

                    FirebaseAnalyticsUtils.logHttpEvent(methodInt, null, url, operationSave, moduleSave, endTime, length, null);
                } catch (Throwable exc) {
                    Log.e(TAG, "!!!!!!!!!Error Failed to process sendJSON response." + "TAG:" + tag + " URL:" + url, exc);
                    if (callback != null) callback.requestDidFailWithError(null);
                    return;
                }

                if (callback != null) {
                    // Status is fixed at 200 because Volley calls onResponse only for 2xx replies;
                    // the exact 2xx code is not kept.
                    C8Response c8Response = new C8Response();
                    c8Response.setStatus(200);
                    IRequestInfo userData = callback.getUserData();
                    c8Response.setUserData(userData);

                    String status = null;
                    JSONObject jsonObject = null;
                    try {
                        // optString returns an empty string for a missing key, so once the object
                        // parses, status is non-null and the equalsIgnoreCase calls below cannot
                        // throw.
                        jsonObject =  new JSONObject(response);
                        c8Response.setJsonObject(jsonObject);
                        status  =   jsonObject.optString("Status");

                        String error =  jsonObject.optString("Error");
                        String errorAdmin = jsonObject.optString("ErrorAdmin");
                        // A non-empty ErrorAdmin replaces Error as the message; for example Error
                        // "a" with ErrorAdmin "b" yields "b".
                        if (!TextUtils.isEmpty(errorAdmin)) error = errorAdmin;

                        // Matching ignores case, so "FAILED" counts. When both error fields are
                        // empty, the generic server-error resource string becomes the message
                        // instead of an empty one.
                        if (status.equalsIgnoreCase("Failed")) {
                            String error2 =
                               TextUtils.isEmpty(error) ?
                                    VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR): error;
                            c8Response.setErrorString(error2);
                        }

                    } catch (Throwable exc) {
                        Log.e(TAG, "Response is not JSON object:" + response);
                    }


                    // A body that is neither a JSON object nor a JSON array is reported as a
                    // failure, with the raw text in dataString and "Server returned error:" plus
                    // the text as the message.
                    if (jsonObject == null) {
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(response);
                            c8Response.setJsonArray(jsonArray);
                        } catch (Throwable exc) {
                            Log.e(TAG, "Response is not JSON Array:" + response);
                            c8Response.setDataString(response);
                            c8Response.setErrorString("Server returned error:" + response);
                            callback.requestDidFailWithError(c8Response);
                            return;
                        }


                    }

                    // Login replies skip the session-error check, so a rejected login goes to
                    // requestDidFailWithError instead of reopening the login activity.
                    boolean isLogin = params != null && "SimpleLogin".equals(params.get("Operation"));

                    // Array replies leave status null and always reach
                    // requestDidFinishWithResponse. Object replies reach the callback unless
                    // isSessionError matches, and then only the login activity opens.
                    if (isLogin || jsonObject == null || !isSessionError(jsonObject)) {
                        if (status != null && status.equalsIgnoreCase("Failed")) {
                            callback.requestDidFailWithError(c8Response);
                        } else {
                            callback.requestDidFinishWithResponse(c8Response);
                        }
                    } else {
                        // On a detected session error the callback is not called at all; the
                        // caller learns of it only through the login activity opening.
                        C8Util.openActivityClearTasksFromAppContext(VolleyHttpClient.context, getLoginKlass(),
                                C8Util.getSessionErrorBundleShowToast());
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles every Volley failure. The status code comes from the network response
                // when there is one, and the message is built from the error's exact class.
                Log.d(TAG, "Volley returned error:" + error);

                final long endTime = System.currentTimeMillis() - startTime;

                final NetworkResponse response = error.networkResponse;
                Integer statusCode = null;
                int lengt1 = 0;
                if (response != null) {
                    // The error body is decoded with the platform default charset, and its
                    // character count becomes the length sent to analytics.
                    byte[] data = error.networkResponse.data;
                    if (data != null) {
                        String realstring = new String(data);

                        Log.e(TAG, "Volley Network Response data string:" + realstring);
                        lengt1 = realstring.length();
                    }

                    Map<String,String> headers = response.headers;
                    if (headers != null) {
                        Set<String> keys = headers.keySet();
                        for (String h: keys) {
                            String value = headers.get(h);
                            Log.e(TAG, "Header. " + h + "=" + value);
                            // Only a header named exactly Status-Code is used, since the key match
                            // is case-sensitive. A value that is not a number is ignored and
                            // statusCode stays null.
                            if (h.equals("Status-Code")) {
                                try {
                                    statusCode = Integer.parseInt(value);
                                } catch (Throwable exc) {

                                }
                            }
                        }
                    }

                }
                // Copied into a final local so the later analytics code receives one fixed value.
                final int lengt = lengt1;



                // Without a callback, the analytics event for the failure is not sent either,
                // because this return comes before it.
                if (callback == null) return;
                    final C8Response c8Response = new C8Response();


                if (error != null) {
                    // Without a network response, for example on a timeout or missing connection,
                    // the C8Response keeps its default status.
                    if (response != null) c8Response.setStatus(response.statusCode);
                    String toastText = null;
                    String type = null;
                    // Uses exact class equality, not instanceof, so NoConnectionError, which
                    // extends NetworkError, reaches its own branch, and any other subclass falls
                    // to General error. AuthFailureError and ParseError get no resource text.
                    if (error.getClass() == AuthFailureError.class) {
                        type = "AuthFailureError";
                    }  else if (error.getClass() == NetworkError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NETWORK);
                        type = "NetworkError";
                    }  else if (error.getClass() == NoConnectionError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION);
                        type = "NoConnectionError";
                    }  else if (error.getClass() == ServerError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR);
                        type = "ServerError";
                    }  else if (error.getClass() == TimeoutError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_NO_RESPONSE);
                        type  = "TimeoutError";
                    }  else if (error.getClass() == ParseError.class) {
                        type = "ParseError";
                    } else {
                        type = "General error";
                    }
                    Log.d(TAG, type);
                    // Errors with no resource text start with the plain word Error.
                    String savedToastText = toastText == null ? "Error" : toastText;
                    // For example, a TimeoutError whose message is null yields just the
                    // no-response resource text; with message "x" it yields that text followed by
                    // ":x".
                    String text = savedToastText + (error.getMessage() == null ? "" : ":" + error.getMessage());
                    c8Response.setErrorString(text);
                    // The callback runs before the analytics call, so a failure while logging
                    // cannot stop the caller from being told.
                    callback.requestDidFailWithError(c8Response);



                    try {
                        String operationSave = "Unknown";
                        String operationLog = params.get("Operation");
                        operationSave = operationLog != null ? operationLog : "Unknown";

                        String moduleSave = "Unknown";
                        String moduleParam = params.get("Module");
                        moduleSave = moduleParam != null ? moduleParam : "Unknown";


                        // Sends the HTTP code from the Status-Code header, not the numeric status
                        // set on c8Response, with the elapsed time, error-body length and final
                        // message.
                        FirebaseAnalyticsUtils.logHttpEvent(
                                methodInt,
                                statusCode,
                                url,
                                operationSave,
                                moduleSave,
                                endTime,
                                lengt,
                                c8Response.getErrorString()
                        );
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                    }
            }
        }) {


            @Override
            protected String getParamsEncoding() {
                return super.getParamsEncoding();
            }



            // Returning null for GET stops Volley from building a form body; for the other methods
            // Volley form-encodes this map in getBody.
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                return methodInt == Request.Method.GET ? null: params;
            }

            // An explicit body wins and is URL-encoded as one value, so "a=b&c" is sent as
            // "a%3Db%26c". GET sends nothing. Otherwise Volley's encoding of params is extended
            // with paramsList pairs and Fmt.AC.Rights. Any exception gives a null body.
            @Override
            public byte[] getBody() throws AuthFailureError {

                try {
                    if (body != null) {
                        String urlEncoded = URLEncoder.encode(body, "UTF-8");
                        return urlEncoded.getBytes("UTF-8");
                    }
                    if (methodInt == Request.Method.GET) return null;
                    byte[] bytes = null;
                    try {
                        // Volley encodes each entry as key=value followed by '&', so {Operation=X}
                        // gives "Operation=X&". With a null or empty params map it returns null.
                        bytes = super.getBody();
                    } catch (Throwable exc) {
                        Log.e(TAG, "failed to evaluete.", exc);
                        return null;
                    }
                    // A null Volley body ends the method here, so paramsList and the access-rights
                    // pair are not sent when params is null or empty.
                    if (bytes == null) return null;
                    String savedString = new String(super.getBody());
                    StringBuilder b = new StringBuilder(savedString);
                    // Pairs are appended after the map entries, so one key may appear more than
                    // once; pairs with a null key or value are left out.
                    if (paramsList != null && paramsList.size() > 0) {
                        for (Pair p: paramsList) {
                            if (p.key != null && p.value != null) {
                                addKeyValue(b, p.key, p.value);
                            }
                        }
                    }
                    // For example {Operation=X} with no paramsList becomes
                    // "Operation=X&Fmt.AC.Rights=Current&".
                    addAccessRightsRequest(b, params);
                    return b.toString().getBytes();
                } catch (Throwable exc) {
                    exc.printStackTrace();
                    return null;
                }


            }

            // Volley's default headers map is Collections.emptyMap(), which cannot be modified, so
            // a new HashMap is made before adding the Cookie header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> savedHeaders = super.getHeaders();
                if (ssoCookie != null) {
                    if (savedHeaders == null || savedHeaders.equals(Collections.emptyMap())) savedHeaders = new HashMap<>();
                    savedHeaders.put(COOKIE_KEY, ssoCookie);
                }
                return savedHeaders;
            }

        };
        // The tag lets stopRequests cancel this request along with others that share it.
        stringRequest.setTag(tag);
        // With the defaults (60_000 ms, 1 retry, backoff 1.0), DefaultRetryPolicy allows a first
        // attempt of 60 s and one retry of 120 s, since each retry adds the current timeout times
        // the multiplier.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(timeout, retry,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // log calls getBody and getHeaders, so the body-building code above also runs once before
        // the request is queued.
        log(stringRequest);
        // Volley caching is off for this request as well, on top of the NoCache queue.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);


    }

    /**
     * Reports a no-connection failure to the callback without touching the network, using the same
     * resource text as the NoConnectionError branches. context must be set even when callback is
     * null, because the string is read first.
     */
    protected void onNoConnection(ICustomCallbackSelectors callback) {
        String errorMessage = context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION);
         if (callback != null) {
        C8Response response = new C8Response();
        response.setErrorString(errorMessage);
        callback.requestDidFailWithError(response);
         }
    }


    /**
     * Unlike send, method goes straight to Volley, so callers pass Request.Method constants
     * (DELETE is 3 here but code 4 in send). There is no session gate, no SecurityTokenURL, no
     * bearer addition and no Cookie header. A null jsonObject sends no body.
     */
    public void sendJSON(int method,
                         final String tag,
                         final String url,
                         final ICustomCallbackSelectors callback,
                         final Map<String, String> params,
                         JSONObject jsonObject,
                         String ... urlPathSuffix) {
        Log.d(VolleyHttpClient.TAG, " Sending JSON request with TAG:" + tag);
        String url1 = null;
        // For GET the query gets params, Fmt.AC.Rights and request.preventCache; paramsList is
        // null here, so nothing else is added.
        if (method == Request.Method.GET) {
            url1 = buildGetUrl(url, params, null, urlPathSuffix);
        } else url1 = getUrlWithTokens(url, urlPathSuffix);
        final long startTime = System.currentTimeMillis();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(method,
                url1,
                jsonObject,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {



                        try {
                            long endTime = System.currentTimeMillis() - startTime;
                            // For a JSONObject, length() is the number of top-level keys, not the
                            // reply size in bytes.
                            int length = response.length();
                            Log.d(TAG, "==============jsonObject Response Length:" + length + "Bytes Timeout:" + endTime + "ms");
                            // toString(2) can throw JSONException, and that is caught below as a
                            // processing failure.
                            Log.d(TAG, "HTTP Response String:" + response.toString(2));
                            String operation = "Unknown";
                            String operationSave = "Unknown";
                            if (params != null) {
                                operation = params.get("Operation");
                                operationSave = operation != null ? operation : "Unknown";
                            }

                            String moduleSave = "Unknown";
                            if (params != null) {
                                String whichModuleSfx = params.get("Module");

                                moduleSave = whichModuleSfx != null ? whichModuleSfx : "Unknown";
                            }

                            FirebaseAnalyticsUtils.logHttpEvent(method,
                                    null,
                                    url,
                                    operationSave,
                                    moduleSave,
                                    endTime,
                                    length,
                                    null
                                    );
                        } catch (Throwable exc) {
                            Log.e(TAG, "!!!!!!!!!Error Failed to process sendJSON response." + "TAG:" + tag + " URL:" + url , exc);
                            if (callback != null) callback.requestDidFailWithError(null);
                            return;
                        }

                        if (callback != null) {
                            C8Response c8Response = new C8Response();
                            c8Response.setStatus(200);

                            c8Response.setUserData(callback.getUserData());
                            // Status, Error and ErrorAdmin are read as in send, but every parsed
                            // reply then reaches requestDidFinishWithResponse, even a Failed one,
                            // so callers must check the error string themselves.
                            try {
                                c8Response.setJsonObject(response);


                                String status  =   response.optString("Status");

                                String error =  response.optString("Error");
                                String errorAdmin = response.optString("ErrorAdmin");
                                if (!TextUtils.isEmpty(errorAdmin)) error = errorAdmin;


                                // Unlike send, a session error opens the login activity and the
                                // callback is still called afterwards.
                                if (isSessionError(response)) {
                                    C8Util.openActivityClearTasksFromAppContext(VolleyHttpClient.context, getLoginKlass(),
                                            C8Util.getSessionErrorBundleShowToast());
                                }

                                if (status.equalsIgnoreCase("Failed")) {
                                    String error2 =  TextUtils.isEmpty(error)  ? VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR): error;
                                    c8Response.setErrorString(error2);
                                }
                            } catch (Throwable exc) {
                                Log.e(TAG, "Response is not JSON object:" + response);
                            }


                            callback.requestDidFinishWithResponse(c8Response);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Volley returned error:" + error);

                        // Here a missing callback returns before the timing, status and analytics
                        // work.
                        if  (callback == null) return;
                        final C8Response c8Response = new C8Response();


                        final long endTime = System.currentTimeMillis() - startTime;

                        final NetworkResponse response = error.networkResponse;
                        Integer statusCode = null;
                        int lengt1 = 0;
                        // All network-response inspection sits inside one try, so a fault while
                        // reading headers or data leaves statusCode null and the length at
                        // whatever was reached.
                        try {
                            if (response != null) {
                                byte[] data = error.networkResponse.data;
                                if (data != null) {
                                    String realstring = new String(data);

                                    Log.e(TAG, "Volley Network Response data string:" + realstring);
                                    lengt1 = realstring.length();
                                }
                                Map<String,String> headers = response.headers;
                                if (headers != null) {
                                    Set<String> keys = headers.keySet();
                                    for (String h: keys) {
                                        String value = headers.get(h);
                                        Log.e(TAG, "Header. " + h + "=" + value);
                                        if (h.equals("Status-Code")) {
                                            try {
                                                statusCode = Integer.parseInt(value);
                                            } catch (Throwable exc) {

                                            }
                                        }
                                    }
                                }

                            }
                        } catch (Throwable exc) {

                        }



                        String toastText = null;
                        if (error != null) {
                            // The classification matches send's: exact classes, no text for
                            // AuthFailureError or ParseError, and "Error" as the fallback prefix.
                            if (error.networkResponse != null) c8Response.setStatus(error.networkResponse.statusCode);
                            String type = null;
                            if (error.getClass() == AuthFailureError.class) {
                                type = "AuthFailureError";
                            }  else if (error.getClass() == NetworkError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NETWORK);
                                type = "NetworkError";
                            }  else if (error.getClass() == NoConnectionError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION);
                                type = "NoConnectionError";
                            }  else if (error.getClass() == ServerError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR);
                                type = "ServerError";
                            }  else if (error.getClass() == TimeoutError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_NO_RESPONSE);
                                type = "TimeoutError";
                            }  else if (error.getClass() == ParseError.class) {
                                type = "ParseError";
                            } else {
                                type = "General error";
                            }
                            Log.d(TAG, type);
                            String savedToastText = toastText == null ? "Error" : toastText;
                            String text = savedToastText + (error.getMessage() == null ? "" : ":" + error.getMessage());
                            c8Response.setErrorString(text);
                            // As in send, the callback is told before the analytics call is
                            // attempted.
                            callback.requestDidFailWithError(c8Response);



                            try {
                                String operationSave = "Unknown";
                                String operationLog = params.get("Operation");
                                operationSave = operationLog != null ? operationLog : "Unknown";

                                String moduleSave = "Unknown";
                                String moduleParam = params.get("Module");
                                moduleSave = moduleParam != null ? moduleParam : "Unknown";



                                FirebaseAnalyticsUtils.logHttpEvent(
                                        method,
                                        statusCode,
                                        url,
                                        operationSave,
                                        moduleSave,
                                        endTime,
                                        lengt1,
                                        c8Response.getErrorString()
                                );
                            } catch (Throwable exc) {
                                try {
                                    exc.printStackTrace();
                                } catch (Throwable exc1) {
                                    exc1.printStackTrace();
                                }
                            }

                        }




                    }




                }
        ){




            // A non-null params map is returned as the header map, so its entries go out as HTTP
            // headers as well as in any GET query. Otherwise only a Content-Type of
            // application/json is set.
            @Override
            public Map getHeaders() throws AuthFailureError {
                if (params != null)
                    return params;

                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");

                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
        };


        // Tag, retry policy, logging, cache flag and queuing follow the same order as in send.
        jsonRequest.setTag(tag);
        jsonRequest.setRetryPolicy(
                new DefaultRetryPolicy(timeout, retry,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        log(jsonRequest);
        jsonRequest.setShouldCache(false);
        requestQueue.add(jsonRequest);


    }






    /**
     * Always sends a GET and expects a JSON array. Query params with null values are skipped,
     * Fmt.AC.Rights is not added, and a non-null headers map replaces the default headers. There
     * is no session gate and no analytics.
     */
    public void sendGraphQLGet(
            final String tag,
            final String url,
            final ICustomCallbackSelectors callback,
            final Map<String, String> params,
            final Map<String, String> headers,
            String ... urlPathSuffix) {
        Log.d(VolleyHttpClient.TAG, " Sending JSON request with TAG:" + tag);

        // Adds request.preventCache unless the caller supplies that key, so repeated identical
        // queries still get different URLs.
        String url1 = buildGetUrlGraphQL(url, params, urlPathSuffix);
        final long startTime = System.currentTimeMillis();
        // The cast picks the constructor overload that takes a JSONArray body; a bare null would
        // match more than one overload.
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url1,
                (JSONArray)null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArrayResponse) {

                        try {
                            long endTime = System.currentTimeMillis() - startTime;
                            // length() here is the number of array elements.
                            Log.d(TAG, "==============jsonArrayResponse Response Length" + jsonArrayResponse.length() + " Bytes Timeout:" + endTime + "ms");
                            Log.d(TAG, "HTTP Response String:" + jsonArrayResponse.toString());
                        } catch (Throwable exc) {
                            Log.e(TAG, "!!!!!!!!!Error Failed to process sendJSON response." + "TAG:" + tag + " URL:" + url , exc);
                            if (callback != null) callback.requestDidFailWithError(null);
                            return;
                        }

                        // Success is always reported through requestDidFinishWithResponse with
                        // status 200; the elements are not inspected.
                        if (callback != null) {
                            C8Response c8Response = new C8Response();
                            c8Response.setStatus(200);
                            c8Response.setUserData(callback.getUserData());
                            try {
                                c8Response.setJsonArray(jsonArrayResponse);
                            } catch (Throwable exc) {
                                Log.e(TAG, "Response is not JSON object:" + jsonArrayResponse);
                            }
                            callback.requestDidFinishWithResponse(c8Response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Volley returned error:" + error);
                        if (callback == null) return;
                        final C8Response c8Response = new C8Response();

                        String toastText = null;
                        if (error != null) {
                            if (error.networkResponse != null) c8Response.setStatus(error.networkResponse.statusCode);
                            String type = null;
                            // Unlike the other listeners, every error class, including
                            // AuthFailureError, ParseError and any other class, gets a resource
                            // string.
                            if (error.getClass() == AuthFailureError.class) {
                                type = "AuthFailureError";
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_AUTHENTICATION);
                            }  else if (error.getClass() == NetworkError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NETWORK);
                                type = "NetworkError";
                            }  else if (error.getClass() == NoConnectionError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION);
                                type = "NoConnectionError";
                            }  else if (error.getClass() == ServerError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR);
                                type = "ServerError";
                            }  else if (error.getClass() == TimeoutError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_NO_RESPONSE);
                                type = "TimeoutError";
                            }  else if (error.getClass() == ParseError.class) {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_DATA);
                                type = "ParseError";
                            } else {
                                toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_GENERAL_ERROR);
                                type = "General error";
                            }
                            Log.d(TAG, type);
                            // If the error message is null, the type name follows instead; for
                            // example a TimeoutError with no message yields the no-response text,
                            // then ":TimeoutError".
                            String text = toastText + ":" + (error.getMessage() == null ? type: error.getMessage());
                            c8Response.setErrorString(text);
                            callback.requestDidFailWithError(c8Response);
                        }
                    }
                }
        ){
            // A non-null headers argument is sent exactly as given; otherwise the only header is
            // Content-Type application/json.
            @Override
            public Map getHeaders() throws AuthFailureError {
                if (headers != null)
                    return headers;

                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");

                return params;
            }
        };
        jsonArrayRequest.setTag(tag);
        jsonArrayRequest.setRetryPolicy(
                new DefaultRetryPolicy(timeout, retry,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        log(jsonArrayRequest);
        jsonArrayRequest.setShouldCache(false);
        requestQueue.add(jsonArrayRequest);

    }



    /**
     * For example url "base", suffixes "items" and "a b", params {Op=X}, no paramsList gives
     * "base/items/a+b?Op=X&Fmt.AC.Rights=Current&request.preventCache=<nanos><counter>&". A
     * trailing '&' is always left.
     */
    public static String buildGetUrl(String url, Map<String, String> params, List<Pair> paramsList,
                                     String ... urlPathSuffix) {

        url = getUrlWithTokens(url, urlPathSuffix);
        StringBuilder b = new StringBuilder(url);
        // Only a trailing '?' is detected; a URL that ends without one gets '?' appended before
        // the first pair.
        if (!url.endsWith("?")) b.append('?');
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String k: keys) {
                String value = params.get(k);
                // Null values are skipped inside addKeyValue, so a key mapped to null is left out
                // of the query.
                addKeyValue(b, k, value);
            }
        }
        // The access-rights and cache-busting pairs are added unless params already has those
        // keys; paramsList entries are not checked, so they can add a second value for the same
        // key.
        addAccessRightsRequest(b, params);
        addNoCacheRequest(b, params);
        if (paramsList != null && paramsList.size() > 0) {
            for (Pair p: paramsList) {
                addKeyValue(b, p.key, p.value);
            }
        }
        return b.toString();
    }

    /**
     * Like buildGetUrl but without paramsList and without Fmt.AC.Rights; null values are skipped
     * here before addKeyValue is called.
     */
    public static String buildGetUrlGraphQL(String url, Map<String, String> params,
                                     String ... urlPathSuffix) {

        url = getUrlWithTokens(url, urlPathSuffix);
        StringBuilder b = new StringBuilder(url);
        if (!url.endsWith("?")) b.append('?');
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String k: keys) {
                String value = params.get(k);
                if (value != null) {
                    addKeyValue(b, k, value);
                }
            }
        }
        addNoCacheRequest(b, params);

        return b.toString();
    }


    /**
     * Appends right after the previous pair, relying on addKeyValue ending every pair with '&'. A
     * null params map also gets the pair.
     */
    static void addAccessRightsRequest(StringBuilder b, Map<String, String>params) {
        // passing this parameter to collect access rights, but we do not want it if caller
        // passes its own Fmt.AC.Rights parameter.
        if (params == null || !params.containsKey("Fmt.AC.Rights")) {
            addKeyValue(b, "Fmt.AC.Rights", "Current");
        }
    }
    /**
     * The timestamp and counter are joined as text, not added; for example nanoTime 123456 and
     * counter 7 give "1234567", and the counter then becomes 8.
     */
    static void addNoCacheRequest(StringBuilder b, Map<String, String>params) {
        String preventCacheKey = "request.preventCache";
        if (params == null || !params.containsKey(preventCacheKey)) {
            addKeyValue(b, preventCacheKey, "" + System.nanoTime() + (counter++));
        }
    }


    /**
     * Nulls are skipped with no error. Key and value are URL-encoded separately, so "a b" becomes
     * "a+b" and "=" becomes "%3D", and every pair ends with '&'.
     */
    public static void addKeyValue(StringBuilder b, String key, String value) {
        if (key == null || value == null || b == null) return;
        try {
            b.append(URLEncoder.encode(key, "UTF-8"));
            b.append('=');
            b.append(URLEncoder.encode(value, "UTF-8"));
            b.append('&');
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: UTF-8", e);
        }
    }

    /**
     * Each suffix is trimmed, blank ones are skipped, and the rest are URL-encoded as single
     * segments; for example ("base", " a/b ", "") gives "base/a%2Fb". Null or empty varargs return
     * the URL unchanged.
     */
    public static String getUrlWithTokens(String url, String ... urlPathSuffix) {
        if (urlPathSuffix != null && urlPathSuffix.length > 0) {
            for (int i = 0; i < urlPathSuffix.length; i++) {
                String token = urlPathSuffix[i].trim();
                if (token.length() < 1) continue;
                try {
                    url = url + "/" + URLEncoder.encode(token, "UTF-8");
                } catch (Throwable exc) {
                    exc.printStackTrace();
                }
            }
        }
        return url;
    }



    // ===========================================================
    // Methods
    // ===========================================================


    /**
     * make volley request.
     */
    void makeTest() {


        // Posts a fixed form body to a fixed address and only logs the reply or the error type; it
        // has no callback and no tag, so stopRequests cannot cancel it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://test-server.example/csi-requesthandler/RequestHandler",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, "Response:" + response );

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Volley returned error:" + error);

                if (error != null) {

                    String type = null;
                    // Unlike the sending listeners, an error class not listed here leaves type
                    // null and nothing is logged.
                    if (error.getClass() == AuthFailureError.class) {
                        type = "AuthFailureError";
                    }  else if (error.getClass() == NetworkError.class) {
                        type = "NetworkError";
                    }  else if (error.getClass() == NoConnectionError.class) {
                        type = "NoConnectionError";
                    }  else if (error.getClass() == ServerError.class) {
                        type = "ServerError";
                    }  else if (error.getClass() == TimeoutError.class) {
                        type = "TimeoutError";
                    }  else if (error.getClass() == ParseError.class) {
                        type = "ParseError";
                    } else if (error.getClass() == VolleyError.class) {
                        type = "General error";
                    }
                    if (type != null) Log.d(TAG, type);
                }
            }
        })


        {
            @Override
            public byte[] getBody() throws AuthFailureError {
                String body = "debugger=curltester&LoginID=Administrator&Operation=SimpleLogin&OutputJSON=2&Module=DataSource&Password=YOUR_PASSWORD&";
                return body.getBytes();
            }
        };
        // Uses a 5-second first timeout with Volley's default retry count, not the shared timeout
        // and retry fields.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));


        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);

    }

    /**
     * Logs the method, body size, content type, URL and header names. getBody and getHeaders run
     * the request's own overrides, so this has the same cost as building the request, and any
     * exception is caught and logged.
     */
    public static void log(Request request) {

        if (request == null) {
            Log.d(TAG, "Response is null");
            return;
        }
        try {
            Log.d(TAG, "Method:" + request.getMethod());
            byte[] body = request.getBody();
            // the body may carry credentials or session tokens, so only its size is logged
            Log.d(TAG, "==== Body:" + (body != null ? body.length + " bytes" : "No Body found"));
            Log.d(TAG, "===Content Type:" + request.getBodyContentType());
            Log.d(TAG, "===Origin URL:" + request.getUrl());
            Log.d(TAG, "===Real URL:" + request.getUrl());
            Map<String, String> headers = request.getHeaders();
            // Header values are left out of the log; only the key names are written.
            Set<String> keys = headers.keySet();
            for (String k: keys) {
                // header values may carry cookies or tokens, so only the names are logged
                Log.d(TAG, "====Key:" + k);
            }

        } catch (Throwable exc) {
            Log.e(TAG, "LOG REQUEST failed", exc);
        }
    }

    /**
     * Maps this client's codes to Volley constants: 0 to GET, 1 to POST, 2 to PUT, 4 to DELETE.
     * Code 3 and any other value throw IllegalArgumentException.
     */
    static int getMethod(int method) {
        if (method == 0) return com.android.volley.Request.Method.GET;
        else if (method == 1) return com.android.volley.Request.Method.POST;
        else if (method == 2) return com.android.volley.Request.Method.PUT;
        else if (method == 4) {
            return com.android.volley.Request.Method.DELETE;
        } else throw new IllegalArgumentException("HTTP method is undefined for value:" + method);
    }

    /**
     * Cancels queued and in-flight requests whose tag equals this one, and Volley then delivers no
     * callback for them. Volley rejects a null tag with IllegalArgumentException.
     */
    public void stopRequests(final String tag) {
        requestQueue.cancelAll(tag);
    }


    public static int getRetry() {
        return retry;
    }

    /**
     * Read when each later request builds its DefaultRetryPolicy; requests already queued keep the
     * value they were built with.
     */
    public static void setRetry(int retry) {
        VolleyHttpClient.retry = retry;
    }

    public static int getTimeout() {
        return timeout;
    }

    /**
     * Value in milliseconds, used as the first-attempt timeout of requests built afterwards.
     */
    public static void setTimeout(int timeout) {
        VolleyHttpClient.timeout = timeout;
    }

    public static String getSsoSession() {
        return ssoSession;
    }

    /**
     * Clearing the session also clears ssoCookie, so a later send neither passes the login gate
     * nor sends the old Cookie header.
     */
    public static void setSsoSession(String ssoSession) {
        VolleyHttpClient.ssoSession = ssoSession;
        if (ssoSession == null) VolleyHttpClient.setSsoCookie(null);
    }

    public static String getSsoCookie() {
        return ssoCookie;
    }

    /**
     * Read in send's getHeaders each time a request's headers are built.
     */
    public static void setSsoCookie(String ssoCookie) {
        VolleyHttpClient.ssoCookie = ssoCookie;
    }



    /**
     * Immutable key and value for paramsList, which, unlike a Map, can hold repeated keys; senders
     * skip pairs with a null key or value.
     */
    public static class Pair implements  Serializable{
        public final String key;
        public final String value;

        public Pair(final String key, final String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Same request shape as send, but with no ssoSession gate, no SecurityTokenURL or bearer
     * addition, no Cookie header and no success analytics. A non-null headers map replaces the
     * default headers. A session error opens the login activity and still reaches the callback.
     */
    public void sendKeycloak(int method,
                             final String tag,
                             final String url,
                             final ICustomCallbackSelectors callback,
                             final Map<String, String> params,
                             final Map<String, String> headers,
                             final List<Pair> paramsList,
                             final String body,
                             String... urlPathSuffix) {
        Log.d(VolleyHttpClient.TAG, " Sending request with TAG:" + tag);


        final int methodInt = getMethod(method);
        String url1 = null;
        // The same GET and non-GET URL split as in send; for GET, paramsList values are encoded
        // into the URL.
        if (methodInt == Request.Method.GET) {
            url1 = buildGetUrl(url, params, paramsList, urlPathSuffix);
        } else url1 = getUrlWithTokens(url, urlPathSuffix);
        final long startTime = System.currentTimeMillis();
        StringRequest stringRequest = new StringRequest(methodInt, url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            long endTime = System.currentTimeMillis() - startTime;
                            Log.d(TAG, "==============Response Length:" + response.length() + "Bytes Timeout:" + endTime + "ms");
                            Log.d(TAG, "HTTP Response String:" + response);
                        } catch (Throwable exc) {
                            Log.e(TAG, "!!!!!!!!!Error Failed to process sendJSON response." + "TAG:" + tag + " URL:" + url, exc);
                            if (callback != null) callback.requestDidFailWithError(null);
                            return;
                        }

                        if (callback != null) {
                            C8Response c8Response = new C8Response();
                            c8Response.setStatus(200);
                            c8Response.setUserData(callback.getUserData());

                            String status = null;
                            JSONObject jsonObject = null;
                            try {
                                jsonObject =  new JSONObject(response);
                                c8Response.setJsonObject(jsonObject);
                                status  =   jsonObject.optString("Status");

                                String error = jsonObject.optString("Error");
                                String errorAdmin = jsonObject.optString("ErrorAdmin");
                                if (!TextUtils.isEmpty(errorAdmin)) error = errorAdmin;

                                // Opens the login activity but goes on to build and deliver the
                                // response, so the callback also runs for an expired session.
                                if (isSessionError(jsonObject)) {
                                    C8Util.openActivityClearTasksFromAppContext(VolleyHttpClient.context, getLoginKlass(),
                                            C8Util.getSessionErrorBundleShowToast());
                                }

                                if (status.equalsIgnoreCase("Failed")) {
                                    String error2 =
                                            TextUtils.isEmpty(error) ?
                                                    VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR): error;
                                    c8Response.setErrorString(error2);
                                }

                            } catch (Throwable exc) {
                                Log.e(TAG, "Response is not JSON object:" + response);
                            }


                            // As in send, a reply that is neither an object nor an array becomes a
                            // failure carrying the raw text.
                            if (jsonObject == null) {
                                JSONArray jsonArray = null;
                                try {
                                    jsonArray = new JSONArray(response);
                                    c8Response.setJsonArray(jsonArray);
                                } catch (Throwable exc) {
                                    Log.e(TAG, "Response is not JSON Array:" + response);
                                    c8Response.setDataString(response);
                                    c8Response.setErrorString("Server returned error:" + response);
                                    callback.requestDidFailWithError(c8Response);
                                    return;
                                }


                            }

                            // Object replies whose Status is Failed, ignoring case, go to
                            // requestDidFailWithError; arrays and all other objects go to
                            // requestDidFinishWithResponse.
                            if (status != null && status.equalsIgnoreCase("Failed")) {
                                callback.requestDidFailWithError(c8Response);
                            } else {
                                callback.requestDidFinishWithResponse(c8Response);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Volley returned error:" + error);

                final long endTime = System.currentTimeMillis() - startTime;

                final NetworkResponse response = error.networkResponse;
                Integer statusCode = null;
                int lengt1 = 0;
                if (response != null) {
                    byte[] data = error.networkResponse.data;
                    if (data != null) {
                        String realstring = new String(data);

                        Log.e(TAG, "Volley Network Response data string:" + realstring);
                        lengt1 = realstring.length();
                    }

                    Map<String,String> header = response.headers;
                    if (header != null) {
                        Set<String> keys = header.keySet();
                        for (String h: keys) {
                            String value = header.get(h);
                            Log.e(TAG, "Header. " + h + "=" + value);
                            if (h.equals("Status-Code")) {
                                try {
                                    statusCode = Integer.parseInt(value);
                                } catch (Throwable exc) {

                                }
                            }
                        }
                    }

                }
                // Copied into a final local for the analytics call below.
                final int lengt = lengt1;



                if (callback == null) return;
                final C8Response c8Response = new C8Response();


                // The same exact-class classification and message format as send's error listener.
                if (error != null) {
                    if (response != null) c8Response.setStatus(response.statusCode);
                    String toastText = null;
                    String type = null;
                    if (error.getClass() == AuthFailureError.class) {
                        type = "AuthFailureError";
                    }  else if (error.getClass() == NetworkError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NETWORK);
                        type = "NetworkError";
                    }  else if (error.getClass() == NoConnectionError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION);
                        type = "NoConnectionError";
                    }  else if (error.getClass() == ServerError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR);
                        type = "ServerError";
                    }  else if (error.getClass() == TimeoutError.class) {
                        toastText = VolleyHttpClient.context.getResources().getString(R.string.C8_WEBSERVICE_ERROR_SERVER_NO_RESPONSE);
                        type  = "TimeoutError";
                    }  else if (error.getClass() == ParseError.class) {
                        type = "ParseError";
                    } else {
                        type = "General error";
                    }
                    Log.d(TAG, type);
                    String savedToastText = toastText == null ? "Error" : toastText;
                    String text = savedToastText + (error.getMessage() == null ? "" : ":" + error.getMessage());
                    c8Response.setErrorString(text);
                    callback.requestDidFailWithError(c8Response);



                    try {
                        // Unlike send's listener, a null params map is handled here, so the event
                        // is logged with Unknown for both names.
                        String operation =  params != null ? params.get("Operation")  : "Unknown";
                        String operationSave = operation != null ? operation : "Unknown";

                        String moduleParam = params != null ? params.get("Module") : "Unknown";
                        String moduleSave = moduleParam != null ? moduleParam : "Unknown";



                        FirebaseAnalyticsUtils.logHttpEvent(
                                methodInt,
                                statusCode,
                                url,
                                operationSave,
                                moduleSave,
                                endTime,
                                lengt,
                                c8Response.getErrorString()
                        );
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }) {


            @Override
            protected String getParamsEncoding() {
                return super.getParamsEncoding();
            }


            @Override
            public Map<String, String> getParams() throws AuthFailureError {


                // The same rule as send: no form parameters for GET, otherwise params are
                // form-encoded by Volley.
                return methodInt == Request.Method.GET ? null: params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                try {
                    // The same body rules as send: an explicit body is URL-encoded as one value,
                    // GET has no body, and otherwise the Volley form body gets paramsList pairs
                    // and Fmt.AC.Rights added.
                    if (body != null) {
                        String urlEncoded = URLEncoder.encode(body, "UTF-8");
                        return urlEncoded.getBytes("UTF-8");
                    }
                    if (methodInt == Request.Method.GET) return null;
                    byte[] bytes = null;
                    try {
                        bytes = super.getBody();
                    } catch (Throwable exc) {
                        Log.e(TAG, "failed to evaluete.", exc);
                        return null;
                    }
                    if (bytes == null) return null;
                    String savedString = new String(super.getBody());
                    StringBuilder b = new StringBuilder(savedString);
                    if (paramsList != null && paramsList.size() > 0) {
                        for (Pair p: paramsList) {
                            if (p.key != null && p.value != null) {
                                addKeyValue(b, p.key, p.value);
                            }
                        }
                    }
                    addAccessRightsRequest(b, params);
                    return b.toString().getBytes();
                } catch (Throwable exc) {
                    exc.printStackTrace();
                    return null;
                }


            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // When headers is non-null it is returned as is and replaces Volley's defaults
                // entirely; otherwise Volley's default headers are sent.
                Map<String, String> savedHeaders = super.getHeaders();
                if (headers != null) {
                    if (savedHeaders == null || savedHeaders.equals(Collections.emptyMap())) savedHeaders = new HashMap<>();
                    savedHeaders = headers;
                }
                return savedHeaders;
            }

        };
        // Tagging and the retry policy match the other senders, so stopRequests and the retry and
        // timeout settings apply here as well.
        stringRequest.setTag(tag);
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(timeout, retry,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        log(stringRequest);
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }


    /**
     * True only when Status is Failed, ignoring case, and Error equals SRV_ERR or ErrorAdmin
     * equals SRV_ERROR_ADMIN exactly. optString yields an empty string for a missing key, so
     * equals never sees null. For example {"Status":"failed","ErrorAdmin":SRV_ERROR_ADMIN} returns
     * true, and a Success status returns false.
     */
    public static boolean isSessionError(JSONObject response) {

        String status  =   response.optString("Status");

        String error =  response.optString("Error");
        String errorAdmin = response.optString("ErrorAdmin");

        return  !TextUtils.isEmpty(status) && status.equalsIgnoreCase("Failed") &&
                (!TextUtils.isEmpty(error) || !TextUtils.isEmpty(errorAdmin)) &&
                (error.equals(SRV_ERR) || errorAdmin.equals(SRV_ERROR_ADMIN));



    }

}
