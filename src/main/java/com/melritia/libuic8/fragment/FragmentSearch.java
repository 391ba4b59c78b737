/*
 * Shows the styles of one season as a paged, filterable list inside a tab. The active and
 * favorites checkboxes, the hierarchy filter screen and the search view all change the filter
 * state, then trigger a refresh. searchStyles uses selectedNode, the two flags and a record range
 * to send a request, and the answer comes back through the view model's LiveData observers.
 * parseSearch builds URL-keyed nodes from the answer, and onSearchStylesSuccess feeds them to the
 * recycler adapter. The season and the filter travel through the application's fragment data and
 * the saved filter nodes, which newInstance writes and onCreate, onCreateView and handleFilters
 * read back.
 */
package com.melritia.libuic8.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IFragmentTab;
import com.melritia.libuic8.activity.StyleDetailsHumberto;
import com.melritia.libuic8.activity.StylesFilterActivity;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositorySearchStylesStructured;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSeason;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.UIParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes paging state that the list base class owns, such as totalCount, hasMoreResults,
 * firstVisible and search_line, and uses its recyclerAdapter and searchText.
 */
public class FragmentSearch extends TabFragmentList {

    public static final String TAG = "FragmentSearch";
    /**
     * Current season node. It is reloaded from fragment data in onCreate, onCreateView and
     * onActivityResult, and handleFilters overwrites it with level 0 of the saved filter.
     */
    IC8NodeImage nodeImage;
    /**
     * Holds the success and error LiveData that every search request publishes to. It is created
     * once by setupStylesViewModel.
     */
    ViewModelHttpResponse httpSearchStyleResponseViewModel;
    SearchView searchView;
    TextView textViewTitle;
    Menu menu;
    Toolbar toolbar;
    Toolbar toolbar1;
    /**
     * Filter hierarchy as last saved. Index 0 is the season, and later levels can be empty nodes
     * or the ALL entry.
     */
    IC8NodeImage[] selectedNodes;
    /**
     * Deepest filter level before the first ALL or null entry. searchStyles sends it as the filter
     * of every request.
     */
    IC8NodeImage selectedNode;
    /**
     * Set by handleFilters from the shared filter-changed flag. It is forced to true when no saved
     * filter could be read, and onActivityResult checks it.
     */
    boolean isChanged = false;

    /**
     * These defaults apply only until onCreateView replaces them with the persisted checkbox
     * states.
     */
    boolean isFavOnly = true;
    boolean isActiveOnly = true;

    /**
     * Stores the season in the application's fragment data so onCreate can read it back. It also
     * overwrites the saved filter with this season alone, so handleFilters starts from this season
     * whatever filter was saved before.
     */
    public static FragmentSearch newInstance(IC8NodeImage nodeImage) {
        FragmentSearch f = new FragmentSearch();

        Bundle args = new Bundle();
        String subtitle = App.getApplication().getApplicationName();
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.nodeimage.season", nodeImage);
        IC8NodeImage season = nodeImage;
        // Four levels, season then three empty nodes. This is the same shape getCurSelectedFilter
        // builds when no saved filter can be read.
        IC8NodeImage[] selectedNodes = new IC8NodeImage[]{season, ActivityUtils.getEmptyNodeImage(), ActivityUtils.getEmptyNodeImage(), ActivityUtils.getEmptyNodeImage()};
        ActivityUtils.saveLastSelectedStyleFilterNodes(selectedNodes, "com.melritia.libuic8.key.filter");
        args.putString("com.melritia.libuic8.bundle.title_id", subtitle);
        int pos = 3;
        args.putInt("com.melritia.libuic8.bundle.position", pos);
        int tab = 0;
        // Both puts use the same key, so the bundle holds the second value, 0.
        args.putInt("com.melritia.libuic8.bundle.position", tab);
        f.setArguments(args);
        return f;
    }

    public FragmentSearch() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.nodeimage.season");
        // The null check inside keeps the observers from being registered more than once for this
        // fragment.
        setupStylesViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mPosition = 0;

        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.nodeimage.season");

        Log.d(TAG, "1 NodeImage " + (nodeImage != null ? nodeImage.getClass() : "null"));

        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "FragmentSearchItem", "Season Item");

        // The class name serves as the request tag. It is passed with each search and to
        // NetworkRepository.disableSearch, which cancels by that tag.
        TAG_REQUEST = this.getClass().getName();

        View rootView = inflater.inflate(R.layout.fragment_search_humberto, container, false);

        if (getActivity() instanceof IFragmentTab) {
            ((IFragmentTab) getActivity()).setFragment(this);
        }
        // setupGrid runs before the adapter is used on the following lines, and before
        // handleFilters, which writes the filter into recyclerAdapter.
        restoreFromBundle(savedInstanceState);

        setupGrid(rootView);

        recyclerAdapter.setActivityKlass(StyleDetailsHumberto.class);
        toolbar = getTabActivity().getToolbar();
        textViewTitle = toolbar.findViewById(R.id.toolbar_title);
        setToolbarName();

        toolbar1 = (Toolbar) rootView.findViewById(R.id.toolbar_1);
        toolbar1.inflateMenu(R.menu.menu_main_season);
        OnClickSafeListener onClickSafeListener = new OnClickSafeListener();
        // The safe listener keeps the clicked menu item, so the runnable reads it back and routes
        // it to the normal options handler.
        onClickSafeListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                final MenuItem item = onClickSafeListener.getMenuItem();
                onOptionsItemSelected(item);
            }
        });
        toolbar1.setOnMenuItemClickListener(onClickSafeListener);

        final CheckBox check = (CheckBox) toolbar1.findViewById(R.id.action_all_1);

        if (null != check) {
            // The trailing spaces pad the label away from the next toolbar control.
            check.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Active") + "      ");
            // Restores the persisted state, so the first search of this view already uses the
            // saved flag.
            isActiveOnly = ActivityUtils.isActiveStyleFilter();
            check.setChecked(isActiveOnly);

            check.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    // The field is updated before the handler runs, because the handler persists
                    // it and the refresh reads it through isActiveOnly().
                    isActiveOnly = check.isChecked();
                    onItemActiveClicked();
                }
            }));
        }

        final CheckBox check1 = (CheckBox) toolbar1.findViewById(R.id.action_favorite);

        if (null != check1) {
            check1.setText(getString(R.string.main_tab_favorites) + "      ");
            isFavOnly = ActivityUtils.isFavStyleFilter();
            check1.setChecked(isFavOnly);
            check1.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    isFavOnly = check1.isChecked();
                    onItemFavClicked();
                }
            }));
        }

        // Runs after both checkboxes have loaded their flags. The node returned is the filter that
        // later searches use.
        selectedNode = handleFilters();

        final TextView actionFilter = (TextView) toolbar1.findViewById(R.id.action_filter);
        if (null != actionFilter) {
            actionFilter.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    onItemFilterClicked();
                }
            }));
        }

        onMyViewCreated(rootView, savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which is where the search view is wired up.
        setHasOptionsMenu(true);
        return rootView;
    }


    /**
     * Persists the flag, then refreshes so the next request carries it. Favorites below work the
     * same way.
     */
    void onItemActiveClicked() {
        Log.d(TAG, "Active only is:" + isActiveOnly);
        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Active", String.valueOf(isActiveOnly));
        ActivityUtils.saveActiveStyleFilter(isActiveOnly);
        onRefreshScreen();
    }

    void onItemFavClicked() {
        Log.d(TAG, "Favorite only is:" + isFavOnly);
        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Favorites", String.valueOf(isFavOnly));
        ActivityUtils.saveFavStyleFilter(isFavOnly);
        onRefreshScreen();
    }

    void onItemFilterClicked() {
        Log.d(TAG, "Hierarchy Filter choosen");
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Filter");
        // KEY_RESET is sent as true. onActivityResult ignores the request and result codes and
        // relies only on the shared filter-changed flag.
        Intent intent = new Intent(getActivity(), StylesFilterActivity.class);
        intent.putExtra(StylesFilterActivity.KEY_RESET, true);
        startActivityForResult(intent, RESULT_CODE_FILTER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        // The menu is kept here, and enableSearch reads one through getMenu().
        this.menu = menu;
        inflater.inflate(R.menu.menu_main_toolbar, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) App.getApplication().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchItem.setVisible(true);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setSubmitButtonEnabled(false);
            searchView.setIconifiedByDefault(false);

            final AppCompatAutoCompleteTextView searchTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchTextView.setBackgroundResource(R.color.md_white_1000);
            searchTextView.setTextColor(App.getApplication().getResources().getColor(R.color.md_black_1000, null));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.d(TAG, "===========Query clicked:" + query);
                    FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Search", query);
                    setProgressStatus(false);
                    // Cancels any request still pending under this fragment's tag before
                    // onRefreshScreen starts a new one with the saved query.
                    NetworkRepository.disableSearch(TAG_REQUEST);
                    PersistenceManager.getInstance().saveSearchQuery(query.toString());
                    onRefreshScreen();
                    // Returning false leaves the SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.d(TAG, "===========New text:" + newText);
                    // Clearing the text acts like submitting an empty query: the saved query
                    // becomes null and the list refreshes. Typing non-empty text does not search.
                    if (TextUtils.isEmpty(newText)) {
                        setProgressStatus(false);
                        NetworkRepository.disableSearch(TAG_REQUEST);
                        PersistenceManager.getInstance().saveSearchQuery(null);
                        onRefreshScreen();
                        return false;
                    } else {
                        // Returning true marks the change as handled, so nothing is sent until
                        // submit.
                        return true;
                    }
                }
            });

            String query = PersistenceManager.getInstance().getSearchQuery();
            // Shows the saved query without submitting it, so restoring the text starts no search.
            searchView.setQuery(query, false);
        }

        MenuItem itemMenuAll = menu.findItem(R.id.action_all);
        if (itemMenuAll != null) {
            itemMenuAll.setVisible(false);
        }
    }

    void setToolbarName() {
        if (textViewTitle == null) return;
        textViewTitle.setText(nodeImage != null ? nodeImage.getName() : "");
    }

    @Override
    public void onResume() {
        super.onResume();
        setProgressStatus(false);
        ActivityUtils.hideKeyboard(searchView);
        // Loads only when the list is null or empty, so coming back from a detail screen keeps the
        // rows already shown.
        if ((recyclerAdapter.getNodeImageList() == null) || (recyclerAdapter.getNodeImageList().size() == 0)) {
            initUi();
        }
    }

    void setupStylesViewModel() {
        // Scoped to this fragment, so the same view model is returned while the fragment lives.
        // The early return stops the two observers below from being added again.
        if (httpSearchStyleResponseViewModel == null) {
            httpSearchStyleResponseViewModel = new ViewModelProvider(this).get(ViewModelSeason.class);
        } else {
            return;
        }


        final Observer<C8ResponseData> httpOkObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData data) {

                Log.d(TAG, "======Season LiveData ok");
                onSearchStylesSuccess(data.c8Response);
            }
        };

        // Observing with the fragment as owner delivers results only while it is active and
        // removes the observers when it is destroyed.
        httpSearchStyleResponseViewModel.getHttpLiveData().observe(this, httpOkObserver);

        final Observer<C8ResponseData> searchFailedObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData data) {
                Log.d(TAG, "======Season LiveData failed");
                onSearchStylesFailed(data.c8Response);
            }
        };

        httpSearchStyleResponseViewModel.getHttpLiveDataError().observe(this, searchFailedObserver);
    }


    /**
     * Method is called when HTTP responded with success
     *
     * @param response the server response holding the found styles
     */
    protected void onSearchStylesSuccess(C8Response response) {
        Log.d(TAG, "Search success");
        ActivityUtils.hideKeyboard(searchView);
        try {
            // parseSearch returns null when the server reports failure, and then the list is left
            // unchanged.
            Map<String, IC8NodeImage> nodes = parseSearch(response);

            if (nodes != null) {
                Set<String> urls = nodes.keySet();
                Iterator<String> iterator = urls.iterator();
                // The map keeps server order, so feedsList lists styles in the order the results
                // arrived.
                feedsList = new ArrayList<>();
                IC8NodeImage nodeImage = null;
                String strUrl = null;
                while (iterator.hasNext()) {
                    strUrl = iterator.next();
                    nodeImage = nodes.get(strUrl);
                    feedsList.add(nodeImage);
                }
                recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
                updateVisible();
                // With no visible row yet, the label shows the total count. For totalCount 42, it
                // shows the record string formatted with 42.
                if (firstVisible == -1) {
                    if (recyclerAdapter.getNodeImage(0) != null) {
                        int startPosition = recyclerAdapter.getNodeImage(0).getPos();
                        searchText.setText(App.getApplication().getString(R.string.tab_style_record_simpple, totalCount));
                    }
                    FirebaseAnalyticsUtils.logMessage(TAG, App.getApplication().getC8user(), "Information", App.getApplication().getString(R.string.tab_style_record_simpple, totalCount));
                } else {
                    showCurrentRow();
                }
                // Even on this return the finally block runs, so the progress indicator is cleared
                // on every path, including a JSONException.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            setProgressStatus(false);
        }
    }

    protected void onSearchStylesFailed(C8Response response) {
        setProgressStatus(false);
        ActivityUtils.hideKeyboard(searchView);
        // Falls back to the library's generic unknown-error text when the response has no message.
        String errorString = response.getErrorString() != null ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        App.getApplication().showError(errorString);
    }

    /**
     * Launch search query. Without paging arguments the search restarts from the first record,
     * a positive first argument requests the next page, otherwise the previous one.
     *
     * @return true if a request was sent
     */
    boolean searchStyles(CharSequence query, int... more) {
        ActivityUtils.hideKeyboard(searchView);
        int startRecord = 0;
        int endRecord = 0;

        // Paging example: with bounds [1,50] and totalCount 50, a forward request stops at the
        // second check. A backward request with bounds starting at 1 sends nothing.
        if (more != null && more.length > 0) {
            if (more[0] > 0) {
                startRecord = recyclerAdapter.getNextStart();
                endRecord = recyclerAdapter.getNextEnd();

                // A forward page is refused when the previous response reported no more results.
                if (!hasMoreResults) {
                    return false;
                }

                int[] visibleRange = recyclerAdapter.getBounds();

                if (visibleRange[1] >= totalCount) {
                    return false;
                }

            } else {
                startRecord = recyclerAdapter.getPrevStart();
                endRecord = recyclerAdapter.getPrevEnd();
                int[] visibleRange = recyclerAdapter.getBounds();
                if (visibleRange[0] <= 1) {
                    return false;
                }
            }
        } else {
            // A fresh search resets list state. A pending search_line is used once as the first
            // record and then cleared to -1, otherwise the search starts at record 1.
            reset();
            if (search_line >= 1) {
                startRecord = search_line;
                search_line = -1;
            } else {
                startRecord = 1;
            }
            endRecord = getEndRecord(startRecord);
        }

        NetworkRepositorySearchStylesStructured searchLink = new NetworkRepositorySearchStylesStructured();
        // Connects this request to the view model's LiveData, so the observers registered in
        // setupStylesViewModel receive its success or error.
        searchLink.setC8ResponseLiveData(httpSearchStyleResponseViewModel.getHttpLiveData());
        searchLink.setResponseErrorMutableLiveData(httpSearchStyleResponseViewModel.getHttpLiveDataError());

        // Clears the count label and shows progress. Progress is hidden again in
        // onSearchStylesSuccess or onSearchStylesFailed.
        showEmpty();
        setProgressStatus(true);
        ActivityUtils.hideKeyboard(searchView);
        searchLink.searchStylesFromToStructured(selectedNode, isActiveOnly(), isFavOnly(), startRecord, endRecord, TAG_REQUEST);
        return true;
    }

    Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {
        Map<String, IC8NodeImage> nodesMap = null;
        JSONObject jsonObject = response.getJsonObject();

        // A missing JSON body or a failed flag shows a toast and returns null, which makes the
        // caller skip the list update.
        if (jsonObject == null || !response.isSuccessed()) {
            String msg = response.getErrorString() != null ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return null;
        }


        totalCount = jsonObject.optInt("TotalCount");

        hasMoreResults = jsonObject.optBoolean("HasMoreResults");

        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);

        // No matches gives an empty map, and the adapter then receives an empty list.
        if (totalCount == 0) {
            return new LinkedHashMap<>(0);
        }

        // When NODES is not an object, its string value, if present, becomes the error text.
        // Otherwise a no-records message built with startRecord is shown.
        JSONObject node = jsonObject.optJSONObject("NODES");
        if (node == null) {
            String error = jsonObject.optString("NODES");
            String msg = App.getApplication().getString(R.string.nav_error_no_records_found, startRecord);
            if ((error != null) && !error.isEmpty()) {
                msg = App.getApplication().getString(R.string.nav_error_failed_get_nodes, error);
            }
            Toast.makeText(App.getApplication(), msg, Toast.LENGTH_LONG).show();

            Log.e(TAG, msg);
            return new LinkedHashMap<>(0);
        }

        JSONArray array = node.optJSONArray("Node");

        Map<String, JSONObject> nodesJsonObjectsMap;
        Map<String, IC8Node> nodesImageObjectsMap;
        if (array != null) {
            // These two maps are keyed by the $URL of each tree node. A repeated URL replaces the
            // earlier entry but keeps its first position.
            nodesJsonObjectsMap = new LinkedHashMap<>(array.length());
            nodesImageObjectsMap = new LinkedHashMap<>(array.length());
        } else {
            nodesJsonObjectsMap = new LinkedHashMap<>(0);
            nodesImageObjectsMap = new LinkedHashMap<>(0);
        }

        JSONObject nodeItem;
        //create tree system
        NodeFactory nodeFactory = NodeFactory.getInstance();

        IC8Node nodeImageObject;
        for (int i = 0; array != null && i < array.length(); i++) {
            nodeItem = array.getJSONObject(i);
            String url = nodeItem.optString("$URL");
            nodesJsonObjectsMap.put(url, nodeItem);

            nodeImageObject = nodeFactory.generateNode(nodeItem);
            nodesImageObjectsMap.put(url, nodeImageObject);
        }

        String parentUrl;
        IC8Node parentNode;
        // Links each node to its parent only when the parent arrived in the same response. Nodes
        // whose parent is absent stay unattached.
        for (IC8Node item : nodesImageObjectsMap.values()) {
            parentUrl = item.getParent();
            if (!TextUtils.isEmpty(parentUrl)) {
                parentNode = nodesImageObjectsMap.get(parentUrl);
                if (parentNode != null)
                    parentNode.getAllChild().put(item.getUrl(), item);
            }
        }

        // Unlike the opt calls above, these getters throw JSONException when ResultNode is
        // missing, and the caller catches that.
        JSONArray resultArray = jsonObject.getJSONObject("NODES").getJSONArray("ResultNode");

        Log.d(TAG, "NUMBER OF RETURNED RESULT NODES:" + resultArray.length());

        nodesMap = new LinkedHashMap<>(resultArray.length());
        int i = 0;
        JSONObject nodeJson;
        IC8NodeImage nodeImage;
        // Offset of the first requested record, taken from the request's user data. It turns the
        // result index into an absolute position.
        int pos = ((UIParams) response.getUserData()).from;

        Map<String, IC8NodeImage> seasons = App.getApplication().getMapSeasons();

        for (i = 0, nodeJson = null; i < resultArray.length(); i++) {
            nodeJson = resultArray.getJSONObject(i);
            // Built from the result JSON and the URL-keyed tree JSON, with the user's favorites
            // supplied, presumably so favorite state can be set here.
            nodeImage = C8NodeImage.generate(nodeJson, nodesJsonObjectsMap, App.getApplication().getC8user().getFavorites());

            String parentSeasonUrl = nodeJson.optString("ParentSeason");
            // The season is looked up by its URL in the application's season map. An unknown URL
            // gives a null season node.
            if ((parentSeasonUrl != null) && (seasons != null)) {
                nodeImage.setSeasonNode(seasons.get(parentSeasonUrl));
            }
            // Example: from 51 and index 0 give position 51, and index 9 gives 60.
            nodeImage.setPos(i + pos);
            // Results are keyed by URL, so a repeated URL keeps only the last image, in the first
            // image's slot.
            nodesMap.put(nodeImage.getUrl(), nodeImage);

            ActivityUtils.addChildsByRef(nodeImage, "Style", "ProductSizes", nodesImageObjectsMap);
        }

        Set<String> urls = nodesImageObjectsMap.keySet();
        Iterator<String> iterator = urls.iterator();

        String strUrl = null;
        // Runs after every result exists, so each tree node can reach the results in nodesMap
        // through its StyleType reference.
        while (iterator.hasNext()) {
            strUrl = iterator.next();
            nodeImageObject = nodesImageObjectsMap.get(strUrl);
            ActivityUtils.addChildByRef(nodeImageObject, "StyleType", nodesMap, "ProductType");
        }

        return nodesMap;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        isChanged = false;
        // Re-reads the saved filter and the shared changed flag that the filter screen is expected
        // to set.
        selectedNode = handleFilters();
        if (isChanged) {
            // The season is taken from fragment data again, replacing the one handleFilters took
            // from filter level 0.
            nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.nodeimage.season");
            setToolbarName();
            // The flag is cleared on both branches, so a later return without changes is not
            // treated as a new filter.
            App.getApplication().addFragmentData("com.melritia.libuic8.key.filter.changed", false);
            ActivityUtils.hideKeyboard(searchView);
            onRefreshScreen();
        } else {
            Log.d(TAG, "Filter doesn't changed");
            App.getApplication().addFragmentData("com.melritia.libuic8.key.filter.changed", false);
        }
    }

    public void enableSearch(boolean enabled) {
        Menu menu = this.getMenu();
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // The search item is shown whatever value is passed. Only when disabled are this tag's
            // pending requests cancelled.
            searchItem.setVisible(true);
        }

        if (!enabled) {
            NetworkRepository.disableSearch(TAG_REQUEST);
        }
    }

    @Override
    public void onTabChanged(int tab) {
        // Selecting this tab loads or refreshes the list. Leaving it cancels its pending requests.
        if (tab == getPosition()) {
            initUi();
        } else {
            Log.d(TAG, "Search de-activated");
            enableSearch(false);
        }
    }

    void initUi() {
        Log.d(TAG, "Search activated");
        threshold = ActivityUtils.getThreshold();
        updateToolbar();
        if (recyclerAdapter == null) {
            Log.d(TAG, "RecycleAdapter is null");
            return;
        }

        // A null list means nothing has been loaded yet, so a search starts with the saved query.
        // Otherwise only favorite marks are updated, and the list is redrawn when any changed.
        if (recyclerAdapter.getNodeImageList() == null) {
            String query = PersistenceManager.getInstance().getSearchQuery();
            searchStyles(query);
        } else {
            if (ActivityUtils.updateFavoriteStatus(recyclerAdapter.getNodeImageList())) {
                recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void updateToolbar() {
        IFragmentTab iActivity = getTabActivity();
        if (iActivity == null) return;
        Toolbar toolbar = iActivity.getToolbar();
        if (toolbar == null) return;
        if (mTitle != null) {
            toolbar.setTitle(mTitle);
        }
    }

    @Override
    void queryData(int... more) {
        String query = PersistenceManager.getInstance().getSearchQuery();
        searchStyles(query, more);
    }

    @Override
    void showCurrentRow() {
        searchText.setText(App.getApplication().getString(R.string.tab_style_record_simpple, totalCount));
    }

    void showEmpty() {
        searchText.setText(R.string.empty);
    }

    IC8NodeImage[] getCurSelectedFilter() {
        IC8NodeImage[] ret = null;
        IC8NodeImage seasonNode = null;
        // Looks up the current season by URL among the application's seasons. With duplicate URLs,
        // the last match wins.
        IC8NodeImage[] values = App.getApplication().getMapSeasons().values().toArray(new IC8NodeImage[]{});
        for (IC8NodeImage value : values) {
            if (value.getUrl().equals(nodeImage.getUrl())) {
                seasonNode = value;
            }
        }

        // When no season matches, all four entries stay null. handleFilters then skips its level
        // loop, and selectedNode stays null.
        ret = new IC8NodeImage[4];

        if (values != null && seasonNode != null) {
            ret[0] = seasonNode;
            ret[1] = ActivityUtils.getEmptyNodeImage();
            ret[2] = ActivityUtils.getEmptyNodeImage();
            ret[3] = ActivityUtils.getEmptyNodeImage();
        }

        return ret;
    }

    IC8NodeImage handleFilters() {
        IC8NodeImage selectedNode = null;
        try {
            // Anything thrown while reading the saved filter or the flag clears the saved filter,
            // so the code below rebuilds it from the current season.
            selectedNodes = ActivityUtils.getLastSelectedStyleFilterNodes("com.melritia.libuic8.key.filter");
            Boolean changed = (Boolean) App.getApplication().getFragmentData("com.melritia.libuic8.key.filter.changed");
            isChanged = (changed != null) ? changed : false;
            Log.i(TAG, " IsChanged:" + isChanged);
        } catch (Throwable e) {
            Log.e(TAG, "Serialization changed", e);
            ActivityUtils.saveLastSelectedStyleFilterNodes(null, "com.melritia.libuic8.key.filter");
            selectedNodes = null;
        }

        // No saved filter counts as a change, so onActivityResult refreshes the list.
        if (selectedNodes == null) {
            selectedNodes = getCurSelectedFilter();
            isChanged = true;
        }

        recyclerAdapter.setSelectedNodes(selectedNodes);

        // The filter is saved back even when unchanged, so a rebuilt filter persists for the next
        // read.
        ActivityUtils.saveLastSelectedStyleFilterNodes(selectedNodes, "com.melritia.libuic8.key.filter");

        // Walks the levels from the season downward and stops at the first null or ALL entry. For
        // [season, brand, ALL, ALL], nodeImage becomes the season and the result is the brand.
        if ((selectedNodes != null) && (selectedNodes.length > 0) && (selectedNodes[0] != null)) {
            for (int i = 0; i < selectedNodes.length; i++) {
                IC8NodeImage nodeHierarchyItem = selectedNodes[i];
                if (nodeHierarchyItem == null) break;
                // the first hierarchy level is the season
                if (i == 0) {
                    nodeImage = nodeHierarchyItem;
                }
                if (!nodeHierarchyItem.getName().equals(ActivityUtils.ALL())) {
                    selectedNode = nodeHierarchyItem;
                } else {
                    break;
                }
            }
        }

        if (selectedNode != null) {
            Log.i(TAG, "======Selected filter node:" + selectedNode.getName() + " Type:" + selectedNode.getType());
        } else {
            Log.e(TAG, "!!!!!!!!!!!Selected filter node null!!!!!!");
        }

        return selectedNode;
    }

    @Override
    public boolean isFavOnly() {
        return isFavOnly;
    }

    @Override
    public boolean isActiveOnly() {
        return isActiveOnly;
    }

    /**
     * Stops the swipe-refresh indicator. Any exception thrown by mRefresh is printed rather than
     * passed on.
     */
    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            try {
                mRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
