/*
 * Builds a submenu with one row for each of six fixed record types, each opening FragmentImageItem
 * with the IMAGE_SOURCE_TYPES source. newInstance passes the system folders through the fragment
 * arguments and the image through the application store. onCreateView reads the folders, the image
 * and an optional parent title back from those places, hides the second toolbar, and calls
 * buildMenu. Each row's bundle title combines the parent title with the localized type label, and
 * its sub-title holds the raw type name.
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

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IToolbarSecond;
import com.melritia.libuic8.activity.RecycleAdapterTabMenu;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentSelectImageMenuType extends FragmentBase {

    public static final String TAG = "FragmentSelectImageMenuType";

    public static final String KEY_SYSTEM_FOLDERS = FragmentSelectImageMenuType.class.getName() + ".system_folders";

    /**
     * Same key string as FragmentSelectImageMenu.KEY_SELECTED_POS, because both are built from
     * FragmentImageItem's class name.
     */
    public static final String KEY_SELECTED_POS = FragmentImageItem.class.getName() + ".selected_pos";

    /**
     * Evaluated once, when the class is first loaded, with whatever localized names C8WebService
     * returns at that time. Its six entries match the types used in buildMenu, and its size sets
     * the initial capacity of the row map.
     */
    static final List<String> MENU_ITEMS_STRINGS = Arrays.asList(C8WebService.getInstance().getLocalizedName("ColorSpecification"),
            C8WebService.getInstance().getLocalizedName("ColorMaterial"), C8WebService.getInstance().getLocalizedName("Colorway"),
            C8WebService.getInstance().getLocalizedName("Material"), C8WebService.getInstance().getLocalizedName("Style"),
            C8WebService.getInstance().getLocalizedEntry("Style","Attr", "Theme"));

    RecyclerView recyclerView;
    RecycleAdapterTabMenu recycleAdapterMenu;
    IC8NodeImage nodeImage;

    IC8Node[] systemFolders;
    Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase = new LinkedHashMap<>(MENU_ITEMS_STRINGS.size());

    String title;

    /**
     * label is the raw type name and item is its localized text. The map is keyed by item, so two
     * types that localize to the same text collapse into one row.
     */
    void addMenuItem(String label, String item, Class<? extends TabFragment> clz, Bundle bundle) {
        if (title == null || title.trim().isEmpty()) {
            // Example: with no title and item "Material", the title is "Material". With title
            // "Images" it becomes "Images->Material". A title of only spaces is treated as absent.
            bundle.putString("com.melritia.libuic8.bundle.title", item);
        } else {
            bundle.putString("com.melritia.libuic8.bundle.title", title + "->" + item);
        }

        bundle.putString("com.melritia.libuic8.bundle.sub.title", label);

        mapFragmentBase.put(item, new FragmentTabFragmentKlassBundle(bundle, clz));
    }

    public static FragmentSelectImageMenuType newInstance(IC8Node[] systemFolders, IC8NodeImage nodeImage) {
        FragmentSelectImageMenuType instance = new FragmentSelectImageMenuType();
        Bundle args = new Bundle();

        args.putSerializable(KEY_SYSTEM_FOLDERS, systemFolders);
        // The image goes into the application store under the same key that onCreate and
        // onCreateView read.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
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

        systemFolders = (IC8Node[]) getArguments().getSerializable(KEY_SYSTEM_FOLDERS);
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        int selectedPos = -1;

        if (savedInstanceState != null) {
            selectedPos = savedInstanceState.getInt(KEY_SELECTED_POS, -1);
        }

        // When the arguments hold no title, the field stays null and addMenuItem uses the bare
        // item label as the title.
        final Bundle extras = getArguments();

        if (extras != null) {
            title = extras.getString("com.melritia.libuic8.bundle.title");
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

    void buildMenu(int selectedPos) {
        // Theme is not looked up as a type of its own: its label is the localized Attr entry
        // "Theme" under Style. The other five use their localized type name.
        String[] types = {"ColorSpecification", "ColorMaterial", "Colorway", "Material", "Style", "Theme"};

        for ( String type : types) {

            Bundle bundleType = new Bundle();
            bundleType.putString(FragmentImageItem.KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_TYPES.name());
            String label = null;

            if( !type.equals("Theme")) {
                label = C8WebService.getInstance().getLocalizedName(type);
                addMenuItem(type, label, FragmentImageItem.class, bundleType);
            } else {
                label = C8WebService.getInstance().getLocalizedEntry("Style","Attr", type);
                addMenuItem(type, label, FragmentImageItem.class, bundleType);
            }
        }

        recycleAdapterMenu = new RecycleAdapterTabMenu(getActivityInterface(), mapFragmentBase);
        // The top-level menu leaves this adapter flag at its default, so rows opened from this
        // submenu run with clear-back-stack turned off.
        recycleAdapterMenu.setClearBackStack(false);

        recyclerView.setAdapter(recycleAdapterMenu);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // runOnUiThread executes immediately when already on the UI thread. The saved position is
        // therefore applied after the adapter is attached, and only while the activity is running.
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
