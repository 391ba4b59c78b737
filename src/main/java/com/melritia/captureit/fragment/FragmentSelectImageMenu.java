/*
 * Builds the menu of image sources a user can browse for one node image. Each entry is a Bundle of
 * paths, XML query templates and filter settings, paired with the fragment class to open and
 * stored by title in an insertion-ordered map that RecycleAdapterTabMenu receives. onCreateView
 * reads the node image and system folders from the arguments that newInstance wrote. buildMenu
 * then adds the fixed entries, one entry per system folder and a user-uploads entry, and finally
 * restores the selected row.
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
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libuic8.App;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentSelectImageMenu extends FragmentBase {
	public static final String TAG = "FragmentSelectImageMenu";
    public static final String KEY_SYSTEM_FOLDERS = FragmentSelectImageMenu.class.getName() + ".system_folders";

    /**
     * Saved-state key for the highlighted menu row; it is built from FragmentImageItem's class
     * name, not from this class's name.
     */
    public static final String KEY_SELECTED_POS = FragmentImageItem.class.getName() + ".selected_pos";

    RecyclerView recyclerView;
    /**
     * Maps each title to its entry in insertion order, so the menu lists entries in the order
     * buildMenu adds them.
     */
    Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase;
    RecycleAdapterTabMenu recycleAdapterMenu;
    IC8NodeImage nodeImage;
    IC8Node[] systemFolders;

    public FragmentSelectImageMenu() {
        mapFragmentBase = new LinkedHashMap<>(20);
    }

    /**
     * The title is written into the entry's bundle and also used as the map key. A title already
     * present replaces that entry's bundle and class but keeps its original place in the order.
     */
    void addMenuItem(String title, Class<? extends TabFragment> clazz, Bundle bundleData) {
        bundleData.putString("com.melritia.captureit.bundle.title", title);

        FragmentTabFragmentKlassBundle fragmentBase = new FragmentTabFragmentKlassBundle(bundleData, clazz);
        mapFragmentBase.put(title, fragmentBase);
    }
    /**
     * Returns a new instance of this fragment for the given system folders and node image.
     */
    public static FragmentSelectImageMenu newInstance(IC8Node[] args, IC8NodeImage nodeImage){
        FragmentSelectImageMenu fragment = new FragmentSelectImageMenu();
        Bundle args_=new Bundle();
        args_.putSerializable(KEY_SYSTEM_FOLDERS, args);
        args_.putSerializable("com.melritia.captureit.intent.nodeimage", nodeImage);
        // The node image is also registered in the application's fragment data under the same key
        // that FragmentSecurityGroups reads and clears.
        App.getApplication().addFragmentData("com.melritia.captureit.intent.nodeimage", nodeImage);

        fragment.setArguments(args_);
        return fragment;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
	    // Requests from this fragment are tagged with its class name.
	    TAG_REQUEST = this.getClass().getName();
        View rootView = inflater.inflate(R.layout.image_select_menu, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        // Both values must be in the arguments before buildMenu runs: nodeImage supplies the first
        // entry's paths, while a null folder array only skips the folder entries.
        systemFolders = (IC8Node[]) getArguments().getSerializable(KEY_SYSTEM_FOLDERS);
        nodeImage = (IC8NodeImage) getArguments().getSerializable("com.melritia.captureit.intent.nodeimage");

        // -1 stands for no selected row when there is no saved state or no saved key.
        int selectedPos = -1;
        if(savedInstanceState!=null){
            selectedPos= savedInstanceState.getInt(KEY_SELECTED_POS, -1);
        }
        // The second toolbar is hidden only when the hosting activity provides one through
        // IToolbarSecond.
        Toolbar toolbar_second = (getActivity() instanceof IToolbarSecond) ? ((IToolbarSecond)getActivity()).getToolbarSecond(): null;
        if (toolbar_second != null) {
            toolbar_second.setVisibility(View.GONE);
        }

        buildMenu(selectedPos);
        return rootView;
    }

    /**
     * Adds entries in a fixed order: this node's images, the image library, the site, image types,
     * each system folder, then user uploads; the adapter is created only after all of them.
     */
    void buildMenu(final int selectedPos) {

        Bundle bundle = null;

        bundle = new Bundle();
        // Seven child paths under this node's URL limit where the first entry looks for images,
        // from its data sheets down to the shape's images.
        String path[] = new String[]{
                nodeImage.getUrl()+"?Path=Child:DataSheets",
                nodeImage.getUrl()+"?Path=Child:Images",
                nodeImage.getUrl()+"?Path=Child:DocumentsAndComments/Child:Documents/Child:Images",
                nodeImage.getUrl()+"?Path=Child:ProductColors/Child:Images",
                nodeImage.getUrl()+"?Path=Child:DataSheets/Child:Images",
                nodeImage.getUrl()+"?Path=Child:DataSheets/Child:CurrentRevision/Child:CurrentReview/Child:Images",
                nodeImage.getUrl()+"?Path=Child:Shape/Child:Images",
        };
        bundle.putStringArray(FragmentImageItem.KEY_LIMIT_PATH, path);

        // KEY_XML holds the template for the unfiltered listing and KEY_XML_QUERY the one with a
        // FILTERNAME attribute for filtered searches; both receive "Image" as their type value.
        String template = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>", true, "Image");//<-- Fill in par1(Type)
        bundle.putString(FragmentImageItem.KEY_XML, template);
        String xmlQuery = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\"/><OrderByNode Parameter=\"Name\"/></Query>", true, "Image");//<-- Fill in par1(Type)
        bundle.putString(FragmentImageItem.KEY_XML_QUERY, xmlQuery);
        String[] filterMenuNames = new String[]{
                getString(R.string.svg_img_filter_menu_no_filter), getString(R.string.svg_img_filter_menu_tags), getString(R.string.svg_img_filter_menu_file)
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, filterMenuNames);
        // Labels and query mode names have the same length and order, so the Nth label pairs with
        // the Nth mode; change both arrays together.
        String[] filterModes = new String[]{
                "Reset Search", "Tags", "Node Name"
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, filterModes);

        addMenuItem(App.getApplication().getString(R.string.svg_img_item), FragmentImageItem.class, bundle);

        bundle = new Bundle();
        // The library entry searches one fixed folder and, unlike the first entry, adds no name
        // ordering to its queries.
        String path3[] = new String[]{
                "centric://REFLECTION/INSTANCE/ImageFolder/Image Library?Path=Child:Images",
        };
        bundle.putStringArray(FragmentImageItem.KEY_LIMIT_PATH, path3);
        String template3 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />\" /></QUERY>", true, "Image");//<-- Fill in par1(Type)
        bundle.putString(FragmentImageItem.KEY_XML, template3);
        String xmlQuery3 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\"/></Query>", true, "Image");//<-- Fill in par1(Type)
        bundle.putString(FragmentImageItem.KEY_XML_QUERY, xmlQuery3);
        String[] filterMenuNames3 = new String[]{
                getString(R.string.svg_img_filter_menu_no_filter), getString(R.string.svg_img_filter_menu_tags), getString(R.string.svg_img_filter_menu_file)
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, filterMenuNames3);
        String[] filterModes3 = new String[]{
                "Reset Search", "Tags", "Node Name"
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, filterModes3);

        addMenuItem(App.getApplication().getString(R.string.svg_img_library), FragmentImageItem.class, bundle);

        bundle = new Bundle();
        // The site entry has no path limit and no listing template. Its one query keeps Image
        // nodes under the centric: parent that the user can read through Parent:Images, and it
        // passes no type value because Image is written into the string.
        String xmlQuery4 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"centric:\"/><Access Right=\"Read\" Path=\"Parent:Images\"/><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/><OrderByNode Parameter=\"Name\"/></Query>", true);
        bundle.putString(FragmentImageItem.KEY_XML_QUERY, xmlQuery4);
        String[] filterMenuNames4 = new String[]{
                getString(R.string.svg_img_filter_menu_no_filter), getString(R.string.svg_img_filter_menu_tags), getString(R.string.svg_img_filter_menu_file)
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, filterMenuNames4);
        String[] filterModes4 = new String[]{
                "Reset Search", "Tags", "Node Name"
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, filterModes4);
        addMenuItem(App.getApplication().getString(R.string.svg_img_site), FragmentImageItem.class, bundle);

        bundle = new Bundle();
        // The types entry carries FragmentSelectImageMenuType as the fragment class inside its
        // bundle, while the entry itself still names FragmentImageItem.
        bundle.putSerializable("com.melritia.captureit.bundle.fragment", FragmentSelectImageMenuType.class);
        addMenuItem(App.getApplication().getString(R.string.svg_img_types), FragmentImageItem.class, bundle);

        //for system folders
        if (systemFolders != null) {
            for (IC8Node node : systemFolders) {
                bundle = new Bundle();
                bundle.putSerializable(FragmentImageItem.KEY_SYSTEM_FOLDER_NODE, node);
                // Folders are searched through their Files child and matched by file name ending,
                // jpg, gif, png or bmp, rather than by node type.
                String[] pathStr = new String[]{node.getUrl()+"?Path=Child:Files"};
                bundle.putStringArray(FragmentImageItem.KEY_LIMIT_PATH, pathStr);
                String template1 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>" +
                        "   <OR>" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />" +
                        "   </OR>" +
                        "</Query>", true);
                bundle.putString(FragmentImageItem.KEY_XML, template1);
                String xmlQuery1 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>" +
                        "   <OR>" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />" +
                        "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />" +
                        "   </OR>" +
                        "<Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/></Query>", true);
                bundle.putString(FragmentImageItem.KEY_XML_QUERY, xmlQuery1);

                // Folder entries offer no Tags filter, so both arrays have two entries.
                String[] filterMenuNames1 = new String[]{
                        getString(R.string.svg_img_filter_menu_no_filter), getString(R.string.svg_img_filter_menu_file)
                };
                bundle.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, filterMenuNames1);
                String[] filterModes1 = new String[]{
                        "Reset Search",
                        "Node Name"
                };
                bundle.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, filterModes1);

                // Extra request parameters are stored in the bundle as a serializable array; they
                // name the unmanaged file system URL and set CheckSubdirs to true.
                VolleyHttpClient.Pair params[] = new VolleyHttpClient.Pair[]{new VolleyHttpClient.Pair("Prv.URL",
                        "centric://_CS_FileSystemUnmanaged"),
                        new VolleyHttpClient.Pair("X-FileVaultUnmanaged.CheckSubdirs", "true")};
                bundle.putSerializable(FragmentImageItem.KEY_PARAMS, params);

                addMenuItem(node.getName(), FragmentImageItem.class, bundle);
            }

        }

        bundle = new Bundle();
        // User uploads come last, read from the UserImages child of the user preferences node.
        String path4[] = new String[]{
                "centric://REFLECTION/INSTANCE/UserPreferences/null?Path=Child:UserImages",//UserImages
        };
        bundle.putStringArray(FragmentImageItem.KEY_LIMIT_PATH, path4);
        String template4 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />\" /></QUERY>", true, "Image");//<-- Fill in par1(Type)
        bundle.putString(FragmentImageItem.KEY_XML, template4);
        String xmlQuery5 = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\"/></Query>", true, "Image");//<-- Fill in par1(Type)
        bundle.putString(FragmentImageItem.KEY_XML_QUERY, xmlQuery5);
        String[] filterMenuNames5 = new String[]{
                getString(R.string.svg_img_filter_menu_no_filter), getString(R.string.svg_img_filter_menu_tags), getString(R.string.svg_img_filter_menu_file)
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_MENU_NAMES, filterMenuNames5);
        String[] filterModes5 = new String[]{
                "Reset Search", "Tags", "Node Name"
        };
        bundle.putStringArray(FragmentImageItem.KEY_FILTER_QUERY_NAMES, filterModes5);

        addMenuItem(App.getApplication().getString(R.string.svg_img_uploads), FragmentImageItem.class, bundle);

        // The adapter is built only after every entry is added, so it receives the full map.
        recycleAdapterMenu = new RecycleAdapterTabMenu(getActivityInterface(), mapFragmentBase);
        recyclerView.setAdapter(recycleAdapterMenu);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // runOnUiThread runs the action at once when already on the main thread, as it is when
        // called from onCreateView; the value is the restored row, or -1 when none was saved.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recycleAdapterMenu.setSelectedPos(selectedPos);
            }
        });
    }
}
