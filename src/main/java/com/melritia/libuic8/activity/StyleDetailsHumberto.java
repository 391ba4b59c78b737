/*
 * Activity that shows a style image node and hosts its detail fragments in the slave_fragment
 * container. onCreate reads the node from application-wide fragment data and restarts the
 * application when the node is missing or no user is logged in; otherwise it sets up the toolbar
 * and, on a first start, resets the shared data to hold only this node. Every fragment-opening
 * path builds the fragment class by reflection and then calls openFragmentBundle, which replaces
 * the container and records the fragment's class name in itemTag, saved across recreation.
 * onResume picks up a node that another activity has replaced, and permission results update the
 * write-storage flag exposed through IPermission.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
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
import com.melritia.libuic8.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.LifeCycleManager;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.io.File;

/**
 * Activity that shows a style image with its toolbar header and hosts
 * the detail fragments of the style.
 */

public class StyleDetailsHumberto extends AppCompatActivity implements
        IStyleDetail, ISelectedItem, IPermission {

    /**
     * Used as the log tag and as the screen name passed to every FirebaseAnalyticsUtils call.
     */
    public static final String TAG = "StyleDetailsHumberto";

    @Override
    public void onItemClicked(int index, Bundle data) {

    }

    IC8NodeImage nodeImage;
    Toolbar toolbar;
    String itemTag;
    /**
     * Key under which itemTag is stored in the saved instance state.
     */
    private final String SELECTED_ITEM = "selected_item";
    CheckBox checkBox;
    ImageView imageView;
    int id_2;
    /**
     * Temporary file that the camera intent is asked to write its photo to, set in onItemSelected.
     */
    File imagePath;
    /**
     * Stays false until a granted write-storage request or setPermission changes it.
     */
    Boolean permisionWriteExternalStorage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Runs before super.onCreate and before the layout is inflated.
        LifeCycleManager.getInstance().updateLocale();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style_details_humberto);
        getIntent();

        // The node comes from shared application data, not from the intent's extras, and the cast
        // throws if another type is stored under this key.
        nodeImage = (IC8NodeImage) App.getApplication()
                .getFragmentData("com.melritia.libuic8.intent.image");

        boolean loggedIn=PersistenceManager.getInstance().isLoggedIn();
        // A missing node or a logged-out user both end here, and the return keeps the rest of
        // onCreate from touching views.
        if ((nodeImage == null) || (!loggedIn)) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        } else {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The title goes into a custom TextView inside the toolbar layout, which is why the
            // built-in title is hidden below.
            TextView txtTitle = toolbar.findViewById(R.id.toolbar_title);
            if (txtTitle != null) {
                txtTitle.setText(nodeImage.getName());
            }
            else {
                Log.e(TAG, "!!!!!Error TextView title not found");
            }
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The up arrow that these calls enable is delivered to onOptionsItemSelected as
            // android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);



            // If savedInstanceState is null then the activity is starting for the first time
            // and there are no fragments yet
            if (savedInstanceState == null) {
                // The node was read before the clear, so it survives and is stored again as the
                // only entry that later fragments find.
                App.getApplication().clearFragmentDataAll();
                App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);

            } else {
                // Restores only the name of the last opened fragment, because the fragment manager
                // restores the fragments themselves.
                itemTag = savedInstanceState.getString(SELECTED_ITEM, null);
            }

        }
    }

    @Override
    /* Style menu */
    public boolean onOptionsItemSelected(MenuItem item) {
        // While clicks are blocked, the busy warning is shown and logged, and returning true
        // consumes the item without calling super.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null,
                    App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }
        int id = item.getItemId();
        // Up navigation reuses the back handling, and super is still called afterwards.
        if (id == android.R.id.home) {

            FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // itemTag is null when no fragment has been opened yet.
        outState.putString(SELECTED_ITEM, itemTag);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        ActivityUtils.blockUser(this, false);

        super.onResume();
        //Update node if another activity has modified it
        IC8NodeImage newStyle = (IC8NodeImage) App.getApplication()
                .getFragmentData("com.melritia.libuic8.intent.image");
        // A null lookup keeps the current node; only when both are null does the activity restart.
        if (newStyle != null) {
            nodeImage = newStyle;
        }
        // Restart when no style is available
        if (nodeImage == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        }
    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "After buildView."
                + "Stack count:" + getSupportFragmentManager().getBackStackEntryCount());
        // The same busy check as the options menu, and here back is ignored entirely.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null,
                    App.getApplication().getResources().getString(R.string.warning_busy));
            return;
        }
        // With zero or one entries the whole back stack is popped before the default handling
        // runs, while with two or more only the default handling acts, popping the top entry.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            //Clear Back Stack
            this.clearBackStack();
            Log.d(TAG, "Stack cleared");

        }
        super.onBackPressed();

        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "NavBack");
    }

    @Override
    /* IStyleDetail interface */
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle fragmentKlassBundle) {

        Log.d(TAG, "Open fragment for menu action:" + fragmentKlassBundle.getFragmentBase().getName()
                + " Previous Fragment:" + itemTag);
        try {
            // newInstance needs a public no-argument constructor, and any failure, including a
            // failed cast, is caught and only shows the class name in a toast.
            FragmentBase fragment = (FragmentBase) fragmentKlassBundle.getFragmentBase().newInstance();
            //Call openFragmentBundle
            openFragmentBundle(fragmentKlassBundle.getBundle(), (Fragment) fragment);
        } catch (Throwable tt) {
            Toast.makeText(this, fragmentKlassBundle.getFragmentBase().getName(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openFragment(FragmentTabFragmentKlassBundle fragmentKlassBundle) {
        Log.d(TAG, "Open fragment for menu action:" + fragmentKlassBundle.getFragmentBase().getName()
                + " Previous Fragment:" + itemTag);

        try {
            // Same as the other overload, except that the new instance must be a TabFragment.
            TabFragment fragment = (TabFragment) fragmentKlassBundle.getFragmentBase().newInstance();
            //Call openFragmentBundle
            openFragmentBundle(fragmentKlassBundle.getBundle(), (Fragment) fragment);
        } catch (Throwable tt) {
            Toast.makeText(this, fragmentKlassBundle.getFragmentBase().getName(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void openKlassBundle(KlassBundle klassBundle) {
        // A fragment class takes precedence, and the activity class is consulted only when no
        // fragment class is set.
        Class klass = klassBundle.getKlass();
        if (klass != null) {
            try {
                // This first instance only serves the type check, and a second instance is created
                // and opened after it passes.
                Fragment fragment = (Fragment) klass.newInstance();
                if (!(fragment instanceof FragmentBase)) {
                    Log.e(TAG, "Wrong Fragment class " + klass.getName());
                    return;
                }
                FragmentBase fragmentBase = (FragmentBase) klass.newInstance();
                //Call openFragmentBundle
                openFragmentBundle(klassBundle.getBundle(), (Fragment) fragmentBase);
            } catch (Throwable tt) {
                Log.e(TAG, "Failed to instantiate class:" + klass.getName(), tt);
            }
        } else {
            //Look for the klassActivity
            Class klassActivity = klassBundle.getKlassActivity();
            if (klassActivity != null) {
                //Call activity
                Intent intent = new Intent(this, klassActivity);
                // A null code starts the activity plainly, and otherwise it is started for a
                // result under that code.
                Integer code = klassBundle.getCode();
                if (klassBundle.getBundle() != null) {
                    intent.putExtras(klassBundle.getBundle());
                }
                if (code == null) {
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, code);
                }
            } else {
                // Reached when the bundle names neither a fragment class nor an activity class.
                Log.e(TAG, "Unable to execute menu ");
                return;
            }
        }
    }

    /**
     * Open new fragment and replace slave_fragment
     */
    void openFragmentBundle(Bundle bundle, Fragment fragment) {
        //Set arguments
        if (bundle != null) {
            // Arguments are set before the transaction, while the fragment is not yet attached.
            fragment.setArguments(bundle);
        }
        // The class name serves as the fragment tag and as the saved itemTag, so two opens of the
        // same class share one tag.
        itemTag = fragment.getClass().getName();
        // Each open adds exactly one unnamed back stack entry, so a back press restores the
        // previous fragment, and clearBackStack removes them all.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.slave_fragment, fragment, itemTag)
                .addToBackStack(null)
                .commit();
        Log.d(TAG, "Added new fragment");
    }

    @Override
    public IC8NodeImage getNodeImage() {
        return nodeImage;
    }


    /*ISelectedItem callback interface*/

    @Override
    public void onItemSelected(String msg) {
        Log.d(TAG, "Selected Option to update Style:" + msg);
        // msg is compared with the localized text of the string resources, so callers must pass
        // exactly that text.
        if (msg.equals(App.getApplication().getString(R.string.choose_item_photo))) {
            try {
                // A failure in creating the file or launching the camera is caught, logged and
                // shown as a long toast.
                imagePath = ActivityUtils.generateTempFile();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
            } catch (Throwable tt) {
                String errMsg = App.getApplication().getString(R.string.detail_image_fail_photo);
                Log.e(TAG, errMsg, tt);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        } else if (msg.equals(App.getApplication().getString(R.string.choose_item_gallery))) {
            // The picked image is returned under the GALLERY request code.
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, GALLERY);
        }
    }

    @Override
    public void openDocument(IC8Node source, ITEM_TYPE type) {
        // Only shows a long toast naming the node and the item type.
        Toast.makeText(this, "Open document " + source.getName() + " type " + type.name(),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Request codes are distinct, so camera, gallery and permission results can be told apart.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int GALLERY = 101;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 201;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Boolean getPermission() {
        // Reflects the last permission result or setPermission value.
        return permisionWriteExternalStorage;
    }

    @Override
    public void setPermission(Boolean value) {
        this.permisionWriteExternalStorage = value;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "==========onRequestPermissionsResult. requestCode:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                Log.d(TAG, "==========REQUEST_WRITE_EXTERNL_STORAGE. grantResults.length:" + grantResults.length );
                // Permission is granted only if the first result is granted; an empty results
                // array, as when the request is interrupted, counts as denied, and other request
                // codes change nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    permisionWriteExternalStorage=true;
                else
                    permisionWriteExternalStorage=false;
                break;
        }
    }
}
