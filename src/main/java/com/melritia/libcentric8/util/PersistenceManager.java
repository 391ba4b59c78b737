/*
 * Keeps the app's login, server, search, sync and cached-model state in the default
 * SharedPreferences of the context that VolleyHttpClient reports, reached through one lazily
 * created shared instance. Most keys are scoped to a server by getServerKeyName, which prefixes
 * them with the host of the stored server URL. The URL must therefore be saved first, through
 * saveUserUrl, saveCredentials or saveUser, before any scoped key is read or written; otherwise a
 * RuntimeException follows. The server URL, the logged-in flag and the session-token entries use
 * fixed unscoped keys instead. Objects such as IC8Node values and lists are wrapped in a Bundle,
 * which saveBundle flattens into a Parcel and stores as Base64 text, and getBundle restores. Every
 * write ends with a synchronous commit, and a set of pending sync URLs is consumed one entry at a
 * time under a lock.
 */
package com.melritia.libcentric8.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.VolleyHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Provides a singleton access to the persistence services such as preferences, url/mode selection, user information.
 */
public class PersistenceManager {

    private static final String TAG = "PersistenceManager";

    /**
     * The single shared instance, created on the first getInstance call and kept for the life of
     * the process.
     */
    private static PersistenceManager me;
    /**
     * Guards the read-modify-write of the pending URL set in getNextUrl and saveNextUrls, so two
     * threads cannot both take the same URL.
     */
    final Object lockUrl = new Object();

    /**
     * Synchronized so that threads racing on the first call still create only one instance.
     */
    public static synchronized PersistenceManager getInstance() {
        if (me == null) {
            me = new PersistenceManager();
        }
        return me;
    }

    public String getUserName() {
        // The username key is scoped by host, so each server keeps its own saved credentials; this
        // throws when no valid server URL is stored.
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.username"), null);
    }

    public String getPassword() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.password"), null);
    }

    public String getServerUrl() {
        // Unscoped because getServerKeyName derives every scoped key from this URL, so the URL
        // itself cannot be looked up under a scoped key.
        return getInstance().getPreferences().getString("com.melritia.preferences.url", null);
    }

    public String getSsoSessionToken() {
        // Unscoped, so one SSO token is shared whichever server URL is stored; null when none has
        // been saved.
        return getInstance().getPreferences().getString("com.melritia.preferences.session.token", null);
    }

    public void setSsoSessionToken(String token) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putString("com.melritia.preferences.session.token", token);
        editor.commit();
    }

    //KEYCLOAK
    public String getKeycloakSessionToken() {
        // Unscoped like the SSO token; returns null when no Keycloak token has been saved.
        return getInstance().getPreferences().getString("com.melritia.preferences.session.token.keycloak", null);
    }

    public void setKeycloakSessionToken(String token) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putString("com.melritia.preferences.session.token.keycloak", token);
        editor.commit();
    }

    public int getKeycloakSessionTokenPeriod() {
        // Returns -1 when no period has been saved, so callers can tell "never set" apart from a
        // real period.
        return getInstance().getPreferences().getInt("keycloak.period", -1);
    }

    public void setKeycloakSessionTokenPeriod(int period) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putInt("keycloak.period", period);
        editor.commit();
    }

    public long getKeycloakSessionTokenExpiration() {
        // Returns -1 when no expiration has been saved.
        return getInstance().getPreferences().getLong("keycloak.expiration", -1);
    }

    public void setKeycloakSessionTokenExpiration(long expiration) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putLong("keycloak.expiration", expiration);
        editor.commit();
    }

    public String getServerHost() {
        String urlString = getServerUrl();
        return getServerHost(urlString);
    }

    public String getServerHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            URL urlObj = new URL(url);
            return urlObj.getHost();
        } catch (Throwable e) {
            Log.e(TAG, "Failed to extract host from " + url, e);
        }
        return null;
    }

    public void setLoggedIn(boolean loggedIn) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putBoolean("com.melritia.preferences.loggedin", loggedIn);
        editor.commit();
    }

    public boolean isLoggedIn() {
        // Unscoped and defaults to false, so it can be read before any server URL exists.
        return getInstance().getPreferences().getBoolean("com.melritia.preferences.loggedin", false);
    }

    public void saveCredentials(String name, String pass, String url) {
        {
            PersistenceManager manager = getInstance();
            // The URL must be committed before the keys below are built, because getServerKeyName
            // reads the stored URL. If url is null, saveUserUrl stores nothing, and the
            // credentials go under the previously stored host, or this throws when none is stored.
            manager.saveUserUrl(url);
            SharedPreferences.Editor editor = manager.getPreferences().edit();
            Log.d(TAG, "saveUser. userName:" + name);
            editor.putString(manager.getServerKeyName("com.melritia.preferences.username"), name);
            // Only the password length is logged, never its value; a null password counts as 0.
            Log.d(TAG, "saveUser. password length:" + (pass == null ? 0 : pass.length()));
            editor.putString(manager.getServerKeyName("com.melritia.preferences.password"), pass);
            editor.commit();
        }
    }

    public void saveUserUrl(String serverUrl) {
        Log.d(TAG, "saveUser. serverUrl:" + serverUrl);
        // A null URL is ignored, so the previously stored URL stays in place.
        if (serverUrl != null) {
            SharedPreferences.Editor editor = getInstance().getPreferences().edit();
            editor.putString("com.melritia.preferences.url", serverUrl);
            editor.commit();
        }
    }

    /**
     * Saves user info.
     *
     * @param user
     */
    public void saveUser(C8User user) {
        if (user != null) {
            // saveCredentials commits the user's server URL first, so every scoped key written
            // below uses that user's host.
            saveCredentials(user.getUserName(), user.getPassword(), user.getServerURL());
            PersistenceManager manager = getInstance();
            SharedPreferences.Editor editor = manager.getPreferences().edit();
            editor.putString(manager.getServerKeyName("com.melritia.preferences.locale"), user.getUserLocale());
            Log.d(TAG, "saveUser. user Locale:" + user.getUserLocale());
            editor.putString(manager.getServerKeyName("com.melritia.preferences.use.node"), user.getUserNodeId());
            Log.d(TAG, "saveUser. UserNodeId:" + user.getUserNodeId());
            // Roles are joined with commas and split on commas again by getUserRoles, so a role
            // name that contains a comma comes back as two roles. For example, ["admin","viewer"]
            // is stored as "admin,viewer".
            String strRoles = String.join(",", user.getRoles());
            Log.d(TAG, "saveUser. strRoles:" + user.getRoles().size());
            editor.putString(manager.getServerKeyName("com.melritia.preferences.use.roles"), strRoles);
            String strUrlUserDetails = user.getUserDetailsUrl();
            Log.d(TAG, "saveUser. strUrlUserDetails:" + strUrlUserDetails);
            editor.putString(manager.getServerKeyName("com.melritia.preferences.user.details.url"), strUrlUserDetails);
            String userPreferencesUrl = user.getUserPreferncesUrl();
            Log.d(TAG, "saveUser. userPreferencesUrl:" + userPreferencesUrl);
            editor.putString(manager.getServerKeyName("com.melritia.preferences.user.preferences.url"), userPreferencesUrl);

            editor.commit();
        }
    }

    /**
     * Default passed to getStringSet in getNextUrl. Nothing in this class assigns it, so it stays
     * null, and a missing URL queue reads as null.
     */
    static private Set<String> nullSet;

    public String getUserPreferencesUrl() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.user.preferences.url"), null);
    }

    public String getUserDetailsUrl() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.user.details.url"), null);
    }

    public Set<String> getUserRoles() {
        PersistenceManager manager = getInstance();
        String strRoles = manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.use.roles"), null);
        // An empty string is what an empty role list produces in saveUser; it maps to an empty set
        // rather than a set holding "".
        if (strRoles == null || strRoles.isEmpty()) {
            Log.d(TAG, "getUserRoles. null");
            return new LinkedHashSet<String>(0); // Empty set
        }
        Log.d(TAG, "getUserRoles." + strRoles);
        // String.split drops trailing empty strings. The LinkedHashSet keeps the first-seen order
        // and removes duplicates, so "a,b,a" becomes {a, b}.
        String[] ret = strRoles.split(",");
        List<String> listOfStrings = Arrays.asList(ret);
        return new LinkedHashSet<>(listOfStrings);
    }

    public String getUserLocale() {
        PersistenceManager manager = getInstance();
        // Falls back to Locale.ENGLISH's language code ("en") when no locale has been saved for
        // this host.
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.locale"), Locale.ENGLISH.getLanguage());
    }

    public boolean isFeatureActive(String name) {
        PersistenceManager manager = getInstance();
        // The feature name is scoped by host, so a flag set for one server does not apply to
        // another. Unknown names read as false.
        return manager.getPreferences().getBoolean(getInstance().getServerKeyName(name), false);
    }

    public void setFeatureActive(String name, boolean isActive) {
        PersistenceManager manager = getInstance();
        SharedPreferences.Editor editor = manager.getPreferences().edit();
        editor.putBoolean(getInstance().getServerKeyName(name), isActive);
        editor.commit();
    }

    /**
     * Saves the login response string to preferences.
     *
     * @param userJSON
     */
    public void saveUserLoginResponse(String userJSON) {
        PersistenceManager manager = getInstance();
        SharedPreferences.Editor editor = manager.getPreferences().edit();
        // Stores the raw response text without parsing it; getUserLoginResponse returns it
        // unchanged, or null if none.
        editor.putString(manager.getServerKeyName("com.melritia.preferences.login"), userJSON);
        editor.commit();
    }

    public String getUserLoginResponse() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.login"), null);
    }

    public void saveUserInfo(String userJSON) {
        PersistenceManager manager = getInstance();
        SharedPreferences.Editor editor = manager.getPreferences().edit();
        editor.putString(manager.getServerKeyName("com.melritia.preferences.userinfo"), userJSON);
        editor.commit();
    }

    public String getUserInfo() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.userinfo"), null);
    }

    public String getUserNodeId() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.use.node"), null);
    }

    public SharedPreferences getPreferences() {
        // Fetches the preferences again on each call, from whatever context VolleyHttpClient
        // currently reports.
        return PreferenceManager.getDefaultSharedPreferences(VolleyHttpClient.getContext());
    }

    public void saveSearchQuery(String query) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putString(getInstance().getServerKeyName("com.melritia.preferences.search"), query);
        editor.commit();
    }

    public String getSearchQuery() {
        // Defaults to an empty string rather than null, which lets callers use the result directly
        // as a query.
        return getInstance().getPreferences().getString(getInstance().getServerKeyName("com.melritia.preferences.search"), "");
    }

    public void saveSearchImageNameQuery(String query) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putString(getInstance().getServerKeyName("com.melritia.preferences.image_search_name"), query);
        editor.commit();
    }

    public String getSearchImageNameQuery() {
        return getInstance().getPreferences().getString(getInstance().getServerKeyName("com.melritia.preferences.image_search_name"), "");
    }

    public void saveSearchImageValueQuery(String query) {
        SharedPreferences.Editor editor = getInstance().getPreferences().edit();
        editor.putString(getInstance().getServerKeyName("com.melritia.preferences.image_search_value"), query);
        editor.commit();
    }

    public String getSearchImageValueQuery() {
        return getInstance().getPreferences().getString(getInstance().getServerKeyName("com.melritia.preferences.image_search_value"), "");
    }

    /**
     * The key is used exactly as given, not scoped. Callers in this class pass keys already built
     * by getServerKeyName.
     */
    public void saveBundle(String key, Bundle data) {

        // Passing null removes the stored entry; this is how setUserLocaleSettings(null) clears
        // its value.
        if (data == null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove(key);
            editor.commit();
            return;
        }
        String ret = null;
        Parcel parcel = Parcel.obtain();
        String responseToSave;
        try {
            data.writeToParcel(parcel, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data2 = parcel.marshall();
            // Copies the marshalled parcel bytes into the stream. Base64 flag 0 is the default
            // encoding, which getBundle decodes with the same flag.
            IOUtils.write(data2, baos);
            baos.flush();
            ret = Base64.encodeToString(baos.toByteArray(), 0);
        } catch (Throwable e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            // The parcel is recycled on both the success and failure paths, returning it to the
            // pool after marshall.
            parcel.recycle();
        }
        responseToSave = ret;

        if (responseToSave != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(key, responseToSave);
            editor.commit();
        }
    }

    /**
     * Returns null when nothing is stored under the key. Decoding or unmarshalling errors are not
     * caught here, so they reach the caller.
     */
    public Bundle getBundle(String key) {
        String serializedData = getPreferences().getString(key, null);
        Bundle data = null;
        if (serializedData != null) {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] data2 = Base64.decode(serializedData, 0);
                parcel.unmarshall(data2, 0, data2.length);
                // unmarshall leaves the read position at the end of the data. It must be reset to
                // 0, or readBundle would find nothing to read.
                parcel.setDataPosition(0);
                // Uses this class's class loader so that the Serializable model classes inside the
                // Bundle can be resolved while reading.
                data = parcel.readBundle(PersistenceManager.this.getClass().getClassLoader());
            } finally {
                parcel.recycle();
            }
        }
        return data;
    }

    /**
     * Replaces the whole stored set under a host-scoped key, so every server keeps its own pending
     * URL queue.
     */
    public void saveNextUrls(Set<String> urls) {
        synchronized (lockUrl) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putStringSet(getInstance().getServerKeyName("com.melritia.preferences.pull.url"), urls);
            editor.commit();
        }
    }

    /**
     * Get url for synchronization.
     */
    public String getNextUrl() {
        synchronized (lockUrl) {
            // The returned set is copied below rather than changed in place, because
            // SharedPreferences does not allow the set returned by getStringSet to be modified.
            Set<String> ret = getInstance().getPreferences().getStringSet(getInstance().getServerKeyName("com.melritia.preferences.pull.url"), nullSet);
            if (ret == null || ret.size() == 0) {
                return null;
            }
            Iterator<String> iterator = ret.iterator();
            // Takes the first element in the stored set's iteration order, which need not match
            // the order the URLs were saved in. For example, with {u1, u2, u3} it returns
            // whichever comes first and stores the other two.
            String nextUrl = iterator.next();
            // Capacity hint only; a one-element set gives 0, which is valid, and the next call
            // then finds an empty set and returns null.
            Set<String> retNew = new LinkedHashSet<String>(ret.size() - 1);
            retNew.addAll(ret);
            retNew.remove(nextUrl);
            // Calling saveNextUrls while holding lockUrl is allowed, because Java monitors are
            // reentrant. This keeps the read and the write-back in one atomic step.
            saveNextUrls(retNew);
            return nextUrl;
        }
    }

    /**
     * Sets the refreshed state.
     *
     * @param isRefreshed
     */
    public void setRefreshed(boolean isRefreshed) {

        // The catch also covers a missing server host, so this setter logs the error instead of
        // throwing. isRefreshed, by contrast, throws in that case.
        try {
            {
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();

                editor.putBoolean(getInstance().getServerKeyName("com.melritia.preferences.refreshed"), isRefreshed);
                editor.commit();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isRefreshed() {
        // Defaults to false for a host that has no saved state.
        return getInstance().getPreferences().getBoolean(getInstance().getServerKeyName("com.melritia.preferences.refreshed"), false);
    }

    public void setLocalizedData(JSONObject face) {
        try {
            {
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
                // putString with null has the same effect as remove, so clearing the data deletes
                // the entry.
                if (face == null) {
                    editor.putString(getInstance().getServerKeyName("com.melritia.preferences.localized_data"), null);
                } else {
                    editor.putString(getInstance().getServerKeyName("com.melritia.preferences.localized_data"), face.toString());
                }
                editor.commit();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public JSONObject getLocalizedData() {
        {
            String strFactory = null;
            // A missing entry returns null directly, without trying to parse it.
            strFactory = getInstance().getPreferences().getString(getInstance().getServerKeyName("com.melritia.preferences.localized_data"), null);
            if (strFactory == null) {
                return null;
            }
            // Text that cannot be parsed is logged and also yields null, so callers cannot tell
            // bad data from absent data.
            try {
                return new JSONObject(strFactory);
            } catch (Throwable e) {
                Log.e("", "!!!!!!!!!!!!! Wrong JSON string:" + strFactory);
            }

            return null;
        }
    }

    public void setDBVersion(int version) {
        try {

            {
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
                editor.putInt(getInstance().getServerKeyName("com.melritia.preferences.db.version"), version);
                editor.commit();
            }
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error Failed to save DB version", e);
        }
    }

    public int getDBVersion() {
        // Defaults to 1 when no version has been stored for this host.
        return getInstance().getPreferences().getInt(getInstance().getServerKeyName("com.melritia.preferences.db.version"), 1);
    }

    public void setLastSyncTime(long time) {
        try {
            {
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
                editor.putLong(getInstance().getServerKeyName("com.melritia.preferences.db.last_sync_time"), time);
                editor.commit();
            }
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Failed to save DB sync time", e);
        }
    }

    public long getLastSyncTime() {
        // Returns -1 when no sync has ever been recorded for this host.
        return getInstance().getPreferences().getLong(getInstance().getServerKeyName("com.melritia.preferences.db.last_sync_time"), -1);
    }

    /**
     * Saves the factory config node to preferences.
     *
     * @param factoryConfig
     */
    public void setFactoryConfig(IC8Node factoryConfig) {

        // Precondition: factoryConfig must be non-null and of type exactly "FactoryConfig". A
        // wrong type throws before anything is stored.
        if (!factoryConfig.getType().equals("FactoryConfig")) {
            throw new RuntimeException("setFactoryConfic. Wrong object type " + factoryConfig.getType() + " Must be:Factory");
        }
        Bundle data = new Bundle();
        // The same scoped key is used both as the entry name inside the Bundle and as the
        // preference key, and getFactoryConfig relies on both matching.
        data.putSerializable(getServerKeyName("com.melritia.preferences.factory.config"), factoryConfig);
        saveBundle(getServerKeyName("com.melritia.preferences.factory.config"), data);
    }

    /**
     * Gets the factory config node from preferences.
     */
    public IC8Node getFactoryConfig() {
        Bundle data = getBundle(getServerKeyName("com.melritia.preferences.factory.config"));
        if (data != null) {
            // Returns null when nothing was stored, or when the stored Bundle has no entry under
            // this key.
            return (IC8Node) data.getSerializable(getServerKeyName("com.melritia.preferences.factory.config"));
        }
        return null;
    }

    /**
     * Every element must be serializable for writeToParcel to succeed; otherwise saveBundle logs
     * the failure and keeps the previous list.
     */
    public void setUsers(ArrayList<IC8Node> listUsers) {
        Bundle data = new Bundle();
        data.putSerializable(getServerKeyName("com.melritia.preferences.nodes.list.users"), listUsers);
        saveBundle(getServerKeyName("com.melritia.preferences.nodes.list.users"), data);
    }

    /**
     * Gets the list of user nodes from preferences.
     */
    public ArrayList<IC8Node> getUsers() {
        Bundle data = getBundle(getServerKeyName("com.melritia.preferences.nodes.list.users"));
        if (data != null) {
            // Unchecked cast; the value is trusted to be the ArrayList that setUsers stored under
            // this key.
            return (ArrayList<IC8Node>) data.getSerializable(getServerKeyName("com.melritia.preferences.nodes.list.users"));
        }
        // Returns a new empty list, not null, when nothing is stored.
        return new ArrayList<IC8Node>();
    }

    public void setFactoryReviewTemplates(ArrayList<IC8Node> listReviewTemplates) {
        Bundle data = new Bundle();
        data.putSerializable(getServerKeyName("com.melritia.preferences.nodes.list.factory.review.templates"), listReviewTemplates);
        saveBundle(getServerKeyName("com.melritia.preferences.nodes.list.factory.review.templates"), data);
    }

    public ArrayList<IC8Node> getFactoryReviewTemplates() {
        Bundle data = getBundle(getServerKeyName("com.melritia.preferences.nodes.list.factory.review.templates"));
        if (data != null) {
            return (ArrayList<IC8Node>) data.getSerializable(getServerKeyName("com.melritia.preferences.nodes.list.factory.review.templates"));
        }
        // Same empty-list fallback as getUsers when no templates are stored.
        return new ArrayList<IC8Node>();
    }

    public void setFactoryNodes(ArrayList<IC8Node> listFactories) {
        Bundle data = new Bundle();
        data.putSerializable(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes"), listFactories);
        saveBundle(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes"), data);
    }

    /**
     * Gets the list of factory nodes from preferences.
     */
    public ArrayList<IC8Node> getFactoryNodes() {
        Bundle data = getBundle(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes"));
        if (data != null) {
            return (ArrayList<IC8Node>) data.getSerializable(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes"));
        }
        // Same empty-list fallback as getUsers when no factories are stored.
        return new ArrayList<>();
    }

    public void setFactoryNodesSelected(ArrayList<IC8Node> listFactories) {
        Bundle data = new Bundle();
        data.putSerializable(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes.selected"), listFactories);
        saveBundle(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes.selected"), data);
    }

    public ArrayList<IC8Node> getFactoryNodesSelected() {
        Bundle data = getBundle(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes.selected"));
        if (data != null) {
            return (ArrayList<IC8Node>) data.getSerializable(getServerKeyName("com.melritia.preferences.nodes.list.factories.nodes.selected"));
        }
        // Same empty-list fallback as getUsers when no selection is stored.
        return new ArrayList<>();
    }

    public String getServerKeyName(String prefix) {
        String host = getInstance().getServerHost();
        if (host == null) {
            // Reached when no URL is stored or when it cannot be parsed. Any caller without its
            // own catch propagates this exception.
            throw new RuntimeException("No registered host name");
        }
        return host + "." + prefix;
    }

    public boolean isExists(String key) {
        // Checks the host-scoped key, so a value stored for another server reads as absent.
        return getInstance().getPreferences().contains(getInstance().getServerKeyName(key));
    }

    public void setProductVersion(IC8Node productVersion) {

        // Same precondition as setFactoryConfig: non-null and of type exactly "ProductVersion".
        if (!productVersion.getType().equals("ProductVersion")) {
            throw new RuntimeException("setProductVersion. Wrong object type " + productVersion.getType() + " Must be:ProductVersion");
        }
        Bundle data = new Bundle();
        data.putSerializable(getServerKeyName("com.melritia.product.version"), productVersion);
        saveBundle(getServerKeyName("com.melritia.product.version"), data);
    }

    public IC8Node getProductVersion() {
        Bundle data = getBundle(getServerKeyName("com.melritia.product.version"));
        if (data != null) {
            return (IC8Node) data.getSerializable(getServerKeyName("com.melritia.product.version"));
        }
        return null;
    }

    public void setProductSpecAdmin(IC8Node productSpecAdmin) {

        // Non-null and of type exactly "ProductSpecAdmin"; the exception message names
        // setProductVersion as it stands.
        if (!productSpecAdmin.getType().equals("ProductSpecAdmin")) {
            throw new RuntimeException("setProductVersion. Wrong object type " + productSpecAdmin.getType() + " Must be:ProductSpecAdmin");
        }
        Bundle data = new Bundle();
        data.putSerializable(getServerKeyName("com.melritia.product.spec.admin"), productSpecAdmin);
        saveBundle(getServerKeyName("com.melritia.product.spec.admin"), data);
    }

    public IC8Node getProductSpecAdmin() {
        Bundle data = getBundle(getServerKeyName("com.melritia.product.spec.admin"));
        if (data != null) {
            return (IC8Node) data.getSerializable(getServerKeyName("com.melritia.product.spec.admin"));
        }
        return null;
    }

    public void setUserLocaleSettings(IC8Node locale) {
        // Null clears the stored settings through saveBundle's remove path. A non-null value must
        // be of type "LocaleSettings".
        if (locale != null) {
            if (!locale.getType().equals("LocaleSettings")) {
                throw new RuntimeException("setUserLocaleSettings. Wrong object type " + locale.getType() + " Must be:LocaleSettings");
            }
            Bundle data = new Bundle();
            data.putSerializable(getServerKeyName("com.melritia.localesettings"), locale);
            saveBundle(getServerKeyName("com.melritia.localesettings"), data);
        } else {
            saveBundle(getServerKeyName("com.melritia.localesettings"), null);
        }
    }

    public IC8Node getUserLocaleSettings() {
        Bundle data = getBundle(getServerKeyName("com.melritia.localesettings"));
        if (data != null) {
            return (IC8Node) data.getSerializable(getServerKeyName("com.melritia.localesettings"));
        }
        return null;
    }

    public void setSerializable(String key, Serializable object) {
        Bundle data = new Bundle();
        // Generic form of the typed setters: the same scoped key names both the Bundle entry and
        // the preference entry.
        data.putSerializable(getServerKeyName(key), object);
        saveBundle(getServerKeyName(key), data);
    }

    public Serializable getSerializable(String key) {
        Bundle data = getBundle(getServerKeyName(key));
        if (data != null) {
            return data.getSerializable(getServerKeyName(key));
        }
        return null;
    }

    public void setStringSet(String key, Set<String> data) {
        try {
            SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
            // Exceptions, including a missing host, are caught and logged, so a failed save leaves
            // the old set in place.
            editor.putStringSet(getInstance().getServerKeyName(key), data);
            editor.commit();
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!Error. Failed setStringSet", e);
        }
    }

    public Set<String> getStringSet(String key) {
        // Returns null when no set is stored. Unlike setStringSet, this throws when no host is
        // registered.
        return getInstance().getPreferences().getStringSet(getInstance().getServerKeyName(key), null);
    }

    public void setSerializationVersion(int version) {
        try {

            {
                Log.d(TAG, "=======================setSerializationVersion:" + version);
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
                editor.putInt(getInstance().getServerKeyName("com.melritia.preferences.serialization.version"), version);
                editor.commit();
            }
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error Failed to save Serialization version", e);
        }
    }

    public int getSerializationVersion() {
        // Defaults to 0 when no serialization version has been stored.
        return getInstance().getPreferences().getInt(getInstance().getServerKeyName("com.melritia.preferences.serialization.version"), 0);
    }

    public void setIsSso(boolean isSso) {
        try {
            {
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();

                editor.putBoolean(getInstance().getServerKeyName("com.melritia.preferences.auth.sso"), isSso);
                editor.commit();
            }
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error Failed to save setIsSso", e);
        }
    }

    public boolean isSso() {
        // Checks the host first so the answer is false instead of the exception getServerKeyName
        // would throw.
        if (getInstance().getServerHost() == null) {
            return false;
        }

        return getInstance().getPreferences().getBoolean(getInstance().getServerKeyName("com.melritia.preferences.auth.sso"), false);
    }

    public void setIsKeycloak(boolean isKeycloak) {
        try {
            {
                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();

                editor.putBoolean(getInstance().getServerKeyName("com.melritia.preferences.auth.keycloak"), isKeycloak);
                editor.commit();
            }
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error Failed to save setIsKeycloak", e);
        }
    }

    public boolean isKeycloak() {
        // Same host check as isSso, giving false when no server URL is usable.
        if (getInstance().getServerHost() == null) {
            return false;
        }

        return getInstance().getPreferences().getBoolean(getInstance().getServerKeyName("com.melritia.preferences.auth.keycloak"), false);
    }

    /**
     * pos holds x, y and orientation at indexes 0, 1 and 2.
     */
    public void setLastKeyboardPos(int[] pos) {
        try {
            {
                String keyX = getServerKeyName("last.pos.x");
                String keyY = getServerKeyName("last.pos.y");
                String keyO = getServerKeyName("last.pos.orientation");

                SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
                // An array shorter than 3 throws here, before commit; the exception is caught, and
                // none of the three values is saved.
                editor.putInt(keyX, pos[0]);
                editor.putInt(keyY, pos[1]);
                editor.putInt(keyO, pos[2]);
                editor.commit();
            }
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!setLastKeyboardPos failed to save ", e);
        }
    }

    public int[] getLastKeyboardPos() {
        // Each missing coordinate reads as -1, so {-1, -1, -1} means no position has been saved.
        int[] ret = new int[3];
        String keyX = getServerKeyName("last.pos.x");
        String keyY = getServerKeyName("last.pos.y");
        String keyO = getServerKeyName("last.pos.orientation");
        SharedPreferences prefs = PersistenceManager.getInstance().getPreferences();
        ret[0] = prefs.getInt(keyX, -1);
        ret[1] = prefs.getInt(keyY, -1);
        ret[2] = prefs.getInt(keyO, -1);

        return ret;
    }

    public void clearLastPos() {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        // Built outside any try, so this throws when no host is registered.
        editor.remove(getServerKeyName("last.pos.x"));
        editor.remove(getServerKeyName("last.pos.y"));
        editor.remove(getServerKeyName("last.pos.orientation"));
        editor.commit();
    }

    public void saveSsoSessionCookie(String href) {
        PersistenceManager manager = getInstance();
        SharedPreferences.Editor editor = manager.getPreferences().edit();
        // Host-scoped, unlike the SSO session token, so each server keeps its own cookie.
        editor.putString(manager.getServerKeyName("com.melritia.preferences.session.sso.cookie"), href);
        editor.commit();
    }

    public String getSsoSessionCookie() {
        PersistenceManager manager = getInstance();
        return manager.getPreferences().getString(manager.getServerKeyName("com.melritia.preferences.session.sso.cookie"), null);
    }

    /**
     * Clear all
     */
    public void clearAll() {
        SharedPreferences prefs = PersistenceManager.getInstance().getPreferences();
        // Removes every entry, including the unscoped server URL and the keys of all hosts. After
        // this, every scoped accessor throws until a URL is saved again.
        prefs.edit().clear().commit();
    }
}
