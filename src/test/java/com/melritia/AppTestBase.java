package com.melritia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libuic8.App;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import stubs.server.C8StandInServer;

/**
 * Robolectric tests against the stand-in server (started on a free port for each test). Robolectric
 * makes a new Application for every test but keeps the classes loaded, so the app's singletons,
 * which a real process creates once, are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    private static final String[][] SINGLETONS = {
            {"com.melritia.libuic8.localization.Localization", "instance"},
            {"com.melritia.libuic8.util.LifeCycleManager", "me"},
            {"com.melritia.captureit.util.LifeCycleManagerCapture", "me"},
            {"com.melritia.libuic8.util.NavigationManager", "me"},
            {"com.melritia.libuic8.keycloak.oauth.AuthStateManager", "instance"},
            {"com.melritia.libcentric8.util.PersistenceManager", "me"},
            {"com.melritia.libcentric8.util.LocalizedData", "me"},
            {"com.melritia.libcentric8.connectivity.NetworkConnectionStatus", "me"},
            {"com.melritia.libcentric8.server.VolleyHttpClient", "me"},
            {"com.melritia.libcentric8.server.C8WebService", "me"},
            {"com.melritia.libuic8.util.OnClickSafeListener", "isCmdRunning"},
            {"com.melritia.libuic8.util.OnClickSafeListener", "isBlocked"},
    };

    protected C8StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = C8StandInServer.start(Paths.get("stubs/server/data.xml"), 0);
    }

    @After
    public void stopServerAndClearSingletons() throws Exception {
        server.stop();
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    /** Runs the main looper (and lets the network threads work) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as the app does after its licence check (no screen opened), and returns the user. */
    protected C8User login(String user, String password) throws InterruptedException {
        C8User c8user = new C8User(user, password, server.getBaseUrl());
        App.getApplication().login(c8user, null, null);
        waitFor(() -> !App.getApplication().isLogging());
        return App.getApplication().getC8user();
    }
}
