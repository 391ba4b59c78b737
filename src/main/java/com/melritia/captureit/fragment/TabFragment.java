/*
 * Pages a list of records in windows as large as the configured query size, as an abstract base
 * for tab fragments. onCreate either restores the window (startRecord, endRecord, totalCount,
 * hasMoreResults) or starts it at record 1. onMyViewCreated then wires the swipe refresh, the
 * progress bar, a navigation toolbar with a record-number field, and a floating button that opens
 * that toolbar. next, prev and search change the window or search_line, then call the subclass's
 * onRefreshScreen to load, then hide the navigation controls. onResume and onPause log time on
 * screen, and onPause stops web requests under this fragment's request tag.
 */
package com.melritia.captureit.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.IFragmentTab;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.Constants;
import com.melritia.captureit.util.IHelper;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TabFragment extends Fragment implements IHelper {

    /**
     * Besides tagging logs, this string is the bundle key under which mPosition is saved and
     * restored.
     */
    private static final String TAG = TabFragmentList.class.getName();

    /**
     * Static, so one value is shared by every tab fragment instance and read or written only
     * through the static accessors.
     */
    static int currentTab;   // The current selected tab
    public static final String SAVED_LAYOUT_MANAGER = "save_layout";
    public static final String ARG_START = "start";
    public static final String ARG_END = "end";
    public static final String ARG_TOTAL = "total";
    public static final String ARG_MORE = "more";
    public static final String ARG_LIST = "list";
    public static final String ARG_MAP = "map";
    public static final String ARG_VISIBLE_FIRST = "visible_first";
    public static final String ARG_VISIBLE_LAST = "visible_last";
    public static final String ARG_RANGE = "range";
    SwipeRefreshLayout mRefresh;
    SmoothProgressBar mGoogleNow;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
    boolean loading = false;
    /**
     * Holds the runtime subclass name, so each concrete fragment stops only its own requests in
     * onPause.
     */
    String TAG_REQUEST = getClass().getName();
    /**
     * A value of -1 means no tab index, and updateToolbar then leaves the title unchanged.
     */
    int mPosition = -1;
    /**
     * These are 1-based inclusive bounds; with a query size of 20, start 1 gives end 20.
     */
    int startRecord, endRecord;
    int totalCount;
    /**
     * This is the query size seen at creation or at the last resume, which onResume compares with
     * the current setting.
     */
    int recordSize;
    boolean hasMoreResults;
    String mTitle = "Unknown";
    Toolbar navToolbar;
    private GestureDetectorCompat flingDetector;
    TextView recordView;
    ImageButton search;
    /**
     * saveNav copies the window here before each change; in this class the copies are only logged.
     */
    int oldStartRecord, oldEndRecord;
    boolean oldHasMoreResults;
    FloatingActionButton fab;
    ImageButton refresh;
    /**
     * Stores the elapsedRealtime milliseconds at onResume, used to compute time on screen in
     * onPause.
     */
    private double mStartTime;
    /**
     * search sets this to the typed record number; it stays -1 until then.
     */
    int search_line = -1;
    private ExecutorService executor;


    /**
     * Swaps the navigation toolbar for the floating button; INVISIBLE keeps the toolbar's layout
     * space. Both views must be non-null.
     */
    public void hideNavigationToolbar(){
        navToolbar.setVisibility(View.INVISIBLE);
        fab.setVisibility(View.VISIBLE);


    }

    public String getTitle() {
        return mTitle;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Called when the fragment is first created. Here we check if we already have
     * the values stored for the search parameters from last query
     * If not, initialize the global variables to restore fragment state after a config change
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restore(savedInstanceState);
        } else {
            // Initialize params
            startRecord = 1;
            // With the total still unknown, MAX_VALUE lets nextParams always advance and lets the
            // record field accept any number.
            totalCount = Integer.MAX_VALUE;
            // With a query size of 20, this gives endRecord 20.
            endRecord = getEndRecord(startRecord);
            hasMoreResults = true;
        }
        // This runs on both branches, so recordSize always reflects the setting at creation, even
        // after a restore.
        recordSize = ActivityUtils.getQuerySizeInt();

        logNavParams("function onCreate");

        // Makes the old* fields match the starting window before any navigation.
        saveNav();

        // A fresh single-thread executor is created on every onCreate.
        executor =  Executors.newSingleThreadExecutor();

    }
    /**
     * Lazily replaces a missing or shut-down executor, so the returned one has not been shut down
     * when it is returned.
     */
    public ExecutorService getExecutor (){
        if (executor != null){
            if(executor.isShutdown())
                executor = Executors.newSingleThreadExecutor();
        }
        else executor = Executors.newSingleThreadExecutor();

        return executor;
    }
    /**
     * It does nothing on null; keys absent from the bundle read back as 0 or false.
     */
    void restore(Bundle savedInstanceState){
        if (savedInstanceState != null){
            mPosition = savedInstanceState.getInt(TAG);
            startRecord = savedInstanceState.getInt(ARG_START);
            endRecord = savedInstanceState.getInt(ARG_END);
            totalCount = savedInstanceState.getInt(ARG_TOTAL);
            hasMoreResults = savedInstanceState.getBoolean(ARG_MORE);
        }
    }

    /**
     * Expects its caller to pass the inflated root view; each view is optional and is wired only
     * when the layout contains it.
     */
    public void onMyViewCreated(View mainView, Bundle savedInstanceState){

        // This runs again after onCreate; with a null bundle it leaves the current window
        // untouched.
        restore(savedInstanceState);

        ((IFragmentTab)getActivity()).setFragment(this);

        mRefresh = mainView.findViewById(R.id.swipeRefreshLayout);
        if (null != mRefresh){
            mRefresh.setOnRefreshListener(refreshListener);
            mRefresh.setColorSchemeResources(
                    R.color.md_blue_500,
                    R.color.md_green_500,
                    R.color.md_orange_A100,
                    R.color.md_red_A100);
        }

        mGoogleNow = mainView.findViewById(R.id.google_now);

        navToolbar =  mainView.findViewById(R.id.toolbar_navigation);
        if (navToolbar!=null){
            // Any fling on the navigation toolbar hides it, whatever the direction.
            flingDetector = new GestureDetectorCompat(getActivity(), new MyGestureListener());
            navToolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return flingDetector.onTouchEvent(event);
                }

            });

            recordView = mainView.findViewById(R.id.nav_record);
            if (recordView!=null){
                recordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        String recordString = recordView.getText().toString();
                        // toString never returns null, so in practice only empty or blank text
                        // takes the else branch and closes the toolbar.
                        if ((recordString!=null && !recordString.trim().isEmpty())){
                            try {
                                int record = Integer.parseInt(recordString);
                                // With totalCount 45, typing 50 shows an error, returns false and
                                // leaves the toolbar open.
                                if (record > totalCount){
                                    App.getApplication().showError(
                                            App.getApplication().getString(R.string.nav_error_record_too_large, record, totalCount));
                                }else{
                                    search(recordString);
                                    handled = true;
                                }
                            }catch (Throwable e){
                                Log.e(TAG,"Wrong number", e);
                                App.getApplication().showError(
                                        App.getApplication().getString(R.string.nav_error_record_too_large_num, recordString, totalCount));
                            }

                        }else{
                            hideNavigationToolbar();
                        }
                        // The keyboard is hidden whatever the input was.
                        ActivityUtils.hideKeyboard(getActivity());

                        return handled;
                    }
                });
            }
            search = mainView.findViewById(R.id.nav_search);
            if (search != null){
                search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes the button through the editor action, so a tap gets exactly the
                        // same validation as pressing Done.
                        recordView.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                });
            }
        }

        fab = mainView.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs the tap under the button's resource entry name before opening the
                    // controls.
                    FirebaseAnalyticsUtils.logButton(
                            TAG,
                            App.getApplication().getC8user(),
                            getResources().getResourceEntryName(R.id.fab));
                    // Only layouts that have a navigation toolbar open the controls.
                    if (navToolbar != null){
                        handleNavigationControls(true);
                    }
                }
            });
        }

    }

    /**
     * Save member variables values in the bundle to restore them after a
     * configuration change
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TAG, mPosition);
        outState.putInt(ARG_START,startRecord);
        outState.putInt(ARG_END,endRecord);
        outState.putInt(ARG_TOTAL,totalCount);
        outState.putBoolean(ARG_MORE,hasMoreResults);
        outState.putInt(ARG_RANGE, ActivityUtils.getQuerySizeInt());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        // This marks the start of the visit; onPause measures from here.
        this.mStartTime =  SystemClock.elapsedRealtime();
        FirebaseAnalyticsUtils.logScreen(
                this.getClass().getSimpleName(),
                App.getApplication().getC8user(),
                "Enter" ,0
        );
        // Clears any progress indicator left active from before the pause.
        setProgressStatus(false);

        // If the query size setting changed while the fragment was away, for example from 20 to
        // 50, the screen is reloaded.
        if (recordSize != ActivityUtils.getQuerySizeInt()){
            recordSize = ActivityUtils.getQuerySizeInt();
            onRefreshScreen();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
        // Converts elapsed milliseconds to seconds as a fraction, so 4500 ms logs 4.5.
        double totalTime =  (SystemClock.elapsedRealtime() - this.mStartTime)/1000;
        FirebaseAnalyticsUtils.logScreen(
                this.getClass().getSimpleName(),
                App.getApplication().getC8user(),
                "Exit",totalTime);

        this.mStartTime = 0;

        // Stops the web service requests registered under this fragment's request tag.
        C8WebService.getInstance().stopRequests(TAG_REQUEST);

    }

    /**
     * Called after next, prev, search, a query size change or the refresh menu item, once the
     * window or search_line has been updated.
     */
    public abstract void onRefreshScreen();


    /**
     * Returns null when the fragment has no hosting activity.
     */
    public Menu getMenu() {
        IFragmentTab callbackActivity = getTabActivity();
        if (callbackActivity == null) return null;
        return callbackActivity.getMenu();
    }

    /**
     * Uses the localized plural of Constants.TAB_TYPE[mPosition] as the upper-case title, falling
     * back to the raw type when no translation exists.
     */
    void updateToolbar(){
        IFragmentTab callbackActivity = getTabActivity();
        if (callbackActivity == null) return;
        Toolbar toolbar = callbackActivity.getToolbar();
        if (toolbar != null && mPosition>=0){
            String title = Constants.TAB_TYPE[mPosition];
            String localizedTitle = C8WebService.getInstance().getLocalizedPlural(title);
            toolbar.setTitle(localizedTitle != null? localizedTitle.toUpperCase():title.toUpperCase() );
        }
    }
    /**
     * Binds the refresh menu item to onRefreshScreen; it does nothing when no menu is available
     * yet.
     */
    void setupToolbar(){
        Menu menu = getMenu();
        if (menu == null) return;

        MenuItem menuItem = menu.findItem(R.id.refresh);
        if (menuItem != null){
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onRefreshScreen();
                    return true;
                }
            });
        }
    }
    /**
     * Runs the subclass hook, then posts stopRefreshing, so the spinner is cleared on a later pass
     * of the message loop rather than inside this callback.
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefreshTriggered();
            handler.post(stopRefreshing);
        }
    };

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


    /**
     * This is a hook that does nothing here; subclasses override it to react to a pull-to-refresh.
     */
    void onSwipeRefreshTriggered(){

    }

    public static int getCurrentTab() {
        return currentTab;
    }

    public static void setCurrentTab(int currentTab) {
        TabFragment.currentTab = currentTab;
    }

    public abstract void onTabChanged(int Position);

    @Override
    public void setProgressStatus(boolean active){
            this.loading = active;
            int mode = loading?View.VISIBLE:View.GONE;
            if (mGoogleNow != null ){
                mGoogleNow.setVisibility(mode);
            }
            if (mRefresh != null && !active) {
                mRefresh.setRefreshing(false);
            }

    }
    /**
     * The order matters: the window moves first so onRefreshScreen loads the new range, then the
     * controls close.
     */
    void next() {
        nextParams();
        onRefreshScreen();
        handleNavigationControls(false);
    }

    void nextParams() {
        // When no more results are expected, the window and the old* copies stay as they are, and
        // only the log line runs.
        if (hasMoreResults) {
            saveNav();
            // Example with a page size of 20: end 20 and total 45 give start 21 and end 40. End 40
            // and total 41 give start 41 and end 60, because endRecord is never clamped to
            // totalCount.
            if (endRecord + 1 <= totalCount) {
                startRecord = endRecord + 1;
            } else {
                startRecord = endRecord;
            }
            endRecord = getEndRecord(startRecord);
        }
        logNavParams("function nextParams");
    }

    void prev() {
        prevParams();
        onRefreshScreen();
        handleNavigationControls(false);
    }

    /**
     * Steps back one page, never below record 1, and recomputes the end from the new start.
     */
    void prevParams() {
        saveNav();
        startRecord = getStartRecord(startRecord);
        endRecord = getEndRecord(startRecord);
        logNavParams("function prevParams");
    }

    int getStartRecord(int lastStart) {
        // With a size of 20, start 41 gives 21, and start 11 gives 1 because 11 - 20 is below 1.
        return lastStart - ActivityUtils.getQuerySizeInt() >= 1 ? lastStart - ActivityUtils.getQuerySizeInt() : 1;
    }

    int getEndRecord(int forStartRecord) {
        // With a size of 20, start 41 gives end 60, whatever the total.
        return forStartRecord + ActivityUtils.getQuerySizeInt() - 1;
    }

    /**
     * It does not restore anything; it only snapshots the current window into the old* fields.
     */
    void saveNav(){
        oldEndRecord = endRecord;
        oldStartRecord = startRecord;
        oldHasMoreResults = hasMoreResults;
        logNavParams("function saveNav");
    }
    /**
     * This is an empty hook called by search before it reloads; subclasses can clear their own
     * state here.
     */
    void reset(){
    }

    /**
     * Needs both navToolbar and fab to be non-null. The hint shows totalCount, which reads
     * 2147483647 while the total is still the initial MAX_VALUE.
     */
    void handleNavigationControls(boolean visible) {
        navToolbar.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        fab.setVisibility(visible?View.INVISIBLE:View.VISIBLE);
        if (recordView !=null){
            recordView.setHint(App.getApplication().getString(R.string.nav_record_hint, totalCount + ""));
        }
    }

    void logNavParams(String loc){
        Log.d(TAG,loc+" startNav:"+startRecord +
                " endNav:" +endRecord+
                " hasMore:"+hasMoreResults+
                " OldStartNav:"+oldStartRecord +
                " OldEndNav:" +oldEndRecord+
                " OldHasMore:"+oldHasMoreResults);
    }

    /**
     * It leaves startRecord and endRecord unchanged and records the target line in search_line.
     * Non-numeric text makes parseInt throw, which the editor listener catches.
     */
    void search(CharSequence charSequence){
        if (charSequence!=null && charSequence.length()>0){
            // reset controls
            reset();
            setProgressStatus(false);
            search_line = Integer.parseInt(charSequence.toString());
            logNavParams("function search");
            onRefreshScreen();
            handleNavigationControls(false);
        }
    }

    /**
     * Returning true from onFling tells the detector the fling was consumed.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            hideNavigationToolbar();
            return true;
        }
    }

    /**
     * Returns the IFragmentTab callback interface, which is the hosting activity
     * @return The IFragmentTab callback interface
     */
    IFragmentTab getTabActivity(){
        // Returns null when the fragment is detached; it throws if the activity does not implement
        // IFragmentTab.
        return (IFragmentTab)getActivity();
    }
    /**
     * Handles the result of a started activity: on success, the node image stored in the
     * application is passed to updateScreen.
     *
     * @param requestCode The integer request code specified when you called
     *                    startActivityForResult() originally.
     * @param resultCode  A constant indicating whether the request was successful (RESULT_OK) or not
     *                    (RESULT_CANCELED). If the request finished successfully, this is RESULT_OK
     * @param data        An Intent that can be used to return data back to this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult. requestCode:" + requestCode + " resultCode:" +
                (resultCode == Activity.RESULT_OK ? "OK" : "Failed or Cancelled"));

        // Check which request we're responding
        switch (requestCode) {
            // Every request code is handled the same way, so any activity started from here is
            // expected to leave its image under the same application key.
            default: {
                if (resultCode == Activity.RESULT_OK) {
                    // Assign the object that holds the picture results to a local variable
                    IC8NodeImage node = (IC8NodeImage)App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
                    // A missing node is ignored even on RESULT_OK.
                    if (node!= null){
                        updateScreen(node);
                    }
                }
            }
        }
    }

    /**
     * By default this only logs; subclasses override it to show the returned node image.
     */
    void updateScreen(IC8NodeImage node){
       Log.d(TAG,"Update screen");
    }

    /**
     * Sets the localized plural of the type, but only if the view contains that text id.
     */
    void setLocalizedPluralsTextView(View view,int textId,  String type){
        TextView tv = view.findViewById(textId);

        if (tv != null){
            tv.setText(C8WebService.getInstance().getLocalizedPlural(type));
        }
    }

    /**
     * Same as above, but with the localized singular name.
     */
    void setLocalizedNameTextView(View view,int textId,  String type){
        TextView tv = view.findViewById(textId);

        if (tv != null){
            tv.setText(C8WebService.getInstance().getLocalizedName(type));
        }
    }

    /**
     * Hides the camera, edit, all, search and refresh menu items together in one call.
     */
    void setAllMenuItemsInvisible(){
        int[] menuItemIds = {
                R.id.action_camera,
                R.id.action_edit,
                R.id.action_all,
                R.id.action_search,
                R.id.refresh};
        com.melritia.libuic8.util.ActivityUtils.setMenuItemsVisibility(getMenu(), false, menuItemIds);

    }

}
