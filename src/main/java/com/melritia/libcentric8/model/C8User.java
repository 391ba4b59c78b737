/*
 * Holds the login state of one user: server address, credentials, session token, identifiers of
 * related nodes, locale, roles and favorites. Several setters write through to the
 * PersistenceManager singleton, so setting the server response or the SSO and Keycloak flags also
 * persists them. isOldUserTheSame compares the current server, password and user name against a
 * previous C8User when one is set, and otherwise against the values PersistenceManager has stored.
 * setSso and setKeycloak keep the two sign-in flags mutually exclusive.
 */
package com.melritia.libcentric8.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melritia.libcentric8.util.PersistenceManager;

import java.io.Serializable;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class C8User implements Serializable {
    public final static String TAG = "C8User";

    private String serverURL;
    private String userName;
    /**
     * Starts as an empty string rather than null, so isOldUserTheSame compares it unless a caller
     * sets null.
     */
    private String password = "";
    private String sessionToken;
    private String userNodeId;
    private String userPreferncesUrl;
    private String userLocale;
    private Context context;
    private String serverResponse;
    private String userDetailsUrl;
    /**
     * A raw Set with no element type; it starts empty and is replaced whole by setRoles.
     */
    private java.util.Set roles    =  new java.util.LinkedHashSet(0);
    private String userProfileName;
    private Map<String,                IC8Node> favorites;
    /**
     * Starts true and is cleared by setFavorites; callers flip it with setIsFavChanged.
     */
    boolean isFavChanged = true;
    boolean isSso;
    boolean isKeycloak;
    String userInfo;
    /**
     * Previous user to compare against in isOldUserTheSame; when null, the values stored in
     * PersistenceManager are used instead.
     */
    C8User oldUser;


    /**
     * Favorites start as an empty insertion-ordered map sized for 10 entries.
     */
    public C8User(String name, String password, String serverURL) {
        userName = name;
        this.password = password;
        this.serverURL = serverURL;
        favorites = new LinkedHashMap<String,                IC8Node>(10);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    /**
     * Persists the response as well as keeping it, so every call writes to PersistenceManager.
     */
    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
        PersistenceManager.getInstance().saveUserLoginResponse(serverResponse);
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public Map<String,                IC8Node> getFavorites() {
        return favorites;
    }

    /**
     * A null map is replaced by a new empty one, so getFavorites does not return null after this
     * call; the change flag is then cleared.
     */
    public void setFavorites(Map<String,                IC8Node> favorites) {
        this.favorites = favorites;
        if (this.favorites == null) {
            this.favorites = new LinkedHashMap<String,                IC8Node>(10);
        }
        setIsFavChanged(false);
    }

    public boolean isFavChanged() {
        return isFavChanged;
    }

    public void setIsFavChanged(boolean isFavChanged) {
        this.isFavChanged = isFavChanged;
    }

    public String getUserLocale() {
        return userLocale;
    }

    public void setUserLocale(String userLocale) {
        Log.d(TAG, "setUserLocale " + userLocale);
        this.userLocale = userLocale;
    }

    public String getUserNodeId() {
        return userNodeId;
    }

    public void setUserNodeId(String userNodeId) {
        this.userNodeId = userNodeId;
    }

    public String getUserPreferncesUrl() {
        return userPreferncesUrl;
    }

    public void setUserPreferncesUrl(String userPreferncesUrl) {
        this.userPreferncesUrl = userPreferncesUrl;
    }

    public C8User getOldUser() {
        return oldUser;
    }

    public void setOldUser(C8User oldUser) {
        this.oldUser = oldUser;
    }

    /**
     * Each of the three fields is ANDed into one result, so any single mismatch returns false. A
     * non-null field is compared with oldUser when one is set, else with PersistenceManager:
     * serverURL "A" with no oldUser passes against a stored "A" and fails against a stored "B".
     */
    public boolean isOldUserTheSame() {
        boolean isTheSame = true;
        if (serverURL != null) {
            if (oldUser == null) {
                isTheSame &= serverURL.equals(PersistenceManager.getInstance().getServerUrl());
            } else {
                isTheSame &= serverURL.equals(oldUser.getServerURL());
            }
        } else {
            // With a null serverURL and no oldUser, the check is skipped and counts as a match.
            if (oldUser != null) {
                isTheSame &= oldUser.getServerURL() == null;
            }
        }
        if (password != null) {
            if (oldUser == null) {
                isTheSame &= password.equals(PersistenceManager.getInstance().getPassword());
            } else {
                isTheSame &= password.equals(oldUser.getPassword());
            }
        } else {
            if (oldUser != null) {
                isTheSame &= oldUser.getPassword() == null;
            }
        }
        if (userName != null) {
            if (oldUser == null) {
                isTheSame &= userName.equals(PersistenceManager.getInstance().getUserName());
            } else {
                isTheSame &= userName.equals(oldUser.getUserName());
            }
        } else {
            // equals(null) on a non-null old name is false, so a null current name matches only a
            // null old name; with no oldUser it is not checked.
            if (oldUser != null && oldUser.getUserName() != null) {
                isTheSame &= oldUser.getUserName().equals(userName);
            }
        }
        return isTheSame;
    }

    /**
     * Parses the URL with java.net.URL and returns only its host part. A null URL returns null,
     * and a malformed one is logged and also returns null.
     */
    public String getHost() {
        try {
            if (serverURL == null) {
                return null;
            }
            URL u = new URL(serverURL);
            return u.getHost();
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!Failed to extract host from " + serverURL, t);
        }
        return null;
    }

    public java.util.Set getRoles() {
        return roles;
    }

    public void setRoles(java.util.Set roles) {
        this.roles = roles;
    }

    public String getUserProfileName() {
        return userProfileName;
    }

    public void setUserProfileName(String userProfileName) {
        this.userProfileName = userProfileName;
    }

    public String getUserDetailsUrl() {
        return userDetailsUrl;
    }

    public void setUserDetailsUrl(String userDetailsUrl) {
        this.userDetailsUrl = userDetailsUrl;
    }

    public boolean isSso() {
        return isSso;
    }

    /**
     * setSso(true) calls setKeycloak(false), which persists false but does not call back, because
     * it calls setSso only for true; so the pair never recurses.
     */
    public void setSso(boolean isSso) {
        this.isSso = isSso;
        PersistenceManager.getInstance().setIsSso(this.isSso);
        if (isSso) {
            setKeycloak(false);
        }
    }

    public boolean isKeycloak() {
        return isKeycloak;
    }

    public void setKeycloak(boolean isKeycloak) {
        this.isKeycloak = isKeycloak;
        PersistenceManager.getInstance().setIsKeycloak(this.isKeycloak);
        if (isKeycloak) {
            setSso(false);
        }
    }


    /**
     * super.toString() is Object's class-name-and-hash form; the password appears only as whether
     * it is empty.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        s.append("\nisSso:" + isSso);
        s.append("\nisKeycloak:" + isKeycloak);
        s.append("\nsessionToken:" + sessionToken);
        s.append("\nserverURL:" + serverURL);
        s.append("\nuserName:" + userName);
        s.append("\nuserLocale:" + userLocale);
        s.append("\nisPassword Empty:" + TextUtils.isEmpty(password));
        s.append("\nuserInfo:" + userInfo);
        s.append("\nuserNodeId:" + userNodeId);
        return s.toString();
    }
}
