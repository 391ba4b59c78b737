/*
 * Drives Main's Materials, Favorites and Search tabs and the MaterialActivity lists through
 * Robolectric, and checks row texts, the "x of y" counters and the favorite nodes and preferences
 * held by the server. The open helper logs in and saves the starting tab, and tab switches tabs by
 * clicking the tab strip and then pumping the pager. The rows helper forces a fixed-size measure
 * and layout so that each adapter position gets a view holder before its text is read. Loads
 * complete asynchronously, so every test waits with waitFor on an adapter count or on the
 * fragment's loading flag before asserting.
 */
package com.melritia.captureit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.captureit.R;
import com.melritia.captureit.activity.Main;
import com.melritia.captureit.activity.MaterialActivity;
import com.melritia.captureit.util.ActivityUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Tabs 1-3 of Main (Materials, Favorites, Search) and the star on their rows, against the stand-in. */
public class MaterialsFavoritesSearchTest extends AppTestBase {

    /**
     * Set by open and read by tab, searchView and activeToggle, so a test must call open before
     * using those helpers.
     */
    Main main;

    /** Main as the app opens it after a login, on the given tab (the saved last tab). */
    Main open(int tab) throws Exception {
        // Both the login and the saved tab are set before buildActivity(...).setup(), which runs
        // Main's creation through resume in one call.
        login("admin", "admin");
        ActivityUtils.saveLastActiveTab(tab);
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Right after setup the fragment for the tab can still be null, so callers can cast the
        // result only once this wait has passed.
        waitFor(() -> main.getFragment(tab) != null);
        return main;
    }

    /** Taps a tab title in the strip, as the user switches tabs. */
    TabFragmentList tab(int tab) throws Exception {
        // The first child of the sliding_tabs view is the strip, and its children are the tab
        // titles in tab order, so index tab is that tab's title.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        // Robolectric draws nothing, so the pager's scroll is run to its end here.
        for (int i = 0; i < 40 && TabFragment.getCurrentTab() != tab; i++) {
            // Each pass moves the main looper on by 50 ms and lets the pager compute its scroll.
            // The loop stops once TabFragment reports the wanted tab, or after 40 passes (2
            // seconds of looper time), and the fragment is returned in either case.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.findViewById(R.id.viewpager).computeScroll();
        }
        return (TabFragmentList) main.getFragment(tab);
    }

    /** The texts of the rows' views with that id, as shown. */
    static List<String> rows(RecyclerView rv, int textId) {
        // Measuring exactly 480 by 4000 px and then laying out makes RecyclerView bind holders for
        // every row that fits; without this, findViewHolderForAdapterPosition finds no holder at
        // all.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // A row that did not fit has no holder, so it is listed as null instead of failing
            // here, and the list comparison then fails.
            names.add(h == null ? null : ((TextView) h.itemView.findViewById(textId)).getText().toString());
        }
        return names;
    }

    /**
     * Calls rows only for its layout side effect, then returns the view with the given id inside
     * row pos; it throws NullPointerException if that row was not laid out.
     */
    static View row(RecyclerView rv, int pos, int id) {
        rows(rv, R.id.style_name);
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /**
     * Two groups are listed; tapping the first opens its two materials, titled "Fabrics" with a
     * trailing newline, and after a material has been opened "All" lists all four.
     */
    @Test
    public void aGroupListsItsMaterialsAndAllListsEveryMaterialAfterAGroupWasVisited() throws Exception {
        open(1);
        TabFragmentList groups = (TabFragmentList) main.getFragment(1);
        RecyclerView groupList = groups.recyclerView;
        // Expects exactly two groups, Fabrics and Trims, as the next assertion checks.
        waitFor(() -> groupList.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Fabrics", "Trims"), rows(groupList, R.id.item));

        groupList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item).performClick();
        // Robolectric does not launch started activities, so the intent Main recorded is taken
        // from its shadow and the screen is built from it, extras included.
        MaterialActivity fabrics = Robolectric.buildActivity(MaterialActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView materials = fabrics.findViewById(R.id.recycler_view);
        waitFor(() -> materials.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Cotton Jersey", "Merino Wool"), rows(materials, R.id.style_name));
        assertEquals("Fabrics\n", ((TextView) fabrics.findViewById(R.id.toolbar_title)).getText().toString());

        // Opening a material (its detail screen keeps the node it was given), then back to "All".
        row(materials, 1, R.id.style_name).performClick();
        // Closes the group screen, so the next started intent taken from Main is the one for
        // "All".
        fabrics.finish();
        groups.getView().findViewById(R.id.item_all).performClick();
        MaterialActivity all = Robolectric.buildActivity(MaterialActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView allList = all.findViewById(R.id.recycler_view);
        // Four rows here against two for Fabrics, as the assertion below spells out, show that
        // "All" is not limited to the group visited before.
        waitFor(() -> allList.getAdapter().getItemCount() == 4);
        assertEquals(List.of("Cotton Jersey", "Merino Wool", "Metal Zipper", "Stretch Blend 10% Elastane"),
                rows(allList, R.id.style_name));
        assertEquals("All", ((TextView) all.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * Both helpers fetch the action view of an item in Main's menu each time they are called,
     * rather than keeping a reference to it.
     */
    SearchView searchView() {
        return (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();
    }

    CheckBox activeToggle() {
        return (CheckBox) main.getMenu().findItem(R.id.action_all).getActionView();
    }

    /**
     * The true argument submits the query, and the rows are read only after the fragment's loading
     * flag has cleared.
     */
    List<String> search(FragmentSearch tab, String text) throws Exception {
        searchView().setQuery(text, true);
        waitFor(() -> !tab.loading);
        return rows(tab.recyclerView, R.id.style_name);
    }

    /**
     * "jack" matches "Trail Jacket" by part of its name whatever the case, "10%" matches only the
     * name containing a literal percent sign, and the counter reads "\"query\": shown of total".
     */
    @Test
    public void searchFindsByPartOfANameOrByCodeTakesPercentLiterallyAndItsActiveToggleDropsInactiveStyles()
            throws Exception {
        open(3);
        FragmentSearch tab = (FragmentSearch) main.getFragment(3);
        assertEquals(List.of("Trail Jacket"), search(tab, "jack"));
        assertEquals(List.of("Stretch Blend 10% Elastane"), search(tab, "10%"));
        assertEquals("\"10%\": 1 of 1", tab.searchText.getText().toString());

        assertTrue(activeToggle().isChecked());
        // "st-100" finds styles by code; with the toggle checked only the two active styles come
        // back.
        assertEquals(List.of("Running Tee", "Trail Jacket"), search(tab, "st-100"));
        // Unchecks the toggle; the same query then also returns the inactive Track Pants, and the
        // setting is stored as false.
        activeToggle().performClick();
        waitFor(() -> !tab.loading);
        assertEquals(List.of("Running Tee", "Track Pants", "Trail Jacket"), rows(tab.recyclerView, R.id.style_name));
        assertFalse(ActivityUtils.isActiveFilterSearch());

        // Clearing the text without submitting empties the list and resets the counter to 0 of 0.
        searchView().setQuery("", false);
        assertEquals(0, tab.recyclerView.getAdapter().getItemCount());
        assertEquals("\"\": 0 of 0", tab.searchText.getText().toString());
    }

    /**
     * Starring Track Pants from Search raises the Favorite nodes from 2 to 3 and the user's
     * Favorites preference list to 3 entries.
     */
    @Test
    public void aStarredStyleIsInFavoritesTheActiveToggleHidesItIfInactiveAndUnstarringRemovesIt() throws Exception {
        open(3);
        FragmentSearch search = (FragmentSearch) main.getFragment(3);
        // The first toggle click turns the active filter off, so the inactive style can be found.
        activeToggle().performClick(); // all, so the inactive Track Pants is found
        assertEquals(List.of("Track Pants"), search(search, "Track"));
        row(search.recyclerView, 0, R.id.starred).performClick();
        // Waits until the server holds three favorites, that is, the two it started with plus the
        // new one.
        waitFor(() -> server.findNodes("Favorite").size() == 3);
        assertEquals(3, ((List<?>) server.getAttribute("centric:U1-Prefs", "Favorites")).size());

        FragmentFavorites favorites = (FragmentFavorites) tab(2);
        waitFor(() -> favorites.recyclerView.getAdapter().getItemCount() > 0 && !favorites.loading);
        // On the Favorites tab only two rows show before the toggle is clicked there, so the
        // inactive Track Pants is hidden at that point.
        assertEquals(List.of("Cotton Jersey", "Running Tee"), rows(favorites.recyclerView, R.id.style_name));
        activeToggle().performClick(); // all
        waitFor(() -> favorites.recyclerView.getAdapter().getItemCount() == 3 && !favorites.loading);
        assertEquals(List.of("Cotton Jersey", "Running Tee", "Track Pants"), rows(favorites.recyclerView, R.id.style_name));
        // With all three shown, the counter reads record 1 of 3.
        assertEquals("Favorites: 1 of 3", favorites.searchText.getText().toString());

        // Jump to record 2, then unstar record 3: the row goes, the count drops, record 2 stays 2.
        favorites.getView().findViewById(R.id.fab).performClick();
        EditText record = favorites.getView().findViewById(R.id.nav_record);
        record.setText("2");
        record.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> favorites.recyclerView.getAdapter().getItemCount() == 2 && !favorites.loading);
        assertEquals(List.of("Running Tee", "Track Pants"), rows(favorites.recyclerView, R.id.style_name));
        // Unstarring Track Pants, record 3, removes its row and lowers the total from 3 to 2,
        // while the start stays at 2, giving "2 of 2".
        row(favorites.recyclerView, 1, R.id.starred).performClick();
        waitFor(() -> favorites.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Running Tee"), rows(favorites.recyclerView, R.id.style_name));
        assertEquals("Favorites: 2 of 2", favorites.searchText.getText().toString());
        assertEquals(2, server.findNodes("Favorite").size());
        assertEquals(2, ((List<?>) server.getAttribute("centric:U1-Prefs", "Favorites")).size());
    }

    /**
     * Running Tee is loaded in Search while it is still starred, and is then unstarred from
     * Favorites, so the Search row keeps a stale star.
     */
    @Test
    public void unstarringARowWhoseFavoriteWasRemovedElsewhereSendsNoDelete() throws Exception {
        open(3);
        FragmentSearch search = (FragmentSearch) main.getFragment(3);
        assertEquals(List.of("Running Tee"), search(search, "Running"));
        FragmentFavorites favorites = (FragmentFavorites) tab(2);
        waitFor(() -> favorites.recyclerView.getAdapter().getItemCount() == 2 && !favorites.loading);
        // Row 1 of Favorites is Running Tee; its removal drops the Favorite nodes from 2 to 1.
        row(favorites.recyclerView, 1, R.id.starred).performClick();
        waitFor(() -> server.findNodes("Favorite").size() == 1);

        tab(3);
        // Takes the Execute count before the tap, so that the assertion below shows the tap sent
        // no request.
        int executes = server.getRequestCount("Execute");
        row(search.recyclerView, 0, R.id.starred).performClick();
        waitFor(() -> !search.loading);
        // The style node itself must still exist after the tap.
        assertTrue(server.hasNode("centric:ST1"));
        assertEquals(executes, server.getRequestCount("Execute"));
    }

    /**
     * A search with no hits must replace the earlier hit and not keep it.
     */
    @Test
    public void aSearchWithNoHitsAfterOneWithHitsShowsZeroOfZero() throws Exception {
        open(3);
        FragmentSearch tab = (FragmentSearch) main.getFragment(3);
        assertEquals(List.of("Trail Jacket"), search(tab, "jack"));
        assertEquals(List.of(), search(tab, "nomatch"));
        assertEquals("\"nomatch\": 0 of 0", tab.searchText.getText().toString());
    }

    /**
     * After recreate, the rebuilt screen must still show the Fabrics title, and a refresh must
     * still list that group's two materials.
     */
    @Test
    public void aGroupsMaterialsScreenKeepsItsGroupWhenTurned() throws Exception {
        open(1);
        RecyclerView groupList = ((TabFragmentList) main.getFragment(1)).recyclerView;
        waitFor(() -> groupList.getAdapter().getItemCount() == 2);
        // Called only to lay out the list, so that a holder exists for position 0.
        rows(groupList, R.id.item);
        groupList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item).performClick();
        ActivityController<MaterialActivity> screen = Robolectric.buildActivity(MaterialActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> ((RecyclerView) screen.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);

        // Destroys the activity and builds a new instance from the same intent and saved state, so
        // screen.get() returns a different object from here on.
        screen.recreate();
        assertEquals("Fabrics\n", ((TextView) screen.get().findViewById(R.id.toolbar_title)).getText().toString());
        ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        RecyclerView materials = screen.get().findViewById(R.id.recycler_view);
        waitFor(() -> materials.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Cotton Jersey", "Merino Wool"), rows(materials, R.id.style_name));
    }

    /**
     * Unstarring both favorites in quick succession must delete both nodes and empty the list.
     */
    @Test
    public void unstarringTwoFavoritesBeforeTheServerAnswersRemovesBoth() throws Exception {
        open(2);
        FragmentFavorites favorites = (FragmentFavorites) main.getFragment(2);
        waitFor(() -> favorites.recyclerView.getAdapter().getItemCount() == 2 && !favorites.loading);
        row(favorites.recyclerView, 0, R.id.starred).performClick();
        // Polls the server in real time, in 25 ms steps for at most 5 seconds, until the first
        // delete has reached it, so the second star is tapped right after the first and not after
        // the list has been waited on.
        for (int i = 0; i < 200 && server.findNodes("Favorite").size() == 2; i++) Thread.sleep(25);
        row(favorites.recyclerView, 1, R.id.starred).performClick();
        waitFor(() -> server.findNodes("Favorite").isEmpty() && favorites.recyclerView.getAdapter().getItemCount() == 0);
        assertEquals(0, favorites.recyclerView.getAdapter().getItemCount());
        assertEquals(0, server.findNodes("Favorite").size());
    }

    /**
     * With a query size of 2, the "All" screen pages two records at a time: records 1-2 first,
     * then records 3-4 after the jump to 3.
     */
    @Test
    public void aRecordSearchWhileAPageLoadsShowsThatRecord() throws Exception {
        login("admin", "admin");
        // Saved before the activity is built, so that the first load already uses pages of two.
        ActivityUtils.saveQuerySize(2);
        MaterialActivity all = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        RecyclerView list = all.findViewById(R.id.recycler_view);
        EditText record = all.findViewById(R.id.nav_record);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        all.findViewById(R.id.fab).performClick();
        record.setText("3");
        record.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Metal Zipper", "Stretch Blend 10% Elastane"), rows(list, R.id.style_name));

        // Refreshing at record 3 loads the page before it; the user jumps to record 1 meanwhile.
        ((Toolbar) all.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        all.findViewById(R.id.fab).performClick();
        record.setText("1");
        record.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Cotton Jersey", "Merino Wool"), rows(list, R.id.style_name));
    }
}
