/*
 * Shows one size chart review as an editable grid and sends the user's edits back to the server. A
 * refresh, whether from onResume, the menu, a swipe or after a successful write, sends a request
 * through NetworkRepositorySizeChartDetails. Each result arrives through a ViewModelHttpResponse
 * observer registered in onCreate. parseSizeCharts builds the review's node tree from the JSON
 * reply; setupMenuData then lists the (review size, sample) pairs, and setupGrid turns each
 * dimension or divider into one row of eight columns in the unit the user picked. Tapping an
 * Actuals or Revised cell opens a static FragmentDialogKeyboard whose keys drive a FieldEditor;
 * committed values go out as C8ChangeNode writes via setField, and a refresh follows. The grid
 * rows, listSizeChartDimension and listNodeSizeChartReviewDimension are built in the same order
 * and are indexed by the same row number.
 */
package com.melritia.libuic8.fragment;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.ICmdChartDetails;
import com.melritia.libuic8.register.NetworkRepositorySizeChartDetails;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSizeChartDetailsChangeName;
import com.melritia.libuic8.register.ViewModelSizeChartDetailsSetField;
import com.melritia.libuic8.register.ViewModelSizeChartDetailsToggleLink;
import com.melritia.libuic8.register.ViewModelSizeChartReviewsAction;
import com.melritia.libuic8.register.ViewModelSizeChartReviewsRefresh;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.FragmentDialogKeyboard;
import com.melritia.libuic8.util.IGridCellClicked;
import com.melritia.libuic8.util.IKeyButtonClicked;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.KeyButton;
import com.melritia.libuic8.util.MyKey;
import com.melritia.libuic8.util.MyKeyboardFull;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.RecycleViewGridLeftHeaders;
import com.google.common.collect.Iterables;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on FragmentBase for TAG_REQUEST, setProgressStatus, the swipe-refresh hook and mRefresh.
 * Nodes are handed between screens through App.getApplication() fragment-data keys, not through
 * the Bundle arguments.
 */
public class FragmentSizeChartsDetails extends FragmentBase {
    /**
     * Key under which openImage stores the chosen ApparelDimension node in the App fragment-data
     * store; FragmentDialogImage gets only this key and reads the node back from there.
     */
    private static final String BUNDLE_KEY_IMAGE = "FragmentSizeChartsDetails.Image.Key";
    public static final String TAG = "FSizeChartsDetails";
    static final String BUNDLE_KEY_SIZE_CHART_REVIEW_SIZE ="refSizeChartReviewSize";
    static final String BUNDLE_KEY_INDEX_SAMPLE ="indexSample";
    static final String BUNDLE_KEY_SELECTED_SAMPLE ="selected_sample;";
    static final String BUNDLE_KEY_LISTENER ="listener;";
    static final String BUNDLE_KEY_SELECTED_URL ="selected_url;";
    static final String BUNDLE_KEY_SELECTED_UNITS ="selected_units;";
    /**
     * Localized with an English fallback. onMenuActionSelected tells the actions apart by
     * comparing these title strings, so the three must differ from each other.
     */
    static final String MENU_PASS_TITLE = LocalizedData.getInstance().getEmptyModuleValuDef("ReviewApprove", "Pass");
    static final String MENU_CANCEL_TITLE = LocalizedData.getInstance().getEmptyModuleValuDef("ReviewCancel", "Cancel");
    static final String MENU_FAIL_TITLE = LocalizedData.getInstance().getEmptyModuleValuDef("ReviewFail", "Fail");
    /**
     * Order sets which template slot shows which action: onOpenAction puts entry i into
     * Constants.TEMPLATE_ACTIONS[i].
     */
    static final String[] MENU_ACTIONS = { MENU_PASS_TITLE, MENU_FAIL_TITLE, MENU_CANCEL_TITLE };
    /**
     * One width resource per grid column, in the same order as the COL_* indices below.
     */
    static final int[] COL_WIDTH = {
            R.dimen.grid_width_title_wide,
            R.dimen.grid_width_title_wide_digit,
            R.dimen.grid_width_title_wide_digit,
            R.dimen.grid_width_title_wide_digit,
            R.dimen.grid_width_title_wide_digit,
            R.dimen.grid_width_title_wide_digit,
            R.dimen.grid_width_title_wide_digit,
            R.dimen.grid_width_title_wide_comment
    };

    public static final String ATTR_COL_DESCR = null;
    public static final String ATTR_COL_TOL_MINUS = null;
    public static final String ATTR_COL_TOL = null;
    public static final String ATTR_COL_TARGET = null;
    public static final String ATTR_COL_ACTUAL = "Actuals";
    public static final String ATTR_COL_DELTA = null;
    public static final String ATTR_COL_REVISED = "Revised";
    public static final String ATTR_COL_COMMENT = null;

    /**
     * Column indices double as list positions: setupGrid adds each row's cells at these positions
     * and setupCols adds headers in the same order, so the values must stay 0..7 without gaps.
     */
    public static final int COL_DESCR = 0;
    public static final int COL_TOL_MINUS = 1;
    public static final int COL_TOL = 2;
    public static final int COL_TARGET = 3;
    public static final int COL_ACTUAL = 4;
    public static final int COL_DELTA = 5;
    public static final int COL_REVISED = 6;
    public static final int COL_COMMENT = 7;

    /**
     * Per-column tap permission. It is ANDed with the row's writability in setupGrid, so only
     * Actuals (4), Revised (6) and Comment (7) can ever be tapped, and only on writable dimension
     * rows.
     */
    static final boolean CLICKABLE[] = { false,false,false,false, true,false, true, true };
    static final int DRAWABLE_CLICKABLE = R.drawable.background_bordered_white_rippled;

    /**
     * Sentinel for "no value". isEmptyField treats it (and any negative number) as empty, and
     * setActuals/setRevised send it to the server when a cell is cleared.
     */
    public static final String EMPTY = "-999";
    public static final float EMPTY_FLOAT = -999;

    /**
     * Static so that the static FieldEditor and setBtnTarget can reach it. Non-null means a
     * keyboard dialog is open: listenerGrid refuses to open a second one, and listenerKeyboard
     * sets it back to null when the dialog reports closing with a null key.
     */
    static FragmentDialogKeyboard keyboard = null;

    /**
     * Positions in both the units array and the radio buttons array; the three must stay in the
     * same order.
     */
    static final int BTN_CM = 0;
    static final int BTN_MM = 1;
    static final int BTN_DEC = 2;
    static final int BTN_PARTS = 3;

    private static int REQUEST_CODE = 1000;

    /**
     * Number of grid columns, set by setupCols from the header count. updateComments uses it as
     * the row stride of the flat adapter.
     */
    int COLS;

    View rootView;
    RecycleViewGridLeftHeaders myRecycleView;
    List<IC8Node> listSizeChartDimension;
    /**
     * Same order as the radio buttons and BTN_* indices. processNodeChildAdmin searches this array
     * by getDescr() to find the server's default unit.
     */
    ActivityUtils.SIZE_UNITS units[] = {
            ActivityUtils.SIZE_UNITS.CM,
            ActivityUtils.SIZE_UNITS.MM,
            ActivityUtils.SIZE_UNITS.INCH_DEC,
            ActivityUtils.SIZE_UNITS.INCH_PART
    };
    /**
     * Computed in setupGrid from the revision's freeze flag and write rights. It gates whether
     * dimension cells are tappable and whether the Actions menu item is enabled and visible.
     */
    boolean isWritable;
    ActivityUtils.FRACTION fraction;
    /**
     * Unit used to format every number in the grid and to convert keyboard input back in
     * setActuals/setRevised; setupUnits sets it from selectedUnits.
     */
    ActivityUtils.SIZE_UNITS currentUnits;

    IC8Node nodeProductSpecAdmin;
    ActivityUtils.SIZE_UNITS serverUnits;
    /**
     * -1 until processNodeChildAdmin fills in the server's default. After that it holds the user's
     * choice, which survives recreation through the saved state.
     */
    int selectedUnits = -1;
    /**
     * One entry per grid row, in row order. The entry is null for divider rows and for dimensions
     * that have no SizeChartReviewDimension child, so setActuals/setRevised can look up a row's
     * node directly by row number.
     */
    List<IC8Node> listNodeSizeChartReviewDimension;
    /**
     * URL of the SizeChartReviewSize behind the selected menu entry. setupGrid uses it to pick, in
     * each dimension, the review dimension that refers to this size.
     */
    String refSizeChartReviewSize;
    /**
     * Position of the selected sample among its review size's Sample children; setupGrid uses it
     * as the index into the Actuals values.
     */
    int indexSample = 0;
    IC8Node nodeSizeChartReview;
    /**
     * Flattened (review size, sample) pairs shown in the sample popup, rebuilt by setupMenuData on
     * each refresh.
     */
    ArrayList<MenuEntry> menuEntries = new ArrayList<>(5);
    /**
     * Index into menuEntries, or -1 when there are no samples. setupMenuData normalizes it after
     * each rebuild.
     */
    int selectedItem = -1;
    Toolbar toolbar;
    View focusable;
    boolean isAutoFillRevised;
    /**
     * Column titles rebuilt by setupCols; the grid gets this same list instance on creation and on
     * each update.
     */
    ArrayList<RecycleViewGridLeftHeaders.CellDataBase> headers = new ArrayList(6);
    /**
     * parseSizeCharts keeps only SizeChartReview nodes whose URL equals this value, ignoring case.
     */
    String nodeSizeChartReviewUrl;
    public static FragmentSizeChartsDetails newInstance() {
        return new FragmentSizeChartsDetails();
    }

    @Override
    public void onMainAction(int id) {

    }

    ViewModelHttpResponse httpActionResponseViewModel;
    ViewModelHttpResponse httpRefreshResponseViewModel;
    ViewModelHttpResponse httpToggleLinkResponseViewModel;
    ViewModelHttpResponse httpChangeNameResponseViewModel;
    ViewModelHttpResponse httpSetFieldResponseViewModel;

    @Override
    public void onNodeSelected(IC8Node node) {
    }

    /**
     * One entry per sample under a review size. index becomes indexSample when the entry is
     * chosen; key is the sample's position found by findSampleKey, sent as the map key when
     * writing Actuals.
     */
    static class MenuEntry {
        IC8Node nodeSizeChartReviewSize;
        IC8Node nodeSample;
        int index;
        int key;

        public MenuEntry(IC8Node nodeSizeChartReviewSize, int index, IC8Node nodeSample, int key) {
            this.nodeSizeChartReviewSize = nodeSizeChartReviewSize;
            this.nodeSample = nodeSample;
            this.index = index;
            this.key = key;
        }
    }

    /**
     * Loads the size configuration and then refreshes the review data. On failure the error is
     * shown and the refresh still runs, so the grid loads either way.
     */
    ICustomCallbackSelectors listenerUserConfig = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            FragmentSizeChartsDetails.this.processUserDefinedConfig(response);
            FragmentSizeChartsDetails.this.updateSizeData();
        }

        @Override
        public void requestDidFailWithError(C8Response response) {
            super.requestDidFailWithError(response);
            App.getApplication().showError(response != null ? response.getErrorString() : "Failed get server User defined configuration");
            FragmentSizeChartsDetails.this.updateSizeData();
        }
    };

    /**
     * Observers are registered here, with the fragment as lifecycle owner, before any request can
     * be sent. The review node comes from the App store and is read again in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        nodeProductSpecAdmin = PersistenceManager.getInstance().getProductSpecAdmin();
        nodeSizeChartReview = (IC8Node) App.getApplication().getFragmentData("com.melritia.libuic8.intent.size.review");

        // setup view models
        setupRefreshViewModel();
        setupSeachSizeChartsViewModel();
        setupToggleLinkViewModel();
        setupChangeNameViewModel();
        setupSetFieldViewModel();
    }


    /**
     * Connects the view model for pass/fail/cancel action requests: a response goes to onActionOK,
     * an error to the shared failure handler.
     */
    void setupSeachSizeChartsViewModel(){
        httpActionResponseViewModel = new ViewModelProvider(this).get(ViewModelSizeChartReviewsAction.class);
        httpActionResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                FragmentSizeChartsDetails.this.onActionOK(c8Response);
            }
        });

        httpActionResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                Log.e(TAG, "!!!!!!!!!Error Size Chart action failed");
                ActivityUtils.onRequestFailure(FragmentSizeChartsDetails.this, c8Response,null);
            }
        });
    }

    /**
     * A result counts as success only with both a JSON body and the success flag; success
     * refetches the review so the screen shows the new state.
     */
    protected void onActionOK(C8ResponseData c8ResponseData) {
        setProgressStatus(Boolean.FALSE);
        C8Response response = c8ResponseData.c8Response;
        if (response.getJsonObject() != null && response.isSuccessed()) {
            Log.d(TAG, "Action success");
            onRefresh();
        } else {
            Log.d(TAG, "Action failed");
            ActivityUtils.onRequestFailure(FragmentSizeChartsDetails.this, c8ResponseData, null);
        }
        return;
    }

    /**
     * Connects the refresh view model: data replies go to onRefreshOK, transport errors to
     * ActivityUtils.onRequestFailure.
     */
    void setupRefreshViewModel() {
        httpRefreshResponseViewModel = new ViewModelProvider(this).get(ViewModelSizeChartReviewsRefresh.class);
        httpRefreshResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                FragmentSizeChartsDetails.this.onRefreshOK(c8Response);
            }
        });

        httpRefreshResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                Log.e(TAG, "!!!!!!!!!Error Size Chart details refresh failed");
                ActivityUtils.onRequestFailure(FragmentSizeChartsDetails.this, c8Response,null);
            }
        });
    }

    /**
     * A null map means parseSizeCharts has already shown an error. An empty map means the reply
     * did not contain the review, so the screen closes. Otherwise the first review in insertion
     * order replaces the current node, and then the menu and grid are rebuilt in that order,
     * because setupGrid reads indexSample and refSizeChartReviewSize set by setupMenuData.
     */
    protected void onRefreshOK(C8ResponseData c8ResponseData) {
        Log.d(TAG, "Search success");
        setProgressStatus(Boolean.FALSE);
        C8Response response = c8ResponseData.c8Response;
        try{
            Map<String, IC8Node> map = parseSizeCharts(response);
            if(map == null){
                return;
            }
            if(map.size() == 0){
                Log.e(TAG, "!!!!!!!!!!!!Error no sizeChartReview found");
                getActivity().onBackPressed();
                return;
            }
            // All keys in the map share nodeSizeChartReviewUrl apart from letter case, so this is
            // the requested review.
            nodeSizeChartReview = map.values().iterator().next();

            setupMenuData();

            setupInitialVals(selectedItem);

        }catch (Throwable th){
            Log.e(TAG, "!!!!!!!!!Error failed to process size chart review details refresh", th);
            App.getApplication().showError("Failed to process size chart review details");
        }
    }

    /**
     * Connects the link-toggle view model; on success onToggleLinkOK refetches the data.
     */
    void setupToggleLinkViewModel(){
        httpToggleLinkResponseViewModel = new ViewModelProvider(this).get(ViewModelSizeChartDetailsToggleLink.class);
        httpToggleLinkResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                FragmentSizeChartsDetails.this.onToggleLinkOK(c8Response);
            }
        });

        httpToggleLinkResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                Log.e(TAG, "!!!!!!!!!Error Size Chart details toggle link failed");
                ActivityUtils.onRequestFailure(FragmentSizeChartsDetails.this, c8Response,null);
            }
        });
    }

    /**
     * The toggle changes the dimension's Actual reference, which decides the grey title in the
     * grid, so the data is reloaded.
     */
    protected void onToggleLinkOK(C8ResponseData c8ResponseData) {
        Log.i(TAG, "Toggle link successfull");
        onRefresh();
    }

    /**
     * Connects the rename view model; on success onChangeNameOK refetches so the new dimension
     * name appears.
     */
    void setupChangeNameViewModel(){
        httpChangeNameResponseViewModel = new ViewModelProvider(this).get(ViewModelSizeChartDetailsChangeName.class);
        httpChangeNameResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                FragmentSizeChartsDetails.this.onChangeNameOK(c8Response);
            }
        });

        httpChangeNameResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                Log.e(TAG, "!!!!!!!!!Error Size Chart details change name failed");
                ActivityUtils.onRequestFailure(FragmentSizeChartsDetails.this, c8Response,null);
            }
        });
    }

    protected void onChangeNameOK(C8ResponseData c8ResponseData) {
        Log.i(TAG, "Change name successfull");
        onRefresh();
    }


    /**
     * Attached to a setField request as user data so onSetFieldOK can tell which column was
     * written; the no-arg form marks no column with -1.
     */
    class ColumnInfo implements IRequestInfo {
        public int col;

        public ColumnInfo(){
            col = -1;
        }

        public ColumnInfo(int col) {
            this.col = col;
        }
    }


    void setupSetFieldViewModel(){
        httpSetFieldResponseViewModel = new ViewModelProvider(this).get(ViewModelSizeChartDetailsSetField.class);
        httpSetFieldResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                FragmentSizeChartsDetails.this.onSetFieldOK(c8Response);
            }
        });

        httpSetFieldResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                Log.e(TAG, "!!!!!!!!!Error Size Chart details set field failed");
                ActivityUtils.onRequestFailure(FragmentSizeChartsDetails.this, c8Response, null);
            }
        });
    }

    /**
     * Waits 200 ms on a Timer thread, then checks the activity is still running and switches to
     * the UI thread. Writes to Actuals and Revised trigger a full refresh so delta and colours are
     * recomputed; a comment write only clears the progress indicator, since the cell already shows
     * the typed text.
     */
    protected void onSetFieldOK(C8ResponseData responseData) {

        TimerTask action = new TimerTask() {
            public void run() {
                if(!ActivityUtils.isActivityRunning(FragmentSizeChartsDetails.this.getActivity())){
                    return;
                }
                FragmentSizeChartsDetails.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressStatus(Boolean.FALSE);
                        ColumnInfo columnInfo = (ColumnInfo)responseData.userData;
                        if(columnInfo.col != FragmentSizeChartsDetails.COL_COMMENT){
                            onRefresh();
                        }
                    }});
            }};
        Timer timer = new Timer();
        long delayMs = 200;
        timer.schedule(action, delayMs);
    }

    /**
     * Kept so setActionStatus can show or hide the Actions item after the grid has worked out
     * isWritable.
     */
    Menu optionsMenu;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_size_review_details, menu);
        optionsMenu = menu;
        C8Util.updateMenuTitles(menu, R.id.action_reviews, LocalizedData.getInstance().getGroupValue("Review", "Plural"));
        C8Util.updateMenuTitles(menu, R.id.action_actions, LocalizedData.getInstance().getEmptyModuleValue("Actions"));
        C8Util.updateMenuTitles(menu, R.id.action_refresh,LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Refresh"));
    }

    /**
     * Runs whenever the menu is redrawn, keeping the Actions item in step with the last computed
     * isWritable.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem menuItem = menu.findItem(R.id.action_actions);
        menuItem.setEnabled(isWritable);
    }

    /**
     * While OnClickSafeListener reports busy, the click is consumed and a warning shown. Otherwise
     * the grid selection and soft keyboard are closed first, so no half-edited cell stays selected
     * behind a popup or new screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }
        closeKeyboard();

        int id = item.getItemId();
        // The resource entry name of the item id is what gets logged as the button name.
        String strEntryName = getResources().getResourceEntryName(id);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), strEntryName);

        if (id == R.id.action_refresh) {
            Log.i(TAG, "On cmd Refresh");
            onRefresh();
            return true;
        }
        if (id == R.id.action_reviews) {
            Log.i(TAG, "On cmd Reviews");
            openReviewPages();
            return true;
        }
        if (id == R.id.action_actions) {
            Log.i(TAG, "On cmd Actions");
            onOpenAction();
            return true;
        }
        if (id == android.R.id.home) {
            FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The review node goes through the App store under a fixed key; the Bundle stays empty.
     */
    public void openReviewPages() {
        Bundle bundle = new Bundle();
        App.getApplication().addFragmentData("com.melritia.libuic8.selected.review", nodeSizeChartReview);
        FragmentBaseKlassBundle fragmentBase = new FragmentBaseKlassBundle(bundle, FragmentChartReviewPages.class);
        getActivityInterface().openFragment(fragmentBase);
    }

    /**
     * Needs at least one sample (selectedItem >= 0). The popup inflates a template menu of hidden
     * items with fixed ids, checks the slot of the current selection, and makes one slot visible
     * per menu entry.
     */
    void onOpenPopupSample() {
        closeKeyboard();
        if (selectedItem < 0) {
            // no samples to show
            App.getApplication().showMsg(R.string.notify_no_samples);
            FirebaseAnalyticsUtils.logError(TAG, App.getApplication().getC8user(), App.getApplication().getResources().getString(R.string.notify_no_samples));
            return;
        }
        IconizedMenu popup = new IconizedMenu(getActivity(), sampleMidle);
        Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_popup_checkable_template, menu);

        Menu menu2 = popup.getMenu();
        MenuItem item = menu2.findItem(Constants.TEMPLATE_ACTIONS[selectedItem]);
        item.setChecked(true);

        OnClickSafeListener clickSafeListener = getOptionsMenuSelectedClickListener();
        popup.setOnMenuItemClickListener(clickSafeListener);
        // If there are more entries than template slots, the extra entries are not shown.
        int count = Math.min(menuEntries.size(), Constants.TEMPLATE_ACTIONS.length);
        // show menu entries
        for (int i = 0; i < count; i++) {
            MenuEntry menuEntry = menuEntries.get(i);
            item = popup.getMenu().findItem(Constants.TEMPLATE_ACTIONS[i]);
            item.setVisible(true);

            // Title is "<product size>  <sample>", taken from the first ProductSize child, which
            // parseSizeCharts attaches by reference.
            IC8Node sample = menuEntry.nodeSample;
            String name = sample.getName();
            List<IC8Node> listSizeName = sample.findChildren("ProductSize");
            IC8Node nodeSize = listSizeName.get(0);
            String nameSize = nodeSize.getName();
            item.setTitle(nameSize + "  " + name);
        }

        popup.show();
    }

    /**
     * The runnable reads the clicked item from the listener when it runs, so one listener serves
     * every item of the menu it is attached to.
     */
    OnClickSafeListener getOptionsItemSelectedClickListener() {
        OnClickSafeListener clickSafeListener = new OnClickSafeListener();
        Runnable runnable = new Runnable() {
            public void run() {
                FragmentSizeChartsDetails.this.onOptionsItemSelected(clickSafeListener.getMenuItem());
            }
        };
        clickSafeListener.setRunnable(runnable);
        return clickSafeListener;
    }

    /**
     * Same wrapping as above, but a chosen sample slot goes to onMenuSelected.
     */
    OnClickSafeListener getOptionsMenuSelectedClickListener() {
        OnClickSafeListener clickSafeListener = new OnClickSafeListener();
        Runnable runnable = new Runnable() {
            public void run() {
                FragmentSizeChartsDetails.this.onMenuSelected(clickSafeListener.getMenuItem());
            }
        };
        clickSafeListener.setRunnable(runnable);
        return clickSafeListener;
    }

    /**
     * Anchored to the toolbar's Actions item. The first MENU_ACTIONS.length template slots are
     * shown with the localized Pass, Fail and Cancel titles, so the template must have at least
     * that many slots.
     */
    void onOpenAction() {
        closeKeyboard();
        View menuItemView = toolbar.findViewById(R.id.action_actions);
        IconizedMenu popup = new IconizedMenu(getActivity(), menuItemView);
        // Inflate the menu from xml
        popup.getMenuInflater().inflate(R.menu.menu_popup_template, popup.getMenu());

        OnClickSafeListener clickSafeListener = new OnClickSafeListener();
        Runnable runnable = new Runnable() {
            public void run() {
                FragmentSizeChartsDetails.this.onMenuActionSelected(clickSafeListener.getMenuItem());
            }
        };
        clickSafeListener.setRunnable(runnable);
        popup.setOnMenuItemClickListener(clickSafeListener);

        int count = MENU_ACTIONS.length;
        // show menu entries
        for (int i = 0; i < count; i++) {
            MenuItem item = popup.getMenu().findItem(Constants.TEMPLATE_ACTIONS[i]);
            item.setVisible(true);
            item.setTitle(MENU_ACTIONS[i]);
        }
        popup.show();
    }

    /**
     * Dispatches on the visible title, not the item id. Pass and Fail go straight to the server;
     * Cancel asks for confirmation first.
     */
    void onMenuActionSelected(MenuItem item) {
        int id = item.getItemId();
        String strTitle = item.getTitle().toString();
        Log.d(TAG, "Selected action " + id + " Title:" + strTitle);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), strTitle);
        if (strTitle.equals(MENU_PASS_TITLE)) {
            onAction("ReviewApprove");
        } else if (strTitle.equals(MENU_CANCEL_TITLE)) {
            onActionCancell();
        } else if (strTitle.equals(MENU_FAIL_TITLE)) {
            onAction("ReviewFail");
        } else {
            App.getApplication().showError("Uknown command " + strTitle);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside; only the positive button sends
     * ReviewCancel, and both buttons are logged.
     */
    void onActionCancell() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alert_custom);
        builder
            .setMessage(R.string.review_cancel_alert)
            .setCancelable(false)
            .setTitle(R.string.title_alert)
            .setPositiveButton(R.string.confirm_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onAction("ReviewCancel");
                    String strEntryName = getResources().getResourceEntryName(R.string.confirm_positive);
                    FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog", strEntryName, getString(R.string.title_alert));
                }})
            .setNegativeButton(R.string.confirm_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String strEntryName = getResources().getResourceEntryName(R.string.confirm_negative);
                    FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog", strEntryName,getString(R.string.title_alert));

                    dialog.cancel();
                }});
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each call makes a fresh repository bound to the action view model, so its result comes back
     * through onActionOK, which clears the progress indicator.
     */
    void onAction(String action) {
        setProgressStatus(Boolean.TRUE);
        NetworkRepositorySizeChartDetails networkRepositorySizeChartDetails = new NetworkRepositorySizeChartDetails();
        networkRepositorySizeChartDetails.setC8ResponseLiveData(httpActionResponseViewModel);
        setProgressStatus(Boolean.TRUE);
        networkRepositorySizeChartDetails.onAction(action, nodeSizeChartReview, TAG_REQUEST);
    }

    /**
     * Menu refresh, write results and swipe all take this one path: stop running requests, then
     * refetch.
     */
    void onRefresh() {
        onSwipeRefreshTriggered();
    }

    /**
     * Clears the grid selection (-1) and hides the soft keyboard. Any exception is ignored,
     * because this is also called from onPause and from clicks when the grid or activity may
     * already be gone.
     */
    void closeKeyboard() {
        try {
            if (myRecycleView != null) {
                myRecycleView.getAdapterGrid().setSelectedPos(-1);
            }
            ActivityUtils.hideKeyboard(getActivity());
        } catch (Throwable th) {
        }
    }

    /**
     * Moves focus to a dedicated focusable view so no text cell keeps focus, then hides the soft
     * keyboard.
     */
    void removeFocus() {
        focusable.requestFocus();
        ActivityUtils.hideKeyboard(getActivity());
    }

    View cardView;
    View sampleLayout;
    View sampleMidle;
    TextView title;
    TextView titleStyle;
    TextView textViewSize;
    TextView textViewSample;
    String textSample;
    TextView titleStatusRevised;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The class name is the request tag passed to every repository call made by this fragment.
        TAG_REQUEST = this.getClass().getName();
        rootView = inflater.inflate(R.layout.style_details_chart_review_details, container, false);
        rootView.setTag(TAG);
        rootView.setOnClickListener(new OnClickSafeListener(new Runnable() {
            public void run() {
                closeKeyboard();
            }
        }));
        // On recreation, the selection, sample index, review URL and unit come back from the saved
        // state. Otherwise the grid references are cleared, so setupGrid will build a new
        // RecycleViewGridLeftHeaders.
        if(savedInstanceState != null) {
            refSizeChartReviewSize = savedInstanceState.getString(BUNDLE_KEY_SIZE_CHART_REVIEW_SIZE);
            indexSample = savedInstanceState.getInt(BUNDLE_KEY_INDEX_SAMPLE);
            selectedItem = savedInstanceState.getInt(BUNDLE_KEY_SELECTED_SAMPLE);
            nodeSizeChartReviewUrl = savedInstanceState.getString(BUNDLE_KEY_SELECTED_URL);
            selectedUnits = savedInstanceState.getInt(BUNDLE_KEY_SELECTED_UNITS);
        }else{
            myRecycleView = null;
            listSizeChartDimension = null;
            listNodeSizeChartReviewDimension = null;
        }

        sampleMidle = rootView.findViewById(R.id.size_middle);
        focusable = rootView.findViewById(R.id.focusable);

        // The title view lives in the activity's toolbar, not in this fragment's layout; setupGrid
        // writes the review name into it.
        toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        title = (TextView)toolbar.findViewById(R.id.toolbar_title);

        titleStyle = (TextView)rootView.findViewById(R.id.style_name);
        // Reads the style image stored in the App store by the previous screen, only for its name.
        IC8NodeImage image = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        titleStyle.setText(image.getName());

        titleStatusRevised = (TextView)rootView.findViewById(R.id.review_status_revised);

        textViewSize = (TextView)rootView.findViewById(R.id.size_name);
        textViewSample = (TextView)rootView.findViewById(R.id.sample_name);
        cardView = rootView.findViewById(R.id.card_view);
        cardView.setOnClickListener(new OnClickSafeListener(new Runnable() {
            public void run() {
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(R.id.card_view));
                onOpenPopupSample();
            }
        }));
        sampleLayout = rootView.findViewById(R.id.sample_layout);

        TextView textview = (TextView)rootView.findViewById(R.id.size_label);
        textview.setText( C8WebService.getInstance().getLocalizedEntry("Sample", "Attr", "ProductSize"));
        textview = (TextView)rootView.findViewById(R.id.sample_label);
        textSample = C8WebService.getInstance().getLocalizedName(C8WebService.getInstance().getLocalizedName("Sample"));
        textview.setText(textSample);

        radioBtnCm = (RadioButton)rootView.findViewById(R.id.btn_cm);
        radioBtnMm = (RadioButton)rootView.findViewById(R.id.btn_mm);
        radioBtnInchDec = (RadioButton)rootView.findViewById(R.id.btn_inches_decimal);
        radioBtnInchParts = (RadioButton)rootView.findViewById(R.id.btn_inches_parts);
        radioBtnMm = (RadioButton)rootView.findViewById(R.id.btn_mm);
        radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup);
        buttons =  new RadioButton[]{radioBtnCm,radioBtnMm, radioBtnInchDec, radioBtnInchParts};
        // Each button captures its own unit index. A tap rebuilds the grid only when the unit
        // really changes, then closes the keyboard.
        for(int i = 0; i < buttons.length; i++) {
            final int pos = i;
            buttons[i].setOnClickListener(new OnClickSafeListener(new Runnable() {
                public void run() {
                    if (pos != selectedUnits) {
                        selectedUnits = pos;
                        setupGrid(null);
                    }
                    closeKeyboard();
                }
            }));
        }

        // Hands the view to the base class, which sets up its own views such as mRefresh used just
        // below.
        onMyViewCreated(rootView, savedInstanceState);

        if (mRefresh != null) {
            mRefresh.setOnClickListener(new OnClickSafeListener(new Runnable() {
                public void run() {
                    closeKeyboard();
                }
            }));
        }

        return rootView;
    }

        @Override
    public void onPause() {
        super.onPause();
        closeKeyboard();
    }

    /**
     * Only the selection, sample index, review URL and unit are kept. The nodes themselves are
     * read again from the App store in onResume and refetched.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_KEY_SIZE_CHART_REVIEW_SIZE, refSizeChartReviewSize);
        outState.putInt(BUNDLE_KEY_INDEX_SAMPLE, indexSample);
        outState.putInt(BUNDLE_KEY_SELECTED_SAMPLE, selectedItem);
        outState.putString(BUNDLE_KEY_SELECTED_URL, nodeSizeChartReviewUrl);
        outState.putInt(BUNDLE_KEY_SELECTED_UNITS, selectedUnits);

        super.onSaveInstanceState(outState);
    }

    /**
     * Checks only the button at selectedUnits and copies that unit into currentUnits. If
     * selectedUnits is outside 0..3, no button is checked and currentUnits keeps its old value.
     */
    void setupUnits(){
        radioGroup.clearFocus();
        radioGroup.clearCheck();
        for(int i = 0; i < buttons.length; i++){
            if(i == selectedUnits){
                buttons[i].setChecked(true);
                currentUnits = units[selectedUnits];
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), TAG + selectedUnits);
            }else{
                buttons[i].setChecked(false);
            }
        }
    }

    /**
     * Builds the eight column titles in COL_* order, mostly from server-localized attribute names;
     * the delta column uses a module string because it is not a stored attribute.
     */
    void setupCols(){
        String[] vals = {
            C8WebService.getInstance().getLocalizedEntry("ApparelDimension", "Attr", "Description"),
            C8WebService.getInstance().getLocalizedEntry("SizeChartDimension", "Attr", "ToleranceNegative"),
            C8WebService.getInstance().getLocalizedEntry("SizeChartDimension", "Attr", "Tolerance"),
            C8WebService.getInstance().getLocalizedEntry("SizeChartReviewDimension", "Attr", "Target"),
            C8WebService.getInstance().getLocalizedEntry("SizeChartReviewDimension", "Attr", "Actuals"),
            LocalizedData.getInstance().getEmptyModuleValue("SizeChartReviewActualGap"),
            C8WebService.getInstance().getLocalizedEntry("SizeChartReviewDimension", "Attr", "Revised"),
            C8WebService.getInstance().getLocalizedEntry("SizeChartDimension", "Attr", "ReviewComment"),
        };

        headers.clear();
        for(String val : vals){
            headers.add(new RecycleViewGridLeftHeaders.CellDataBase(val));
        }

        COLS = headers.size();
    }

    /**
     * The inner catch covers parsing of a successful reply; the outer catch covers anything else,
     * such as a null response reaching isSuccessed().
     */
    void processUserDefinedConfig(C8Response response) {
        try {
            if (response.isSuccessed()) {
                try {
                    nodeProductSpecAdmin = ActivityUtils.processSizeConfig(response);
                } catch (Throwable th) {
                    Log.e(TAG, "!!!!!!!!Error problem parsing processUserDefinedConfig response ", th);
                    App.getApplication().showError(response != null ? response.getErrorString() : "Failed to process User defined configuration");
                }
            } else {
                Log.e(TAG, "!!!!!!!!Error problems in response processUserDefinedConfig");
                App.getApplication().showError(response != null ? response.getErrorString() : "Failed get User defined configuration");
            }
        } catch (Throwable th) {
            Log.e(TAG, "!!!!!!!!Error problems in processUserDefinedConfig", th);
        }
    }

    /**
     * Stopping running requests first keeps an older reply from overwriting the one requested
     * here.
     */
    @Override
    void onSwipeRefreshTriggered() {
        stopHttpRequests();
        updateSizeData();
    }

    /**
     * The reply arrives in onRefreshOK through the refresh view model.
     */
    void updateSizeData() {
        setProgressStatus(Boolean.TRUE);
        NetworkRepositorySizeChartDetails networkRepositorySizeChartDetails = new NetworkRepositorySizeChartDetails();
        networkRepositorySizeChartDetails.setC8ResponseLiveData(httpRefreshResponseViewModel);
        networkRepositorySizeChartDetails.updateSizeData(nodeSizeChartReview, TAG_REQUEST);
    }


    /**
     * Receives FieldEditor's commands. VAL replaces the selected cell's text as the user types;
     * DOWN and UP save and move the selection; DONE saves only if a cell is still selected. A null
     * movement, which FieldEditor sends after non-navigation keys, matches no branch and does
     * nothing.
     */
    IResultListener listenerCmd = new IResultListener() {
        public void onCmd(MOVEMENT movement, String data, int position) {
            if (myRecycleView == null) {
                Log.e(TAG, "!!!!!!!!!!!!Error onCmd myRecycleView is null");
                return;
            }
            if (movement == MOVEMENT.VAL) {
                myRecycleView.getAdapterGrid().setValSelected(data);
            } else if (movement == MOVEMENT.DOWN) {
                moveSelection(false);
            } else if (movement == MOVEMENT.UP) {
                moveSelection(true);
            } else if (movement == MOVEMENT.DONE) {
                if (!myRecycleView.getAdapterGrid().isCellSelected()) {
                    return;
                }
                setSelectedValue();
            }
        }
    };

    /**
     * Called from the image dialog. position indexes listSizeChartDimension, which holds divider
     * rows as well as dimensions, so it equals the grid row.
     */
    void onSave(int position, String newVal) {
        Log.d(TAG, "onSave position:" + position + " name:" + newVal);
        if(!ActivityUtils.isFragmentUIActive(this)){
            return;
        }
        if(!ActivityUtils.isActivityRunning(getActivity())){
            return;
        }
        getActivity().runOnUiThread(new Runnable() { @Override
        public void run() {
                IC8Node node = listSizeChartDimension.get(position);
                onChangeName(node, newVal);
            }});
    }

    /**
     * Link and unlink send the same toggle request; the resulting state is whatever the server
     * sets.
     */
    void onLink(int position) {
        Log.d(TAG, "onLink");
        toggleLink(position);
    }

    void onUnlink(int position) {
        Log.d(TAG, "onUnlink");
        toggleLink(position);
    }

    /**
     * Checks that the fragment and activity are still alive, then sends the request on the UI
     * thread for the node at the given grid row.
     */
    void toggleLink(int position) {
        if(!ActivityUtils.isFragmentUIActive(this)){
            return;
        }
        if(!ActivityUtils.isActivityRunning(getActivity())){
            return;
        }
        getActivity().runOnUiThread(new Runnable() { @Override
        public void run() {
                IC8Node node = listSizeChartDimension.get(position);
                onToggleLink(node);
            }});
    }

    /**
     * Walks the first revision's dimensions, then each dimension's review dimensions, then the
     * first review size of each, and returns the position of the Sample whose URL matches; -1 if
     * none matches. For example, a match at the third Sample gives 2. It also replaces
     * listSizeChartDimension with only the SizeChartDimension children; setupGrid rebuilds that
     * list with dividers afterwards.
     */
    int findSampleKey(String url){
        int key = -1;
        List<IC8Node> listSizeChartRevision = nodeSizeChartReview.findChildren("SizeChartRevision");
        IC8Node nodeSizeChartRevision = listSizeChartRevision.get(0);
        listSizeChartDimension = nodeSizeChartRevision.findChildren("SizeChartDimension");
        for(IC8Node nodeSizeChartDimension : listSizeChartDimension){
            List<IC8Node> listSizeChartReviewDimension = nodeSizeChartDimension.findChildren("SizeChartReviewDimension");
            for(IC8Node node : listSizeChartReviewDimension){
                List<IC8Node> list = node.findChildren("SizeChartReviewSize");
                IC8Node nodeReviewSize = list.get(0);
                List<IC8Node> listSamples = nodeReviewSize.findChildren("Sample");
                for(int i = 0; i < listSamples.size(); i++){
                    IC8Node nodeSample = listSamples.get(i);
                    if(nodeSample.getUrl().equals(url)){
                        key = i;
                        break;
                    }
                }
                if(key >= 0){
                    break;
                }
            }
            if(key >= 0){
                break;
            }
        }
        return key;
    }

    /**
     * Flattens every review size's samples into menuEntries. The selection is then adjusted: none
     * selected with entries present becomes 0, no entries becomes -1, and an index past the end
     * becomes 0 (for example 5 with 3 entries → 0). Without a selection the sample area is hidden
     * and only a size name is shown.
     */
    void setupMenuData(){
        menuEntries.clear();
        List<IC8Node> listSizeChartReviewSize = nodeSizeChartReview.findChildren("SizeChartReviewSize");
        for(IC8Node nodeSizeChartReviewSize : listSizeChartReviewSize) {
            List<IC8Node> listSamples = nodeSizeChartReviewSize.findChildren("Sample");
            for (int i = 0; i < listSamples.size(); i++) {
                IC8Node nodeSample = listSamples.get(i);
                int key = findSampleKey(nodeSample.getUrl());
                MenuEntry menuEntry = new MenuEntry(nodeSizeChartReviewSize, i, nodeSample, key);
                menuEntries.add(menuEntry);
            }
        }
        int count = menuEntries.size();
        if(count > 0 && selectedItem < 0) {
            selectedItem = 0;
        }else if(count == 0){
            selectedItem = -1;
        }else if(count <= selectedItem) {
            selectedItem = 0;
        }

        if(selectedItem >= 0) {
            setupSampleMenu(selectedItem);
        }else{
            String name = findSize();
            textViewSize.setText(name);
            textViewSample.setText("--");
            sampleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the name of the selected entry's sample, or of the first entry's. With no entries it
     * falls back to the first SizeChartReviewSize child's name, and to "?" if there is none.
     */
    String findSize(){
        if(menuEntries.size() > 0 && selectedItem >= 0){
            return menuEntries.get(selectedItem).nodeSample.getName();
        }else if(menuEntries.size() > 0){
            return menuEntries.get(0).nodeSample.getName();
        }else if(menuEntries.size() == 0){
            List<IC8Node> listSize = nodeSizeChartReview.findChildren("SizeChartReviewSize");
            if(!Iterables.isEmpty(listSize)){
                return listSize.get(0).getName();
            }
        }
        return "?";
    }

    /**
     * Copies the entry's sample index and review-size URL into the fields setupGrid reads, then
     * fills the size and sample labels. The labels need the sample to have a ProductSize child.
     */
    void setupSampleMenu(int position){
        if(position < 0){
            Log.e(TAG, "!!!!!!!!!Error Menu position negative");
            return;
        }
        MenuEntry menuEntry = menuEntries.get(position);
        this.indexSample = menuEntry.index;
        this.refSizeChartReviewSize = menuEntry.nodeSizeChartReviewSize.getUrl();
        List<IC8Node> listProductSize = menuEntry.nodeSample.findChildren("ProductSize");
        textViewSize.setText(listProductSize.get(0).getName());
        textViewSample.setText(menuEntry.nodeSample.getName());
        sampleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the clicked template id back to its slot index, which is also the menuEntries index,
     * then rebuilds the grid for that sample. An id that matches no slot leaves selectedItem
     * unchanged.
     */
    void onMenuSelected(MenuItem item) {
        int id = item.getItemId();
        for (int i = 0; i < Constants.TEMPLATE_ACTIONS.length; i++) {
            if (Constants.TEMPLATE_ACTIONS[i] == id) {
                selectedItem = i;
            }
        }
        setupInitialVals(selectedItem);
    }

    /**
     * sizePos below zero skips the sample labels but still builds the grid.
     */
    void setupInitialVals(int sizePos) {
        if(sizePos >= 0) {
            setupSampleMenu(sizePos);
        }
        setupGrid(null);
    }

    /**
     * Only logs the value.
     */
    void saveVal(String str) {
        Log.d(TAG, "Set new value " + str);
    }

    /**
     * A tap on an editable numeric cell opens the custom keyboard. A tap on a changed comment cell
     * (edited with the system keyboard) sends the comment. Any other tap just redraws that row's
     * comment cell. Taps are ignored while a keyboard is already open.
     */
    IGridCellClicked listenerGrid = new IGridCellClicked() {
        public void onCellClicked(int row, int col, Rect rect) {
            Log.d(TAG, "===Clicked row:"+row+" col:"+col+(rect != null?" Rect left:"+rect.left+" top:"+rect.top+" width:"+rect.width()+" height:"+rect.height():""));
            if(myRecycleView == null) {
                Log.e(TAG, "!!!!!!!!!!!!!!Error myRecycleView is null");
                return;
            }
            if(keyboard != null){
                Log.e(TAG, "!!!!!!!!!!!!!!Error call to open another keyboard");
                return;
            }
            FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, TAG, "Grid:row="+(row+1)+",col="+(col+1));
            final RecycleViewGridLeftHeaders.CellData cellData = myRecycleView.getAdapterGrid().getCellData(row, col);
            if(cellData.clickable && !cellData.isMobileKeyboard) {
                // For an empty Actuals cell the back key is relabelled as the target key, so the
                // first tap can copy the target value instead of deleting nothing.
                String backKeyTitle = MyKeyboardFull.KEY_DELETE_BACK;
                if(col == COL_ACTUAL && TextUtils.isEmpty(myRecycleView.getAdapterGrid().getVal(row, col))){
                    MyKeyboardFull myKeyboardFull = new MyKeyboardFull();
                    backKeyTitle = myKeyboardFull.getKeyTarget();
                }
                myRecycleView.getAdapterGrid().setSelected(row, col);
                myRecycleView.getAdapterGrid().setEnableSelected(true);
                // The editor starts from the cell's current text, split into tokens, and keeps the
                // row's Target text as the value the target key copies.
                String valOriginal = myRecycleView.getAdapterGrid().getVal(row, COL_TARGET);
                String val = myRecycleView.getAdapterGrid().getVal(row, col);
                ArrayList<String> arrayListVals = ActivityUtils.getArrayString(val);
                fieldEditor = new FieldEditor(arrayListVals, valOriginal, listenerCmd);

                Point point = new Point();
                ActivityUtils.getWindowDimensions(point);
                // inch fractions need the full keyboard, other units the decimal one
                boolean isKeyboardFull = currentUnits == ActivityUtils.SIZE_UNITS.INCH_PART;
                MyKeyboardFull myKeyboardFull = new MyKeyboardFull();
                MyKey[] source = isKeyboardFull ? myKeyboardFull.keyborad : myKeyboardFull.keyboradDecimal;
                // The key arrays are fields of a new MyKeyboardFull, and the back-key slot's title
                // is set before the dialog is created from that array.
                source[getBackKeyPos(currentUnits)].title = backKeyTitle;
                keyboard = FragmentDialogKeyboard.newInstance(MyKeyboardFull.ROWS, isKeyboardFull?MyKeyboardFull.COLS:MyKeyboardFull.COL_DEC, new int[]{point.x,point.y,point.x*2,point.y*2}, listenerKeyboard, source);
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                keyboard.show(supportFragmentManager, FragmentDialogKeyboard.class.getName());

            }else if(cellData.isMobileKeyboard && col == COL_COMMENT && cellData.isChanged){
                setReviewComment(row, col);
            }else {
                updateComments(row, col);
            }
        }};

    /**
     * The clicked value arrives as col and is passed to openImage, which uses it as an index into
     * listSizeChartDimension. The popup is anchored at the header's top-right corner.
     */
    IGridCellClicked listenerLeft = new IGridCellClicked() {
        public void onCellClicked(int row, int col, Rect rect) {
            Log.d(TAG, "===listenerLeft Clicked row:" + row + " col:" + col);
            closeKeyboard();
            openImage(col, new int[]{rect.right, rect.top});
        }};

    /**
     * Guards setupGrid against running again while a build is still in progress; reset in its
     * finally block.
     */
    AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * Keeps the value being edited as a list of tokens (digits, a dot, a fraction string) with the
     * cursor at the token count. isDot and isFragment are recomputed from the joined text, and
     * each change is reported to the listener as VAL.
     */
    public static class FieldEditor {
        IResultListener listener;
        int cursor;
        ArrayList<String> arrayListVals;
        String target;
        boolean isDot = false;
        ActivityUtils.SIZE_UNITS currentUnits;
        Boolean isFragment;

        public FieldEditor(ArrayList<String> arrayListVals, String target, IResultListener listener) {
            this.listener = listener;
            initVals(arrayListVals, target);
        }

        public ArrayList<String> getVal(){
            return arrayListVals;
        }

        /**
         * Action keys: down and up ask the listener to move. Done reports the final value,
         * dismisses the static keyboard and returns. Back removes the last token. Dot is accepted
         * once and never in INCH_PART. Target copies the target value. Any other action throws.
         * Text keys are appended unless a fraction is already present.
         */
        public void onCmd(MyKey key, ActivityUtils.SIZE_UNITS currentUnits) {
            MyKey.TYPE type = key.type;
            String title = key.title;
            this.currentUnits = currentUnits;

            MyKeyboardFull myKeyboardFull = new MyKeyboardFull();
            IResultListener.MOVEMENT movement = null;
            if(type == MyKey.TYPE.ACTION) {
                if(title.equals(MyKeyboardFull.KEY_DOWN)){
                    movement = IResultListener.MOVEMENT.DOWN;
                }else if(title.equals(MyKeyboardFull.KEY_UP)){
                    movement = IResultListener.MOVEMENT.UP;
                } else if(title.equals(myKeyboardFull.getKeyDone())){
                    movement = IResultListener.MOVEMENT.DONE;
                    String val = getCurVal();
                    listener.onCmd(movement, val, cursor);
                    keyboard.dismiss();
                    return;
                } else if(title.equals(MyKeyboardFull.KEY_DELETE_BACK)){
                    int count = arrayListVals.size();
                    if(count > 0){
                        String removedVal = arrayListVals.remove(count-1);
                        count = arrayListVals.size();
                        // If the removed token contained a fraction and the token before it is a
                        // single space, the space is removed too. For example, tokens "1", " ",
                        // "3/4" shrink to "1" rather than "1 ".
                        if(removedVal.indexOf('/') > 0 && count > 0 &&
                                arrayListVals.get(count-1).equals(" ")){
                            arrayListVals.remove(count-1);
                        }
                        // Once the value is empty, the back key turns back into the target key.
                        if(arrayListVals.size() == 0){
                            setBtnTarget(true, currentUnits);
                        }
                        checkForFragment();
                        checkForDot();
                    }else{
                        setBtnTarget(true, currentUnits);
                    }
                    cursor = arrayListVals.size();
                    String val = getCurVal();
                    notifyVal(val, cursor);
                } else if(title.equals(myKeyboardFull.getKeyDot())){
                    if(isDot){
                        Log.d(TAG, "Ignore key. Dot is already here");
                    }else if(currentUnits == ActivityUtils.SIZE_UNITS.INCH_PART){
                        Log.d(TAG, "Ignore key. INCH_PART here");
                    }else {
                        isDot = true;
                        String val = myKeyboardFull.getKeyDot();
                        addString(val);
                    }
                } else if(title.equals(myKeyboardFull.getKeyTarget())){
                    setTargetVal();
                } else {
                    throw new RuntimeException("Unsupported Action " + title + " Key subtitle:" + key.subtitle);
                }
                // movement is null for back, dot and target, so the listener ignores this call;
                // those keys have already reported through notifyVal.
                listener.onCmd(movement, null, cursor);
            }else if(type == MyKey.TYPE.TEXT) {
                // isFragment can still be null if the flag has not been computed;
                // Boolean.TRUE.equals treats null as false.
                if(Boolean.TRUE.equals(isFragment)){
                    Log.d(TAG, "Ignore key. Fraction already there");
                }else {
                    addString(title);
                    setBtnTarget(false, currentUnits);
                }
            }
        }

        /**
         * Replaces all tokens with the target value's tokens, then turns the target key back into
         * back.
         */
        void setTargetVal(){
            ArrayList<String> arrayList = ActivityUtils.getArrayString(target);
            setStringArray(arrayList);
            setBtnTarget(false, currentUnits);
        }

        void setStringArray(ArrayList<String> arrayList){
            arrayListVals.clear();
            for(String str : arrayList){
                arrayListVals.add(str);
            }
            cursor = arrayListVals.size();
            checkForFragment();
            checkForDot();
            String val = getCurVal();
            notifyVal(val, cursor);
        }

        /**
         * A token with '/' after its first character counts as a fraction. A second fraction is
         * dropped. A fraction after other tokens gets a leading space, so "2" then "1/2" reads "2
         * 1/2".
         */
        void addString(String str){
            if(str.indexOf('/') > 0){
                if(isFragment != null && isFragment){
                    return;
                }else{
                    isFragment = true;
                    if(arrayListVals.size() > 0){
                        str = " "+str;
                    }
                }
            }
            arrayListVals.add(str);
            cursor = arrayListVals.size();
            checkForFragment();
            String val = getCurVal();
            notifyVal(val, cursor);
        }

        /**
         * Unlike addString, a '/' at any position counts here, including the first character.
         */
        void checkForFragment(){
            String str = getCurVal();
            isFragment = !TextUtils.isEmpty(str) && str.indexOf('/')>=0;
        }

        void checkForDot(){
            String str = getCurVal();
            isDot = str.indexOf(".")>=0;
        }

        public String getCurVal(){
            StringBuffer buffer = new StringBuffer(10);
            for(String str : arrayListVals){
                buffer.append(str);
            }
            return buffer.toString();
        }

        void notifyVal(String val, int cursor) {
            Log.d(TAG, "======Edited value:"+val+" cursor:"+cursor);
            listener.onCmd(IResultListener.MOVEMENT.VAL, val, cursor);
        }

        /**
         * Keeps the given list itself, so later key presses change that list. The cursor goes to
         * the end, and the dot and fraction flags are recomputed from the new text.
         */
        public void initVals(ArrayList<String> arrayListVals, String target) {
            this.arrayListVals = arrayListVals;
            this.cursor = this.arrayListVals.size();
            this.target = target;
            checkForFragment();
            checkForDot();
            String val = getCurVal();
            Log.d(TAG, "Editor. initVals: " + val + " Target:" + target);
        }
    }

    FieldEditor fieldEditor;

    /**
     * Sends the selected cell's value only when the adapter marks it changed, so moving over an
     * untouched cell sends nothing.
     */
    void setSelectedIfNeeded(){
        if(myRecycleView == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error setSelectedIfNeeded myRecycleView is null");
            return;
        }
        if (!myRecycleView.getAdapterGrid().isCellSelected()) {
            return;
        }
        int row = myRecycleView.getAdapterGrid().getSelectedRow();
        int col = myRecycleView.getAdapterGrid().getSelectedCol();
        if (myRecycleView.getAdapterGrid().getCellData(row, col).isChanged) {
            setValue(row, col);
        } else {
            Log.d(TAG, "Data not changed Row:" + row + " Col:" + col);
        }
    }

    /**
     * Like setSelectedIfNeeded, but exits on a negative column or row instead of asking the
     * adapter whether a cell is selected.
     */
    void setSelectedValue(){
        int col = myRecycleView.getAdapterGrid().getSelectedCol();
        if (col < 0) {
            return;
        }
        int row = myRecycleView.getAdapterGrid().getSelectedRow();
        if (row < 0) {
            return;
        }
        if (myRecycleView.getAdapterGrid().getCellData(row, col).isChanged) {
            setValue(row, col);
        }
    }

    /**
     * Only Actuals and Revised are sent from here; comments go through setReviewComment on a tap.
     */
    void setValue(int row, int col){
        if(col == COL_ACTUAL) {            Log.d(TAG, "Column actual");
            setActuals(row, col);
        }else if(col == COL_REVISED) {
            Log.d(TAG, "Column revised");
            setRevised(row, col);
        }
    }

    /**
     * Saves the current cell before moving. The editor is reseeded only when the selected row
     * really changed, for example not when moving up from the first row.
     */
    void moveSelection(boolean isUp){
        if(myRecycleView == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error moveSelection myRecycleView is null");
            return;
        }
        setSelectedIfNeeded();
        if(!myRecycleView.getAdapterGrid().isCellSelected()){
            return;
        }
        int row = myRecycleView.getAdapterGrid().getSelectedRow();
        if(isUp) {
            myRecycleView.getAdapterGrid().moveSelectedUp();
        }else{
            myRecycleView.getAdapterGrid().moveSelectedDown();
        }
        if(row != myRecycleView.getAdapterGrid().getSelectedRow()){
            onChangeCell();
        }
    }

    /**
     * Reuses the FieldEditor created when the keyboard opened, loading the newly selected cell's
     * tokens and its row's Target. The back key becomes the target key only for an empty Actuals
     * cell.
     */
    void onChangeCell(){
        if(myRecycleView == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error onChangeCell myRecycleView is null");
            return;
        }
        if(!myRecycleView.getAdapterGrid().isCellSelected()){
            return;
        }
        int row = myRecycleView.getAdapterGrid().getSelectedRow();
        int col = myRecycleView.getAdapterGrid().getSelectedCol();

        String valNew = myRecycleView.getAdapterGrid().getVal(row, COL_TARGET);
        ArrayList<String> arrayListVals = ActivityUtils.getArrayString(myRecycleView.getAdapterGrid().getVal(row, col));
        fieldEditor.initVals(arrayListVals, valNew);

        boolean isTarget = false;
        if(col == COL_ACTUAL){
            String val = myRecycleView.getAdapterGrid().getVal(row, col);
            isTarget = TextUtils.isEmpty(val);
        }
        setBtnTarget(isTarget, currentUnits);
    }

    /**
     * A dimension is linked when its Actual reference equals its Original reference. A missing
     * Actual means not linked, and setupGrid greys the title of unlinked dimensions.
     */
    public static boolean isLinked(IC8Node noddeSizeChartDimension){
        String actualValue = ActivityUtils.getValue(noddeSizeChartDimension, "Actual");
        String valOriginal = ActivityUtils.getValue(noddeSizeChartDimension, "Original");
        boolean isLinked = actualValue != null && actualValue.equals(valOriginal);
        return isLinked;
    }

    /**
     * The adapter is one flat list in row-major order, so the comment cell of row 3 with 8 columns
     * is position 3*8+7 = 31. Failures are ignored.
     */
    void updateComments(int row, int col){
        try {
            myRecycleView.getAdapterGrid().notifyItemChanged(row*COLS + COL_COMMENT);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The key command packs row and column with a width of 6: cmd 14 gives row 2, col 2 and key
     * index 14. A null key means the dialog is closing: the selected cell is saved, selection
     * editing is turned off, and the static reference is cleared so a new keyboard may open.
     */
    IKeyButtonClicked listenerKeyboard = new IKeyButtonClicked() {
        public void onKeyClicked(KeyButton keyButton) {
            if(keyButton != null) {
                int cmd = keyButton.getCmd();
                int row = cmd / 6;
                int col = cmd % 6;
                Log.d(TAG, "===Clicked cmd:" + cmd +
                        " row:" + row + " col:" + col + " type:" + keyButton.getType() + " text:" + keyButton.getText());
                MyKey myKey = keyboard.getAdapterGrid().getKeys()[row * 6 + col];
                fieldEditor.onCmd(myKey, currentUnits);
            } else {
                if (myRecycleView == null) {
                    Log.e(TAG, "!!!!!!!!!!!!Error listenerKeyboard myRecycleView is null");
                    return;
                }
                setSelectedValue();
                myRecycleView.getAdapterGrid().setEnableSelected(false);
                keyboard = null;
            }
        }
    };

    /**
     * Index of the back/target key in the key array; it differs between the full keyboard used for
     * inch fractions and the decimal keyboard.
     */
    static int getBackKeyPos(ActivityUtils.SIZE_UNITS currentUnits){
        int pos;
        if(currentUnits == ActivityUtils.SIZE_UNITS.INCH_PART){
            pos = 29;
        }else{
            pos = 14;
        }
        return pos;
    }

    /**
     * Relabels the back-key slot of the open keyboard, so the same key either copies the target or
     * deletes; without an open keyboard it does nothing.
     */
    static void setBtnTarget(boolean isTarget, ActivityUtils.SIZE_UNITS currentUnits){
        if(keyboard == null) {
            return;
        }
        MyKeyboardFull myKeyboardFull = new MyKeyboardFull();
        String title = isTarget ? myKeyboardFull.getKeyTarget() : MyKeyboardFull.KEY_DELETE_BACK;
        keyboard.getAdapterGrid().setKeyTitle(getBackKeyPos(currentUnits), title);
    }


    /**
     * Builds the row headers and cells from the review tree in the current unit, then either
     * creates the grid or posts an update to it. Every return inside the try still clears
     * isLoading in the finally block. The shown callers pass null, which takes the
     * create-or-update branch.
     */
    void setupGrid(Integer positionTask) {
        try {
            if (isHidden() || isDetached()) {
                return;
            }
            if(isLoading.get()){
                return;
            }
            isLoading.set(true);

            this.title.setText(nodeSizeChartReview.getName());

            // Unit, fraction and auto-fill settings come from the ProductSpecAdmin node stored by
            // parseSizeCharts; they must be set before setupUnits picks currentUnits.
            processNodeChildAdmin((IC8Node) App.getApplication().getFragmentData("com.melritia.libuic8.intent.product.spec.admin"));
            setupUnits();

            List<IC8Node> listSizeChartRevision = nodeSizeChartReview.findChildren("SizeChartRevision");
            ArrayList<RecycleViewGridLeftHeaders.CellDataBase> arrayListTitlesLeft = new ArrayList<>(10);
            ArrayList<ArrayList<RecycleViewGridLeftHeaders.CellData>> arrayListCells = new ArrayList<>(10);
            if(Iterables.isEmpty(listSizeChartRevision)){
                Log.i(TAG, "No SizeChartRevision nodes found for parent "+nodeSizeChartReview.getUrl());
            }else {
                IC8Node nodeSizeChartRevision = listSizeChartRevision.get(0);

                // Children of the first revision are visited in the order getAllChild() gives.
                // Dimensions and dividers both become rows. Writability is taken from the first
                // dimension; if that dimension has no review dimension, the method returns without
                // building or showing a grid.
                Collection<IC8Node> values = nodeSizeChartRevision.getAllChild().values();
                int max = values.size();
                listSizeChartDimension = new ArrayList<>(max);
                boolean isRevisionFozene = ActivityUtils.getBoolean(nodeSizeChartRevision,"FreezeStatus", false);
                int count = 0;
                for(IC8Node node : values){
                    String type = node.getType();
                    if (type.equals("SizeChartDimension")||type.equals("DSLineDivider")) {
                        listSizeChartDimension.add(node);
                    }
                    if(count == 0 && type.equals("SizeChartDimension")) {
                        List<IC8Node> listSizeChartDimension = node.findChildren("SizeChartReviewDimension");
                        if (listSizeChartDimension.size() > 0) {
                            IC8Node nodeSizeChartReviewDimension = listSizeChartDimension.get(0);
                            isWritable = !isRevisionFozene && nodeSizeChartRevision.hasRightsWrite() &&
                                    node.hasRightsWrite() && nodeSizeChartReviewDimension.hasRightsWrite();
                            count++;
                        } else {
                            return;
                        }
                    }
                }
                // Without a dimension or any row there is nothing to show, and the existing grid
                // is left as it was.
                if(count == 0 || listSizeChartDimension.size() == 0) {
                    return;
                }

                max = listSizeChartDimension.size();
                listNodeSizeChartReviewDimension = new ArrayList<>(max);

                // Decimal places for tolerances and for absolute values come from two
                // ProductSpecAdmin attributes, which must both be present.
                int decimalsTolerance = ActivityUtils.getDecimalsNumber(nodeProductSpecAdmin.getChangeAttributes().get("SCFormatToleranceDelta").getValue());
                int decimalsAbsolute = ActivityUtils.getDecimalsNumber(nodeProductSpecAdmin.getChangeAttributes().get("SCFormatAbsolute").getValue());
                for(IC8Node node : listSizeChartDimension ){
                    boolean isSizeChartDimension = node.getType().equals("SizeChartDimension");
                    boolean clickable = false;
                    int colorBackground = DRAWABLE_CLICKABLE;
                    // Editable columns get the orange background when the chart is writable;
                    // divider rows use grey for every column.
                    int colorBackgroudEnabled = isWritable ? R.drawable.background_bordered_orange_rippled : R.drawable.background_bordered_white_not_rippled;
                    if(isSizeChartDimension) {
                        clickable = isWritable;
                    }else {
                        colorBackground = R.drawable.background_grey;
                        colorBackgroudEnabled = colorBackground;
                    }
                    String title = node.getName();
                    ArrayList<RecycleViewGridLeftHeaders.CellData> arrayList = new ArrayList<>(COLS);
                    String descr = "";
                    String strTolMin = "";
                    String strTolMax = "";
                    String urlNodeSizeChartReviewDimension = null;
                    String strDelta = "";
                    String strActual = "";
                    String strRevised = "";
                    String strTarget = "";
                    String comment = "";
                    int colTgtOver = 0;
                    int colColor = 0;
                    if(isSizeChartDimension){
                        String urlActual = ActivityUtils.getValue(node, "Actual");
                        String valOriginal = ActivityUtils.getValue(node, "Original");
                        boolean isLinked = isLinked(node);
                        Log.d(TAG, " Node url Actual "+urlActual+" Name:"+node.getName()+" isLinked:"+isLinked);
                        RecycleViewGridLeftHeaders.CellDataBase cellData;
                        IC8Node nodeApparelDimension = ActivityUtils.findNode(urlActual, node.findChildren("ApparelDimension"));
                        if(nodeApparelDimension == null) {
                            Log.e(TAG, "!!!!!!!!!!Error no node ApparelDimension for parent " + node.getUrl());
                        }else {
                            // The ApparelDimension matching the Actual reference supplies the
                            // description and, when the dimension itself has no name, the row
                            // title.
                            descr = ActivityUtils.getValue(nodeApparelDimension, "Description");
                            if(TextUtils.isEmpty(title)){
                                title = nodeApparelDimension.getName();
                            }
                        }
                        if(isLinked) {
                            cellData = new RecycleViewGridLeftHeaders.CellDataBase(title);
                        }else{
                            int colGrey = App.getApplication().getColor(R.color.md_grey_900);
                            cellData = new RecycleViewGridLeftHeaders.CellDataBase(true, colGrey, title);
                        }
                        cellData.backgroundDrawable = R.drawable.background_bordered_grey;
                        arrayListTitlesLeft.add(cellData);

                        // A missing or sentinel negative tolerance becomes -Double.MAX_VALUE, so
                        // no delta can fall below it.
                        String min = ActivityUtils.getValue(node, "ToleranceNegative");
                        double minD;
                        if(TextUtils.isEmpty(min) || isEmptyField(Double.parseDouble(min))){
                            minD = -Double.MAX_VALUE;
                            strTolMin = "";
                        }else{
                            minD = Double.parseDouble(min);
                            strTolMin = currentUnits.getDisplayStringNoEmpty(minD, fraction, decimalsTolerance);
                        }

                        String max2 = ActivityUtils.getValue(node, "Tolerance");
                        double maxD;
                        // The string check also treats a negative value as empty, in which case
                        // the upper bound becomes Double.MAX_VALUE and never triggers.
                        if(isEmptyField(max2)){
                            maxD = Double.MAX_VALUE;
                            strTolMax = "";
                        }else{
                            maxD = Double.parseDouble(max2);
                            strTolMax = currentUnits.getDisplayStringNoEmpty(maxD, fraction, decimalsTolerance);
                        }

                        List<IC8Node> listSizeChartReviewDimension = node.findChildren("SizeChartReviewDimension");
                        if(Iterables.isEmpty(listSizeChartReviewDimension)){
                            Log.e(TAG,"!!!!!!!!!!!!!Error no node SizeChartReviewDimension in parent "+node.getUrl());
                            this.listNodeSizeChartReviewDimension.add(null);
                        }else {
                            IC8Node nodeSizeChartReviewDimension;
                            // With a selected review size, the review dimension that refers to it
                            // is used; otherwise the first one. If none matches, the whole build
                            // stops at this row.
                            if(refSizeChartReviewSize != null)            {
                                nodeSizeChartReviewDimension = ActivityUtils.findNodeByRef(refSizeChartReviewSize, "ReviewSize", listSizeChartReviewDimension);
                            }else{
                                nodeSizeChartReviewDimension = listSizeChartReviewDimension.get(0);
                            }
                            if(nodeSizeChartReviewDimension == null){
                                Log.e(TAG,"!!!!!!!!!!!Error can't find node type SizeChartReviewDimension in Node:"+node.getUrl());
                                return;
                            }
                            Log.d(TAG, "nodeSizeChartReviewDimension URL:" + nodeSizeChartReviewDimension.getUrl()+" Type:"+nodeSizeChartReviewDimension.getType());
                            this.listNodeSizeChartReviewDimension.add(nodeSizeChartReviewDimension);
                            String valTarget = ActivityUtils.getValue(nodeSizeChartReviewDimension, "Target");

                            double valTargetD;
                            // An empty target counts as 0 when working out deltas, but is shown as
                            // blank.
                            if(isEmptyField(valTarget)) {
                                valTargetD = 0.;
                                strTarget = "";
                            }else{
                                valTargetD = Double.parseDouble(valTarget);
                                strTarget = currentUnits.getDisplayStringNoEmpty(Double.parseDouble(valTarget), fraction, decimalsAbsolute);
                            }

                            // Actuals holds one value per sample, and indexSample picks the
                            // selected sample's value. An index past the end shows blank cells
                            // instead of failing.
                            String actuals[] = ActivityUtils.getValues(nodeSizeChartReviewDimension, "Actuals");
                            if (ArrayUtils.isEmpty(actuals)) {
                                Log.e(TAG, "!!!!!!!!!!!!!Error no Actuals in "+nodeSizeChartReviewDimension.getUrl());
                                strActual = "";
                                strRevised = "";
                            } else if (indexSample >= actuals.length) {
                                Log.e(TAG, "!!!!!!!!!Error indexSample:" + indexSample + " outside of range " + actuals.length);
                                strActual = "";
                                strRevised = "";
                            } else {
                                String val = "" + actuals[indexSample];
                                if(isEmptyField(val)){
                                    strActual = "";
                                    strRevised = "";
                                }else{
                                    double valD = Double.parseDouble(val);
                                    if(isEmptyField(valD)){
                                        strActual = "";
                                    }else{
                                        strActual = currentUnits.getDisplayStringNoEmpty(valD, fraction, decimalsAbsolute);
                                    }
                                    strRevised = "";
                                    try {
                                        // Delta is actual minus target. With target 30, tolerances
                                        // -0.5/+0.5 and actual 31.2, the delta 1.2 is above 0.5,
                                        // so the Actuals and delta cells turn red; an actual of
                                        // 30.4 leaves them uncoloured.
                                        double delta = valD - valTargetD;
                                        if (valD == EMPTY_FLOAT) {
                                            strDelta = "";
                                        } else {
                                            strDelta = currentUnits.getDisplayStringNoEmpty(delta, fraction, decimalsAbsolute);
                                        }
                                        if (!isEmptyField(valD) && (delta < minD || delta > maxD)) {
                                            colTgtOver = App.getApplication().getColor(R.color.md_red_500);
                                        } else {
                                            colTgtOver = 0;
                                        }

                                    }catch (Throwable th){
                                        Log.e(TAG, "Failed to calculate delta for URL "+nodeSizeChartReviewDimension.getUrl(), th);
                                    }
                                }
                            }

                            // An empty Revised shows the target text when the admin option asks
                            // for it. A stored Revised is coloured red by the same tolerance test
                            // applied to revised minus target.
                            String valRevised = ActivityUtils.getValue(nodeSizeChartReviewDimension, "Revised");
                            if(isEmptyField(valRevised)){
                                strRevised = isAutoFillRevised ? strTarget : "";
                                colColor = 0;
                            }else{
                                double valRevisedD = Double.parseDouble(valRevised);
                                double delta = valRevisedD - valTargetD;
                                if(delta < minD || delta > maxD) {
                                    colColor = App.getApplication().getColor(R.color.md_red_500);
                                }else{
                                    colColor = 0;
                                }
                                strRevised = currentUnits.getDisplayStringNoEmpty(valRevisedD, fraction, decimalsAbsolute);
                            }

                            comment = ActivityUtils.getValue(node, "ReviewComment");
                            urlNodeSizeChartReviewDimension = nodeSizeChartReviewDimension.getUrl();
                        }

                    } else {
                        int colorWhite = App.getApplication().getColor(R.color.md_grey_900);
                        String textSpan = ActivityUtils.getValue(node, "__TextSpan__");
                        RecycleViewGridLeftHeaders.CellDataBase cellData = new RecycleViewGridLeftHeaders.CellDataBase(false, colorWhite, textSpan);
                        cellData.backgroundDrawable = R.drawable.background_grey;
                        arrayListTitlesLeft.add(cellData);

                        listNodeSizeChartReviewDimension.add(null);
                    }

                    // Cells are added in column order. Each carries the review dimension URL,
                    // which is null for dividers, and can be tapped only where both the row and
                    // CLICKABLE allow it.
                    arrayList.add(COL_DESCR, new RecycleViewGridLeftHeaders.CellData(descr, 0, colorBackground, clickable && CLICKABLE[COL_DESCR], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_TOL_MINUS, new RecycleViewGridLeftHeaders.CellData(strTolMin, 0, colorBackground, clickable && CLICKABLE[COL_TOL_MINUS], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_TOL, new RecycleViewGridLeftHeaders.CellData(strTolMax, 0, colorBackground, clickable && CLICKABLE[COL_TOL], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_TARGET, new RecycleViewGridLeftHeaders.CellData(strTarget, 0, colorBackground, clickable && CLICKABLE[COL_TARGET], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_ACTUAL, new RecycleViewGridLeftHeaders.CellData(strActual, colTgtOver, colorBackgroudEnabled, clickable && CLICKABLE[COL_ACTUAL], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_DELTA, new RecycleViewGridLeftHeaders.CellData(strDelta, colTgtOver, colorBackground, clickable && CLICKABLE[COL_DELTA], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_REVISED, new RecycleViewGridLeftHeaders.CellData(strRevised, colColor, colorBackgroudEnabled, clickable && CLICKABLE[COL_REVISED], urlNodeSizeChartReviewDimension));
                    arrayList.add(COL_COMMENT, new RecycleViewGridLeftHeaders.CellData(comment, 0, colorBackgroudEnabled, clickable && CLICKABLE[COL_COMMENT], true, urlNodeSizeChartReviewDimension));
                    arrayListCells.add(arrayList);
                }
            }

            // The grid is created on the first build. Later builds keep the adapter's selected
            // position and hand the new data over on the UI thread after a 1 ms timer; the
            // selection is kept only while the keyboard is open, so the user can keep stepping
            // through cells.
            if(positionTask == null) {
                int selPos;
                if(myRecycleView != null) {
                    selPos = myRecycleView.getAdapterGrid().getSelected();
                }else {
                    myRecycleView = new RecycleViewGridLeftHeaders(this, rootView, R.id.recyclerView,
                            R.id.recyclerView_headers_left, R.id.recyclerView_headers, R.id.grid_scroll, arrayListTitlesLeft, headers, arrayListCells,
                            R.layout.size_chart_view_left_header_small,
                            R.layout.text_row_item_title_wide, R.layout.size_chart_view_up_wide, listenerLeft, null, C8WebService.getInstance().getLocalizedEntry("SizeChartDimension", "Attr", "Actual"), focusable, new String[0]);
                    selPos = -1;
                }
                if(myRecycleView.getAdapterGrid() != null) {
                    myRecycleView.getAdapterGrid().setListener(listenerGrid);
                }
                final int selectedRow = selPos;
                final ArrayList<RecycleViewGridLeftHeaders.CellDataBase> leftDataFinal = arrayListTitlesLeft;
                final ArrayList<ArrayList<RecycleViewGridLeftHeaders.CellData>> dataFinal = arrayListCells;
                Timer timer = new Timer();
                long delayMs = 1;
                TimerTask action = new TimerTask() {
                    public void run() {
                        timer.cancel();
                        if(!ActivityUtils.isFragmentUIActive(FragmentSizeChartsDetails.this)){
                            return;
                        }
                        if(!ActivityUtils.isActivityRunning(getActivity())){
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() { @Override
                        public void run() {
                            if(myRecycleView != null){
                                if(keyboard != null) {
                                    myRecycleView.getAdapterGrid().setSelectedPos(selectedRow);
                                    myRecycleView.getAdapterGrid().setEnableSelected(true);
                                }else {
                                    myRecycleView.getAdapterGrid().setSelectedPos(-1);
                                }
                                myRecycleView.update(leftDataFinal, headers, dataFinal);
                            }else{
                                Log.e(TAG, "!!!!!!!!!!!Error myRecycleView is null");
                            }
                        }});
                    }};

                timer.schedule(action, delayMs);
            }
            setActionStatus();
        } finally {
            isLoading.set(false);
        }
    }

    /**
     * After 100 ms, on the UI thread, enables and shows the Actions item only for a writable
     * chart; this runs after setupGrid has updated isWritable.
     */
    void setActionStatus(){
        TimerTask action = new TimerTask() {
            public void run() {

                if(!ActivityUtils.isFragmentUIActive(FragmentSizeChartsDetails.this)){
                    return;
                }
                if(!ActivityUtils.isActivityRunning(getActivity())){
                    return;
                }
                getActivity().runOnUiThread(new Runnable() { @Override
                public void run() {
                    if (optionsMenu != null) {
                        MenuItem menuItem = optionsMenu.findItem(R.id.action_actions);
                        menuItem.setEnabled(isWritable);
                        menuItem.setVisible(isWritable);
                    }
                }});
            }};
        Timer timer = new Timer();
        long delayMs = 100;
        timer.schedule(action, delayMs);
    }

    /**
     * Commands from FieldEditor to the fragment: move down, move up, finish, or a new value to
     * show in the selected cell.
     */
    interface IResultListener {
        enum MOVEMENT {DOWN, UP, DONE, VAL}

        void onCmd(MOVEMENT movement, String val, int cursor);
    }

    /**
     * The result arrives in onChangeNameOK through the rename view model.
     */
    void onChangeName(IC8Node node, String name){
        NetworkRepositorySizeChartDetails networkRepository = new NetworkRepositorySizeChartDetails();
        networkRepository.setC8ResponseLiveData(httpChangeNameResponseViewModel);
        setProgressStatus(Boolean.TRUE);
        networkRepository.onChangeName(node, name, TAG_REQUEST);
    }

    /**
     * The result arrives in onToggleLinkOK through the toggle view model.
     */
    void onToggleLink(IC8Node node){
        NetworkRepositorySizeChartDetails networkRepository = new NetworkRepositorySizeChartDetails();
        networkRepository.setC8ResponseLiveData(httpToggleLinkResponseViewModel);
        setProgressStatus(Boolean.TRUE);
        networkRepository.onToggleLink(node, TAG_REQUEST);
    }

    /**
     * Empty text, any negative number and the sentinel count as empty, while unparseable text does
     * not: "" → true, "-0.5" → true, "12.5" → false, "abc" → false.
     */
    static boolean isEmptyField(String str){
        if(TextUtils.isEmpty(str)){
            return true;
        }
        try{
            float val = Float.parseFloat(str);
            return val < 0 || isEmptyField(val);
        }catch (Throwable ignored){
        }
        return false;
    }

    /**
     * Exact comparison with -999; a double parsed from "-999" equals it.
     */
    static boolean isEmptyField(double val) {
        return val == EMPTY_FLOAT;
    }

    /**
     * Converts the cell text to centimetres with the current unit and formats it with up to 15
     * decimals and US symbols, so the dot is the separator whatever the device locale; a cleared
     * cell sends the sentinel, formatted "-999". The key is the selected sample's key, or 0
     * without a selection.
     */
    void setActuals(int row, int col){
        if(myRecycleView == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error setActuals myRecycleView is null");
            return;
        }
        IC8Node nodeSizeChartReviewDimension = listNodeSizeChartReviewDimension.get(row);
        if(nodeSizeChartReviewDimension == null){
            return;
        }
        String val = myRecycleView.getAdapterGrid().getVal(row, col);
        if(isEmptyField(val)){
            val = Float.toString(EMPTY_FLOAT);
        }
        double valCm = isEmptyField(val) ? EMPTY_FLOAT : currentUnits.getValueCm(val);
        DecimalFormat df = new DecimalFormat("####.###############", DecimalFormatSymbols.getInstance(Locale.US));
        val = df.format(valCm);

        String str = nodeSizeChartReviewDimension.getUrl();

        int key = 0;
        if(selectedItem >= 0) {
            MenuEntry menuEntry = menuEntries.get(selectedItem);
            key = menuEntry.key;
        }
        C8ChangeNode changeNode = makeSizeChangeActualNode(val, str, key+"");
        Log.d(TAG, " Setting Actuals field col:"+col+" row:"+row+" XML:\n"+changeNode.toXml());
        setField(changeNode, str, col);
    }

    /**
     * Same conversion as setActuals, written as the single Revised attribute on the row's review
     * dimension.
     */
    void setRevised(int row, int col){
        if(myRecycleView == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error setRevised myRecycleView is null");
            return;
        }
        IC8Node nodeSizeChartReviewDimension = listNodeSizeChartReviewDimension.get(row);
        if(nodeSizeChartReviewDimension == null){
            return;
        }
        String val = myRecycleView.getAdapterGrid().getVal(row, col);
        if(isEmptyField(val)){
            val = Float.toString(EMPTY_FLOAT);
        }
        double valCm = isEmptyField(val) ? EMPTY_FLOAT : currentUnits.getValueCm(val);
        DecimalFormat df = new DecimalFormat("####.###############", DecimalFormatSymbols.getInstance(Locale.US));
        val = df.format(valCm);

        String str = nodeSizeChartReviewDimension.getUrl();
        C8ChangeNode changeNode = makeSizeChangeRevisedNode(val, str);
        Log.d(TAG, " Setting Revised field col:"+col+" row:"+row+" XML:\n"+changeNode.toXml());
        setField(changeNode, str, col);
    }

    /**
     * The comment belongs to the SizeChartDimension, not to the review dimension, so the grid row
     * is mapped to its position among the revision's dimensions before looking up the URL.
     */
    void setReviewComment(int row, int col){
        if(myRecycleView == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error setReviewComment myRecycleView is null");
            return;
        }
        String val = myRecycleView.getAdapterGrid().getVal(row, col);

        List<IC8Node> listSizeChartRevision = nodeSizeChartReview.findChildren("SizeChartRevision");
        IC8Node nodeSizeChartRevision = listSizeChartRevision.get(0);
        int pos = findChildPos(row);
        List<IC8Node> listSizeChartDimension = nodeSizeChartRevision.findChildren("SizeChartDimension");
        IC8Node nodeSizeChartDimension = listSizeChartDimension.get(pos);
        String str = nodeSizeChartDimension.getUrl();
        C8ChangeNode changeNode = makeSizeChangeCommentNode(val, str);
        Log.d(TAG, " Setting Review Comment field col:"+col+" row:"+row+" XML:\n"+changeNode.toXml());
        setField(changeNode, str, col);
    }

    // maps a grid row to the dimension index, skipping divider rows
    int findChildPos(int row){
        // Walks rows up to and including row and subtracts one for each null entry. With rows
        // dimension, divider, dimension, row 2 gives 1. Entries are also null for dimensions
        // without a review dimension.
        if(listNodeSizeChartReviewDimension == null || listNodeSizeChartReviewDimension.isEmpty()){
            return row;
        }
        int count = listNodeSizeChartReviewDimension.size();
        int pos = row;
        for(int i = 0; i < count; i++){
            IC8Node node = listNodeSizeChartReviewDimension.get(i);
            if(node == null){
                pos--;
            }
            if(i >= row){
                break;
            }
        }
        return pos;
    }

    /**
     * The repository carries a ColumnInfo with the column, so onSetFieldOK can skip the refresh
     * after a comment write.
     */
    void setField(C8ChangeNode node, String url, int col){
        com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>",
                node.toXml(), Change.getXmlValidateNode(url, true), "<FlushChanges/>");
        setProgressStatus(Boolean.TRUE);
        NetworkRepositorySizeChartDetails networkRepository = new NetworkRepositorySizeChartDetails(new ColumnInfo(col));
        networkRepository.setC8ResponseLiveData(httpSetFieldResponseViewModel);
        networkRepository.setField(node, url, TAG_REQUEST);
    }

    // sets single actual value
    static C8ChangeNode makeSizeChangeActualNode(String val, String url, String key){
        // A SetKey operation on the Actuals double map changes only the entry under key (the
        // sample's key) and leaves the other samples' values alone.
        C8ChangeNodeAttributeValueOp changeNodeAttributeValueOp = new C8ChangeNodeAttributeValueOp("Actuals", "doublemap", "SetKey");
        C8ChangeNodeAttributeValueOp.ValueEntry entry = new C8ChangeNodeAttributeValueOp.ValueEntry("double", val, key);
        changeNodeAttributeValueOp.addValueEntry(entry);

        C8ChangeNode changeNode = new C8ChangeNode(url);
        changeNode.addNode(changeNodeAttributeValueOp);
        return changeNode;
    }

    /**
     * Revised is one double attribute, so it is written directly.
     */
    static C8ChangeNode makeSizeChangeRevisedNode(String val, String url){
        C8ChangeNodeAttribute changeNodeAttribute = new C8ChangeNodeAttribute("Revised", "double", val);
        C8ChangeNode changeNode = new C8ChangeNode(url);
        changeNode.addNode(changeNodeAttribute);
        return changeNode;
    }

    /**
     * Writes the comment and sets OldComment to false in the same change.
     */
    static C8ChangeNode makeSizeChangeCommentNode(String comment, String url){
        C8ChangeNode changeNodeDimension = new C8ChangeNode(url);
        changeNodeDimension.addNode(new C8ChangeNodeAttribute("ReviewComment", "string", comment));
        changeNodeDimension.addNode(new C8ChangeNodeAttribute("OldComment", "boolean", "false"));

        return changeNodeDimension;
    }

    /**
     * Builds an Actuals change and a Revised change for fixed values and prints each one wrapped
     * in the operations template to standard output.
     */
    public static void main(String args[]) {
        String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>";
        C8ChangeNode size;
        String xml;
        size = makeSizeChangeActualNode("30.480000000000004", "C698914", "0");
        xml = com.melritia.libcentric8.operations.Module.getTemplate(TEMPLATE, size.toXml());
        System.out.println(xml);
        size = makeSizeChangeRevisedNode("38.1", "C698914");
        xml = com.melritia.libcentric8.operations.Module.getTemplate(TEMPLATE, size.toXml());
        System.out.println(xml);
    }

    /**
     * Both nodes are read again on every resume. Without a review node the app restarts. Otherwise
     * the revision banner and column titles are set before the refresh that builds the grid.
     */
    @Override
    public void onResume() {
        super.onResume();
        nodeProductSpecAdmin = PersistenceManager.getInstance().getProductSpecAdmin();
        nodeSizeChartReview = (IC8Node) App.getApplication().getFragmentData("com.melritia.libuic8.intent.size.review");
        if(nodeSizeChartReview == null){
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(getActivity());
            return;
        }
        nodeSizeChartReviewUrl = nodeSizeChartReview.getUrl();
        setupRevised();

        setupCols();

        onRefresh();
    }

    /**
     * The status banner is shown, with the localized state in upper case, only when the first
     * SizeChartReviewRevision's State is ABANDONED.
     */
    void setupRevised(){
        if(nodeSizeChartReview == null){
            titleStatusRevised.setVisibility(View.GONE);
            return;
        }
        List<IC8Node> listSizeChartRevision = nodeSizeChartReview.findChildren("SizeChartReviewRevision");
        if(Iterables.isEmpty(listSizeChartRevision)){
            titleStatusRevised.setVisibility(View.GONE);
            return;
        }
        IC8Node nodeSizeChartRevision = listSizeChartRevision.get(0);
        String state = ActivityUtils.getValue(nodeSizeChartRevision, "State");
        if(!TextUtils.isEmpty(state) && state.equalsIgnoreCase("ABANDONED")) {
            titleStatusRevised.setVisibility(View.VISIBLE);
            state = ActivityUtils.getEnumLocalized(nodeSizeChartRevision, "State");
            state = state.toUpperCase();
            titleStatusRevised.setText(state);
        }else{
            titleStatusRevised.setVisibility(View.GONE);
        }
    }

    /**
     * Only one image dialog may be open at a time. The dialog gets description labels, the
     * ApparelDimension node through the App store, the link state, and listenerImageCmd for
     * rename, link and unlink.
     */
    void openImage(int row, int rect[]) {
        if(FragmentDialogImage.isInstanceExists()){
            Log.e(TAG, "!!!!!!!!!!Error Image instance exists");
            return;
        }
        IC8Node node = listSizeChartDimension.get(row);
        String title = node.getName();
        ArrayList<FragmentDialogImage.LabelText> arrayList = null;
        IC8NodeImage nodeApparelDimension = null;
        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Table Clicked", node.getName());

        List<IC8Node> listNodeApparelDimension = node.findChildren("ApparelDimension");
        String descr = "";
        String dimDescAlt1 = "";
        if(Iterables.isEmpty(listNodeApparelDimension)){
            Log.e(TAG, "!!!!!!!!!!Error no node ApparelDimension for parent "+node.getUrl());
        }else {
            nodeApparelDimension = (IC8NodeImage) listNodeApparelDimension.get(0);
            descr = ActivityUtils.getValue(nodeApparelDimension, "Description");
            dimDescAlt1 = ActivityUtils.getValue(nodeApparelDimension, "DimDescAlt1");
        }

        String strDescr = C8WebService.getInstance().getLocalizedEntry("ApparelDimension", "Attr", "Description");
        String strDimDescAlt1 = C8WebService.getInstance().getLocalizedEntry("ApparelDimension", "Attr", "DimDescAlt1");

        arrayList = new ArrayList<>(2);
        FragmentDialogImage.LabelText labelText = new FragmentDialogImage.LabelText(strDescr, descr);
        arrayList.add(labelText);
        labelText = new FragmentDialogImage.LabelText(strDimDescAlt1, dimDescAlt1);
        arrayList.add(labelText);

        App.getApplication().addFragmentData(BUNDLE_KEY_IMAGE, nodeApparelDimension);

        boolean isLinked = isLinked(node);

        final FragmentDialogImage dialogImage = FragmentDialogImage.newInstance(arrayList, BUNDLE_KEY_IMAGE, rect, row, isLinked, title, listenerImageCmd);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        dialogImage.show(fragmentManager, FragmentDialogImage.class.getName());
    }

    /**
     * Forwards rename, link and unlink from the image dialog; position is the same row index the
     * dialog was opened with.
     */
    ICmdChartDetails listenerImageCmd = new ICmdChartDetails(){
        @Override
        public void save(int position, String newName) {
            onSave(position, newName);
        }
        @Override
        public void link(int position) {
            onLink(position);
        }
        @Override
        public void unlink(int position) {
            onUnlink(position);
        }
    };

    /**
     * Pass one turns each Node into an IC8Node, keyed by URL, and keeps the matching review. Pass
     * two rebuilds ApparelDimension nodes as image nodes. The ResultNode pass finds the review and
     * ProductSpecAdmin. Then revisions collect children from their Items references, other nodes
     * join their parent, and reference attributes add further children. A reply without a
     * ResultNode array throws JSONException.
     */
    Map<String, IC8Node> parseSizeCharts(C8Response c8Response) throws JSONException {
        final JSONObject jsonObject = c8Response.getJsonObject();
        if (jsonObject == null || !c8Response.isSuccessed()) {
            String msg = null;
            if (c8Response.getErrorString() != null) {
                msg = c8Response.getErrorString();
            } else {
                msg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            // The error is shown here, so onRefreshOK returns quietly on the null result.
            Toast.makeText(App.getApplication(), msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return null;
        }
        JSONObject jsonObjectNodes = jsonObject.optJSONObject("NODES");
        int max = 0;
        if(jsonObjectNodes == null){
            return new LinkedHashMap(0);
        }

        Map<String, IC8Node> mapSizeCharts = new LinkedHashMap<>(10);

        JSONArray jsonArrayNode = jsonObjectNodes.optJSONArray("Node");
        Map<String, IC8Node> mapNodes = new LinkedHashMap<>(10);
        Map<String, JSONObject> mapNodesJson = new LinkedHashMap<>(10);
        if(jsonArrayNode != null) {
            max = jsonArrayNode.length();
            for(int i = 0; i < max; i++) {
                JSONObject jsonObjectNode = jsonArrayNode.getJSONObject(i);
                mapNodesJson.put(jsonObjectNode.optString("$URL"), jsonObjectNode);
                String type = jsonObjectNode.optString("$Type");
                IC8Node node = NodeFactory.getInstance().generateNode(jsonObjectNode);
                mapNodes.put(node.getUrl(), node);
                if(node.getType().equals("SizeChartReview")){
                    if(node.getUrl().equalsIgnoreCase(nodeSizeChartReviewUrl)) {
                        mapSizeCharts.put(node.getUrl(), node);
                    }
                }
            }
        }

        // When there was no Node array, max is 0 and this loop does not run.
        for(int i = 0; i < max; i++) {
            JSONObject jsonObjectNode = jsonArrayNode.getJSONObject(i);
            String type = jsonObjectNode.optString("$Type");
            if(type.equals("ApparelDimension")){
                IC8NodeImage node = C8NodeImage.generate(jsonObjectNode, mapNodesJson, App.getApplication().getC8user().getFavorites());
                mapNodes.put(node.getUrl(), node);
            }
        }

        JSONArray jsonArrayResultNode = jsonObjectNodes.getJSONArray("ResultNode");
        max = jsonArrayResultNode.length();
        for(int i = 0; i < max; i++){
            JSONObject jsonObjectResultNode = jsonArrayResultNode.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(jsonObjectResultNode);
            if(node.getType().equals("SizeChartReview") && node.getUrl().equalsIgnoreCase(nodeSizeChartReviewUrl)){
                mapSizeCharts.put(node.getUrl(), node);
            } else if(node.getType().equals("ProductSpecAdmin")){
                App.getApplication().addFragmentData("com.melritia.libuic8.intent.product.spec.admin", node);
                nodeProductSpecAdmin = node;
            }
        }

        for (String key : mapNodes.keySet()) {
            IC8Node node = mapNodes.get(key);
            if(node.getType().equals("SizeChartRevision")){
                for(String url : ActivityUtils.getValues(node, "Items")){
                    IC8Node nodeChild = mapNodes.get(url);
                    if(nodeChild != null) {
                        node.putChild(nodeChild);
                    }else {
                        Log.e(TAG, "!!!!!!!!!!!!!Error Node child for ref url "+url);
                    }
                }
            }else {

                // A node can be attached twice: to a matching review, and to any non-revision
                // parent found among the nodes.
                String urlParent = node.getParent();
                IC8Node nodeParent = mapSizeCharts.get(urlParent);
                if (nodeParent != null) {
                    nodeParent.putChild(node);
                }
                nodeParent = mapNodes.get(urlParent);
                if(nodeParent != null && !nodeParent.getType().equals("SizeChartRevision")) {
                    nodeParent.putChild(node);
                }
            }
            ActivityUtils.addChildByRef(node, "Supplier", mapSizeCharts, "ReviewSupplier");
            ActivityUtils.addChildByRef(node, "SizeChartRevision", mapSizeCharts, "ReviewSizeChart");
            ActivityUtils.addChildByRef(node, "ApparelDimension", mapNodes, "Original");
            ActivityUtils.addChildByRef(node, "SizeChartReviewSize", mapNodes, "ReviewSize");
            ActivityUtils.addChildByRef(node, "ProductSize", mapNodes, "ProductSize");
            ActivityUtils.addChildsByRef(node, "SizeChartReviewSize", "ReviewSizeSamples", mapNodes);
        }
        // Review sizes are attached to the review last, once all nodes are built and linked.
        for (String key : mapSizeCharts.keySet()) {
            ActivityUtils.addChildsByRef(mapSizeCharts.get(key), "SizeChartReview", "ReviewSizes", mapNodes);
        }
        return mapSizeCharts;
    }

    /**
     * Starts from sixteenths and the first unit, then applies the fraction, unit and auto-fill
     * options from ProductSpecAdmin when present. selectedUnits takes the server unit only while
     * the user has not chosen one (-1).
     */
    void processNodeChildAdmin(IC8Node nodeProductSpecAdmin) {
        fraction = ActivityUtils.FRACTION.SIXTEEN;
        int pos = 0;
        if(nodeProductSpecAdmin == null) {
            Log.e(TAG, "!!!!!!!!!!!Error no ProductSpecAdmin");
        }else{
            isAutoFillRevised = ActivityUtils.getBoolean(nodeProductSpecAdmin, "SCEvaluateSuggestRevised", false);
            Log.d(TAG, "isAutoFillRevised:"+isAutoFillRevised);
            String strFraction = ActivityUtils.getValue(nodeProductSpecAdmin, "SCRoundToFraction");
            if(strFraction == null) {
                fraction = ActivityUtils.FRACTION.SIXTEEN;
                Log.e(TAG, "!!!!!!!!!!!Error no fraction in config");
            }else{
                fraction = ActivityUtils.FRACTION.find(strFraction);
                if(fraction == null) {
                    fraction = ActivityUtils.FRACTION.SIXTEEN;
                    Log.e(TAG, "!!!!!!!!!!!Error cant find fraction object for enum " + strFraction);
                }
            }
            String strSizeUnits = ActivityUtils.getValue(nodeProductSpecAdmin, "SCValueUnits");
            int posFind = -1;
            for(int i = 0; i < units.length; i++){
                if(units[i].getDescr().equals(strSizeUnits)){
                    posFind = i;
                    break;
                }
            }
            if(posFind >= 0){
                pos = posFind;
            }else {
                Log.e(TAG, "!!!!!!!!!!!!Error cant find units configured on server as " + strSizeUnits);
            }
        }
        serverUnits = units[pos];
        if(selectedUnits < 0) {
            selectedUnits = pos;
        }
    }

    /**
     * Unit buttons, in the same order as units; the buttons array is what setupUnits and the click
     * handlers index.
     */
    RadioGroup radioGroup;
    RadioButton radioBtnCm;
    RadioButton radioBtnMm;
    RadioButton radioBtnInchDec;
    RadioButton radioBtnInchParts;
    RadioButton buttons[];
}
