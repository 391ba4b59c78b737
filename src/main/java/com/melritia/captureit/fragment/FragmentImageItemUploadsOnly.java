/*
 * Shows a paged, filterable list of the current user's uploaded images from the C8 web service,
 * and lets the user pick images for the host activity, delete them, or upload new ones from the
 * camera or gallery. Searches run from queryItems, which builds a query XML plus paging pairs; the
 * reply goes through listenerItems and parseItems into recyclerAdapter. Uploads run from
 * onItemSelected to loadCamera or startGalleryViewer, then onActivityResult, upload, UploadService
 * and uploadReceiver, which refreshes the list on success. Folder nodes, from the arguments or
 * from findSystemFolders, become list entries that open this same fragment scoped to one folder.
 * Pending camera or gallery launches and delete mode are kept in App fragment data, and the chosen
 * filter is kept in PersistenceManager.
 */
package com.melritia.captureit.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.IFragmentTab;
import com.melritia.captureit.activity.ISelectedNodes;
import com.melritia.captureit.activity.IToolbarSecond;
import com.melritia.captureit.activity.ImageSelectActivity;
import com.melritia.captureit.activity.RecycleAdapterTabMenu;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.DlgChooseItem;
import com.melritia.captureit.util.ISelectedItem;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.operations.Module;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.uploadservice.AbstractUploadServiceReceiver;
import com.melritia.libuic8.uploadservice.UploadRequest;
import com.melritia.libuic8.uploadservice.UploadService;
import com.luminous.pick.CustomGalleryActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has two modes set by the "isadding" argument. In add mode the checked images go back to the
 * activity. Otherwise the list can be browsed, new images can be uploaded, and edit mode lets
 * checked images be deleted.
 */
public class FragmentImageItemUploadsOnly extends TabFragmentListGrid implements ISelectedItem {

    private static final String TAG = "FragmentImageItemUpOnly";
    /**
     * Key in App fragment data whose presence marks delete mode; onSaveInstanceState writes it and
     * restoreFromBundle reads it back.
     */
    public static final String KEY_IS_DELETE = "key.is.delete";
    public static final String KEY_LOAD_GALLERY_UPLOAD = "key.load.gallery.upload";
    public static final String KEY_LOAD_CAMERA_UPLOAD = "key.load.camera.upload";

    public static final String KEY_LIMIT_PATH = FragmentImageItemUploadsOnly.class.getName() + ".limit_path";
    public static final String KEY_XML = FragmentImageItemUploadsOnly.class.getName() + ".xml";
    public static final String KEY_XML_QUERY = FragmentImageItemUploadsOnly.class.getName() + ".xml_query";
    public static final String KEY_PARAMS = FragmentImageItemUploadsOnly.class.getName() + ".params";

    public static final String KEY_FILTER_MENU_NAMES = FragmentImageItemUploadsOnly.class.getName() + ".filter_menu_names";
    public static final String KEY_FILTER_QUERY_NAMES = FragmentImageItemUploadsOnly.class.getName() + ".filter_query_names";

    public static final String KEY_SYSTEM_FOLDER_NODE = FragmentImageItemUploadsOnly.class.getName() + ".system_folder_node";

    final public static String KEY_XML_QUERY_NAME = FragmentImageItemUploadsOnly.class.getName() + ".xml_query_name";
    final public static String KEY_XML_QUERY_TAGS = FragmentImageItemUploadsOnly.class.getName() + ".xml_query_tags";
    final public static String KEY_XML_QUERY_FILE = FragmentImageItemUploadsOnly.class.getName() + ".xml_query_folder";

    /**
     * Request codes: the first two are passed to startActivityForResult and told apart in
     * onActivityResult; SELECT_SOURCE_CODE is the target request code given to the source-chooser
     * dialog.
     */
    public static final int RESULT_CODE_PHOTO = 100;
    public static final int RESULT_CODE_GALLERY = 101;
    public static final int SELECT_SOURCE_CODE = 1000;


    Button btnOk;


    Button btnCancel;


    View btnPanel;

    String xml = null;
    String xmlQuery = null;
    String xmlQueryName = null;
    String xmlQueryTags = null;
    String xmlQueryFile = null;
    /**
     * Per-filter query templates indexed by curFilter; slot 0 is null so "no filter" never selects
     * a template of its own.
     */
    String[] xmlQueryArray = null;
    /**
     * Path limits passed to the search, but queryItems sends them only to servers where
     * C8Util.c878orLater() is false.
     */
    String[] limitPath;
    /**
     * Extra request pairs from the arguments, appended after the four common pairs in queryItems.
     */
    VolleyHttpClient.Pair[] pairs;

    IC8Node[] systemFolders;

    RecycleAdapterTabMenu recycleAdapterList;
    RecyclerView recyclerViewList;

    String[] filterMenuNames;
    String[] filterQueryNames;
    /**
     * Index into filterMenuNames, filterQueryNames and xmlQueryArray; 0 means no filter.
     */
    int curFilter = 0;


    SearchView searchViewField;

    /**
     * Query-side filter name such as "Tags" or "Node Name", and the text typed for it; either may
     * be null, which leaves the query unfiltered.
     */
    String filterName;
    String filterValue;


    Menu optionsMenu;


    Toolbar toolbarSecond;

    ArrayList<IC8NodeImage> selectedImageNodes;
    IC8NodeImage nodeImage;

    boolean isChanged = true;

    /**
     * Shared by every instance, it gives a 0..9 suffix to upload file names so that names made in
     * the same timestamp still differ.
     */
    private static int count = 0;


    ArrayList<IC8NodeImage> selectedGalleryImages;
    /**
     * Temp file the camera writes into; set by loadCamera and read back in onActivityResult.
     */
    File imagePath;

    /**
     * Folder list entries, keyed by title, in insertion order; a second folder with the same name
     * replaces the first entry's bundle.
     */
    Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase = new LinkedHashMap<String, FragmentTabFragmentKlassBundle>(20);


    String TITLE;


    String CHOOSE_IMAGE;
    String PHOTO;
    String GALLERY_VIEW;
    String CANCEL;

    String BTN_EDIT;
    String BTN_DELETE;
    String BTN_CANCEL;
    String BTN_DONE;

    /**
     * isAdd comes from the arguments and does not change. isDelete is edit mode in browse mode,
     * where the checkboxes and the delete panel are shown.
     */
    boolean isAdd = true;
    boolean isDelete = false;

    /**
     * Uploads still expected from the last camera or gallery pick, or -1 when none are pending.
     */
    int expectedCount = -1;

    /**
     * Handles a page of search results: the LinkedHashMap from parseItems keeps server order, its
     * values replace feedsList, and the adapter gets them with the current visible range. A null
     * map means no NODES or a failed reply, and shows the "empty" message. Progress is cleared in
     * finally whether parsing throws or not.
     */
    ICustomCallbackSelectors listenerItems = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            Log.d(TAG, "Search success");
            isChanged = false;
            try {
                Map<String, IC8NodeImage> nodeMap = parseItems(c8Response);
                if (nodeMap != null) {
                    Set<String> keyset = nodeMap.keySet();
                    Iterator<String> it = keyset.iterator();
                    feedsList = new ArrayList<IC8NodeImage>();
                    while (it.hasNext()) {
                        String url = it.next();
                        IC8NodeImage nd = nodeMap.get(url);
                        feedsList.add(nd);
                    }

                    setupAdapter();
                    recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
                    if ((firstVisible == -1) && (recyclerAdapter.getNodeImage(0) != null)) {
                        recyclerAdapter.getNodeImage(0).getPos();
                    }
                    showCurrentRow();
                } else {
                    App app = App.getApplication();
                    app.showMsg(App.getApplication().getString(R.string.svg_img_empty));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                setProgressStatus(false);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            setProgressStatus(false);
            super.requestDidFailWithError(c8Response);
            String errorString = c8Response.getErrorString();
            if (errorString == null) {
                errorString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            App.getApplication().showError(App.getApplication().getString(R.string.svg_img_error) + errorString);

        }
    };

    /**
     * Handles the folder search from findSystemFolders: it stores the parsed folders and rebuilds
     * the folder list through fillFolders; a failure shows the server error text, or a generic one
     * when it has none.
     */
    ICustomCallbackSelectors listenerItemsFolders = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response c8Response) {
            Log.d(TAG, "Search success");
            setProgressStatus(false);
            try {
                systemFolders = parseItemsFolders(c8Response);
                fillFolders();

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                setProgressStatus(false);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response c8Response) {
            setProgressStatus(false);
            super.requestDidFailWithError(c8Response);
            String errorString = c8Response.getErrorString();
            if (errorString == null) {
                errorString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            showError(App.getApplication(),errorString);
        }
    };

    /**
     * Each label takes the server's localized module value when it has one, and falls back to the
     * app's string resource otherwise. PHOTO always comes from resources. It runs in onCreateView
     * and again in onResume, so labels follow any change in the localized data.
     */
    protected void localizeString() {
        GALLERY_VIEW = LocalizedData.getInstance().getEmptyModuleValuDef("GalleryView", App.getApplication().getString(R.string.choose_item_gallery));
        CANCEL = LocalizedData.getInstance().getEmptyModuleValuDef("Cancel", App.getApplication().getString(R.string.choose_item_cancel));
        CHOOSE_IMAGE = LocalizedData.getInstance().getEmptyModuleValuDef("BrowseImage", App.getApplication().getString(R.string.choose_item_title_photo));
        PHOTO = App.getApplication().getString(R.string.choose_item_photo);
        BTN_EDIT = LocalizedData.getInstance().getEmptyModuleValuDef("Edit", App.getApplication().getString(R.string.detail_edit));
        BTN_DELETE = LocalizedData.getInstance().getEmptyModuleValuDef("BUTTON_DELETE", App.getApplication().getString(R.string.detail_delete));
        BTN_CANCEL = LocalizedData.getInstance().getEmptyModuleValuDef("Cancel", App.getApplication().getString(R.string.filter_styles_btn_cancel));
        BTN_DONE = LocalizedData.getInstance().getEmptyModuleValuDef("Add", App.getApplication().getString(com.melritia.libuic8.R.string.review_cmd_add));


    }

    /**
     * Stores the bundle's title as a path under this fragment's title; for example TITLE "Uploads"
     * and folder "Shared" give "Uploads->Shared". The class is saved with the bundle so that the
     * menu adapter can open it.
     */
    void addMenuItem(String title, Class<? extends TabFragment> c, Bundle bundle) {

        bundle.putString("com.melritia.captureit.bundle.title", TITLE == null ? title : TITLE + "->" + title);

        mapFragmentBase.put(title,
                new FragmentTabFragmentKlassBundle(bundle, c));
    }


    /**
     * Builds the arguments for the user's own uploads: tab position 4, the user-images path on the
     * preferences node, a base query, a filter query, and three filters in matching order. The two
     * filter arrays must stay aligned by index, since curFilter indexes both.
     */
    public static FragmentImageItemUploadsOnly newInstance(boolean canSwitch) {
        FragmentImageItemUploadsOnly fragment = new FragmentImageItemUploadsOnly();
        Bundle args = new Bundle();
        args.putBoolean("com.melritia.captureit.bundle.isadding", canSwitch);
        args.putString("com.melritia.captureit.bundle.title", LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserUploads"));
        args.putInt("com.melritia.captureit.bundle.position", 4);
        String[] limitPath;
        // Scopes the search to the UserImages children of the user's preferences node; only older
        // servers use this limit.
        limitPath = new String[]{App.getApplication().getC8user().getUserPreferncesUrl()
                + "?Path=Child:UserImages"};

        args.putStringArray(KEY_LIMIT_PATH, limitPath);
        // The user's node id is the value that later servers match against UploadedByUser in both
        // query templates.
        String ncd = App.getApplication().getC8user().getUserNodeId();
        try {
            URLEncoder.encode(ncd, StandardCharsets.UTF_8.name());
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!!Error in encode user", t);
        }
        // On older servers the template matches the node type only. On later servers it also keeps
        // nodes not marked IgnoreInSearch and uploaded by this user.
        String xml = !C8Util.c878orLater() ?
                C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\" />\" /></QUERY>", true, "Image")
                : C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>  <Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\" />  <Attribute Id=\"UploadedByUser\" Op=\"EQ\" RValue=\"____PAR1____\" />  <Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\" /></Query>", true, ncd);
        args.putString(KEY_XML, xml);
        // Same base query plus an Attribute clause carrying the FILTERNAME and FILTERVALUE
        // markers. queryItems passes it to C8Constants.getSearchXml along with the chosen filter
        // name and value.
        xml = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>" + (C8Util.c878orLater() ? "<Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\" /><Attribute Id=\"UploadedByUser\" Op=\"EQ\" RValue=\"____PAR2____\" />" : "") + "<Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\"/></Query>", true, "Image", ncd);
        args.putString(KEY_XML_QUERY, xml);

        String[] filterMenuNames = new String[]
                {
                        App.getApplication().getString(R.string.svg_img_filter_menu_no_filter),
                        App.getApplication().getString(R.string.svg_img_filter_menu_tags),
                        App.getApplication().getString(R.string.svg_img_filter_menu_file)
                };
        args.putStringArray(KEY_FILTER_MENU_NAMES, filterMenuNames);

        // Query-side names that match the menu labels by position; "Reset Search" at index 0 is
        // also tested by name in queryItems to mean no filter.
        String[] filterQueryNames = new String[]
                {
                        "Reset Search",
                        "Tags",
                        "Node Name"
                };
        args.putStringArray(KEY_FILTER_QUERY_NAMES, filterQueryNames);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the filter spinner in the options menu and reselects the saved filter. It needs both
     * the filter names from the arguments and optionsMenu, so it does nothing before
     * onCreateOptionsMenu.
     */
    void setupSpinner() {

        if (filterMenuNames == null) {
            Log.e(TAG, "No filter names");
            return;
        }

        Menu _optionsMenu = optionsMenu;
        if (_optionsMenu == null) {
            return;
        }
        MenuItem spinnerMenu = _optionsMenu.findItem(R.id.action_filter_image);
        AppCompatSpinner spin = (AppCompatSpinner) spinnerMenu.getActionView();
        spin.setPrompt(App.getApplication().getString(R.string.svg_img_selections));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (int i = 0; i < filterMenuNames.length; i++) {
            adapter.add(filterMenuNames[i]);
        }

        spin.setAdapter(adapter);
        // Finds the saved filter name among the query names; if it is absent, curFilter keeps its
        // current value.
        String fn = PersistenceManager.getInstance().getSearchImageNameQuery();

        for (int i = 0; i < filterQueryNames.length; i++) {
            if (filterQueryNames[i].equals(fn)) {
                curFilter = i;
                filterName = filterQueryNames[i];
                break;
            }
        }
        spin.setSelection(curFilter);

        // The listener is attached after setSelection, so picking a filter goes through onSearch.
        spin.setOnItemSelectedListener(new IStartedOnItemSelectedListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(viewId));

        if (viewId == R.id.action_svg_image_save) {
            Log.i(TAG, "Chosen save");
            onSaveSelectedImages();

            return true;
        } else if (viewId == R.id.action_svg_image_cancel) {
            Log.i(TAG, "Chosen cancel");
            onCancel();
            return true;
        } else if (viewId == R.id.action_svg_image_refresh) {
            onRefreshScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the spinner position to onSearch.
     */
    class IStartedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSearch(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Choosing position 0 clears the search text and value, saves them, and reloads at once. Any
     * other position only records the filter name; the query runs when text is submitted in the
     * search view.
     */
    void onSearch(int pos) {
        curFilter = pos;
        filterName = filterQueryNames[curFilter];
        if (curFilter == 0) {
            String emptyFilter = null;
            filterValue = emptyFilter;

            searchViewField.setQuery(filterValue, false);
            searchImages(filterValue);
            queryItems();
        } else {
            filterName = filterQueryNames[curFilter];
        }
    }

    /**
     * Saves the filter name and value so setupSpinner and setupToolbarSearch can restore them. For
     * filter 0 nothing is queried here, because onSearch issues that query itself.
     */
    void searchImages(String query) {
        filterName = filterQueryNames[curFilter];
        filterValue = query;
        PersistenceManager.getInstance().saveSearchImageNameQuery(this.filterName);
        PersistenceManager.getInstance().saveSearchImageValueQuery(this.filterValue);
        if (curFilter != 0) {
            queryItems();
        }
    }

    /**
     * Sends one remove operation for all checked images. Older servers get a removal of their refs
     * from the UserImages attribute of the preferences node; later servers get FormatVersion 2
     * with a change node per image. With nothing checked it only shows the edit help message.
     */
    void onDeleteSelectedImages() {
        ArrayList<IC8NodeImage> selectedImages = getAllSelected();
        if (selectedImages.size() > 0) {

            String xml = Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", getRemoveXml(selectedImages));

            // On later servers this replaces the older-format XML built just above.
            if (C8Util.c878orLater()) {
                xml = Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS  FormatVersion=\"2\">____PAR1____</NODES_OPERATIONS>", getRemoveXmlBodyC8_7_8(selectedImages));
            }


            Log.d(TAG, "Remove images operation:\n" + xml);
            // The list is trimmed only after the server confirms; on failure the items stay and
            // the server's error text pops up.
            C8WebService.getInstance().opExecute(TAG_REQUEST, App.getApplication().getC8user(), xml, new DefaultHttpResponseListener() {
                @Override
                public void requestDidFinishWithResponse(C8Response c8Response) {
                    updateAfterDelete();
                }

                @Override
                public void requestDidFailWithError(C8Response c8Response) {
                    super.requestDidFailWithError(c8Response);
                    App.getApplication().showPopupError(c8Response.getErrorString());
                }
            });
        } else {
            App l = App.getApplication();
            l.showMsg(R.string.detail_edit_help);

        }
    }

    /**
     * Removes the checked rows from the adapter after a successful delete and redraws. Checked
     * rows are those whose favorite flag is set.
     */
    void updateAfterDelete() {
        ArrayList<Integer> selectionIndices = new ArrayList<Integer>(100);
        int sz = recyclerAdapter.getItemCount();
        for (int index = 0; index < sz; index++) {
            if (recyclerAdapter.getNodeImage(index).isFavorite()) {
                selectionIndices.add(index);
            }
        }

        // Counted before any row is removed, so it equals the number of indices gathered above.
        int removedSelected = getAllSelected().size();

        for (int index = 0; index < removedSelected; index++) {
            // Each earlier removal shifts later rows left by one. For example, checked rows 2, 5
            // and 7 are removed at 2, then 5-1=4, then 7-2=5.
            int positionAdjusted = selectionIndices.get(index) - index;

            recyclerAdapter.getNodeImageList().remove(positionAdjusted);
            recyclerAdapter.notifyItemRemoved(positionAdjusted);
        }

        // Posted 20 ms later so the removal animations can start before the count and visible
        // range are recomputed.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                totalCount = recyclerAdapter.getItemCount();
                updateVisible();
                showCurrentRow();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(run, 20);

    }

    /**
     * Hands the checked images to the host activity when it implements ISelectedNodes; with
     * nothing checked, or another activity, nothing happens.
     */
    void onSaveSelectedImages() {
        ArrayList<IC8NodeImage> selectedImages = getAllSelected();
        if (selectedImages.size() > 0) {
            FragmentActivity act = this.getActivity();
            if (act instanceof ISelectedNodes) {
                ((ISelectedNodes) act).onSelectedNodes(selectedImages);
            }
        }
    }

    /**
     * Collects the images whose favorite flag is set, used here as the checked mark; it returns an
     * empty list if the adapter has no list yet.
     */
    public ArrayList<IC8NodeImage> getAllSelected() {
        ArrayList<IC8NodeImage> images = new ArrayList<IC8NodeImage>(10);


        List<IC8NodeImage> _images = recyclerAdapter.getNodeImageList();
        if (_images != null) {
            for (IC8NodeImage image : _images) {
                if (image.isFavorite()) {
                    images.add(image);
                }
            }
        }
        return images;
    }

    /**
     * Leaves the screen through the activity's back handling.
     */
    void onCancel() {
        FragmentActivity act = this.getActivity();
        act.onBackPressed();
    }

    /**
     * Delete mode comes back only from App fragment data; any non-null entry turns it on.
     * onCreateView sets isDelete to false just before calling this, so only a saved entry can
     * restore it.
     */
    @Override
    void restoreFromBundle(Bundle bundle) {
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");

        super.restoreFromBundle(bundle);
        Object _isDelete = App.getApplication().getFragmentData(KEY_IS_DELETE);
        if (_isDelete != null) {
            isDelete = true;
        }
    }

    /**
     * Writes delete mode to App fragment data instead of outState; onStop clears it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isDelete) {
            App.getApplication().addFragmentData(KEY_IS_DELETE, true);
        } else {
            App.getApplication().clearFragmentDataEntry(KEY_IS_DELETE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }


    /**
     * The order of steps matters. Arguments are read first, then delete mode is reset and
     * restored. Labels are localized before the grid, adapter and button panel use them, and the
     * buttons are found before setupPanel sets their texts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_image_item, container, false);


        Bundle bundle = getArguments();
        Toolbar _toolbarSecond = null;

        if (bundle != null) {

            limitPath = bundle.getStringArray(KEY_LIMIT_PATH);
            xml = bundle.getString(KEY_XML);
            xmlQuery = bundle.getString(KEY_XML_QUERY);
            xmlQueryName = bundle.getString(KEY_XML_QUERY_NAME);
            xmlQueryTags = bundle.getString(KEY_XML_QUERY_TAGS);
            xmlQueryFile = bundle.getString(KEY_XML_QUERY_FILE);
            // Index 0 stays null, so filter 0 never has a template of its own; fragments made by
            // newInstance carry none of the three per-filter keys and fall back to xmlQuery.
            xmlQueryArray = new String[]{null, xmlQueryName, xmlQueryTags, xmlQueryFile};
            pairs = (VolleyHttpClient.Pair[]) bundle.getSerializable(KEY_PARAMS);
            TITLE = bundle.getString("com.melritia.captureit.bundle.title");
            filterMenuNames = bundle.getStringArray(KEY_FILTER_MENU_NAMES);
            filterQueryNames = bundle.getStringArray(KEY_FILTER_QUERY_NAMES);
            systemNode = (IC8Node) bundle.getSerializable(KEY_SYSTEM_FOLDER_NODE);
            // Defaults to add mode when the argument is missing.
            isAdd = bundle.getBoolean("com.melritia.captureit.bundle.isadding", true);

        }
        isDelete = false;

        threshold = ActivityUtils.getThreshold();
        restoreFromBundle(savedInstanceState);

        localizeString();
        setupGrid(view);
        setupAdapter();

        TextView folderTitle = (TextView) view.findViewById(R.id.folder_title);
        // The title view is filled but kept hidden; the title is shown on the toolbar by
        // updateToolbar instead.
        folderTitle.setVisibility(View.GONE);
        folderTitle.setText(ActivityUtils.getNonEmptyName(TITLE));
        {
            FragmentActivity a = this.getActivity();
            if (a instanceof IToolbarSecond) {
                _toolbarSecond = ((IToolbarSecond) a).getToolbarSecond();
            }
        }


        toolbarSecond = _toolbarSecond;

        if (toolbarSecond != null) {
            toolbarSecond.setVisibility(View.VISIBLE);
            toolbarSecond.inflateMenu(R.menu.menu_image_item_second);
            toolbarSecond
                    .setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return onOptionsItemSelected(item);
                        }
                    });
        }
        // Only the visible tab sets up its toolbar and data now; the others wait for onTabChanged.
        int crTab = getCurrentTab();
        int selfTab = getPosition();
        if (crTab == selfTab) {
            initUI();
        }

        onMyViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // Builds the folder list from the folders passed in the arguments, before any folder
        // search runs.
        onCreateListView(view);

        // Clears pending launch flags left from an earlier instance, so onResume does not reopen
        // the camera or gallery.
        setLoadGallery(false);
        setLoadCamera(false);

        btnPanel = view.findViewById(R.id.edit_panel);
        btnOk = (Button) btnPanel.findViewById(R.id.done);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button returns the checked images in add mode and deletes them in delete
                // mode; Cancel leaves the screen in add mode and otherwise only leaves delete
                // mode.
                if (isAdd) {
                    onSaveSelectedImages();
                } else {
                    onDeleteSelectedImages();
                }
            }
        });
        btnCancel = (Button) btnPanel.findViewById(R.id.cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdd)
                    onCancel();
                else {
                    setEditing(false);
                    runUIRefresh();
                }
            }
        });


        setupPanel();


        return view;
    }

    /**
     * Posts a full adapter redraw to the main looper, so it runs after the current UI work
     * finishes.
     */
    void runUIRefresh() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                recyclerAdapter.notifyDataSetChanged();
            }
        };

        Handler handler = new Handler();
        handler.post(run);
    }

    /**
     * The panel shows in add mode with the Add label, or in delete mode with the Delete label, and
     * is hidden otherwise.
     */
    void setupPanel() {
        if (isAdd || isDelete) {
            {
                btnOk.setText(isAdd ? BTN_DONE : BTN_DELETE);
                btnCancel.setText(BTN_CANCEL);
            }
            btnPanel.setVisibility(View.VISIBLE);
        } else {
            btnPanel.setVisibility(View.GONE);
        }
    }

    /**
     * optionsMenu must be stored before the setup calls, because each returns early while it is
     * null. Only add mode loads the list here; browse mode loads it through initUI.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        inflater.inflate(R.menu.menu_image_item, menu);
        setupToolbar();
        setupSpinner();
        setupToolbarSearch();
        if (isAdd) {
            queryItems();
        }
        findSystemFolders();
    }

    /**
     * A camera or gallery launch requested before permission was granted is carried out here on
     * return from the permission dialog. Both flags are then cleared whatever happened, so a
     * launch is tried at most once.
     */
    @Override
    public void onResume() {
        super.onResume();
        setProgressStatus(false);
        localizeString();
        uploadReceiver.register(getActivity());
        boolean isPermissionGranted = com.melritia.libuic8.util.ActivityUtils.isPermissionGranted(getActivity());
        Log.d(TAG, " OnResume loadGallery:" + getLoadGallery() + " loadCamera:" + getLoadCamera() + "isPermissionGranted:" + isPermissionGranted);
        if (getLoadGallery()) {
            setLoadGallery(false);
            Log.d(TAG, " loadGallery:" + getLoadGallery());
            if (isPermissionGranted)
                startGalleryViewer();
        } else if (getLoadCamera()) {
            setLoadCamera(false);
            Log.d(TAG, " loadCamera:" + getLoadCamera());
            if (isPermissionGranted)
                loadCamera();
        }
        setLoadCamera(false);
        setLoadGallery(false);
    }


    /**
     * Registers for upload broadcasts while started; onStop unregisters them and also drops the
     * saved delete-mode entry.
     */
    @Override
    public void onStart() {
        super.onStart();
        uploadReceiver.register(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        uploadReceiver.unregister(getActivity());
        App.getApplication().clearFragmentDataEntry(KEY_IS_DELETE);
    }


    /**
     * Leaving this tab hides the search item and stops its pending requests.
     */
    @Override
    public void onTabChanged(int curTab) {
        int t = this.getPosition();
        if (t == curTab) {
            initUI();
        } else {
            Log.d(TAG, "Upload de-activated");
            enableSearch(false);

        }
    }

    /**
     * When the tab becomes active it refreshes the toolbar and search. With no loaded list it runs
     * a fresh query; otherwise it only redraws.
     */
    void initUI() {
        Log.d(TAG, "Upload activated");
        threshold = ActivityUtils.getThreshold();

        updateToolbar();
        setupToolbar();
        setupToolbarSearch();
        if (recyclerAdapter == null) {

            Log.d(TAG, "RecycleAdapter is null");
        } else if (recyclerAdapter.getNodeImageList() == null) {
            onRefreshScreen();
        } else {
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows this fragment's title in upper case on the activity toolbar, if the activity provides
     * one.
     */
    @Override
    void updateToolbar() {
        IFragmentTab activity = getTabActivity();
        if(activity==null){
            return;
        }
        Toolbar toolbar = activity.getToolbar();
        if (toolbar != null && TITLE != null) {
            toolbar.setTitle(TITLE.toUpperCase());
        }
    }

    /**
     * Hides all menu items except refresh, then shows the camera and edit items only in browse
     * mode. It needs getMenu() and returns early before the menu exists.
     */
    @Override
    void setupToolbar() {
        Menu menu = getMenu();
        if (menu == null) {
            return;
        }
        super.setupToolbar();
        setAllMenuItemsInvisible();
        com.melritia.libuic8.util.ActivityUtils.setMenuItemsVisibility(getMenu(), true, new int[]{R.id.refresh});
        MenuItem menuCamera = menu.findItem(R.id.action_camera);
        if (menuCamera != null) {
            // Browse mode can add images, so the camera item opens the source chooser there.
            if (!isAdd) {
                menuCamera.setVisible(true);
                menuCamera.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        showCameraPopup();
                        return false;


                    }
                });
            } else {
                menuCamera.setVisible(false);
            }
        }

        MenuItem edit = menu.findItem(R.id.action_edit);
        edit.setTitle(BTN_EDIT);
        edit.setVisible(!isAdd);
        edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Taps on Edit are ignored while already in delete mode; edit mode ends through
                // Cancel or the camera item.
                if (!isDelete) {
                    setEditing(true);
                    runUIRefresh();
                }
                return true;
            }
        });
    }

    /**
     * Switches delete mode and updates the panel and checkbox visibility. Each row is marked
     * changed so its checkbox redraws.
     */
    void setEditing(boolean value) {
        isDelete = value;
        setupPanel();
        recyclerAdapter.setCheckerVisible(isDelete);
        recyclerAdapter.setIsFavoriteList(false);
        recyclerAdapter.setIsChecker(true);

        int count = recyclerAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            recyclerAdapter.notifyItemChanged(i);
        }
    }



    /**
     * The chosen option comes back through onItemSelected, since this fragment is the dialog's
     * target and implements ISelectedItem.
     */
    void showCameraPopup() {
        /* leave the delete mode */
        setEditing(false);
        runUIRefresh();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                DlgChooseItem itemChooser = new DlgChooseItem();
                Bundle info = new Bundle();
                ArrayList<String> options = new ArrayList<String>(3);
                options.add(GALLERY_VIEW);
                options.add(PHOTO);
                options.add(CANCEL);

                info.putStringArrayList("com.melritia.captureit.util.arraylist", options
                );
                info.putString("com.melritia.captureit.util.title", CHOOSE_IMAGE);
                itemChooser.setArguments(info);
                itemChooser.setTargetFragment(FragmentImageItemUploadsOnly.this, SELECT_SOURCE_CODE);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                itemChooser.show(ft, App.getApplication().getString(R.string.choose_source));
            }
        };

        /* put the dialog operation on the message queue so the delete mode refresh will finish before */
        Handler handler = new Handler();
        handler.post(run);


    }

    /**
     * With no argument it resets the list and loads the first page, from search_line when set or
     * from row 1. A positive count loads the next page, and zero or a negative count loads the
     * previous one. Nothing is sent while a request is loading, past the last row, or before row
     * 1.
     */
    void queryItems(int... itemCount) {
        if (loading) {
            return;
        }
        int from = 0;
        int to = 0;
        int count = 0;
        if (itemCount != null && itemCount.length > 0) {
            count = itemCount[0];
            if (count > 0) {
                from = recyclerAdapter.getNextStart();
                to = recyclerAdapter.getNextEnd();
                // For example, when the adapter's upper bound is already 40 and totalCount is 40
                // with no more results, no request is sent.
                if (!hasMoreResults && recyclerAdapter.getBounds()[1] >= totalCount) {
                    setProgressStatus(false);
                    return;
                }

            } else {
                from = recyclerAdapter.getPrevStart();
                to = recyclerAdapter.getPrevEnd();
                if (recyclerAdapter.getBounds()[0] <= 1) {
                    setProgressStatus(false);
                    return;
                }
            }
        } else {
            reset();
            // search_line is used for one query only and then reset to -1.
            if (search_line >= 1) {
                from = search_line;
                search_line = -1;
            } else {
                from = 1;
            }
            to = getEndRecord(from);
        }

        Log.d(TAG, "FROM:" + from + " TO:" + to);
        // The requested range goes with the listener so parseItems can number the rows;
        // listenerItems is shared, so each new query replaces this data.
        UIParams userData = new UIParams(from, to);
        listenerItems.setUserData(userData);
        VolleyHttpClient.Pair record_from = new VolleyHttpClient.Pair("Qry.Limit.Begin", "" + from);
        VolleyHttpClient.Pair record_to = new VolleyHttpClient.Pair("Qry.Limit.End", "" + to);
        VolleyHttpClient.Pair record_fmt = new VolleyHttpClient.Pair("Fmt.Complete", "Ref");
        VolleyHttpClient.Pair record_single = new VolleyHttpClient.Pair("Ext.File.Info", "true");

        // Four common pairs come first and any extra pairs from the arguments follow. For example,
        // two extra pairs give an array of 6 filled at indices 4 and 5.
        int commons_offset = 0;
        int length_commons = commons_offset + 4;
        int length_specifics = pairs == null ? 0 : pairs.length;
        int length_pairs = length_specifics + length_commons;
        VolleyHttpClient.Pair pairs2[] = new VolleyHttpClient.Pair[length_pairs];
        pairs2[0] = record_fmt;
        pairs2[1] = record_from;
        pairs2[2] = record_to;
        pairs2[3] = record_single;
        for (int i = 0; i < length_specifics; i++, commons_offset++) {
            pairs2[commons_offset + length_commons] = pairs[i];
        }
        String xmlQry = xml;
        // A missing filter name or value, or "Reset Search" as either, leaves the unfiltered xml
        // in place.
        if (filterName != null && filterValue != null
                && !filterName.equals("Reset Search") && !filterValue.equals("Reset Search")) {
            // A template for the chosen filter takes priority; without one the generic filter
            // query is used, and without either the base xml stays.
            String xmlQ = xmlQueryArray[curFilter];
            if (xmlQ != null) {
                xmlQry = C8Constants.getSearchXml(xmlQ, filterName, filterValue, null);
            } else if (xmlQuery != null) {
                xmlQry = C8Constants.getSearchXml(xmlQuery, filterName, filterValue, null);
            }

        }
        // Only reached when the arguments carried no base query and no filter applied.
        if (xmlQry == null) {
            App.getApplication().showMsg(R.string.svg_img_select_msg_enter_filter);
            return;
        }
        Log.d(TAG, "-----------Current Filter Nmb:" + curFilter + "   XML:" + xmlQry);

        setProgressStatus(true);

        C8WebService wsService = C8WebService.getInstance();

        // Later servers get no path limit, since their query already restricts results to the
        // user's uploads.
        wsService.searchNodeByUrl(TAG_REQUEST,
                App.getApplication().getC8user(),
                C8Util.c878orLater() ? null : limitPath,
                xmlQry,
                null,
                null,
                this.listenerItems,
                pairs2);

    }

    /**
     * Builds a LinkedHashMap from image URL to node in server order, and numbers each node from
     * the requested start row. It also updates hasMoreResults and totalCount. It returns null when
     * the reply failed or had no NODES, showing a toast or logging the reason. A duplicate URL
     * keeps its first position but takes the later node.
     */
    Map<String, IC8NodeImage> parseItems(
            C8Response c8Response) throws JSONException {

        Map<String, IC8NodeImage> map = null;

        JSONObject jsonBody = c8Response.getJsonObject();

        // web service response layout:
        // { "HasMoreResults": "false", "TotalCount": 49, "NODES": { "ResultNode":[...
        if ((jsonBody != null) && c8Response.isSuccessed()) {
            hasMoreResults = jsonBody.optBoolean("HasMoreResults");
            // A missing TotalCount becomes Integer.MAX_VALUE and is then replaced by the last row
            // number below.
            totalCount = jsonBody.optInt("TotalCount", Integer.MAX_VALUE);
            Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);

            JSONObject nodes = jsonBody.optJSONObject("NODES");

            if (nodes != null) {
                JSONArray jArray = nodes.getJSONArray("ResultNode");
                int length = jArray.length();
                map = new LinkedHashMap<String, IC8NodeImage>(length);

                UIParams uiParams = (UIParams) c8Response.getUserData();
                int from = uiParams.from;
                int idx = 0;
                for (int i = 0; i < length; i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    IC8NodeImage nd = new C8NodeImage(jObject);
                    // For example, from=21 with 20 results numbers the rows 21 to 40.
                    nd.setPos(idx + from);
                    map.put(nd.getUrl(), nd);
                    idx++;
                    // At the last item idx is stepped back, so from+idx is the last row number.
                    // totalCount is raised to it when unknown or too small; for example, a
                    // reported 35 becomes 40.
                    if (i == length - 1) {
                        idx--;
                        if ((totalCount == Integer.MAX_VALUE)) {
                            totalCount = from + idx;
                        } else if (totalCount < from + idx) {
                            totalCount = from + idx;
                        }
                    }
                }

            } else {
                // When NODES is present but not an object, its text is put into the logged error
                // message.
                String msg = jsonBody.optString("NODES");

                if ((msg == null) || msg.isEmpty()) {
                    msg = App.getApplication().getString(R.string.nav_error_no_records_found);
                } else {
                    msg = App.getApplication().getString(R.string.nav_error_failed_get_nodes, msg);
                }
                Log.e(TAG, msg);

            }
        } else {

            String err = c8Response.getErrorString();
            if (err == null) {
                err = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), err, Toast.LENGTH_LONG).show();
            Log.e(TAG, err);
        }
        return map;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Fragment paused");
    }

    /**
     * The refresh item, swipe refresh and paging from the grid all end in queryItems.
     */
    @Override
    public void onRefreshScreen() {
        queryItems();
    }

    @Override
    void onSwipeRefreshTriggered() {
        onRefreshScreen();
    }

    @Override
    void queryData(int... itemCount) {
        queryItems(itemCount);
    }

    /**
     * Sets up the search view in the second toolbar's menu if there is one, else in the options
     * menu. The saved search text is restored only when a filter other than 0 is selected.
     */
    void setupToolbarSearch() {
        Menu _optionsMenu = optionsMenu;
        if (_optionsMenu == null) {
            return;
        }
        {
            Menu _menu = toolbarSecond != null ? toolbarSecond.getMenu() : _optionsMenu;
            final MenuItem searchItem = _menu.findItem(R.id.action_search);


            SearchManager searchManager = (SearchManager) App.getApplication().getSystemService(Context.SEARCH_SERVICE);
            if (searchItem != null) {
                searchItem.setVisible(true);
                searchViewField = (SearchView) MenuItemCompat.getActionView(searchItem);
                searchViewField.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
                searchViewField.setQueryHint(App.getApplication().getString(R.string.svg_img_filter_hint));
                searchViewField.setSubmitButtonEnabled(false);
                // The view starts expanded, and clearFocus at the end keeps the keyboard from
                // opening.
                searchViewField.setIconified(false);

                AppCompatAutoCompleteTextView se = (AppCompatAutoCompleteTextView) searchViewField.findViewById(androidx.appcompat.R.id.search_src_text);
                se.setBackgroundResource(R.color.md_white_1000);
                se.setTextColor(App.getApplication().getResources().getColor(R.color.md_black_1000));


                searchViewField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        Log.d(TAG, "===========Query clicked:" + query);
                        disableSearch();
                        searchImages(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Clearing the text cancels pending requests and searches with no value,
                        // which gives the unfiltered list when a filter is selected.
                        if (TextUtils.isEmpty(newText)) {
                            disableSearch();
                            searchImages(null);
                            return false;
                        }
                        // Typing is consumed without searching; a query runs only on submit or
                        // when the text is cleared.
                        return true;

                    }
                });
                String queryFilter = PersistenceManager.getInstance().getSearchImageValueQuery();
                if (curFilter == 0) {
                    queryFilter = null;
                }
                filterValue = queryFilter;
                searchViewField.setQuery(queryFilter, false);
                searchViewField.clearFocus();
            }
            enableSearch(true);
        }
    }

    /**
     * Cancels every request under this fragment's tag and hides the progress indicator.
     */
    public void disableSearch() {
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        setProgressStatus(false);
    }

    /**
     * Shows or hides the search item; hiding it also stops pending requests.
     */
    public void enableSearch(boolean value) {
        Menu _optionsMenu = optionsMenu;
        if (_optionsMenu != null) {
            Menu _menu = toolbarSecond != null ? toolbarSecond.getMenu() : _optionsMenu;
            MenuItem searchItem = _menu.findItem(R.id.action_search);
            searchItem.setVisible(value);

        }
        if (!value) {
            disableSearch();
        }
    }


    /**
     * Node whose Folders children are listed; it comes from the arguments and is null for the
     * top-level uploads screen.
     */
    IC8Node systemNode;

    /**
     * Requests the Folders children of systemNode with no query XML, answered by
     * listenerItemsFolders; it does nothing when the arguments held no system node.
     */
    void findSystemFolders() {


        if (systemNode == null) {
            Log.d(TAG, "No folders under that item");
            return;
        }
        String xmlQry = null;
        setProgressStatus(true);


        String[] limitPath = new String[]{
                systemNode.getUrl()
                        + "?Path=Child:Folders"};
        VolleyHttpClient.Pair record_fmt = new VolleyHttpClient.Pair("Fmt.Complete", "Ref");
        VolleyHttpClient.Pair record_ref = new VolleyHttpClient.Pair("Prv.URL", "centric://_CS_FileSystemUnmanaged");
        VolleyHttpClient.Pair record_subdir = new VolleyHttpClient.Pair("X-FileVaultUnmanaged.CheckSubdirs", "true");


        VolleyHttpClient.Pair pairs2[] = new VolleyHttpClient.Pair[3];
        pairs2[0] = record_fmt;
        pairs2[1] = record_ref;
        pairs2[2] = record_subdir;

        C8WebService wsService = C8WebService.getInstance();


        wsService.searchNodeByUrl(TAG_REQUEST,
                App.getApplication().getC8user(),
                limitPath,
                xmlQry,
                null,
                null,
                this.listenerItemsFolders,
                pairs2);
    }

    /**
     * Turns each folder into a list entry whose bundle opens another instance of this fragment on
     * that folder's Files children. That instance gets image-name queries and only the no-filter
     * and node-name filters. The entries build a new menu adapter each time; nodes from an earlier
     * call stay in mapFragmentBase.
     */
    void fillFolders() {
        if (systemFolders == null) {
            return;
        }
        for (IC8Node nd : systemFolders) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_SYSTEM_FOLDER_NODE, nd);
            String[] limitPath = new String[]{
                    nd.getUrl()
                            + "?Path=Child:Files"};

            bundle.putStringArray(KEY_LIMIT_PATH, limitPath);
            // Matches file names ending in .jpg, .gif, .png or .bmp; the filter version adds the
            // FILTERNAME and FILTERVALUE attribute clause.
            String xml = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>   <OR>      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />   </OR></Query>", true);
            bundle.putString(KEY_XML, xml);

            String xmlFilter = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>   <OR>      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />   </OR><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/></Query>", true);

            bundle.putString(KEY_XML_QUERY, xmlFilter);

            // Two filters only, in the same order as the query names below, so index 1 means the
            // node-name search in the folder fragment.
            String[] filterMenuNames = new String[]
                    {
                            getString(R.string.svg_img_filter_menu_no_filter),
                            getString(R.string.svg_img_filter_menu_file)
                    };
            bundle.putStringArray(KEY_FILTER_MENU_NAMES, filterMenuNames);

            String[] filterQueryNames = new String[]
                    {
                            "Reset Search",
                            "Node Name"
                    };
            bundle.putStringArray(KEY_FILTER_QUERY_NAMES, filterQueryNames);

            VolleyHttpClient.Pair record_ref = new VolleyHttpClient.Pair("Prv.URL", "centric://_CS_FileSystemUnmanaged");
            VolleyHttpClient.Pair record_subdir = new VolleyHttpClient.Pair("X-FileVaultUnmanaged.CheckSubdirs", "true");


            // The folder fragment appends these to its four common pairs in queryItems.
            VolleyHttpClient.Pair pairs2[] = new VolleyHttpClient.Pair[2];
            pairs2[0] = record_ref;
            pairs2[1] = record_subdir;

            bundle.putSerializable(KEY_PARAMS, pairs2);
            addMenuItem(nd.getName(), FragmentImageItemUploadsOnly.class, bundle);
        }

        // Needs the host activity to implement IStyleDetail, since getActivityInterface casts it.
        recycleAdapterList = new RecycleAdapterTabMenu(getActivityInterface(), mapFragmentBase);
        recycleAdapterList.setClearBackStack(false);
        recyclerViewList.setAdapter(recycleAdapterList);
        recyclerViewList.setItemAnimator(new DefaultItemAnimator());

    }

    public IStyleDetail getActivityInterface() {
        return (IStyleDetail) this.getActivity();
    }


    /**
     * Same reply layout as parseItems; each result becomes a node from NodeFactory, and the paging
     * fields are only logged. It returns null on a failed reply or when NODES is missing.
     */
    IC8Node[] parseItemsFolders(
            C8Response c8Response) throws JSONException {

        IC8Node[] nodes = null;

        JSONObject jsonBody = c8Response.getJsonObject();

        // web service response layout:
        // { "HasMoreResults": "false", "TotalCount": 49, "NODES": { "ResultNode":[...
        if ((jsonBody != null) && c8Response.isSuccessed()) {
            boolean hasMore = jsonBody.optBoolean("HasMoreResults");
            int totalCount = jsonBody.optInt("TotalCount", Integer.MAX_VALUE);
            Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMore);

            JSONObject n = jsonBody.optJSONObject("NODES");

            if (n != null) {
                JSONArray jArray = n.getJSONArray("ResultNode");
                int length = jArray.length();
                nodes = new IC8Node[length];
                for (int i = 0; i < length; i++) {
                    JSONObject nobj = jArray.getJSONObject(i);
                    IC8Node nd = NodeFactory.getInstance().generateNode(nobj);
                    nodes[i] = nd;
                }

            } else {
                String msg = jsonBody.optString("NODES");

                if ((msg == null) || msg.isEmpty()) {
                    msg = App.getApplication().getString(R.string.nav_error_no_records_found);
                } else {
                    msg = App.getApplication().getString(R.string.nav_error_failed_get_nodes, msg);
                }
                Log.e(TAG, msg);

            }
        } else {

            String err = c8Response.getErrorString();
            if (err == null) {
                err = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), err, Toast.LENGTH_LONG).show();
            Log.e(TAG, err);
        }
        return nodes;
    }


    /**
     * Sets up the vertical folder list and fills it from the folder array the parent screen passed
     * in the arguments.
     */
    public void onCreateListView(View view) {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerViewList = (RecyclerView) view.findViewById(R.id.recycler_view_list);
        recyclerViewList.setLayoutManager(layoutManager);
        systemFolders = (IC8Node[]) getArguments().getSerializable(FragmentSelectImageMenu.KEY_SYSTEM_FOLDERS);
        fillFolders();


    }

    /**
     * Compares the choice with the localized labels built in localizeString. The launch flag is
     * set before the permission check, so if permission must be asked first, onResume starts the
     * camera or gallery after it is granted.
     */
    @Override
    public void onItemSelected(String selected) {
        if (selected.equals(GALLERY_VIEW)) {
            Log.d(TAG, "Gallery source selected");
            setLoadGallery(true);
            if (com.melritia.libuic8.util.ActivityUtils.checkAndAskMediaWritePermission(getActivity()))
                startGalleryViewer();
        } else if (selected.equals(PHOTO)) {
            Log.d(TAG, "Camera source selected");
            try {
                setLoadCamera(true);
                if (com.melritia.libuic8.util.ActivityUtils.checkAndAskMediaWritePermission(getActivity()))
                    loadCamera();
            } catch (Throwable t) {
                String errMsg = App.getApplication().getString(R.string.detail_image_fail_photo);
                Log.e(TAG, errMsg, t);
                App.getApplication().showError(errMsg);
            }
        } else if (selected.equals(CANCEL)) {
            Log.d(TAG, "Image adding operation cancelled");
        }
    }

    /**
     * Both launch flags are cleared first, so a result never triggers another launch in onResume.
     * Any result other than OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        setLoadCamera(false);
        setLoadGallery(false);
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "Operation failed");
            return;

        }

        if (requestCode == RESULT_CODE_PHOTO) {
            String path = null;
            // path is set only if loadCamera created the temp file; the EXIF rotation must succeed
            // before the photo is uploaded.
            if (imagePath != null) {
                Log.i(TAG, "========Picture taken");
                setProgressStatus(true);
                path = imagePath.getAbsolutePath();
                long start = System.currentTimeMillis();
                File f = ActivityUtils.rotateExifImage(path,false);
                if (f == null) {
                    Log.e(TAG, "Fail to convert Exif file");
                    setProgressStatus(false);
                    return;
                } else {
                    Log.i(TAG, "========Exif rotation time:" + (System.currentTimeMillis() - start) + " ms");
                }
            }
            // The photo is uploaded, copied into the system gallery when that setting is on, and
            // logged as an analytics event.
            if ((path != null) && !path.trim().isEmpty()) {
                upload(path,false);
                if(com.melritia.libuic8.util.ActivityUtils.isSaveGallery()) {
                    galleryAddPic(App.getApplication(), path);
                }
                App.getApplication().getFirebaseAnalyticsUtils().logImageEvent("event_myupload_photo_added");
            }
            // One upload is expected after a photo, or none if no path was produced.
            resetSelectedGalleryImages(path == null || path.trim().isEmpty() ? 0 : 1);


        } else if (requestCode == RESULT_CODE_GALLERY) {

            Log.i(TAG, "Gallery choosen");

            if (data == null) {
                App.getApplication().showMsg(R.string.detail_camera_pic_cancelled);
                return;
            }
            // The gallery picker returns its chosen files in the "all_path" extra; one upload is
            // expected per path.
            String[] all_path = data.getStringArrayExtra("all_path");
            boolean hasData = all_path != null && all_path.length > 0;
            resetSelectedGalleryImages(hasData ? all_path.length : 0);

            if (hasData) {
                setProgressStatus(true);
                for (String path : all_path) {
                    Log.d(TAG, "==========Image path:" + path);

                    // Each image is rotated by EXIF before upload; a file that fails is logged and
                    // skipped while the others still upload.
                    File f = ActivityUtils.rotateExifImage(path,false);
                    if (f == null) {
                        Log.e(TAG, "Fail to convert Exif file ");
                    } else {
                        upload(f.getAbsolutePath(),false);
                        App.getApplication().getFirebaseAnalyticsUtils().logImageEvent("event_myupload_gallery_added");
                    }
                }
            }
        }
    }

    /**
     * Decodes the file and inserts it into the MediaStore under a "JPEG_" name plus a timestamp.
     * Any error, such as a file that cannot be decoded, is logged and ignored.
     */
    public static void galleryAddPic(Context context, String path) {
        try {
            Log.d(TAG, "=============== Adding picture to gallery");
            long start = System.currentTimeMillis();
            Bitmap bm = BitmapFactory.decodeFile(path);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = dateFormat.format(new Date());
            String fileName = "JPEG_" + date + ".jpg";
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, fileName, null);
            Log.d(TAG, "====Picture been added to url" + url + " In:" + (System.currentTimeMillis() - start) + " ms");
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!Failed to save picture from path:" + path, t);

        }
    }

    /**
     * Makes a temp file, exposes it through the app's FileProvider, and asks a camera app to write
     * into it. If the temp file cannot be made, no camera is started.
     */
    void loadCamera() {
        try {
            imagePath = ActivityUtils.generateTempFile();
        } catch (Throwable t) {
            Log.e(TAG, "Failed to generate temp file", t);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(App.getApplication(), "com.melritia.captureit.fileprovider", imagePath);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, RESULT_CODE_PHOTO);

    }

    /**
     * Builds the gallery cache on a low-priority background thread and opens the multi-pick
     * gallery on the UI thread only when the cache call returns false. The activity is checked at
     * each step because the fragment may detach while the thread runs.
     */
    void startGalleryViewer() {
        setProgressStatus(true);
        App.getApplication().showMsg(App.getApplication().getString(R.string.wait_caching));
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // The activity is cast to AppCompatActivity for the cache call.
                boolean cached = ActivityUtils.exifMakeGalleryCache((AppCompatActivity) (getActivity()), 30);
                if (!cached) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Starting the picker touches views and the fragment, so it runs on the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            if (getActivity() == null) {
                                return;
                            }
							Runtime.getRuntime().gc();
							setProgressStatus(false);
							Intent i = new Intent(getActivity(), CustomGalleryActivity.class);
							i.setAction("luminous.ACTION_MULTIPLE_PICK");
							startActivityForResult(i, RESULT_CODE_GALLERY);

						}
					});
                }
            }
        };
        Thread t = new Thread(run, "caching");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Uploads one image through UploadService to the user's server as a multi-file publish. New
     * nodes get the Image type and are added under UserImages. defImage becomes the MakeDefault
     * value. The result arrives in uploadReceiver.
     */
    public void upload(String url, boolean defImage) {
        setProgressStatus(true);

        C8User user = App.getApplication().getC8user();
        String uploadURL = C8WebService.getServerFullUrlPath(user);


        UploadRequest uploadRequest = new UploadRequest(App.getApplication(), "android_upload", uploadURL);


        // The scaled copy is what gets uploaded, and its extension names the file.
        String fileFullPath = com.melritia.libuic8.util.ActivityUtils.getScaledImage(url);
         String fileExtension = FilenameUtils.getExtension(fileFullPath );

        // For example, the tenth upload since process start gets suffix 10 % 10 = 0, the eleventh
        // gets 1.
        String imageName = ActivityUtils.sanitizeFilename( "Image_" +ActivityUtils.getLocalFormattedDateTime2(System.currentTimeMillis()) +"-"+(++count % 10)+ "." + fileExtension);


        uploadRequest.addFileToUpload(fileFullPath, "uploadedfiles[]", imageName, "image/jpeg");

        // The session token is sent as SecurityTokenURL when an SSO session exists and as
        // SessionURL otherwise.
        uploadRequest.addParameter(VolleyHttpClient.getSsoSession() == null ? "SessionURL" : "SecurityTokenURL", user.getSessionToken());
        uploadRequest.addParameter("URL", App.getApplication().getC8user().getUserPreferncesUrl());
        uploadRequest.addParameter("OutputJSON", "2");
        uploadRequest.addParameter("Module", "SiteAdmin");
        uploadRequest.addParameter("Operation", "MultiFilePublish");
        uploadRequest.addParameter("FormFileFieldName", "uploadedfiles[]");
        uploadRequest.addParameter("Prepend", "true");
        uploadRequest.addParameter("NewNodeTypes", "Image");
        uploadRequest.addParameter("NewNodeAttrId", "UserImages");
        uploadRequest.addParameter("uploadType", "html5");
        uploadRequest.addParameter("Name", "kuku");
        uploadRequest.addParameter("MakeDefault", defImage + "");


        uploadRequest.setNotificationConfig(android.R.drawable.ic_menu_upload, "Upload Notification", "upload in progress", "upload completed successfully", "upload error", false);

        uploadRequest.setNotificationClickIntent(null);
        // With zero retries, a failed upload is reported once (no reply: onCompleted with a negative
        // code) and is not resent.
        uploadRequest.setMaxRetries(0);

        try {

            mGoogleNow.setProgress(0);
            setProgressStatus(true);
            UploadService.startUpload(uploadRequest);

        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
        }

    }


    /**
     * Receives upload broadcasts between onStart and onStop. Progress is only logged. A negative
     * code or a Status other than "Successful" shows an error. Success shows a message and reloads
     * the list from the first page.
     */
    private final AbstractUploadServiceReceiver uploadReceiver =
            new AbstractUploadServiceReceiver() {

                @Override
                public void onProgress(String uploadId, int progress) {
                    Log.i("UploadServiceReceiver", "The progress of the upload with ID "
                            + uploadId + " is: " + progress);
                }

                @Override
                public void onError(String uploadId, Throwable exception) {
                    mGoogleNow.setVisibility(View.INVISIBLE);
                    Log.e("UploadServiceReceiver", "Error in upload with ID: " + uploadId + ". "
                            + exception.getLocalizedMessage(), exception);
                }

                @Override
                public void onCompleted(String uploadId, int serverResponseCode, String serverResponse) {
                    mGoogleNow.setVisibility(View.INVISIBLE);
                    Log.i("UploadServiceReceiver", "Upload with ID " + uploadId
                            + " has been completed with HTTP " + serverResponseCode
                            + ". Response from server: " + serverResponse);


                    // A negative code means there was no server reply, so the response text is
                    // shown as the error.
                    if (serverResponseCode < 0) {
                        App.getApplication().showError(serverResponse);
                        return;
                    }
                    try {

                        JSONObject jObject = new JSONObject(serverResponse);
                        String status_error = ActivityUtils.getResponseError(jObject);
                        String status = jObject.optString("Status");
                        // Status is compared without regard to case; the error detail comes from
                        // ActivityUtils.getResponseError.
                        if ((status == null) || !status.equalsIgnoreCase("Successful")) {

                            App.getApplication().showError(
                                    App.getApplication().getString(
                                            R.string.detail_fail_upload_picture
                                    ) + ":\n" + status_error);

                            return;
                        } else {
                            App.getApplication().showMsg(R.string.detail_upload_picture_ok);
                        }


                    } catch (Throwable t) {
                        Log.e("UploadServiceReceiver", "Failed upload", t);
                        return;
                    }
                    // Any exception from the refresh is caught and dropped so the broadcast
                    // callback ends normally.
                    try {

                        onRefreshScreen();
                    } catch (Throwable t) {

                    }


                }
            };


    /**
     * Starts tracking a batch of expected uploads: a positive count makes a fresh list, and zero
     * clears tracking and sets expectedCount to -1.
     */
    void resetSelectedGalleryImages(int numImages) {
        if (numImages > 0) {
            selectedGalleryImages = new ArrayList<IC8NodeImage>(numImages);
            expectedCount = numImages;
        } else {
            selectedGalleryImages = null;
            expectedCount = -1;
        }
    }

    /**
     * Adds an image to the current batch and lowers the expected count; outside a batch it does
     * nothing.
     */
    void addSelectedNodeImage(IC8NodeImage image) {
        if (selectedGalleryImages != null) {
            selectedGalleryImages.add(image);
            expectedCount--;
        }

    }

    /**
     * Returns quietly unless Status is "Successful"; a successful reply with no NODES object shows
     * the upload failure message.
     */
    void parseUploadResponse(JSONObject json) throws JSONException {
        String status = json.optString("Status").toString();
        if ((status == null) || !status.equalsIgnoreCase("Successful")) {
            return;
        }
        JSONObject node = json.optJSONObject("NODES");
        if (node == null) {
            App.getApplication().showError(R.string.detail_fail_upload_picture);
        }

    }

    /**
     * Draws drawableId as white text on a new w by h ARGB_8888 bitmap sized for the display
     * metrics.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, int w, int h) {

        Bitmap bm;
        {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;

            bm = Bitmap.createBitmap(getResources().getDisplayMetrics(), w, h, conf);

        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The text size is drawableId scaled by 96/72; for example 9 gives 12.
        paint.setTextSize((float) (drawableId * 96.0 / 72.0));

        Canvas canvas = new Canvas(bm);
        // Baseline at half the height plus half the number, in integer division; for example h=40
        // and 9 give 20+4=24.
        canvas.drawText("" + drawableId, 0, bm.getHeight() / 2 + drawableId / 2, paint);

        return new BitmapDrawable(getResources(), bm);
    }


    /**
     * Only logs the write-permission result; the pending launch is carried out in onResume
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "==========onRequestPermissionsResult. requestCode:" + requestCode);

        switch (requestCode) {
            case com.melritia.libuic8.util.ActivityUtils.REQUEST_WRITE_EXTERNL_STORAGE: {
                Log.d(TAG, "==========REQUEST_WRITE_EXTERNL_STORAGE. grantResults.length:" + grantResults.length);
                if (grantResults.length > 0) {
                    int writePermissionResult = grantResults[0];
                }
                break;
            }
        }
    }

    /**
     * The flag lives in App fragment data, so it outlasts this fragment instance; only the key's
     * presence counts.
     */
    protected void setLoadGallery(boolean value) {
        if (!value) {
            App.getApplication().clearFragmentDataEntry(KEY_LOAD_GALLERY_UPLOAD);
        } else {
            App.getApplication().addFragmentData(KEY_LOAD_GALLERY_UPLOAD, true);
        }
    }

    protected boolean getLoadGallery() {
        Object ret = App.getApplication().getFragmentData(KEY_LOAD_GALLERY_UPLOAD);
        return ret != null;
    }

    protected void setLoadCamera(boolean value) {
        if (!value) {
            App.getApplication().clearFragmentDataEntry(KEY_LOAD_CAMERA_UPLOAD);
        } else {
            App.getApplication().addFragmentData(KEY_LOAD_CAMERA_UPLOAD, true);
        }
    }

    protected boolean getLoadCamera() {
        Object ret = App.getApplication().getFragmentData(KEY_LOAD_CAMERA_UPLOAD);
        return ret != null;
    }

    /**
     * Builds one change on the user's preferences node that removes each image's URL from the
     * UserImages ref vector.
     */
    String getRemoveXml(ArrayList<IC8NodeImage> images) {
        C8ChangeNodeAttributeValueOp imageRM = new C8ChangeNodeAttributeValueOp("UserImages",
                "refvector", "Remove");
        for (IC8NodeImage im : images) {
            C8ChangeNodeAttributeValueOp.ValueEntry ve = new C8ChangeNodeAttributeValueOp.ValueEntry("ref",
                    im.getUrl());
            imageRM.addValueEntry(ve);
        }
        C8ChangeNode root = new C8ChangeNode(App.getApplication().getC8user().getUserPreferncesUrl());
        root.addNode(imageRM);
        return root.toXml();
    }

    /**
     * Builds one long-form change node per image, setting its UploadedByUser ref to the literal
     * value shown, and concatenates them with room reserved for about 100 characters per image.
     */
    String getRemoveXmlBodyC8_7_8(ArrayList<IC8NodeImage> images) {
        StringBuilder build = new StringBuilder(images.size() * 100);
        for (IC8NodeImage im : images) {
            String url = im.getUrl();
            C8ChangeNode root = new C8ChangeNode(url);
            C8ChangeNodeAttribute uploaded_by = new C8ChangeNodeAttribute("UploadedByUser",
                    "ref", "centric:");
            root.addNode(uploaded_by);
            build.append(root.toLongXml());
        }

        return build.toString();
    }

    /**
     * Rows always use checkboxes and show image details; the checkboxes are visible only in add or
     * delete mode, and tapping a row opens ImageSelectActivity.
     */
    void setupAdapter() {
        recyclerAdapter.setIsChecker(true);
        recyclerAdapter.setActivityKlass(ImageSelectActivity.class);
        recyclerAdapter.setCheckerVisible(isAdd || isDelete);
        recyclerAdapter.setShowImageDetails(true);
    }

}
