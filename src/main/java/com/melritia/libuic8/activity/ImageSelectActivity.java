/*
 * Lets the user choose an image for the node that an earlier screen placed in the application's
 * fragment data. onCreate reads that node and wires two activity-scoped ViewModels, and
 * onPostCreate then starts a folder search. A successful search is parsed into folder nodes, lays
 * out the one- or two-pane fragments, and then starts a refresh of the node's image URL. Each
 * request turns on the progress bar and the global click block through setProgressStatus, and each
 * success turns them off. onPause cancels the tagged requests and onResume repeats the unfinished
 * stage, while onSelectedNodes returns the chosen images as the activity result.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBase;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentEmpty;
import com.melritia.libuic8.fragment.FragmentSelectImageMenu;
import com.melritia.libuic8.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositorySearchImages;
import com.melritia.libuic8.register.NetworkRepositorySearchItemImages;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelImageSearch;
import com.melritia.libuic8.register.ViewModelRefreshImages;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSelectActivity extends AppCompatActivity implements IStyleDetail, ISelectedItem,
        IFragmentTab, ISelectedNodes, IToolbarSecond, IFeedback {
    public static final String TAG = ImageSelectActivity.class.getCanonicalName();
    public static final String TAG_ACTIVITY = "ImageSelectActivity";

    /**
     * Same value as TAG, and used both to tag the outgoing search and refresh requests and to
     * cancel them in onPause, so a single cancel covers both.
     */
    public static final String TAG_REQUEST = ImageSelectActivity.class.getCanonicalName();
    /**
     * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private final String FRAGMENT_ADDED = "fragment_added";
    private final String SELECTED_ITEM = "selected_item";
    /**
     * Node being edited: its URL drives the refresh request, it is passed to every menu fragment,
     * and it is re-published under the same key before a fragment is opened.
     */
    IC8NodeImage nodeImage;
    /**
     * Class name of the fragment last opened in the right pane, also used as its fragment tag;
     * null while the menu or the empty placeholder is shown.
     */
    String itemTag;
    /**
     * True while the right pane holds the menu pushed by setMenuFragment; setEmpty and
     * openFragmentBundle reset it to false.
     */
    boolean isAdded = false;
    /**
     * Set once state is saved; buildView, setEmpty and setMenuFragment then return early, because
     * commit() after the state is saved throws IllegalStateException.
     */
    boolean onSaveInstanceState;
    Toolbar toolbar;
    Toolbar toolbarSecond;
    SmoothProgressBar mGoogleNow;
    /**
     * Recomputed in each buildView from whether the layout has a left_fragment container.
     */
    private boolean is2Panes;
    /**
     * Output of parseItems, and null until a search succeeds or when the response carries no
     * usable NODES.
     */
    IC8Node[] systemFolders;
    Menu menu;
    ViewModelHttpResponse httpSearchImagesViewModel;
    ViewModelHttpResponse httpRefreshImagesViewModel;
    /**
     * Temporary file the camera app writes the captured photo into.
     */
    File imagePath;
    /**
     * Lets onResume decide whether to repeat the whole search or only the image refresh.
     */
    boolean searchDone;
    boolean restartRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select_main);
        toolbar = findViewById(R.id.toolbarDetail);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbarSecond = findViewById(R.id.toolbarDetailSecond);

        // The node comes from application-level fragment data under the same key that openFragment
        // re-publishes it with, not from the intent extras.
        nodeImage=(IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        // Without the node nothing can be searched or refreshed, so the app restarts and the
        // ViewModels are never set up.
        if (nodeImage == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        }
        mGoogleNow = findViewById(R.id.google_now);

        // Both ViewModels must exist before onPostCreate calls findSystemFolders, which hands the
        // search ViewModel to its repository.
        setupSearchViewModel();
        setupRefreshImageViewModel();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        findSystemFolders();
    }


    //####################Search System imported images######
    void setupSearchViewModel() {
        httpSearchImagesViewModel = new ViewModelProvider(this).get(ViewModelImageSearch.class);
        httpSearchImagesViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                // Search success builds the view and then chains the URL refresh; refreshImages
                // turns progress on again right after the finally in onSearchImagesOk turned it
                // off.
                onSearchImagesOk(c8ResponseData);
                refreshImages();
            }
        });
        httpSearchImagesViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData pair) {
                Log.e(TAG, "!!!!!!!!!Error Search Images failed");
                ActivityUtils.onRequestFailure(ImageSelectActivity.this, pair, null);
            }
        });
    }

    protected void onSearchImagesOk(C8ResponseData ok) {
        Log.d(TAG, "Search success");
        C8Response tsp = ok.c8Response;
        // A parse or view failure is logged and shown as a toast. finally still clears progress,
        // so the global click block is never left on.
        searchDone = true;
        try {
            // parseItems can return null; buildView still runs and hands the null folder array to
            // the menu fragment.
            systemFolders = parseItems(tsp);
            buildView();
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!Error failed to process images", e);
            Toast.makeText(App.getApplication(), App.getApplication().getString(R.string.nav_error_failed_get_nodes,
                    String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
        } finally {
            setProgressStatus(false);
        }
    }




    //####################Refresh image URL in system######
    void setupRefreshImageViewModel() {
        httpRefreshImagesViewModel = new ViewModelProvider(this).get(ViewModelRefreshImages.class);
        httpRefreshImagesViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onRefreshImagesOk(c8ResponseData);
            }
        });
        httpRefreshImagesViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData pair) {
                Log.e(TAG, "!!!!!!!!!Error Refresh Images failed");
                ActivityUtils.onRequestFailure(ImageSelectActivity.this, pair, null);
            }
        });
    }

    /**
     * Only ends the progress state; the refresh response body is not read here.
     */
    protected void onRefreshImagesOk(C8ResponseData ok) {
        Log.d(TAG, "Refresh Images success");
        setProgressStatus(false);
    }

    /**
     * Starts the second stage, refreshing the node's image URL; the result reaches the refresh
     * ViewModel observers set up in setupRefreshImageViewModel.
     */
    void refreshImages() {
        setProgressStatus(true);

        NetworkRepositorySearchItemImages rep = new NetworkRepositorySearchItemImages();
        rep.setC8ResponseLiveData(httpRefreshImagesViewModel);
        rep.onRefreshScene7Image(nodeImage.getUrl(), TAG_REQUEST);
    }

    @Override
    public void setProgressStatus(boolean bStatus) {
        // The progress bar and the global click block always change together: true gives VISIBLE
        // and blocked, false gives GONE and unblocked.
        int progressOn = bStatus ? View.VISIBLE : View.GONE;
        // mGoogleNow is still null if onCreate returned early, yet the click block is updated
        // regardless.
        if (mGoogleNow != null) {
            mGoogleNow.setVisibility(progressOn);
        }
        OnClickSafeListener.setBlock(bStatus);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While a request is running every menu action is consumed by returning true, with a busy
        // message shown and logged.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(ImageSelectActivity.TAG_ACTIVITY, App.getApplication().getC8user(),
                    "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            FirebaseAnalyticsUtils.logButton(ImageSelectActivity.TAG_ACTIVITY, App.getApplication().getC8user(), "Back");
            // Up navigation follows the same path as the back key, including its back-stack
            // handling.
            onBackPressed(); // close Activity
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SELECTED_ITEM, itemTag);
        outState.putBoolean(FRAGMENT_ADDED, isAdded);
        // From here until restore, fragment transactions are skipped by buildView, setEmpty and
        // setMenuFragment.
        onSaveInstanceState = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isAdded = savedInstanceState.getBoolean(FRAGMENT_ADDED, false);
        itemTag = savedInstanceState.getString(SELECTED_ITEM, null);
        onSaveInstanceState = false;
        buildView();
    }

    /**
     * Chooses the pane content from the back-stack size, the pane count and isAdded. An empty
     * stack gives the menu in the left pane and a placeholder on the right with two panes, or the
     * menu pushed onto the right pane with one. With entries and isAdded in two panes, meaning the
     * menu was pushed in single-pane mode before a rotation, the stack is cleared and the
     * placeholder shown. Otherwise with two panes only the left menu is replaced, and with one
     * pane nothing changes.
     */
    void buildView() {
        if (onSaveInstanceState) {
            Log.i(TAG, "onSaveInstanceState is true");
            return;
        }

        is2Panes = null != findViewById(R.id.left_fragment);
        if ((getSupportFragmentManager().getBackStackEntryCount() == 0)) {
            if (is2Panes) {
                setEmpty();
                FragmentSelectImageMenu leftFragmentObject = FragmentSelectImageMenu.newInstance(systemFolders, nodeImage);
                getSupportFragmentManager().beginTransaction().replace(R.id.left_fragment,
                        leftFragmentObject, FragmentSelectImageMenu.class.getSimpleName()).commit();
            } else {
                setMenuFragment();
            }
        } else if ((isAdded) && (is2Panes)) {
            clearBackStack();
            setEmpty();
        } else if ((is2Panes)) {
            FragmentSelectImageMenu leftFragmentObject = FragmentSelectImageMenu.newInstance(systemFolders, nodeImage);
            getSupportFragmentManager().beginTransaction().replace(R.id.left_fragment,
                    leftFragmentObject, FragmentSelectImageMenu.class.getSimpleName()).commit();
        }

        // Single-pane layouts clear the toolbar title.
        if (!is2Panes) {
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("");
        }
    }

    /**
     * Puts a placeholder into the right pane without a back-stack entry and resets the selection
     * state.
     */
    void setEmpty() {
        if (onSaveInstanceState) {
            Log.i(TAG, "onSaveInstanceState is true");
            return;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment, new FragmentEmpty()).commit();
        isAdded = false;
        itemTag = null;
    }

    void setMenuFragment() {
        if (onSaveInstanceState) {
            Log.i(TAG, "onSaveInstanceState is true");
            return;
        }

        // The menu is added to the back stack in the right pane, which is why isAdded becomes true
        // and why buildView and onBackPressed treat the first entry as the menu.
        FragmentSelectImageMenu fragmentObject = FragmentSelectImageMenu.newInstance(systemFolders, nodeImage);
        getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment, fragmentObject,
                FragmentSelectImageMenu.class.getSimpleName()).addToBackStack(null).commit();
        isAdded = true;
        itemTag = null;
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "After buildView." + "Stack count:" + getSupportFragmentManager().getBackStackEntryCount() + " isadded:" + isAdded);
        // Back is ignored while a request is running, matching the options menu.
        if (OnClickSafeListener.isBlocked()){
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(ImageSelectActivity.TAG_ACTIVITY, App.getApplication().getC8user(),
                    "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // In single-pane mode with at most one entry, the menu itself, the whole stack is popped
        // before the default back handling runs.
        if ((fm.getBackStackEntryCount()) <= 1 && !is2Panes) {
            clearBackStack();
            Log.d(TAG, "Stack cleared");
        }
        super.onBackPressed();
        // super.onBackPressed pops synchronously, so the count is already updated. For example,
        // two entries (menu, then an opened fragment) become one, and that remaining entry is the
        // menu, so isAdded is set again.
        if ((fm.getBackStackEntryCount() == 1) && !is2Panes) {
            isAdded = true;
            Log.d(TAG, "Stack cleared");
        }
        FirebaseAnalyticsUtils.logButton(ImageSelectActivity.TAG_ACTIVITY,
                App.getApplication().getC8user(), "NavBack");
    }

    @Override
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the pop is queued, not
        // immediate.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle fragmentDetail) {
        Log.d(TAG, "Open fragment for menu action:" + fragmentDetail.getFragmentBase().getName() + " Previous Fragment:" + itemTag);

        try {
            FragmentBase fragment = (FragmentBase) fragmentDetail.getFragmentBase().newInstance();
            Bundle args = fragmentDetail.getBundle();
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            openFragmentBundle(args, fragment);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to open Image select fragment", e);
            Toast.makeText(this, "Failed to open frame:" + fragmentDetail.getFragmentBase().getName(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openFragment(FragmentTabFragmentKlassBundle fragmentDetail) {
        Log.d(TAG, "Open fragment for menu action:" + fragmentDetail.getFragmentBase().getName() + " Previous Fragment:" + itemTag);

        try {
            TabFragment fragment = (TabFragment) fragmentDetail.getFragmentBase().newInstance();
            Bundle args = fragmentDetail.getBundle();
            // An empty bundle ensures setArguments is always called for tab fragments.
            if (args == null) {
                args = new Bundle();
            }
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            openFragmentBundle(args, fragment);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to open Image select fragment", e);
            Toast.makeText(this, "Failed to open frame:" + fragmentDetail.getFragmentBase().getName(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openKlassBundle(KlassBundle detailKlassBundle) {
        // Always throws; this screen opens fragments only through the two openFragment overloads.
        throw new RuntimeException("Operation not supported");
    }

    void openFragmentBundle(Bundle args, Fragment fragment) {
        // A fragment class stored in the bundle under this key takes the place of the fragment
        // passed in; if instantiating it fails, the passed fragment is kept.
        Class<? extends Fragment> fargmentClass = args != null
                ? (Class<? extends Fragment>) args.getSerializable("com.melritia.libuic8.bundle.fragment")
                : null;
        if (fargmentClass != null) {
            try {
                fragment = fargmentClass.newInstance();
            } catch (Throwable e) {
                Log.e(TAG, "Failed to instantiate fragment", e);
            }
        }

        if (args != null) {
            fragment.setArguments(args);
        }

        // Stored both as the selection and as the fragment tag in the replace below.
        itemTag = fragment.getClass().getName();

        getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment, fragment, itemTag)
                .addToBackStack(null)
                .commit();
        // The right pane now holds an opened fragment instead of the menu.
        isAdded = false;
        Log.d(TAG, "Added new fragment");
        String s = fragment.getClass().getSimpleName();
        if (s.indexOf("Fragment") == 0) s.substring(8);
    }

    @Override
    public void onItemSelected(String menuItem) {
        Log.d(TAG, "Selected Option to update Style:" + menuItem);

        if (menuItem.equals(App.getApplication().getString(R.string.choose_item_photo))) {
            try {
                imagePath = ActivityUtils.generateTempFile();
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full image into imagePath; the result
                // comes back under RESULT_CODE_PHOTO.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
                startActivityForResult(intent, Constants.RESULT_CODE_PHOTO);
            } catch (Throwable e) {
                String errorMsg = App.getApplication().getString(R.string.detail_image_fail_photo);
                Log.e(TAG, errorMsg, e);
                Toast.makeText(this, errorMsg,Toast.LENGTH_LONG).show();
            }
        } else if (menuItem.equals(App.getApplication().getString(R.string.choose_item_gallery))) {
            Intent target = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            Intent intent = Intent.createChooser(target, App.getApplication().getString(R.string.detail_pick_title));
            startActivityForResult(intent, Constants.RESULT_CODE_GALLERY);
        }
    }


    @Override
    public void openDocument(IC8Node node, ITEM_TYPE itemType) {
        // Only shows a toast naming the node and type; no document is opened.
        Toast.makeText(this, "Open document " + node.getName() + " type " + itemType.name(), Toast.LENGTH_LONG).show();
    }


    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public TabFragment getFragment(int position) {
        return null;
    }

    @Override
    public void setFragment(TabFragment mFragmentTwo) {}

    @Override
    public SlidingTabLayout getSlidingTab() {
        return null;
    }

    @Override
    public void onItemClicked(int itemId, Bundle lastBundle) {}

    @Override
    public void onSelectedNodes(ArrayList<IC8NodeImage> listNodes) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("com.melritia.libuic8.returned_nodes", listNodes);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public IC8NodeImage getNodeImage() {
       return nodeImage;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nodeImage == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
        } else if (restartRequests) {
            // Requests cancelled in onPause are started again.
            restartRequests = false;
            if (searchDone) {
                refreshImages();
            } else {
                findSystemFolders();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //Parsing response and create Nodes----------------------
    void findSystemFolders() {
        setProgressStatus(true);

        VolleyHttpClient.Pair params = new VolleyHttpClient.Pair("Fmt.Complete", "Ref");
        NetworkRepositorySearchImages rep = new NetworkRepositorySearchImages();
        rep.setC8ResponseLiveData(httpSearchImagesViewModel);
        rep.searchNodeByUrl(TAG_REQUEST,
                new String[]{"centric://REFLECTION/INSTANCE/FileSystemFolder/Root?Path=Child:Folders"}, null, null,
                null, params);
    }

    /**
     * Builds one node per ResultNode element, in response order, through NodeFactory; an empty
     * array gives a zero-length result. It returns null, after a toast, when the response failed,
     * has no JSON, or NODES is not an object. HasMoreResults and TotalCount are only logged, with
     * TotalCount defaulting to Integer.MAX_VALUE when absent.
     */
    IC8Node[] parseItems(C8Response response) throws JSONException {
        IC8Node[] res = null;
        JSONObject jsonObject = response.getJsonObject();
        String errorString;
        if ((jsonObject != null) && (response.isSuccessed())) {
            boolean bHasMore = jsonObject.optBoolean("HasMoreResults");
            int totalCount = jsonObject.optInt("TotalCount", Integer.MAX_VALUE);

            Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + bHasMore);
            JSONObject nodes = jsonObject.optJSONObject("NODES");
            // A string in NODES is shown as the error text, and an empty one gives the no-records
            // message with count 0.
            if (nodes == null) {
                String error = jsonObject.optString("NODES");
                if ((error == null) || (error.isEmpty())) {
                    error = App.getApplication().getString(R.string.nav_error_no_records_found, 0);
                } else {
                    error = App.getApplication().getString(R.string.nav_error_failed_get_nodes, error);
                }
                Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
                Log.e(TAG, error);
                return null;
            }
            // getJSONArray throws JSONException when ResultNode is missing; onSearchImagesOk
            // catches it and shows it as a toast.
            JSONArray jnodes = nodes.getJSONArray("ResultNode");

            int length = jnodes.length();
            res = new IC8Node[length];
            JSONObject jnode;

            for (int i = 0; i < length; i++) {
                jnode = jnodes.getJSONObject(i);
                res[i] = NodeFactory.getInstance().generateNode(jnode);
            }
        } else {
            if (response.getErrorString() != null) {
                errorString = response.getErrorString();
            } else {
                errorString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), errorString, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorString);
        }
        return res;
    }

    @Override
    public Toolbar getToolbarSecond() {
        return toolbarSecond;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending requests tagged TAG_REQUEST, both the folder search and the image
        // refresh. onResume starts them again if one was still pending.
        restartRequests = mGoogleNow != null && mGoogleNow.getVisibility() == View.VISIBLE;
        NetworkRepository.disableSearch(TAG_REQUEST);
    }
}
