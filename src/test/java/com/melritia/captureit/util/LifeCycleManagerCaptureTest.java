/*
 * Tests the lifecycle manager's session upkeep by faking how long the app stayed in the background
 * and then counting the requests the test server receives. awayFor pauses a screen, backdates the
 * manager singleton's private pauseTime field, then resumes, so the resume logic sees a pause of
 * the chosen length without any real waiting. Each test logs in first and records a request count
 * as a baseline. The server's sessions are expired where the ping or re-login has to meet a dead
 * session.
 */
package com.melritia.captureit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.keycloak.KeycloakLoginActivity;
import com.melritia.libuic8.util.LifeCycleManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Session upkeep: the ping after a long pause (captureit's manager), an expired session, re-login. */
public class LifeCycleManagerCaptureTest extends AppTestBase {

    /** The app goes to the background and comes back some minutes later (the manager reads the wall clock). */
    static void awayFor(ActivityController<?> screen, int minutes) throws Exception {
        screen.pause();
        // The field is private, so it is reached through reflection; renaming it in
        // LifeCycleManager makes this helper throw NoSuchFieldException.
        Field pauseTime = LifeCycleManager.class.getDeclaredField("pauseTime");
        pauseTime.setAccessible(true);
        // This runs between pause and resume, so the resume reads the backdated value; the L
        // suffix keeps the product in long arithmetic, and 11 minutes gives a value 660000 ms
        // before now.
        pauseTime.setLong(LifeCycleManager.getInstance(), System.currentTimeMillis() - minutes * 60_000L);
        screen.resume();
    }

    @Test
    public void afterALongPauseThePingFindsTheSessionExpiredAndTheLoginScreenOpens() throws Exception {
        login("admin", "admin");
        // The screen is built only so awayFor has an activity to pause and resume.
        ActivityController<KeycloakLoginActivity> screen = Robolectric.buildActivity(KeycloakLoginActivity.class).setup();
        // Baseline, so the assertion below checks for exactly one new QueryByXML, the ping.
        int queries = server.getRequestCount("QueryByXML");
        // With every session expired, the ping fails, and the test expects that failure to open
        // the login screen.
        server.expireAllSessions();

        // 11 minutes counts as a long pause, while the next test shows that 9 minutes does not.
        awayFor(screen, 11);
        // The ping runs off the main flow, so the test waits until an activity start is queued
        // instead of asserting at once.
        waitFor(() -> shadowOf(App.getApplication()).peekNextStartedActivity() != null);
        assertEquals(queries + 1, server.getRequestCount("QueryByXML"));
        Intent next = shadowOf(App.getApplication()).getNextStartedActivity();
        assertEquals(KeycloakLoginActivity.class.getName(), next.getComponent().getClassName());
        // Starting the login screen with the received intent makes it show its toast, which must
        // be libcentric8's svr_error_admin text.
        Robolectric.buildActivity(KeycloakLoginActivity.class, next).setup();
        assertEquals(App.getApplication().getString(com.melritia.libcentric8.R.string.svr_error_admin),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPingForAKeycloakUserNorAfterAShortPause() throws Exception {
        C8User user = login("admin", "admin");
        ActivityController<KeycloakLoginActivity> screen = Robolectric.buildActivity(KeycloakLoginActivity.class).setup();
        int queries = server.getRequestCount("QueryByXML");

        // During the first 11-minute pause the user is marked as a Keycloak user, so no ping may
        // go out; the flag is then cleared for the 9- and 11-minute pauses.
        user.setKeycloak(true);
        awayFor(screen, 11);
        user.setKeycloak(false);
        awayFor(screen, 9);
        awayFor(screen, 11);
        // The test waits for any growth and then asserts exactly +1, so a ping from one of the
        // earlier pauses that has arrived by then fails the test.
        waitFor(() -> server.getRequestCount("QueryByXML") > queries);
        assertEquals("only the last pause pings", queries + 1, server.getRequestCount("QueryByXML"));
    }

    @Test
    public void reloginNowLogsTheStoredUserInAgain() throws Exception {
        // The old token is kept to prove that the re-login stores a different one.
        String expired = login("admin", "admin").getSessionToken();
        server.expireAllSessions();

        LifeCycleManager.getInstance().reloginNow();
        // Two SimpleLogin requests are expected, one from the login above and one from reloginNow;
        // isLogging must also be false so the new token is in place before it is read.
        waitFor(() -> !App.getApplication().isLogging() && server.getRequestCount("SimpleLogin") == 2);
        assertEquals(2, server.getRequestCount("SimpleLogin"));
        assertNotEquals(expired, App.getApplication().getC8user().getSessionToken());
    }
}
