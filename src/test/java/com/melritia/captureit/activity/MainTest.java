/*
 * Tests the main screen: tab titles, the toolbar actions each tab shows, and switching tabs by
 * swipe, tab strip or navigation drawer. The tests also check that the last tab comes back on the
 * next start and that logout is confirmed. open builds Main and waits until the current tab's
 * fragment and the options menu both exist. settle advances the paused looper and calls
 * computeScroll on the pager and the drawer so their scrolls finish. shownItems lists the visible
 * menu items by resource entry name, and the tab tests compare that string. The current tab is
 * static state in TabFragment, shared across Main instances, and the restore test resets it by
 * hand.
 */
package com.melritia.captureit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.melritia.AppTestBase;
import com.melritia.captureit.R;
import com.melritia.captureit.fragment.TabFragment;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.keycloak.KeycloakLoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTestBase {

    Main open() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Both are needed before the menu can be read, and the current tab is read from
        // TabFragment's static state.
        waitFor(() -> main.getFragment(TabFragment.getCurrentTab()) != null && main.getMenu() != null);
        return main;
    }

    /** Lets the pager's and drawer's scrolls run to their end (Robolectric draws nothing, so nothing else calls computeScroll). */
    static void settle(Main main) {
        // 40 rounds of 50 ms give two seconds of looper time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.pager.computeScroll();
            main.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    static String shownItems(Main main) {
        StringBuilder s = new StringBuilder();
        Menu menu = main.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Entry names such as "refresh" are joined with single spaces. The trailing space is
            // trimmed, so an empty menu gives "".
            if (menu.getItem(i).isVisible()) s.append(main.getResources().getResourceEntryName(menu.getItem(i).getItemId())).append(' ');
        }
        return s.toString().trim();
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
        // One strip child per tab, with upper-case titles in pager order.
        assertEquals("STYLES|MATERIALS|FAVORITES|SEARCH|MY UPLOADS|", titles.toString());
        assertEquals("STYLES", main.getToolbar().getTitle().toString());
        assertEquals("action_all refresh", shownItems(main));
    }

    @Test
    public void swipeTapAndDrawerSwitchTabsAndTheLastIsRestoredNextStart() throws Exception {
        login("admin", "admin");
        Main main = open();
        ViewPager pager = main.pager;

        pager.beginFakeDrag();
        // A negative drag of 70% of the width moves past the halfway point, so the pager settles
        // on the next page, tab 1.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        settle(main);
        assertEquals(1, TabFragment.getCurrentTab());
        assertEquals("MATERIALS", main.getToolbar().getTitle().toString());
        // The Materials tab shows only refresh, without the active toggle.
        assertEquals("refresh", shownItems(main));

        // Child 4 is the My Uploads tab, which shows the most actions.
        main.getSlidingTab().getSlidingTabStrip().getChildAt(4).performClick();
        settle(main);
        assertEquals(4, TabFragment.getCurrentTab());
        assertEquals("action_search action_camera action_edit refresh action_filter_image", shownItems(main));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so its menu is at hand at once.
        drawer.openDrawer(GravityCompat.START, false);
        Menu nav = ((NavigationView) main.findViewById(R.id.navdrawer)).getMenu();
        assertEquals("Favorites", nav.findItem(R.id.action_favorite).getTitle().toString());
        assertEquals("My Uploads", nav.findItem(R.id.action_uploads).getTitle().toString());
        assertEquals("Log Out", nav.findItem(R.id.action_logout).getTitle().toString());
        // The drawer's checked item follows the current tab.
        assertTrue(nav.findItem(R.id.action_uploads).isChecked());
        // Baseline count: choosing Favorites sends a query in the background, hence the wait.
        int favoriteQueries = server.getRequestCount("QueryByXML");
        nav.performIdentifierAction(R.id.action_favorite, 0);
        settle(main);
        assertEquals(2, TabFragment.getCurrentTab());
        assertEquals("FAVORITES", main.getToolbar().getTitle().toString());
        assertEquals("action_all refresh", shownItems(main));
        waitFor(() -> server.getRequestCount("QueryByXML") > favoriteQueries);
        assertTrue(server.getRequestCount("QueryByXML") > favoriteQueries);
        // Choosing a drawer item also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Next start: a new process begins at tab 0 until Main restores the saved tab.
        assertEquals(2, ActivityUtils.getLastActiveTab());
        // The static tab is reset to 0, as in a fresh process, so the check shows that Main
        // restores the saved tab.
        TabFragment.setCurrentTab(0);
        Main again = open();
        assertEquals(2, again.pager.getCurrentItem());
        assertEquals(2, TabFragment.getCurrentTab());
        assertEquals("FAVORITES", again.getToolbar().getTitle().toString());
    }

    @Test
    public void logOutAsksThenClearsTheSessionAndOpensTheLoginScreen() throws Exception {
        login("admin", "admin");
        Main main = open();
        Menu nav = ((NavigationView) main.findViewById(R.id.navdrawer)).getMenu();
        nav.performIdentifierAction(R.id.action_logout, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.logout_confirm),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Cancel starts nothing and keeps the session token.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(App.getApplication()).getNextStartedActivity());
        assertNotNull(App.getApplication().getC8user().getSessionToken());

        nav.performIdentifierAction(R.id.action_logout, 0);
        // Waits for a new dialog instance, not the dismissed one.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(App.getApplication()).getNextStartedActivity();
        assertEquals(KeycloakLoginActivity.class.getName(), next.getComponent().getClassName());
        // Confirming clears the session token and removes the version key, but keeps the user
        // name.
        assertNull(App.getApplication().getC8user().getSessionToken());
        assertEquals("admin", PersistenceManager.getInstance().getUserName());
        assertFalse(PersistenceManager.getInstance().isExists("com.melritia.product.version"));
    }
}
