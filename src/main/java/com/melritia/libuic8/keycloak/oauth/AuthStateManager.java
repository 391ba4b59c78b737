package com.melritia.libuic8.keycloak.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Holds the AppAuth state of the Keycloak sign-in and keeps it in shared preferences, so tokens
 * survive a restart of the process. One instance serves the whole process; every change is
 * written at once. Token responses arrive on worker threads, so access is synchronized.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager instance;

    private final SharedPreferences mPrefs;
    private AuthState mCurrentAuthState;

    private AuthStateManager(Context context) {
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Built on the application context, so holding it never keeps an activity alive.
     */
    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthStateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The state read from the store, or an empty one when nothing (or nothing readable) was stored.
     */
    public synchronized AuthState getCurrent() {
        if (mCurrentAuthState == null) {
            mCurrentAuthState = readState();
        }
        return mCurrentAuthState;
    }

    public synchronized void replace(AuthState state) {
        writeState(state);
        mCurrentAuthState = state;
    }

    public synchronized void updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        replace(current);
    }

    public synchronized void updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        replace(current);
    }

    private AuthState readState() {
        String json = mPrefs.getString(KEY_STATE, null);
        if (json == null) {
            return new AuthState();
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException ex) {
            Log.w(TAG, "Stored AuthState could not be read, starting from an empty one", ex);
            return new AuthState();
        }
    }

    private void writeState(AuthState state) {
        // commit, not apply: the state must be on disk before the caller moves on (for example
        // before the login screen opens after a sign-out).
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
    }
}
