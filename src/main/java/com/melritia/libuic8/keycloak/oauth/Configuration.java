/*
 * Builds the Keycloak client settings as a JSON object, from values the application supplies plus
 * endpoint URLs derived from the persisted server URL. It then hashes that JSON text and checks
 * and caches each value as a typed field. The accepted hash is kept in SharedPreferences under a
 * per-server key: hasConfigurationChanged compares against it and acceptConfiguration writes it.
 * getInstance shares one instance through a weak reference, and clear drops that reference so the
 * next call rebuilds from the current server. Check failures never escape the constructor; they
 * are recorded and reported through isValid and getConfigurationError.
 */
package com.melritia.libuic8.keycloak.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/*
 Builds the Keycloak authorization configuration for the current server and provides
 type-safe access to it.
 */

public final class Configuration {
    private static final String TAG = "Configuration";
    /**
     * Weakly held shared instance. Once it is collected or cleared, getInstance builds a fresh
     * one, which re-reads the server URL and the application values.
     */
    private static WeakReference<Configuration> sInstance = new WeakReference<>(null);
    private static final String PREFS_NAME = "config";
    private static final String KEY_LAST_HASH = "lastHash";
    private final SharedPreferences mPrefs;
    /**
     * Hash of the whole generated JSON text. Changing any value, such as the client id, the server
     * URL or the debug flag, gives a different hash.
     */
    private String mConfigHash;
    private JSONObject mConfigJson;
    private final Resources mResources;
    private String mClientId;
    private Uri mAuthEndpointUri;
    private Uri mTokenEndpointUri;
    private Uri mEndSessionEndpoint;
    private Uri mRegistrationEndpointUri;
    private Uri mUserInfoEndpointUri;
    private Uri mRedirectUri;
    private Uri mEndSessionRedirectUri;
    private String mScope;
    private Uri mDiscoveryUri;
    private boolean mHttpsRequired;

    /**
     * Message of the first check that failed while reading; null means every check passed.
     */
    @Nullable
    private String mConfigError;
    private final Context mContext;

    public static Configuration getInstance(Context context) {
        // clear() sets the holder itself to null, so it has to be recreated before get() can be
        // called.
        if (null == sInstance) {
            sInstance = new WeakReference<>(null);
        }
        Configuration config = sInstance.get();
        if (config == null) {
            config = new Configuration(context);
            sInstance = new WeakReference<Configuration>(config);
        }
        return config;
    }

    /**
     * Construction does not throw for a bad configuration. The exception message is stored
     * instead, so callers must check isValid before using the getters.
     */
    public Configuration(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mResources = mContext.getResources();
        try {
            readConfiguration();
        } catch (InvalidConfigurationException ex) {
            mConfigError = ex.getMessage();
        }
    }

    public static void clear() {
        sInstance = null;
    }

    /**
     * True when no hash has been accepted yet for this server (null) or when the stored one
     * differs. After resetConfigurationHash stores "", any non-empty current hash counts as
     * changed.
     */
    public boolean hasConfigurationChanged() {
        String lastHash = getLastKnownConfigHash();
        return !mConfigHash.equals(lastHash);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isValid() {
        return mConfigError == null;
    }

    @Nullable
    public String getConfigurationError() {
        return mConfigError;
    }

    /**
     * Persisting the current hash makes hasConfigurationChanged return false until the generated
     * JSON changes.
     */
    public void acceptConfiguration() {
        mPrefs.edit().putString(getHashKey(), mConfigHash).apply();
    }

    /**
     * Static, so it needs no instance. It stores an empty string under the current server's key
     * rather than removing the entry.
     */
    public static void resetConfigurationHash(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(getHashKey(), "").apply();
    }

    public static final String getHashKey() {
        return App.getApplication().getPackageName() + PersistenceManager.getInstance().getServerUrl() + KEY_LAST_HASH;
    }

    @Nullable
    public String getClientId() {
        return mClientId;
    }

    @Nullable
    public String getScope() {
        return mScope;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    @Nullable
    public Uri getDiscoveryUri() {
        return mDiscoveryUri;
    }

    public Uri getEndSessionRedirectUri() {
        return mEndSessionRedirectUri;
    }

    public Uri getAuthEndpointUri() {
        return mAuthEndpointUri;
    }

    public Uri getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    public Uri getEndSessionEndpoint() {
        return mEndSessionEndpoint;
    }

    @Nullable
    public Uri getRegistrationEndpointUri() {
        return mRegistrationEndpointUri;
    }

    public Uri getUserInfoEndpointUri() {
        return mUserInfoEndpointUri;
    }

    public boolean isHttpsRequired() {
        return mHttpsRequired;
    }

    /**
     * The choice follows the https_required flag read from the JSON, which makeConfigurationJson
     * sets to true unless the app runs in debug mode.
     */
    public ConnectionBuilder getConnectionBuilder() {
        if (isHttpsRequired()) {
            return DefaultConnectionBuilder.INSTANCE;
        } else {
            return ConnectionBuilderForTesting.INSTANCE;
        }
    }

    /**
     * Null when nothing has been stored for the current server's key.
     */
    @Nullable
    private String getLastKnownConfigHash() {
        return mPrefs.getString(getHashKey(), null);
    }

    private void makeConfigurationJson() throws JSONException {
        mConfigJson = new JSONObject();

        mConfigJson.put("client_id",App.getApplication().getKeycloakClientId());
        mConfigJson.put("redirect_uri",App.getApplication().getKeycloakRedirectUri());
        mConfigJson.put("end_session_redirect_uri",App.getApplication().getKeycloakEndSessionRedirectUri());
        mConfigJson.put("authorization_scope",App.getApplication().getKeycloakAuthorizationScope());
        mConfigJson.put("discovery_uri",App.getApplication().getDiscoveryUri());

        final String serverUrl = PersistenceManager.getInstance().getServerUrl();

        String authorization_endpoint_uri = serverUrl+":8453/auth/realms/centric8/protocol/openid-connect/auth";

        mConfigJson.put("authorization_endpoint_uri",authorization_endpoint_uri);

        String token_endpoint_uri = serverUrl+":8453/auth/realms/centric8/protocol/openid-connect/token";
        mConfigJson.put("token_endpoint_uri",token_endpoint_uri);

        String registration_endpoint_uri = serverUrl+":8453/auth/realms/centric8/clients-registrations/openid-connect";
        mConfigJson.put("registration_endpoint_uri",registration_endpoint_uri);

        String user_info_endpoint_uri = serverUrl+":8453/auth/realms/centric8/protocol/openid-connect/userinfo";
        mConfigJson.put("user_info_endpoint_uri",user_info_endpoint_uri);

        String end_session_endpoint = serverUrl+":8453/auth/realms/centric8/protocol/openid-connect/logout";
        mConfigJson.put("end_session_endpoint",end_session_endpoint);

        // A release build reaches Keycloak over https only (the default builder); a debuggable one
        // may also use a plain http server, such as a test server on this machine.
        mConfigJson.put("https_required",!App.getApplication().isDebugMode());

        // toString(2) pretty-prints with a two-space indent.
        Log.i(TAG, "Keycloak config:\n" + mConfigJson.toString (2));
    }

    // Reads the configuration and cache values for reuse.
    @AnyThread
    private void readConfiguration() throws InvalidConfigurationException {

        // Any failure while building the JSON, including from the application getters, is logged
        // and rethrown as the one checked exception the constructor records.
        try {
            makeConfigurationJson();
        } catch (Throwable err)
        {
            Log.e(TAG, "Failed to make Keycloak configuration",err);
            throw new InvalidConfigurationException("Failed to make Keycloak configuration: "+err.getMessage());
        }

        try {
            // The hash is taken before any field is checked, so it reflects the raw JSON text.
            mConfigHash = ActivityUtils.encode256(mConfigJson.toString());
        } catch (Throwable err)
        {
            Log.e(TAG, "Failed to make Keycloak configuration encode256",err);
            throw new InvalidConfigurationException("Failed to make Keycloak configuration encode256: "+err.getMessage());
        }

        // The client id is optional. When it is absent and no discovery URI is set, a registration
        // endpoint becomes required below.
        mClientId = getConfigString("client_id");
        mScope = getRequiredConfigString("authorization_scope");

        // Both redirect URIs are checked first, because isRedirectUriRegistered resolves an intent
        // built from mRedirectUri.
        mRedirectUri = getRequiredConfigUri("redirect_uri");
        mEndSessionRedirectUri = getRequiredConfigUri("end_session_redirect_uri");

        if (!isRedirectUriRegistered()) {
            throw new InvalidConfigurationException(
                    "redirect_uri is not handled by any activity in this app! "
                            + "Ensure that the appAuthRedirectScheme in your build.gradle file "
                            + "is correctly configured, or that an appropriate intent filter "
                            + "exists in your app manifest.");
        }

        // With a discovery URI only that URI is kept and the explicit endpoint fields stay null;
        // without one, each endpoint must be an http or https URI. The end-session endpoint only
        // needs to be absolute and hierarchical.
        if (getConfigString("discovery_uri") == null) {
            mAuthEndpointUri = getRequiredConfigWebUri("authorization_endpoint_uri");
            mTokenEndpointUri = getRequiredConfigWebUri("token_endpoint_uri");
            mUserInfoEndpointUri = getRequiredConfigWebUri("user_info_endpoint_uri");
            mEndSessionEndpoint = getRequiredConfigUri("end_session_endpoint");

            if (mClientId == null) {
                mRegistrationEndpointUri = getRequiredConfigWebUri("registration_endpoint_uri");
            }
        } else {
            mDiscoveryUri = getRequiredConfigWebUri("discovery_uri");
        }

        // Defaults to true when the key is missing.
        mHttpsRequired = mConfigJson.optBoolean("https_required", true);
    }

    @Nullable
    String getConfigString(String propName) {
        // optString returns "" for a missing key. After trimming, an empty or whitespace-only
        // value is returned as null, so it counts as absent.
        String value = mConfigJson.optString(propName);
        if (value == null) {
            return null;
        }

        value = value.trim();

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return value;
    }

    @NonNull
    private String getRequiredConfigString(@NonNull String propName)
            throws InvalidConfigurationException {
        String value = getConfigString(propName);
        if (null == value) {
            throw new InvalidConfigurationException(propName + " is required but not specified in the configuration");
        }

        return value;
    }

    @NonNull
    Uri getRequiredConfigUri(String propName) throws InvalidConfigurationException {
        String uriStr = getRequiredConfigString(propName);
        Uri uri;
        try {
            uri = Uri.parse(uriStr);
        } catch (Throwable ex) {
            throw new InvalidConfigurationException(propName + " could not be parsed", ex);
        }

        if (!uri.isHierarchical() || !uri.isAbsolute()) {
            throw new InvalidConfigurationException(propName + " must be hierarchical and absolute");
        }

        if (!TextUtils.isEmpty(uri.getEncodedUserInfo())) {
            throw new InvalidConfigurationException(propName + " must not have user info");
        }

        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            throw new InvalidConfigurationException(propName + " must not have query parameters");
        }

        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            throw new InvalidConfigurationException(propName + " must not have a fragment");
        }

        return uri;
    }

    Uri getRequiredConfigWebUri(String propName) throws InvalidConfigurationException {
        Uri uri = getRequiredConfigUri(propName);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || (!"http".equals(scheme) && !"https".equals(scheme))) {
            throw new InvalidConfigurationException(propName + " must have an http or https scheme");
        }
        return uri;
    }

    @AnyThread
    private boolean isRedirectUriRegistered() {
        Intent intentToResolve = new Intent();
        intentToResolve.setPackage(mContext.getPackageName());
        intentToResolve.setAction(Intent.ACTION_VIEW);
        intentToResolve.addCategory(Intent.CATEGORY_BROWSABLE);
        intentToResolve.setData(mRedirectUri);

        List<ResolveInfo> resolveInfoList =
                mContext.getPackageManager().queryIntentActivities(intentToResolve, 0);
        return !resolveInfoList.isEmpty();
    }

    /**
     * Checked exception carrying the reason that readConfiguration failed; the constructor keeps
     * only its message.
     */
    public static final class InvalidConfigurationException extends Exception {
        InvalidConfigurationException(String reason) {
            super(reason);
        }

        InvalidConfigurationException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }
}
