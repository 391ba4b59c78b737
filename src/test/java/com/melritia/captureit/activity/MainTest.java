package com.melritia.captureit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melritia.AppTestBase;
import com.melritia.captureit.fragment.TabFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestBase {

    Main open() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> main.getFragment(TabFragment.getCurrentTab()) != null);
        return main;
    }

    @Test
    public void opensAfterALoginWithTheFiveLocalizedTabs() throws Exception {
        login("admin", "admin");
        Main main = open();
        SlidingTabStrip strip = main.getSlidingTab().getSlidingTabStrip();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.append(((TextView) strip.getChildAt(i)).getText()).append('|');
        }
        assertEquals("STYLES|MATERIALS|FAVORITES|SEARCH|MY UPLOADS|", titles.toString());
        assertNotNull(main.getFragment(0));
    }
}
