package com.melritia.libuic8;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.melritia.AppTestBase;
import com.melritia.libuic8.activity.MainStructuredActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** libuic8's structured season browser, opened as an app that makes it its main screen. */
@Config(qualifiers = "w480dp-h1000dp")
public class StructuredBrowserTest extends AppTestBase {

    @Test
    public void listsTheSeasonsWithTheirStyles() throws Exception {
        login("admin", "admin");
        MainStructuredActivity a = Robolectric.buildActivity(MainStructuredActivity.class,
                new Intent(App.getApplication(), MainStructuredActivity.class)).setup().get();
        View pane = a.findViewById(R.id.main_fragment);
        waitFor(() -> StyleDetailScreensTest.findText(pane, "Fall 2025") != null);
        assertNotNull(StyleDetailScreensTest.findText(pane, "Spring 2025"));
        assertNotNull(StyleDetailScreensTest.findText(pane, "2 Styles"));

        // The seasons' styles show for a search: only the seasons with matching styles stay.
        SearchView search = (SearchView) a.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("sweater", true);
        waitFor(() -> StyleDetailScreensTest.findText(pane, "Wool Sweater") != null);
        assertNotNull(StyleDetailScreensTest.findText(pane, "Wool Sweater"));
        assertNotNull(StyleDetailScreensTest.findText(pane, "Fall 2025"));
        assertNull(StyleDetailScreensTest.findText(pane, "Spring 2025"));
    }
}
