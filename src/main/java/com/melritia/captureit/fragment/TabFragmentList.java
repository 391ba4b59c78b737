/*
 * Abstract tab fragment that shows a paged window of image nodes in a RecyclerView with a linear
 * layout and leaves fetching to subclasses through queryData. setupGrid builds the view and
 * adapter; if restoreFromBundle has already found a saved node list, it refills the adapter and
 * layout state, so restoreFromBundle has to run first for a restore to show anything. The scroll
 * listener refreshes firstVisible, lastVisible and oldFirstVisible through calcFirstLast.
 * initSearch then compares these with the adapter's bounds and a threshold to pick a forward fetch
 * (queryData(1)), a backward fetch (queryData(-1)) or a fresh query (queryData()).
 * onSaveInstanceState keeps the node list in the application store and the positions in the
 * bundle, which is where restoreFromBundle reads them back.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.RecycleAdapterBase;
import com.melritia.captureit.activity.RecyclerAdapter;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.StylesFilterActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class TabFragmentList extends TabFragment {
    private static final String TAG = TabFragmentList.class.getCanonicalName();
    /**
     * All position fields hold node getPos() values, not adapter indexes, and -1 means not yet
     * known; oldFirstVisible is the previous distinct firstVisible.
     */
    int oldFirstVisible = -1;
    int firstVisible = -1;
    int lastVisible = -1;
    /**
     * Distance from the adapter's window bounds at which initSearch starts loading more; it stays
     * 0 unless a subclass assigns it.
     */
    int threshold;
    int direction = 0; //0 when not set, positive when scrolling down, negative when scrolling up
    RecycleAdapterBase recyclerAdapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TextView searchText;
    static final int RESULT_CODE_FILTER = 100;
    List<IC8NodeImage> feedsList;
    /**
     * Layout manager state read by restoreFromBundle; setupGrid applies it only after the saved
     * nodes are back in the adapter.
     */
    Parcelable savedState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        if (args != null) {
            mTitle = args.getString("com.melritia.captureit.bundle.title_id", "Unknown");
            mPosition = args.getInt("com.melritia.captureit.bundle.position", 0);
        }
    }

    /**
     * With no argument it runs a fresh query; initSearch passes 1 to load after the loaded window
     * and -1 to load before it.
     */
    abstract void queryData(int... direction);

    void loadFilter() {
        Intent filterIntent = new Intent(getActivity(), StylesFilterActivity.class);
        startActivityForResult(filterIntent, RESULT_CODE_FILTER);
    }

    void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The node list is kept in the application store under this tab's own "list" key, not in
            // the bundle. The bundle only carries positions and layout state.
            final ArrayList<IC8NodeImage> tmpValue = (ArrayList<IC8NodeImage>)App.getApplication().getFragmentData("list" + getClass().getName() + mPosition);
            if (tmpValue != null) {
                ActivityUtils.updateFavoriteStatus(tmpValue);
                feedsList = tmpValue;
            }
            // If onSaveInstanceState skipped these keys because the list was empty, getInt returns
            // 0 here, not -1.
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
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        // This hook lets a subclass supply a different adapter; it starts with no data, and nodes
        // arrive later through addNodes or queryData.
        recyclerAdapter = getRecycleAdapterBase(activity, null);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerAdapter.setFragmentHelper(this);
        recyclerAdapter.setIsFavoriteList(false);
        recyclerAdapter.setHTTPTag(TAG_REQUEST);
        searchText = (TextView) rootView.findViewById(R.id.searchText);

        //There is saved data
        if (feedsList != null && feedsList.size() > 0){
            // The layout state is restored after addNodes so the saved scroll offset has items to
            // apply to.
            recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
            if (savedState != null)
                layoutManager.onRestoreInstanceState(savedState);
            showCurrentRow();
        }
    }

    RecycleAdapterBase getRecycleAdapterBase(Context context, List<IC8NodeImage> dataList){
        return new RecyclerAdapter(context, dataList);
    }

    void showCurrentRow(){

        if (searchText != null) {
            // The label gets totalCount and the first visible position, and shows 0 as the
            // position while the total is 0.
            searchText.setText(App.getApplication().getString(R.string.tab_style_record, totalCount, totalCount != 0 ? firstVisible : 0));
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

    /**
     * Decides whether the current view needs more data. For example, with bounds [40, 89] and
     * threshold 10, thresholdUpper is 50 and thresholdLower is 79. If firstVisible moves from 60
     * to 65 and lastVisible is 80, then 80 >= 79 gives queryData(1), after freeSpace trims the top
     * if the adapter is full.
     */
    void initSearch(){
        boolean afterLast;

        try {
            //Check if Data already exists.  If not, query for it
            if (recyclerAdapter.getNodeImageList() == null || recyclerAdapter.getNodeImageList().size() == 0){
                queryData();
                return;
            }

            final int[] bounds = recyclerAdapter.getBounds();
            //calc upper and lower threshold values for query
            final int thresholdUpper = bounds[0] + threshold;
            final int thresholdLower = bounds[1] - threshold;
            final int size = recyclerAdapter.getNodeImageList().size();
            final int lastId = recyclerAdapter.getNodeImageList().get(size - 1).getPos();

            // afterLast is true when the server reports no more results and the adapter already
            // holds at least totalCount nodes; it blocks both window extensions.
            afterLast = !hasMoreResults && size >= totalCount;

            //Determine starting value for firstVisible if not set.
            if (firstVisible < 0 || lastVisible < 0 || oldFirstVisible < 0 || direction == 0){
                updateVisible();
                if (oldFirstVisible < 0)
                    oldFirstVisible = firstVisible;
            }

            if ((firstVisible > oldFirstVisible) && (!afterLast) && (lastVisible >= thresholdLower)) {    //Scrolling post end of loaded window
                //Set up for query of n records after last id expanding window to the end
                if (recyclerAdapter.isFull())
                    recyclerAdapter.freeSpace(false, firstVisible);

                queryData(1);
            }

            else if (!afterLast && (firstVisible < oldFirstVisible) && firstVisible <= thresholdUpper) { //Prepend records onto top of window
                if (recyclerAdapter.isFull())
                    recyclerAdapter.freeSpace(true, lastVisible);

                queryData(-1);
            }

            else if (direction == 0 && firstVisible >= 0 && lastVisible >= 0 && firstVisible != 0) {
                //Scrolling stopped, load up additional records if necessary
                if (lastVisible == bounds[1] && hasMoreResults && (firstVisible > oldFirstVisible)){

                    queryData(1);
                }
                else if (firstVisible == bounds[0] && (firstVisible < oldFirstVisible)){

                    queryData(-1);
                }
            }
        }
        catch (Throwable t){
            Log.e(TAG, "initSearch", t);
        }
        // Reset even after an exception, so a later call without fresh movement takes the stopped
        // branch.
        direction = 0;
    }

    //Scroll listener for recycler view.  When scrolling has stopped, we check to see if we need to
    //load additional data
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Positions and the label update even for zero-delta calls, which RecyclerView sends after
        // layout changes. Only real movement records the direction and runs initSearch.
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            calcFirstLast();
            showCurrentRow();
            if (dx == 0 && dy == 0)
                return;

            direction = dy; //If dy is positive, then we're moving down

            initSearch();
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0 is RecyclerView.SCROLL_STATE_IDLE, so a settled list gets one more check through
            // initSearch.
            if (newState == 0){
                initSearch();
            }
        }
    };

    /**
     * Returns early when no node is at the first visible index or its position is unchanged. That
     * way oldFirstVisible always keeps the last different value, which initSearch needs to tell
     * the direction.
     */
    public void calcFirstLast(){

        final int src = layoutManager.findFirstVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(src) == null)
            return;

        final int pos = recyclerAdapter.getNodeImage(src).getPos();

        if (pos == firstVisible )
            return;

        oldFirstVisible = firstVisible;
        firstVisible = pos;

        final int last = layoutManager.findLastVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(last) != null)
            lastVisible = recyclerAdapter.getNodeImage(last).getPos();
        else
            lastVisible = -1;
    }

    @Override
    void updateScreen(IC8NodeImage node){
        Log.d(TAG, "Update screen");
        recyclerAdapter.updateEntry(node);
    }

    /**
     * If the top node's position is 1, the whole list is queried again; otherwise only records
     * before the window are requested.
     */
    @Override
    void onSwipeRefreshTriggered(){
        updateVisible();
        if (firstVisible == 1)
            queryData();
        else
            queryData(-1);
    }

    @Override
    public void onRefreshScreen(){
        // Only the tab currently on screen queries again.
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
            final List<IC8NodeImage> imageList = recyclerAdapter.getNodeImageList();
            // With no nodes nothing is stored, so a restore finds no list for this tab and reads 0
            // for both positions.
            if (imageList == null || imageList.size() <= 0) {
                ;
            } else {

                updateVisible();

                // The key must match the one restoreFromBundle reads, and the cast requires the
                // adapter's list to be an ArrayList.
                App.getApplication().addFragmentData("list" + getClass().getName() + mPosition, (ArrayList<IC8NodeImage>) imageList);
                outState.putInt("visible_first", firstVisible);
                outState.putInt("visible_last", lastVisible);
                Parcelable parcelable = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("save_layout", parcelable);
                Log.d(TAG, "onSaveInstanceState. firstVisible:" + firstVisible + " lastVisible:" + lastVisible);


            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Unlike calcFirstLast, this leaves oldFirstVisible alone and keeps the old value when no node
     * sits at the visible index.
     */
    void updateVisible(){
        int point = 0;
        point = layoutManager.findFirstVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(point) != null)
            firstVisible = recyclerAdapter.getNodeImage(point).getPos();

        point = layoutManager.findLastVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(point) != null)
            lastVisible = recyclerAdapter.getNodeImage(point).getPos();
    }

}
