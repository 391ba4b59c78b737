/*
 * Hosts a swipeable tab pager with a sliding tab strip, a toolbar and a side navigation drawer
 * that mirrors the tabs and adds settings and logout entries. onCreate wires the pager, restores
 * the last active tab and builds a drawer toggle whose open callback relabels and rechecks the
 * drawer items from strings loaded once by initNavViewStrings. Drawer selections and toolbar
 * clicks both go through onOptionsItemSelected, which maps item ids to tab switches, settings or a
 * confirmed logout. Fragments registered through setFragment are kept by position so
 * onCreateOptionsMenu can hand the freshly inflated menu to the current tab's fragment.
 */
package com.melritia.captureit.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.melritia.captureit.R;
import com.melritia.captureit.fragment.TabFragment;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.SettingsActivity;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.NavigationManager;
import com.melritia.libuic8.util.OperationResultDefault;
import com.google.android.material.navigation.NavigationView;
import com.google.common.primitives.Ints;

import java.util.HashMap;

public class Main extends AppCompatActivity implements IFragmentTab {

    private static final String TAG = "Main";
    public static final String TAG_DRAWER = "MainDrawer";
    private static final String HTTP_TAG = AppCompatActivity.class.getName();
    Handler handle = new Handler(Looper.getMainLooper());
    Configuration current;
    String navViewItemSetting;
    String navViewItemLogout;
    private Toolbar toolbar;
    private NavigationView mNavDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout mDrawerLayout;
    SlidingTabLayout slidingTabLayout;
    ViewPager pager;
    Menu menu;
    /**
     * Keyed by tab position; a lookup for a position that has not been registered yet returns
     * null, which onCreateOptionsMenu logs as an error.
     */
    HashMap<Integer, TabFragment> map = new HashMap<>(4);
    /**
     * One label per drawer tab entry, indexed through TAB_IDS and filled by initNavViewStrings
     * before the drawer can first open.
     */
    String[] navViewItems = new String[5];
    /**
     * These labels are read once when the activity object is constructed, before onCreate, and
     * keep those values for the activity's lifetime.
     */
    String BTN_OK = LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Y");
    String BTN_NO = LocalizedData.getInstance().getEmptyModuleValue("BUTTON_N");
    String TITLE_CONFIRM = LocalizedData.getInstance().getEmptyModuleValue("Confirm");
    /**
     * The array order defines the tab index: entry i opens tab i, both in setupMenu and through
     * Ints.indexOf in onOptionsItemSelected, so R.id.action_favorite at index 2 selects tab 2.
     */
    final int[] ACTION_IDS = {
            R.id.action_style,
            R.id.action_materials,
            R.id.action_favorite,
            R.id.action_search,
            R.id.action_uploads};
    /**
     * Maps a drawer entry's index to its label slot in navViewItems; here it is the identity
     * mapping.
     */
    final int[] TAB_IDS = {0, 1, 2, 3, 4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Activity created and populated with original saved instance state data at first

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Support for toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar and navigation icon are set up only when the layout contains a toolbar.
        if (toolbar != null) {

            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);
            toolbar.setTitle("");
            toolbar.setTitleTextAppearance(this, R.style.c8_toolbar_title);
        }

        pager = (ViewPager) findViewById(R.id.viewpager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // setup the fragments
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // The last active tab is restored after the adapter is set, because ViewPager ignores
        // setCurrentItem while it has no adapter, and before the tab strip attaches so the strip
        // starts on that tab.
        TabFragment.setCurrentTab(com.melritia.captureit.util.ActivityUtils.getLastActiveTab());
        pager.setCurrentItem(TabFragment.getCurrentTab());

        slidingTabLayout.setViewPager(pager);

        // Labels are loaded here, once; setupMenu reads them each time the drawer opens.
        initNavViewStrings();

        // drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // the menu in the drawer
        mNavDrawer = (NavigationView) findViewById(R.id.navdrawer);

        // Passing the toolbar lets the toggle's hamburger icon open the drawer; both accessibility
        // descriptions use the same empty string resource.
        drawerToggle = new ActionBarDrawerToggle(this,
                // this is the host activity
                mDrawerLayout,
                // the drawer layout
                toolbar,
                // the toolbar with the hamburger icon
                com.melritia.libuic8.R.string.empty,
                // open content description for accessibility
                com.melritia.libuic8.R.string.empty) {
            // close content description for accessibility
            @Override
            public void onDrawerOpened(View view) {

                // called when the drawer has settled in its open state

                super.onDrawerOpened(view);

                // Populate the drawer menu
                setupMenu();

                // Redraw the navigation drawer
                runOnUiThread(new Runnable() {

                    // onDrawerOpened already runs on the UI thread, so runOnUiThread executes this
                    // invalidate immediately rather than queueing it.
                    @Override
                    public void run() {
                        mNavDrawer.invalidate();
                    }
                });
            }
        };

        // Without this registration the toggle would neither animate its icon nor receive
        // onDrawerOpened, so the drawer items would never be relabelled.
        mDrawerLayout.addDrawerListener(drawerToggle);

        mNavDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Drawer selections reuse the toolbar handler, so an id such as action_settings
                // behaves the same from either place; the drawer closes whatever the result.
                boolean retVal = Main.this.onOptionsItemSelected(item);

                mDrawerLayout.closeDrawers();

                return retVal;
            }
        });
    }

    void initNavViewStrings() {

        navViewItems[0] = C8WebService.getInstance().getLocalizedPlural("Style");
        navViewItems[1] = C8WebService.getInstance().getLocalizedPlural("Material");
        navViewItems[2] = C8WebService.getInstance().getLocalizedPlural("Favorite");
        navViewItems[3] = C8WebService.getInstance().getLocalizedEntry("_CS_Site", "View", "Search");

        navViewItems[4] = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserUploads");

        // Subtype (Style / SubType) Attr Settings
        navViewItemSetting = LocalizedData.getInstance().getGroupValue("Subtype", "Attr", "Settings");

        navViewItemLogout = LocalizedData.getInstance().getEmptyModuleValue("Logout");
    }

    void setupMenu() {

        // The selected tab is read once per drawer opening and captured by every click listener
        // below.
        final int selected = slidingTabLayout.getSlidingTabStrip().getSelectedTab();

        // Set tab items
        for (int i = 0; i < ACTION_IDS.length; i++) {

            // Entries missing from the drawer menu are skipped.
            final MenuItem item = mNavDrawer.getMenu().findItem(ACTION_IDS[i]);
            if (item != null) {

                item.setTitle(navViewItems[TAB_IDS[i]]);
                // Only the entry whose index equals the selected tab is checked; with tab 1
                // selected, action_materials is checked.
                item.setChecked( i == selected);
                final int tab = i;
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        // Uncheck the tab that was selected when the drawer opened
                        mNavDrawer.getMenu().findItem(ACTION_IDS[selected]).setChecked(false);

                        menuItem.setChecked(true);

                        mDrawerLayout.closeDrawers();

                        onCmdScreen(tab);

                        // Returning false lets the click continue to the navigation listener set
                        // in onCreate, which routes the same id through onOptionsItemSelected and
                        // switches to the same tab again.
                        return false;
                    }
                });
            }
        }

        // Set action
        MenuItem item = mNavDrawer.getMenu().findItem(R.id.action_settings);
        // When no localized string exists, the title from the menu resource is kept.
        if (item != null && navViewItemSetting != null) {
            item.setTitle(navViewItemSetting);
        }

        // Set the logout title
        item = mNavDrawer.getMenu().findItem(R.id.action_logout);
        if (item != null && navViewItemLogout != null) {
            item.setTitle(navViewItemLogout);
        }
    }

    /**
     * Signs out of Keycloak only for users flagged as Keycloak users, then clears caches and opens
     * the login activity.
     */
    void onCmdLogout() {

        boolean isKeyCloakUser = App.getApplication().getC8user().isKeycloak();
        // support for KeyCloak signout
        if (isKeyCloakUser) {
            ActivityUtils.doKeycloakSignOut();
        }

        // Clear caches
        com.melritia.captureit.util.ActivityUtils.clearCache();

        // Switch to  login screen
        NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass());
    }

    void onCmdLogoutClicked() {


        // The dialog is not cancelable, so back or an outside touch cannot dismiss it; only the
        // two buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, com.melritia.libuic8.R.style.alert_custom);

        builder.setMessage(R.string.logout_confirm).setCancelable(false)
                .setTitle(TITLE_CONFIRM)
                .setPositiveButton(BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onCmdLogout();

                        // The analytics click is logged after the logout sequence has started.
                        FirebaseAnalyticsUtils.logClick(TAG_DRAWER, App.getApplication().getC8user(), "Dialog", getResources().getResourceEntryName(com.melritia.libuic8.R.string.confirm_positive), "Log Out");
                    }
                }).setNegativeButton(BTN_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                FirebaseAnalyticsUtils.logClick(TAG_DRAWER, App.getApplication().getC8user(), "Dialog", getResources().getResourceEntryName(com.melritia.libuic8.R.string.confirm_negative), "Log Out");
            }
        });

        builder.create().show();
    }

    void onCmdSettings() {
        Intent i = new Intent(this,  SettingsActivity.class);
        startActivity(i);
    }

    /**
     * Switches the pager held by the tab strip, the same one attached in onCreate through
     * setViewPager.
     */
    void onCmdScreen(int tab) {
        slidingTabLayout.mViewPager.setCurrentItem(tab);
    }

    @Override
    public Menu getMenu() {
        // Null until onCreateOptionsMenu has run.
        return menu;
    }

    @Override
    public void setFragment(TabFragment fragment) {
        // A later fragment registered at the same position replaces the earlier one.
        map.put(fragment.getPosition(), fragment);
    }

    @Override
    public TabFragment getFragment(int position) {
        return map.get(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Stored before inflation so fragments calling getMenu from onTabChanged below receive
        // this menu.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_toolbar, menu);

        // Notify active tab to populate the menu.
        // When the application is loaded first the Tab is visible so we should call for it.
        // onPrepareOptionsMenu() which is called after onCreateOptionsMenu() creates the items in the toolbar.
        // So given we need to call it manually, we use the reference we have to the menu
        // and handles the toolbar actions.
        //
        // To SEARCH
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem menuSearchItem = menu.findItem(R.id.action_search);
        // The search view is bound to this activity's searchable configuration and starts hidden.
        if (menuSearchItem != null) {

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearchItem);
            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint(App.getApplication().getString(R.string.tab_search_hint));
            menuSearchItem.setVisible(false);
        }

        // Hide the "All"/"Active" toggle
        MenuItem menuItemAll = menu.findItem(R.id.action_all);
        if (menuItemAll != null) {
            menuItemAll.setVisible(false);
            // The action view must be a CheckBox or this cast throws; it is preset checked with
            // the localized Active label while hidden.
            CheckBox check = (CheckBox) MenuItemCompat.getActionView(menuItemAll);
            check.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Active"));
            check.setChecked(true);
        }

        MenuItem menuItemCamera = menu.findItem(R.id.action_camera);
        if (menuItemCamera != null) {
            menuItemCamera.setVisible(false);
        }

        // The pager's first page is shown before the menu exists, so the current tab's fragment is
        // told about the tab here to set up the toolbar items.
        int i = TabFragment.getCurrentTab();
        TabFragment f = getFragment(i);
        if (f != null) {
            f.onTabChanged(i);
        }
        else {
            Log.e(TAG, "!!!!!!!!!! Can't find fragment for tab:" + i);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        // Every id the toggle does not consume is logged, including drawer entries routed here.
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(id));

        // This branch is outside the else-if chain; after starting the token refresh, control
        // continues and reaches super. Both outcomes are reported through showError.
        if (id == R.id.action_test) {

            ActivityUtils.doAuthTokenRefresh(new OperationResultDefault() {
                @Override
                public void onOpOk(IRequestInfo info) {
                    Log.i(TAG, "doAuthTokenRefresh OK");
                    App.getApplication().showError("doAuthTokenRefresh OK");
                }

                @Override
                public void onOpFailed(String errorInfo) {
                    Log.i(TAG, "doAuthTokenRefresh Failed. Error:" + errorInfo);
                    App.getApplication().showError("doAuthTokenRefresh Failed. Error:" + errorInfo);
                }
            });

        }
        // Home
        if (id == android.R.id.home) {
            // Navigation icon clicked, handle event
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        //  Settings
        else if (id == R.id.action_settings) {
            // Settings action is selected
            onCmdSettings();
        }
        // Log out
        else if (id == R.id.action_logout) {
            // Log Out action is selected
            onCmdLogoutClicked();
            return true;

        }
        // Handle tabs clicks
        else if (id == R.id.action_style || id == R.id.action_materials || id == R.id.action_favorite || id == R.id.action_search || id == R.id.action_uploads) {
            // Converts the item id to its tab index; action_search gives 3.
            int tab = Ints.indexOf(ACTION_IDS, id);
            onCmdScreen(tab);
            return true;
        }

        // Home, settings and test ids fall through here and return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        // Called after an Activity's onRestoreInstanceState(Bundle) method to restore the current state of the Toggle

        super.onPostCreate(savedInstanceState);

        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        boolean first;
        try {
            // The screen is treated as ready only when this stored key exists; any exception from
            // the lookup counts as absent, and then the drawer layout is hidden and the resume log
            // is skipped.
            first = PersistenceManager.getInstance().isExists("com.melritia.product.version");
        }
        catch (Throwable th) {
            // ignore
            first = false;
        }
        if (!first) {
            // The framework requires super.onResume() on every path
            super.onResume();
            // Hide the drawer
            mDrawerLayout.setVisibility(View.INVISIBLE);
            return;
        }
        super.onResume();
        Log.d(TAG, "On Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "On Pause");
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public SlidingTabLayout getSlidingTab() {
        return slidingTabLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Results for this request code are not passed on
        if (Constants.END_SESSION_REQUEST_CODE == requestCode){
            return;
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

}
