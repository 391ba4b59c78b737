/*
 * Tests the settings screen. open builds SettingsActivity with the intent Main's drawer uses, pref
 * finds a preference in its fragment by key, and choose stands in for a pick from a list. Tests
 * check the summaries shown after login, that a language change is stored on the server and ends
 * in a restart, and that the image size and gallery settings change what ActivityUtils returns.
 * waitForExit swaps in a SecurityManager so the app's System.exit throws instead of ending the
 * test JVM.
 */
package com.melritia.libuic8.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.melritia.AppTestBase;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen, opened as Main's drawer opens it, against the stand-in server. */
public class SettingsActivityTest extends AppTestBase {

    /** Opens the screen with the intent Main's drawer starts (Main.onCmdSettings). */
    public static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(App.getApplication(), SettingsActivity.class)).setup().get();
    }

    /**
     * The key is a string resource id resolved to its text; the fragment returns null for a key it
     * does not hold.
     */
    public static Preference pref(SettingsActivity s, int key) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return f.findPreference(s.getString(key));
    }

    @Test
    public void showsTheAccountAndTheAppSettings() throws Exception {
        login("admin", "admin");
        SettingsActivity s = open();
        assertEquals("Settings", ((TextView) s.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(server.getBaseUrl(), pref(s, R.string.pref_key_url).getSummary());
        assertEquals("admin", pref(s, R.string.pref_key_username).getSummary());
        assertEquals("7.8", pref(s, R.string.pref_key_c8_version).getSummary());
        assertEquals("English", pref(s, R.string.pref_key_lang).getSummary());
        assertEquals("Actual size", pref(s, R.string.pref_key_image_size).getSummary());
        assertEquals("100", pref(s, R.string.pref_key_list_query_size).getSummary());
    }

    /** What the list dialog does when the user picks an entry. */
    static void choose(Preference p, String value) {
        // The change listener decides first; if it rejects the value, the preference keeps its old
        // value.
        if (p.callChangeListener(value)) {
            ((ListPreference) p).setValue(value);
        }
    }

    /**
     * A type of its own, so that only the exit call is caught and other security errors still
     * propagate.
     */
    static class ExitCalled extends SecurityException {
    }

    /** Runs the main looper until the app calls System.exit (the end of a language change). */
    static void waitForExit() throws Exception {
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so the app and the restore in finally are not
        // refused; checkExit throws instead of letting the JVM stop.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new ExitCalled(); }
        });
        try {
            waitFor(() -> false);
            // Reached only when waitFor returns without the app having called System.exit.
            throw new AssertionError("the app did not restart");
        } catch (ExitCalled expected) {
            // the process would end here
        } finally {
            // The previous manager is restored even on failure, so later tests run without the
            // exit trap.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void aLanguageChangeReachesTheServerAndTheNextLocalization() throws Exception {
        login("admin", "admin");
        SettingsActivity s = open();
        choose(pref(s, R.string.pref_key_lang), "6"); // Deutsch
        waitForExit();

        assertEquals("de", server.getAttribute("centric:U1-Details", "Locale"));
        // The batch sent as Execute's UpdatedNodes must end its changes with FlushChanges for the
        // new locale to be stored.
        String batch = server.getLastParameter("Execute", "UpdatedNodes");
        assertTrue(batch, batch.contains("<FlushChanges/>"));
        Intent restart = shadowOf(App.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());

        // The next start logs in again and loads the German localization.
        login("admin", "admin");
        // The login after the restart asks the server for the German localization, which the
        // reopened screen then shows.
        assertEquals("de", server.getLastParameter("GetLocalization", "LanguageCode"));
        s = open();
        assertEquals("Einstellungen", ((TextView) s.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Deutsch", pref(s, R.string.pref_key_lang).getSummary());
    }

    @Test
    public void theImageSizeAndGallerySettingsReachTheUploadPath() throws Exception {
        login("admin", "admin");
        // A 1200 x 900 PNG: at the default Actual size the original path comes back unchanged;
        // after Small it is scaled to 800 x 600, the same 4:3 shape.
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", photo);
        SettingsActivity s = open();
        assertEquals(photo.getPath(), ActivityUtils.getScaledImage(photo.getPath()));

        choose(pref(s, R.string.pref_key_image_size), "1");
        assertEquals("Small (800x600)", pref(s, R.string.pref_key_image_size).getSummary());
        BufferedImage scaled = ImageIO.read(new File(ActivityUtils.getScaledImage(photo.getPath())));
        assertEquals(800, scaled.getWidth());
        assertEquals(600, scaled.getHeight());

        // Saving to the gallery starts off, and a click on its preference turns it on.
        assertFalse(ActivityUtils.isSaveGallery());
        pref(s, R.string.pref_key_save_photo).performClick();
        assertTrue(ActivityUtils.isSaveGallery());
    }
}
