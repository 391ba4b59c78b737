/*
 * Tests the Styles tab, the first tab of Main: row binding, the active toggle, windowed loading
 * while scrolling, the season filter, record jumps and recreation. open logs in, builds Main and
 * waits for tab 0's first load to finish. reloaded waits for the fragment's loading flag to rise
 * and fall again. Saved settings in ActivityUtils, such as the active filter, query size and list
 * cap, are written before open and shape what the tab asks for. The expected rows come from the
 * server's data: five styles, three of them active.
 */
package com.melritia.captureit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.captureit.R;
import com.melritia.captureit.activity.DetailActivity;
import com.melritia.captureit.activity.Main;
import com.melritia.captureit.activity.RecyclerAdapter;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.StylesFilterActivity;
import com.melritia.libuic8.fragment.FragmentHierarchyPopup;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The Styles tab (the first tab of Main) against the stand-in server's data file. */
public class FragmentStylesTest extends AppTestBase {
    /**
     * Alias for the library's item id, since R here refers to this module's resources.
     */
    private static final int LIB_ITEM = com.melritia.libuic8.R.id.item;
    /**
     * Set by open and by the recreate test, so that helpers can read the activities Main started.
     */
    Main main;

    FragmentStyles open() throws Exception {
        login("admin", "admin");
        main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> main.getFragment(0) != null);
        FragmentStyles f = (FragmentStyles) main.getFragment(0);
        // Loading counts as done when rows are present and the loading flag is down.
        waitFor(() -> f.recyclerAdapter.getItemCount() > 0 && !f.loading);
        return f;
    }

    /** Reloads after a step that queries again (toggle, filter result, jump, refresh). */
    static void reloaded(FragmentStyles f) throws InterruptedException {
        waitFor(() -> f.loading);
        waitFor(() -> !f.loading);
    }

    /** Each row as the list binds it: position, name, code and season. */
    static String rows(FragmentStyles f) {
        RecyclerAdapter a = (RecyclerAdapter) f.recyclerAdapter;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) {
            // A fresh holder is bound for every row, so no laid-out views are needed. Each row
            // reads as "position name code season|".
            RecyclerAdapter.StyleViewHolder h = a.createViewHolder(f.recyclerView, 0);
            a.bindViewHolder(h, i);
            sb.append(a.getNodeImage(i).getPos()).append(' ').append(text(h.itemView, R.id.style_name))
                    .append(' ').append(text(h.itemView, R.id.code_name)).append(' ')
                    .append(text(h.itemView, R.id.season_name)).append('|');
        }
        return sb.toString();
    }

    static String positions(FragmentStyles f) {
        StringBuilder sb = new StringBuilder();
        // Reads positions and names from the nodes, not the views, for example "1 Running Tee|".
        for (IC8NodeImage n : f.recyclerAdapter.getNodeImageList()) {
            sb.append(n.getPos()).append(' ').append(n.getName()).append('|');
        }
        return sb.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A click through OnClickSafeListener runs posted, and the next one is taken 350 ms later. */
    static void safeClick(View v) {
        v.performClick();
        // Waits past the gap, so that a following safeClick is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void listsTheStylesInOrderWithTheirSeasonsAndOpensARow() throws Exception {
        // With the active filter off, all five styles are listed, inactive ones included, sorted
        // by name and numbered from 1.
        ActivityUtils.saveActiveStyleFilter(false);
        FragmentStyles f = open();
        assertEquals("1 Linen Dress ST-2002 Fall 2025|2 Running Tee ST-1001 Spring 2025|3 Track Pants ST-1003 Spring 2025|"
                + "4 Trail Jacket ST-1002 Spring 2025|5 Wool Sweater ST-2001 Fall 2025|", rows(f));
        // Shows the first record's position and the total.
        assertEquals("1 of 5", f.searchText.getText().toString());
        // GetDirect requests follow the list load, so the test waits for at least one.
        waitFor(() -> server.getRequestCount("GetDirect") > 0);
        assertTrue(server.getRequestCount("GetDirect") > 0);

        f.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.style_name).performClick();
        // The row starts the detail for a result and hands its node over through fragment data.
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("Linen Dress", ((IC8NodeImage) App.getApplication()
                .getFragmentData("com.melritia.captureit.intent.nodeimage")).getName());
    }

    @Test
    public void theActiveToggleDropsInactiveStylesAndIsRemembered() throws Exception {
        ActivityUtils.saveActiveStyleFilter(false);
        FragmentStyles f = open();
        // The toggle is a CheckBox set as the action_all item's action view.
        CheckBox active = (CheckBox) main.getMenu().findItem(R.id.action_all).getActionView();
        assertEquals(false, active.isChecked());
        active.performClick();
        reloaded(f);
        // Positions are renumbered among the three active styles.
        assertEquals("1 Running Tee|2 Trail Jacket|3 Wool Sweater|", positions(f));
        assertEquals("1 of 3", f.searchText.getText().toString());
        assertTrue(ActivityUtils.isActiveStyleFilter());
    }

    @Test
    public void scrollingLoadsTheNextWindowAndBackTheEarlierOne() throws Exception {
        ActivityUtils.saveActiveStyleFilter(false);
        // Each query asks for 2 records, and the list holds at most 4.
        ActivityUtils.saveQuerySize(2);
        ActivityUtils.saveMaxListSize(4);
        FragmentStyles f = open();
        assertEquals("1 Linen Dress|2 Running Tee|", positions(f));
        // Down: records 3-5 are appended, and the list, full at 4, drops the first record.
        for (int i = 0; i < 10 && f.recyclerAdapter.getItemCount() == 2; i++) {
            f.recyclerView.scrollBy(0, 40);
            waitFor(() -> !f.loading);
        }
        // Records 3 to 5 were appended, making 5, so the cap of 4 dropped record 1.
        assertEquals("2 Running Tee|3 Track Pants|4 Trail Jacket|5 Wool Sweater|", positions(f));
        int queries = server.getRequestCount("QueryByXML");
        for (int i = 0; i < 6; i++) {
            f.recyclerView.scrollBy(0, 40);
        }
        waitFor(() -> !f.loading);
        assertEquals("past the last record nothing more is asked", queries, server.getRequestCount("QueryByXML"));
        // Up again: record 1 comes back before the window.
        for (int i = 0; i < 20 && f.recyclerAdapter.getNodeImage(0).getPos() != 1; i++) {
            f.recyclerView.scrollBy(0, -40);
            waitFor(() -> !f.loading);
        }
        assertEquals("1 Linen Dress", positions(f).split("\\|")[0]);

        // The toolbar's refresh starts again from the first window.
        main.getMenu().performIdentifierAction(R.id.refresh, 0);
        reloaded(f);
        // Refresh goes back to the first window of 2.
        assertEquals("1 Linen Dress|2 Running Tee|", positions(f));
    }

    @Test
    public void aSeasonChosenInTheFilterLimitsTheListAndResetClearsIt() throws Exception {
        FragmentStyles f = open();
        // The season row is visible, and tapping it opens the filter.
        assertEquals(View.VISIBLE, f.view.findViewById(R.id.season_layout).getVisibility());

        StylesFilterActivity filter = openFilter(f);
        safeClick(filter.findViewById(com.melritia.libuic8.R.id.filter_styles_name_season_selector));
        FragmentHierarchyPopup popup = (FragmentHierarchyPopup) filter.getSupportFragmentManager()
                .findFragmentByTag(FragmentHierarchyPopup.class.getName());
        RecyclerView seasons = popup.getView().findViewById(com.melritia.libuic8.R.id.recycler_view);
        // Each season reads as name and count: "Fall 2025(2)" counts both Fall styles.
        assertEquals("Fall 2025(2)", text(seasons.getChildAt(0), LIB_ITEM));
        safeClick(seasons.getChildAt(0).findViewById(LIB_ITEM));
        assertEquals("Fall 2025", text(filter.getWindow().getDecorView(), com.melritia.libuic8.R.id.filter_styles_name_season));
        safeClick(filter.findViewById(com.melritia.libuic8.R.id.filter_styles_btn_done));
        assertTrue(filter.isFinishing());
        returnTo(f, filter);
        // Only Wool Sweater lists, because the active filter is still on and drops Linen Dress.
        assertEquals("1 Wool Sweater ST-2001 Fall 2025|", rows(f));
        assertEquals("Fall 2025(2)", f.filterSeason.getText().toString());

        // The filter opens on the saved season; its reset clears it.
        filter = openFilter(f);
        assertEquals("Fall 2025", text(filter.getWindow().getDecorView(), com.melritia.libuic8.R.id.filter_styles_name_season));
        // Reset also finishes the filter.
        shadowOf(filter).clickMenuItem(com.melritia.libuic8.R.id.action_filter_styles_hierarch_reset);
        assertTrue(filter.isFinishing());
        returnTo(f, filter);
        assertEquals("1 Running Tee|2 Trail Jacket|3 Wool Sweater|", positions(f));
        // After the reset the season label is empty.
        assertEquals("", f.filterSeason.getText().toString());
    }

    StylesFilterActivity openFilter(FragmentStyles f) {
        f.view.findViewById(R.id.season_layout).performClick();
        // Peek leaves the intent queued, so returnTo can take it later.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(StylesFilterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StylesFilterActivity.class, intent).setup().get();
    }

    /** The filter finishes without a result; the tab reloads with what it saved. */
    void returnTo(FragmentStyles f, StylesFilterActivity filter) throws InterruptedException {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The result is cancelled, yet the tab still reloads from the saved filter.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        reloaded(f);
    }

    @Test
    public void aRecordPastTheTotalOrNotANumberIsRefusedAndOneInRangeReloadsFromThere() throws Exception {
        FragmentStyles f = open();
        f.fab.performClick();
        // The button shows the record bar, and its hint gives the valid range from the total.
        assertEquals(View.VISIBLE, f.navToolbar.getVisibility());
        assertEquals("Record (1 to 3)", f.recordView.getHint().toString());

        int queries = server.getRequestCount("QueryByXML");
        assertEquals("Record 9 is past the last one (3)", jumpTo(f, "9"));
        assertEquals("\"x\" is not a record number (1 to 3)", jumpTo(f, "x"));
        // Neither refused entry sent a query.
        assertEquals(queries, server.getRequestCount("QueryByXML"));

        f.recordView.setText("2");
        // The keyboard's GO action is sent as the keyboard would send it.
        f.recordView.onEditorAction(EditorInfo.IME_ACTION_GO);
        reloaded(f);
        // The list reloads from record 2, so only records 2 and 3 remain, and the record bar hides
        // again.
        assertEquals("2 Trail Jacket|3 Wool Sweater|", positions(f));
        assertEquals("2 of 3", f.searchText.getText().toString());
        assertEquals(View.INVISIBLE, f.navToolbar.getVisibility());
    }

    @Test
    public void aRecreatedMainShowsEachTabsOwnList() throws Exception {
        login("admin", "admin");
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> c.get().getFragment(0) != null && c.get().getFragment(1) != null);
        TabFragmentList styles = (TabFragmentList) c.get().getFragment(0), materials = (TabFragmentList) c.get().getFragment(1);
        waitFor(() -> styles.recyclerAdapter.getItemCount() > 0 && materials.recyclerAdapter.getItemCount() > 0 && !styles.loading && !materials.loading);
        // Both lists are captured as strings before recreating, to compare them afterwards.
        String lists = styles.recyclerAdapter.getNodeImageList() + " " + materials.recyclerAdapter.getNodeImageList();

        c.recreate();
        TabFragmentList styles2 = (TabFragmentList) c.get().getFragment(0), materials2 = (TabFragmentList) c.get().getFragment(1);
        // The recreated tabs show the same lists, and neither shows the other's.
        assertEquals(lists, styles2.recyclerAdapter.getNodeImageList() + " " + materials2.recyclerAdapter.getNodeImageList());
    }

    /** Types a record number and sends it from the keyboard; returns the error shown. */
    static String jumpTo(FragmentStyles f, String record) {
        f.recordView.setText(record);
        f.recordView.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The dialog shows only after idling. It is dismissed so that the next call reads its own
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        error.dismiss();
        return message;
    }

    @Test
    public void theSearchButtonRefusesARecordThatIsNotANumber() throws Exception {
        FragmentStyles f = open();
        f.fab.performClick();
        f.recordView.setText("x");
        // The search button checks the entry the same way the keyboard does.
        f.search.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"x\" is not a record number (1 to 3)",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void turningThePhoneBeforeTheFirstStylesArriveStillListsThem() throws Exception {
        login("admin", "admin");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Recreated right after setup, before the first load can finish.
        controller.recreate();
        main = controller.get();
        waitFor(() -> main.getFragment(0) != null);
        FragmentStyles f = (FragmentStyles) main.getFragment(0);
        waitFor(() -> f.recyclerAdapter.getItemCount() > 0 && !f.loading);
        // The restored tab still lists the three active styles.
        assertEquals("1 Running Tee|2 Trail Jacket|3 Wool Sweater|", positions(f));
    }

    @Test
    public void theFilterOpensWhenThereAreNoSeasons() throws Exception {
        login("admin", "admin");
        // With an empty season map, the filter still opens and the brand label reads "All".
        App.getApplication().setMapSeasons(new HashMap<>());
        StylesFilterActivity filter = Robolectric.buildActivity(StylesFilterActivity.class).setup().get();
        assertEquals("All", text(filter.getWindow().getDecorView(), com.melritia.libuic8.R.id.filter_styles_name_brand));
    }
}
