/*
 * Hosts an item-detail screen around a node image handed over through the application's
 * fragment-data cache. A menu fragment and a right-hand content pane make up the screen in either
 * a one-pane or a two-pane layout. onCreate checks the login and the image, onResume rebuilds the
 * panes through buildView, and the menu callbacks replace the right pane, start other activities
 * or launch the camera and gallery pickers. The isAdded and itemTag fields track what the right
 * pane holds. They are saved across recreation and steer both buildView and back handling.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBase;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentEmpty;
import com.melritia.libuic8.fragment.FragmentStyleDetailMenu;
import com.melritia.libuic8.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.io.File;

/**
 * Activity base for Item detail
 *
 */
public class StyleDetailActivity extends AppCompatActivity implements IStyleDetail, ISelectedItem {

    /**
     * Bundle keys under which onSaveInstanceState stores isAdded and itemTag for onCreate to
     * restore.
     */
    private final String FRAGMENT_ADDED = "fragment_added";
    private final String SELECTED_ITEM = "selected_item";
    public static final String TAG = StyleDetailActivity.class.getPackage().getName() + "."
            + StyleDetailActivity.class.getSimpleName();

    /**
     * Elapsed realtime at resume in milliseconds, which onPause turns into seconds spent on
     * screen.
     */
    protected double mStartTime;

    /**
     * True after setMenuFragment has pushed the menu into the right pane; setEmpty and
     * openFragmentBundle set it back to false.
     */
    boolean isAdded = false;

    int id;
    /**
     * Class name of the fragment last opened in the right pane, also used as its transaction tag;
     * it is null while the pane shows the menu or the placeholder.
     */
    String itemTag;
    IC8NodeImage nodeImage;


    Toolbar toolbar;
    CheckBox checkBox;
    ImageView imageView;
    /**
     * Temporary file that the camera intent is told to write the photo into.
     */
    File imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.style_details);


        getIntent();

        boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();


        this.nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        // A missing image or a logged-out state restarts the application instead of building the
        // screen.
        if (this.nodeImage == null || !isLoggedIn) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
        } else {
            toolbar = (Toolbar) findViewById(R.id.toolbarDetail);

            TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Cached fragment data is cleared only on a fresh start. The node image was read
            // above, before this clear, and is stored again for the fragments that read it.
            if (savedInstanceState == null) {
                App.getApplication().clearFragmentDataAll();
                App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            }
            // In the two-pane layout the left pane holds a menu fragment from the layout; in
            // one-pane this lookup returns null.
            FragmentStyleDetailMenu fStyleDetailMenu = (FragmentStyleDetailMenu) getSupportFragmentManager().findFragmentById(R.id.left_fragment);


            if (fStyleDetailMenu != null) {
                // If the menu's list already exists it is filled at once; otherwise the image is
                // handed to the fragment for it to use later.
                if (fStyleDetailMenu.getRecyclerView() != null) {
                    fStyleDetailMenu.initMenu(nodeImage);
                } else {
                    App.getApplication().clearFragmentDataAll();
                    fStyleDetailMenu.setNodeImage(nodeImage);
                }

            }

            // Restores the right-pane state only when the activity is recreated.
            if (savedInstanceState != null) {
                isAdded = savedInstanceState.getBoolean(FRAGMENT_ADDED, false);
                itemTag = savedInstanceState.getString(SELECTED_ITEM, null);
            }

        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Stores the write-storage permission outcome in the static flag on ActivityUtils; an
            // empty result array, as from a cancelled request, counts as denied.
            case ActivityUtils.REQUEST_WRITE_EXTERNL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityUtils.permisionWriteExternalStorage = true;


                } else {
                    ActivityUtils.permisionWriteExternalStorage = false;

                }
                break;

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While the click guard reports busy, every menu item is consumed with a warning toast and
        // an analytics event.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }
        switch (item.getItemId()) {
            // The up arrow behaves like back, then still falls through to the default handling.
            case android.R.id.home:
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(SELECTED_ITEM, itemTag);
        savedInstanceState.putBoolean(FRAGMENT_ADDED, isAdded);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Start time for the visit length that onPause reports.
        mStartTime = SystemClock.elapsedRealtime();
        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Enter", 0);

        // Use the updated node image if one was handed over
        IC8NodeImage fragmentData = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        // A newer image left in the cache replaces the field; the cache is only cleared in
        // onCreate on a fresh start.
        if (fragmentData != null) {
            nodeImage = fragmentData;
        }

        if (nodeImage == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        }

        this.buildView();

    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Example: resumed at 5000 ms and paused at 12500 ms gives 7.5 seconds.
        double time = (SystemClock.elapsedRealtime() - mStartTime) / 1000.0;
        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Exit", time);
        mStartTime = 0;
    }

    /**
     * The two-pane layout is recognised purely by the presence of a left_fragment view.
     */
    public boolean is2Panes() {
        View fragmentLeft = findViewById(R.id.left_fragment);

        if (fragmentLeft == null)
            return false;
        else return true;
    }

    void buildView() {

        // With an empty back stack in two-pane, the right pane gets the placeholder, and the menu
        // goes there too only if the left menu is absent or not ready. In one-pane the menu always
        // goes into the right pane.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (is2Panes()) {
                setEmpty();
                FragmentStyleDetailMenu fStyleDetailMenu = (FragmentStyleDetailMenu) getSupportFragmentManager().findFragmentById(R.id.left_fragment);

                if (fStyleDetailMenu == null || fStyleDetailMenu.getRecyclerView() == null)
                    setMenuFragment();


            } else {
                setMenuFragment();
            }
        } else {
            // With entries on the stack in two-pane and the menu last pushed, the stack is dropped
            // and the placeholder shown.
            if (isAdded && is2Panes()) {
                clearBackStack();
                setEmpty();

            } else if (!is2Panes()) {
                // In one-pane the menu is pushed again only when the right pane is empty.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.right_fragment);
                if (f == null) {

                    setMenuFragment();

                }
            } else if (is2Panes()) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.right_fragment);


                // In two-pane a menu left in the right pane gives way to the placeholder.
                if (f instanceof FragmentStyleDetailMenu) {
                    setEmpty();
                }

                FragmentStyleDetailMenu fStyleDetailMenu = (FragmentStyleDetailMenu) getSupportFragmentManager().findFragmentById(R.id.left_fragment);

                if (fStyleDetailMenu == null || fStyleDetailMenu.getRecyclerView() == null)
                    setMenuFragment();
            }
        }


        // The one-pane layout keeps the toolbar title blank.
        if (!is2Panes()) {
            TextView tv = toolbar.findViewById(R.id.toolbar_title);
            tv.setText("");
        }

    }


    void setEmpty() {
        // Committed without a back-stack entry, so back never returns to the placeholder; it also
        // resets both tracking fields.
        getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment, new FragmentEmpty()).commit();
        itemTag = null;
        isAdded = false;
    }

    void setMenuFragment() {
        FragmentStyleDetailMenu f = FragmentStyleDetailMenu.newInstance();
        f.setNodeImage(this.nodeImage);

        // Pushed onto the back stack under a fixed tag, so back returns to what the pane held
        // before.
        getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment, f, "FragmentStyleDetailMenu").addToBackStack(null).commit();
        itemTag = null;
        isAdded = true;
    }

    @Override
    public void onBackPressed() {
        // check for the last fragment in the Stack, if it is Empty then remove everything
        Log.d(TAG, "After buildView.Stack count:" + getSupportFragmentManager().getBackStackEntryCount() + " isadded:" + isAdded);

        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return;
        }

        FragmentManager mgr = getSupportFragmentManager();

        // In one-pane with at most one entry, every entry is popped before the default back
        // handling runs.
        if (mgr.getBackStackEntryCount() <= 1 && !is2Panes()) {
            clearBackStack();
            Log.d(TAG, "Stack cleared");

        }


        super.onBackPressed();


        // If one entry remains in one-pane, the right pane is taken to hold the menu again.
        if (mgr.getBackStackEntryCount() == 1 && !is2Panes()) {
            isAdded = true;
            Log.d(TAG, "Stack cleared");
        }

        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "NavBack");

    }


    public void clearBackStack() {
        FragmentManager mgr = getSupportFragmentManager();
        // A null name with the inclusive flag pops the whole back stack.
        mgr.popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    @Override
    public void openDocument(IC8Node node, ITEM_TYPE what) {

        // Only shows a toast naming the node and the item type; nothing is opened.
        Toast.makeText(this, "Open document " + node.getName() + " type " + what.name(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClicked(int id, Bundle b) {
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle fResource) {

        Log.d(TAG, "Open fragment for menu action:" + fResource.getFragmentBase().getName() + " Previous Fragment:" + itemTag);
        try {
            FragmentBase fragmentBase;

            // Built by reflection from the class; any failure, such as a wrong type or no usable
            // constructor, shows a toast with the class name.
            fragmentBase = (FragmentBase) fResource.getFragmentBase().newInstance();
            openFragmentBundle(fResource.getBundle(), fragmentBase);

        } catch (Throwable e) {
            Toast.makeText(this, fResource.getFragmentBase().getName(), Toast.LENGTH_LONG).show();
        }


    }


    @Override
    public void openFragment(FragmentTabFragmentKlassBundle fResource) {

        Log.d(TAG, "Open fragment for menu action:" + fResource.getFragmentBase().getName() + " Previous Fragment:" + itemTag);
        try {
            TabFragment fragmentBase;

            // Same flow as the FragmentBase variant, but for tab fragments.
            fragmentBase = (TabFragment) fResource.getFragmentBase().newInstance();
            openFragmentBundle(fResource.getBundle(), fragmentBase);

        } catch (Throwable e) {
            Toast.makeText(this, fResource.getFragmentBase().getName(), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void openKlassBundle(KlassBundle fResource) {
        // A fragment class takes precedence over an activity class in the bundle.
        Class fClass = fResource.getKlass();
        if (fClass != null) {

            try {
                // This first instance only serves the type check; a second instance is built for
                // display.
                Fragment frag = (Fragment) fClass.newInstance();
                if (frag instanceof FragmentBase) {
                    FragmentBase fragmentBase;
                    fragmentBase = (FragmentBase) fClass.newInstance();
                    openFragmentBundle(fResource.getBundle(), fragmentBase);
                } else {
                    Log.e(TAG, "Wrong Fragment class " + fClass.getName());
                }

            } catch (Throwable e) {
                Log.e(TAG, "Failed to instantiate class:" + fClass.getName(), e);
            }


        } else {
            // For the activity route the extras are copied when present, and a non-null code
            // selects startActivityForResult.
            Class klass = fResource.getKlassActivity();
            if (klass != null) {
                Intent i = new Intent(this, klass);
                Integer code = fResource.getCode();
                if (fResource.getBundle() != null) {
                    i.putExtras(fResource.getBundle());
                }
                if (code == null) {
                    startActivity(i);
                } else {
                    startActivityForResult(i, code);
                }

            } else {
                Log.e(TAG, "Unable to execute menu ");
            }

        }

    }

    /**
     * Replaces the right pane and pushes the change onto the back stack, tagged with the
     * fragment's class name. Arguments are set only for a non-null bundle, and isAdded becomes
     * false because the pane now holds content rather than the menu.
     */
    void openFragmentBundle(Bundle b, Fragment fragmentBase) {
        if (b != null) {
            fragmentBase.setArguments(b);
        }

        itemTag = fragmentBase.getClass().getName();
        getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment, fragmentBase, itemTag).addToBackStack(null).commit();
        isAdded = false;

        Log.d(TAG, "Added new fragment");
    }


    @Override
    public IC8NodeImage getNodeImage() {
        return this.nodeImage;
    }


    @Override
    public void onItemSelected(String item) {

        Log.d(TAG, "Selected Option to update Style:" + item);

        // The option is matched against localized label strings. The photo option creates a temp
        // file and passes its file URI as the camera output, with the result arriving under
        // RESULT_CODE_PHOTO; any failure shows a toast.
        if (item.equals(App.getApplication().getString(R.string.choose_item_photo))) {

            //execute the camera intent

            try {

                this.imagePath = ActivityUtils.generateTempFile();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(this.imagePath));

                startActivityForResult(takePictureIntent, Constants.RESULT_CODE_PHOTO);

            } catch (Throwable e) {
                String msg = App.getApplication().getString(R.string.detail_image_fail_photo);
                Log.e(TAG, msg, e);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }


        } else {
            if (item.equals(App.getApplication().getString(R.string.choose_item_gallery))) {
                // The gallery option opens a chooser for any image content, with the result
                // arriving under RESULT_CODE_GALLERY; any other option does nothing.
                Intent getContentIntent = new Intent(
                        Intent.ACTION_GET_CONTENT).setType("image/*");
                String choseTitle = App.getApplication().getString(
                        R.string.detail_pick_title);
                startActivityForResult(Intent.createChooser(getContentIntent,
                        choseTitle), Constants.RESULT_CODE_GALLERY);

            }

        }


    }


}
