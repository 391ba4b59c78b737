/*
 * Exercises the login screen against the server: fromLauncher follows the splash screen to
 * KeycloakLoginActivity, submit fills and sends the form, and shown reads an error row only while
 * that row is visible. Tests cover the password login, the field checks, the SSO web page and its
 * cookie, a popup error passed in the intent, and the launcher starting the login once. Each full
 * login ends in a licence refusal, which the tests take as proof that the session steps before it
 * completed.
 */
package com.melritia.libuic8.keycloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.SplashScreenActivity;
import com.melritia.libuic8.signin.FragmentSSOLogin;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class KeycloakLoginActivityTest extends AppTestBase {

    KeycloakLoginActivity fromLauncher() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Two seconds of looper time let the splash screen's delayed start run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(KeycloakLoginActivity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent so that the login screen gets the extras the splash
        // screen gave it.
        return Robolectric.buildActivity(KeycloakLoginActivity.class, next).setup().get();
    }

    static void submit(KeycloakLoginActivity login, String url, String user, String password) {
        ((EditText) login.findViewById(R.id.et_server)).setText(url);
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // performClick runs synchronously, so checks that need no server reply can follow it at
        // once.
        login.findViewById(R.id.tv_submit).performClick();
    }

    static String shown(KeycloakLoginActivity login, int row, int text) {
        // Returns null while the row is hidden, so waitFor can poll for non-null and callers can
        // assert the exact message.
        return login.findViewById(row).getVisibility() == View.VISIBLE
                ? ((TextView) login.findViewById(text)).getText().toString() : null;
    }

    @Test
    public void loginLoadsTheSessionThenTheLicenceIsRefused() throws Exception {
        KeycloakLoginActivity login = fromLauncher();
        submit(login, server.getBaseUrl() + "/", "admin", "admin");
        waitFor(() -> shown(login, R.id.rl_server_error, R.id.tv_server_error) != null);

        // One request each for login, localization and licence: the session and its texts load
        // before the licence check refuses access.
        assertEquals(1, server.getRequestCount("SimpleLogin"));
        assertEquals(1, server.getRequestCount("GetLocalization"));
        assertEquals(1, server.getRequestCount("License"));
        assertEquals(login.getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_PERMISSIONS),
                shown(login, R.id.rl_server_error, R.id.tv_server_error));
        // The session token stays set even though the licence was refused.
        assertNotNull(App.getApplication().getC8user().getSessionToken());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        KeycloakLoginActivity login = fromLauncher();
        submit(login, "", "admin", "admin");
        // The empty address is refused at once, before any request is sent.
        assertEquals(login.getString(R.string.keycloak_empty_address), shown(login, R.id.rl_server_error, R.id.tv_server_error));
        submit(login, server.getBaseUrl(), "admin", "");
        assertEquals(login.getString(R.string.main_error_password), shown(login, R.id.rl_user_pwd_error, R.id.tv_user_pwd_error));
        // Neither refused submit reached the server.
        assertEquals(0, server.getRequestCount("SimpleLogin"));

        submit(login, server.getBaseUrl(), "admin", "wrong");
        waitFor(() -> shown(login, R.id.rl_user_pwd_error, R.id.tv_user_pwd_error) != null);
        assertEquals(1, server.getRequestCount("SimpleLogin"));
        assertNotNull(shown(login, R.id.rl_user_pwd_error, R.id.tv_user_pwd_error));
        // A wrong password stops the flow before any licence request.
        assertEquals(0, server.getRequestCount("License"));
    }

    @Test
    public void loginWithoutAScreenLeavesAUsableSession() throws Exception {
        C8User user = login("admin", "admin");
        assertNotNull(user.getSessionToken());
        // The shared login helper asks for the product version but never for a licence.
        assertTrue(server.getRequestCount("GetProductVersion") > 0);
        assertEquals(0, server.getRequestCount("License"));
    }

    /** Opens the SSO sign-in for the test server from the login screen; returns its WebView. */
    WebView ssoPage(KeycloakLoginActivity login) {
        ((EditText) login.findViewById(R.id.et_server)).setText(server.getBaseUrl());
        login.findViewById(R.id.tv_sso_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The SSO fragment is looked up by its class name, which it is added under as a tag.
        FragmentSSOLogin sso = (FragmentSSOLogin) login.getSupportFragmentManager().findFragmentByTag(FragmentSSOLogin.class.getName());
        return sso.getView().findViewById(R.id.comment_web_view);
    }

    @Test
    public void ssoSignInOpensTheWebSessionThenTheLicenceIsRefused() throws Exception {
        KeycloakLoginActivity login = fromLauncher();
        WebView web = ssoPage(login);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/csi-requesthandler/sso/idp-redirect", page);

        // The user signs in on the page; the WebView keeps the server's cookie and reports the page.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("LoginID=designer&Password=designer".getBytes(StandardCharsets.UTF_8));
        // Only the Set-Cookie header is copied across; onPageFinished then lets the screen read
        // the cookie as it would after a real page load.
        CookieManager.getInstance().setCookie(page, c.getHeaderField("Set-Cookie"));
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        waitFor(() -> shown(login, R.id.rl_server_error, R.id.tv_server_error) != null);

        // The web session is read once, and its user is designer, the name posted in the form.
        assertEquals(1, server.getRequestCount("GetWebClientSession"));
        assertEquals(1, server.getRequestCount("License"));
        assertEquals("designer", App.getApplication().getC8user().getUserName());
        assertEquals(login.getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_PERMISSIONS),
                shown(login, R.id.rl_server_error, R.id.tv_server_error));
    }

    @Test
    public void theScreenShowsThePopupErrorItIsOpenedWith() {
        Intent popup = new Intent(App.getApplication(), KeycloakLoginActivity.class)
                .putExtras(C8Util.getBundleShowPopupErr("Session closed by the administrator"));
        Robolectric.buildActivity(KeycloakLoginActivity.class, popup).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Session closed by the administrator",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void ssoTakesTheSessionCookieOnlyFromItsOwnPartAndWhole() throws Exception {
        WebView web = ssoPage(fromLauncher());
        String page = shadowOf(web).getLastLoadedUrl();

        // The first cookie holds SecurityTokenURL only inside its value, under another name, and
        // must not become the session; the second has that exact name, and its value is the token
        // asserted below.
        CookieManager.getInstance().setCookie(page, "next=/SecurityTokenURL");
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        CookieManager.getInstance().setCookie(page, "SecurityTokenURL=c2Vzc2lvbg==");
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertEquals("c2Vzc2lvbg==", App.getApplication().getC8user().getSessionToken());
    }

    @Test
    public void theLauncherLeftAndResumedOpensTheLoginOnce() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Pausing and resuming before the delay ends must not schedule a second start: one login
        // intent is recorded and the next lookup returns null.
        splash.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(KeycloakLoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
