/*
 * Tests libuic8's structured browser: the season list with its style counts, a search that narrows
 * the seasons, the season screen's active and favourite toggles, and logout ending the session on
 * the server. Text is found with StyleDetailScreensTest.findText, and before taps the tests wait
 * until OnClickSafeListener is no longer blocked. The names helper turns the season screen's
 * attached rows into one comma-joined string to compare.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.SearchView;

import com.melritia.AppTestBase;
import com.melritia.libuic8.activity.MainStructuredActivity;
import com.melritia.libuic8.activity.MainStructuredSeasonActivity;
import com.melritia.libuic8.util.OnClickSafeListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** libuic8's structured season browser, opened as an app that makes it its main screen. */
@Config(qualifiers = "w480dp-h1000dp")
public class StructuredBrowserTest extends AppTestBase {

    @Test
    public void listsTheSeasonsWithTheirStyles() throws Exception {
        login("admin", "admin");
        // The activity is started with an explicit intent, as an app that makes it its main screen
        // would start it.
        MainStructuredActivity a = Robolectric.buildActivity(MainStructuredActivity.class,
                new Intent(App.getApplication(), MainStructuredActivity.class)).setup().get();
        View pane = a.findViewById(R.id.main_fragment);
        waitFor(() -> StyleDetailScreensTest.findText(pane, "Fall 2025") != null);
        assertNotNull(StyleDetailScreensTest.findText(pane, "Spring 2025"));
        // "2 Styles" is the count shown on a season row.
        assertNotNull(StyleDetailScreensTest.findText(pane, "2 Styles"));

        // The seasons' styles show for a search: only the seasons with matching styles stay.
        SearchView search = (SearchView) a.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, so the search runs right away.
        search.setQuery("sweater", true);
        waitFor(() -> StyleDetailScreensTest.findText(pane, "Wool Sweater") != null);
        assertNotNull(StyleDetailScreensTest.findText(pane, "Wool Sweater"));
        assertNotNull(StyleDetailScreensTest.findText(pane, "Fall 2025"));
        // Spring 2025 disappears because none of its styles match "sweater".
        assertNull(StyleDetailScreensTest.findText(pane, "Spring 2025"));
    }

    /**
     * The names of the attached child rows are joined in child order, each followed by a comma, so
     * four rows give "a,b,c,d," and an empty list gives "".
     */
    static String names(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.style_name)).getText()).append(',');
        }
        return b.toString();
    }

    @Test
    public void aSeasonListsItsStylesWithTheActiveAndFavouriteToggles() throws Exception {
        login("admin", "admin");
        MainStructuredActivity a = Robolectric.buildActivity(MainStructuredActivity.class,
                new Intent(App.getApplication(), MainStructuredActivity.class)).setup().get();
        View pane = a.findViewById(R.id.main_fragment);
        waitFor(() -> StyleDetailScreensTest.findText(pane, "Spring 2025") != null && !OnClickSafeListener.isBlocked());
        ((View) StyleDetailScreensTest.findText(pane, "Spring 2025").getParent()).performClick();
        StyleDetailScreensTest.settle();
        // The season screen is built from the intent the season tap queued.
        MainStructuredSeasonActivity s = Robolectric.buildActivity(MainStructuredSeasonActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView list = s.findViewById(R.id.recycler_view);
        // The Spring 2025 season lists four styles.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("Running Tee,Template Tee,Track Pants,Trail Jacket,", names(list));

        ((CheckBox) s.findViewById(R.id.action_all_1)).performClick();
        StyleDetailScreensTest.settle();
        // Ticking action_all_1 leaves three rows; Track Pants drops out.
        waitFor(() -> list.getChildCount() == 3 && !OnClickSafeListener.isBlocked());
        assertEquals("Running Tee,Template Tee,Trail Jacket,", names(list));
        ((CheckBox) s.findViewById(R.id.action_favorite)).performClick();
        StyleDetailScreensTest.settle();
        // After the favourite toggle, only Running Tee remains.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Running Tee,", names(list));
    }

    @Test
    public void logOutEndsTheSessionOnTheServer() throws Exception {
        String session = login("admin", "admin").getSessionToken();
        MainStructuredActivity a = Robolectric.buildActivity(MainStructuredActivity.class,
                new Intent(App.getApplication(), MainStructuredActivity.class)).setup().get();
        ((ListView) a.findViewById(R.id.navdrawer)).performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is drawer item 1; once its dialog is confirmed, the activity finishes.
        waitFor(a::isFinishing);
        assertEquals(1, server.getRequestCount("SimpleLogout"));
        // The logout request sends the login's session token as SessionURL.
        assertEquals(session, server.getLastParameter("SimpleLogout", "SessionURL"));
    }
}
