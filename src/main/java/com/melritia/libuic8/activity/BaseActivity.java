/*
 * Base for activities that host one main FragmentBaseOp in a container and, optionally, a
 * navigation drawer. Each onResume fills the container from makeFragmentBase when it is empty or
 * holds a FragmentEmpty, otherwise adopts the fragment already there, and fragmentBaseOp tracks
 * that fragment for refreshFragment. Menu, drawer and back actions share one gate: while
 * OnClickSafeListener reports blocked, they show a busy message and log a popup instead of acting;
 * otherwise they log the button to Firebase Analytics and go on.
 */
package com.melritia.libuic8.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentBaseOp;
import com.melritia.libuic8.fragment.FragmentEmpty;
import com.melritia.libuic8.fragment.IFragmentOp;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.navigation.NavigationView;

public abstract class BaseActivity extends AppCompatActivity implements IFragmentOp {

    private final String TAG = "BaseActivity";

    /**
     * Set by createFragment and openKlassBundle; null after opening a bundle that is not a
     * FragmentBaseOp.
     */
    protected FragmentBaseOp fragmentBaseOp;

    protected abstract String getTag();

    protected abstract int getFragmentId();

    protected abstract FragmentBaseOp makeFragmentBase(Object... object);

    protected Toolbar toolbar;
    protected Menu menu;

    protected ActionBarDrawerToggle drawerToggle;
    protected DrawerLayout mDrawerLayout;
    protected NavigationView mNavigationView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(getTag(), "On Resume");
        ActivityUtils.checkAndClearBlocking();
        createFragment(null,getFragmentId());
    }

    protected void createFragment(Bundle savedInstanceState, int containerId) {
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(containerId);
        // Any other fragment found is cast to FragmentBaseOp, so only such fragments may sit in
        // this container.
        if (fragmentById == null || fragmentById instanceof FragmentEmpty) {
            fragmentBaseOp = makeFragmentBase();
            ActivityUtils.openFragmentBundle(null, fragmentBaseOp, this, containerId);
        } else {
            fragmentBaseOp = (FragmentBaseOp) fragmentById;
        }
    }


    protected void setupDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navdrawer);
        // Removing the previous toggle first keeps repeated calls from stacking drawer listeners;
        // the new toggle is built with the toolbar field as it is at this moment.
        if (drawerToggle != null) mDrawerLayout.removeDrawerListener(drawerToggle);

        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.empty, R.string.empty) {
            @Override
            public void onDrawerStateChanged(final int newstate) {
                // Each drawer state change hides the soft keyboard.
                ActivityUtils.hideKeyboard(BaseActivity.this);
                super.onDrawerStateChanged(newstate);
            }
        };
        mDrawerLayout.addDrawerListener(drawerToggle);

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Drawer items go through onOptionsItemSelected, so they get the same busy check
                // and analytics as toolbar items, and the drawer closes whatever the result.
                boolean selected = BaseActivity.this.onOptionsItemSelected(menuItem);
                mDrawerLayout.closeDrawers();
                return selected;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true consumes the item so nothing else handles it while busy.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }

        final int itemId = item.getItemId();
        // Every allowed item is logged by its resource entry name; the home item is then logged a
        // second time as "Back".
        FirebaseAnalyticsUtils.logButton(this.getClass().getSimpleName(), App.getApplication().getC8user(), getResources().getResourceEntryName(itemId));

        if (itemId == android.R.id.home) {
            FirebaseAnalyticsUtils.logButton(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Back");
            onActionBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {

        // Finishes the activity outright instead of popping the fragment back stack.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return;
        }
        FirebaseAnalyticsUtils.logButton(this.getClass().getSimpleName(), App.getApplication().getC8user(), "NavBack");

        finish();
    }//onBackPressed

    public void onBackPressed(int countBackButtons) {
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
           return;
        }
        // One button or none means leaving the activity; with more, the default back pops one
        // entry and recreate rebuilds the activity, which runs onResume and createFragment again.
        if (countBackButtons <= 1) {
            FirebaseAnalyticsUtils.logButton(this.getClass().getSimpleName(), App.getApplication().getC8user(), "NavBack");
            finish();
        } else {
            super.onBackPressed();
            recreate();
        }
    }//onBackPressed

    public void clearBackStack() {
        ActivityUtils.clearBackStack(this);
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle fragment, int containerId) {
        ActivityUtils.openFragment(fragment, this, containerId);
    }

    @Override
    public void openKlassBundle(final KlassBundle bundle, final int containerId) {
        Object openedObject = ActivityUtils.openKlassBundle(bundle, this, containerId);
        if (openedObject != null && openedObject instanceof FragmentBaseOp ) {
                fragmentBaseOp =(FragmentBaseOp)openedObject;
        } else {
           fragmentBaseOp = null;
        }
    }


    protected void setupDrawer(final int drawerMenuId) {
        // Zero means there is no drawer menu, and the drawer is not set up. The menu is cleared
        // first because inflateMenu adds to the items already there.
        if (drawerMenuId != 0) {
            setupDrawer();
            mNavigationView.getMenu().clear();
            mNavigationView.inflateMenu(drawerMenuId);
        }
    }

    public void refreshFragment() {
        ActivityUtils.refreshBaseFragment(fragmentBaseOp);
    }

    /**
     * Reached from the toolbar home button after the busy check; a subclass can override it to
     * step back inside the activity instead of finishing.
     */
    public void onActionBack() {
        //some one hit the back button
        finish();
    }

}//BaseActivity
