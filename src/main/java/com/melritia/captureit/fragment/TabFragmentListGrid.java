/*
 * Staggered-grid version of the same paged image-node tab, using a RecyclerAdapterGrid and a
 * StaggeredGridLayoutManager whose span count comes from the grid_span resource. Visible positions
 * are taken from the first entry of the layout manager's per-span arrays. They are updated inside
 * onScrolled only after real movement and a change of the top node. initSearch re-seeds
 * oldFirstVisible whenever positions are unknown or scrolling has stopped, and keeps the earlier
 * value in priorFirstVisible for the stopped case. Saving stores the node list in the application
 * store and only the two positions in the bundle; restoreFromBundle has to run before setupGrid
 * for the saved list to be shown.
 */
package com.melritia.captureit.fragment;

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

import com.melritia.captureit.R;
import com.melritia.captureit.activity.RecyclerAdapter;
import com.melritia.captureit.activity.RecyclerAdapterGrid;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.StylesFilterActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class TabFragmentListGrid extends TabFragment {
    private static final String TAG = "TabFragmentList";
    /**
     * Positions are node getPos() values, and -1 means unknown; oldFirstVisible is the previous
     * distinct firstVisible.
     */
    int oldFirstVisible = -1;
    int firstVisible = -1;
    int lastVisible = -1;
    /**
     * Node-position distance from the adapter bounds at which paging starts; it stays 0 unless a
     * subclass sets it.
     */
    int threshold;
    int direction = 0; //0 when not set, positive when scrolling down, negative when scrolling up
    RecyclerAdapterGrid recyclerAdapter;
    RecyclerView recyclerView;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    TextView searchText;
    public static final int RESULT_CODE_FILTER = 100;
    ArrayList<IC8NodeImage> feedsList;
    Parcelable savedState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        if (args != null) {
            mTitle = args.getString("com.melritia.captureit.bundle.title_id", "Unknown");
            mPosition = args.getInt("com.melritia.captureit.bundle.position", 0);
        }
        //Hide edit in grid view
        try {
            // Hides the edit action for grid tabs; any failure here is only logged, so onCreate
            // still completes.
            getMenu().findItem(R.id.action_edit).setVisible(false);
        }
        catch (Throwable t){
            Log.e("TabFragmentList", "onCreate");
        }
    }

    abstract void queryData(int... direction);

    void loadFilter() {
        Intent filterIntent = new Intent(getActivity(), StylesFilterActivity.class);
        startActivityForResult(filterIntent, RESULT_CODE_FILTER);
    }

    void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final ArrayList<IC8NodeImage> tmpValue = (ArrayList<IC8NodeImage>) App.getApplication().getFragmentData("list" + getClass().getName() + mPosition);
            if (tmpValue != null) {
                ActivityUtils.updateFavoriteStatus(tmpValue);
                feedsList = tmpValue;
            }
            firstVisible = savedInstanceState.getInt("visible_first");
            lastVisible = savedInstanceState.getInt("visible_last");
            savedState = savedInstanceState.getParcelable("save_layout");
            Log.d(TAG, "restoreFromBundle. firstVisible:" + firstVisible + " lastVisible:" + lastVisible);
        } else {
            Log.d(TAG, "restoreFromBundle. Bundle is null");
        }
    }

    void setupGrid(View rootView){
        final FragmentActivity activity = getActivity();
        recyclerView =  (RecyclerView)rootView.findViewById(R.id.recycler_view);
        // The column count comes from resources, and every lookup below reads only column 0 of the
        // per-span position arrays.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(App.getApplication().getResources().getInteger(R.integer.grid_span), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        recyclerAdapter = new RecyclerAdapterGrid(activity, null);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerAdapter.setFragmentHelper(this);
        recyclerAdapter.setIsFavoriteList(false);
        recyclerAdapter.setHTTPTag(TAG_REQUEST);
        searchText = (TextView) rootView.findViewById(R.id.searchText);

        //There is saved data
        if (feedsList != null && feedsList.size() > 0){
            // Saved nodes go back in first, then any saved layout state is applied.
            recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
            if (savedState != null)
                staggeredGridLayoutManager.onRestoreInstanceState(savedState);
            showCurrentRow();
        }
    }

    RecyclerView.Adapter<RecyclerAdapter.StyleViewHolder> getRecycleAdapterBase(Context context, List<IC8NodeImage> dataList){
        return new RecyclerAdapter(context, dataList);
    }

    void showCurrentRow(){

        if (searchText != null) {
            // If firstVisible is unknown, the label shows 1 when there are results and 0
            // otherwise. For example, totalCount 25 with firstVisible -1 shows 25 and 1.
            searchText.setText(App.getApplication().getString(R.string.tab_style_record, totalCount, firstVisible >= 0 ? firstVisible : ( totalCount > 0 ? 1 : 0 )));
        }

    }

    @Override
    void reset() {
        //Stop all running requests with same tag
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        firstVisible = -1;
        oldFirstVisible = -1;
        lastVisible = -1;
        direction = 0;
        recyclerAdapter.clearNodes();
        totalCount = 0;
    }

    void initSearch() {
        boolean afterLast;

        try {
            //Check if Data already exists.  If not, query for it
            if (recyclerAdapter.getNodeImageList() == null) {
                queryData();
                return;
            }

            final int[] bounds = recyclerAdapter.getBounds();
            //calc upper and lower threshold values for query
            final int thresholdUpper = bounds[0] + threshold;
            final int thresholdLower = bounds[1] - threshold;

            // true when the server has no more results and the adapter holds at least totalCount
            // nodes, which rules out both window extensions.
            afterLast = !hasMoreResults && recyclerAdapter.getNodeImageList().size() >= totalCount;

            // Captured before re-seeding, because the re-seed sets oldFirstVisible equal to
            // firstVisible and turns the two directional tests false. For example, if
            // priorFirstVisible is 30 and updateVisible gives 35, the stopped branch sees 35 > 30.
            // With lastVisible on bounds[1] and more results, it calls queryData(1).
            final int priorFirstVisible = oldFirstVisible;

            //Determine starting value for firstVisible if not set.
            if (firstVisible < 0 || lastVisible < 0 || oldFirstVisible < 0 || direction == 0) {
                updateVisible();
                oldFirstVisible = firstVisible;
            }

            // Scrolled down and near the window's lower edge; if the adapter is full, the top is
            // freed up to firstVisible before fetching.
            if ((firstVisible > oldFirstVisible) && (!afterLast) && (lastVisible >= thresholdLower)) {    //Scrolling post end of loaded window
                //Set up for query of n records after last id expanding window to the end
                if (recyclerAdapter.isFull())
                    recyclerAdapter.freeSpace(false, firstVisible);

                queryData(1);
            } else if (!afterLast && (firstVisible < oldFirstVisible) && firstVisible <= thresholdUpper) { //Prepend records onto top of window
                if (recyclerAdapter.isFull())
                    recyclerAdapter.freeSpace(true, lastVisible);

                queryData(-1);
            } else if (direction == 0 && firstVisible >= 0 && lastVisible >= 0 && firstVisible != 0) {
                //Scrolling stopped, load up additional records if necessary
                if (lastVisible == bounds[1] && hasMoreResults && (firstVisible > priorFirstVisible)) {
                    queryData(1);
                } else if (firstVisible == bounds[0] && (firstVisible < priorFirstVisible)) {
                    queryData(-1);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "initSearch", t);
        }
        direction = 0;
    }

    //Scroll listener for recycler view.  When scrolling has stopped, we check to see if we need to
    //load additional data
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Zero-delta calls from layout passes exit before anything, so neither the positions
            // nor the label change then.
            if (dx == 0 && dy == 0)
                return;

            // The layout manager returns one index per span; column 0 stands for the whole row.
            int[] src = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
            if (recyclerAdapter.getNodeImage(src[0]) == null)
                return;

            final int pos = recyclerAdapter.getNodeImage(src[0]).getPos();

            // While the top node stays the same, nothing else runs, so small moves within one row
            // only reach initSearch through the idle state.
            if (pos == firstVisible)
                return;

            oldFirstVisible = firstVisible;
            firstVisible = pos;

            int[] last = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
            if (recyclerAdapter.getNodeImage(last[0]) != null)
                lastVisible = recyclerAdapter.getNodeImage(last[0]).getPos();
            else
                lastVisible = -1;

            direction = dy; //If dy is positive, then we're moving down

            showCurrentRow();

            initSearch();
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0 is RecyclerView.SCROLL_STATE_IDLE, giving a last check once scrolling settles.
            if (newState == 0){
                initSearch();
            }
        }
    };

    @Override
    void updateScreen(IC8NodeImage node){
        Log.d(TAG, "Update screen");
        recyclerAdapter.updateEntry(node);
    }

    @Override
    void onSwipeRefreshTriggered(){
        updateVisible();
        // A top node at position 1 means a full re-query; otherwise only records before the window
        // are requested.
        if (firstVisible == 1)
            queryData();
        else
            queryData(-1);
    }

    @Override
    public void onRefreshScreen(){
        // Only the visible tab queries again.
        if (getCurrentTab() == getPosition()) {
            queryData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){

        if (recyclerAdapter == null){
            Log.e(TAG, "Other fragment been active");
        }
        else {
            //Since we rebuild all fragments when coming back to view on restore, we just hang onto the data here till then
            final ArrayList<IC8NodeImage> imageList = (ArrayList<IC8NodeImage>) recyclerAdapter.getNodeImageList();
            if (imageList == null || imageList.size() <= 0) {
            } else {

                updateVisible();

                // Uses the same key that restoreFromBundle reads; unlike the list tab, no layout
                // manager state is put in the bundle.
                App.getApplication().addFragmentData("list" + getClass().getName() + mPosition, imageList);
                outState.putInt("visible_first", firstVisible);
                outState.putInt("visible_last", lastVisible);
                Log.d(TAG, "onSaveInstanceState. firstVisible:" + firstVisible + " lastVisible:" + lastVisible);


            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Both arrays are guarded against null or empty, and a position is kept unchanged when no node
     * sits at index 0's entry.
     */
    void updateVisible(){
        int point[] = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
        if (point != null && point.length > 0){
            if (recyclerAdapter.getNodeImage(point[0]) != null)
                firstVisible = recyclerAdapter.getNodeImage(point[0]).getPos();
        }

        point = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
        if (point != null && point.length > 0){
            if (recyclerAdapter.getNodeImage(point[0]) != null)
                lastVisible = recyclerAdapter.getNodeImage(point[0]).getPos();
        }
    }
}
