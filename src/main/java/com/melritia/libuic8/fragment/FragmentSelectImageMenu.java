/*
 * Builds the top-level image-source menu as a list of labelled rows, each pairing a Bundle with
 * the fragment class to open. newInstance does not put the system folders into the fragment
 * arguments; it stores them in the application's fragment-data store under KEY_SYSTEM_FOLDERS.
 * onCreateView reads that array and the current image back from the store, hides the activity's
 * second toolbar when there is one, and calls buildMenu. buildMenu fills an insertion-ordered map
 * with these rows in order: item, library, site, types, one row per system folder, then uploads.
 * It then hands the map to RecycleAdapterTabMenu and re-applies any saved selected row.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.CImageTag;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IToolbarSecond;
import com.melritia.libuic8.activity.RecycleAdapterTabMenu;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentSelectImageMenu extends FragmentBase {

    public static final String TAG = "FragmentSelectImageMenu";

    public static final String KEY_SYSTEM_FOLDERS = FragmentSelectImageMenu.class.getName() + ".system_folders";
    public static final String KEY_SYSTEM_TAGS = FragmentSelectImageMenu.class.getName() + ".system_tags";

    /**
     * Built from FragmentImageItem's class name rather than this class's, so it is the same key
     * string as FragmentSelectImageMenuType.KEY_SELECTED_POS.
     */
    public static final String KEY_SELECTED_POS = FragmentImageItem.class.getName() + ".selected_pos";

    RecyclerView recyclerView;
    RecycleAdapterTabMenu recycleAdapterMenu;
    IC8NodeImage nodeImage;

    IC8Node[] systemFolders;
    /**
     * Keyed by visible label, and a LinkedHashMap keeps rows in the order they were added.
     * Re-putting an existing label replaces its bundle but keeps its first position. A system
     * folder named the same as a fixed row therefore overwrites that row instead of adding one.
     * Rebuilding the view re-puts the same labels, so the map does not grow.
     */
    Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase = new LinkedHashMap<>(20);

    void addMenuItem(String label, Class<? extends TabFragment> clz, Bundle bundle) {
        // The label is copied into the row's bundle under the title key, so the opened fragment
        // receives the same text the menu shows.
        bundle.putString("com.melritia.libuic8.bundle.title", label);

        mapFragmentBase.put(label, new FragmentTabFragmentKlassBundle(bundle, clz));
    }

    void addMenuItem(String label, Class<? extends TabFragment> clz, Bundle bundle, CImageTag[] tags) {
        addMenuItem(label, clz, bundle);
        // Tags are stored in the application store under a key that
        // FragmentImageFilter.getImageTagKey derives from the label, so each label has its own tag
        // set.
        App.getApplication().addFragmentData(FragmentImageFilter.getImageTagKey(label), tags);
    }

    public static FragmentSelectImageMenu newInstance(IC8Node[] systemFolders, IC8NodeImage nodeImage) {
        FragmentSelectImageMenu instance = new FragmentSelectImageMenu();
        Bundle args = new Bundle();

        // The folders travel through the application store, not through args, so args is still
        // empty when it is set on the instance.
        App.getApplication().addFragmentData(KEY_SYSTEM_FOLDERS, systemFolders);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TAG_REQUEST = getClass().getName();

        View view = inflater.inflate(R.layout.image_select_menu, container, false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        systemFolders = (IC8Node[]) App.getApplication().getFragmentData(KEY_SYSTEM_FOLDERS);
        // Both values are read from the application store each time the view is built, so they
        // reflect whatever the store holds at that moment.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        // -1 is kept when there is no saved state, and it is also the fallback when the key is
        // absent from the saved state.
        int selectedPos = -1;

        if (savedInstanceState != null) {
            selectedPos = savedInstanceState.getInt(KEY_SELECTED_POS, -1);
        }

        Toolbar toolbar2 = null;

        if (getActivity() instanceof IToolbarSecond) {
            toolbar2 = ((IToolbarSecond) getActivity()).getToolbarSecond();
        }

        if (toolbar2 != null) {
            toolbar2.setVisibility(View.GONE);
        }

        buildMenu(selectedPos);

        return view;
    }

    /**
     * Each fixed row takes its label from LocalizedData when a value exists and otherwise from a
     * string resource. All rows open FragmentImageItem, and each bundle's KEY_MENU_TYPE names the
     * image source to query.
     */
    void buildMenu(int selectedPos) {
        Bundle bundleItem = new Bundle();
        bundleItem.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_ITEM.name());

        String imagesItem = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserItem");

        if (imagesItem == null) {
            imagesItem = App.getApplication().getString(R.string.svg_img_item);
        }

        addMenuItem(imagesItem, FragmentImageItem.class, bundleItem);

        Bundle bundleLibrary = new Bundle();
        bundleLibrary.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_LIBRARY.name());

        String imagesLibrary = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserLibrary");

        if (imagesLibrary == null) {
            imagesLibrary = App.getApplication().getString(R.string.svg_img_library);
        }

        addMenuItem(imagesLibrary, FragmentImageItem.class, bundleLibrary);

        Bundle bundleSite = new Bundle();
        bundleSite.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_SITE.name());

        String imagesSite = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserSite");

        if (imagesSite == null) {
            imagesSite = App.getApplication().getString(R.string.svg_img_site);
        }

        addMenuItem(imagesSite, FragmentImageItem.class, bundleSite);

        Bundle bundleTypes = new Bundle();
        bundleTypes.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_TYPES.name());
        // Besides the FragmentImageItem class registered for the row, this bundle carries
        // FragmentSelectImageMenuType as a Serializable class under the fragment key.
        bundleTypes.putSerializable("com.melritia.libuic8.bundle.fragment", FragmentSelectImageMenuType.class);

        String imagesByType = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserType");
        if (imagesByType == null) {
            imagesByType = App.getApplication().getString(R.string.svg_img_types);
        }
        addMenuItem(imagesByType, FragmentImageItem.class, bundleTypes);

        // With no folders in the store, no folder rows are added and uploads directly follows
        // types.
        if (systemFolders != null) {
            for (IC8Node systemFolder : systemFolders) {
                Bundle bundleSystemFolder = new Bundle();
                bundleSystemFolder.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_SYSTEM_FOLDERS.name());
                bundleSystemFolder.putSerializable(FragmentImageItem.KEY_SYSTEM_FOLDER_NODE, systemFolder);

                // Each folder row gets its own array of two request pairs: a provider URL and a
                // flag to check subdirectories. The folder node itself goes into the bundle as
                // well.
                VolleyHttpClient.Pair[] params = new VolleyHttpClient.Pair[2];

                params[0] = new VolleyHttpClient.Pair("Prv.URL",
                        "centric://_CS_FileSystemUnmanaged");
                params[1] = new VolleyHttpClient.Pair("X-FileVaultUnmanaged.CheckSubdirs",
                        "true");

                bundleSystemFolder.putSerializable(FragmentImageItem.KEY_PARAMS, params);
                addMenuItem(systemFolder.getName(), FragmentImageItem.class, bundleSystemFolder);
            }
        }

        Bundle bundleUploads = new Bundle();
        bundleUploads.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_TYPE_MYUPLOADS.name());
        String imageUploads = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserUploads");
        if (imageUploads == null) {
            imageUploads = App.getApplication().getString(R.string.svg_img_uploads);
        }

        addMenuItem(imageUploads, FragmentImageItem.class, bundleUploads);

        recycleAdapterMenu = new RecycleAdapterTabMenu(getActivityInterface(), mapFragmentBase);

        recyclerView.setAdapter(recycleAdapterMenu);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // onCreateView runs on the UI thread, and runOnUiThread executes at once when called from
        // that thread. The saved position is therefore applied right after the adapter is set, and
        // it is skipped when the activity is not running.
        if (ActivityUtils.isActivityRunning(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recycleAdapterMenu.setSelectedPos(selectedPos);
                }
            });
        }
    }
}
