/*
 * Shows the signed-in user's favorite styles or materials as a paged list. A tab switch, refresh
 * or plain queryData first runs a deep favorites lookup; when ActivityUtils.parseFavoriteDeep
 * accepts that reply, searchFavorite requests one page of records between a start and end
 * position, filtered by the active-only flag. listenerSearch turns each page into nodes through
 * parseSearch, stores them in feedsList and hands them to the shared recycler adapter, then
 * updates the record counter text. The active-only flag is persisted through ActivityUtils and
 * mirrored in isActiveOnly, while paging state such as totalCount, hasMoreResults and search_line
 * lives in inherited fields.
 */
package com.melritia.captureit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melritia.captureit.R;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.IFavoriteAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavorites extends TabFragmentList {

    private static final String TAG = "FragmentFavorites";

    /**
     * Defaults to true but is reloaded from the saved preference in onCreateView and setupToolbar,
     * and is read by every page request.
     */
    boolean isActiveOnly = true;

    @Override
    void setupToolbar() {
        final Menu menu = getMenu();
        // Returns before the superclass setup when there is no menu, so no menu item is touched.
        if (menu == null) return;

        super.setupToolbar();

        // Every item is hidden first, then only the active/all toggle and refresh are shown again.
        setAllMenuItemsInvisible();
        //just refresh and active/all
        int[] items = new int[]{R.id.action_all, R.id.refresh};
        com.melritia.libuic8.util.ActivityUtils.setMenuItemsVisibility(getMenu(), true, items);

        //Update the view
        MenuItem item = menu.findItem(R.id.action_all);
        if (item == null) return;

        item.setVisible(true);
        // The action_all item must use a CheckBox as its action view, otherwise this cast throws.
        final CheckBox check = (CheckBox) item.getActionView();
        isActiveOnly = ActivityUtils.isActiveFilterFavorites();
        check.setChecked(isActiveOnly);

        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read inside the click listener, so the value is the state after the click has
                // toggled it.
                isActiveOnly = check.isChecked();
                onItemActiveClicked(isActiveOnly);
            }
        });
    }

    /**
     * The choice is saved before a full search restarts, so the new page request and later visits
     * use the same filter.
     */
    void onItemActiveClicked(boolean isChecked) {
        Log.d(TAG, "Active only is:" + String.valueOf(isChecked));
        ActivityUtils.saveActiveFilterFavorites(isChecked);
        searchFavAll();
    }

    public static FragmentFavorites newInstance() {
        FragmentFavorites fragment = new FragmentFavorites();
        Bundle args = new Bundle();
        args.putString("com.melritia.captureit.bundle.title_id", C8WebService.getInstance().getLocalizedPlural("Favorite"));
        // Position 2 matches case 2 in FragmentFactory and is compared with the current tab to
        // decide whether this fragment is the active one.
        args.putInt("com.melritia.captureit.bundle.position", 2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);

        restoreFromBundle(savedInstanceState);
        setupGrid(view);

        isActiveOnly = ActivityUtils.isActiveFilterFavorites();
        recyclerAdapter.setIsFavoriteList(true);

        // Each change the adapter reports lowers the total by one whether isNowFavorite is true or
        // false, clamped at zero: a total of 1 becomes 0 and a further change keeps it at 0.
        recyclerAdapter.setOpListenerFav(new IFavoriteAction() {
            @Override
            public void onNodeChanged(int pos, boolean isNowFavorite, final IC8Node node) {
                totalCount--;
                if (totalCount < 0) totalCount = 0;
                calcFirstLast();
                showCurrentRow();
            }
        });

        // The toolbar is shared between tabs, so it is only rebuilt when this tab is the visible
        // one.
        if (getCurrentTab() == getPosition()) {
            //update tool bar
            updateToolbar();
        }

        onMyViewCreated(view, savedInstanceState);

        final EditText edit = view.findViewById(R.id.nav_record);
        edit.setImeActionLabel(this.mTitle, 0);

        return view;
    }

    /**
     * Passing true does nothing; passing false stops the requests sent with this fragment's tag.
     */
    public void enableSearch(boolean isActive) {
        if (!isActive) {
            C8WebService.getInstance().stopRequests(TAG_REQUEST);
        }
    }

    @Override
    public void onTabChanged(int pos) {
        // Every tab switch reaches every tab fragment, so only the one whose position matches
        // rebuilds the toolbar, reloads the threshold and restarts the search.
        if (pos == getPosition()) {
            Log.d(TAG, "Favorites activated");
            setupToolbar();
            threshold = ActivityUtils.getThreshold();
            updateToolbar();

            searchFavAll();
        }
    }

    public void onRefreshScreen() {
        //Perform search with deep favorites
        if (getCurrentTab() == getPosition()) {
            searchFavAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Start from record 1 unless the returning activity left a node in the shared fragment
        // data; its position then becomes the first record of the reloaded page, for example 37.
        search_line = 1;

        if (data != null) {
            IC8NodeImage node = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
            if (node != null) {
                search_line = node.getPos();
            }
        }
        searchFavorite();
    }


    void searchFavAll() {
        Log.d(TAG, "===========Start Full Favorites Search");
        C8User user = App.getApplication().getC8user();
        C8WebService.getInstance().findFavoriteDeep(user.getUserName(), user, listenerFavorite);
    }

    final ICustomCallbackSelectors listenerFavorite = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Favorite success");
            try {
                // The page search only starts when parsing the deep lookup returns true; a JSON
                // error shows the generic unknown web-service error instead.
                boolean proceed = ActivityUtils.parseFavoriteDeep(response);
                if (proceed) {
                    Log.d(TAG, "--------5----------");
                    searchFavorite();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                showError(App.getApplication(), App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN));
            }
        }

        @Override
        public void requestDidFailWithError(C8Response error) {
            // Tagged requests are stopped before the default failure handling and the error
            // message run.
            enableSearch(false);
            super.requestDidFailWithError(error);
            showError(App.getApplication(), error.getErrorString());
        }
    };

    /**
     * With no argument a fresh first page is loaded; a positive first value pages forward and
     * anything else pages back, using the adapter's next or previous bounds. Returns false without
     * sending a request when there are no more results forward or the loaded range already starts
     * at record 1; otherwise it returns true after the request is sent.
     */
    boolean searchFavorite(int... direction) {
        int start, end;
        if (direction == null || direction.length <= 0) {
            reset();
            // search_line is used once: a saved position of 37 starts the page at 37, and setting
            // it to -1 makes later fresh searches start at 1.
            if (search_line >= 1) {
                start = search_line;
                search_line = -1;
            } else {
                start = 1;
            }
            end = getEndRecord(start);
        } else {
            if (direction[0] > 0) {

                start = recyclerAdapter.getNextStart();
                end = recyclerAdapter.getNextEnd();

                if (!hasMoreResults) return false;

            } else {
                start = recyclerAdapter.getPrevStart();
                end = recyclerAdapter.getPrevEnd();

                if (recyclerAdapter.getBounds()[0] <= 1) return false;
            }
        }

        Log.d(TAG, "FROM:"+ start + " TO:" + end);

        //launch
        setProgressStatus(true);

        UIParams params = new UIParams(start, end);
        // The page range travels with the request, and parseSearch reads its from value back from
        // the response to number the rows.
        listenerSearch.setUserData(params);
        // The counter shows zero of zero while the page loads.
        searchText.setText(App.getApplication().getString(R.string.tab_favorites_record, 0, 0));
        C8WebService.getInstance().getFavoriteStylesOrMaterialsByActive(TAG_REQUEST, App.getApplication().getC8user(), isActiveOnly, listenerSearch, start, end);
        return true;
    }


    final ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search success");
            // Cleared before parsing, so progress stops even when parsing returns early or throws.
            setProgressStatus(false);
            Map<String, IC8NodeImage> nodes;

            try {
                nodes = parseSearch(response);
                if (nodes == null) return;
                // A failed parse (null) or a user without a favorites list leaves the adapter
                // unchanged.
                if (App.getApplication().getC8user().getFavorites() == null) return;

                //all are favorites!
                Iterator<String> keys = nodes.keySet().iterator();
                // Rebuilt from the LinkedHashMap, so the list keeps the server's result order.
                feedsList = new ArrayList<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    IC8NodeImage fav = nodes.get(key);
                    feedsList.add(fav);
                }

                recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
                setRecordCount();

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void requestDidFailWithError(C8Response error) {
            setProgressStatus(false);
            super.requestDidFailWithError(error);
            showError(App.getApplication(), error.getErrorString());
        }
    };

    void setRecordCount() {
        // When firstVisible is -1, the row shown is the position of the adapter's first node, or 0
        // when it has none; with an empty adapter the total shows as 0 even if totalCount is not.
        int totalInDb = recyclerAdapter.getItemCount();
        if (firstVisible == -1) {
            if (recyclerAdapter.getNodeImage(0) != null) {
                int scrolledRecord = recyclerAdapter.getNodeImage(0).getPos();
                searchText.setText(App.getApplication().getString(R.string.tab_favorites_record, totalCount, scrolledRecord));
            } else {
                searchText.setText(App.getApplication().getString(R.string.tab_favorites_record, (totalInDb > 0) ? totalCount : 0, 0));
            }
        } else {
            searchText.setText(App.getApplication().getString(R.string.tab_favorites_record, (totalInDb > 0) ? totalCount : 0, firstVisible));
        }
    }

    void showCurrentRow() {
        if (searchText == null) return;
        // A total of zero forces the shown row to 0 whatever firstVisible holds.
        searchText.setText(App.getApplication().getString(R.string.tab_favorites_record, totalCount, (totalCount != 0)? firstVisible: 0));
    }

    /**
     * Returns null for a missing body or failed response after showing the error, and an empty map
     * when NODES is not an object. Otherwise it builds one node per ResultNode entry, keyed by URL
     * in server order. A missing ResultNode array throws JSONException.
     */
    Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {

        final JSONObject jsonResponse = response.getJsonObject();

        if (jsonResponse == null || !response.isSuccessed()) {
            App.getApplication().showError(response.getErrorString());
            Log.e(TAG, response.getErrorString());
            return null;
        }

        // Missing keys read as 0 and false, so a reply without them reports no records and no
        // further pages.
        totalCount = jsonResponse.optInt("TotalCount");
        hasMoreResults = jsonResponse.optBoolean("HasMoreResults");

        final JSONObject nodesObject = jsonResponse.optJSONObject("NODES");
        if (nodesObject == null) {
            //error parsing mostly
            String err = jsonResponse.optString("NODES");
            // optString returns an empty string when NODES is absent, which is treated as an empty
            // result rather than an error.
            if (err != null && !err.isEmpty()) {
                err = App.getApplication().getString(R.string.nav_error_failed_get_nodes, err);
                App.getApplication().showError(err);
                Log.e(TAG, err);
            } else {
                //just cant be any records found
                App.getApplication().showMsg(R.string.nav_error_no_records_found);
            }
            return new LinkedHashMap<>(0);
        }


        hasMoreResults = jsonResponse.optBoolean("HasMoreResults");
        Log.d(TAG, "===TotalCount:"+ totalCount +" HasMore:" + hasMoreResults);

        //Work with nodes, parse them
        JSONArray nodes = nodesObject.optJSONArray("Node");

        int nodeCount = 0;
        if (nodes != null) nodeCount = nodes.length();

        Map<String, JSONObject> nodesInfos = new LinkedHashMap<>(nodeCount);

        for (int i = 0; i < nodeCount; i++) {
            JSONObject nodeInfo = nodes.getJSONObject(i);
            String url = nodeInfo.optString("$URL");
            // Entries are keyed by $URL, so a repeated URL keeps only the last entry's details.
            nodesInfos.put(url, nodeInfo);
        }

        JSONArray resultNodes = jsonResponse.getJSONObject("NODES").getJSONArray("ResultNode");
        int nodeCnt = resultNodes.length();
        Log.d(TAG, "NUMBER OF RETURNED RESULT NODES:" + nodeCnt);
        Map<String, IC8NodeImage> map = new LinkedHashMap<>(nodeCnt);

        // Rows are numbered from the requested start: from 21 with 20 results gives positions 21
        // to 40.
        int offset = ((UIParams)response.getUserData()).from;

        Map<String, IC8NodeImage> seasons = App.getApplication().getMapSeasons();

        for (int i = 0; i < nodeCnt; i++) {
            JSONObject node = resultNodes.getJSONObject(i);
            IC8NodeImage nodeImage = C8NodeImage.generate(node, nodesInfos, null);
            String parentSeason = node.optString("ParentSeason");
            // optString yields an empty string when ParentSeason is absent, which trigges the
            // fallback to MaterialOriginalSeason.
            if (parentSeason.equals("")) {
                //Try material one
                //MaterialOriginalSeason
                parentSeason = node.optString("MaterialOriginalSeason");
            }

            if (parentSeason != null && seasons != null) {
                // An unknown season name puts null as the season node.
                nodeImage.setSeasonNode(seasons.get(parentSeason));
            }
            //Store here, all are favorite!
            nodeImage.setFavorite(true);
            nodeImage.setPos(offset + i);
            // A repeated URL replaces the earlier node but keeps its first slot in the
            // LinkedHashMap order.
            map.put(nodeImage.getUrl(), nodeImage);
        }
        return map;
    }

    @Override
    void queryData(int... direction) {
        // No direction means a full reload starting from the deep favorites lookup; a direction
        // only moves between pages.
        if (direction == null || direction.length <= 0) {
            searchFavAll();
        } else {
            searchFavorite(direction);
        }
    }
}
