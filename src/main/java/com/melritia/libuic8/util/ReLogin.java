/*
 * Runs a login and then a fixed chain of asynchronous server requests that prepares the app
 * session. A login reply (plain, SSO or Keycloak) reaches one of the login listeners, which fills
 * in the user and locale through processLoginResponse. The chain then fetches favorites,
 * localization data, the user list, the product version, the user-defined configuration and the
 * company locale table, and each listener starts the next request only on success. A failing step
 * reports through onReLoginFailed or the ILoginListener; the last step either notifies success or
 * restarts the app when the user's language changed. The callbacks of a login share the user, the
 * listener and the locale flags held in this instance.
 */
package com.melritia.libuic8.util;

import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.connectivity.NetworkConnectionStatus;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.localization.Localization;
import com.melritia.libuic8.register.NetworkRepositoryChangeUserProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReLogin {
    private static final String TAG = "ReLogin";
    private static final String TAG_KEYCLOAK = "ReLoginKeycloak";
    private static final String TAG_SSO = "ReLoginSSO";
    /**
     * Public request tag that loginListener passes to setFieldLang for the language-change
     * request.
     */
    public static final String TAG_REQUEST = ReLogin.class.getName();

    /**
     * Receives the onSuccess or onFailure outcome of the chain. Every callback checks it for null;
     * with no listener, the SSO and Keycloak entry points show their errors through the App
     * instead.
     */
    protected ILoginListener listener;
    /**
     * User being logged in. Each entry point sets it, processLoginResponse fills it in, and
     * onSyncDone saves it and installs it in the App.
     */
    protected C8User c8user;

    /**
     * Set in processLoginResponse when the verified server language differs from the app's current
     * language. onReLoginFinishedOK then restarts the app unless blockLocaleBasedRestart is set.
     */
    boolean localeChanged = false;
    /**
     * Pending language and country from setNewLocalization. A non-null languageToSet makes
     * loginListener send a language change instead of continuing the chain.
     */
    String countryToSet = null;
    String languageToSet = null;
    boolean blockLocaleBasedRestart = false;
    /**
     * Each processUserDefinedConfig call starts by setting this to true, and only a successful
     * size-config parse sets it back to false. listenerUserConfig goes on to the locale table only
     * when it is false.
     */
    private boolean userDefinedConfigFailed = false;

    /**
     * Both outcomes of setFieldLang call this with nulls and true. That clears the pending
     * language and suppresses the locale-change restart for later use of this instance.
     */
    public void setNewLocalization(String aLanguageToSet, String aCountryToSet, boolean aBlockLocaleBasedRestart){
        languageToSet = aLanguageToSet;
        countryToSet = aCountryToSet;
        this.blockLocaleBasedRestart = aBlockLocaleBasedRestart;
        Log.d(TAG, "setNewLocalization. languageToSet:" + languageToSet + " countryToSet:" + countryToSet
                +" blockLocaleBasedRestart:"+aBlockLocaleBasedRestart);
    }

    public String getCountryToSet() {
        return countryToSet;
    }

    public String getLanguageToSet() {
        return languageToSet;
    }

    public boolean isLocaleChanged() {
        return localeChanged;
    }

    public ReLogin() {
    }

    public ReLogin(ILoginListener ll) {
        listener = ll;
    }

    public ILoginListener getListener() {
        return listener;
    }

    public void setListener(ILoginListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the request tag from loginRequest when a server login is sent, and null for SSO and
     * quick login. An SSO user without a session token gets no request and no listener call. A
     * quick login (same user as before, not a relogin) skips the server: onSyncDone saves and
     * installs the stored user, and the listener succeeds at once.
     */
    public String login(C8User c8user, boolean fromRelogin) {
        C8Util.saveSerializationVersion();
        this.c8user = c8user;

        if (c8user.isSso()) {
            if (this.c8user.getSessionToken() != null) {
                // An SSO user already holds a session, so the chain starts at the favorites step
                // and skips processLoginResponse.
                C8WebService.getInstance().findFavoriteDeep(TAG, c8user, listenerFavorite);
            }
            return null;
        } else if (!c8user.isOldUserTheSame() || fromRelogin) {
            //fromRelogin means relogin.
            // user not the same or user comes from ones more in logged state
            return loginThroughServer(c8user);
        }
        //quick login
        onSyncDone();
        if (listener != null) {
            listener.onSuccess();
        }
        return null;
    }

    /**
     * Returns true only when the client-session request was sent. A null user, a missing session
     * token or no connection all return false; the last two first report the error to the listener
     * or, if there is none, on screen.
     */
    public boolean loginThroughSso(C8User c8user) {
        Log.d(TAG,"loginThroughSso");
        if (c8user == null) {
            return false;
        }
        String sessionToken = c8user.getSessionToken();
        if (sessionToken == null) {
            if (listener == null) {
                App.getApplication().showError(com.melritia.libuic8.R.string.error_no_session);
            } else {
                listener.onFailure(App.getApplication().getString(R.string.error_no_session));
            }
            return false;
        }
        this.c8user = c8user;
        if (NetworkConnectionStatus.getInstance().isConnected()) {
            FirebaseAnalyticsUtils.logPopup(TAG_SSO, App.getApplication().getC8user(), "Toast",
                    null, App.getApplication().getResources().getString(R.string.msg_user_info));
            // The session token is handed to the HTTP client before getClientSession is sent.
            VolleyHttpClient.setSsoSession(sessionToken);
            C8WebService.getInstance().getClientSession(TAG, c8user.getServerURL(), loginListenerSso);
            return true;
        }
        String error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_INTERNET_CONNECTION);
        if (listener != null) {
            listener.onFailure(error);
            FirebaseAnalyticsUtils.logError(TAG_SSO, App.getApplication().getC8user(), error);
        } else {
            FirebaseAnalyticsUtils.logError(TAG_SSO, App.getApplication().getC8user(), error);
            App.getApplication().showError(error);

        }
        return false;
    }

    /**
     * Sends the credential login. loginListener handles the reply, and the returned string is the
     * request tag from loginRequest.
     */
    public String loginThroughServer(C8User c8user) {
        this.c8user = c8user;
        return C8WebService.getInstance().loginRequest(TAG, c8user, loginListener);
    }

    /**
     * Returns null when the user is null or the device is offline; the offline case is reported as
     * in loginThroughSso. Otherwise returns what getKeycloakCurrentSession returns. The reply goes
     * to loginListener, so it is parsed like a credential login, with the session token taken from
     * $URL.
     */
    public String loginThroughKeycloak(C8User c8user) {
        Log.d(TAG, "loginThroughKeycloak");

        if (c8user == null) {
            Log.d(TAG, "loginThroughKeycloak.c8user == null -> return null");
            return null;
        }
        this.c8user = c8user;
        if (NetworkConnectionStatus.getInstance().isConnected()) {
            FirebaseAnalyticsUtils.logPopup(TAG_KEYCLOAK, App.getApplication().getC8user(), "Toast",
                    null, App.getApplication().getResources().getString(R.string.msg_user_info));
            Log.d(TAG, "loginThroughKeycloak. URL:" + c8user.getServerURL());
            return loginThroughKeycloakNextStep(c8user, loginListener);
        }
        String error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_INTERNET_CONNECTION);
        if (listener != null) {
            listener.onFailure(error);
            FirebaseAnalyticsUtils.logError(TAG_KEYCLOAK, App.getApplication().getC8user(), error);
        } else {
            FirebaseAnalyticsUtils.logError(TAG_KEYCLOAK, App.getApplication().getC8user(), error);
            App.getApplication().showError(error);
        }
        return null;
    }

    /**
     * Takes the listener as a parameter, so a caller can send the Keycloak session request with a
     * callback other than loginListener.
     */
    public String loginThroughKeycloakNextStep(C8User c8user, ICustomCallbackSelectors loginListener) {
        return C8WebService.getInstance().getKeycloakCurrentSession(TAG, c8user.getServerURL(), loginListener);
    }

    /**
     * Handles the SSO client-session reply. processLoginResponse reads the session token from
     * SecurityToken, and the favorites step then begins with the user name as its request tag.
     */
    ICustomCallbackSelectors loginListenerSso = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            Log.d(TAG, "loginListenerSso.requestDidFinishWithResponse");
            JSONObject response = c8Response.getJsonObject();
            // A missing JSON body or an unsuccessful status ends the chain with the response's
            // error string.
            if (response == null || !c8Response.isSuccessed()) {
                try {
                    String errorMessage = c8Response != null ? c8Response.getErrorString() : App.getApplication().getString(R.string.login_failed);
                    if ( listener != null) {
                        listener.onFailure(errorMessage);
                    }
                    Log.i(TAG, "Login failed. Text:" + errorMessage);
                } catch (Throwable ignored) {
                }
                return;
            }
            try {
                // A parse failure here, such as a reply with no NODES object, is reported with the
                // exception text and stops the chain before favorites.
                processLoginResponse(response, true);
                App.getApplication().showMsg(R.string.msg_user_info);
            } catch (Throwable e) {
                Log.e(TAG, "Login processing failed", e);
                if (listener != null) {
                    listener.onFailure(e.getLocalizedMessage());
                }
                return;
            }
            C8WebService.getInstance().findFavoriteDeep(c8user.getUserName(), c8user, listenerFavorite);
        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            super.requestDidFailWithError(c8Response);
            if ( listener != null) {
                listener.onFailure(c8Response != null ? c8Response.getErrorString() :
                        App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NETWORK));
            }
        }
    };


    /**
     * Handles credential and Keycloak login replies. With no pending language, success continues
     * to favorites. With a pending language, a language change is sent instead and its reply
     * notifies the listener directly, so the favorites, localization, users and configuration
     * steps do not run.
     */
    public ICustomCallbackSelectors loginListener = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            JSONObject response = c8Response.getJsonObject();
            if (response == null || !c8Response.isSuccessed()) {
                try {
                    String errorMessage = "";
                    // Without a JSON body only the response's error string is used: an error
                    // string of "Timeout" gives "\nTimeout.".
                    String status = response != null ? response.optString("Status") : null;
                    String error = response != null ? response.optString("Error") : c8Response.getErrorString();
                    String errorAdmin = response != null ? response.optString("ErrorAdmin") : null;
                    // org.json optString returns "" for missing keys, so for a JSON reply the null
                    // checks never drop a part. For example, Status "Failed", Error "Bad password" and no
                    // ErrorAdmin give "\nBad password.\n.". A Status of "Failed" is left out.
                    if (status != null && !status.equalsIgnoreCase("Failed")) {
                        errorMessage += status + ".";
                    }
                    if (error != null) {
                        errorMessage += "\n" + error + ".";
                    }
                    if (errorAdmin != null) {
                        errorMessage += "\n" + errorAdmin + ".";
                    }

                    if ( listener != null) {
                        listener.onFailure(errorMessage);
                    }
                    Log.i(TAG, "Login failed. Text:" + errorMessage);
                } catch (Throwable ignored) {
                }
                return;
            }
            try {
                processLoginResponse(response, false);
                App.getApplication().showMsg(R.string.msg_user_info);
            } catch (Throwable e) {
                Log.e(TAG, "Login processing failed", e);
                if (listener != null) {
                    listener.onFailure(e.getLocalizedMessage());
                }
                return;
            }

            if (languageToSet == null) {
                C8WebService.getInstance().findFavoriteDeep(TAG, c8user, listenerFavorite);
            } else {
                // The user URL comes from the App user, which processLoginResponse has just set to
                // c8user.
                String userUrl = App.getApplication().getC8user().getUserDetailsUrl();
                setFieldLang(languageToSet, userUrl, TAG_REQUEST);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            super.requestDidFailWithError(c8Response);
            // Transport failures skip the message building above and use the error string, or a
            // generic unknown-error text when it is null.
            String error = c8Response.getErrorString() != null ? c8Response.getErrorString() :
                    App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            onReLoginFailed(error);
        }

    };

    /**
     * Parses the favorites, then requests localization data for the app's current language with
     * listenerLocalized as the next step. Any exception ends the chain with its message.
     */
    ICustomCallbackSelectors listenerFavorite = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            Log.d(TAG, "listenerFavorite.requestDidFinishWithResponse");
            try {
                ActivityUtils.parseFavoriteDeep(c8Response);
                String lang = App.getApplication().getLang();
                Log.d(TAG, "====================Current language:" + lang);


                LocalizedData.getInstance().getLocalization(
                        App.getApplication().getC8user(),
                        lang,
                        listenerLocalized);
            } catch (Throwable t) {
                t.printStackTrace();
                onReLoginFailed(t.getLocalizedMessage());
            }
        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            super.requestDidFailWithError(c8Response);
            String errorMessage = c8Response != null ? c8Response.getErrorString() : "Failed get favorites";
            onReLoginFailed(errorMessage);
        }
    };

    /**
     * Checks that localization types were loaded. The counter lives in this single listener
     * object, so every exit path resets it and a later login can retry again. For example, a first
     * reply with no types re-requests and sets counter to 1; a second such reply fails the login
     * and resets it to 0.
     */
    final ICustomCallbackSelectors listenerLocalized = new DefaultHttpResponseListener() {

        // one retry is made when localization data is still missing
        int counter = 0;

        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "listenerLocalized.requestDidFinishWithResponse");
            try {
                if (LocalizedData.getInstance().getAllTypes() == null) {
                    if (counter == 0) {
                        String lang = App.getApplication().getLang();
                        LocalizedData.getInstance().getLocalization(
                                App.getApplication().getC8user(),
                                lang,
                                this);
                        counter++;
                    } else {
                        onReLoginFailed(response != null ? response.getErrorString() : App.getApplication().getString(R.string.err_localization));
                        counter = 0;
                    }
                } else {
                    counter = 0;
                    // Localization is ready, so the next step requests User nodes, handled by
                    // listenerUsers.
                    C8WebService.getInstance().searchNodesByType(TAG, App.getApplication().getC8user(),
                            "User", "FirstName", null, listenerUsers, null);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Exceptions are routed to the failure path so the listener still hears of them.
                requestDidFailWithError(response);
                counter = 0;
            }
        }

        @Override
        public void requestDidFailWithError(C8Response response) {
            onReLoginFailed(response != null ? response.getErrorString() : App.getApplication().getString(R.string.err_localization));
        }
    };

    /**
     * Stores the user list, then starts the server-configuration step. An unsuccessful reply
     * reports its Status field, or the response error string when there is no Status key.
     */
    ICustomCallbackSelectors listenerUsers = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "listenerUsers.requestDidFinishWithResponse");
            JSONObject responseObject = null;
            try {
                responseObject = response.getJsonObject();
                if (responseObject == null || !response.isSuccessed()) {
                    try {
                        String error = responseObject != null ? responseObject.optString("Status", response.getErrorString()) : response.getErrorString();
                        if ( listener != null) {
                            listener.onFailure( error);
                        }
                        Log.i(TAG, "Users failed. Text:" + error);
                    } catch (Throwable ignored) {
                    }
                    return;
                }
                try {
                    processUserResponse(responseObject);
                    getServerConfig();
                } catch (Throwable e) {
                    Log.e(TAG, "Get Users processing failed", e);
                    if (listener != null) {
                        listener.onFailure(e.getLocalizedMessage());
                    }
                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                requestDidFailWithError(response);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response response) {
            Log.d(TAG, "!!!!!!!!!Error Users failed");
            String errorMessage = response != null ? response.getErrorString() : "Failed get users";
            onReLoginFailed(errorMessage);
        }
    };

    /**
     * Goes on to the company locale table only when processUserDefinedConfig succeeded; its
     * failure paths have already told the listener.
     */
    ICustomCallbackSelectors listenerUserConfig = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "listenerUserConfig.requestDidFinishWithResponse");
            processUserDefinedConfig(response);
            if (!userDefinedConfigFailed) {
                getCompanyLocaleTable();
            }
        }

        @Override
        public void requestDidFailWithError(C8Response response) {
            super.requestDidFailWithError(response);
            String errorMessage = response != null ? response.getErrorString() : "Failed get server User defined configuration";
            onReLoginFailed(errorMessage);
        }
    };

    /**
     * Turns every entry of NODES.ResultNode into a node and replaces the persisted user list, so
     * an empty array stores an empty list. A missing key throws JSONException to the caller.
     */
    void processUserResponse(JSONObject response) throws JSONException {
        JSONObject NODES = response.getJSONObject("NODES");
        JSONArray ResultNode = NODES.getJSONArray("ResultNode");
        int length = ResultNode.length();
        ArrayList<IC8Node> users = new ArrayList<IC8Node>(length);
        for (int i = 0; i < length; i++) {
            JSONObject node = ResultNode.getJSONObject(i);
            IC8Node node1 = NodeFactory.getInstance().generateNode(node);
            users.add(node1);
        }

        PersistenceManager.getInstance().setUsers(users);
        Log.d(TAG, "===========Finished processing Users. Users count:" + length);
    }


    /**
     * Fills c8user from the first entry of NODES.ResultNode and from the first User node in
     * NODES.Node, then decides whether the app language must change, saves the user and installs
     * it in the App. isSSO picks the session-token field: SecurityToken for SSO, $URL otherwise. A
     * missing required key throws JSONException, which the calling listener reports as a login
     * failure.
     */
    void processLoginResponse(JSONObject response, boolean isSSO) throws JSONException {
        Log.d(TAG, "processLoginResponse");
        c8user.setServerResponse(response.toString());
        JSONObject RESULTS = response.getJSONObject("NODES");
        JSONArray ResultNode = RESULTS.getJSONArray("ResultNode");
        JSONObject o = ResultNode.getJSONObject(0);
        String userInfo = o.getString("UserInfo");
        c8user.setUserInfo(userInfo);
        String url = null;
        if (!isSSO) {
            url = o.getString("$URL");
        } else {
            url = o.getString("SecurityToken");
        }
        c8user.setSessionToken(url);

        // The server's UserLocale, when present, replaces the device language; optString with a
        // null default yields null only when the key is absent.
        String deviceLang = Locale.getDefault().getLanguage();
        String responseLocale = o.optString("UserLocale", null);
        Log.d(TAG, "Relogin processLoginResponse. responseLocale:" + responseLocale + " deviceLang:" + deviceLang);

        if (responseLocale != null) {
            deviceLang = responseLocale;
        }
        deviceLang = ActivityUtils.removeCountry(deviceLang);

        String langFromLocalization = null;
        if (Localization.isInstanceExists()) {
            langFromLocalization = Localization.getInstance().getLanguage();
            langFromLocalization = ActivityUtils.removeCountry(langFromLocalization);
        }
        // The app's current language comes first from an existing Localization instance, then from
        // the App property, and last from the login language itself. In that last case
        // localeChanged is true only if verifyLang alters the login language.
        String currentLangWithoutCoountry;
        if (langFromLocalization != null) {
            currentLangWithoutCoountry = langFromLocalization;
        } else {
            currentLangWithoutCoountry = App.getApplication().getLangProperty();
        }
        Log.d(TAG, "Relogin processLoginResponse. langFromLocalization:" + langFromLocalization + " App.getApplication().getLangProperty():" + App.getApplication().getLangProperty());
        if (currentLangWithoutCoountry == null) {
            currentLangWithoutCoountry = deviceLang;
        }
        String langFromLocale = App.getApplication().verifyLang(deviceLang);
        // Example: the server sends "de", verifyLang keeps "de", and the app is running "en".
        // localeChanged becomes true, and onReLoginFinishedOK will restart the app.
        localeChanged = !langFromLocale.equals(currentLangWithoutCoountry);
        Log.d(TAG, "Relogin processLoginResponse userLocale:"+deviceLang+" verifiedLang:"+langFromLocale+" langInApp:"+currentLangWithoutCoountry+" localeChanged:"+localeChanged);
        App.getApplication().saveUserLocale(langFromLocale);
        App.getApplication().setProfileLocaleLang(langFromLocale);
        c8user.setUserLocale(langFromLocale);

        JSONArray arrayNodes = RESULTS.getJSONArray("Node");
        if (arrayNodes != null) {
            String preferncesUrl = null;
            String detailsUrl = null;
            String typeStr = null;
            int len = arrayNodes.length();
            for (int i = 0; i < len; i++) {
                JSONObject objectNode = arrayNodes.getJSONObject(i);
                typeStr = objectNode.optString("$Type");
                // Only the first User node is used. Its UserID becomes the user name and is saved
                // as credentials with no password.
                if (!TextUtils.isEmpty(typeStr) && typeStr.equals("User")) {

                    preferncesUrl = objectNode.optString("Preferences");
                    c8user.setUserPreferncesUrl(preferncesUrl);
                    detailsUrl = objectNode.optString("Details");
                    c8user.setUserDetailsUrl(detailsUrl);
                    String uname = objectNode.optString("UserID");
                    c8user.setUserName(uname);
                    PersistenceManager.getInstance().saveCredentials(uname, null, c8user.getServerURL());
                    break;
                }
            }
        }
        String nameStr = o.optString("UserInfo");
        if (nameStr == null) {
            nameStr = "Unknown";
        }
        c8user.setUserNodeId(nameStr);

        // Roles keep the server's order with duplicates dropped; when there is no UserMembership
        // array the user gets an empty set rather than null.
        JSONArray roles = o.optJSONArray("UserMembership");
        Set<String> roleNames = null;
        if (roles != null) {
            int length = roles.length();
            roleNames = new LinkedHashSet<String>(length);
            for (int i = 0; i < length; i++) {
                roleNames.add(roles.getString(i));
            }
        } else {
            roleNames = new LinkedHashSet<String>(0);
        }
        c8user.setRoles(roleNames);
        // Replaces the verified language set above with deviceLang, so the user object and the
        // App's saved locale can hold different values.
        c8user.setUserLocale(deviceLang);
        PersistenceManager.getInstance().saveUser(c8user);
        App.getApplication().setC8user(c8user);
        LifeCycleManager.getInstance().updateLocale();
        C8Util.saveSerializationVersion();
        Constants.updateDrawerStrings();
    }


    /**
     * Marks the session logged in, persists and installs c8user, then refreshes locale-dependent
     * strings and synced localized data. Both the quick-login path and the end of the full chain
     * use it.
     */
    public void onSyncDone() {
        PersistenceManager.getInstance().setLoggedIn(true);
        PersistenceManager.getInstance().saveUser(c8user);
        App.getApplication().setC8user(c8user);
        LifeCycleManager.getInstance().updateLocale();
        Constants.updateDrawerStrings();
        LocalizedData.getInstance().onInitSyncedData();
    }

    /**
     * Sends one operation batch that fills the template's three placeholders in order: the
     * language change on the user details node, a validate node for that URL, and a flush. Either
     * reply clears the pending language and blocks the locale restart; success calls onSuccess
     * directly.
     */
    public void setFieldLang(String lang, String uRL, String requestTag) {
        Log.d(TAG,"setFieldLang lang:"+lang+" userUrl:"+uRL+" TAG_REQUEST:"+ requestTag);
        String xml = NetworkRepositoryChangeUserProfile.makeLangChangeNode(lang, uRL).toXml();
        xml = com.melritia.libcentric8.operations.Module.getTemplate(
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1________PAR2________PAR3____</NODES_OPERATIONS>",
                xml, Change.getXmlValidateNode(uRL, true), "<FlushChanges/>");

        DefaultHttpResponseListener syncLang = new DefaultHttpResponseListener() {
            @Override
            public void requestDidFinishWithResponse(C8Response response) {
                Log.d(TAG,"setFieldLang requestDidFinishWithResponse");
                ReLogin.this.setNewLocalization(null, null, true);
                if ( listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void requestDidFailWithError(C8Response response) {
                Log.d(TAG,"setFieldLang requestDidFailWithError");
                super.requestDidFailWithError(response);
                ReLogin.this.setNewLocalization(null, null, true);
                String errorMessage = response.getErrorString();
                if ( listener != null) {
                    listener.onFailure(errorMessage);
                }
            }
        };
        C8WebService.getInstance().opExecute(requestTag, App.getApplication().getC8user(), xml, syncLang);
    }

    /**
     * Fetches the product version; a successful reply moves on to the user-defined configuration
     * step through listenerUserConfig.
     */
    public void getServerConfig() {
        C8WebService.getInstance().getProductVersion(TAG, App.getApplication().getC8user(), new DefaultHttpResponseListener() {
            @Override
            public void requestDidFinishWithResponse(C8Response response) {
                Log.d(TAG, "getServerConfig.requestDidFinishWithResponse");
                processServerConfig(response);
                // A parse error in processServerConfig is only logged and the chain goes on. A
                // failed response reports failure and ends the chain.
                if (response == null || response.isSuccessed()) {
                    ActivityUtils.getUserConfigParams(listenerUserConfig);
                }
            }

            @Override
            public void requestDidFailWithError(C8Response response) {
                super.requestDidFailWithError(response);
                String errorMessage = response != null ? response.getErrorString() : "Failed get server configuration";
                onReLoginFailed(errorMessage);
            }
        });
    }

    /**
     * Stores the first ResultNode of the product-version reply as a node. Parse errors are only
     * logged. An unsuccessful reply reports failure, and the caller then does not continue.
     */
    void processServerConfig(C8Response response) {
        try {
            if (response.isSuccessed()) {
                try {
                    JSONObject ps = response.getJsonObject();
                    ps = ps.optJSONObject("NODES");
                    JSONArray serverConfig = ps.optJSONArray("ResultNode");
                    JSONObject so = serverConfig.getJSONObject(0);
                    IC8Node c8Node = NodeFactory.getInstance().generateNode(so);
                    PersistenceManager.getInstance().setProductVersion(c8Node);
                } catch (Throwable e) {
                    Log.e(TAG, "!!!!!!!!Error problem parsing processServerConfig response ", e);
                }
            } else {
                Log.e(TAG, "!!!!!!!!Error problems in response processServerConfig");
                String errorMessage = response != null ? response.getErrorString() : "Failed get server configuration";
                onReLoginFailed(errorMessage);
            }
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!Error problems in processServerConfig", t);
        }
    }

    /**
     * Called after the company locale table step; here it goes straight to onReLoginFinishedOK.
     */
    public void doSpecificLoginLogic(){
        Log.d(TAG, "doSpecificLoginLogic");
        onReLoginFinishedOK();
    }

    /**
     * Finishes a full login. It installs the user, applies the user's locale with the country
     * taken from langCountryArray at the App's locale index, and stores that index plus one.
     */
    public void onReLoginFinishedOK(){
        Log.d(TAG, "onReLoginFinishedOK");
        App.getApplication().cancelToast();
        onSyncDone();
        int index = App.getApplication().getLocaleIndex();
        String country = App.getApplication().getResources().getStringArray(R.array.langCountryArray)[index];
        Localization.getInstance().setLocale(App.getApplication(), c8user.getUserLocale(),country,null);
        ActivityUtils.setLangIndex(index + 1);
        PersistenceManager.getInstance().saveUser(c8user);

        // A changed language restarts the app and exits the process, so the listener is never
        // called on this path.
        if (localeChanged && !blockLocaleBasedRestart) {
            Log.d(TAG, "onReLoginFinishedOK.localeChanged" );
            App.getApplication().changeLocale(null, c8user.getUserLocale(), country);
            App.getApplication().initLocale();
            ActivityUtils.restartApplication(null);
            System.exit(0);
        } else if ( listener != null) {
            Log.d(TAG, "onReLoginFinishedOK.listener.onSuccess()" );
            listener.onSuccess();
        }
    }



    /**
     * Single failure exit for the chain steps: cancels any App toast and passes the message on to
     * the listener.
     */
    public void onReLoginFailed(String errorMessage){
        Log.e(TAG, "onReLoginFailed");
        App.getApplication().cancelToast();
        if ( listener != null) {
            listener.onFailure(errorMessage);
        }
    };

    /**
     * Receives the outcome of a login; onFailure gets the server's error text or a local message.
     */
    public interface ILoginListener {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * The failure flag is set before any work, so every exit except a successful processSizeConfig
     * leaves it true. Each failure path here calls onReLoginFailed. A null response throws at
     * isSuccessed and ends with the generic failure message.
     */
    void processUserDefinedConfig(C8Response response) {
        userDefinedConfigFailed = true;
        try {
            if (response.isSuccessed()) {
                try {
                    ActivityUtils.processSizeConfig(response);
                    userDefinedConfigFailed = false;
                } catch (Throwable e) {
                    Log.e(TAG, "!!!!!!!!Error problem parsing processUserDefinedConfig response ", e);
                    String errorMessage = response != null ? response.getErrorString() : "Failed to process User defined configuration";
                    onReLoginFailed(errorMessage);
                }
            } else {
                Log.e(TAG, "!!!!!!!!Error problems in response processUserDefinedConfig");
                String errorMessage = response != null ? response.getErrorString() : "Failed get User defined configuration";
                onReLoginFailed(errorMessage);
            }
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!Error problems in processUserDefinedConfig", t);
            onReLoginFailed("Problem happened getting User defined Locale");
        }
    }

    /**
     * Reads the Locale reflection instance for the app's current language together with its
     * SetupSettings child. Once the reply is processed, the login finishes through
     * doSpecificLoginLogic.
     */
    public void getCompanyLocaleTable() {
        String url = "centric://REFLECTION/INSTANCE/Locale/" + App.getApplication().getLang();
        String[] childSelectors = new String[]{
                "Child:SetupSettings"
        };
        DefaultHttpResponseListener localeValueListener = new DefaultHttpResponseListener() {
            @Override
            public void requestDidFinishWithResponse(C8Response response) {
                Log.d(TAG, "getCompanyLocaleTable.requestDidFinishWithResponse");
                processCompanyDefinedLocale(response);
                doSpecificLoginLogic();
            }

            @Override
            public void requestDidFailWithError(C8Response response) {
                super.requestDidFailWithError(response);
                String errorMessage = response != null ? response.getErrorString() : "Error in response. Failed get company locale table";
                onReLoginFailed(errorMessage);
            }
        };
        C8WebService.getInstance().searchNodeByUrlByXml(TAG, App.getApplication().getC8user(), url, null, childSelectors, null, localeValueListener);
    }

    /**
     * A successful reply whose locale config fails to parse is only logged, so a missing locale
     * node still lets the login finish. An unsuccessful reply reports failure.
     */
    void processCompanyDefinedLocale(C8Response response) {
        try {
            if (response.isSuccessed()) {
                try {
                    ActivityUtils.processUserLocaleConfig(response);
                } catch (Throwable e) {
                    Log.e(TAG, "!!!!!!!!Error problem parsing processUserDefinedLocale response. Seems like node not exists", e);
                }
            } else {
                Log.e(TAG, "!!!!!!!!Error problems in response processUserDefinedLocale");
                String errorMessage = response != null ? response.getErrorString() : "Error in response 2. Failed get User defined Locale";
                onReLoginFailed(errorMessage);
            }
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!Error problems in processUserDefinedLocale", t);
            String errorMessage = response != null ? response.getErrorString() : "Problem happened in getting user defined Locale";
            onReLoginFailed(errorMessage);
        }
    }



}
