/*
 * An activity that finishes Keycloak sign-in. It either reuses an AuthState that is already
 * authorized or takes the authorization response from its launching intent and exchanges the code
 * for tokens through AuthorizationService. It then puts the access token on the application user,
 * starts token refresh and logs in to the server through ReLogin, followed by a license check and
 * the main screen. Token and login callbacks may arrive on other threads, so each one posts its UI
 * work back with runOnUiThread. A changed configuration, a failed login or the re-auth button
 * clears the auth state and returns to the login activity.
 */
package com.melritia.libuic8.keycloak.oauth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.keycloak.KeyCloakTokenRefresh;
import com.melritia.libuic8.signin.License;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.NavigationManager;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.OperationResultDefault;
import com.melritia.libuic8.util.ReLogin;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

/**
 * Completes the Keycloak authorization flow, exchanges the authorization code for tokens
 * and signs the user in to the server with the obtained access token.
 */
public class TokenActivity extends AppCompatActivity  {

    private static final String TAG = "TokenActivity";

    private static final String KEY_USER_INFO = "userInfo";

    /**
     * Request code that onActivityResult matches to recognise the end-session result.
     */
    private static final int END_SESSION_REQUEST_CODE = 911;
    private AuthorizationService mAuthService;
    public static final String SESSION_COOKIE = "SecurityTokenURL";
    private AuthStateManager mStateManager;
    /**
     * Single-thread executor; onStart recreates it if onDestroy has shut it down.
     */
    private ExecutorService mExecutor;
    private Configuration mConfiguration;

    /**
     * User being signed in; updateToken replaces it with the application's user, and loginKeycloak
     * replaces it with its argument.
     */
    protected C8User c8user;

    boolean localeChanged = false;

    /**
     * Holds user info restored in onCreate and written out in onSaveInstanceState.
     */
    private final AtomicReference<JSONObject> mUserInfoJson = new AtomicReference<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStateManager = AuthStateManager.getInstance(this);
        mExecutor = Executors.newSingleThreadExecutor();
        mConfiguration = Configuration.getInstance(this);

        c8user = App.getApplication().getC8user();

        // If the accepted configuration hash differs, the stored auth state may belong to another
        // server or client, so the user is signed out before any service is created. The early
        // return leaves mAuthService null, which is why onDestroy checks it.
        Configuration config = Configuration.getInstance(this);
        if (config.hasConfigurationChanged()) {
            Log.d(TAG, "onCreate.config.hasConfigurationChanged()");
            App.getApplication().showError(R.string.config_changed);
            signOut();
            return;
        }

        // The connection builder comes from the configuration, so debug builds get the builder
        // chosen when https_required is false.
        mAuthService = new AuthorizationService(App.getApplication(),
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(config.getConnectionBuilder())
                        .build());

        setContentView(R.layout.activity_keycloaktemp_token);

        displayLoading(App.getApplication().getString(R.string.keycloak_restoring_state));

        // Saved user info is restored when present; parse failures are logged and the value is
        // dropped.
        if (savedInstanceState != null) {
            try {
                mUserInfoJson.set(new JSONObject(savedInstanceState.getString(KEY_USER_INFO)));
            } catch (Throwable jsonEx) {
                Log.e(TAG, "Failed to parse saved user info JSON, discarding", jsonEx);
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG,"onStart()");
        super.onStart();
        // onDestroy calls shutdownNow, so a shut-down executor is replaced before any work is
        // queued.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        // An already authorized state skips reading the intent and goes straight to the server
        // login.
        if (mStateManager.getCurrent().isAuthorized()) {
            Log.d(TAG,"onStart.mStateManager.getCurrent().isAuthorized(),Return follow");
            onKeycloakAuthorized();
            return;
        }

        // the stored AuthState is incomplete, so check if we are currently receiving the result of
        // the authorization flow from the browser.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
        ActivityUtils.logAuthorizationData(response, ex);


        // A response or an error from the browser is recorded in the state manager before the
        // branch below decides what to show.
        if (response != null || ex != null) {
            Log.d(TAG,"onStart.response != null || ex != null");
            mStateManager.updateAfterAuthorization(response, ex);
        }

        // A code is present, so it is exchanged for tokens; the result arrives in
        // handleCodeExchangeResponse.
        if (response != null && response.authorizationCode != null) {
            Log.d(TAG,"onStart.response != null && response.authorizationCode != null");
            // authorization code exchange is required
            mStateManager.updateAfterAuthorization(response,ex);
            exchangeAuthorizationCode(response);

        } else if (ex != null) {
            // The flow reported an error, and its message is appended to the localized prefix.
            displayNotAuthorized(App.getApplication().getString(R.string.err_authorization_flow_failed) + ex.getMessage());
        } else {
            displayNotAuthorized(App.getApplication().getString(R.string.err_no_authorization_state));
        }

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle state) {
        Log.d(TAG,"onSaveInstanceState");

        super.onSaveInstanceState(state);

        // The key is written only when user info is present, matching the null check on restore.
        if (mUserInfoJson.get() != null) {
            Log.d(TAG,"onSaveInstanceState.JSON:"+mUserInfoJson.toString());
            state.putString(KEY_USER_INFO, mUserInfoJson.toString());
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy");

        try {
            super.onDestroy();
        } catch (Throwable err)
        {
            Log.e(TAG,"super.onDestroy()",err);
        }

        // Each cleanup step is guarded on its own, so a failure in one still lets the others run.
        // mAuthService is null when onCreate returned early.
        try {
            if (mAuthService != null)
                mAuthService.dispose();
        } catch (Throwable err)
        {
            Log.e(TAG,"mAuthService.dispose()",err);
        }

        try{
            if (mExecutor != null)
                mExecutor.shutdownNow();
        } catch (Throwable err)
        {
            Log.e(TAG,"mAuthService.dispose()",err);
        }
    }


    @MainThread
    private void displayNotAuthorized(String explanation) {
        Log.d(TAG,"displayNotAuthorized."+explanation);
        // Exactly one of the three containers stays visible: here the not-authorized view.
        findViewById(R.id.not_authorized).setVisibility(View.VISIBLE);
        findViewById(R.id.authorized).setVisibility(View.GONE);
        findViewById(R.id.loading_container).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.explanation))
                .setText(explanation);
        // Re-authenticating means signing out, which clears the auth state and opens the login
        // activity.
        findViewById(R.id.reauth).setOnClickListener((View view) -> signOut());
    }

    @MainThread
    private void displayLoading(String loadingMessage) {
        Log.d(TAG,loadingMessage);
        findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
        findViewById(R.id.authorized).setVisibility(View.GONE);
        findViewById(R.id.not_authorized).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.loading_description)).setText(loadingMessage);
    }

    @MainThread
    private void onKeycloakAuthorized() {

        // The token is saved as token parameters and set on the user, and refresh is started
        // before the server login begins.
        String accessToken = mStateManager.getCurrent().getAccessToken();

        ActivityUtils.extractAndSaveKeycloakTokenParams(accessToken);

        updateToken(accessToken);

        KeyCloakTokenRefresh keyCloakTokenRefresh = KeyCloakTokenRefresh.getInstance();
        keyCloakTokenRefresh.start();

        loginKeycloak(c8user);
    }

    public void updateToken(String accessToken){

        // Takes the user from the application rather than the field, so the token lands on the
        // shared user object. The SSO flag is cleared.
        c8user = App.getApplication().getC8user();
        c8user.setSessionToken(accessToken);
        c8user.setSso(false);
    }

    /**
     * Returns the current auth state as indented JSON, or null if serialising fails.
     */
    public String serializeAuthState(){
        JSONObject obj	= mStateManager.getCurrent().jsonSerialize();
        String result = null;
        try {
            result = obj.toString(2);

        } catch (Throwable err) {
            Log.e(TAG,"failed auth state",err);
        }

        return result;
    }

    public void loginKeycloak(C8User user) {

        Log.i(TAG,"loginKeycloak");

        ActivityUtils.logKeyCloakStatus(mStateManager);

        Log.i(TAG,"isRefreshNeeded:"+mStateManager.getCurrent().getNeedsTokenRefresh());

        c8user = user;
        // Stores the user so that the listener callbacks and the license check use it.
        reLoginKeyCloak();
    }

    void reLoginKeyCloak() {

        Log.i(TAG, "reLoginKeyCloak");

        // Success runs the license check, then onLoginSuccess and nextScreen on the UI thread. A
        // license failure unblocks the user and shows the error without leaving this screen, and a
        // login failure goes to onLoginFailed, which signs out.
        ReLogin.ILoginListener loginListener = new ReLogin.ILoginListener() {
            @Override
            public void onSuccess() {

                TokenActivity.this.runOnUiThread(() -> {

                    new License().checkLicenseAsync(new OperationResultDefault() {
                        //------ License Check OK -------------
                        @Override
                        public void onOpOk(IRequestInfo info) {
                            Log.e(TAG, "Keycloak.License checked");
                            TokenActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onLoginSuccess();
                                    nextScreen();
                                }
                            });
                        }

                        @Override
                        public void onOpFailed(String err) {
                            TokenActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtils.blockUser(false);
                                    App.getApplication().showPopupError(err);
                                    FirebaseAnalyticsUtils.logError(TAG, c8user, err);
                                }
                            });
                        }
                    }, c8user.getServerURL());
                });


            }

            @Override
            public void onFailure(String err) {

                TokenActivity.this.runOnUiThread(() -> {
                    onLoginFailed(err);
                });
            }
        };

        ReLogin reLogin = new ReLogin(loginListener);
        reLogin.loginThroughKeycloak(c8user);
    }

    void onLoginSuccess() {
        Log.i(TAG, "=====Re-logging successfull");

        OnClickSafeListener.unblock();

        // A copy holding only name, password and server URL is stored as the old user before the
        // user is saved.
        C8User destUser = new C8User(c8user.getUserName(), c8user.getPassword(), c8user.getServerURL());

        c8user.setOldUser(destUser);

        PersistenceManager.getInstance().saveUser(c8user);

        // The user is marked logged in only after it has been saved.
        PersistenceManager.getInstance().setLoggedIn(true);

        String accessToken = mStateManager.getCurrent().getAccessToken();

        ActivityUtils.extractAndSaveKeycloakTokenParams(accessToken);

        FirebaseAnalyticsUtils.logMessage(TAG, c8user, "Information", App.getApplication().getString(R.string.login_successful));
        C8Util.initMetadataMap(App.getApplication().getString(R.string.metadata_size_chart));
    }

    void onLoginFailed(String err) {

        // Clicks are unblocked, the failure is logged and shown, and then the session is ended,
        // which returns to the login screen.
        OnClickSafeListener.unblock();

        Log.e(TAG, App.getApplication().getString(R.string.login_failed, err));
        OnClickSafeListener.unblock();
        FirebaseAnalyticsUtils.logError(TAG, c8user, "Login Failure");
        App.getApplication().showMsg(err);

        endSession();
    }

    public void nextScreen(){

        Log.i(TAG,"Opening Main screen");
        // Leaves a flag in the application's fragment data for the next screen before opening the
        // main activity.
        App.getApplication().addFragmentData("OnClickSafeListener.unblock",true);

        NavigationManager.getInstance().openActivity(App.getApplication().getMainClass());
    }

    @MainThread
    private void refreshAccessToken() {
        // Builds a refresh request from the current state; the response is handled by
        // handleAccessTokenResponse.
        displayLoading(App.getApplication().getString(R.string.msg_display_refresh_token));
        performTokenRequest(
                mStateManager.getCurrent().createTokenRefreshRequest(),
                this::handleAccessTokenResponse);
    }

    @MainThread
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        displayLoading(App.getApplication().getString(R.string.msg_display_authorization));
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                this::handleCodeExchangeResponse);
    }

    @MainThread
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        // When the state's client authentication method is unsupported, the not-authorized view is
        // shown and no request is sent.
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = mStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            displayNotAuthorized(App.getApplication().getString(R.string.msg_client_auth_not_supported));
            return;
        }

        mAuthService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    @WorkerThread
    private void handleAccessTokenResponse(
            @Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException authException) {
        Log.d(TAG,"handleAccessTokenResponse");
        // The state is updated with the response or the error, and then the server login is posted
        // to the main thread.
        mStateManager.updateAfterTokenResponse(tokenResponse, authException);
        runOnUiThread(this::onKeycloakAuthorized);
    }

    @WorkerThread
    private void handleCodeExchangeResponse(
            @Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException authException) {
        Log.d(TAG,"handleCodeExchangeResponse");
        mStateManager.updateAfterTokenResponse(tokenResponse, authException);

        // Success is judged by the state manager's result after the update, not by the raw
        // response. The error code is appended only when an exception was returned.
        if (!mStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");

            runOnUiThread(() -> displayNotAuthorized(message));
        } else {
            runOnUiThread(this::onKeycloakAuthorized);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG,"onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        // response for keycloak logout responded
        if (requestCode == END_SESSION_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult().requestCode == END_SESSION_REQUEST_CODE && resultCode == Activity.RESULT_OK -> signout()");
                signOut();
            } else {
                Log.d(TAG, "onActivityResult() -> displayEndSessionCancelled");
                displayEndSessionCancelled();
            }

        } else {
            Log.d(TAG, "onActivityResult() -> displayEndSessionCancelled");
            displayEndSessionCancelled();
        }

    }

    @MainThread
    private void displayEndSessionCancelled() {
        Log.d(TAG,"displayEndSessionCancelled().Sign out canceled");
        Snackbar.make(findViewById(R.id.coordinator),
                App.getApplication().getString(R.string.msg_display_signout_cancelled),
                Snackbar.LENGTH_SHORT)
                .show();
    }

    private void showSnackbar(String message) {
        Log.d(TAG,"showSnackbar()"+message);
        Snackbar.make(findViewById(R.id.coordinator),
                message,
                Snackbar.LENGTH_SHORT)
                .show();
    }

    private void endSession() {
        Log.d(TAG,"endSession()");
        // Reads the service configuration from the current state, then signs out.
        mStateManager.getCurrent().getAuthorizationServiceConfiguration();

        signOut();
    }

    @MainThread
    private void signOut() {
        Log.d(TAG,"signOut()");
        // discard the authorization and token state, but retain the configuration and
        // dynamic client registration (if applicable), to save from retrieving them again.
        AuthState currentState = mStateManager.getCurrent();
        AuthState clearedState =
                new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        // The cleared state is handed to the state manager, then the login activity opens and this
        // one finishes, so Back does not return here.
        mStateManager.replace(clearedState);
        NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass());
        finish();
    }


}
