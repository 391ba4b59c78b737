/*
 * Shows a paged list of security groups fetched from the server in a tab. search() chooses the row
 * range: a first page, a row to resume at, or the adapter's next or previous bounds. It stores
 * that range as UIParams on the shared listenerSearch and sends the request. The response comes
 * back to that listener, parseSearch turns it into numbered node images, and the adapter receives
 * them. hasMoreResults and totalCount, set while parsing, decide whether paging forward is allowed
 * and feed the header text, while search_line carries a resume row from onActivityResult into the
 * next fresh search, which consumes it.
 */
package com.melritia.captureit.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.MaterialActivity;
import com.melritia.captureit.activity.RecycleAdapterBase;
import com.melritia.captureit.activity.RecyclerAdapterMaterial;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libuic8.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSecurityGroups extends TabFragmentList {
    private static final String TAG = "FragmentSecurityGroups";

    /**
     * Builds the tab with its title set to the server's localized plural of "Material" and tab
     * position 1; onCreateView and onTabChanged compare that position with the selected tab.
     */
    public static FragmentSecurityGroups newInstance() {
        FragmentSecurityGroups fragment = new FragmentSecurityGroups();
        Bundle args = new Bundle();
        args.putString("com.melritia.captureit.bundle.title_id", C8WebService.getInstance().getLocalizedPlural("Material"));
        args.putInt("com.melritia.captureit.bundle.position", 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflate.inflate(R.layout.fragment_material, container, false);
        restoreFromBundle(savedInstanceState);
        setupGrid(view);
        setupAll(view);
        // The toolbar is set up only when this fragment's tab is the one showing; a fragment
        // created for another tab leaves it alone, and initUI sets it up once the tab is selected.
        if (getCurrentTab() == getPosition()) {
            updateToolbar();
            setupToolbar();
        }
        onMyViewCreated(view, savedInstanceState);
        return view;
    }

    void setupAll(View view) {
        View item = view.findViewById(R.id.item_all);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(v.getContext(), MaterialActivity.class);
                // Clearing the stored node image before starting the activity means that, unless
                // one is stored again, onActivityResult finds null and the next search starts from
                // row 1.
                App.getApplication().clearFragmentDataEntry("com.melritia.captureit.intent.nodeimage");
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Row 1 is used unless the returned data comes with a stored node image, whose position
        // becomes the starting row; search() with no arguments then resets the list and reloads
        // from there.
        search_line = 1; // by default start from first

        if (data != null) {//return from Activity
            IC8NodeImage inodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
            if (inodeImage != null) {
                search_line = inodeImage.getPos();
            }
        }
        search();
    }

    /**
     * No arguments means a fresh search; a positive first argument loads the next page and zero or
     * a negative value loads the previous one, with bounds taken from the adapter.
     */
    void search(int ...args){
        int start =0;
        int end   =0;

        if (args == null || args.length<=0) { // search first time
            reset();
            if (search_line >= 1) {//go to specific row and repopulate
                start = search_line;
                // Setting -1 consumes the resume row, so a later fresh search starts again at row
                // 1.
                search_line = -1;
            } else {
                start = 1;
            }
            end = getEndRecord(start);
        }else{
            if (args[0] > 0) { // search next set
                start = recyclerAdapter.getNextStart();
                end = recyclerAdapter.getNextEnd();
                // Paging forward stops when the last parsed response reported no more results; the
                // start and end read above are then unused.
                if(!hasMoreResults)
                    return;
            } else {//search prev set
                start = recyclerAdapter.getPrevStart();
                end = recyclerAdapter.getPrevEnd();
                int[] bound = recyclerAdapter.getBounds();
                // A lower bound of 1 or less means the first row is already loaded, so there is no
                // earlier page.
                if(bound[0]<=1)
                    return;
            }
        }

        Log.d(TAG, "FROM:" + start  + " TO:" + end);
        setProgressStatus(true);
        UIParams userdata = new UIParams(start, end);
        // The range travels with the request as user data, and parseSearch reads its from value
        // back to number the rows. It has to be set before the call below because every search
        // shares this listener.
        listenerSearch.setUserData(userdata);

        // The header shows zero counts until the response arrives.
        searchText.setText(App.getApplication().getString(R.string.tab_style_record, 0, 0));
        C8WebService.getInstance().getSecurityGroups(TAG_REQUEST, App.getApplication().getC8user(), listenerSearch, start, end);

    }

    /**
     * Returns null after reporting an error or an empty result; otherwise returns the active nodes
     * keyed by URL, in server order.
     */
    Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {
        JSONObject json = response.getJsonObject();
        if (json == null || response.isSuccessed() == false) {
            App.getApplication().showError(response.getErrorString());
            Log.e(TAG, response.getErrorString());
            return null;
        }

        // These fields outlive this call: hasMoreResults gates paging forward in search(), and
        // totalCount is shown in the header.
        hasMoreResults = json.optBoolean("HasMoreResults");
        totalCount = json.optInt("TotalCount", 0);

        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);

        JSONObject jObjResults = json.optJSONObject("NODES");
        // When NODES is a string rather than an object, a non-empty string is the server's failure
        // text. An empty one with a positive total means records exist but none can be viewed;
        // otherwise there are simply no records.
        if (jObjResults == null) {
            // NODES is not a JSONObject
            String nodesFailResult = json.optString("NODES");
            if (!TextUtils.isEmpty(nodesFailResult)) {
                App.getApplication().showError(App.getApplication().getString(R.string.nav_error_failed_get_nodes, nodesFailResult));
            } else if (totalCount > 0) {
                App.getApplication().showError(App.getApplication().getString(R.string.warning_no_materials_allowed_to_view));
            } else {
                App.getApplication().showMsg(App.getApplication().getString(R.string.nav_error_no_records_found));
            }
            return null;
        } else {
            JSONArray results = jObjResults.optJSONArray("ResultNode");
            if (results == null || results.length() == 0) {
                Log.e(TAG, App.getApplication().getString(R.string.nav_error_no_records_found));
                return null;
            }

            Map<String, IC8NodeImage> resultMap = new LinkedHashMap<>(20);
            int total = results.length();
            UIParams params = (UIParams) response.getUserData();
            int startPos = params.from;
            int nodeNameCount = 0;
            for (int i = 0; i < total; i++) {
                JSONObject jobj = results.getJSONObject(i);
                IC8NodeImage nodeImage = new C8NodeImage(jobj);
                // Only active nodes get a position, so positions stay contiguous: with from 21 and
                // five nodes whose third is inactive, the four kept nodes get 21 to 24.
                if (nodeImage.isActive()) {//<== filter the search result if is active==true
                    nodeImage.setPos(startPos + nodeNameCount);
                    // A repeated URL replaces the earlier entry in its first slot, while the
                    // counter still advances.
                    resultMap.put(nodeImage.getUrl(), nodeImage);
                    nodeNameCount++;
                }
                // After the last node the total is raised to at least the last position; in the
                // example above, a reported TotalCount of 20 becomes 24.
                if (i == total - 1) { //<-- TotalCount
                    int lastPos = startPos + nodeNameCount - 1;
                    if (totalCount < lastPos) {
                        totalCount = lastPos;
                    }
                }
            }
            return resultMap;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG,"Fragment paused");
    }

    public void enableSearch(boolean enabled) {
        if(enabled==false){
            // Passing true does nothing; only false cancels the requests tagged with TAG_REQUEST.
            C8WebService.getInstance().stopRequests(TAG_REQUEST);
        }
    }

    @Override
    public void onTabChanged(int position) {
        if(position==getPosition())
            initUI();
    }

    /**
     * Runs each time this tab is selected: it re-reads the threshold, resets the toolbar and
     * cancels pending requests before deciding whether to search.
     */
    void initUI(){
        Log.d(TAG,"Security Groups activated");

        threshold = ActivityUtils.getThreshold();

        // Set title bar
        updateToolbar();
        setupToolbar();

        // Stop pending requests
        enableSearch(false);

        if (recyclerAdapter == null) {
            Log.d(TAG,"RecycleAdapter is null");
            return ;
        }

        // Update data/search
        List<IC8NodeImage> list = recyclerAdapter.getNodeImageList();
        // A null list means nothing has been loaded yet, so the first page is searched; otherwise
        // the rows already loaded are only redrawn.
        if (list == null) {
            search(); // search at first
        }
        else {
            recyclerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    void setupToolbar() {
        super.setupToolbar();

        // Hide all menu items
        setAllMenuItemsInvisible();

        // Set needed menu items visible
        int[] items=new int[] { R.id.refresh };
        // Refresh is the only menu item left visible on this tab.
        com.melritia.libuic8.util.ActivityUtils.setMenuItemsVisibility(getMenu(), true, items);

    }

    @Override
    void queryData(int... args) {
        // Arguments follow search(): none for a fresh search, a positive value for the next page,
        // anything else for the previous page.
        search(args);
    }

    @Override
    RecycleAdapterBase getRecycleAdapterBase(Context context, List<IC8NodeImage> list) {
        return new RecyclerAdapterMaterial(context, list);
    }

    /**
     * Every search in this fragment uses this listener, and its user data is replaced before each
     * request.
     */
    ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search Materials success");
            setProgressStatus(false);

            try {
                Map<String, IC8NodeImage> inodes = parseSearch(response);
                if (inodes == null)
                    return;
                Iterator<String> iter = inodes.keySet().iterator();
                feedsList = new ArrayList<IC8NodeImage>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    IC8NodeImage node = inodes.get(key);
                    feedsList.add(node);
                }
                // The map's values are copied in order and handed to the adapter along with the
                // current visible range.
                recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
                // With no visible row recorded, the header uses the position of the adapter's
                // first node; otherwise it uses the first visible row.
                if (firstVisible == -1) {
                    //update result
                    if (recyclerAdapter.getNodeImage(0) != null) {
                        int startPos = recyclerAdapter.getNodeImage(0).getPos();
                        searchText.setText(App.getApplication().getString(R.string.tab_style_record, totalCount, startPos));
                    }
                } else {
                    searchText.setText(App.getApplication().getString(R.string.tab_style_record, totalCount, firstVisible));
                }


            } catch (JSONException e) {
                // A malformed response is only printed, and nothing is added to the adapter.
                e.printStackTrace();
            }
        }
        @Override
        public void requestDidFailWithError(C8Response response){
            // The progress indicator is turned off before the default failure handling runs and
            // the error message is shown.
            setProgressStatus(false);
            super.requestDidFailWithError(response);
            String fail = response.getErrorString();
            showError(App.getApplication(), fail);
        }
    };
}
