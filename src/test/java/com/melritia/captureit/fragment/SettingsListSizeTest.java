package com.melritia.captureit.fragment;

import static org.junit.Assert.assertEquals;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.melritia.AppTestBase;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.SettingsActivity;
import com.melritia.libuic8.activity.SettingsActivityTest;

import org.junit.Test;

/**
 * The list sizes the user sets on the settings screen are the ones CaptureIt's lists page with.
 * The styles list needs Main to run, so its page window is taken from the code that computes it
 * for the request (TabFragment.getEndRecord, which FragmentStyles passes to getStylesAll).
 */
public class SettingsListSizeTest extends AppTestBase {

    static void type(Preference p, String text) {
        if (p.callChangeListener(text)) {
            ((EditTextPreference) p).setText(text);
        }
    }

    @Test
    public void aChangedListSizeChangesTheWindowTheStylesListAsksFor() throws Exception {
        login("admin", "admin");
        FragmentStyles styles = FragmentStyles.newInstance();
        assertEquals(100, styles.getEndRecord(1));

        SettingsActivity s = SettingsActivityTest.open();
        type(SettingsActivityTest.pref(s, R.string.pref_key_list_query_size), "20");
        type(SettingsActivityTest.pref(s, R.string.pref_key_max_list_size), "60");
        assertEquals(40, styles.getEndRecord(21));
        assertEquals(1, styles.getStartRecord(11));
        assertEquals(5, ActivityUtils.getThreshold());
        assertEquals(60, ActivityUtils.getMaxListSizeInt());
    }
}
