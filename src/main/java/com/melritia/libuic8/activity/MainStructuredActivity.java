/*
 * Shows the structured styles screen to a logged-in user. onCreate checks the login, links the
 * toolbar to a navigation drawer with settings and logout entries, and prepares the logout view
 * model. onResume attaches a new FragmentStylesStructured in main_fragment or reuses the one
 * already there. Logout starts with a confirmation dialog and then a NetworkRepository request;
 * its success and error live data both lead to onCmdLogout, which clears cookies, unblocks the
 * user and finishes the activity. onCreateOptionsMenu calls fragmentStructured.setupToolbar, and
 * that field is only assigned in onResume.
 */
package com.melritia.libuic8.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentStylesStructured;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelLogout;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.OnClickSafeListener;

public class MainStructuredActivity extends AppCompatActivity implements IFragmentTab
{
    public static final String TAG = "MainStructuredActivity";
    public static final String TAG_REQUEST="MainStructuredActivity";
    public static final String TAG_DRAWER="MainStructuredActDrawer";
    /**
     * Assigned in onResume, either freshly created or taken from main_fragment; both onResume and
     * onCreateOptionsMenu call setupToolbar on it.
     */
    FragmentStylesStructured fragmentStructured;
    /**
     * Null until onCreateOptionsMenu stores the inflated menu; returned unchanged by getMenu.
     */
    Menu menu;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;

    /**
     * Obtained once in setupLogoutViewModel through ViewModelProvider(this), so it lives as long
     * as this activity's view model store; logoutOnServer reads its two live data fields.
     */
    ViewModelHttpResponse httpLogoutResponseViewModel;
    Configuration current;
    Handler handle = new Handler(Looper.getMainLooper());

    private static final String HTTP_TAG=AppCompatActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_structured);
        // Without a login the app restarts and onCreate returns before any view, the drawer toggle
        // or the view model is set up.
        if(!PersistenceManager.getInstance().isLoggedIn()){
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        }
        mDrawerLayout=findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navdrawer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar becomes the action bar only if the layout provides one; the drawer toggle
        // below is built with whatever findViewById returned.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);
            toolbar.setTitle(R.string.empty);
            toolbar.setTitleTextAppearance(this, R.style.humberto_toolbar_title);
        }
        //Binding drawer and toolbar
        drawerToggle=new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.empty,R.string.empty);
        mDrawerLayout.setDrawerListener(drawerToggle);

        // Localized drawer labels, falling back to the bundled strings.
        String settings=LocalizedData.getInstance().getGroupValue("ClassConfiguration", "Attr", "Settings");
        if(TextUtils.isEmpty(settings)){
            settings= App.getApplication().getString(R.string.drawer_settings);
        }
        String logouts=LocalizedData.getInstance().getEmptyModuleValue("Logout");
        if(TextUtils.isEmpty(logouts)){
            logouts= App.getApplication().getString(R.string.drawer_logout);
        }
        ///Setting the adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, new String[] {settings,logouts}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass inflates or recycles the row and fills in the text; only the text
                // colour is forced to white, on every bind.
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.WHITE);
                return view;
            }
        };
        // Item order matters: the click handler maps position 0 to settings and position 1 to
        // logout.
        mDrawerList.setAdapter(adapter);

        // set up navigation drawer item listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position also picks the analytics label from Constants.DRAWER_STRINGS,
                // so that array needs an entry for each drawer position.
                String drawer=Constants.DRAWER_STRINGS[position];
                FirebaseAnalyticsUtils.logButton(TAG_DRAWER,
                        App.getApplication().getC8user(),drawer
                );
                Log.i(TAG, "Selected Drawer:"+drawer);
                // Logout does not start here; it first opens the confirmation dialog built in
                // onCmdLogoutClicked.
                if(position==1){
                    onCmdLogoutClicked();
                } else if(position==0){
                    Intent intent=new Intent(view.getContext(), SettingsActivity.class);
                    startActivity(intent);
                }else if(position==2){
                    // Position 2 requests the zh localization for the current user.
                    LocalizedData.getInstance().getLocalization(App.getApplication().getC8user(),"zh",null);
                }
                // The drawer closes whichever item was chosen.
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        // Setup the request
        setupLogoutViewModel();
    }

    /** Sets up the logout view model once and observes its responses. */
    void setupLogoutViewModel(){
        // The guard makes repeated calls harmless, so the observers are attached only once per
        // activity instance.
        if (httpLogoutResponseViewModel != null) {
            return;
        }
        // Load and hookup view model
        httpLogoutResponseViewModel = new ViewModelProvider(this).get(ViewModelLogout.class);

        // Observe the repositories live data, passing this to allow auto stop/start on change of state
        Observer<C8ResponseData> responseObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData responseData) {
                onCmdLogout(); // For all responses, we remove this activity

            }
        };

        // Errors take the same path as successes, so a failed server logout still logs the user
        // out locally.
        Observer<C8ResponseData> logoutEroroObserver=new Observer<C8ResponseData>(){
            @Override
            public void onChanged(C8ResponseData responseData) {
                onCmdLogout(); // For all responses, we remove this activity
            }
        };

        httpLogoutResponseViewModel.getHttpLiveData().observe(this, responseObserver);
        httpLogoutResponseViewModel.getHttpLiveDataError().observe(this, logoutEroroObserver);
    }

    /** Perform the actual server logout */
    void logoutOnServer() {
        // A new repository for each logout; it writes into the view model's live data, and the
        // observers from setupLogoutViewModel turn either result into onCmdLogout.
        NetworkRepository nr = new NetworkRepository();
        // Set the data stores
        nr.setC8ResponseLiveData(httpLogoutResponseViewModel.getHttpLiveData());
        nr.setResponseErrorMutableLiveData(httpLogoutResponseViewModel.getHttpLiveDataError());

        // Block the UI till the logout completes.
        ActivityUtils.blockUser(true); // Will be unblocked on completion of logout request
        // Fire off the logout
        nr.onLogout(TAG);
    }


    /**
     * Local logout: removes all WebView cookies and flushes them to storage, runs the shared
     * logout in ActivityUtils, lifts the block set in logoutOnServer, then closes this activity.
     */
    void onCmdLogout(){
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        ActivityUtils.onCmdLogout();

        ActivityUtils.blockUser(false);
        finish();   // Pop the activity off the backstack
    }

    /**
     * Builds a dialog that cannot be cancelled by back or an outside tap. Only the positive button
     * calls logoutOnServer; the negative one just dismisses. Both log the click with the button's
     * resource entry name.
     */
    void onCmdLogoutClicked(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.alert_custom);
        builder.setMessage(R.string.logout_confirm)
                .setCancelable(false)
                .setTitle(R.string.logout_confirm_title)
                .setPositiveButton(R.string.confirm_positive, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        logoutOnServer();
                        FirebaseAnalyticsUtils.logClick(TAG_DRAWER,
                                App.getApplication().getC8user(),"Dialog",
                                getResources().getResourceEntryName(R.string.confirm_positive),
                                "Log Out"
                        );
                    }
                })
                .setNegativeButton(R.string.confirm_negative, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        FirebaseAnalyticsUtils.logClick(TAG_DRAWER,
                                App.getApplication().getC8user(),"Dialog",
                                getResources().getResourceEntryName(R.string.confirm_negative),
                                "Log Out"
                        );
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public Menu getMenu(){
        return menu;
    }
    /**
     * Stores the menu for getMenu, inflates the toolbar items, then lets the fragment adjust the
     * toolbar; fragmentStructured must already be assigned at this point.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main_toolbar,menu);
        fragmentStructured.setupToolbar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // While OnClickSafeListener reports blocked, every item, home included, is consumed with a
        // busy toast and an analytics event, and nothing else happens.
        if(OnClickSafeListener.isBlocked()){
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG_DRAWER,App.getApplication().getC8user(),"Toast",null
                    ,App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }
        // The drawer toggle handles the navigation tap first; the home case below runs only if the
        // toggle does not consume the item.
        if(drawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        switch(item.getItemId()){
            case android.R.id.home:
                //drawer
                FirebaseAnalyticsUtils.logButton(TAG_DRAWER, App.getApplication().getC8user(),TAG_DRAWER);
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match whether the drawer was left open.
        drawerToggle.syncState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "On Resume");
        // A fragment already in main_fragment, for example one restored by the fragment manager,
        // is reused instead of replaced.
        Fragment fsf=getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        boolean created=false;
        // The first time, the UI stays blocked while the new fragment is added, and created
        // records this so no refresh is forced.
        if(fsf==null) {
            fragmentStructured = FragmentStylesStructured.newInstance();
            created = true;
            ActivityUtils.blockUser(this, true);
            getSupportFragmentManager()
                    .beginTransaction().replace(R.id.main_fragment, fragmentStructured, "FStylesStructured").commit();
        }else{
            ActivityUtils.blockUser(this, false);
            fragmentStructured= (FragmentStylesStructured)fsf;
        }
        // setupToolbar runs in both cases. onSwipeRefreshTriggered runs only for a reused
        // fragment, and only when setupToolbar returns true.
        if( fragmentStructured.setupToolbar() && !created){
            //discovery.
            Log.d(TAG, "Start discovery");
            fragmentStructured.onSwipeRefreshTriggered();
        }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * This screen has no tabs, so the tab methods of IFragmentTab return null or do nothing.
     */
    @Override
    public TabFragment getFragment(int pos) {
        return null;
    }
    @Override
    public void setFragment(TabFragment fragment) {
    }
    @Override
    public SlidingTabLayout getSlidingTab() {
        return null;
    }
}
