/*
 * Shows a checkable, paged list of image nodes fetched from the web service, plus a list of
 * subfolders that each open a nested instance of this same fragment. onCreateView reads the
 * arguments: limit path, base query XML, per-filter XML, extra request pairs and filter names.
 * onCreateOptionsMenu then restores the persisted filter into the spinner and search view and
 * starts both the first item query and the folder lookup. Item results pass from queryItems
 * through listenerItems and parseItems into the inherited grid adapter. Folder results pass from
 * findSystemFolders through listenerItemsFolders and parseItemsFolders to fillFolders. Save hands
 * the checked images to the host activity.
 */
package com.melritia.captureit.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.ISelectedNodes;
import com.melritia.captureit.activity.IToolbarSecond;
import com.melritia.captureit.activity.ImageSelectActivity;
import com.melritia.captureit.activity.RecycleAdapterTabMenu;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient.Pair;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentImageItem extends TabFragmentListGrid {

    /**
     * Argument keys are namespaced by the class name, so KEY_XML becomes the class name followed
     * by ".xml". This keeps them from clashing with other bundle keys.
     */
    private static final String KEY_PREFIX = FragmentImageItem.class.getName() + ".";
    public static final String KEY_LIMIT_PATH = KEY_PREFIX + "limit_path";
    public static final String KEY_XML = KEY_PREFIX + "xml";
    public static final String KEY_XML_QUERY = KEY_PREFIX + "xml_query";
    public static final String KEY_PARAMS = KEY_PREFIX + "params";
    public static final String KEY_FILTER_MENU_NAMES = KEY_PREFIX + "filter_menu_names";
    public static final String KEY_FILTER_QUERY_NAMES = KEY_PREFIX + "filter_query_names";
    public static final String KEY_SYSTEM_FOLDER_NODE = KEY_PREFIX + "system_folder_node";
    public static final String KEY_XML_QUERY_NAME = KEY_PREFIX + "xml_query_name";
    public static final String KEY_XML_QUERY_TAGS = KEY_PREFIX + "xml_query_tags";
    public static final String KEY_XML_QUERY_FILE = KEY_PREFIX  + "xml_query_folder";


    private static final String TAG = "FragmentImageItem";

    String title;
    String[] limitPath;
    String xml = null;
    String xmlQuery = null;
    String xmlQueryName = null;
    String xmlQueryTags = null;
    String xmlQueryFile = null;

    /**
     * Indexed by curFilter, so it lines up with filterQueryNames and the spinner entries. Slot 0
     * stays null because filter 0 means no filter.
     */
    String[] xmlQueryArray = null;


    Pair[] pairs;
    String[] filterQueryNames;
    String[] filterMenuNames;
    /**
     * Index of the active filter. 0 is the unfiltered entry, which is "Reset Search" in the
     * bundles built by fillFolders.
     */
    int curFilter = 0;
    String filterName;
    String filterValue;
    IC8NodeImage[] selectedNodes;
    IC8Node[] systemFolders;
    Menu menu;

    IC8NodeImage nodeImage;

    SearchView searchViewField;
    Toolbar toolbarSecond;

    /**
     * Tab changes need no action here, because the content depends only on the arguments and the
     * current filter.
     */
    @Override
    public void onTabChanged(int index) {

    }

    RecyclerView recyclerViewList;
    RecycleAdapterTabMenu recycleAdapterList;

    /**
     * Insertion order sets the order of the subfolder list. Keys are folder names, so a second
     * folder with the same name replaces the first entry.
     */
    Map<String, FragmentTabFragmentKlassBundle> _mapFragmentBase = new LinkedHashMap<>(20);

    boolean isChanged = true;

    /**
     * Receives item search results. parseItems reads the requested range from the UIParams
     * attached as user data in queryItems.
     */
    ICustomCallbackSelectors listenerItems = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search success");
            isChanged = false;
            // The finally block hides progress on every path, including the early return after a
            // successful fill.
            try {
                Map<String, IC8NodeImage> map = parseItems(response);
                if (map != null) {
                    // The map is already in server order with duplicate URLs collapsed, so its
                    // values become the new page for the adapter.
                    feedsList = new ArrayList<>();
                    for (String key : map.keySet()) {
                        feedsList.add(map.get(key));
                    }
                    recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
                    if (firstVisible == -1 && recyclerAdapter.getNodeImage(0) != null) {
                        recyclerAdapter.getNodeImage(0).getPos();
                    }
                    showCurrentRow();
                    return;
                }
                // A null map means parseItems rejected the response, for example on a failed
                // status or a missing NODES object, so an empty-result text is shown.
                showResponseError(App.getApplication().getString(R.string.svg_img_empty));
            } catch (JSONException e) {
                e.printStackTrace();
                showResponseError(App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN));
            }
            finally {
                setProgressStatus(false);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response error) {
            // Progress is hidden before the default failure handling runs. The shown text is
            // svg_img_error followed by the server message, or by a generic unknown-error string
            // when the response has none.
            setProgressStatus(false);
            super.requestDidFailWithError(error);
            String errString = null;
            if (error.getErrorString() != null) {
                errString = error.getErrorString();
            }
            else {
                errString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            showResponseError(App.getApplication().getString(R.string.svg_img_error) + errString);
        }
    };

    /**
     * Builds a list entry that opens the given fragment with initialBundle. The title is chained
     * onto the current one, so a folder "Images" under the title "Root" is shown as
     * "Root->Images". initialBundle is modified in place.
     */
    void addMenuItem(String searchName, Class<? extends TabFragment> fragment, Bundle initialBundle) {
        if (title == null) {
            initialBundle.putString("com.melritia.captureit.bundle.title", searchName);
        }
        else {
            initialBundle.putString("com.melritia.captureit.bundle.title", title + "->" + searchName);
        }
        _mapFragmentBase.put(searchName, new FragmentTabFragmentKlassBundle(initialBundle, fragment));
    }


    /**
     * Only a title id is set. With no xml or filter arguments, queryItems finds no XML and shows
     * the enter-filter message instead of querying.
     */
    public static FragmentImageItem newInstance() {
        FragmentImageItem fragment = new FragmentImageItem();
        Bundle bundle = new Bundle();
        bundle.putString("com.melritia.captureit.bundle.title_id", App.getApplication().getString(R.string.svg_img_item));
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Needs both filterMenuNames and the inflated menu, so it runs from onCreateOptionsMenu. It
     * restores the filter whose query name matches the persisted one. When nothing matches,
     * curFilter keeps its current value.
     */
    void setupSpinner() {

        if (filterMenuNames == null) {
            Log.e(TAG, "No filter names");
            return;
        }

        if (menu == null) return;

        AppCompatSpinner spinner = (AppCompatSpinner) menu.findItem(R.id.action_filter_image).getActionView();
        spinner.setPrompt(App.getApplication().getString(R.string.svg_img_selections));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (int i = 0; i < filterMenuNames.length; i++) {
            adapter.add(filterMenuNames[i]);
        }
        spinner.setAdapter(adapter);

        String oldFilter = PersistenceManager.getInstance().getSearchImageNameQuery();

        for (int i = 0; i < filterQueryNames.length; i++) {
            if (filterQueryNames[i].equals(oldFilter)) {
                curFilter = i;
                filterName = filterQueryNames[curFilter];
                break;
            }
        }

        spinner.setSelection(curFilter);

        // Each selection goes through onSearch, which queries right away only for the unfiltered
        // entry.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSearch(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Clicks from the second toolbar are routed here too, so every action is logged to analytics
     * by its resource entry name before it is dispatched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        String itemName = getResources().getResourceEntryName(id);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), itemName);

        if (id == R.id.action_svg_image_save) {
            Log.i(TAG, "Chosen save");
            onSaveSelectedImages();
            return true;
        } else if (id == R.id.action_svg_image_cancel) {
            Log.i(TAG, "Chosen cancel");
            onCancel();
            return true;
        }
        else if (id == R.id.action_svg_image_refresh) {
            onRefreshScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Position 0 clears the value and the search text, persists the reset, and then queries
     * everything. That query comes from this method, because searchImages returns early for filter
     * 0. Any other position only records the filter name, and the query waits for the user to
     * submit text.
     */
    void onSearch(int filterNmb) {
        curFilter = filterNmb;
        filterName = filterQueryNames[curFilter];
        if (curFilter == 0) {
            filterValue = null;
            searchViewField.setQuery(null, false);
            searchImages(filterValue);
            queryItems();
        }
        else {
            String name = filterQueryNames[curFilter];
            filterName = name;
        }
    }

    /**
     * Persists the filter name and value, so setupSpinner and setupToolbarSearch can restore them
     * when the menu is next created.
     */
    void searchImages(String search) {

        filterName = filterQueryNames[curFilter];
        filterValue = search;
        PersistenceManager.getInstance().saveSearchImageNameQuery(filterName);
        PersistenceManager.getInstance().saveSearchImageValueQuery(filterValue);
        if (curFilter == 0) {
            return;
        }
        queryItems();
    }


    /**
     * Selected images are the ones whose favorite flag is set by the checker mode enabled in
     * onCreateView. Nothing is sent when none are checked or when the host does not implement
     * ISelectedNodes.
     */
    void onSaveSelectedImages() {

        List<IC8NodeImage> list = recyclerAdapter.getNodeImageList();
        if (list == null) return;

        ArrayList<IC8NodeImage> selected = new ArrayList<IC8NodeImage>(10);
        for (IC8NodeImage img : list) {
            if (img.isFavorite() ) {
                selected.add(img);
            }

        }
        if (selected.size() > 0 ) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ISelectedNodes) {
                ((ISelectedNodes) activity).onSelectedNodes(selected);
            }
        }


    }

    void onCancel() {
        getActivity().onBackPressed();
    }

    /**
     * The node image is taken from application-level fragment data before the parent restores its
     * own state from the bundle.
     */
    @Override
    void restoreFromBundle(Bundle s) {

        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");

        super.restoreFromBundle(s);
    }


    public FragmentImageItem() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_image_item, container, false);

        // Arguments must be read before restoreFromBundle and setupGrid, because later steps use
        // the title, the filters and the query XML.
        Bundle bundle = getArguments();
        if (bundle != null) {
            limitPath = bundle.getStringArray(KEY_LIMIT_PATH);
            xml = bundle.getString(KEY_XML);
            xmlQuery = bundle.getString(KEY_XML_QUERY);
            xmlQueryName = bundle.getString(KEY_XML_QUERY_NAME);
            xmlQueryTags = bundle.getString(KEY_XML_QUERY_TAGS);
            xmlQueryFile = bundle.getString(KEY_XML_QUERY_FILE);
            // Positions 1 to 3 match filterQueryNames positions, so each filter can have its own
            // XML. A null entry falls back to xmlQuery.
            xmlQueryArray = new String[]{null, xmlQueryName, xmlQueryTags, xmlQueryFile};

            pairs = (Pair[]) bundle.getSerializable(KEY_PARAMS);
            title = bundle.getString("com.melritia.captureit.bundle.title");
            filterMenuNames = bundle.getStringArray(KEY_FILTER_MENU_NAMES);
            filterQueryNames = bundle.getStringArray(KEY_FILTER_QUERY_NAMES);

            systemNode = (IC8Node) bundle.getSerializable(KEY_SYSTEM_FOLDER_NODE);
        }

        threshold = ActivityUtils.getThreshold();
        restoreFromBundle(savedInstanceState);
        setupGrid(view);
        recyclerAdapter.setActivityKlass(ImageSelectActivity.class);
        recyclerAdapter.setIsChecker(true);

        TextView textViewFolderTitle = view.findViewById(R.id.folder_title);
        textViewFolderTitle.setText(ActivityUtils.getNonEmptyName(title));
        FragmentActivity activity = getActivity();
        toolbarSecond = null;
        // The second toolbar exists only when the host implements IToolbarSecond and returns one.
        // When present, it gets its own menu, and its clicks reuse onOptionsItemSelected.
        if (activity instanceof IToolbarSecond) toolbarSecond = ((IToolbarSecond)activity).getToolbarSecond();

        if (toolbarSecond != null) {
            toolbarSecond.setVisibility(View.VISIBLE);
            toolbarSecond.inflateMenu(R.menu.menu_image_item_second);
            toolbarSecond.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return onOptionsItemSelected(menuItem);
                }
            });
        }
        onMyViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // Runs last because it needs the inflated view to find the folder list.
        onCreateListView(view);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_image_item, menu);
        setupSpinner();
        setupToolbarSearch();
        queryItems();
        findSystemFolders();

    }

    /**
     * With no direction, the list is reset and a fresh range is loaded from the start, or from
     * search_line once. A positive direction loads the next page, and a negative one loads the
     * previous page. The inherited loading flag stops a new request while one is in flight.
     */
    void queryItems(int ... directions) {
        if (loading) return;

        int start_record = 1;


        int end_record = -1;

        if (directions != null && directions.length > 0) {
            if (directions[0] > 0) {
                start_record = recyclerAdapter.getNextStart();
                end_record = recyclerAdapter.getNextEnd();
                // The next page is skipped only when the server reports no more results and the
                // adapter's upper bound has reached totalCount.
                if (!hasMoreResults && recyclerAdapter.getBounds()[1] >= totalCount) {
                    setProgressStatus(false);
                    return;   // No more data available
                }
            } else {
                start_record = recyclerAdapter.getPrevStart();
                end_record = recyclerAdapter.getPrevEnd();
                if (recyclerAdapter.getBounds()[0] <= 1) {
                    setProgressStatus(false);
                    return;   // beginning of list, no more needed
                }
            }
        } else {
            reset();
            // search_line is used once and then cleared to -1, so later refreshes start again at
            // record 1.
            if (search_line >= 1) {
                start_record = search_line;
                search_line = -1;
            }

            end_record = getEndRecord(start_record);
        }

        Log.d(TAG, "FROM:" + start_record + " TO:" + end_record);

        UIParams uiParams = new UIParams(start_record, end_record);

        // The range is attached to the listener so parseItems can number the returned nodes from
        // its start.
        listenerItems.setUserData(uiParams);

        Pair startRec = new Pair("Qry.Limit.Begin", "" + start_record);
        Pair endRec = new Pair("Qry.Limit.End","" + end_record);
        Pair fmt = new Pair("Fmt.Complete", "Ref");
        int len = pairs != null? pairs.length : 0;

        // The format and range pairs come first, followed by the caller's pairs. With two argument
        // pairs the array holds 5 entries.
        Pair[] copyPairs = new Pair[len+3];
        copyPairs[0] = fmt;
        copyPairs[1] = startRec;
        copyPairs[2] = endRec;
        int cnt = 3;
        for (int i=0; i < len; i++) {
            copyPairs[cnt++] = pairs[i];
        }

        String finalXml = xml;

        // A filter applies only when both name and value are set and neither is the "Reset
        // Search" marker. Otherwise the plain xml is sent.
        if (filterName != null && filterValue != null && !filterName.equals("Reset Search") && !filterValue.equals("Reset Search")) {
            // Per-filter XML wins. When it is null, the shared xmlQuery template is used.
            String tempXml =  xmlQueryArray[curFilter];
            if (tempXml != null) {
                finalXml = C8Constants.getSearchXml(tempXml, filterName, filterValue, null);
            } else  if (xmlQuery != null) {
                finalXml = C8Constants.getSearchXml(xmlQuery, filterName, filterValue, null);
            }
        }
        // No base xml and no usable filter XML means there is nothing to search, so the user is
        // asked to enter a filter.
        if (finalXml == null) {
            showMessage(R.string.svg_img_select_msg_enter_filter);
            return;
        }

        Log.d(TAG, "-----------Current Filter Nmb:"+curFilter + "   XML:" + finalXml);
        setProgressStatus(true);
        C8WebService.getInstance().searchNodeByUrl(TAG_REQUEST, App.getApplication().getC8user(),
                limitPath, finalXml, null, null, listenerItems, copyPairs);

    }

    /**
     * Returns nodes keyed by URL in server order, or null on a failed response or a missing NODES
     * object. Only the failed-response case shows a toast here. It also updates the inherited
     * hasMoreResults and totalCount fields used by paging.
     */
    Map<String, IC8NodeImage> parseItems(C8Response response) throws JSONException {
        JSONObject obj = response.getJsonObject();

        if (obj == null || !response.isSuccessed()) {
            String errString = null;
            if (response.getErrorString() != null) {
                errString = response.getErrorString();
            }
            else {
                errString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), errString, Toast.LENGTH_LONG).show();
            Log.e(TAG, errString);
            return null;
        }

        hasMoreResults = obj.optBoolean("HasMoreResults");
        // A missing TotalCount is stored as Integer.MAX_VALUE, meaning unknown. The loop below
        // replaces it with the last returned position.
        totalCount = obj.optInt("TotalCount", Integer.MAX_VALUE);
        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);
        JSONObject nodes = obj.optJSONObject("NODES");

        if (nodes == null) {
            String testNodes = obj.optString("NODES");
            String errString = App.getApplication().getString(R.string.nav_error_no_records_found);
            if (testNodes != null && !testNodes.isEmpty()) {
                errString = App.getApplication().getString(R.string.nav_error_failed_get_nodes, testNodes);
            }
            Log.e(TAG, errString);
            return null;
        }

        JSONArray array = nodes.getJSONArray("ResultNode");
        int len = array.length();


        Map<String, IC8NodeImage> items = new LinkedHashMap<String, IC8NodeImage>(len);

        // Assumes the request was sent by queryItems, which always sets a UIParams as user data.
        UIParams uiParams = (UIParams) response.getUserData();

        int start = uiParams.from;
        int curRec = 0;

        // Assemble MAP of nodes returned by search
        for (int i = 0; i < len; i++) {
            JSONObject field = array.getJSONObject(i);
            C8NodeImage lib = new C8NodeImage(field);
            // Positions are absolute. With from = 21, the node at index 3 gets position 24.
            lib.setPos(curRec + start);
            // A repeated URL overwrites the earlier node but keeps its slot, so the map can hold
            // fewer entries than the array.
            items.put(lib.getUrl(), lib);

            // Last record from server
            if (i == len-1) {
                // With from = 21 and 10 results, the last position is 30. totalCount becomes 30 if
                // it was unknown or smaller, so paging stops at the data actually seen.
                if (totalCount == Integer.MAX_VALUE || totalCount < (start + curRec) ) {
                    totalCount = start + curRec;
                }
            }
            curRec++;
        }

        return items;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Fragment paused");
    }

    @Override
    public void onRefreshScreen() {
        queryItems();
    }

    @Override
    void onSwipeRefreshTriggered() {
        onRefreshScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Paging requests from the parent pass their direction straight through to queryItems.
     */
    @Override
    void queryData(int ...direction) {
        queryItems(direction);
    }



    /**
     * The search item is looked up in the second toolbar's menu when that toolbar exists, and
     * otherwise in the options menu.
     */
    void setupToolbarSearch() {

        if (menu== null) return;
        Menu mainMenu = menu;
        if (toolbarSecond != null) mainMenu = toolbarSecond.getMenu();
        MenuItem searchMenuItem = mainMenu.findItem(R.id.action_search);

        SearchManager searchManager =
                (SearchManager) App.getApplication().getSystemService(Context.SEARCH_SERVICE);

        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);

            SearchView searchView =
                    (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchViewField = searchView;
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setQueryHint(App.getApplication().getString(R.string.svg_img_filter_hint));
            // Do not iconify the widget; expand it by default
            searchView.setSubmitButtonEnabled(false);
            searchView.setIconified(false);

            AppCompatAutoCompleteTextView view = (AppCompatAutoCompleteTextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            view.setBackgroundResource(R.color.md_white_1000);
            view.setTextColor(App.getApplication().getResources().getColor(R.color.md_black_1000));
            searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.d(TAG, "===========Query clicked:" + query);
                    disableSearch();
                    searchImages(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // With filter 0, searchImages only persists the cleared value and does not
                    // query.
                    if (TextUtils.isEmpty(newText)){
                        disableSearch();
                        searchImages(null);
                        // Search has been cleared, so all items should be shown.
                        return false;
                    }
                    else {
                        return true;
                    }
                }
            });

            // A persisted search value is restored only for a real filter. The unfiltered entry
            // always starts with empty text.
            String oldSearch = PersistenceManager.getInstance().getSearchImageValueQuery();
            if (curFilter == 0) oldSearch = null;
            filterValue = oldSearch;
            searchView.setQuery(oldSearch, false);
            searchView.clearFocus();
        }

        enableSearch(true);
    }

    /**
     * Item and folder requests share TAG_REQUEST, so this also cancels a pending folder lookup.
     */
    public void disableSearch() {
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        setProgressStatus(false);
    }

    /**
     * Hiding the search item also cancels pending requests. The lookup needs menu to be set, so
     * before onCreateOptionsMenu only the cancelling part runs.
     */
    public void enableSearch(boolean enable) {
        Menu mainMenu = menu;
        if (mainMenu != null ) {
            if (toolbarSecond != null) mainMenu = toolbarSecond.getMenu();
            MenuItem searchItem = mainMenu.findItem(R.id.action_search);
            searchItem.setVisible(enable);
        }
        if (!enable) {
            disableSearch();
        }
    }

    /**
     * Needs the fragment view to exist, so it only works between onCreateView and view
     * destruction.
     */
    void showMessage(int text) {
        Snackbar.make(getView(), text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The folder whose child folders are listed below the images. It comes from
     * KEY_SYSTEM_FOLDER_NODE, and fillFolders sets it for each nested fragment.
     */
    IC8Node systemNode;

    /**
     * Lists the child folders of systemNode through the unmanaged file-system provider, with
     * subdirectory checking on. Results arrive in listenerItemsFolders.
     */
    void findSystemFolders() {
        if (systemNode == null) {
            Log.d(TAG, "No folders under that item");
            return;
        }
        setProgressStatus(true);
        String[] limitPath = new String[] {
                systemNode.getUrl() + "?Path=Child:Folders"
        };

        Pair fmt = new Pair("Fmt.Complete", "Ref");
        Pair protFile = new Pair("Prv.URL", "centric://_CS_FileSystemUnmanaged");
        Pair subDirs = new Pair("X-FileVaultUnmanaged.CheckSubdirs", "true");
        Pair[] pairs = new Pair[]{fmt, protFile, subDirs};

        C8WebService.getInstance().searchNodeByUrl(TAG_REQUEST, App.getApplication().getC8user(),
                limitPath, null, null, null, listenerItemsFolders, pairs);

    }

    /**
     * Builds one list entry per folder. Each entry opens a nested FragmentImageItem limited to
     * that folder's files, with the folder as its own system node, so its subfolders can be
     * browsed in turn.
     */
    void fillFolders() {
        if (systemFolders == null) return;

        for (IC8Node folder: systemFolders) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_SYSTEM_FOLDER_NODE, folder);
            // the folder's own limitPath and xml
            String[] limitPath = new String[] {
                folder.getUrl() + "?Path=Child:Files"
            };
            bundle.putStringArray(FragmentImageItem.KEY_LIMIT_PATH, limitPath);
            // The base query matches file names ending in jpg, gif, png or bmp. The filter query
            // adds an attribute condition with FILTERNAME and FILTERVALUE placeholders. queryItems
            // passes that template, together with the filter name and value, to
            // C8Constants.getSearchXml.
            String xml = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>   <OR>      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />   </OR></Query>",
                    true);
            bundle.putString(FragmentImageItem.KEY_XML, xml);
            String xmlQuery = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>   <OR>      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />   </OR><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/></Query>",
                    true);
            bundle.putString(FragmentImageItem.KEY_XML_QUERY, xmlQuery);

            String[] filterNames = {
                    getString(R.string.svg_img_filter_menu_no_filter),
                    getString(R.string.svg_img_filter_menu_file)
            };
            bundle.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, filterNames);

            // Query names match the menu names by position. Index 0 is the "Reset Search" marker,
            // which queryItems treats as no filter.
            String[] querynames = {
                    "Reset Search",
                    "Node Name"
            };
            bundle.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, querynames);

            Pair protFile = new Pair("Prv.URL", "centric://_CS_FileSystemUnmanaged");
            Pair subDirs = new Pair("X-FileVaultUnmanaged.CheckSubdirs", "true");
            // Fmt.Complete is left out here because queryItems adds it, along with the range
            // pairs, to every request.
            Pair[] pairs = new Pair[]{protFile, subDirs};
            bundle.putSerializable(FragmentImageItem.KEY_PARAMS, pairs);

            addMenuItem(folder.getName(), FragmentImageItem.class, bundle);
        }
        // A new adapter is built from the whole map on each call. Calling this again after the
        // folder response replaces the list without duplicating same-named folders.
        recycleAdapterList = new RecycleAdapterTabMenu(getActivityInterface(), _mapFragmentBase);

        recycleAdapterList.setClearBackStack(false);

        recyclerViewList.setAdapter(recycleAdapterList);

        recyclerViewList.setItemAnimator(new DefaultItemAnimator());


     }


    /**
     * The host activity must implement IStyleDetail, or this cast throws ClassCastException.
     */
    public IStyleDetail getActivityInterface() {
        return (IStyleDetail)getActivity();
    }

    /**
     * Receives the folder lookup. A null parse result clears systemFolders, and fillFolders then
     * returns early, so the current folder list stays as it is.
     */
    ICustomCallbackSelectors listenerItemsFolders = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search success");
            setProgressStatus(false);
            try {
                IC8Node[] systems = parseItemsFolders(response);
                systemFolders = systems;
                fillFolders();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                setProgressStatus(false);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response error) {
            setProgressStatus(false);
            super.requestDidFailWithError(error);
            String errString = null;
            if (error.getErrorString() != null) {
                errString = error.getErrorString();
            }
            else {
                errString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            showError(App.getApplication(), errString);
        }
    };

    /**
     * Turns every result node into an IC8Node through NodeFactory. It returns null on a failed
     * response or a missing NODES object.
     */
    IC8Node[] parseItemsFolders(C8Response response) throws JSONException {

        JSONObject obj = response.getJsonObject();

        if (obj == null || !response.isSuccessed()) {
            String errString = null;
            if (response.getErrorString() != null) {
                errString = response.getErrorString();
            }
            else {
                errString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), errString, Toast.LENGTH_LONG).show();
            Log.e(TAG, errString);
            return null;
        }

        // These locals only feed the log line, so the inherited paging fields stay untouched by
        // the folder lookup.
        boolean hasMoreResults = obj.optBoolean("HasMoreResults");
        int totalCount = obj.optInt("TotalCount", Integer.MAX_VALUE);
        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);
        JSONObject nodes = obj.optJSONObject("NODES");

        if (nodes == null) {
            String testNodes = obj.optString("NODES");
            String errString = App.getApplication().getString(R.string.nav_error_no_records_found);
            if (testNodes != null && !testNodes.isEmpty()) {
                errString = App.getApplication().getString(R.string.nav_error_failed_get_nodes, testNodes);
            }
            Log.e(TAG, errString);
            return null;
        }

        JSONArray array = nodes.getJSONArray("ResultNode");
        int len = array.length();
        IC8Node[] systems = new IC8Node[len];


        // Assemble array of nodes returned by search
        for (int i = 0; i < len; i++) {
            JSONObject field = array.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(field);
            systems[i] = node;
        }

        return systems;
    }

    /**
     * The initial folder list comes from the arguments under
     * FragmentSelectImageMenu.KEY_SYSTEM_FOLDERS. getArguments must be non-null here. The network
     * result from findSystemFolders can replace this list later.
     */
    public void onCreateListView(View view) {

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList = (RecyclerView) view.findViewById(R.id.recycler_view_list);
        recyclerViewList.setLayoutManager(mLayoutManager);

        Bundle bundle = getArguments();
        systemFolders = (IC8Node[]) bundle.getSerializable(FragmentSelectImageMenu.KEY_SYSTEM_FOLDERS);
        fillFolders();

    }

    /**
     * Errors are written into the inherited searchText view, not shown as a popup.
     */
    void showResponseError(String err) {
        searchText.setText(err);
    }

}
