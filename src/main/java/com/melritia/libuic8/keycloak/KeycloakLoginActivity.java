package com.melritia.libuic8.keycloak;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.keycloak.oauth.AuthStateManager;
import com.melritia.libuic8.keycloak.oauth.Configuration;
import com.melritia.libuic8.keycloak.oauth.TokenActivity;
import com.melritia.libuic8.signin.ISsoListener;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.ErrorListener;
import com.melritia.libuic8.util.LifeCycleManager;
import com.melritia.libuic8.util.ReLogin;

import java.net.URL;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

/**
 * The login screen (App.getLoginKlass()). The user types the server URL, user name and password;
 * App.login then signs in, loads the session data and checks the licence before the main screen
 * opens. The SSO entry signs in through the server's web sign-in instead, and the Keycloak entry
 * through Keycloak in the browser (AppAuth), which returns to TokenActivity. Errors come back
 * through App.onLoginError and are shown under the server field or under the user name and
 * password.
 */
public class KeycloakLoginActivity extends AppCompatActivity {
    private static final String TAG = KeycloakLoginActivity.class.getSimpleName();

    EditText etServer;
    EditText etUsername;
    EditText etPassword;
    View rlServerError;
    TextView tvServerError;
    View rlUserPwdError;
    TextView tvUserPwdError;
    AuthorizationService authService;
    String popupError;

    /**
     * App.onLoginError calls the listener only while a login screen is the last active activity,
     * so the listener looks that screen up rather than holding one that may have been recreated.
     */
    static final ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onError(String errorMessage) {
            Activity act = LifeCycleManager.getInstance().getLastActiveActivity();
            if (act instanceof KeycloakLoginActivity) {
                ((KeycloakLoginActivity) act).onLoginFailed(errorMessage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keycloak_login);

        etServer = (EditText) findViewById(R.id.et_server);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        rlServerError = findViewById(R.id.rl_server_error);
        tvServerError = (TextView) findViewById(R.id.tv_server_error);
        rlUserPwdError = findViewById(R.id.rl_user_pwd_error);
        tvUserPwdError = (TextView) findViewById(R.id.tv_user_pwd_error);

        // The last server and user name are offered again; the password is typed each time.
        C8User user = App.getApplication().getC8user();
        if (savedInstanceState == null && user != null) {
            etServer.setText(user.getServerURL());
            etUsername.setText(user.getUserName());
        }

        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        findViewById(R.id.tv_sso_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSso();
            }
        });
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeycloak();
            }
        });

        // Why the screen was opened (an expired session, say): a toast, or the error popup once shown.
        if (savedInstanceState == null) {
            String toast = getIntent().getStringExtra(C8Constants.KEY_SHOW_TOAST);
            if (toast != null) {
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
            popupError = getIntent().getStringExtra(C8Constants.KEY_SHOW_POPUP_ERROR);
        }

        // The splash sends an SSO user here with key.sso set: the web sign-in opens at once.
        if (savedInstanceState == null && getIntent().getBooleanExtra(Constants.KEY_SSO, false)) {
            onSso();
        }
    }

    void onSubmit() {
        String url = checkedServerUrl();
        if (url == null) {
            return;
        }
        String name = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showUserPwdError(getString(R.string.main_error_username));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showUserPwdError(getString(R.string.main_error_password));
            return;
        }

        ActivityUtils.hideKeyboard(this);
        // A password login carries no SSO session, and the user is neither SSO nor Keycloak.
        ActivityUtils.onNewLogin(false);
        C8User user = new C8User(name, password, url);
        user.setSso(false);
        user.setKeycloak(false);
        App.getApplication().setC8user(user);
        Log.i(TAG, "Login. server:" + url + " user:" + name);
        App.getApplication().login(user, App.getApplication().getMainClass(), errorListener);
    }

    void onSso() {
        String url = checkedServerUrl();
        if (url == null) {
            return;
        }
        ActivityUtils.hideKeyboard(this);
        // The web sign-in puts its session token on the App user, so that user is the new one.
        C8User user = new C8User(null, null, url);
        App.getApplication().setC8user(user);
        Log.i(TAG, "SSO login. server:" + url);
        ActivityUtils.openSso(this, user, new SsoListener());
    }

    /**
     * Keycloak sign-in: the configuration for the typed server (Configuration), its endpoints from
     * the discovery document when the App names one, then the authorization request in the browser.
     * AppAuth hands the redirect to TokenActivity, which checks that the configuration it finds is
     * the one accepted here, exchanges the code and signs in to the server.
     */
    void onKeycloak() {
        String url = checkedServerUrl();
        if (url == null) {
            return;
        }
        ActivityUtils.hideKeyboard(this);
        ActivityUtils.onNewLogin(false);
        // The configuration and the Keycloak flag are kept per server, so the server is saved first.
        PersistenceManager.getInstance().saveUserUrl(url);
        C8User user = new C8User(null, null, url);
        user.setKeycloak(true);
        App.getApplication().setC8user(user);

        Configuration.clear();
        Configuration config = Configuration.getInstance(this);
        if (!config.isValid()) {
            showServerError(config.getConfigurationError());
            return;
        }
        config.acceptConfiguration();
        Log.i(TAG, "Keycloak login. server:" + url);
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback callback = (serviceConfig, ex) -> {
            if (serviceConfig == null) {
                showServerError(getString(R.string.err_authorization_flow_failed) + (ex != null ? ex.getMessage() : ""));
                return;
            }
            startKeycloakAuthorization(config, serviceConfig);
        };
        if (config.getDiscoveryUri() != null) {
            AuthorizationServiceConfiguration.fetchFromUrl(config.getDiscoveryUri(), callback, config.getConnectionBuilder());
        } else {
            callback.onFetchConfigurationCompleted(new AuthorizationServiceConfiguration(config.getAuthEndpointUri(),
                    config.getTokenEndpointUri(), config.getRegistrationEndpointUri(), config.getEndSessionEndpoint()), null);
        }
    }

    void startKeycloakAuthorization(Configuration config, AuthorizationServiceConfiguration serviceConfig) {
        AuthStateManager.getInstance(this).replace(new AuthState(serviceConfig));
        AuthorizationRequest request = new AuthorizationRequest.Builder(serviceConfig, config.getClientId(),
                ResponseTypeValues.CODE, config.getRedirectUri()).setScope(config.getScope()).build();
        if (authService != null) {
            authService.dispose();
        }
        authService = new AuthorizationService(this,
                new AppAuthConfiguration.Builder().setConnectionBuilder(config.getConnectionBuilder()).build());
        try {
            // AppAuth fills the response into this intent, so it must stay mutable.
            authService.performAuthorizationRequest(request, PendingIntent.getActivity(this, 0,
                    new Intent(this, TokenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        } catch (Throwable t) {
            // No browser on the device
            Log.e(TAG, "Keycloak authorization not started", t);
            showServerError(getString(R.string.err_authorization_flow_failed) + t.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (popupError != null) {
            App.getApplication().showPopupError(this, popupError);
            popupError = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (authService != null) {
            authService.dispose();
        }
        super.onDestroy();
    }

    /**
     * After the web sign-in the session is opened with GetWebClientSession and the login goes on
     * as a password login does: session data, licence, main screen. Static, because the dialog
     * keeps the listener in its arguments.
     */
    static class SsoListener implements ISsoListener {
        @Override
        public void onSsoFinished() {
            final C8User user = App.getApplication().getC8user();
            user.setSso(true);
            ReLogin reLogin = new ReLogin(new ReLogin.ILoginListener() {
                @Override
                public void onSuccess() {
                    App.getApplication().checkLicenseAndContinue(user, App.getApplication().getMainClass(), errorListener);
                }

                @Override
                public void onFailure(String msg) {
                    App.getApplication().onLoginError(msg, errorListener);
                }
            });
            reLogin.loginThroughSso(user);
        }

        @Override
        public void onSsoCancelled() {
            Log.i(TAG, "SSO login cancelled");
        }
    }

    /**
     * Once the server has accepted the user (it holds a session), a refusal comes from the server
     * side: the licence or a later step of the login. That, and a server that cannot be reached,
     * is shown at the server address; anything else (a wrong password, say) at the user name and
     * password.
     */
    void onLoginFailed(String error) {
        Log.e(TAG, "Login failed:" + error);
        C8User user = App.getApplication().getC8user();
        if ((user != null && user.getSessionToken() != null) || isConnectionError(error)) {
            showServerError(error);
        } else {
            showUserPwdError(error);
        }
    }

    /**
     * The texts VolleyHttpClient starts a transport error with.
     */
    boolean isConnectionError(String error) {
        if (error == null) {
            return false;
        }
        int[] ids = new int[]{
                com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION,
                com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NETWORK,
                com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_SERVER_NO_RESPONSE,
                com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR,
                com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_INTERNET_CONNECTION};
        for (int id : ids) {
            if (error.startsWith(getString(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trailing slashes are dropped: request paths are appended to the URL with their own "/".
     */
    String getServerUrl() {
        String url = etServer.getText().toString().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The typed server URL once the earlier errors are hidden, or null after its error is shown.
     */
    String checkedServerUrl() {
        hideErrors();
        String url = getServerUrl();
        String urlError = checkServerUrl(url);
        if (urlError != null) {
            showServerError(urlError);
            return null;
        }
        return url;
    }

    /**
     * Returns null for an absolute http or https URL, otherwise the text to show.
     */
    String checkServerUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return getString(R.string.keycloak_empty_address);
        }
        try {
            URL u = new URL(url);
            if ((u.getProtocol().equals("http") || u.getProtocol().equals("https")) && !TextUtils.isEmpty(u.getHost())) {
                return null;
            }
        } catch (Throwable t) {
            Log.d(TAG, "Server URL not parseable:" + url);
        }
        return getString(R.string.error_wrong_server_url);
    }

    void showServerError(String error) {
        tvServerError.setText(error);
        rlServerError.setVisibility(View.VISIBLE);
        rlUserPwdError.setVisibility(View.GONE);
    }

    void showUserPwdError(String error) {
        tvUserPwdError.setText(error);
        rlUserPwdError.setVisibility(View.VISIBLE);
        rlServerError.setVisibility(View.GONE);
    }

    void hideErrors() {
        rlServerError.setVisibility(View.GONE);
        rlUserPwdError.setVisibility(View.GONE);
    }
}
