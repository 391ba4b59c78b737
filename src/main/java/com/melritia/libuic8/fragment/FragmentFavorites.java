/*
 * Favorites tab that loads its data in two steps. First, findFavoriteDeep fetches the user's
 * favorites, and listenerFavorite parses them with ActivityUtils.parseFavoriteDeep. If that
 * succeeds, searchFavorite requests a range of favorite styles or materials, and listenerSearch
 * turns the result into adapter nodes through parseSearch. Each range (visibleStart to visibleEnd)
 * travels with the listener as UIParams; parseSearch reads its start back to give each node a list
 * position. Requests start when the tab becomes active or the screen is refreshed, and leaving the
 * tab cancels them by TAG_REQUEST. search_line, set in onActivityResult, lets the next full search
 * start at the record the user came back from.
 */
package com.melritia.libuic8.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.StyleDetailActivity;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.UIParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment Favorites
 *
 * First fetches the deep favorites of the user,
 * then searches the favorite styles or materials page by page
 * -Get deep fav
 * -Then fav styles / materials
 */
public class FragmentFavorites extends TabFragmentList {
    private static final String TAG = "FragmentFavorites";



    public static FragmentFavorites newInstance() {
        FragmentFavorites fragment = new FragmentFavorites();

        // Set up bundle for this fragment
        Bundle bundle = new Bundle();
        bundle.putString("com.melritia.libuic8.bundle.title_id", App.getApplication().getApplicationName());
        // Index 2 is the same one FragmentFactory maps to favorites; onTabChanged compares
        // getPosition() with the active tab.
        bundle.putInt("com.melritia.libuic8.bundle.position", 2);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        TAG_REQUEST = getClass().getName();
        View retView = inflater.inflate(R.layout.fragment_favorite, container, false);
        restoreFromBundle(savedInstanceState);
        setupGrid(retView);
        // Associate View Holder's activity
        recyclerAdapter.setActivityKlass(StyleDetailActivity.class);
        recyclerAdapter.setIsFavoriteList(true);

        // Set up title fields
        if (getCurrentTab() == getPosition()) {
            updateToolbar();
        }
        onMyViewCreated(retView, savedInstanceState);
        ((EditText) retView.findViewById(R.id.nav_record)).setImeActionLabel(mTitle, 0);

        return retView;
    }


    /**
     * Only false has an effect: it cancels pending requests tagged with TAG_REQUEST. Passing true
     * does nothing.
     */
    public void enableSearch(boolean enable) {
        if (enable == false) {
            NetworkRepository.disableSearch(TAG_REQUEST);
        }
    }


    /**
     * Starts the favorites search when this tab becomes active.
     *
     * @param tabPosition
     */
    @Override
    public void onTabChanged(int tabPosition) {
        if (tabPosition == getPosition()) {
            Log.d(TAG,"Favorites activated");
            threshold = ActivityUtils.getThreshold();
            updateToolbar();
            // A full search runs only when the adapter exists and its list is missing, the user's
            // favorites are not loaded, or the two sizes differ. For example, 5 favorites with 5
            // images already shown sends no request.
            if (recyclerAdapter != null && (recyclerAdapter.getNodeImageList() == null ||
                    App.getApplication().getC8user().getFavorites() == null ||
                    (recyclerAdapter.getNodeImageList().size() != App.getApplication().getC8user().getFavorites().size()))) {
                searchFavAll();
            }
        } else {
            Log.d(TAG,"Favorites de-activated");
            // Leaving the tab cancels any search still in progress.
            enableSearch(false);
        }
    }



    /**
     * Search for all favorites
     */
    void searchFavAll() {
        Log.d(TAG, "===========Start Full Favorites Search");
        C8User c8User = App.getApplication().getC8user();
        enableSearch(true);
        // The reply goes to listenerFavorite, which starts searchFavorite() only if the favorites
        // parsed successfully.
        C8WebService.getInstance().findFavoriteDeep(TAG_REQUEST, c8User, listenerFavorite);

    }

    @Override
    public void onRefreshScreen() {
        // A refresh starts a request only while this tab is visible.
        if (getCurrentTab() == getPosition()) {
            searchFavAll();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // search_line falls back to 1, and becomes the returned node's position when an image was
        // handed back. For example, returning from the item at position 37 makes the next full
        // search start at record 37.
        search_line = 1;
        if (data != null) {
            IC8NodeImage nodeImage = (IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
            if (nodeImage != null) {
                search_line = nodeImage.getPos();
            }
        }
    }

    /**
     * Main service for images search
     * @param direction: first arg = direction
     *                   nothing = top of list
     */
    boolean searchFavorite(int... direction) {
        int visibleStart;
        int visibleEnd;

        // A positive direction asks for the next range; zero or a negative value asks for the
        // previous one.
        if (direction != null && direction.length > 0) {

            //===== User style request a pre/post data
            if (direction[0] > 0) {
                // Scroll down.
                visibleStart    = recyclerAdapter.getNextStart();
                visibleEnd = recyclerAdapter.getNextEnd();
                // No request is sent when the last response reported HasMoreResults false.
                if (!hasMoreResults) {
                    return false;
                }
            } else {
                // Scroll up
                visibleStart = recyclerAdapter.getPrevStart();
                visibleEnd = recyclerAdapter.getPrevEnd();
                // When the first loaded record is already 1 or lower, there is no earlier range to
                // fetch.
                if (recyclerAdapter.getBounds()[0] <= 1) {
                    return false;
                }
            }

        } else {

            //===== No Direction >>> Restart from the beginning
            reset();
            // A positive search_line is used once and then set to -1, so later full searches start
            // again at record 1.
            if (search_line >= 1) {
                visibleStart = search_line;
                search_line = -1;
            } else {
                visibleStart = 1;
            }
            visibleEnd        = getEndRecord(visibleStart);
        }

        Log.d(TAG, "FROM:" + visibleStart + " TO:" + visibleEnd);
        // Progress is turned off in both listenerSearch callbacks.
        setProgressStatus(true);

        // place parameters inside the listener
        UIParams params = new UIParams(visibleStart, visibleEnd);
        // parseSearch reads the start record back through response.getUserData() to number the
        // returned nodes.
        listenerSearch.setUserData(params);

        // Reset the record counter until results arrive
        searchText.setText(App.getApplication().getString(R.string.tab_style_record_simpple, 0));
        C8WebService.getInstance().getFavoriteStylesOrMaterials(TAG_REQUEST, App.getApplication().getC8user(), listenerSearch, visibleStart, visibleEnd);

        return true;
    }


    ICustomCallbackSelectors listenerFavorite = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            Log.d(TAG, "Favorite success");
            try {
                boolean retStatus = ActivityUtils.parseFavoriteDeep(c8Response);
                enableSearch(false);
                // Start searching style now
                if (retStatus == true) {
                    // The style search starts only when parseFavoriteDeep returns true. On false,
                    // nothing more is requested and the list stays as it is.
                    searchFavorite();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                enableSearch(false);
                showError(App.getApplication(), App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN));
            }
        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            enableSearch(false);
            super.requestDidFailWithError(c8Response);
            String errorMsg;
            if (c8Response.getErrorString() != null) {
                errorMsg = c8Response.getErrorString();
            } else {
                errorMsg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            showError(App.getApplication(), errorMsg);
        }
    };

    /**
     * Listener: Handle search images results (favorite styles)
     */
    ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {


        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            Log.d(TAG, "Search success");
            setProgressStatus(false);


            try {
                Map<String, IC8NodeImage> mapImage = parseSearch(c8Response);
                // A null map means parseSearch already showed the error. Null favorites leave
                // nothing to compare against, so the adapter is not touched.
                if (mapImage == null || App.getApplication().getC8user().getFavorites() == null) {
                    // Error already reported, or no favorites
                } else {
                    // Check that we have same lists
                    if (App.getApplication().getC8user().getFavorites() == null) {
                        return;
                    }
                    int map_size = mapImage.size();
                    int fav_size = App.getApplication().getC8user().getFavorites().size();
                    // A size mismatch is only logged. parseSearch skips inactive nodes, so the map
                    // can hold fewer entries than the favorites.
                    if (map_size != fav_size) {
                        Log.d(TAG, "!!!!!!!!!!!!!!!!!!! Problem. Image List Size:" + map_size + " But Shared Fav:" + fav_size);
                    }

                    // Parse Map into List
                    Iterator<String> iter = mapImage.keySet().iterator();
                    // feedsList is rebuilt on every response, in map order: the active ResultNodes
                    // in server order.
                    feedsList = new ArrayList<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        IC8NodeImage node = mapImage.get(key);
                        feedsList.add(node);
                    }


                    // Set up adapter
                    recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
                    if (firstVisible == -1) {
                        // Show the total record count
                        if (recyclerAdapter.getNodeImage(0) != null) {
                            recyclerAdapter.getNodeImage(0).getPos();
                            searchText.setText(App.getApplication().getString(R.string.tab_style_record_simpple, totalCount));
                        }
                    } else {
                        searchText.setText(App.getApplication().getString(R.string.tab_style_record_simpple, totalCount));
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            setProgressStatus(false);
            super.requestDidFailWithError(c8Response);
            String errorMsg;
            if (c8Response.getErrorString() != null) {
                errorMsg = c8Response.getErrorString();
            } else {
                errorMsg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            showError(App.getApplication(), errorMsg);
        }
    };


    /////////////////////////////////////////////////////////////// services /////////////////////////////////////////////////////////
    /**
     * Parse json result and build global feeds list
     *
     * @param response
     */
    Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {

        JSONObject values = response.getJsonObject();

        if (values != null && response.isSuccessed()) {

            final String TOT_COUNT = "TotalCount";
            final String HAS_MORE = "HasMoreResults";

            // Both values are stored before NODES is checked, so a response without nodes still
            // updates them. optInt and optBoolean give 0 and false when the keys are missing.
            totalCount = values.optInt(TOT_COUNT);
            hasMoreResults = values.optBoolean(HAS_MORE);
            JSONObject nodes;           // Array of nodes for auto expasion

            //--- Get Nodes results (1st)
            nodes = values.optJSONObject("NODES");
            if (nodes == null) {
                String errorMsg;
                String nodeData = values.optString("NODES");

                // When NODES is a non-empty plain value, that value is shown as the failure text;
                // otherwise "no records found" with startRecord is shown. An empty map is
                // returned, not null.
                if (nodeData != null && !nodeData.isEmpty()) {
                    errorMsg = App.getApplication().getString(R.string.nav_error_failed_get_nodes, nodeData);
                } else {
                    errorMsg = App.getApplication().getString(R.string.nav_error_no_records_found, startRecord);
                }
                Toast.makeText(App.getApplication(), errorMsg, Toast.LENGTH_LONG).show();
                Log.e(TAG, errorMsg);

                return new LinkedHashMap<>(0);
            }

            hasMoreResults = values.optBoolean(HAS_MORE);
            Log.d(TAG, "===" + TOT_COUNT + ":" + totalCount + " HasMore:" + hasMoreResults);


            // Parse Node field
            JSONArray listNodes = nodes.optJSONArray("Node");
            int NodeListSize = 0;
            if (listNodes != null) {
                NodeListSize = listNodes.length();
            }
            // Detail nodes are indexed by their "$URL" so C8NodeImage.generate can resolve
            // references from each ResultNode.
            Map<String, JSONObject> mapJSONObjectNodes = new LinkedHashMap<>(NodeListSize);
            for (int i = 0; i < NodeListSize; i++) {
                // Parse node
                JSONObject node = listNodes.getJSONObject(i);
                mapJSONObjectNodes.put(node.optString("$URL"), node);
            }


            // Generate (skel) nodes from 'Result' (part of "NODES")
            JSONObject jsonObjectNodes = values.getJSONObject("NODES");
            // "ResultNode" is required here. Without it, getJSONArray throws JSONException, which
            // listenerSearch only prints.
            JSONArray jsonArrayNodes = jsonObjectNodes.getJSONArray("ResultNode");
            // Loop through results
            int resultsSize = jsonArrayNodes.length();
            Log.d(TAG, "NUMBER OF RETURNED RESULT NODES:" + resultsSize);
            // The user data must be the UIParams set in searchFavorite, or the cast fails.
            int fromVisible = ((UIParams) (response.getUserData())).from;


            Map<String, IC8NodeImage> mapImage = new LinkedHashMap<>(resultsSize);
            // Fetch active seasons from app cache
            Map<String, IC8NodeImage> mapSeason = App.getApplication().getMapSeasons();

            int index = 0;
            for (int i = 0; i < resultsSize; i++) {
                //--- Get And parse 1st level node
                JSONObject jsonObj = jsonArrayNodes.getJSONObject(i);
                IC8NodeImage node = C8NodeImage.generate(jsonObj, mapJSONObjectNodes, null);
                // Update season pointer
                String parentSeason = jsonObj.optString("ParentSeason");
                // The season is looked up by ParentSeason in the app's cached season map; this is
                // skipped when that cache is null.
                if (parentSeason != null && mapSeason != null) {
                    node.setSeasonNode(mapSeason.get(parentSeason));
                }
                // All image are in FAV region
                node.setFavorite(true);

                // Inactive nodes are dropped and take no position. For example, with from 21 and
                // results active, inactive, active, the kept nodes get positions 21 and 22.
                if (node.isActive()) {
                    node.setPos(fromVisible + index);
                    Log.d(TAG, "Favorite Node nodeImage:" + node.toString());
                    mapImage.put(node.getUrl(), node);
                    index++;
                }

                if (i == resultsSize - 1) {
                    index--;
                }
            }
            return mapImage;
        }

        // Error
        String errorMsg;
        if (response.getErrorString() != null) {
            errorMsg = response.getErrorString();
        } else {
            errorMsg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        Toast.makeText(App.getApplication(), errorMsg, Toast.LENGTH_LONG).show();
        Log.e(TAG, errorMsg);

        return null;
    }

    /**
     * No direction: full favorites search, otherwise page in the given direction
     */
    @Override
    void queryData(int... direction) {
        // With no direction, the whole chain restarts from the favorites fetch; with a direction,
        // only the next or previous range is fetched.
        if (direction == null || direction.length <= 0) {
            searchFavAll();
        } else {
            searchFavorite(direction);
        }
    }


}
