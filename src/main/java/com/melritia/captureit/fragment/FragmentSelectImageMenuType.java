/*
 * Builds a vertical menu of image categories, each opening FragmentImageItem with its own argument
 * bundle. newInstance puts the system folders into the fragment arguments and parks the node image
 * in application-level fragment data. onCreateView reads both back, restores the last selected
 * menu position, hides the secondary toolbar, then calls buildMenu. buildMenu fills an
 * insertion-ordered map with one entry per category, each carrying three XML query templates plus
 * filter labels, and hands the map to RecycleAdapterTabMenu.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.IToolbarSecond;
import com.melritia.captureit.activity.RecycleAdapterTabMenu;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libuic8.App;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentSelectImageMenuType extends FragmentBase {
    public final static String TAG = "FragmentSelectImageMenuType";
    public final static String KEY_SYSTEM_FOLDERS     = FragmentSelectImageMenuType.class.getName() + ".system_folders";
    public final static String KEY_SELECTED_POS       = FragmentImageItem.class.getName() + ".selected_pos";
    /**
     * Evaluated once at class load through the C8WebService singleton; here its six entries serve
     * only to size the map below.
     */
    final static List<String> MENU_ITEMS_STRINGS =  Arrays.asList(C8WebService.getInstance().getLocalizedName("ColorSpecification"),
                                                                  C8WebService.getInstance().getLocalizedName("ColorMaterial"),
                                                                  C8WebService.getInstance().getLocalizedName("Colorway"),
                                                                  C8WebService.getInstance().getLocalizedName("Material"),
                                                                  C8WebService.getInstance().getLocalizedName("Style"),
                                                                  C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Theme"));


    /**
     * LinkedHashMap keeps insertion order, so the adapter lists entries in the order buildMenu
     * adds them; keys are localized labels, so a repeated label would replace the earlier entry's
     * value rather than add a row.
     */
    Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase = new LinkedHashMap<String, FragmentTabFragmentKlassBundle>(MENU_ITEMS_STRINGS.size());
    RecyclerView recyclerView;
    RecycleAdapterTabMenu recycleAdapterMenu;
    IC8Node[] systemFolders;
    IC8NodeImage nodeImage;
    String title;

    /**
     * Writes a breadcrumb title into the given bundle before storing it: with title "Library" and
     * ID "Style" the entry gets "Library->Style", while a null or blank title gives just "Style".
     */
    void addMenuItem(String ID, Class<? extends TabFragment> klass,
                     Bundle bundle) {
        if (title!=null && !title.trim().isEmpty())
            bundle.putString("com.melritia.captureit.bundle.title",title+"->"+ID);
        else
            bundle.putString("com.melritia.captureit.bundle.title",ID);
        mapFragmentBase.put(ID, new FragmentTabFragmentKlassBundle(bundle,klass));
    }


    /**
     * The node image is not put in the bundle; it goes through App fragment data under a fixed key
     * that onCreateView reads back, so both keys must stay identical.
     */
    public static FragmentSelectImageMenuType newInstance(IC8Node[] systemFolders, IC8NodeImage nodeImage) {
        FragmentSelectImageMenuType fragment = new FragmentSelectImageMenuType();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_SYSTEM_FOLDERS, systemFolders);
        App.getApplication().addFragmentData("com.melritia.captureit.intent.nodeimage", nodeImage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 stands for no selection when there is no saved state.
        int selectedPos = -1;
        TAG_REQUEST = getClass().getName();
        View v = inflater.inflate(R.layout.image_select_menu, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = v.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(layoutManager);

        systemFolders = (IC8Node[]) getArguments().getSerializable(KEY_SYSTEM_FOLDERS);
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");

        if (savedInstanceState != null){
            selectedPos = savedInstanceState.getInt(KEY_SELECTED_POS,-1);
        }

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("com.melritia.captureit.bundle.title");
        }

        // The secondary toolbar is hidden only when the host activity implements IToolbarSecond
        // and actually returns a toolbar.
        Toolbar toolbarSecond = null;
        if (getActivity() instanceof IToolbarSecond){
            toolbarSecond = ((IToolbarSecond)getActivity()).getToolbarSecond();
        }
        if (toolbarSecond!=null) {
            toolbarSecond.setVisibility(View.GONE);
        }

        buildMenu(selectedPos);

        return v;
    }

    void buildMenu(final int selectedPos) {
        // Internal type names, used both as the query parameter and to look up the menu label;
        // "Theme" is the one looked up as a Style attribute entry, matching the last label in
        // MENU_ITEMS_STRINGS.
        String[] sparams = new String[]{"ColorSpecification", "ColorMaterial", "Colorway",  "Material", "Style", "Theme"};
        for (int i = 0; i < sparams.length; i++) {

            // A fresh bundle per category, so entries never share query strings or titles.
            Bundle argsToAppend = new Bundle();
            // images of the given parent type whose parent's node name matches the filter
            String query = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"____PAR1____\"/><Attribute Id=\"Node Name\" Op=\"RE\" Path=\"Parent:Images\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></Query>",
                    true, new String[]{sparams[i]});
            // All three templates are built for the same category; they differ only in whether the
            // filter matches the parent's node name, the tags, or the image's own node name.
            argsToAppend.putString(FragmentImageItem.KEY_XML_QUERY_NAME, query);
            // images of the given parent type whose tags match the filter
            query = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"____PAR1____\"/><Attribute Id=\"Tags\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></Query>",
                    true, new String[]{sparams[i]});
            argsToAppend.putString(FragmentImageItem.KEY_XML_QUERY_TAGS, query);
            // images of the given parent type whose own node name matches the filter
            query = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"____PAR1____\"/><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></Query>",
                    true, new String[]{sparams[i]});
            argsToAppend.putString(FragmentImageItem.KEY_XML_QUERY_FILE, query);
            // Four labels shown in the filter menu, position-aligned with the four query names
            // below, index 0 being the no-filter reset.
            String [] menuItems = {getString(R.string.svg_img_filter_menu_no_filter),getString(R.string.svg_img_filter_menu_name),getString (R.string.svg_img_filter_menu_tags),getString(R.string.svg_img_filter_menu_file)};
            argsToAppend.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, menuItems);
            String [] querynames = {"Reset Search","Node_Name","Tags","Node Name"};
            argsToAppend.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, querynames);
            // Must use the same label lookup as MENU_ITEMS_STRINGS, otherwise the Theme entry
            // would be keyed by a Style type name instead of its attribute entry.
            if (!sparams[i].equals("Theme"))
                addMenuItem(C8WebService.getInstance().getLocalizedName(sparams[i]), FragmentImageItem.class, argsToAppend);
            else
                addMenuItem(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", sparams[i]), FragmentImageItem.class, argsToAppend);

        }

        // Created only after all six entries are in the map, so the adapter sees the complete
        // menu; back-stack clearing is turned off for selections made from it.
        recycleAdapterMenu = new RecycleAdapterTabMenu(getActivityInterface(),mapFragmentBase);
        recycleAdapterMenu.setClearBackStack(false);
        recyclerView.setAdapter(recycleAdapterMenu);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // onCreateView runs on the UI thread, so runOnUiThread executes this at once, after the
        // adapter is attached, restoring the saved position or -1.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recycleAdapterMenu.setSelectedPos(selectedPos);
            }
        });
    }
}
