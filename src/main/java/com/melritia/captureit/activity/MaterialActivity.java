/*
 * Shows a paged, scrolling list of materials fetched from C8WebService: either every material, or
 * those under the node image handed over through App's fragment data. query() requests an
 * inclusive record range, listenerSearch receives the reply, parseSearch turns the JSON into node
 * images numbered by record position, and onSearchFinished hands them to RecyclerAdapter. Scroll
 * callbacks track the first and last visible record numbers, and initSearch asks for the next or
 * previous page near the adapter's loaded bounds. The loading flag lets only one query start at a
 * time, and reset() cancels requests and clears positions. The list and node survive recreation in
 * App fragment data, while positions and counts go into the Bundle.
 */
package com.melritia.captureit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.captureit.R;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.IHelper;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialActivity extends AppCompatActivity implements IHelper {
    private static final String TAG = "MaterialActivity";
    /**
     * Runs stopRefreshing on the main thread after a swipe refresh has started its query.
     */
    private Handler handler = new Handler();
    /**
     * Set only through setProgressStatus; while true, query() returns at once, so a new request
     * cannot start until the current one finishes, fails or is cleared by search().
     */
    boolean loading = false;
    Toolbar toolbar, navToolbar;
    SmoothProgressBar mGoogleNow;

    /**
     * Filled from the Bundle by restore(), together with startRecord and totalCount.
     */
    int oldEndRecord;
    int endRecord;
    int startRecord;
    /**
     * Total number of records on the server, as reported by the last parsed response; reset() sets
     * it to 0 and search() checks typed record numbers against it.
     */
    int totalCount;
    int recordSize;

    FloatingActionButton fab;
    TextView recordView;
    ImageButton search;

    /**
     * hasMoreResults comes from the last response's HasMoreResults flag; while false, query(1)
     * stops without requesting a next page.
     */
    boolean oldHasMoreResults;
    boolean hasMoreResults;

    SwipeRefreshLayout mRefresh;


    //form values
    private TextView searchText;
    /**
     * The parent node whose URL limits the query; when null, all materials are requested and the
     * title shows the "all" label.
     */
    IC8NodeImage nodeImage;
    /**
     * Result of the last successful parseSearch, keyed by node URL in response order.
     */
    Map<String, IC8NodeImage> mapMaterial;

    LinearLayoutManager layoutManager;

    /**
     * Responsible for parsing and rendering material list
     */
    private RecyclerView recyclerView;
    /**
     * Adapter subclass created in onCreate; it holds the loaded window of records and reports its
     * bounds and next or previous ranges to query().
     */
    private RecyclerAdapter recyclerAdapter;


    /**
     * Every request is sent with this tag, so onPause and reset() can cancel all pending ones
     * together.
     */
    private static final String TAG_REQUEST = "MaterialActivity";

    /**
     * The nodes last bound to the adapter, in response order, rebuilt on each search and restored
     * from App fragment data after recreation.
     */
    private List<IC8NodeImage> feedsList;

    /**
     * Distance in records from the loaded bounds at which initSearch starts fetching the
     * neighbouring page.
     */
    int threshold;

    /**
     * Keys for the saved Bundle; ARG_LIST and ARG_NODE are keys in App's fragment data store
     * instead, because the list and node are kept there rather than in the Bundle.
     */
    public static final String ARG_MAP = "map";
    public static final String ARG_START = "start";
    public static final String ARG_END = "end";
    public static final String ARG_TOTAL = "total";
    public static final String ARG_MORE = "more";
    public static final String ARG_LIST = "list";
    public static final String ARG_RANGE = "range";
    public static final String ARG_VISIBLE_FIRST = "visible_first";
    public static final String ARG_VISIBLE_LAST = "visible_last";
    public static final String ARG_NODE = "material_node";
    public static final String SAVED_LAYOUT_MANAGER = "save_layout";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.material_activity);

        getIntent();
        // The node is taken and removed from the App store under the intent key, so on recreation
        // that key is empty and the ARG_NODE copy written by onSaveInstanceState is used instead.
        nodeImage = (IC8NodeImage) App.getApplication()
                .getFragmentDataAndRemove("com.melritia.captureit.intent.nodeimage");
        if ((nodeImage == null) && (savedInstanceState != null)) {
            nodeImage = (IC8NodeImage) App.getApplication().getFragmentData(ARG_NODE);
        }

        //init toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if (nodeImage != null) {
            // Title shows the node's name and code on two lines.
            toolbarTitle.setText(nodeImage.getName() + "\n" + nodeImage.getCode());
        } else {
            toolbarTitle.setText(App.getApplication().getString(R.string.material_fragment_all));
        }

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mGoogleNow = (SmoothProgressBar) findViewById(R.id.google_now);
        mRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        if (mRefresh != null) {
            //init refresh
            mRefresh.setOnRefreshListener(refreshListener);

            //init refresh controls
            mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500, R.color.md_orange_A100,
                    R.color.md_red_A100);
        }
        layoutManager = new LinearLayoutManager(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        (recyclerAdapter = new RecyclerAdapter(this, null) {
            @Override
            <T extends RecyclerView.ViewHolder> void localizeLabels(T holder, String typeName) {
                StyleViewHolder _holder = (StyleViewHolder) holder;
                _holder.styleLabel.setText(C8WebService.getInstance().getLocalizedName(typeName));

                _holder.codeLabel.setText(C8WebService.getInstance().getLocalizedEntry("Material", "Attr", "Code"));
                _holder.seasonLabel.setText(C8WebService.getInstance().getLocalizedEntry("Material", "Attr",
                        "MaterialOriginalSeason"));
            }
        }).setFragmentHelper(this);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The scroll listener drives paging by updating visible positions and calling initSearch.
        recyclerView.setOnScrollListener(scrollListener);

        searchText = (TextView) findViewById(R.id.searchText);

        Parcelable recyclerViewState = null;

        if (savedInstanceState != null) {
            // The list lives in App fragment data rather than the Bundle; onSaveInstanceState
            // stores it there under ARG_LIST.
            List<IC8NodeImage> intentArgument = (ArrayList<IC8NodeImage>) App.getApplication().getFragmentData(ARG_LIST);
            if (intentArgument != null) {
                feedsList = intentArgument;
            }

            // These are record numbers taken from getPos, not adapter positions.
            firstVisible = savedInstanceState.getInt(ARG_VISIBLE_FIRST);
            lastVisible = savedInstanceState.getInt(ARG_VISIBLE_LAST);

            recyclerViewState = savedInstanceState.getParcelable(SAVED_LAYOUT_MANAGER);
        }

        recordSize = ActivityUtils.getQuerySizeInt();

        navToolbar = (Toolbar) findViewById(R.id.toolbar_navigation);
        if (navToolbar != null) {
            // The fling detector exists only when the navigation toolbar is in the layout; any
            // fling on that toolbar hides it again.
            flingDetector = new GestureDetectorCompat(this,new MyGestureListener());
            navToolbar.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    return flingDetector.onTouchEvent(event);
                }
            });

            recordView = (TextView) findViewById(R.id.nav_record);
            // Any editor action in the record field, not just "done", runs a jump to the typed
            // record and hides the keyboard; returning true consumes the action.
            recordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String num = recordView.getText().toString();
                    search(num);

                    ActivityUtils.hideKeyboard(MaterialActivity.this);
                    return true;
                }
            });
            search = (ImageButton) findViewById(R.id.nav_search);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search button passes the field's text as it stands; search() rejects
                    // empty or non-numeric input with an error message.
                    search(recordView.getText());
                }
            });
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's resource entry name is the label sent to analytics.
                    String name = getResources().getResourceEntryName(R.id.fab);
                    FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), name);

                    if(navToolbar != null) {
                        // Shows the record navigation toolbar and hides the FAB; search() and a
                        // fling reverse this.
                        handleNavigationControls(true);
                    }
                }
            });
        }
        threshold = ActivityUtils.getThreshold();

        // Reads start, end, total and the more-results flag from the Bundle; with a fresh start
        // the fields stay at their defaults.
        restore(savedInstanceState);

        //bind with existing data or query and get it
        if ((feedsList != null) && feedsList.size() > 0) {
            recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
            if (recyclerViewState != null) {
                layoutManager.onRestoreInstanceState(recyclerViewState);
            }
            searchText.setText(App.getApplication().getString(R.string.tab_style_record,
                    totalCount, firstVisible));
        } else {
            query();
        }
    }

    /**
     * Swipe-to-refresh controls & logic
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The query shows its own progress bar, so the swipe indicator is hidden at once by
            // posting stopRefreshing.
            onSwipeRefreshTriggered();

            handler.post(stopRefreshing);
        }
    };

    /**
     * Hides the swipe refresh indicator
     */
    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            try {
                // Any exception while hiding the indicator is printed and ignored.
                mRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Chooses between a full reload and loading the previous page. A full reload happens when the
     * top row is already record 1, or when the list is scrolled past adapter position 0 (also when
     * nothing is visible and the position is -1). Only when adapter position 0 is on screen but
     * holds a record other than 1, or no node, is the earlier page requested. Example: window
     * 51..150 scrolled to the top shows record 51 at position 0, so query(-1) fetches the records
     * before 51.
     */
    void onSwipeRefreshTriggered() {
        boolean isFirst = false;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstPos = layoutManager.findFirstVisibleItemPosition();
        if (firstPos == 0) {
            isFirst = (recyclerAdapter.getNodeImage(firstPos) != null) ? (recyclerAdapter.getNodeImage(firstPos).getPos() == 1) : false;
        }

        //special case for first page
        if (isFirst || firstPos != 0) {
            query();
        } else {
            query(-1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        // With no adapter the method returns without calling super or saving anything.
        if (recyclerAdapter == null) {
            Log.e(TAG, "Other fragment been active");
            return;
        }
        // The node is stored in App data, or any stale copy is removed, so onCreate's fallback
        // matches the current screen.
        if (nodeImage != null) {
            App.getApplication().addFragmentData(ARG_NODE, nodeImage);
        } else {
            App.getApplication().getFragmentDataAndRemove(ARG_NODE);
        }
        List<IC8NodeImage> nodes = recyclerAdapter.getNodeImageList();
        // With nothing loaded only the default state is saved, and onCreate will then query from
        // scratch.
        if ((nodes == null) || (nodes.size() <= 0)) {
            super.onSaveInstanceState(b);
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The first and last visible rows are converted to record numbers; if a row has no node,
        // the previous value is kept.
        if (recyclerAdapter.getNodeImage(layoutManager.findFirstVisibleItemPosition()) != null)
            firstVisible = recyclerAdapter.getNodeImage(layoutManager.findFirstVisibleItemPosition()).getPos();
        if (recyclerAdapter.getNodeImage(layoutManager.findLastVisibleItemPosition()) != null)
            lastVisible = recyclerAdapter.getNodeImage(layoutManager.findLastVisibleItemPosition()).getPos();

        // The cast requires the adapter's list to be an ArrayList.
        App.getApplication().addFragmentData(ARG_LIST, (ArrayList<IC8NodeImage>) nodes);
        b.putInt(ARG_VISIBLE_FIRST, firstVisible);
        b.putInt(ARG_VISIBLE_LAST, lastVisible);

        b.putInt(ARG_TOTAL, totalCount);
        b.putBoolean(ARG_MORE, hasMoreResults);

        // Save list state.
        b.putParcelable(SAVED_LAYOUT_MANAGER, recyclerView.getLayoutManager().onSaveInstanceState());

        super.onSaveInstanceState(b);
    }

    /**
     * Copies paging state out of the Bundle; a null Bundle leaves every field unchanged.
     */
    void restore(Bundle b) {
        if (b != null) {
            startRecord = b.getInt(ARG_START);
            endRecord = b.getInt(ARG_END);
            totalCount = b.getInt(ARG_TOTAL);
            hasMoreResults = b.getBoolean(ARG_MORE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_active, menu);

        MenuItem item = menu.findItem(R.id.refresh);
        if (item != null) {
            // The refresh menu item runs the same logic as swipe-to-refresh.
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onSwipeRefreshTriggered();
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every selected item is logged to analytics by its resource entry name before it is
        // handled.
        String name = getResources().getResourceEntryName(id);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), name);

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        if (id == android.R.id.home) {
            // Up navigation goes back, then still falls through to the superclass handler.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    void onItemActiveClicked(boolean isChecked) {
        Log.d(TAG, "Material Active only is:" + isChecked);
        // The filter is saved first so the reload that follows sees it, and query() with no
        // arguments restarts from record 1.
        ActivityUtils.saveActiveMaterialFilter(isChecked);
        query();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //cancel all pending request
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
    }

    /**
     * With no argument, clears the adapter and loads a fresh page starting at search_line (or
     * record 1). With a positive first argument, loads the adapter's next range; with zero or a
     * negative one, its previous range. The range is inclusive and its start travels with the
     * request as UIParams user data, so parseSearch can number the results.
     */
    void query(int... pages) {
        ActivityUtils.hideKeyboard(this);
        //Check if loading is on, and return otherwise set progress
        if (loading) return;
        setProgressStatus(true);

        String url = null;

        IC8NodeImage node = nodeImage;
        if (node != null) {
            url = node.getUrl();
        }

        int start = 1;
        int end;
        // Only pages[0] matters; extra values are ignored.
        if ((pages != null) && (pages.length > 0)) {
            //need to go next or previous?
            Log.d(TAG, "query.pages != null && pages.length > 0 pages.length=" + pages.length);
            if (pages[0] > 0) {
                //load next pages
                start = recyclerAdapter.getNextStart();
                end = recyclerAdapter.getNextEnd();
                // Without more results on the server, the progress set above is cleared and
                // nothing is sent.
                if (!hasMoreResults) {
                    setProgressStatus(false);
                    return;
                }
                //if no more pages - break
            } else {
                start = recyclerAdapter.getPrevStart();
                end = recyclerAdapter.getPrevEnd();

                // When the loaded window already begins at record 1, there is no previous page to
                // fetch.
                if (recyclerAdapter.getBounds()[0] <= 1) {
                    setProgressStatus(false);
                    return;
                }
            }
        } else {
            //set from and to where 1st parameter = "start=1", second = records per request;
            Log.d(TAG, "query.pages = null || pages.length = 0" + pages);
            // A fresh load drops current rows and cancels pending requests first.
            reset();
            int _start = search_line;
            // search_line is consumed here and reset to -1, so a later plain query starts at 1
            // again. Values below 1, such as 0 typed into the record field, also start at 1.
            if (_start >= 1) {
                start = _start;
                search_line = -1;
            }
            end = getEndRecord(start);
        }
        Log.d(TAG, "FROM:" + start + " TO:" + end);

        UIParams params = new UIParams(start, end);
        // listenerSearch is a single shared object, so its user data always describes the most
        // recent request.
        listenerSearch.setUserData(params);
        searchText.setText(App.getApplication().getString(R.string.tab_style_record, 0, 0));

        if (url != null) {
            // With a parent node, materials are filtered by that node's URL; otherwise all
            // materials are fetched.
            C8WebService.getInstance().getMaterialByAttributeSimplified(TAG_REQUEST,
                    App.getApplication().getC8user(), url, listenerSearch, start, end);
        } else {
            C8WebService.getInstance().getMaterialAll(TAG_REQUEST, App.getApplication().getC8user(),
                    listenerSearch, start, end);
        }
    }

    /**
     * Inclusive end of a page: with a query size of 50, start 1 gives 50 and start 120 gives 169.
     */
    static int getEndRecord(int start) {
        return start + ActivityUtils.getQuerySizeInt() - 1;
    }

    /**
     * Besides showing or hiding the progress bar, this sets the loading flag that blocks query().
     */
    public void setProgressStatus(boolean progress) {
        loading = progress;
        int val = View.INVISIBLE;
        if (progress) {
            val = View.VISIBLE;
        }
        if (mGoogleNow != null) {
            mGoogleNow.setVisibility(val);
        }
    }

    /**
     * Callback for every material query; both outcomes clear progress before anything else so a
     * later query is not blocked.
     */
    ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search success");
            setProgressStatus(false);
            try {
                Map<String, IC8NodeImage> map = parseSearch(response);
                // A null map means the response was an error that parseSearch already reported.
                if (map == null) {
                    return;
                }
                mapMaterial = map;
                onSearchFinished();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestDidFailWithError(C8Response response) {
            Log.d(TAG, "Request failed");
            setProgressStatus(false);
            super.requestDidFailWithError(response);
            showError(App.getApplication(), response.getErrorString());
        }
    };

    /**
     * Reads paging flags, then builds node images from the ResultNode array. The Node array is
     * indexed by its $URL values so each result can resolve referenced nodes, including its
     * original season. Returns null on a failed response and an empty map when NODES is not an
     * object.
     */
    Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {
        //app layer controller
        JSONObject jsonObject = response.getJsonObject();
        if ((jsonObject == null) || !response.isSuccessed()) {
            App.getApplication().showError(response.getErrorString());
            Log.e(TAG, response.getErrorString());
            return null;
        }
        // Totals are updated even when the NODES section turns out empty.
        hasMoreResults = jsonObject.optBoolean("HasMoreResults");
        totalCount = jsonObject.optInt("TotalCount");
        Log.d(TAG, "===HasMore:" + hasMoreResults + " totalCount" + ":" + totalCount);

        UIParams uiParams = (UIParams) response.getUserData();

        int from = uiParams.from;

        JSONObject nodesObject = jsonObject.optJSONObject("NODES");
        // Without a NODES object, a non-empty string there is shown as a failure; otherwise a
        // positive total with no nodes means records exist but none may be viewed, and a zero
        // total means nothing was found.
        if (nodesObject == null) {
            String val = jsonObject.optString("NODES");
            if (!TextUtils.isEmpty(val)) {
                App.getApplication().showError(App.getApplication().getString(R.string
                        .nav_error_failed_get_nodes, val));
            } else {
                if (totalCount > 0) {
                    App.getApplication().showError(App.getApplication().getString(R.string
                            .warning_no_materials_allowed_to_view));
                } else {
                    App.getApplication().showMsg(App.getApplication().getString(R.string
                            .nav_error_no_records_found));
                }

            }
            // An empty map reaches onSearchFinished, which returns without touching the adapter.
            return new LinkedHashMap<>(0);
        }

        JSONArray jsonNodes = nodesObject.optJSONArray("Node");

        int size = (jsonNodes == null) ? 0 : jsonNodes.length();
        Map<String, JSONObject> nodeMap = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonEntry = jsonNodes.getJSONObject(i);
            String key = jsonEntry.optString("$URL");
            // A later entry with the same URL replaces an earlier one in the lookup.
            nodeMap.put(key, jsonEntry);
        }
        JSONArray jsonNodesResult = nodesObject.optJSONArray("ResultNode");
        int resultLength = (jsonNodesResult == null) ? 0 : jsonNodesResult.length();
        Map<String, IC8NodeImage> nodeResultMap = new LinkedHashMap<>(resultLength);

        App.getApplication().getMapSeasons();
        for (int i = 0; i < resultLength; i++) {
            JSONObject jsonEntry = jsonNodesResult.getJSONObject(i);

            IC8NodeImage nodeImage = C8NodeImage.generate(jsonEntry, nodeMap, App.getApplication().getC8user().getFavorites());

            String season = jsonEntry.optString("MaterialOriginalSeason");
            // The result's MaterialOriginalSeason value is used as a URL into the Node lookup; if
            // it is found, the season is attached.
            JSONObject jsonSeason = nodeMap.get(season);
            if (jsonSeason != null) {
                nodeImage.setParentSeason(season);
                nodeImage.setSeasonNode(new C8NodeImage(jsonSeason));
            }

            // Positions are record numbers continuing from the request's start: with from 51, the
            // third result (i = 2) gets 53.
            nodeImage.setPos(from + i);
            // Keyed by URL in insertion order; a repeated URL overwrites the earlier node's value
            // but keeps its original slot.
            nodeResultMap.put(nodeImage.getUrl(), nodeImage);
        }
        return nodeResultMap;
    }

    /**
     * Process search response
     */
    void onSearchFinished() {
        try {
            if ((mapMaterial == null) || mapMaterial.isEmpty()) {
                Log.d(TAG, "Materials are empty");
                return;
            }

            Iterator<String> iterator = mapMaterial.keySet().iterator();
            // A new list is built from the map's values in response order, replacing the previous
            // feedsList.
            feedsList = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                IC8NodeImage node = mapMaterial.get(key);

                feedsList.add(node);
            }

            // firstVisible and lastVisible are passed so the adapter can place the new nodes
            // relative to the rows being viewed.
            recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
            // A value of -1 means positions were reset before this load, so the record counter
            // text needs a fresh first record.
            if (firstVisible == -1) {
                if (recyclerAdapter.getNodeImage(0) != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (recyclerAdapter.getNodeImage(layoutManager.findFirstVisibleItemPosition()) != null) {
                        firstVisible = recyclerAdapter.getNodeImage(layoutManager.findFirstVisibleItemPosition()).getPos();

                        searchText.setText(App.getApplication().getString(R.string.tab_style_record,
                                totalCount, firstVisible));
                        return;
                    }

                    //case when recyclerView is not attached
                    int first = recyclerAdapter.getNodeImage(0).getPos();
                    searchText.setText(App.getApplication().getString(R.string.tab_style_record,
                            totalCount, first));
                }
            }
        } finally {
            // Progress is cleared on every path, including the early return for an empty map.
            setProgressStatus(false);
        }

    }

    void search(CharSequence text) {
        try {
            // Parsing first rejects non-numeric text; the Throwable catch also covers null text.
            int start = Integer.parseInt(text.toString());
            // Example: with 300 records, 400 is refused with an error, while 120 loads records
            // from 120 onward.
            if (start > totalCount) {
                App.getApplication().showError(App.getApplication().getString(R.string.nav_error_record_too_large, start,
                        totalCount));
                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Wrong number", e);
            App.getApplication().showError(App.getApplication().getString(R.string.nav_error_record_too_large_num,
                    text.toString(), totalCount));
            return;
        }
        if ((text != null) && (text.length() > 0)){
            reset();
            // Progress is cleared so the loading guard cannot block the jump query.
            setProgressStatus(false);

            // search_line is read by query() as the start record, then cleared again so later
            // queries start at 1.
            search_line = Integer.parseInt(text.toString());
            query();
            search_line = -1;
            handleNavigationControls(false);
        }
    }


    /**
     * The navigation toolbar and FAB are always shown in opposite states; the hint names the
     * current total.
     */
    void handleNavigationControls(boolean isShow) {
        navToolbar.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        fab.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

        if (recordView != null) {
            recordView.setHint(App.getApplication().getString(R.string.nav_record_hint,  ""+totalCount));
        }
    }

    /**
     * Cancels pending requests, clears the adapter and puts every position and the total back to
     * unknown; used before fresh loads and record jumps.
     */
    void reset() {
        Log.d(TAG, "reset()");
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        firstVisible = -1;
        oldFirstVisible = -1;
        lastVisible = -1;
        direction = DIRECTION_NONE;
        recyclerAdapter.clearNodes();
        totalCount = 0;
    }

    /**
     * search_line holds the next start record, or -1 when none is pending. The visible fields hold
     * record numbers from getPos, and -1 means unknown.
     */
    int search_line = -1;
    int oldFirstVisible = -1;
    int firstVisible = -1;
    int lastVisible = -1;


    private static final int DIRECTION_NONE = 0;

    /**
     * Holds the last scroll dy: positive when moving toward later records, negative toward earlier
     * ones, 0 when idle; initSearch resets it to 0 each time.
     */
    int direction = DIRECTION_NONE;


    /**
     * Decides whether scrolling needs another page. The do/while(false) block lets break skip the
     * rest after an initial load. Bounds are the loaded record range, inset by threshold: with
     * bounds 51..150 and threshold 10, moving forward with the last visible record at 140 or
     * beyond loads the next page, and moving back with the first visible record at 61 or below
     * loads the previous one. A full adapter first frees rows on the side away from the new page.
     */
    void initSearch() {
        Log.d(TAG, "initSearch()");
        do {
            try {
                if ((recyclerAdapter.getNodeImageList() == null) || (recyclerAdapter.getNodeImageList().size() == 0)) {
                    queryData();
                    break;
                }

                int[] bounds = recyclerAdapter.getBounds();
                int boundaryFirst = bounds[0] + threshold;
                int boundaryLast = bounds[1] - threshold;
                int length = recyclerAdapter.getNodeImageList().size();
                recyclerAdapter.getNodeImageList().get(length - 1).getPos();

                boolean hasMore = hasMoreResults;
                //graceful click from the bottom to top
                if ((firstVisible < 0) ||
                        (lastVisible < 0) ||
                        (oldFirstVisible < 0) ||
                        (direction == DIRECTION_NONE)) {

                    // Missing positions or an idle direction are refreshed from the layout; the
                    // first baseline also seeds oldFirstVisible.
                    updateVisible();

                    if (oldFirstVisible < 0) {
                        oldFirstVisible = firstVisible;
                    }
                }

                //add loaded elements and start loading next bulk
                if ((firstVisible > oldFirstVisible) && hasMore && (lastVisible >= boundaryLast)) {
                    if (recyclerAdapter.isFull()) {
                        recyclerAdapter.freeSpace(false, firstVisible);
                    }
                    queryData(1);
                } else if ((firstVisible < oldFirstVisible) && (firstVisible <= boundaryFirst)) {
                    if (recyclerAdapter.isFull()) {
                        recyclerAdapter.freeSpace(true, lastVisible);
                    }
                    queryData(-1);

                } else if ((direction == DIRECTION_NONE) && (firstVisible >= 0) && (lastVisible >= 0) && (firstVisible != 0)) {

                    if ((lastVisible == bounds[1]) && hasMore && (firstVisible > oldFirstVisible)) {
                        queryData(1);

                    } else if ((firstVisible == bounds[0]) && (firstVisible < oldFirstVisible)) {
                        queryData(-1);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "initSearch", e);
            }
        } while (false);

        // Clearing direction means the idle-state call that follows a scroll uses the exact-edge
        // rules.
        direction = DIRECTION_NONE;
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        //Called when the scroll position of this view changes. Subclasses should use
// this method to respond to scrolling within the adapter's data set instead of an overridden
// scroll method.
        @Override
        public void onScrolled(RecyclerView recyclerView, int int_dx, int int_dy) {
            super.onScrolled(recyclerView, int_dx, int_dy);
            calcFirstLast();

            showCurrentRow();
            // Only real movement records a direction and checks paging; the visible positions and
            // counter are still refreshed either way.
            if ((int_dx != 0) || (int_dy != 0)) {
                direction = int_dy;
                initSearch();
            }

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // When scrolling stops, paging is checked again with direction already back to 0.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                initSearch();
            }
        }

    };

    void showCurrentRow() {
        if (searchText != null) {
            searchText.setText(App.getApplication().getString(R.string.tab_style_record,
                    totalCount,
                    (totalCount != 0) ? firstVisible : 0));
        }
    }

    /**
     * Maps the first and last visible adapter rows to record numbers. If the first row has no node
     * or its record is unchanged, it returns early, so oldFirstVisible keeps the last different
     * value and initSearch can tell which way the view moved.
     */
    public void calcFirstLast() {

        //update current values
        int tempfirstVisible = layoutManager.findFirstVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(tempfirstVisible) != null) {
            tempfirstVisible = recyclerAdapter.getNodeImage(tempfirstVisible).getPos();
        } else return;

        if (tempfirstVisible == firstVisible) return;

        oldFirstVisible = firstVisible;

        firstVisible = tempfirstVisible;

        //update last visible node
        int tempLastVisible = layoutManager.findLastVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(tempLastVisible) != null) {
            lastVisible = recyclerAdapter.getNodeImage(tempLastVisible).getPos();
        } else {
            lastVisible = -1;
        }
    }
    /***************************************************************************/
//Phase: view detailed activity if any

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult." + " requestCode:" + requestCode + " resultCode:" + (resultCode == RESULT_OK ? "OK" : "Failed or Cancelled"));

        // A returning detail screen triggers a full reload starting at record 1, or at the
        // position of the node left in App data under the intent key.
        search_line = 1;

        if (data != null){
            IC8NodeImage node = (IC8NodeImage) App.getApplication()
                    .getFragmentData("com.melritia.captureit.intent.nodeimage");
            if (node != null) {
                search_line = node.getPos();
            }
        }
        query();
    }

    void updateScreen(IC8NodeImage node){
        Log.d(TAG, "Update screen");
        // Replaces the matching row in place without a new query.
        recyclerAdapter.updateEntry(node);
    }

    void queryData(int ... pages) {
        query(pages);
    }

    /**
     * Unlike calcFirstLast, this leaves oldFirstVisible alone and keeps the old values when a row
     * has no node.
     */
    void updateVisible() {
        //update first visible node
        int tempfirstVisible = layoutManager.findFirstVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(tempfirstVisible) != null) {
            firstVisible = recyclerAdapter.getNodeImage(tempfirstVisible).getPos();
        }

        //update last visible node
        int tempLastVisible = layoutManager.findLastVisibleItemPosition();
        if (recyclerAdapter.getNodeImage(tempLastVisible) != null) {
            lastVisible = recyclerAdapter.getNodeImage(tempLastVisible).getPos();
        }
    }
    /**********************************************************************************************/

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            Log.d(TAG, "onFling: " + event1.toString() + event2.toString());
            navToolbar.setVisibility(View.INVISIBLE);
            fab.setVisibility(View.VISIBLE);
            return true;
        }
    }
    /**********************************************************************************************/
    private GestureDetectorCompat flingDetector;

}
