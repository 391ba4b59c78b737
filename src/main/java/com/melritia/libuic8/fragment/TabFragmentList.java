/*
 * An abstract tab fragment that shows image nodes in a vertical staggered grid and pages results
 * in or out as the user scrolls. onCreate sets up or restores the paging window, restoreFromBundle
 * brings back the list and visible range that onSaveInstanceState stored, and setupGrid builds the
 * RecyclerView and refills it from that list. The scroll listener records the first and last
 * visible record positions and the scroll direction in shared fields. initSearch compares them
 * with the adapter's loaded bounds and calls the subclass's queryData with 1 to load forward, -1
 * to load backward, or with no argument for a first load.
 */
package com.melritia.libuic8.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecyclerAdapter;
import com.melritia.libuic8.activity.RecyclerAdapterGrid;
import com.melritia.libuic8.activity.StylesFilterActivity;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class TabFragmentList extends TabFragment {

    private static final String TAG = "TabFragmentList";
    public static final int RESULT_CODE_FILTER = 100;

    int oldFirstVisible = -1;
    int firstVisible = -1;
    int lastVisible = -1;
    int direction = 0;

    int threshold;
    Parcelable savedState = null;

    TextView searchText;
    RecyclerView recyclerView;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    List<IC8NodeImage> feedsList;
    RecyclerAdapterGrid recyclerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.blockUser(getActivity(), true);
        if (savedInstanceState != null)
            restore(savedInstanceState);
        else {
            // On a fresh start the window begins at record 1, and totalCount is set to
            // Integer.MAX_VALUE so the size >= totalCount test in initSearch cannot mark the last
            // row before a real count is set.
            startRecord = 1;
            totalCount = Integer.MAX_VALUE;
            endRecord = getEndRecord(startRecord);
            hasMoreResults = true;
        }
        // Read after both branches, so the query size comes from the current setting on a fresh
        // start and on a restore alike.
        recordSize = ActivityUtils.getQuerySizeInt();

        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments fall back to the title "Unknown" and position 0.
            mTitle = args.getString("com.melritia.libuic8.bundle.title_id", "Unknown");
            mPosition = args.getInt("com.melritia.libuic8.bundle.position", 0);
        }
    }

    void loadFilter() {
        startActivityForResult(new Intent(getActivity(), StylesFilterActivity.class), RESULT_CODE_FILTER);
    }

    void restoreFromBundle(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The node list is not stored in the bundle but in application-level data under
            // this tab's list key, matching onSaveInstanceState.
            Object data = App.getApplication().getFragmentData(listKey());
            if (data != null) {
                // The cast relies on onSaveInstanceState having stored an ArrayList under the same
                // key.
                feedsList = (ArrayList<IC8NodeImage>) data;
                ActivityUtils.updateFavoriteStatus(feedsList);
            }

            // Bundle.getInt returns 0 for a missing key; onSaveInstanceState writes these keys
            // only for a non-empty list, so in that case both fields become 0, not -1.
            firstVisible = savedInstanceState.getInt("visible_first");
            lastVisible = savedInstanceState.getInt("visible_last");
            savedState = savedInstanceState.getParcelable("save_layout");
            Log.d(TAG, "restoreFromBundle. firstVisible:" + firstVisible + " lastVisible:" + lastVisible);
        } else {
            Log.d(TAG, "restoreFromBundle. Bundle is null");
        }
    }

    void setupGrid(View pageView) {

        FragmentActivity activity = getActivity();
        recyclerView = (RecyclerView) pageView.findViewById(R.id.recycler_view);
        // The column count comes from a resource, so it can differ between device configurations.
        int columns = App.getApplication().getResources().getInteger(R.integer.grid_span);
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        // The adapter starts without a list; initSearch treats a null list as the signal to run a
        // first queryData.
        recyclerAdapter = new RecyclerAdapterGrid(activity, null);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerAdapter.setFragmentHelper(this);
        recyclerAdapter.setIsFavoriteList(false);
        recyclerAdapter.setHTTPTag(TAG_REQUEST);
        searchText = (TextView) pageView.findViewById(R.id.searchText);

        if (feedsList != null && feedsList.size() > 0) {
            // The restored visible range is handed over together with the nodes.
            recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);

            // The layout state is applied after the nodes are added, so the saved scroll position
            // has items to land on.
            if (savedState != null)
                staggeredGridLayoutManager.onRestoreInstanceState(savedState);

            showCurrentRow();
        }
    }

    RecyclerView.Adapter<RecyclerAdapter.StyleViewHolder> getRecycleAdapterBase(Context activity, List<IC8NodeImage> styleJSONList) {
        return new RecyclerAdapter(activity, styleJSONList);
    }

    void showCurrentRow() {
        // Before setupGrid has run there is no view to update.
        if (searchText == null) return;
        searchText.setText(App.getApplication().getString(R.string.tab_style_record_simpple, totalCount));
    }

    @Override
    void reset() {
        // Requests still pending under this fragment's tag are stopped before the adapter is
        // emptied.
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        firstVisible = -1;
        oldFirstVisible = -1;
        lastVisible = -1;
        direction = 0;
        recyclerAdapter.clearNodes();
        // With totalCount 0, any list size meets size >= totalCount, so isLastRow then depends
        // only on hasMoreResults.
        totalCount = 0;
    }

    /**
     * This method drive the logic of our fragment (it's called when we scroll it)
     */
    void initSearch() {

        try {

            if (recyclerAdapter.getNodeImageList() == null) {
                queryData();
                return;
            }

            // The thresholds pull the loaded range inward; with bounds [100, 199] and threshold
            // 10, a forward load starts once lastVisible reaches 189 while scrolling down, and a
            // backward load once firstVisible is at or below 110 while scrolling up.
            int[] bounds = recyclerAdapter.getBounds();
            int topThreshold = bounds[0] + threshold;
            int bottomThreshold = bounds[1] - threshold;
            boolean isLastRow = !hasMoreResults && recyclerAdapter.getNodeImageList().size() >= totalCount;

            // A call from the idle callback has direction 0, so the visible positions are read
            // again from the layout manager; on the first call oldFirstVisible is seeded with
            // firstVisible, so no scroll direction is seen yet.
            if (firstVisible < 0 || lastVisible < 0 || oldFirstVisible < 0 || direction == 0) {
                updateVisible();
                if (oldFirstVisible < 0)
                    oldFirstVisible = firstVisible;
            }

            // firstVisible > oldFirstVisible means the rows moved down; when the adapter is full,
            // space is freed first, with firstVisible as the anchor.
            if (firstVisible > oldFirstVisible && !isLastRow && lastVisible >= bottomThreshold) {
                // user scrolled down near the end of the loaded range
                if (recyclerAdapter.isFull())
                    recyclerAdapter.freeSpace(false, firstVisible);
                queryData(1);
            } else if (!isLastRow && firstVisible < oldFirstVisible && firstVisible <= topThreshold) {
                // user scrolled up near the start of the loaded range
                if (recyclerAdapter.isFull())
                    recyclerAdapter.freeSpace(true, lastVisible);
                queryData(-1);
            } else if (direction == 0 && firstVisible >= 0 && lastVisible >= 0 && firstVisible != 0) {
                if (lastVisible == bounds[1] && hasMoreResults && firstVisible > oldFirstVisible)
                    queryData(1);
                else if (firstVisible == bounds[0] && firstVisible < oldFirstVisible)
                    queryData(-1);
            }

        } catch (Throwable throwable) {
            // Any failure is only logged, so a scroll callback never throws, and direction is
            // still reset below.
            Log.e(TAG, "initSearch", throwable);
        }
        // Resetting direction means the next idle callback takes the re-read and exact-bound path
        // above.
        direction = 0;
    }

    @Override
    void updateScreen(IC8NodeImage styleJSON) {
        Log.d(TAG, "Update screen");
        recyclerAdapter.updateEntry(styleJSON);
    }

    @Override
    void onSwipeRefreshTriggered() {
        updateVisible();
        // Position 1 is the first record, matching startRecord's start at 1, so a reload from the
        // top is done; otherwise the previous page is loaded.
        if (firstVisible == 1)
            queryData();
        else
            queryData(-1);
    }

    @Override
    public void onRefreshScreen() {
        queryData();
    }

    /**
     * Stores the loaded list, the visible range and the layout state of the fragment.
     *
     * @param outState the state to store.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter is null when setupGrid never ran for this instance.
        if (recyclerAdapter == null) {
            Log.e(TAG, "Other fragment been active");
        } else {
            List<IC8NodeImage> feedsList = recyclerAdapter.getNodeImageList();
            if (feedsList != null && feedsList.size() > 0) {
                updateVisible();
                // The list goes into application-level data, not the bundle; the cast assumes the
                // adapter holds an ArrayList.
                App.getApplication().addFragmentData(listKey(), (ArrayList<IC8NodeImage>) feedsList);
                outState.putInt("visible_first", firstVisible);
                outState.putInt("visible_last", lastVisible);
                outState.putParcelable("save_layout", recyclerView.getLayoutManager().onSaveInstanceState());
                Log.d(TAG, "onSaveInstanceState. firstVisible:" + firstVisible + " lastVisible:" + lastVisible);
            }
        }
        super.onSaveInstanceState(outState);
    }

    private String listKey() {
        Bundle args = getArguments();
        int position = args != null ? args.getInt("com.melritia.libuic8.bundle.position", 0) : 0;
        // The class name and the tab position keep keys apart, so a tab at position 2 uses "list_"
        // + class name + "_2".
        return "list_" + getClass().getName() + "_" + position;
    }

    void updateVisible() {

        // The layout manager returns one position per span; only the first span's entry is used,
        // and it is turned into the node's record position with getPos. A position without a node
        // leaves the old value.
        int[] firstVisibleArray = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
        if (firstVisibleArray != null && firstVisibleArray.length > 0) {
            int first = firstVisibleArray[0];
            if (recyclerAdapter.getNodeImage(first) != null)
                firstVisible = recyclerAdapter.getNodeImage(first).getPos();
        }

        int[] lastVisibleArray = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
        if (lastVisibleArray != null && lastVisibleArray.length > 0) {
            int last = lastVisibleArray[0];
            if (recyclerAdapter.getNodeImage(last) != null)
                lastVisible = recyclerAdapter.getNodeImage(last).getPos();
        }
    }

    /**
     * This is the listener our recycler view use to notify when change visible page directional.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            // Callbacks without movement, such as after a layout pass, are ignored.
            if (dx == 0 && dy == 0)
                return;

            int[] firstVisibleArray = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);

            if (recyclerAdapter.getNodeImage(firstVisibleArray[0]) == null)
                return;

            int position = recyclerAdapter.getNodeImage(firstVisibleArray[0]).getPos();

            // Work is done only when the first visible record changes, so initSearch runs at most
            // once per row change while scrolling.
            if (position == firstVisible)
                return;

            // The previous value is kept because initSearch infers up or down from the comparison
            // of the two.
            oldFirstVisible = firstVisible;
            firstVisible = position;

            int[] lastVisibleArray = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
            if (recyclerAdapter.getNodeImage(lastVisibleArray[0]) != null)
                lastVisible = recyclerAdapter.getNodeImage(lastVisibleArray[0]).getPos();
            else
                lastVisible = -1;

            // dy is positive when scrolling down and negative when scrolling up; any non-zero
            // value lets initSearch skip the re-read.
            direction = dy;

            showCurrentRow();
            initSearch();
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            // initSearch resets direction after every run, so this call always takes the
            // direction-0 path.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
                initSearch();
        }
    };

    /**
     * As called here, no argument means a first load or reload, 1 means the next page and -1 means
     * the previous page.
     */
    abstract void queryData(int... searchLast);
}
