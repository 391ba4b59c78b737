/*
 * Loads the size chart reviews of the current node image and shows them in a grid with a left
 * header column. onResume takes nodeImage from the activity, builds the column headers and starts
 * a search. The repository posts its result into a fragment-scoped view model, and the observer
 * passes it to parseSizeCharts, which builds nodes from the JSON and links them by URL. setupGrid
 * then attaches the reviews to nodeImage and turns each one into a row. A click on any cell opens
 * the details screen for that row. Row indexes, listSizeReviewNode entries and the grid's left
 * headers stay aligned because all three are filled in the same loop.
 */
package com.melritia.libuic8.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.SizeChartDetailsActivity;
import com.melritia.libuic8.register.NetworkRepositorySizeChartReviews;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSizeChartReviewsRefresh;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.IGridCellClicked;
import com.melritia.libuic8.util.RecycleViewGridLeftHeaders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSizeCharts extends FragmentBase {
    private static final String TAG = "FragmentSizeCharts";
    /**
     * Key under which an Integer position may be stored in the application's fragment data;
     * onCreateView removes it, so it is read only once.
     */
    public static final String ARG_SELECTED_POS = "selected_pos_FragmentSizeCharts";
    /**
     * Set in onCreate and handed to every repository created in onSwipeRefreshTriggered, so each
     * search result arrives through the observers registered on it.
     */
    ViewModelHttpResponse httpSearchSizeChartsResponseViewModel;

    public static FragmentSizeCharts newInstance() {
        return new FragmentSizeCharts();
    }

    public FragmentSizeCharts() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the refresh action appears.
        setHasOptionsMenu(true); // Always true

        /**
         * HTTP
         */
        setupSeachSizeChartsViewModel();
    }

    void setupSeachSizeChartsViewModel() {
        // ViewModelProvider(this) scopes the view model to the fragment, so the same instance is
        // returned for the fragment's whole lifetime.
        httpSearchSizeChartsResponseViewModel = new ViewModelProvider(this).get(ViewModelSizeChartReviewsRefresh.class);
        // The success LiveData is observed with the fragment as lifecycle owner, so results are
        // delivered only while the fragment is at least started.
        httpSearchSizeChartsResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData responseData) {
                onSearcheSizeChartsOK(responseData);
            }
        });
        // Error responses are logged and passed to ActivityUtils.onRequestFailure together with
        // this fragment.
        httpSearchSizeChartsResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData responseData) {
                Log.e(TAG, "!!!!!!!!!Error Size Chart Reviews failed");
                ActivityUtils.onRequestFailure(FragmentSizeCharts.this, responseData, null);
            }
        });
    }

    protected  void onSearcheSizeChartsOK(C8ResponseData responseData) {
        Log.d(TAG, "Search Size Charts Reviews success");
        // The progress indicator set in onSwipeRefreshTriggered is cleared before parsing, so it
        // also disappears when parsing fails or returns null.
        setProgressStatus(false);
        try {
            Map<String, IC8Node> newListSizeChartReviews = parseSizeCharts(responseData.c8Response);
            // Null means the server reported failure and parseSizeCharts has already shown a
            // toast, so the current grid is left unchanged.
            if (newListSizeChartReviews == null) {
                return;
            }
            setupGrid(newListSizeChartReviews);
        } catch (Throwable ex) {
            Log.e(TAG, "!!!!!!!!!!Error failed to process size chart reviews response");
        }
    }

    /**
     * Menu options
     */
    Menu menu;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_size_review, menu);
        this.menu = menu;
        // The refresh item's title is replaced with the localized "BUTTON_Refresh" text after
        // inflation.
        String refreshValue = LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Refresh");
        C8Util.updateMenuTitles(menu, R.id.action_refresh, refreshValue);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int idSelected = item.getItemId();

        // Logs the resource entry name of the chosen item, for example "action_refresh".
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(idSelected));

        if (idSelected == R.id.action_refresh) {
            // Clearing the grid makes the next setupGrid build a fresh RecycleViewGridLeftHeaders
            // instead of only updating the existing one.
            myRecycleView = null;
            onRefresh();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The menu refresh and onResume both take the same path as a swipe refresh.
     */
    void onRefresh() {
        onSwipeRefreshTriggered();
    }

    /**
     * RecyclerViewGrid
     **/
    RecycleViewGridLeftHeaders myRecycleView;
    IC8NodeImage nodeImage;
    View rootView;
    /**
     * Column count set by setupCols (5); used as the initial capacity of each row list.
     */
    int COLS;
    /** Nodes of the grid rows, opened when a row is clicked **/
    ArrayList<IC8Node> listSizeReviewNode = new ArrayList<>(0);

    /**
     * Column indexes of a row; they must match the order of the headers built in setupCols: date,
     * state, supplier, subtype, description.
     */
    static final int COL_TIME = 0;
    static final int COL_STATE = 1;
    static final int COL_SUPPLIER = 2;
    static final int COL_SUBTYPE = 3;
    static final int COL_DESCRIPTION = 4;

    /**
     * Data cell clicks ignore the column and open the review for the clicked row; the log reports
     * both indexes one-based.
     */
    IGridCellClicked listenerGrid = new IGridCellClicked() {
        @Override
        public void onCellClicked(int row, int col, Rect rect) {
            Log.d(TAG, "===Clicked row:" + row + " col:" + col +
                    " Rect left:" + rect.left + " top:" + rect.top +
                    " width:" + rect.width() + " height:" + rect.height());

            FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(),
                    null,TAG,"Grid:row=" + (row + 1) + ",col=" + (col + 1));

            onMainAction(row);
        }
    };

    /**
     * Clicks on the left header column take the same action as data cell clicks.
     */
    IGridCellClicked listenerLeft = new IGridCellClicked() {
        @Override
        public void onCellClicked(int row, int col, Rect rect) {
            Log.d(TAG, "===Left column. Clicked row:" + row + " col:" + col +
                    " Rect left:" + rect.left + " top:" + rect.top +
                    " width:" + rect.width() + " height:" + rect.height());

            FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(),
                     null, TAG, "Left:row=" + (row + 1) + ",col=" + (col + 1));

            onMainAction(row);
        }
    };

    /**
     * Reused across refreshes: setupCols clears it and refills it, and setupGrid passes the same
     * list to the grid.
     */
    ArrayList<RecycleViewGridLeftHeaders.CellDataBase> headers = new ArrayList<>(6);
    void setupCols() {
        String[] columns = null;
        String calssAliasSizeChart = C8WebService.getInstance().getLocalizedName("SizeChartReview");
        String colDate = C8WebService.getInstance().getLocalizedEntry("_CS_Revision", "Attr", "StateChangeTime");
        String colState = C8WebService.getInstance().getLocalizedEntry("_CS_Revision", "Attr", "State");
        String colSupplier = C8WebService.getInstance().getLocalizedName("Supplier");
        String colType = C8WebService.getInstance().getLocalizedEntry("SizeChartReview", "Attr","SubType");
        String colDescription = LocalizedData.getInstance().getEmptyModuleValue("Description");

        // The order here must match the COL_ constants, because rows are filled by those indexes.
        columns = new String[] { colDate, colState, colSupplier, colType, colDescription};
        headers.clear();
        for(int index=0;index<columns.length;index++)
            headers.add(new RecycleViewGridLeftHeaders.CellDataBase(columns[index]));
        COLS = columns.length;
    }

        /**
         * SwipeLayout
         */
    /** Pull to search or make full refresh **/
    @Override
    void onSwipeRefreshTriggered() {
        // Pending requests are stopped before the new search starts, and the progress indicator is
        // shown until onSearcheSizeChartsOK clears it.
        stopHttpRequests();
        setProgressStatus(true);
        /**
         * !!!!!!!!!!!!!!!!!!!!!Let's use a viewModel to hold in-memory instead of using SaveCycle (the LiveData just keep track when we move)
         */
        NetworkRepositorySizeChartReviews repositorySizeChart = new NetworkRepositorySizeChartReviews();
        // The repository writes its result into the shared view model, so the observers from
        // setupSeachSizeChartsViewModel handle it.
        repositorySizeChart.setC8ResponseLiveData(httpSearchSizeChartsResponseViewModel);
        // TAG_REQUEST is set to the class name in onCreateView, so a refresh depends on the view
        // having been created.
        repositorySizeChart.searchSizeCharts(nodeImage, TAG_REQUEST);
    }

    void setupGrid(Map<String, IC8Node> listChartReviews) {
        // An empty or null map leaves the grid, listSizeReviewNode and the children of nodeImage
        // exactly as they were.
        if (listChartReviews == null || listChartReviews.size() == 0) {
            Log.d(TAG, "No chart reviews");
            return;
        }
        // Old review children are removed before the new ones are added, so repeated refreshes do
        // not leave stale reviews on nodeImage.
        nodeImage.removeChildsByType("SizeChartReview");

        // The map is a LinkedHashMap from parseSizeCharts, so the rows follow the order in which
        // reviews were put into it.
        int recordsNumber = listChartReviews.keySet().size();
        final ArrayList<RecycleViewGridLeftHeaders.CellDataBase> headersLeft = new ArrayList<>(recordsNumber);
        final ArrayList<ArrayList<RecycleViewGridLeftHeaders.CellData>> data = new ArrayList<>(recordsNumber);

        String title;
        listSizeReviewNode = new ArrayList<>(recordsNumber);
        for (String keySCR : listChartReviews.keySet()) {
            IC8Node node = listChartReviews.get(keySCR);
            listSizeReviewNode.add(node);
            nodeImage.putChild(node); //add child node
            title = node.getName();
            headersLeft.add(new RecycleViewGridLeftHeaders.CellDataBase(title));
            //------------------------- Pick attributes here -------------------
            IC8Node revisionSizeChart = null;
            IC8Node supplier = null;
            // Only the first revision child is used; it supplies the date and state columns.
            List<IC8Node> children = node.findChildren("SizeChartReviewRevision");
            if (children != null && children.size() != 0) {
                revisionSizeChart = children.get(0);
            } else {
                Log.i(TAG, "!!!!!!!!!!!!Error No size chart revision found for size chart review " + node.getUrl());
            }
            // Missing supplier or revision leaves these as empty strings, so every row still has
            // five cells.
            String colld = "";
            String colDate = "";
            String colDesc = "";
            if (revisionSizeChart != null) {
                colDate = ActivityUtils.getLocalFormattedDateTime(revisionSizeChart, "StateChangeTime");
                colDesc = ActivityUtils.getEnumLocalized(revisionSizeChart, "State");
            }
            children = node.findChildren("Supplier");
            if (children != null && children.size() != 0) {
                supplier = children.get(0);
            } else {
                Log.i(TAG, "!!!!!!!!!!!!Error No supplier found for size chart review " + node.getUrl());
            }
            if(supplier != null) {
                colld = supplier.getName();
            }
            String colType = ActivityUtils.getEnumLocalized(node, "SubType");
            String colDescription = ActivityUtils.getValue(node, "Description");
            //------------------------------------------------------------------
            ArrayList<RecycleViewGridLeftHeaders.CellData> rowRecord = new ArrayList<>(COLS);
            // add(index, element) on an empty list works only because indexes 0 to 4 are added in
            // ascending order; adding COL_STATE first would throw IndexOutOfBoundsException.
            rowRecord.add(COL_TIME, new RecycleViewGridLeftHeaders.CellData(colDate));
            rowRecord.add(COL_STATE, new RecycleViewGridLeftHeaders.CellData(colDesc));
            rowRecord.add(COL_SUPPLIER, new RecycleViewGridLeftHeaders.CellData(colld));
            rowRecord.add(COL_SUBTYPE, new RecycleViewGridLeftHeaders.CellData(colType));
            rowRecord.add(COL_DESCRIPTION, new RecycleViewGridLeftHeaders.CellData(colDescription));

            data.add(rowRecord);
        }
        // The grid is built once per view or refresh action; later results reuse it and reach it
        // only through the timed update below.
        if(myRecycleView == null) {
            myRecycleView =
                    new RecycleViewGridLeftHeaders(this, rootView,
                            R.id.recyclerView,
                            R.id.recyclerView_headers_left,
                            R.id.recyclerView_headers,
                            R.id.grid_scroll,
                            headersLeft,
                            headers, data,
                            R.layout.size_chart_view_left_header,
                            R.layout.text_row_item_title,
                            R.layout.size_chart_view_up,
                            listenerLeft,
                            null,
                            C8WebService.getInstance().getLocalizedName("SizeChartReview"),
                            null,
                            new String[0]);
            // Data cells get listenerGrid here, while the left header listener is given to the
            // constructor.
            if(myRecycleView.getAdapterGrid() != null)
                myRecycleView.getAdapterGrid().setListener(listenerGrid);
        }
        /**
         * Update the grid on the UI thread after a short delay, if the fragment is still active
         */
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                if (!ActivityUtils.isFragmentUIActive(FragmentSizeCharts.this)) {
                    return;
                }
                if (ActivityUtils.isActivityRunning(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myRecycleView.update(headersLeft, headers, data);
                        }
                    });
                }
            }
        }, 1);
    }

    /**
     * Parse SizeChartReview
     > NODES
        - Node (n)
        - ResultNode (n)
     */
    Map<String, IC8Node> parseSizeCharts(C8Response c8Response) throws JSONException {
        Map<String, IC8Node> listSizeCharts;
        JSONObject jsonObj = c8Response.getJsonObject();
        // A missing body or failed response shows the server's error text, or a generic message if
        // there is none, and returns null.
        if (jsonObj == null || !c8Response.isSuccessed()) {
            String error;
            if(c8Response.getErrorString() != null ) {
                error = c8Response.getErrorString();
            } else {
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return null;
        }
        JSONObject objNodes = jsonObj.optJSONObject("NODES");
        // No NODES object gives an empty map, which setupGrid treats as "No chart reviews".
        if(objNodes == null) {
            return new LinkedHashMap<>(0);
        }
        listSizeCharts = new LinkedHashMap<>(10);
        JSONArray jsonArrayNode = objNodes.optJSONArray("Node");
        if (jsonArrayNode == null) {
            Log.i(TAG, "No childs for chart reviews in style " + nodeImage.getUrl());
            return listSizeCharts;
        }
        int items = jsonArrayNode.length();
        // Both maps are keyed by URL; a later entry with the same URL replaces an earlier one.
        Map<String, JSONObject> json_hashtable = new LinkedHashMap<>(items); //JSON natives by URL
        Map<String, IC8Node> all_children_hashtable = new LinkedHashMap<>(items);
        //Create Size Chart Review and map non-nested objects
        for (int i = 0; i < items; i++) {
            JSONObject childJSON = jsonArrayNode.getJSONObject(i);
            json_hashtable.put(childJSON.optString("$URL"), childJSON);
            IC8Node node = NodeFactory.getInstance().generateNode(childJSON);
            all_children_hashtable.put( node.getUrl(), node);
            if(node.getType().equals("SizeChartReview")) {
                listSizeCharts.put(node.getUrl(), node);
            }
        }
        //Generate the ApparelDimension images
        for (int i = 0; i < items; i++) {
            JSONObject childJSON = jsonArrayNode.getJSONObject(i);
            String $Type = childJSON.optString("$Type");
            if ($Type.equals("ApparelDimension")) {
                IC8NodeImage child = C8NodeImage.generate(childJSON,
                        json_hashtable, App.getApplication().getC8user().getFavorites());
                all_children_hashtable.put( child.getUrl(), child);
            }
        }
        //Now process ResultNode - SizeChartReview and ProductSpecAdmin
        JSONArray jsonArrayResultNode = objNodes.optJSONArray("ResultNode");
        // Returning here skips the linking pass below, so reviews come back without the children
        // and references it would attach.
        if (jsonArrayResultNode == null) {
            Log.i(TAG, "No chart reviews in style " + nodeImage.getUrl());
            return listSizeCharts;
        }
        items = jsonArrayResultNode.length();
        /**
         * Process ResultNode and move SizeChartReview(s) to listSizeCharts (and to nodeImage later)
         */
        for (int i = 0; i < items; i++) {
            JSONObject childJSON = jsonArrayResultNode.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(childJSON);
            if(node.getType().equals("SizeChartReview")) {
                listSizeCharts.put(node.getUrl(), node);
            } else if(node.getType().equals("ProductSpecAdmin")) {
                App.getApplication().addFragmentData("com.melritia.libuic8.intent.product.spec.admin", node);
            }
        }
        //Link children and references of all nodes
        for(String keyUrl : all_children_hashtable.keySet()) {
            IC8Node node = all_children_hashtable.get(keyUrl);
            if(node.getType().equals("SizeChartRevision")) { //Revision children come from its Items references
                String[] items_url = ActivityUtils.getValues(node, "Items");
                for(String childUrl : items_url) {
                    IC8Node child = all_children_hashtable.get(childUrl);
                    if(child != null) {
                        node.putChild(child);//add child node
                    } else {
                        Log.e(TAG, "!!!!!!!!!!!!!Error Node child for ref url " + childUrl );
                    }
                }
            } else {
                String parentUrlURL = node.getParent();
                IC8Node parent = listSizeCharts.get(parentUrlURL);
                if(parent != null) {
                    parent.putChild(node);//add child node
                }

                parent = all_children_hashtable.get(parentUrlURL);
                if(parent != null && !parent.getType().equals("SizeChartRevision")) {
                    parent.putChild(node);//add child node
                }
            }
            /**
             * Set references on each node
             */
            ActivityUtils.addChildByRef(node, "Supplier", listSizeCharts, "ReviewSupplier");
            ActivityUtils.addChildByRef(node, "SizeChartRevision", listSizeCharts, "ReviewSizeChart");
            ActivityUtils.addChildByRef(node, "ApparelDimension", all_children_hashtable, "Original");
            ActivityUtils.addChildByRef(node, "SizeChartReviewSize", all_children_hashtable, "ReviewSize");
            ActivityUtils.addChildByRef(node, "ApparelDimension", all_children_hashtable, "Actual");
            ActivityUtils.addChildByRef(node, "ProductSize", all_children_hashtable, "ProductSize");

            ActivityUtils.addChildsByRef(node, "SizeChartReviewSize", "ReviewSizeSamples", all_children_hashtable);
        }
        // Runs after every node is linked, so the sizes attached to each review already carry
        // their own children.
        for(String reviewUrl : listSizeCharts.keySet()) {
            IC8Node review = listSizeCharts.get(reviewUrl);
            ActivityUtils.addChildsByRef(review, "SizeChartReview", "ReviewSizes", all_children_hashtable);
        }

        return listSizeCharts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before onResume triggers the first search, which tags its requests with it.
        TAG_REQUEST = this.getClass().getName();

        rootView = inflater.inflate(R.layout.style_details_chart_review, container, false);
        rootView.setTag(TAG);

        int pos = -1;
        App me = App.getApplication();
        Object selectedPositionObj = me.getFragmentDataAndRemove(ARG_SELECTED_POS);
        if(selectedPositionObj != null && selectedPositionObj instanceof Integer) {
            pos = (Integer) selectedPositionObj;
        }
        // The new view needs a new grid, so setupGrid is made to build one bound to this rootView.
        myRecycleView = null;
        onMyViewCreated(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // nodeImage is fetched again on every resume because parseSizeCharts and setupGrid read it
        // and add children to it.
        nodeImage = getActivityInterface().getNodeImage();

        // Column titles are rebuilt on each resume from the localized names, then a full reload is
        // started.
        setupCols();

        onRefresh();
    }
    /**
     * onMainAction
     * Just move to next level
     */
    @Override
    public void onMainAction(int pos) {
        // Guards against a stale row index; for example, with 3 rows, pos 3 is logged and ignored.
        if(listSizeReviewNode == null || listSizeReviewNode.size() <= pos) {
            Log.e(TAG, "!!!!!!!!!!Error. No entry " + pos + " in the list of SizeChartReview. Size=" + (listSizeReviewNode == null ? "0" : "" + listSizeReviewNode.size()));
            return;
        }
        IC8Node node = listSizeReviewNode.get(pos);

        if(node != null) {
            openSizeReview(node);
        } else {
            Log.e(TAG,"Node node at pos:" + pos);
        }
    }
    @Override
    public void onNodeSelected(IC8Node image) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * Open the details screen of a size chart review
     */
    public void openSizeReview(IC8Node node) {
        // Does nothing once the fragment UI is no longer active, so a late click cannot start the
        // activity.
        if(!ActivityUtils.isFragmentUIActive(this)) {
            return;
        }
        App me = App.getApplication();
        // The node goes through the application's fragment data under this key, not as an Intent
        // extra.
        me.addFragmentData("com.melritia.libuic8.intent.size.review", node);

        Intent intent = new Intent(getActivity(), SizeChartDetailsActivity.class);
        requireActivity().startActivity(intent);
    }
}
