/*
 * Fragment that shows seasons and, under each season, the styles found for the saved search text.
 * query() requests the collections, and the season LiveData observer passes the response to
 * parseSearch, which keeps seasons with at least one style and hangs category and collection nodes
 * under them. The season list then goes into the adapter and the app-wide map. doStructuredSearch
 * then sends one style request per season, with the async counter set to that count and
 * decremented by each success or error callback. Style responses are parsed under a lock and added
 * to the adapter under the season URL, or removed from it. The toolbar search view saves the query
 * and restarts this chain.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melritia.libcentric8.model.AttrMetaInfo;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8NodeImageWrapper;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IFragmentTab;
import com.melritia.libuic8.activity.RecycleAdapterStructuredStyle;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryCollections;
import com.melritia.libuic8.register.NetworkRepositorySearchSeasons;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSeason;
import com.melritia.libuic8.register.ViewModelStyleStructured;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment containing a list of styles in multiple level.<p/>
 */
public class FragmentStylesStructured extends TabFragment {

    public final static String TAG = "FStylesStructured";

    RecyclerView recyclerView;
    RecycleAdapterStructuredStyle recyclerAdapter;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    boolean isChanged = false;
    private Handler handler = new Handler();
    /**
     * Passed as the active-only flag of every season style request; it starts true, but
     * setupToolbar sets it to false once a menu exists.
     */
    boolean isActiveOnly = true;

    /**
     * Tag attached to every request this fragment sends and also given to the adapter;
     * disableSearch passes the same tag to the repository.
     */
    private final static String TAG_REQUEST = FragmentStylesStructured.class.getName();

    /**
     * Receives collection (season) responses; setupSeasonViewModel creates it only once.
     */
    ViewModelHttpResponse httpSearchSeasonResponseViewModel;

    /**
     * Receives per-season style responses; each one carries its season node in the user data.
     */
    ViewModelHttpResponse httpSearchStyleResponseViewModel;

    /**
     * Stores the application name as the title and 0 as the position in the arguments; onCreate
     * reads them back, defaulting to "Unknown" and 0.
     */
    static public FragmentStylesStructured newInstance() {
        FragmentStylesStructured fragment = new FragmentStylesStructured();
        Bundle args = new Bundle();
        args.putString("com.melritia.libuic8.bundle.title_id", App.getApplication().getApplicationName());
        args.putInt("com.melritia.libuic8.bundle.position", 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns the progress indicator off and passes this fragment's request tag to the repository;
     * it is called before each new query so that a fresh chain starts.
     */
    public void disableSearch() {
        setProgressStatus(false);
        NetworkRepository.disableSearch(TAG_REQUEST);
    }

    /**
     * Returns seasons keyed by URL in server order. Returns null when the response failed (after a
     * toast) or NODES is not an object. Missing Node or ResultNode arrays throw JSONException to
     * the caller.
     */
    LinkedHashMap<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {
        JSONObject json = response.getJsonObject();
        LinkedHashMap<String, IC8NodeImage> seasonMap;
        if (json != null && response.isSuccessed()) {
            // A non-object NODES, such as an empty string, means there is no season list; the
            // caller then shows the season-not-found error.
            if (json.optJSONObject("NODES") == null) { // Probably error: {"NODES":""} No Season?
                return null;
            }
            JSONArray arrayNode = json.getJSONObject("NODES").getJSONArray("Node");
            int arrayNodeLength = arrayNode.length();
            Map<String, JSONObject> allMap = new LinkedHashMap<>(arrayNodeLength);

            for (int i = 0; i < arrayNodeLength; i++) {
                JSONObject jsonObject = arrayNode.getJSONObject(i);
                allMap.put(jsonObject.optString("$URL"), jsonObject);
            }

            final JSONArray arrayResultNode = json.getJSONObject("NODES").getJSONArray("ResultNode");
            final int totalResultNode = arrayResultNode.length();
            // ResultNode entries are the seasons. A season whose style counter is 0 or less is
            // logged and left out, so it never gets a style request. A repeated URL replaces the
            // earlier value but keeps its first position.
            seasonMap = new LinkedHashMap<>(totalResultNode);
            Log.d(TAG, "====== Found " + totalResultNode + " Seasons");

            //First, identify all Seasons
            for (int i = 0; i < totalResultNode; i++) {
                final JSONObject jsonObject = arrayResultNode.getJSONObject(i);
                IC8NodeImage ic8NodeImage = new C8NodeImage(jsonObject);
                //skip Seasons without Styles
                if (ic8NodeImage.getCntStyleCounter() > 0) {
                    seasonMap.put(ic8NodeImage.getUrl(), ic8NodeImage);
                } else {
                    Log.i(TAG, "Ignoring Season: " + ic8NodeImage.getName() + ", which contains 0 Styles");
                }
            }

            // Holds every Node entry, such as categories and collections, keyed by $URL. The same
            // instances are linked below, so children attached to a category stay reachable once
            // that category is attached to its season.
            Map<String, IC8NodeImage> seasonStructure = new LinkedHashMap<>(totalResultNode);
            //Second, build the structure
            int allSize = arrayNode.length();
            Log.d(TAG, "=========Category1, Category2, Collection Length:" + allSize);

            for (int i = 0; i < allSize; i++) {
                JSONObject jsonObject = arrayNode.getJSONObject(i);
                IC8NodeImage iC8NodeImage = new C8NodeImage(jsonObject);
                seasonStructure.put(jsonObject.optString("$URL"), iC8NodeImage);
            }

            // Each node is attached to its parent, looked up first among the kept seasons and then
            // among the other nodes. For example, a collection whose parent is a category goes
            // under that category, and the category goes under its season, whatever the loop
            // order. A node whose parent is in neither map is only logged; this includes a child
            // of a season dropped for having no styles.
            for (String urlKey : seasonStructure.keySet()) {
                final IC8NodeImage iC8NodeImage = seasonStructure.get(urlKey);
                String parent = iC8NodeImage.getParent();
                //if at season list, we are ok
                IC8NodeImage just = seasonMap.get(parent);
                if (just != null) {
                    just.addHierarchyObject(iC8NodeImage);
                } else  {
                    //Needs to look at all nodes, like 'Categories'
                    IC8NodeImage o = seasonStructure.get(parent);
                    if (o != null) {
                        o.addHierarchyObject(iC8NodeImage);
                    } else {
                        Log.e(TAG, "Parent object not found for node:" + iC8NodeImage.toString());
                    }
                }
            }

        } else {
            // Failed or bodiless response: the server message, or a generic server error when
            // there is none, is toasted. Because null is returned, the caller also shows its own
            // season-not-found error.
            String messageError = response.getErrorString();
            if (messageError == null) {
                messageError = getString(R.string.server_error);
            }

            Toast.makeText(App.getApplication(), messageError, Toast.LENGTH_LONG).show();
            Log.e(TAG, messageError);
            return null;
        }
        return seasonMap;
    }

    /**
     * Restores the title and position from the arguments, then registers both view models here, so
     * their observers are bound to this fragment's lifecycle before any request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("com.melritia.libuic8.bundle.title_id", "Unknown");
            mPosition = bundle.getInt("com.melritia.libuic8.bundle.position", 0);
        }

        //it also observes live data
        setupSeasonViewModel();
        setupStyleViewModel();
    }

    /**
     * Both observers cast userData to C8NodeImageWrapper, the type searchSeasoneNode gives each
     * request, to learn the season. Each observer calls decAsyncCounter after handling its
     * response, balancing setAsyncCounter in doStructuredSearch.
     */
    void setupStyleViewModel() {
        httpSearchStyleResponseViewModel = new ViewModelProvider(this).get(ViewModelStyleStructured.class);
        httpSearchStyleResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8DataResponseData) {
                IC8NodeImage ic8NodeImage = ((C8NodeImageWrapper) c8DataResponseData.userData).nodeImage;
                Log.d(TAG, "======Style LiveData ok. Season: " + ic8NodeImage.getName());
                onStyleResponseSuccess(c8DataResponseData.c8Response, ic8NodeImage);
                decAsyncCounter();
            }
        });

        httpSearchStyleResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8DataResponseData) {
                IC8NodeImage ic8NodeImage = ((C8NodeImageWrapper) c8DataResponseData.userData).nodeImage;
                Log.d(TAG, "======LiveData failed. Season: " + ic8NodeImage.getName());
                onStyleResponseFailed(c8DataResponseData.c8Response, ic8NodeImage);
                decAsyncCounter();
            }
        });
    }

    /**
     * The null check means repeated calls, such as from query(), register the observers only once;
     * otherwise each season response would be handled several times.
     */
    void setupSeasonViewModel() {
        if (httpSearchSeasonResponseViewModel != null) {
            return;
        }
        httpSearchSeasonResponseViewModel = new ViewModelProvider(this).get(ViewModelSeason.class);
        httpSearchSeasonResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8DataResponseData) {
                Log.d(TAG, "======Season LiveData ok");
                onSearchSeasonsSuccess(c8DataResponseData.c8Response);
            }
        });

        httpSearchSeasonResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8DataResponseData) {
                Log.d(TAG, "======Season LiveData failed");
                onSearchSeasonsFailed(c8DataResponseData.c8Response);
            }
        });
    }

    /**
     * Resets the position to 0, registers with a hosting IFragmentTab activity, and sets up a
     * one-column vertical staggered grid. Its adapter shares this fragment's request tag, and
     * onMyViewCreated runs last, after the adapter exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mPosition = 0;
        if (getActivity() instanceof IFragmentTab) {
            ((IFragmentTab) getActivity()).setFragment(this);
        }
        View view = inflater.inflate(R.layout.fragment_style_structured, container, false);

        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                1, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(staggeredGridLayoutManager);

        this.recyclerAdapter = new RecycleAdapterStructuredStyle(this, TAG_REQUEST);
        this.recyclerView.setAdapter(this.recyclerAdapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        onMyViewCreated(view, savedInstanceState);
        return view;
    }

    /**
     * First step of the chain: the collections response goes to the season view model's LiveData,
     * which calls onSearchSeasonsSuccess or onSearchSeasonsFailed. The progress indicator stays on
     * until those handlers or the style responses turn it off.
     */
    void query() {
        setupSeasonViewModel();
        ActivityUtils.hideKeyboard(this.getActivity());
        setProgressStatus(true);
        Log.d(TAG, "Search for collections");

        NetworkRepositoryCollections networkRepositorySearchSeasons = new NetworkRepositoryCollections();
        networkRepositorySearchSeasons.setC8ResponseLiveData(httpSearchSeasonResponseViewModel.getHttpLiveData());
        networkRepositorySearchSeasons.setResponseErrorMutableLiveData(httpSearchSeasonResponseViewModel.getHttpLiveDataError());
        networkRepositorySearchSeasons.getCollections(TAG_REQUEST);
    }

    /**
     * On null, the progress indicator stops and an error is shown. Otherwise the seasons are
     * stored app-wide, copied in server order into a LinkedList for the adapter, and the style
     * searches start. The progress indicator is left on for those searches.
     */
    protected void onSearchSeasonsSuccess(C8Response c8Response) {
        Log.d(TAG, "<<<Search success");
        try {
            LinkedHashMap<String, IC8NodeImage> images = parseSearch(c8Response);
            if (images == null) {
                setProgressStatus(false);
                String err = App.getApplication().getString(R.string.season_not_found);
                App.getApplication().showError(err);
                return;
            }

            App.getApplication().setMapSeasons(images);
            recyclerAdapter.setListSeasons(new LinkedList<>(images.values()));
            Log.d(TAG, ">>>Finished Search for collections");
            recyclerAdapter.notifyDataSetChanged();
            doStructuredSearch();
        } catch (JSONException e) {
            e.printStackTrace();
            setProgressStatus(false);
            App.getApplication().showError(App.getApplication().getString(R.string.season_not_found));
        }
    }

    /**
     * Stops the progress indicator and shows the server's error text, or a generic webservice
     * error when there is none.
     */
    protected void onSearchSeasonsFailed(C8Response c8Response) {
        Log.d(TAG, "Request failed");
        setProgressStatus(false);

        String err = null;
        if (c8Response.getErrorString() != null) {
            err = c8Response.getErrorString();
        } else {
            err = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        App.getApplication().showError(err);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Fragment paused");
    }

    /**
     * Reloads the page size and clears the active and favourite style filters before the base
     * resume. An empty list triggers a full refresh, while loaded data only unblocks the user.
     */
    @Override
    public void onResume() {
        this.recordSize = ActivityUtils.getQuerySizeInt();
        ActivityUtils.saveActiveStyleFilter(false);
        ActivityUtils.saveFavStyleFilter(false);
        super.onResume();
        if (isEmpty()) {
            onSwipeRefreshTriggered();
        } else {
            ActivityUtils.blockUser(this.getActivity(), false);
        }
    }

    @Override
    public void onTabChanged(int position) {

    }

    /**
     * Hides the all action, clears isActiveOnly for later style requests, wires up the search view
     * and restores the saved query into it. Returns false only when the search text already
     * matches the saved query and seasons are loaded, or when there is no adapter.
     */
    public boolean setupToolbar() {
        Log.d(TAG, "=====setupToolbar");
        boolean shouldQuery = true;
        updateToolbar();
        Menu menu = getMenu();
        if (menu != null) {
            final MenuItem itemAll = menu.findItem(R.id.action_all);
            if (itemAll != null) {
                itemAll.setVisible(false);
            }

            isActiveOnly = false;

            MenuItem item = menu.findItem(R.id.action_search);
            if (item != null) {
                item.setVisible(true);
                SearchView searchView = (SearchView) item.getActionView();
                String lastSearch = searchView.getQuery().toString();
                searchView.setSubmitButtonEnabled(false);
                searchView.setIconifiedByDefault(false);

                //Search Style
                final AppCompatAutoCompleteTextView autoCompleteTextView =
                        searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                autoCompleteTextView.setBackgroundResource(R.color.md_white_1000);
                autoCompleteTextView.setTextColor(App.getApplication().getResources().getColor(R.color.md_black_1000));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    // Submitting logs the query for analytics, saves it and restarts the whole
                    // chain. Returning false leaves the search view's default submit handling in
                    // place.
                    @Override
                    public boolean onQueryTextSubmit(String queryString) {
                        Log.d(TAG, "===========Query clicked:" + queryString);
                        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Search", queryString);
                        disableSearch();
                        PersistenceManager.getInstance().saveSearchQuery(queryString.toString());
                        query();
                        return false;
                    }
                    // Clearing the text forgets the saved query and reloads. Non-empty typing is
                    // consumed without a request, so only a submit starts a search.
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        Log.d(TAG, "===========New text:" + newText);
                        if (TextUtils.isEmpty(newText)) {
                            disableSearch();
                            PersistenceManager.getInstance().saveSearchQuery(null);
                            query();
                            return false;
                        } else {
                            return true;
                        }
                    }
                });

                String savedQuery = PersistenceManager.getInstance().getSearchQuery();

                //No query needed when the search text is unchanged and seasons are already loaded
                if ((TextUtils.isEmpty(lastSearch) || lastSearch.equals(savedQuery)) &&
                        (!TextUtils.isEmpty(lastSearch) || TextUtils.isEmpty(savedQuery))) {
                    // Reached only when the current text equals the saved query, with null and
                    // empty counting as equal. For example, "" with null or "abc" with "abc" pass,
                    // while "" with "abc" or "abc" with null do not. Loaded seasons then make a
                    // query unnecessary.
                    if (recyclerAdapter == null || (recyclerAdapter.getListSeasons() != null && recyclerAdapter.getListSeasons().size() != 0)) {
                        shouldQuery = false;
                    }
                }

                // Null becomes empty text; setQuery with false fills the field without submitting.
                if (savedQuery == null) {
                    savedQuery = "";
                }
                Log.d(TAG, "=============Setting saved Query:" + savedQuery);
                searchView.setQuery(savedQuery, false);
                searchView.invalidate();
            }
        }
        return shouldQuery;
    }

    /**
     * The async counter is set to the season count before any request goes out, so every style
     * callback has a matching count. The saved query may be null when no search was entered.
     */
    void doStructuredSearch() {
        if (recyclerAdapter != null) {
            String savedQuery = PersistenceManager.getInstance().getSearchQuery();
            List<IC8NodeImage> listSeasons = recyclerAdapter.getListSeasons();
            setAsyncCounter(listSeasons.size());
            for (IC8NodeImage season : listSeasons) {
                searchSeasoneNode(season, savedQuery);
            }
        }
    }

    /**
     * The wrapper carries the season through the request, so the shared style observers know which
     * season a response belongs to. The progress indicator is turned on for each request.
     */
    void searchSeasoneNode(IC8NodeImage ic8NodeImage, String savedQuery) {
        NetworkRepositorySearchSeasons networkRepositorySearchSeasons = new NetworkRepositorySearchSeasons(new C8NodeImageWrapper(ic8NodeImage));
        networkRepositorySearchSeasons.setC8ResponseLiveData(httpSearchStyleResponseViewModel.getHttpLiveData());
        networkRepositorySearchSeasons.setResponseErrorMutableLiveData(httpSearchStyleResponseViewModel.getHttpLiveDataError());
        setProgressStatus(true);
        networkRepositorySearchSeasons.searchSeasoneNode(ic8NodeImage, savedQuery, isActiveOnly, TAG_REQUEST);
    }

    /**
     * Non-empty results are added under the season URL only while a search text is saved, so a
     * result arriving after the search was cleared is dropped. An empty or null result calls
     * removeStyle for the season URL. The finally block turns progress off on every path,
     * including the early return, and a JSONException is printed and swallowed.
     */
    void onStyleResponseSuccess(C8Response c8Response, IC8NodeImage ic8NodeImage) {
        Log.d(TAG, "Search success for Season:" + ic8NodeImage.getNameCnt());
        try {
            Map<String, IC8NodeImage> images = parseStyles(c8Response);

            if (images != null && images.size() != 0) {
                if (recyclerAdapter == null) {
                    Log.e(TAG, "!!!!!!!!!!!! Adapter must be not null here");
                    return;
                }
                //If the search was cleared meanwhile, ignore the result
                String search = PersistenceManager.getInstance().getSearchQuery();
                if (!TextUtils.isEmpty(search)) {
                    recyclerAdapter.addStyles(ic8NodeImage.getUrl(), images);
                }
            } else {
                recyclerAdapter.removeStyle(ic8NodeImage.getUrl());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            setProgressStatus(false);
        }
    }

    /**
     * Uses the same message choice as the season failure; the observer, not this method,
     * decrements the async counter.
     */
    void onStyleResponseFailed(C8Response c8Response, IC8NodeImage ic8NodeImage) {
        setProgressStatus(false);
        String err = null;
        if (c8Response.getErrorString() != null) {
            err = c8Response.getErrorString();
        } else {
            err = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        App.getApplication().showError(err);
    }

    /**
     * Runs under lock because several season callbacks can parse. It also writes hasMoreResults
     * and totalCount, so those fields hold the values from the latest parsed response. Returns
     * styles keyed by URL, or null on failure or when NODES is not an object.
     */
    Map<String, IC8NodeImage> parseStyles(C8Response response) throws JSONException {
        synchronized (lock) { //multiple callbacks may parse at the same time
            IC8NodeImage ic8NodeImage = ((C8NodeImageWrapper) response.getUserData()).nodeImage;
            JSONObject json = response.getJsonObject();
            if (json != null && response.isSuccessed()) {
                hasMoreResults = json.optBoolean("HasMoreResults");
                totalCount = json.optInt("TotalCount");
                // The season's total in the adapter is set from TotalCount before NODES is
                // checked, and it is reset to 0 below if NODES is not an object.
                if (recyclerAdapter != null) {
                    recyclerAdapter.setStylesCounter(ic8NodeImage.getUrl(), totalCount);
                }
                Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);
                JSONObject objNodes = json.optJSONObject("NODES");
                if (objNodes == null) { // Probably error: {"NODES":""}
                    String nodes = json.optString("NODES");
                    // The message names startRecord unless NODES holds text, which is reported
                    // instead; the message is only logged, not shown.
                    String defaultError = App.getApplication().getString(R.string.nav_error_no_records_found, startRecord);
                    if (nodes != null && !nodes.isEmpty()) {
                        defaultError = App.getApplication().getString(R.string.nav_error_failed_get_nodes, nodes);
                    }
                    Log.e(TAG, defaultError);
                    if (recyclerAdapter != null) {
                        recyclerAdapter.setStylesCounter(ic8NodeImage.getUrl(), 0);
                    }
                    return null;
                }
                JSONArray arrayNode = objNodes.optJSONArray("Node");
                // A missing Node array counts as zero nodes, which leaves both maps empty.
                int size = arrayNode != null ? arrayNode.length() : 0;
                Map<String, JSONObject> allMap = new LinkedHashMap<>(size);
                Map<String, IC8Node> allFlatMap = new LinkedHashMap<>(size);
                NodeFactory.getInstance();
                for (int i = 0; i < size; i++) {
                    final JSONObject jsonObject = arrayNode.getJSONObject(i);
                    allMap.put(jsonObject.optString("$URL"), jsonObject);//used in next iteration
                    IC8Node node = AttrMetaInfo.buildFullIC8Node(jsonObject);
                    allFlatMap.put(jsonObject.optString("$URL"), node);//used in next iteration
                }
                // Links each node into its parent's child map when the parent is in the same
                // response; top-level nodes and nodes with unknown parents stay unattached.
                for (IC8Node node : allFlatMap.values()) {//Build Relationships
                    String parent = node.getParent();
                    if (!TextUtils.isEmpty(parent)) {
                        IC8Node iC8Node = allFlatMap.get(parent);
                        if (iC8Node != null) {
                            iC8Node.getAllChild().put(node.getUrl(), node);
                        }
                    }
                }

                //All nodes built, so now build Styles
                final JSONObject node = json.getJSONObject("NODES");
                final JSONArray arrayResultNode = node.getJSONArray("ResultNode");
                final int totalResultNode = arrayResultNode.length();
                // Each result becomes a style built from the node JSON and the user's favourites.
                // It gets its ProductSizes children from the flat map, a link to its season and a
                // 1-based position; for example, the third result has pos 3.
                Map<String, IC8NodeImage> styleMap = new LinkedHashMap<>(16);
                for (int i = 0; i < totalResultNode; i++) {
                    final JSONObject jsonObject = arrayResultNode.getJSONObject(i);
                    final IC8NodeImage iC8NodeImage = C8NodeImage.generate(jsonObject, allMap, App.getApplication().getC8user().getFavorites());
                    ActivityUtils.addChildsByRef(iC8NodeImage, "Style", "ProductSizes", allFlatMap);
                    iC8NodeImage.setSeasonNode(ic8NodeImage);
                    iC8NodeImage.setPos(i + 1);
                    styleMap.put(iC8NodeImage.getUrl(), iC8NodeImage);
                }

                //Building all ProductTypes relationships to Styles
                for (String key : allFlatMap.keySet()) {
                    IC8Node iC8Node = allFlatMap.get(key);
                    ActivityUtils.addChildByRef(iC8Node, "StyleType", styleMap, "ProductType");
                }
                return styleMap;
            } else {
                // Failed or bodiless response: the error is toasted and logged, and the returned
                // null makes the caller call removeStyle for that season.
                String err = null;
                if (response.getErrorString() != null) {
                    err = response.getErrorString();
                } else {
                    err = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                }

                Toast.makeText(App.getApplication(), err, Toast.LENGTH_LONG).show();
                Log.e(TAG, err);
                return null;
            }
        }
    }

    /**
     * Monitor shared by all parseStyles calls; because it is final, every call synchronizes on the
     * same object.
     */
    final Object lock = new Object();

    /**
     * Behaves the same as a swipe refresh.
     */
    @Override
    public void onRefreshScreen() {
        Log.d(TAG, "onRefreshScreen");
        onSwipeRefreshTriggered();
    }

    /**
     * Disables the current searches and reloads from the season level, so styles are fetched again
     * for every season.
     */
    @Override
    public void onSwipeRefreshTriggered() {
        Log.d(TAG, "onSwipeRefreshTriggered");
        disableSearch();
        query();
    }

    /**
     * True when there is no adapter, no season list, or an empty one; onResume uses it to decide
     * whether to run a full refresh.
     */
    public boolean isEmpty() {
        return recyclerAdapter == null || recyclerAdapter.getListSeasons() == null ||
                recyclerAdapter.getListSeasons().size() == 0 ? true : false;
    }
}
