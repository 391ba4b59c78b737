/*
 * Drives the size chart screens end to end against the server: openChart logs in, lists a style's
 * chart reviews inside StyleHost, taps the first review and opens the SizeChartDetailsActivity
 * that tap starts. Each test then edits that chart through the grid, the keyboard dialog, the
 * properties dialog or the menu. The static helpers settle, tap, cell, text and key advance
 * Robolectric's main looper, so clicks, posted work and server replies get time to complete.
 * FragmentSizeChartsDetails.keyboard, FragmentDialogImage.instance and the OnClickSafeListener
 * block are static and shared across tests, so closeDialogs resets them after each one.
 */
package com.melritia.libuic8.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.SizeChartDetailsActivity;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.MyKeyboardFull;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The style's size chart reviews (FragmentSizeCharts) and one chart's details (SizeChartDetailsActivity). */
public class SizeChartsTest extends AppTestBase {
    /**
     * ARGB colour compared with a cell's text colour to tell whether the cell is drawn in red.
     */
    static final int RED = 0xFFF44336;

    /** Stands in for the style details screen whose submenu opens FragmentSizeCharts for the style it holds. */
    public static class StyleHost extends AppCompatActivity implements IStyleDetail {
        /**
         * Opens FragmentSizeCharts at once with a null bundle, so the style must already be stored
         * under the image key, as openChart does before building this activity.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fragment);
            openFragment(new FragmentBaseKlassBundle(null, FragmentSizeCharts.class));
        }

        @Override
        public IC8NodeImage getNodeImage() {
            // Reads back the node openChart stores under the same key; building the host before
            // that data is added would give the fragment no style.
            return (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        }

        @Override
        public void openFragment(FragmentBaseKlassBundle items) {
            ActivityUtils.openFragment(items, this, R.id.main_fragment);
        }

        /**
         * The remaining IStyleDetail methods do nothing, so navigation through them leaves the
         * screen unchanged.
         */
        public void clearBackStack() {}
        public void onItemClicked(int info, Bundle data) {}
        public void openDocument(IC8Node item, ITEM_TYPE itemType) {}
        public void openFragment(FragmentTabFragmentKlassBundle items) {}
        public void openKlassBundle(KlassBundle items) {}
    }

    @After
    public void closeDialogs() {
        // Clears the static dialog references and the click block so that a keyboard, dialog or
        // blocked listener left by one test does not carry into the next.
        FragmentSizeChartsDetails.keyboard = null;
        FragmentDialogImage.instance = null;
        OnClickSafeListener.unblock();
    }

    /** Logs in, lists the Wool Sweater's size chart reviews and taps the first one's cell. */
    SizeChartDetailsActivity openChart() throws Exception {
        login("admin", "admin");
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", new C8NodeImage(
                new JSONObject("{\"$URL\":\"centric:ST4\",\"$Name\":\"Wool Sweater\",\"$Type\":\"Style\"}")));
        StyleHost host = Robolectric.buildActivity(StyleHost.class).setup().get();
        View list = host.findViewById(R.id.recyclerView);
        // Proto fit in the first left header means the reviews have loaded; text returns null
        // before the row is laid out, which just keeps settle polling.
        settle(() -> "Proto fit".equals(text(host.findViewById(R.id.recyclerView_headers_left), 0)));
        assertEquals("Nordic Knits", text(list, FragmentSizeCharts.COL_SUPPLIER));
        tap(cell(list, 0));

        // The cell tap does not run the next screen itself; Robolectric records the intent, and
        // building the activity from it passes along whatever extras the list set.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SizeChartDetailsActivity.class.getName(), next.getComponent().getClassName());
        SizeChartDetailsActivity chart = Robolectric.buildActivity(SizeChartDetailsActivity.class, next).setup().get();
        // The chart counts as loaded once the body length row's Target cell shows 70.00, the value
        // the edits below are compared against.
        settle(() -> "70.00".equals(text(chart.findViewById(R.id.recyclerView), 2 * 8 + FragmentSizeChartsDetails.COL_TARGET)));
        return chart;
    }

    @Test
    public void aChangedCellReachesTheServer() throws Exception {
        SizeChartDetailsActivity chart = openChart();
        RecyclerView grid = chart.findViewById(R.id.recyclerView);
        // Body length, below the divider row: the keyboard enters 69 into its Actual cell.
        int actual = 2 * 8 + FragmentSizeChartsDetails.COL_ACTUAL;
        tap(cell(grid, actual));
        assertNotNull(FragmentSizeChartsDetails.keyboard);
        // Counted before typing, so the final check sees only the requests this edit causes.
        int executes = server.getRequestCount("Execute");
        for (String key : new String[] {"6", "9", "Done"}) {
            tap(key(key));
        }

        settle(() -> List.of("69").equals(server.getAttribute("centric:SCRD2", "Actuals")));
        assertEquals(List.of("-999"), server.getAttribute("centric:SCRD1", "Actuals"));
        settle(() -> "69.00".equals(text(grid, actual)));
        // 1 below target with no lower tolerance set is within tolerance: not red.
        assertNotEquals(RED, cell(grid, actual).getCurrentTextColor());
        // The cell after Actual shows the difference from target: 69 - 70.00 = -1.00.
        assertEquals("-1.00", text(grid, actual + 1));
        // Done saves the cell and closing the keyboard saves it again; the keyboard's pause, as it
        // is removed, does not close it a second time.
        assertEquals(executes + 2, server.getRequestCount("Execute"));
    }

    @Test
    public void aLinkToggleAndARenameReachTheServer() throws Exception {
        SizeChartDetailsActivity chart = openChart();
        View leftHeaders = chart.findViewById(R.id.recyclerView_headers_left);
        // Chest width is linked to its apparel dimension: its properties offer Unlink only.
        tap(cell(leftHeaders, 0));
        assertEquals("centric:AD1", FragmentDialogImage.instance.nodeImage.getUrl());
        View dialog = FragmentDialogImage.instance.getView();
        assertEquals(View.GONE, dialog.findViewById(R.id.save).getVisibility());
        tap(dialog.findViewById(R.id.unlink));

        // Unlinking replaces SCD1's Actual reference with a new node, so the test waits until it
        // no longer points at AD1, then checks that the copy kept the name and has SCD1 as parent.
        settle(() -> !"centric:AD1".equals(server.getAttribute("centric:SCD1", "Actual")));
        String copy = (String) server.getAttribute("centric:SCD1", "Actual");
        assertEquals("Chest", server.getAttribute(copy, "$Name"));
        assertEquals("centric:SCD1", server.getAttribute(copy, "__Parent__"));

        // Unlinked, the name can be edited and saved.
        settle(() -> !OnClickSafeListener.isBlocked() && FragmentDialogImage.instance == null);
        tap(cell(leftHeaders, 0));
        dialog = FragmentDialogImage.instance.getView();
        EditText name = dialog.findViewById(R.id.textView);
        assertTrue(name.isEnabled());
        name.setText("Chest across");
        tap(dialog.findViewById(R.id.save));

        settle(() -> "Chest across".equals(server.getAttribute("centric:SCD1", "$Name")));
        settle(() -> "Chest across".equals(text(leftHeaders, 0)));
    }

    @Test
    public void aReviewWithoutPagesListsNoneAndAPageCanBeAdded() throws Exception {
        SizeChartDetailsActivity chart = openChart();
        shadowOf(chart).clickMenuItem(R.id.action_reviews);
        // The reviews action swaps the fragment asynchronously, so the fragment is fetched only
        // after settle sees the new type.
        settle(() -> chart.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof FragmentChartReviewPages);
        FragmentChartReviewPages pages = (FragmentChartReviewPages) chart.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        settle(() -> !pages.loading);
        assertEquals(0, pages.recyclerView.getAdapter().getItemCount());

        shadowOf(chart).clickMenuItem(R.id.action_add);
        // Adding a page first creates the Pages list on SCRR1, then the list shows one row.
        settle(() -> server.getAttribute("centric:SCRR1", "Pages") instanceof List);
        settle(() -> pages.recyclerView.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aClearedCellInMillimetresStoresTheEmptyMarker() throws Exception {
        SizeChartDetailsActivity chart = openChart();
        int actual = 2 * 8 + FragmentSizeChartsDetails.COL_ACTUAL;
        // In millimetres the keys 6, 9 and 0 reach the server as 69, one tenth of the typed 690.
        tap(chart.findViewById(R.id.btn_mm));
        tap(cell(chart.findViewById(R.id.recyclerView), actual));
        for (String key : new String[] {"6", "9", "0", "Done"}) {
            tap(key(key));
        }
        settle(() -> List.of("69").equals(server.getAttribute("centric:SCRD2", "Actuals")));
        // The second tap waits until the reloaded cell shows text and the listener is unblocked;
        // otherwise the tap could be dropped.
        settle(() -> !text(chart.findViewById(R.id.recyclerView), actual).isEmpty() && !OnClickSafeListener.isBlocked());

        tap(cell(chart.findViewById(R.id.recyclerView), actual));
        // Each tap deletes one character and the cell is reread every pass, so the loop runs once
        // per character shown.
        while (!text(chart.findViewById(R.id.recyclerView), actual).isEmpty()) {
            tap(key(MyKeyboardFull.KEY_DELETE_BACK));
        }
        tap(key("Done"));
        // The emptied cell is saved as -999, the value the untouched SCRD1 row holds in
        // aChangedCellReachesTheServer.
        settle(() -> List.of("-999").equals(server.getAttribute("centric:SCRD2", "Actuals")));
    }

    /** Waits (real time for the network, looper time for frames and delayed posts) until the condition holds. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing the looper 50 ms and sleeping 20 ms of real time for
        // network threads: at most 10 s of looper time and about 4 s of sleep. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks a view, then lets the click's post and OnClickSafeListener's bounce delay pass. */
    static void tap(View v) {
        // Asserting performClick's result fails the test when the view has no click listener; the
        // 400 ms idle then runs the click's posted work.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The TextView of a grid's item at this position (laid out first). */
    static TextView cell(View recycler, int position) {
        RecyclerView rv = (RecyclerView) recycler;
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Fails with the position when the item has no holder, for example when it is scrolled out
        // of view.
        assertNotNull("no item " + position, holder);
        return holder.itemView.findViewById(R.id.textView);
    }

    static String text(View recycler, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) recycler).findViewHolderForAdapterPosition(position);
        // Unlike cell, returns null instead of failing, so settle conditions can poll a grid
        // before its rows exist.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.textView)).getText().toString();
    }

    /** The keyboard dialog's key with this text (scrolled into view). */
    static View key(String title) {
        RecyclerView keys = (RecyclerView) FragmentSizeChartsDetails.keyboard.getView();
        for (int i = 0; i < keys.getAdapter().getItemCount(); i++) {
            // Scrolls each key into view and idles briefly so its holder is bound before its text
            // is read; an unknown title ends in an AssertionError after every key has been
            // checked.
            keys.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (title.equals(text(keys, i))) {
                return cell(keys, i);
            }
        }
        throw new AssertionError("no key " + title);
    }
}
