/*
 * Shows a paged list of styles, optionally narrowed by a hierarchy node chosen through four filter
 * fields. query() asks the server for the season tree; listenerSearch passes the reply to an
 * executor, where parseSearch builds mapSeasons, and then the UI thread refreshes the filter rows
 * and calls searchStylesAndMaterials. That method works out a from/to record range, takes the last
 * selected filter node from handleFilters, and asks for styles either by that node or for all
 * styles. listenerStyles parses the reply with parseStyles and gives the nodes to recyclerAdapter.
 * The loading flag blocks new requests while one is running, and setProgressStatus brackets each
 * request.
 */
package com.melritia.captureit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melritia.captureit.R;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentStyles extends TabFragmentList {

    private final static String TAG = "FragmentStyles";

    /**
     * Collection filter Section
     */
    TextView[] filterArray = new TextView[4];
    TextView filterSeason, filterBrand, filterDepartment, filterCollection;

    /**
     * The Seasons & Collections Tree
     */
    LinkedHashMap<String, IC8NodeImage> mapSeasons;

    /**
     * When true, requests ask for active styles only and parseStyles also drops any node that is
     * not active. setupToolbar reloads it from the saved filter.
     */
    boolean isActiveOnly = true;

    /**
     * The filter views
     */
    ArrayList<View> filtersView = new ArrayList<View>(4);

    View view;


    /**
     * The title is the localized plural of "Style". Position 0 is what onCreateView, onTabChanged
     * and onRefreshScreen compare with the current tab.
     */
    public static FragmentStyles newInstance() {

        FragmentStyles fragment = new FragmentStyles();
        Bundle data = new Bundle();
        data.putString("com.melritia.captureit.bundle.title_id", C8WebService.getInstance().getLocalizedPlural("Style"));
        data.putInt("com.melritia.captureit.bundle.position", 0);
        fragment.setArguments(data);
        return fragment;
    }


    @Override
    void setupToolbar() {
        Menu menu = getMenu();
        // Returns before the base setup when there is no menu yet, so nothing is changed half way.
        if (menu == null) return;

        super.setupToolbar();

        // Hides every item first, so that only the active-only checkbox and refresh stay visible.
        setAllMenuItemsInvisible();

        ActivityUtils.setMenuItemsVisibility(menu, true, new int[]{
                R.id.action_all,
                R.id.refresh
        } );

        final MenuItem item = menu.findItem(R.id.action_all);
        if (item != null) {
            final CheckBox check = (CheckBox)item.getActionView();
            // The checkbox state comes from the saved filter each time the toolbar is set up, so
            // it always shows the last stored choice.
            isActiveOnly = com.melritia.captureit.util.ActivityUtils.isActiveStyleFilter();
            check.setChecked(isActiveOnly);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isActiveOnly = check.isChecked();
                    onItemActiveClicked(isActiveOnly);
                }
            });
        }


    }

    /**
     * Stores the choice and then reloads the season tree; the style search that follows uses the
     * new isActiveOnly value.
     */
    void onItemActiveClicked(boolean isActive) {

        Log.d(TAG, "Active only is:" + isActive);

        com.melritia.captureit.util.ActivityUtils.saveActiveStyleFilter(isActive);
        query();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs first, so the filter labels show any selection made on the screen that just
        // returned.
        handleFilters();

        if (data != null) {
            // A node handed back through the application's fragment data sets search_line to its
            // position, so the fresh search starts at that record instead of at 1.
            IC8NodeImage node = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
            if (node != null) {
                search_line = node.getPos();
                searchStylesAndMaterials();
            } else {
                Log.d(TAG, "Should not be here 1");
                query();
            }
        }   else {
                Log.d(TAG, "Should not be here");
            query();
        }
    }

    /**
     * Shows or hides the active-only checkbox. Hiding it also stops pending requests tagged
     * TAG_REQUEST, which are the style requests; the season request uses TAG and is not stopped
     * here.
     */
    public void enableSearch(boolean isVisible) {
        Menu menu = getMenu();
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_all);
            menuItem.setVisible(isVisible);
        }

        if (!isVisible) {
                C8WebService.getInstance().stopRequests(TAG_REQUEST);
        }

    }

    /**
     * Returns null, after showing the error, when the reply failed or has no NODES object.
     * "ResultNode" entries become the season roots. "Node" entries are linked under their parent
     * by URL, looking first among the seasons and then among the other nodes. Because every node
     * is created before any linking starts, a parent listed later in the array is still found: a
     * collection whose parent is a Category2 URL goes under that Category2 node, which in turn
     * goes under its Category1 node or season.
     */
    LinkedHashMap<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {

        final JSONObject data = response.getJsonObject();
        if (data == null || !response.isSuccessed()) {

            App.getApplication().showError(response.getErrorString());
            Log.e(TAG, response.getErrorString());
            return null;
        }

        final JSONObject nodesObject = data.optJSONObject("NODES");
        if (nodesObject == null) {
            return null;
        }


        final JSONArray nodes1 = data.getJSONObject("NODES").getJSONArray("Node");
        final int len_nodes = nodes1.length();
        final LinkedHashMap<String, JSONObject> json_nodes = new LinkedHashMap<String, JSONObject>(len_nodes);
        for (int i = 0; i < len_nodes; i++) {
            JSONObject category = nodes1.getJSONObject(i);
            String url = category.optString("$URL");
            json_nodes.put(url, category);
        }

        final JSONArray nodes2 = data.getJSONObject("NODES").getJSONArray("ResultNode");
        final int len_map = nodes2.length();
        final LinkedHashMap<String, IC8NodeImage> rootlist = new LinkedHashMap<String, IC8NodeImage>(len_map);
        Log.d(TAG, "====== Found " + len_map + " Seasons");
        for (int i = 0; i < len_map; i++) {
            JSONObject season = nodes2.getJSONObject(i);

            IC8NodeImage node = new C8NodeImage(season);
            rootlist.put(node.getUrl(), node);
        }

        // === other data ======================================
        final LinkedHashMap<String, IC8NodeImage> tmplist = new LinkedHashMap<String, IC8NodeImage>(len_map);

        final int len_cnts = nodes1.length();
        Log.d(TAG, "=========Category1, Category2, Collection Length:" + len_cnts);
        for (int j = 0; j < len_cnts; j++) {
            JSONObject season = nodes1.getJSONObject(j);
            IC8NodeImage node = new C8NodeImage(season);
            tmplist.put(season.optString("$URL"), node);
        }

        // assign a child list to each parent

        for (String key : tmplist.keySet()) {
            IC8NodeImage node = tmplist.get(key);
            String parent_url = node.getParent();
            // Seasons are checked first; a URL missing from both maps leaves the node out of the
            // tree.
            IC8NodeImage parent_obj = rootlist.get(parent_url);

            if (parent_obj != null) {
                parent_obj.addHierarchyObject(node);
            }
            else  {
                parent_obj = tmplist.get(parent_url);
                if (parent_obj != null) {
                    parent_obj.addHierarchyObject(node);
                }
                else {
                    // The orphan is only logged; it does not appear anywhere in the returned map.
                    Log.e(TAG, "Parent object not found for node:" + node.toString());
                }
            }
        }

        return rootlist;
    }

    /**
     * The season tree is not kept in the Bundle. It is read from the application's fragment data
     * under "map", where onSaveInstanceState puts it, and copied into a new LinkedHashMap.
     */
    @Override
    void restoreFromBundle(Bundle savedInstanceState) {

        super.restoreFromBundle(savedInstanceState);

        if (savedInstanceState != null) {

            HashMap<String, IC8NodeImage> savedMap = (HashMap<String, IC8NodeImage>)App.getApplication().getFragmentData("map");
            mapSeasons = (savedMap == null) ? null : new LinkedHashMap<>(savedMap);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        view = inflater.inflate(R.layout.fragment_style, container, false);

        restoreFromBundle(savedInstanceState);
        setupGrid(view);


        // Toolbar and search controls are only set up when this fragment's tab is the current one.
        if (getCurrentTab() == getPosition()) {
            setupToolbar();
            enableSearch(true);
        }

        filterSeason = (TextView) view.findViewById(R.id.season_name);
        filterBrand = (TextView) view.findViewById(R.id.brand_name);
        filterDepartment = (TextView) view.findViewById(R.id.department_name);
        filterCollection = (TextView) view.findViewById(R.id.collection_name);

        filterArray[0] = filterSeason;
        filterArray[1] = filterBrand;
        filterArray[2] = filterDepartment;
        filterArray[3] = filterCollection;

        // Each label opens the filter picker through filterListener.
        for (int i = 0; i< filterArray.length; i++) {
            filterArray[i].setOnClickListener(filterListener);
        }

       // The whole row layouts also open the picker. Missing layouts are skipped and are not added
       // to filtersView.
       int[] array = {R.id.season_layout, R.id.brand_layout, R.id.department_layout, R.id.collection_layout};

       View view_value;
       for (int i : array) {
            view_value = view.findViewById(i);
            if (view_value != null) {
                view_value.setOnClickListener(filterListener);
                filtersView.add(view_value);
            }
        }

        setLocalizedNameTextView(view, R.id.season_label, "Season");
        setLocalizedNameTextView(view, R.id.brand_label, "Category1");
        setLocalizedNameTextView(view, R.id.department_label, "Category2");
        setLocalizedNameTextView(view, R.id.collection_label, "Collection");


        // Must run after filterArray is filled, because it writes text into all four slots.
        handleFilters();
        onMyViewCreated(view, savedInstanceState);

        // With restored results already present, shows or hides the filter rows based on the
        // restored tree.
        if (feedsList != null && feedsList.size() > 0) {
            handleHierarchy();
        }

        return view;
    }

    /**
     * Hides the keyboard and does nothing while a request is running. Otherwise it asks for the
     * season tree, and the reply comes back through listenerSearch.
     */
    void query() {

        com.melritia.captureit.util.ActivityUtils.hideKeyboard(getActivity());

        if (loading) {
            return;
        }

        setProgressStatus(true);

        Log.d(TAG, "Search for collections");

        C8WebService.getInstance().getCollections(TAG, App.getApplication().getC8user(),
                this.listenerSearch);
    }

    /**
     * Runs on the executor thread that listenerSearch submits to, so parsing happens off the UI
     * thread and the view work is posted back. If the parse returns null, handleHierarchy hides
     * the filter rows, and the style search still runs without the tree.
     */
    void onSearchRequestDidFinishWithResponse(C8Response response) {
        Log.d(TAG, "<<<Search success");
        try {
            mapSeasons = parseSearch(response);

            Log.d(TAG, ">>>Finished Search for collections");

            getActivity().runOnUiThread (new Runnable() {
                public void run() {
                    handleHierarchy();
                    setProgressStatus(false);
                    searchStylesAndMaterials();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON only the progress state is cleared; no style search follows.
            getActivity().runOnUiThread (new Runnable() {
                public void run() {
                    setProgressStatus(false);
                }
            });
        }
    }

    /**
     * Logs the error and shows it as a toast on the UI thread; a null response is logged but shows
     * no toast.
     */
    void onSearchRequestDidFailWithError(final C8Response response) {
        Log.d(TAG, "Request failed");
        getActivity().runOnUiThread (new Runnable() {
            public void run() {
                setProgressStatus(false);
                DefaultHttpResponseListener.logError(response);
                if (response != null)
                    DefaultHttpResponseListener.showErrorAsToast(App.getApplication(), response.getErrorString());
            }
        });
    }

    /**
     * Makes sure the "no seasons" message is shown once; onRefreshScreen clears it so a manual
     * refresh can show it again.
     */
    boolean isSeasonWarningShown;

    /**
     * Shows the four filter rows when the tree has entries, and hides them otherwise. It uses the
     * view inflated in onCreateView, so it must not run before that.
     */
    public void handleHierarchy() {

        int visibility = View.VISIBLE;

        if (mapSeasons == null || mapSeasons.size() == 0) {

            if (!isSeasonWarningShown) {
                App.getApplication().showMsg(App.getApplication().getString(R.string.warning_no_seasons_to_view));
                isSeasonWarningShown = true;
            }
            visibility = View.GONE;
        }

       int[] array = {R.id.season_layout, R.id.brand_layout, R.id.department_layout, R.id.collection_layout};

        for (int i : array) {
            View view_value = view.findViewById(i);
            view_value.setVisibility(visibility);
        }

    }


    /*
      Search styles, filtered by the last selected hierarchy node if any
    */
    void searchStylesAndMaterials(int... scroll_direction) {

        if (loading) return;

        // Progress is set before the paging checks, so each early return below clears it again.
        setProgressStatus(true);

        App.getApplication().setMapSeasons(mapSeasons);
        handleHierarchy();

        int from, to;
        if (scroll_direction != null && scroll_direction.length > 0) {
            if (scroll_direction[0] > 0) {
                from = recyclerAdapter.getNextStart();
                to = recyclerAdapter.getNextEnd();

                // Forward paging stops when the server reported no more results and the adapter's
                // upper bound has reached totalCount. For example, totalCount 100 with bounds[1]
                // 100 and hasMoreResults false sends no request.
                if (!hasMoreResults && recyclerAdapter.getBounds()[1] >= totalCount) {
                    setProgressStatus(false);
                    return;
                }
            } else {
                from = recyclerAdapter.getPrevStart();
                to = recyclerAdapter.getPrevEnd();
                // Backward paging stops once the lower bound is already at record 1.
                if (recyclerAdapter.getBounds()[0] <= 1) {
                    setProgressStatus(false);
                    return;
                }

            }
        } else {

            reset();

            if (search_line >= 1) {
                from = search_line;
                search_line = -1;
            } else
                from = 1;

            to = getEndRecord(from);
        }

        Log.d(TAG, "FROM:" + from + " TO:" + to);

        UIParams params = new UIParams(from, to);
        // The range travels with the request as user data, so parseStyles can number the results
        // starting at from.
        listenerStyles.setUserData(params);

        // The last selected node is the narrowest filter, and it decides which request is sent.
        IC8NodeImage lastNode = handleFilters();

        String template = App.getApplication().getResources().getString(R.string.tab_style_record);
        String.format(template, 0, 0);

        // The record label reads 0, 0 until listenerStyles sets the real count.
        searchText.setText(App.getApplication().getString(R.string.tab_style_record, 0, 0));

        if (lastNode != null) {

            // A season node is sent with type "ParentSeason"; other node types are passed
            // unchanged. The node URL is the match pattern.
            String type = lastNode.getType();
            if (type.equals("Season"))
                type = "ParentSeason";

            String pattern = lastNode.getUrl();

               C8WebService.getInstance().
                        getStylesByAttributeWithActive(TAG_REQUEST, isActiveOnly,
                                App.getApplication().getC8user(),
                                type, pattern, listenerStyles,
                                from, to);
        } else {
          C8WebService.getInstance().getStylesAll(TAG_REQUEST, isActiveOnly, App.getApplication().getC8user(), listenerStyles,
                    from, to);

        }
    }

    IC8NodeImage[] selectedNodes;

    /**
     * Reads the stored filter selection, clears all four labels, and writes each selected node's
     * name into the matching slot. It returns the last node, or null when the selection is
     * missing, empty, or its first entry is null.
     */
    IC8NodeImage handleFilters() {

        IC8NodeImage lastNode = null;

        selectedNodes = ActivityUtils.getLastSelectedStyleFilterNodes("com.melritia.libuic8.key.filter");

        int i = 0;
        for (i = 0; i < filterArray.length; i++) {
            filterArray[i].setText("");
        }

        if (selectedNodes != null && selectedNodes.length > 0 && selectedNodes[0] != null) {
            for (i = 0; i < selectedNodes.length; i++) {

                IC8NodeImage node = selectedNodes[i];
                String name = node.getNameCnt();
                node.getCntStyleCounter();
                filterArray[i].setText(name);

            }

            lastNode = selectedNodes[selectedNodes.length - 1];
        }

        return lastNode;

    }

    /**
     * Updates hasMoreResults and totalCount from the reply. totalCount defaults to
     * Integer.MAX_VALUE, so without it, forward paging only stops when hasMoreResults is false.
     * Returns null when NODES is not an object, and then picks a message: NODES given as text
     * means an error, a count above 0 means no permission to view, and otherwise no records were
     * found.
     */
    Map<String, IC8NodeImage> parseStyles(C8Response response) throws JSONException {

        // 1. Parse the related nodes into a map
        // 2. Generate the result nodes using that map

        JSONObject data = response.getJsonObject();
        if (data == null || !response.isSuccessed()) {
            App.getApplication().showError(response.getErrorString());
            Log.e(TAG, response.getErrorString());
            return null;
        }

        hasMoreResults = data.optBoolean("HasMoreResults");
        totalCount = data.optInt("TotalCount", Integer.MAX_VALUE);

        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);
        JSONObject nodesObject = data.optJSONObject("NODES");

        if (nodesObject == null) {
            String nodes = data.optString("NODES");
            if (!TextUtils.isEmpty(nodes))
                App.getApplication().showError(App.getApplication().getString(R.string.nav_error_failed_get_nodes, nodes));
            else
            if (totalCount > 0 )
                App.getApplication().showError(App.getApplication().getString(R.string.warning_no_styles_allowed_to_view));
            else
                App.getApplication().showMsg(App.getApplication().getString(R.string.nav_error_no_records_found));
            return null;
        }

        JSONArray nodes = nodesObject.optJSONArray("Node");
        int node_length = (nodes == null) ? 0 : nodes.length();

        // Related nodes keyed by "$URL", so C8NodeImage.generate can resolve each result's
        // references.
        Map<String, JSONObject> jObjects = new LinkedHashMap<String, JSONObject>(node_length);
        for (int i = 0; i < node_length; i++) {
            JSONObject obj = nodes.getJSONObject(i);
            jObjects.put(obj.optString("$URL"), obj);
        }

        JSONArray results = data.getJSONObject("NODES").getJSONArray("ResultNode");
        Map<String, IC8NodeImage> rootNodes = new LinkedHashMap<String, IC8NodeImage>(20);

        int resultsLength = results.length();
        UIParams params = (UIParams)response.getUserData();
        int start = params.from;
        int iLS = 0;

        // Only kept nodes get positions, and these are consecutive from the range start. Example:
        // from 21 with active-only set and results active, inactive, active gives positions 21 and
        // 22.
        for (int i = 0; i < resultsLength; i++) {
            IC8NodeImage node = C8NodeImage.generate(results.getJSONObject(i), jObjects, App.getApplication().getC8user().getFavorites());


            String collection = node.getParentSeason();

            // The season node comes from the tree by the style's parent season URL; it is null
            // when the tree lacks that URL.
            if (mapSeasons != null)
                node.setSeasonNode(mapSeasons.get(collection));

            if (isActiveOnly) {
                if (node.isActive()) {
                    node.setPos(start + iLS);
                    rootNodes.put(node.getUrl(), node);
                    iLS++;
                }
            } else {
                node.setPos(start + iLS);
                rootNodes.put(node.getUrl(), node);
                iLS++;
            }

        }

        return rootNodes;
    }




    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "Fragment paused");

    }

    /**
     * Becoming the current tab initializes the UI. Losing it hides the checkbox and stops pending
     * style requests.
     */
    @Override
    public void onTabChanged(int currentTabID) {

        if (currentTabID == getPosition()) {
            initUI();
        } else {
            //Another tab selected
            Log.d(TAG, "Styles de-activated");

            enableSearch(false);

        }

    }

    /**
     * Rereads the paging threshold and rebuilds the toolbar. A missing adapter ends here. An
     * adapter with no list yet triggers a full query, and otherwise the existing list is only
     * redrawn.
     */
    void initUI() {
        Log.d(TAG, "Styles activated");

        threshold = com.melritia.captureit.util.ActivityUtils.getThreshold();

        updateToolbar();
        setupToolbar();
        enableSearch(true);

        if (recyclerAdapter == null) {
            Log.d(TAG, "Recycle adapter is null");
            return;
        }

        if (recyclerAdapter.getNodeImageList() == null)
            //Do search now
            query();
        else {
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the visible tab reloads. The warning flag is cleared first so that an empty tree is
     * reported again.
     */
    @Override
    public void onRefreshScreen() {
        if (getCurrentTab() == getPosition()) {
            isSeasonWarningShown = false;
            query();
        }
    }


    View.OnClickListener filterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadFilter();
        }
    };



    /**
     * The tree goes into the application's fragment data only when the adapter holds at least one
     * node; restoreFromBundle reads it back from there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //save the seasons tree
        if (recyclerAdapter != null && recyclerAdapter.getNodeImageList() != null) {
            if (((ArrayList)recyclerAdapter.getNodeImageList()).size() > 0) {
                 App.getApplication().addFragmentData("map", mapSeasons);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Both callbacks move their work onto the executor, so parsing and error handling start off
     * the calling thread.
     */
    ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(final C8Response response) {

            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    onSearchRequestDidFinishWithResponse(response);
                }
            });

        }

        @Override
        public void requestDidFailWithError(final C8Response response) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    onSearchRequestDidFailWithError(response);
                }
            });

        }

    };

    /**
     * Parses the reply, copies the nodes in map order into feedsList, and adds them to the adapter
     * with the current visible range. When firstVisible is -1, the label shows totalCount and the
     * first node's position. The finally block clears progress even when parsing throws.
     */
    ICustomCallbackSelectors listenerStyles = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(final C8Response response) {

            Log.d(TAG, "Search success");

            try {
                Map<String, IC8NodeImage> cntmap = parseStyles(response);

                if (cntmap != null) {
                    Iterator<String> key_itr = cntmap.keySet().iterator();
                    feedsList = new ArrayList<IC8NodeImage>();
                    while (key_itr.hasNext()) {
                        String key = key_itr.next();
                        IC8NodeImage node = cntmap.get(key);
                        feedsList.add(node);
                    }

                    recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);

                    if (firstVisible == -1 && recyclerAdapter.getNodeImage(0) != null) {
                        int start = recyclerAdapter.getNodeImage(0).getPos();
                        searchText.setText(App.getApplication().getString(R.string.tab_style_record, totalCount, start));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                setProgressStatus(false);
            }
        }

        // Clears progress, runs the default failure handling, and then shows the response's error
        // text.
        @Override
        public void requestDidFailWithError(C8Response response) {
            setProgressStatus(false);
            super.requestDidFailWithError(response);
            showError(App.getApplication(), response.getErrorString());
        }
    };

    /**
     * Paging hook of the base list: the scroll direction values are passed straight to
     * searchStylesAndMaterials.
     */
    @Override
    void queryData(int... scroll) {
        searchStylesAndMaterials(scroll);
    }


}
