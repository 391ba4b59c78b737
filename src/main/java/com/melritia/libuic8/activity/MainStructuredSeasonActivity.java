/*
 * Shows a FragmentSearch for a season node image that the application object holds under a fixed
 * key, with a back arrow in the toolbar. onCreate reads that image and restarts the app if it is
 * missing or the user is not logged in. onResume then creates the fragment from the stored image
 * or reuses the one already in main_fragment. Option taps are refused while clicks are blocked,
 * and home acts as back. The tab methods return null or do nothing.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentSearch;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

public class MainStructuredSeasonActivity extends AppCompatActivity implements IFragmentTab
{
    private static final String TAG = "MainStructuredSeasonAct";
    private static final String HTTP_TAG=AppCompatActivity.class.getName();
    Menu menu;
    FragmentSearch fragmentStructured;
    private Toolbar toolbar;
    private Toolbar actionToolbar;
    /**
     * Read once in onCreate; onResume uses it only when it has to create a new fragment.
     */
    IC8NodeImage nodeImage;

    Configuration current;
    Handler handle = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts unblocked; onResume blocks again only while it adds a new fragment.
        ActivityUtils.blockUser(this, false);
        setContentView(R.layout.activity_fragment);
        // The image comes from the application's fragment data rather than the intent; a null
        // result leads to the restart below.
        nodeImage = ( IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.nodeimage.season");
        Log.d(TAG, "1 nodeImage "+(nodeImage!=null?nodeImage.getClass():" null"));
        boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();
        if(nodeImage == null || !isLoggedIn){
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null or no login. IsLeggedIn:" + isLoggedIn);
            ActivityUtils.restartApplication(this);
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and home is shown as an up arrow; onOptionsItemSelected treats a tap
        // on it as back.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }


    public Menu getMenu(){
        return menu;
    }

    public boolean onOptionsItemSelected(MenuItem item){

        // While blocked, every option item, back included, is consumed with a busy toast and an
        // analytics event.
        if(OnClickSafeListener.isBlocked()){
			Log.e(TAG, "System busy");
			App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(),"Toast",null
                    ,App.getApplication().getResources().getString(R.string.warning_busy));
			return true;
		}
        switch(item.getItemId()){
            case android.R.id.home:
                // back navigation
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(),"Back");
                // Home behaves like the system back button instead of navigating to a parent
                // activity.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "On Resume");
        Fragment fsf=getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // A resume with no fragment in main_fragment creates one and blocks the UI; a resume that
        // finds a fragment reuses it and unblocks.
        if(fsf==null) {
            ActivityUtils.blockUser(this, true);
            fragmentStructured = FragmentSearch.newInstance(nodeImage);
            getSupportFragmentManager()
                    .beginTransaction().replace(R.id.main_fragment, fragmentStructured, "FragmentSearch").commit();
        }else{
            ActivityUtils.blockUser(this,false);
            fragmentStructured= (FragmentSearch)fsf;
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

    @Override
    public TabFragment getFragment(int pos) {
        return null;
    }

    @Override
    public void setFragment(TabFragment f){

    }

    @Override
    public SlidingTabLayout getSlidingTab() {
        return null;
    }
}
