/*
 * Runs the Keycloak sign-in through the AppAuth library with the test acting as the browser.
 * installBrowser registers an app that handles browsable http links; signIn submits the login
 * screen, follows each recorded activity start through AppAuth's activities, posts the credentials
 * with browse, and returns the TokenActivity once the licence is requested. The keycloakCookie
 * field carries the Keycloak session from signIn to later browse calls, so logout and end-session
 * requests act on that same session. stopTokenRefresh stops the refresh thread after any test that
 * set a refresh period.
 */
package com.melritia.libuic8.keycloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.HandlerThread;
import android.widget.EditText;
import android.widget.TextView;

import com.melritia.AppTestBase;
import com.melritia.captureit.CaptureItApp;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.keycloak.oauth.AuthStateManager;
import com.melritia.libuic8.keycloak.oauth.TokenActivity;
import com.melritia.libuic8.util.ActivityUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Keycloak sign-in from the login screen through AppAuth against the stand-in's Keycloak; the test
 * plays the browser.
 */
@Config(application = KeycloakSignInTest.DebugApp.class)
public class KeycloakSignInTest extends AppTestBase {

    /** CaptureIt as a debuggable build whose server runs Keycloak under /auth/realms/centric8. */
    public static class DebugApp extends CaptureItApp {
        @Override
        public boolean isDebugMode() {
            return true;
        }

        @Override
        public String getDiscoveryUri() {
            // The discovery document comes from the server URL saved by the login screen, so the
            // address must be entered before sign-in starts.
            return PersistenceManager.getInstance().getServerUrl() + "/auth/realms/centric8/.well-known/openid-configuration";
        }
    }

    /**
     * Set by signIn from the first part of Set-Cookie and sent with every later browse; null until
     * then.
     */
    String keycloakCookie;

    @Before
    public void installBrowser() {
        // A resolve entry for VIEW with the BROWSABLE category and http or https data gives
        // AppAuth an app to open the authorization page in; the matching package is installed too,
        // with one signature.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.filter.addDataScheme("http");
        browser.filter.addDataScheme("https");
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signatures = new Signature[]{new Signature("00")};
        shadowOf(App.getApplication().getPackageManager()).installPackage(info);
        shadowOf(App.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
    }

    @After
    public void stopTokenRefresh() {
        // A negative period means no refresh was set up, for example when a test fails before
        // sign-in.
        if (PersistenceManager.getInstance().getKeycloakSessionTokenPeriod() >= 0) {
            KeyCloakTokenRefresh.getInstance().stop();
        }
    }

    /** What the browser does with a URL: the reply (redirects not followed). */
    HttpURLConnection browse(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are returned rather than followed, because the test needs the Location header
        // that points back into the app.
        c.setInstanceFollowRedirects(false);
        if (keycloakCookie != null) {
            c.setRequestProperty("Cookie", keycloakCookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply before returning.
        c.getResponseCode();
        return c;
    }

    /** The Keycloak entry of the login screen, the sign-in page, and the redirect back into the app. */
    ActivityController<TokenActivity> signIn() throws Exception {
        KeycloakLoginActivity login = Robolectric.buildActivity(KeycloakLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_server)).setText(server.getBaseUrl());
        login.findViewById(R.id.login_submit).performClick();
        // AppAuth's start is recorded asynchronously after discovery, hence the wait.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        ActivityController<AuthorizationManagementActivity> appAuth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // AppAuth starts the browser with the authorization URL as the intent data; the test reads
        // it instead of opening anything.
        Uri authorization = shadowOf(appAuth.get()).getNextStartedActivity().getData();
        assertEquals("captureit", authorization.getQueryParameter("client_id"));
        assertEquals("centric8://com.melritia.captureit", authorization.getQueryParameter("redirect_uri"));

        HttpURLConnection signedIn = browse(authorization.toString(), "username=admin&password=admin");
        // Keeps only the name=value before the first semicolon and drops the cookie attributes.
        keycloakCookie = signedIn.getHeaderField("Set-Cookie").split(";")[0];
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(signedIn.getHeaderField("Location")));
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create().get();
        // The receiver forwards the redirect to AppAuth's activity; pausing it, delivering the new
        // intent and resuming mimics the return from the browser.
        appAuth.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();

        ActivityController<TokenActivity> token =
                Robolectric.buildActivity(TokenActivity.class, shadowOf(appAuth.get()).getNextStartedActivity()).setup();
        // TokenActivity exchanges the code; the wait ends when the licence request shows the
        // session was built.
        waitFor(() -> server.getRequestCount("License") > 0);
        return token;
    }

    @Test
    public void keycloakRedirectSignsInWithTheTokenThenTheLicenceIsRefused() throws Exception {
        signIn();
        // Each step ran once: discovery, code exchange, session lookup and licence check.
        assertEquals(1, server.getRequestCount("openid-configuration"));
        assertEquals(1, server.getRequestCount("token:authorization_code"));
        assertEquals(1, server.getRequestCount("GetCurrentSession"));
        assertEquals(1, server.getRequestCount("License"));
        assertTrue(App.getApplication().getC8user().isKeycloak());
        assertEquals("admin", App.getApplication().getC8user().getUserName());
        assertEquals(App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_PERMISSIONS),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void screenOnRefreshesTheTokenUntilKeycloakEndsTheSession() throws Exception {
        signIn();
        String before = VolleyHttpClient.getKeycloakSession();
        App.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> server.getRequestCount("GetCurrentSession") == 2);
        assertEquals(1, server.getRequestCount("token:refresh_token"));
        // The refreshed token changes the Keycloak session.
        assertNotEquals(before, VolleyHttpClient.getKeycloakSession());

        // The user signs out of Keycloak in the browser: the next refresh is refused.
        browse(server.getBaseUrl() + "/auth/realms/centric8/protocol/openid-connect/logout", null);
        // Clears earlier starts so the peek below sees only the one caused by the refused refresh.
        shadowOf(App.getApplication()).clearNextStartedActivities();
        App.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> shadowOf(App.getApplication()).peekNextStartedActivity() != null);
        assertEquals(2, server.getRequestCount("token:refresh_token"));
        // GetCurrentSession stays at 2: after the refused refresh the user is sent to the login
        // screen without a session lookup.
        assertEquals(2, server.getRequestCount("GetCurrentSession"));
        assertEquals(KeycloakLoginActivity.class.getName(),
                shadowOf(App.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutReachesTheEndSessionEndpoint() throws Exception {
        TokenActivity token = signIn().get();
        // Kept before sign-out so the thread can still be checked after the caches are cleared.
        HandlerThread refresh = KeyCloakTokenRefresh.getInstance().handlerThread;
        assertTrue(refresh.isAlive());
        ActivityUtils.doKeycloakSignOut();
        Intent appAuth = shadowOf(token).getNextStartedActivity();
        // AppAuth wraps the browser intent in the authIntent extra; browsing its URL with the kept
        // cookie ends the session on the server.
        Intent browser = appAuth.getParcelableExtra("authIntent");
        HttpURLConnection loggedOut = browse(browser.getData().toString(), null);

        assertEquals(1, server.getRequestCount("logout"));
        assertTrue(loggedOut.getHeaderField("Location").startsWith("centric8://com.melritia.captureit"));
        assertFalse(AuthStateManager.getInstance(App.getApplication()).getCurrent().isAuthorized());

        // Then Log out clears the caches: the token refresh stops with the Keycloak session.
        com.melritia.captureit.util.ActivityUtils.clearCache();
        // Waits up to one second for the refresh thread to end.
        refresh.join(1000);
        assertFalse(refresh.isAlive());
    }
}
