/*
 * Lets the user build a style filter as a path of up to four levels (season, brand, department,
 * collection), where each level's choices are the hierarchy children of the node picked one level
 * up. Each row's selector opens a popup through openNodeSelection, the popup reports back through
 * onHierarchySelected, and the matching on*Changed handler calls initWheelData, which rebuilds the
 * lower lists and labels and resets deeper picks. initFilter restores a saved path at start-up.
 * onDone saves the chosen path and hands its deepest node to the application, while onNoFilter
 * clears the saved path and cancel or back record that nothing changed.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.Hierarchy;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentHierarchyPopup;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.common.collect.ObjectArrays;

/**
 * A Class for the filter the style images.
 *
 */
public class StylesFilterActivity extends AppCompatActivity implements IHierarchySelected {
    private static final String TAG = "StylesFilterActivity";

    /**
     * Boolean intent extra read in onCreate; when true, onCreateOptionsMenu skips inflating the
     * menu that holds the reset item.
     */
    public static final String KEY_RESET = StylesFilterActivity.class.getName() + ".key.reset";

    TextView brand;
    TextView brandName;
    View brandSelector;

    TextView collection;
    TextView collectionName;
    View collectionSelector;

    TextView department;
    TextView departmentName;
    View departmentSelector;

    TextView season;
    TextView seasonName;
    View seasonSelector;

    Toolbar toolbar;
    boolean isHideReset;

    /**
     * Choice lists for the popups. Brands, departments and collections are rebuilt with an "All"
     * placeholder at index 0, but seasons holds only real nodes. All four start empty so the
     * handlers' length checks return early until data is loaded.
     */
    IC8NodeImage[] seasons = getEmptyNodeImageArray();
    IC8NodeImage[] brands = getEmptyNodeImageArray();
    IC8NodeImage[] departments = getEmptyNodeImageArray();
    IC8NodeImage[] collections = getEmptyNodeImageArray();

    /**
     * Indexes into the matching arrays. -1 means nothing chosen yet, and onDone then finishes
     * without saving. For the three lower levels, 0 means the "All" placeholder.
     */
    int selectedSeason = -1;
    int selectedBrand = -1;
    int selectedDepartment = -1;
    int selectedCollection = -1;

    /**
     * listType is the nodeType that openNodeSelection handed to the popup: 0 season, 1 brand, 2
     * department, 3 collection. Any other value is ignored.
     */
    @Override
    public void onHierarchySelected(int listType, int selection) {
        switch (listType) {
            case 3:
                onCollectionChanged(selection);
                break;
            case 2:
                onDepartmentChanged(selection);
                break;
            case 1:
                onBrandChanged(selection);
                break;
            case 0:
                onSeasonChanged(selection);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // double-check if we're actually logged in.
        if (!PersistenceManager.getInstance().isLoggedIn()) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        }

        setContentView(R.layout.filter_layout_humberto);

        Intent intent = getIntent();
        isHideReset = intent.getBooleanExtra(KEY_RESET, false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
            if (tvTitle != null)
                tvTitle.setText(R.string.filter_styles_title);
        }

        // Title text is shown in the toolbar's own toolbar_title view, so the default action bar
        // title is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // header taken from C8 server.
        CharSequence label = getLocalizedLabel("ParentSeason", ActivityUtils.ALL());
        season = findViewById(R.id.filter_styles_title_season);
        season.setText(label);

        seasonName = findViewById(R.id.filter_styles_name_season);
        seasonName.setText(ActivityUtils.ALL());

        seasonSelector = findViewById(R.id.filter_styles_name_season_selector);
        seasonSelector.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onSeasonSelector();
            }
        }));

        brand = findViewById(R.id.filter_styles_title_brand);
        // header taken from C8 server.
        label = getLocalizedLabel("Category1", ActivityUtils.ALL());
        brand.setText(label);

        brandName = findViewById(R.id.filter_styles_name_brand);
        brandName.setText(ActivityUtils.ALL());

        brandSelector = findViewById(R.id.filter_styles_name_brand_selector);
        brandSelector.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onBrandSelector();
            }
        }));

        department = findViewById(R.id.filter_styles_title_department);
        // header taken from C8 server.
        label = getLocalizedLabel("Category2", ActivityUtils.ALL());
        department.setText(label);

        departmentName = findViewById(R.id.filter_styles_name_department);
        departmentName.setText(ActivityUtils.ALL());

        departmentSelector = findViewById(R.id.filter_styles_name_department_selector);
        departmentSelector.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onDepartmentSelector();
            }
        }));

        collection = findViewById(R.id.filter_styles_title_collection);
        // header taken from C8 server.
        label = getLocalizedLabel("Collection", ActivityUtils.ALL());
        collection.setText(label);

        collectionName = findViewById(R.id.filter_styles_name_collection);
        collectionName.setText(ActivityUtils.ALL());

        collectionSelector = findViewById(R.id.filter_styles_name_collection_selector);
        collectionSelector.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onCollectionSelector();
            }
        }));

        // Seasons come from the application's map values in the map's iteration order. Showing
        // index 0 fills the lower lists. If reading fails, the empty array makes later handlers
        // return early.
        if (null != App.getApplication().getMapSeasons()) {
            try {
                seasons = App.getApplication().getMapSeasons().values().toArray(new IC8NodeImage[0]);
                if(seasons.length >= 0) {
                    onSeasonChanged(0);
                }
            } catch (Throwable t) {
                seasons = getEmptyNodeImageArray();
            }
        }

        Button btnDone = findViewById(R.id.filter_styles_btn_done);
        btnDone.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onDone();
            }
        }));

        // cancel button.
        Button btnCancel = findViewById(R.id.filter_styles_btn_cancel);
        btnCancel.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onCancel();
            }
        }));
        // Reset button visibility is taken from ActivityUtils.getFilterResetMeta, independent of
        // KEY_RESET, which only controls the menu item.
        Button btnReset = findViewById(R.id.no_filter);
        // get filter reset metadata to set no filter button visibility
        btnReset.setVisibility(ActivityUtils.getFilterResetMeta() ? View.VISIBLE : View.GONE);
        btnReset.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                onNoFilter();
            }
        }));
        // Runs after the default first-season display, so a saved selection overrides it.
        initFilter();
    }

    /**
     * Only nodeId is used in the lookup. The header text is the server's localized "Style"
     * attribute entry for that id.
     */
    CharSequence getLocalizedLabel(String nodeId, CharSequence name) {
        return C8WebService.getInstance().getLocalizedEntry("Style", "Attr", nodeId);
    }

    /**
     * Restores the last saved filter selection, level by level.
     */
    void initFilter() {

        if (null == App.getApplication().getMapSeasons())
            return;

        try {
            seasons = App.getApplication().getMapSeasons().values().toArray(new IC8NodeImage[0]);
        } catch (Throwable t) {
            seasons = getEmptyNodeImageArray();
        }

        // A null or empty saved path leaves the first season selected with every lower level on
        // "All".
        IC8NodeImage[] selectedFilter = ActivityUtils.getLastSelectedStyleFilterNodes("com.melritia.libuic8.key.filter");
        if (null == selectedFilter || selectedFilter.length == 0) {
            onSeasonChanged(0);
            return;
        }

        // capture all scenarios for the filter
        brands = ObjectArrays.concat(getEmptyNodeImage(), getEmptyNodeImageArray());
        departments = ObjectArrays.concat(getEmptyNodeImage(), getEmptyNodeImageArray());
        collections = ObjectArrays.concat(getEmptyNodeImage(), getEmptyNodeImageArray());

        // season is always the first node at position 0
        IC8NodeImage nodeImage = selectedFilter[0];
        // A negative index means the saved season is no longer among the current seasons, so the
        // first season is shown instead.
        selectedSeason = ActivityUtils.findIndex(nodeImage, seasons);
        if (selectedSeason < 0) {
            onSeasonChanged(0);
            return;
        }

        if (selectedFilter.length < 1)
            return;

        Hierarchy hierarchy = nodeImage.getHierarchy();
        if (null == hierarchy || hierarchy.size() <= 0) {
            onSeasonChanged(selectedSeason);
            return;
        }

        // Brand comes at the 2nd position [1] within the same season node.
        // just like season is always the first position at 0.
        brands = ObjectArrays.concat(getEmptyNodeImage() ,hierarchy.toArray(getEmptyNodeImageArray()));
        if (selectedFilter.length == 1) {
            onSeasonChanged(selectedSeason);
            return;
        }

        nodeImage = selectedFilter[1];
        selectedBrand = ActivityUtils.findIndex(nodeImage, brands);
        // Below 1 covers both not found and a match on the index-0 placeholder, and in either case
        // only the season is kept.
        if (selectedBrand < 1) {
            onSeasonChanged(selectedSeason);
            return;
        }

        if (selectedFilter.length <= 2 ) {
            onBrandChanged(selectedBrand);
            return;
        }

        hierarchy = nodeImage.getHierarchy();
        if (null == hierarchy || hierarchy.size() <= 0) {
            onBrandChanged(selectedBrand);
            return;
        }

        departments = ObjectArrays.concat(getEmptyNodeImage() ,hierarchy.toArray(getEmptyNodeImageArray()));

        nodeImage = selectedFilter[2];
        selectedDepartment = ActivityUtils.findIndex(nodeImage, departments);
        if (selectedDepartment < 1) {
            onBrandChanged(selectedBrand);
            return;
        }
        // Reached with three or four saved nodes. With three, restoring stops at department.
        if (selectedFilter.length != 4) {
            onDepartmentChanged(selectedDepartment);
            return;
        }

        hierarchy = nodeImage.getHierarchy();
        if (null == hierarchy || hierarchy.size() <= 0) {
            onDepartmentChanged(selectedDepartment);
            return;
        }
        collections = ObjectArrays.concat(getEmptyNodeImage(), hierarchy.toArray(getEmptyNodeImageArray()));
        selectedCollection = ActivityUtils.findIndex(selectedFilter[3], collections);
        if (selectedCollection < 1) {
            onDepartmentChanged(selectedDepartment);
            return;
        }

        onCollectionChanged(selectedCollection);
    }

    /**
     * Sets the four selections and rebuilds the lists below the season from the chosen nodes'
     * hierarchies. A deeper index is kept only when the level above is a real node. Example:
     * initWheelData(2, 0, 3, 1) stores department 0 and collection 0, because brand 0 is "All".
     * Index arguments must fall within the arrays they select from.
     */
    void initWheelData(int season, int brand, int department, int collection) {

        if (null == seasons)
            return;

        selectedSeason = season;
        selectedBrand = brand;
        selectedDepartment = (brand > 0)?department:0;
        selectedCollection = (selectedDepartment > 0)?collection:0;

        Hierarchy hierarchy1 = null;
        Hierarchy hierarchy2 = null;
        Hierarchy hierarchy3 = null;

        IC8NodeImage seasonTxt = seasons[season];
        seasonName.setText(seasonTxt.getName());
        // Lists start as placeholder-only, so a level without children keeps a single "All" entry
        // at index 0.
        brands = ObjectArrays.concat(getEmptyNodeImage(), getEmptyNodeImageArray());
        departments = ObjectArrays.concat(getEmptyNodeImage(), getEmptyNodeImageArray());
        collections = ObjectArrays.concat(getEmptyNodeImage(), getEmptyNodeImageArray());

        hierarchy1 = seasonTxt.getHierarchy();
        if (null != hierarchy1) {
            brands = ObjectArrays.concat(getEmptyNodeImage(), hierarchy1.toArray(getEmptyNodeImageArray()));
        }

        // When the chosen brand has no hierarchy, departments and collections still hold only the
        // placeholder, so their rows show its name.
        if (null != hierarchy1) {
            seasonTxt = brands[selectedBrand];
            brandName.setText(seasonTxt.getName());
            hierarchy2 = seasonTxt.getHierarchy();
            if (null != hierarchy2) {
                departments = ObjectArrays.concat(getEmptyNodeImage(), hierarchy2.toArray(getEmptyNodeImageArray()));
            }
            else {
                seasonTxt = departments[selectedDepartment];
                departmentName.setText(seasonTxt.getName());
                seasonTxt = collections[selectedCollection];
                collectionName.setText(seasonTxt.getName());
            }
        }
        else {
            brandName.setText(ActivityUtils.ALL());
            departmentName.setText(ActivityUtils.ALL());
            collectionName.setText(ActivityUtils.ALL());
        }

        // Collections are built only when the chosen department has children. Otherwise the
        // collection row reads "All".
        if (null != hierarchy2) {
            seasonTxt = departments[selectedDepartment];
            departmentName.setText(seasonTxt.getName());
            hierarchy3 = seasonTxt.getHierarchy();
            if (null != hierarchy3) {
                collections = ObjectArrays.concat(getEmptyNodeImage(), hierarchy3.toArray(getEmptyNodeImageArray()));
                seasonTxt = collections[selectedCollection];
                collectionName.setText(seasonTxt.getName());
            }
            else {
                collectionName.setText(ActivityUtils.ALL());
            }
        }
    }

    /**
     * placeholder node named "All"
     * @return
     */
    IC8NodeImage getEmptyNodeImage() {

        IC8NodeImage nodeImage = new C8NodeImage();

        // all
        nodeImage.setName(ActivityUtils.ALL().toString());
        return nodeImage;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isHideReset)
            return true;
        getMenuInflater().inflate(R.menu.menu_hierarchy_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While OnClickSafeListener reports a block, menu taps only show and log a busy message
        // and are consumed.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }

        int id = item.getItemId();
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), this.getResources().getResourceEntryName(id));
        if (id == R.id.action_filter_styles_hierarch_reset) {
            onNoFilter();
            return true;
        }

        if  (id == android.R.id.home) {
            FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");
            onCancel();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    void onSeasonSelector(){

        Log.d(TAG, "onSeasonSelector");
        openNodeSelection(0, selectedSeason, seasons);

    }

    void onBrandSelector(){

        Log.d(TAG, "onBrandSelector");
        openNodeSelection(1, selectedBrand, brands);
    }

    void onDepartmentSelector(){

        Log.d(TAG, "onDepartmentSelector");
        openNodeSelection(2, selectedDepartment, departments);
    }

    void onCollectionSelector(){

        Log.d(TAG, "onCollectionSelector");
        openNodeSelection(3, selectedCollection, collections);
    }

    /**
     * The transaction goes on the back stack, so a back press can remove the popup. The popup
     * reports its pick through onHierarchySelected with nodeType as listType.
     */
    void openNodeSelection(int nodeType, int selectedNode, IC8NodeImage[] nodeChildren) {

        FragmentHierarchyPopup popup = FragmentHierarchyPopup.newInstance(nodeType, selectedNode, nodeChildren);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        popup.show(fragmentTransaction, FragmentHierarchyPopup.class.getName());
    }

    void onNoFilter() {

        // A null path clears the saved filter, and changed=true tells the caller to reload without
        // a filter.
        ActivityUtils.saveLastSelectedStyleFilterNodes(null, "com.melritia.libuic8.key.filter");

        // filter wheel changed
        App.getApplication().addFragmentData("com.melritia.libuic8.key.filter.changed",true);
        finish();
    }

    void onCancel() {
        // Records changed=false so the caller keeps its current data.
        App.getApplication().addFragmentData("com.melritia.libuic8.key.filter.changed",false);
        finish();
    }

    @Override
    public void onBackPressed() {

        // While busy, back is swallowed after showing the busy message, and the activity stays
        // open.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return;
        }
        // filter wheel not changed if back performed
        App.getApplication().addFragmentData("com.melritia.libuic8.key.filter.changed",false);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "NavBack");
        super.onBackPressed();
    }

    void onDone() {
        if (seasons == null || selectedSeason < 0) {
            finish();
            return;
        }
        // Path length follows the deepest non-placeholder pick. Example: selectedBrand 2 and
        // selectedDepartment 0 give level 2, saving [seasons[s], brands[2]]. A department pick
        // counts only because initWheelData zeroes it when the brand is "All".
        int level = 1;
        if (selectedCollection > 0)
            level = 4;
        else if (selectedDepartment > 0)
            level = 3;
        else if (selectedBrand > 0)
            level = 2;
        IC8NodeImage[] nodeImageSelection = new IC8NodeImage[level];

        if ((seasons != null) && (selectedSeason >= 0)) {
            nodeImageSelection[0] = seasons[selectedSeason];
            if (level > 1)
                nodeImageSelection[1] = brands[selectedBrand];
            if (level > 2)
                nodeImageSelection[2] = departments[selectedDepartment];
            if (level == 4)
                nodeImageSelection[3] = collections[selectedCollection];
        }
        ActivityUtils.saveLastSelectedStyleFilterNodes(nodeImageSelection, "com.melritia.libuic8.key.filter");

        // most granular selected nodeImage into app
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.nodeimage.season", nodeImageSelection[level -1]);

        // filter wheel changed
        App.getApplication().addFragmentData("com.melritia.libuic8.key.filter.changed",true);

        // all changes done for this screen
        finish();
    }

    private void onSeasonChanged(int selection) {
        // Guards the start-up calls with index 0 when no seasons are loaded.
        if (null == seasons || seasons.length == 0)
            return;

        IC8NodeImage seasonTxt = seasons[selection];

        String name = seasonTxt.getName();

        CharSequence label = getLocalizedLabel("ParentSeason", name);
        seasonName.setText(name);

        // Choosing a season resets brand, department and collection to "All".
        initWheelData(selection, 0, 0, 0);
    }

    private void onBrandChanged(int selection) {
        // An index past the end of the list is ignored, leaving the current selection unchanged.
        if (null == brands || brands.length <= selection)
            return;
        IC8NodeImage nodeImage = brands[selection];
        String name = nodeImage.getName();
        CharSequence label = getLocalizedLabel("Category1", name);
        brandName.setText(name);
        // Keeps the current season and clears department and collection.
        initWheelData(selectedSeason, selection, 0, 0);
    }

    private void onDepartmentChanged(int selection) {
        if (null == departments || departments.length <= selection)
            return;
        IC8NodeImage nodeImage = departments[selection];
        String name = nodeImage.getName();
        CharSequence label = getLocalizedLabel("Category2", name);
        departmentName.setText(name);
        initWheelData(selectedSeason, selectedBrand, selection, 0);
    }

    private void onCollectionChanged(int selection) {
        if (null == collections || collections.length <= selection)
            return;
        IC8NodeImage nodeImage = collections[selection];
        String name = nodeImage.getName();
        CharSequence label = getLocalizedLabel("Collection", name);
        collectionName.setText(name);
        initWheelData(selectedSeason, selectedBrand, selectedDepartment, selection);
    }

    /**
     * Returns a new zero-length array. It serves as the type argument for toArray and as an empty
     * placeholder list.
     */
    IC8NodeImage[] getEmptyNodeImageArray() {
        return new IC8NodeImage[0];
    }
}
