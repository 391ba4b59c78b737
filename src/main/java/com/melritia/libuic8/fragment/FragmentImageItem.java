/*
 * Shows a paged, checkable grid of image nodes loaded from the server, with a side list of system
 * folders that each open a nested instance of this same fragment. The user can pick up to
 * LIMIT_SELECTED images and hand them to the host activity. onCreate registers observers on three
 * fragment-scoped ViewModels (image search, folder search, tag query), and onCreateView reads the
 * arguments and builds the FilterQueryBuilder that every request reads. onCreateOptionsMenu then
 * starts the chain: a folder search whose result triggers the image search, or the image search
 * directly when there is no folder node, plus a tag query that caches tags for the filter dialog.
 * Filter changes come back through dataChangeListener, which rebuilds the query and reloads from
 * the first row.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.AttrMetaInfo;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.CImageTag;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.ISelectedNodes;
import com.melritia.libuic8.activity.IToolbarSecond;
import com.melritia.libuic8.activity.ImageSelectActivity;
import com.melritia.libuic8.activity.RecycleAdapterTabMenu;
import com.melritia.libuic8.register.NetworkRepositorySearchItemImages;
import com.melritia.libuic8.register.ViewModelFoldersSearch;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelImageItemSearch;
import com.melritia.libuic8.register.ViewModelQueryTags;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.UIParams;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentImageItem extends TabFragmentList implements IFeedback {
    private static final String TAG = "FragmentImageItem";
    public static final String KEY_XML = FragmentImageItem.class.getName() + ".xml";
    String xml = null;
    /**
     * Folder title mapped to the fragment class and bundle it opens, handed to
     * RecycleAdapterTabMenu; insertion order is list order, and a repeated folder name replaces
     * the earlier entry.
     */
    Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase;
    /**
     * Starts from the arguments in onCreateListView and is replaced by the folder-search response
     * in onSearchFoldersOk.
     */
    IC8Node[] systemFolders;
    String filterName;
    String filterValue;
    int curFilter = 0;

    RecyclerView recyclerViewList;
    RecycleAdapterTabMenu recycleAdapterList;

    FilterQueryBuilder queryBuilder;

    IC8NodeImage nodeImage;
    IC8Node systemNode;
    String subTitleType;
    IC8NodeImage[] selectedNodes;
    // Parameters to search (if used)
    VolleyHttpClient.Pair[] pairs;
    /**
     * Read from the arguments; used as the folder label, as the prefix for nested folder titles
     * and as the key under which tags are cached.
     */
    String title;
    boolean isChanged = true;
    ViewModelHttpResponse httpSearchImagesViewModel;
    ViewModelHttpResponse httpDocumentManagerTagsViewModel;
    ViewModelHttpResponse httpSearchFoldersViewModel;
    public static final String KEY_PARAMS = FragmentImageItem.class.getName() + ".params";
    public static final String KEY_SYSTEM_FOLDER_NODE = FragmentImageItem.class.getName() + ".system_folder_node";
    public static final String KEY_MENU_TYPE = FragmentImageItem.class.getName() + ".filter_menu_type";
    String menuType;
    /**
     * Passed to the grid adapter in onCreateView as the cap on checked images.
     */
    public static final int LIMIT_SELECTED = 10;
    SearchView searchViewField;
    Toolbar toolbarSecond;
    Menu menu;
    FragmentImageFilter fragmentFilter;
    TextView textViewFilters;
    /**
     * Handed to the filter dialog. On a change it updates the builder's tags before re-querying,
     * so the new search already carries the new filter; a cancel keeps the current results.
     */
    IDataChanged dataChangeListener = new IDataChanged() {
        @Override
        public void onDataChanged() {
            setupSelectedTas();
            onRefreshScreen();
        }

        @Override
        public void onDataChangeCancelled() {
        }
    };

    /**
     * Capacity 20 is only an initial size; the map grows if more folders arrive.
     */
    public FragmentImageItem() {
        mapFragmentBase = new LinkedHashMap<>(20);
    }

    /**
     * The nested fragment reads this title from its own arguments, so titles chain: with title
     * "Shirt" and key "Front" the child is titled "Shirt->Front".
     */
    void addMenuItem(String key, Class<? extends TabFragment> klass, Bundle bundle) {
        String t = getViewTitle(key);
        bundle.putString("com.melritia.libuic8.bundle.title", t);
        mapFragmentBase.put(key, new FragmentTabFragmentKlassBundle(bundle, klass));
    }

    /**
     * With no title of its own (null) the key is returned unchanged, e.g. "Front".
     */
    protected String getViewTitle(String extra) {
        return title != null ? title + "->" + extra : extra;
    }

    /**
     * Sets only the title resource id, not the title key, so title stays null here unless a caller
     * adds it to the arguments.
     */
    public static FragmentImageItem newInstance() {
        FragmentImageItem fragmentTab = new FragmentImageItem();

        Bundle args = new Bundle();
        args.putString("com.melritia.libuic8.bundle.title_id",
                App.getApplication().getString(R.string.svg_img_item));
        fragmentTab.setArguments(args);

        return fragmentTab;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, which calls this right after
     * inflating it.
     */
    void setupFilter() {
        if (menu == null) {
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.action_filter_image);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String name = FragmentImageItem.this.getResources().getResourceEntryName(R.id.action_filter_image);
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), name);
                openFilterSelection();
                return true;
            }
        });

    }


    /**
     * Dismisses any earlier dialog so only one is open. The cached tags for this title default to
     * an empty array, are copied into a list, and the dialog is shown on a back-stack transaction
     * so Back closes it.
     */
    void openFilterSelection() {
        if (fragmentFilter != null) {
            fragmentFilter.dismiss();
        }

        CImageTag[] tags = (CImageTag[]) App.getApplication().getFragmentData(
                FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS, title), new CImageTag[0]);

        ArrayList<CImageTag> tlist = new ArrayList<>(5);
        Collections.addAll(tlist, tags);

        fragmentFilter = FragmentImageFilter.newInstance(tlist, title, dataChangeListener);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(null);

        fragmentFilter.show(transaction, FragmentImageFilter.class.getName());
    }


    /**
     * Also reached from the second toolbar through its click listener; each selection is logged by
     * its resource entry name before dispatch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        String name = getResources().getResourceEntryName(id);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), name);

        if (id == R.id.action_svg_image_save) {
            Log.i(TAG, "Chosen save");
            onSaveSelectedImages();
            return true;
        }

        if (id == R.id.action_svg_image_cancel) {
            Log.i(TAG, "Chosen cancel");
            onCancel();
            return true;
        }
        if (id == R.id.action_svg_image_refresh) {
            onRefreshScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checked items are those with the favorite flag set. Nothing is sent when none are checked or
     * when the host does not implement ISelectedNodes.
     */
    void onSaveSelectedImages() {
        List<IC8NodeImage> favorites = recyclerAdapter.getNodeImageList();
        if (favorites == null) {
            return;
        }

        ArrayList<IC8NodeImage> sf = new ArrayList<>(10);
        for (IC8NodeImage i : favorites) {
            if (i.isFavorite()) {
                sf.add(i);
            }
        }

        if (sf.size() > 0) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ISelectedNodes) {
                ISelectedNodes iSelectedNodes = (ISelectedNodes) activity;
                iSelectedNodes.onSelectedNodes(sf);
            }
        }
    }

    /**
     * While OnClickSafeListener reports a blocked state it only shows a busy warning; otherwise it
     * leaves through the activity's back handling.
     */
    void onCancel() {
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App app = App.getApplication();
            app.showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, app.getC8user(), "Toast", null,
                    App.getApplication().getResources().getString(R.string.warning_busy));
            return;
        }
        getActivity().onBackPressed();
    }

    @Override
    void restoreFromBundle(Bundle savedInstanceState) {
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        super.restoreFromBundle(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Must be first
        setHasOptionsMenu(true);

        // The image under this key must be stored by the caller before the fragment starts; it is
        // later given to FilterQueryBuilder.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        // Observers are registered here with the fragment as lifecycle owner, so responses reach
        // it only while its lifecycle allows.
        setupSearchViewModel();
        setupSearchFoldersViewModel();
        setupQueryTagsViewModel();
    }

    /**
     * ViewModelProvider(this) scopes the ViewModel to this fragment. Success goes to
     * onSearchImagesOk; errors go to ActivityUtils.onRequestFailure with this fragment as the
     * feedback target.
     */
    void setupSearchViewModel() {
        httpSearchImagesViewModel = new ViewModelProvider(this).get(ViewModelImageItemSearch.class);
        final Observer<C8ResponseData> C8ResponseDataObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onSearchImagesOk(c8ResponseData);
            }
        };
        httpSearchImagesViewModel.getHttpLiveData().observe(this, C8ResponseDataObserver);

        final Observer<C8ResponseData> C8ResponseDataErrorObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                Log.e(TAG, "!!!!!!!!!Error Search Images failed");
                ActivityUtils.onRequestFailure(FragmentImageItem.this, c8ResponseData, null);
            }
        };
        httpSearchImagesViewModel.getHttpLiveDataError().observe(this, C8ResponseDataErrorObserver);
    }

    @SuppressWarnings("deprecation")
    protected void onSearchImagesOk(C8ResponseData c8ResponseData) {
        Log.d(TAG, "Search success");
        isChanged = false;

        C8Response response = c8ResponseData.c8Response;
        try {
            Map<String, IC8NodeImage> imagesMap = parseItems(response);
            // Null means a failed response or no NODES object, so the empty-result message is
            // shown instead of rows.
            if (imagesMap == null) {
                App app = App.getApplication();
                showResponseError(app.getString(R.string.svg_img_empty));
                return;
            }
            Iterator<String> it = imagesMap.keySet().iterator();
            // The list follows the map's insertion order, which is server order; a URL seen twice
            // keeps its first position but holds the later node.
            feedsList = new ArrayList<>();
            while (it.hasNext()) {
                String key = it.next();
                IC8NodeImage n = imagesMap.get(key);
                feedsList.add(n);
            }

            recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
            showCurrentRow();
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!Error processing ImageItem search", t);
            showResponseError(App.getApplication().getString(
                    com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN));
        } finally {
            setProgressStatus(false);
        }
    }

    /**
     * Same pattern as the image search: success goes to onSearchFoldersOk, errors to
     * ActivityUtils.onRequestFailure with this fragment.
     */
    void setupSearchFoldersViewModel() {
        httpSearchFoldersViewModel = new ViewModelProvider(this).get(ViewModelFoldersSearch.class);
        final Observer<C8ResponseData> C8ResponseDataObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onSearchFoldersOk(c8ResponseData);
            }
        };
        httpSearchFoldersViewModel.getHttpLiveData().observe(this, C8ResponseDataObserver);

        final Observer<C8ResponseData> C8ResponseDataErrorObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                Log.e(TAG, "!!!!!!!!!Error Search folders failed");
                ActivityUtils.onRequestFailure(FragmentImageItem.this, c8ResponseData, null);
            }
        };
        httpSearchFoldersViewModel.getHttpLiveDataError().observe(this, C8ResponseDataErrorObserver);
    }

    @SuppressWarnings("deprecation")
    protected void onSearchFoldersOk(C8ResponseData c8ResponseData) {
        Log.d(TAG, "Search folders success");
        setProgressStatus(false);

        C8Response response = c8ResponseData.c8Response;
        try {
            systemFolders = parseItemsFolders(response);
            fillFolders();
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!Error failed to process system folders response", t);
        } finally {
            setProgressStatus(false);
        }
        // Now search for data
        onRefreshScreen();
    }

    /**
     * Unlike the other two error observers, this one casts the host activity to IFeedback and
     * reports through it.
     */
    void setupQueryTagsViewModel() {
        httpDocumentManagerTagsViewModel = new ViewModelProvider(this).get(ViewModelQueryTags.class);
        final Observer<C8ResponseData> C8ResponseDataObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onQueryTagsOk(c8ResponseData);
            }
        };
        httpDocumentManagerTagsViewModel.getHttpLiveData().observe(this, C8ResponseDataObserver);

        final Observer<C8ResponseData> C8ResponseDataErrorObserver = new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                Log.e(TAG, "!!!!!!!!!Error Query Tags failed");
                IFeedback activity = (IFeedback) FragmentImageItem.this.getActivity();
                ActivityUtils.onRequestFailure(activity, c8ResponseData, null);
            }
        };
        httpDocumentManagerTagsViewModel.getHttpLiveDataError().observe(this, C8ResponseDataErrorObserver);
    }

    @SuppressWarnings("deprecation")
    protected void onQueryTagsOk(C8ResponseData c8ResponseData) {
        Log.d(TAG, "Search success");
        boolean is864up = C8Util.c864OrLater();

        C8Response response = c8ResponseData.c8Response;
        try {

            JSONObject jsonObject = response.getJsonObject();

            if (jsonObject == null || !response.isSuccessed()) {
                String errorStr;
                if (response.getErrorString() != null) {
                    errorStr = response.getErrorString();
                } else {
                    int errorCode = com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN;
                    errorStr = App.getApplication().getString(errorCode);
                }

                Toast.makeText(App.getApplication(), errorStr, Toast.LENGTH_LONG).show();
                Log.e(TAG, errorStr);
                return;
            }

            CImageTag[] tags;
            JSONObject jsonObjectValues = jsonObject.optJSONObject("VALUES");
            if (jsonObjectValues == null) {
                tags = new CImageTag[0];
            } else {
                JSONArray resultArr = jsonObjectValues.optJSONArray("Value");


                int len2 = 0;
                if (resultArr != null) {
                    JSONArray resultArrSorted = new JSONArray();
                    List<JSONObject> jsonValues = new ArrayList<>();
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject obj = resultArr.getJSONObject(i);
                        String type = obj.getString("Type");
                        obj.optJSONObject("Value");
                        boolean notBlank = true;
                        // When C8Util.c864OrLater() is true, entries whose Type is empty are
                        // dropped; otherwise every entry is kept.
                        if (is864up && "".equals(type)) {
                            notBlank = false;
                        }
                        if (notBlank) {
                            jsonValues.add(obj);
                        }
                    }
                    // Ascending by the string in "Value", e.g. "Red","Blue" sorts to "Blue","Red".
                    // A non-string or missing Value is logged and compared as an empty string, so
                    // it sorts first.
                    Collections.sort(jsonValues, new Comparator<JSONObject>() {
                        private static final String KEY_NAME = "Value";

                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            String valA = new String();
                            String valB = new String();

                            try {
                                valA = (String) a.get(KEY_NAME);
                            } catch (Throwable t) {
                                Log.e(TAG, "!!!!!!!!!!!!Error Collections.sort", t);
                            }
                            try {
                                valB = (String) b.get(KEY_NAME);
                            } catch (Throwable t) {
                                Log.e(TAG, "!!!!!!!!!!!!Error Collections.sort", t);
                            }
                            return valA.compareTo(valB);
                        }
                    });
                    int count = jsonValues.size();
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = jsonValues.get(i);
                        resultArrSorted.put(obj);
                    }
                    len2 = resultArrSorted.length();
                    Log.i(TAG, len2 + " tags found");
                    tags = new CImageTag[len2];
                    for (int i = 0; i < len2; i++) {
                        JSONObject obj = resultArrSorted.getJSONObject(i);
                        tags[i] = new CImageTag(obj);
                    }
                } else {
                    tags = new CImageTag[0];
                }
            }
            // The cache is replaced on every successful response, including with an empty array.
            App.getApplication().addFragmentData(FragmentImageFilter.getImageTagKey(title), tags);
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!Error failed to process images", t);
        } finally {
            setProgressStatus(false);
        }

    }

    // Send query to get tags
    void queryTags() {
        // Cleared in the finally block of onQueryTagsOk when the response arrives.
        setProgressStatus(true);
        NetworkRepositorySearchItemImages repo = new NetworkRepositorySearchItemImages();
        repo.setC8ResponseLiveData(httpDocumentManagerTagsViewModel);

        // Every part of the request comes from queryBuilder, so this must run after onCreateView
        // has created it.
        String[] limitPath = queryBuilder.getTagRequestLimitPath();
        String attributeName = queryBuilder.getTagQueryValueAttr();
        String nodeName = queryBuilder.getTagQueryValueNode();
        String queryValue = queryBuilder.getTagQueryValuePath();
        String query = queryBuilder.getTagRequestXml();
        Boolean extFileInfo = queryBuilder.getTagRequestExtFileInfo();
        repo.onQueryImageTags(TAG_REQUEST, limitPath, attributeName, nodeName, queryValue, extFileInfo, query);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = layoutInflater.inflate(R.layout.fragment_image_item, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Setup by caller
            pairs = (VolleyHttpClient.Pair[]) bundle.getSerializable(KEY_PARAMS);
            title = bundle.getString("com.melritia.libuic8.bundle.title");
            subTitleType = bundle.getString("com.melritia.libuic8.bundle.sub.title");
            systemNode = (IC8Node) bundle.getSerializable(KEY_SYSTEM_FOLDER_NODE);
            menuType = bundle.getString(KEY_MENU_TYPE);
        }
        // Limit # items displayed in the grid
        threshold = ActivityUtils.getThreshold();

        restoreFromBundle(savedInstanceState);

        setupGrid(v);
        // The adapter settings are applied only after setupGrid; checked rows are limited to
        // LIMIT_SELECTED.
        recyclerAdapter.setActivityKlass(ImageSelectActivity.class);
        recyclerAdapter.setIsChecker(true);
        recyclerAdapter.setLimitSelected(LIMIT_SELECTED);
        String prefix = ActivityUtils.getNonEmptyName(title);
        ((TextView) v.findViewById(R.id.folder_title)).setText(prefix);

        Button clear_all = (Button) v.findViewById(R.id.clear_all);
        clear_all.setVisibility(View.VISIBLE);
        // Clears the filters, refreshes the filter label from the builder and reloads from the
        // first row.
        clear_all.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                queryBuilder.clearFilters();
                setupSelectedTas();
                onRefreshScreen();
                setProgressStatus(true);
            }
        }));

        // The second toolbar exists only when the host implements IToolbarSecond; its items go
        // through OnClickSafeListener into the same onOptionsItemSelected as the main menu.
        if (getActivity() instanceof IToolbarSecond) {
            IToolbarSecond iToolbarSecond = (IToolbarSecond) getActivity();
            toolbarSecond = iToolbarSecond.getToolbarSecond();
        } else {
            toolbarSecond = null;
        }
        if (toolbarSecond != null) {
            toolbarSecond.setVisibility(View.VISIBLE);
            toolbarSecond.inflateMenu(R.menu.menu_svg_image_item_second);
            final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
            clickSafeListener.setRunnable(new Runnable() {
                @Override
                public void run() {
                    MenuItem menuItem = clickSafeListener.getMenuItem();
                    FragmentImageItem.this.onOptionsItemSelected(menuItem);
                }
            });
            toolbarSecond.setOnMenuItemClickListener(clickSafeListener);
        }


        onMyViewCreated(v, savedInstanceState);

        setHasOptionsMenu(true);


        // menuType must name an IMAGE_SOURCE constant, or valueOf throws IllegalArgumentException.
        // Without it the source is IMAGE_SOURCE_ITEM; folder entries built in fillFolders pass
        // IMAGE_SOURCE_SYSTEM_FOLDERS.
        FilterQueryBuilder.IMAGE_SOURCE source = menuType != null ? FilterQueryBuilder.IMAGE_SOURCE.valueOf(menuType)
                : FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_ITEM;

        queryBuilder = new FilterQueryBuilder(nodeImage, systemNode, source,
                title, subTitleType, true);

        // Sets up the folder list and preloads systemFolders from the arguments.
        onCreateListView(v);

        textViewFilters = (TextView) v.findViewById(R.id.filter_value);
        textViewFilters.setVisibility(View.VISIBLE);
        // Shows the filters already held by the new builder.
        setFiltersField();

        return v;
    }


    void setFiltersField() {
        String filterValues = queryBuilder.getFiltersString();
        textViewFilters.setText(filterValues);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_svg_image_item, menu);
        LocalizedData loc = LocalizedData.getInstance();
        C8Util.updateMenuTitles(menu, R.id.action_filter_image, loc.getEmptyModuleValue("Filter"));
        C8Util.updateMenuTitles(menu, R.id.action_svg_image_save, loc.getEmptyModuleValue("BUTTON_SAVE"));
        C8Util.updateMenuTitles(menu, R.id.action_search, loc.getEmptyModuleValue("Search"));
        C8Util.updateMenuTitles(menu, R.id.action_svg_image_cancel, loc.getEmptyModuleValue("Cancel"));
        C8Util.updateMenuTitles(menu, R.id.action_svg_image_refresh, loc.getEmptyModuleValue("Refresh"));

        setupFilter();
        findSystemFolders();
        queryTags();


    }

    @Override
    public void onTabChanged(int index) {
    }


    @SuppressWarnings("deprecation")
    void queryItems(int... direction) {
        if (loading) {
            return;
        }
        int from, to;
        if (direction != null && direction.length > 0) {
            if (direction[0] > 0) {
                from = recyclerAdapter.getNextStart();
                to = recyclerAdapter.getNextEnd();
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
            if (search_line >= 1) {
                from = search_line;
                search_line = -1;
            } else {
                from = 1;
            }
            to = getEndRecord(from);
        }
        VolleyHttpClient.Pair pair1 = new VolleyHttpClient.Pair("Qry.Limit.Begin", "" + from);
        VolleyHttpClient.Pair pair2 = new VolleyHttpClient.Pair("Qry.Limit.End", "" + to);
        VolleyHttpClient.Pair pair3 = new VolleyHttpClient.Pair("Fmt.Complete", "Ref");

        // Order is Fmt.Complete, then the two limits, then any caller pairs; two caller pairs give
        // an array of 5.
        VolleyHttpClient.Pair[] pairs2 = new VolleyHttpClient.Pair[(pairs != null ? pairs.length : 0) + 3];
        pairs2[0] = pair3;
        pairs2[1] = pair1;
        pairs2[2] = pair2;
        // Add parameters
        int index = 3;
        if (pairs != null) {
            for (int i = 0; i < pairs.length; i++) {
                pairs2[index++] = pairs[i];
            }
        }

        NetworkRepositorySearchItemImages repo = new NetworkRepositorySearchItemImages();
        repo.setC8ResponseLiveData(httpSearchImagesViewModel);
        Log.d(TAG, "FROM:" + from + " TO:" + to);
        // parseItems reads this back to number the returned rows.
        repo.setUserData(new UIParams(from, to));
        String xml = queryBuilder.getQueryXML();
        String[] path = queryBuilder.getLimitPath();
        setProgressStatus(true);
        repo.searchNodeByUrl(TAG_REQUEST, path, xml, null, null, pairs2);
    }

    /**
     * Returns image nodes keyed by URL in server order, or null on a failed response or a missing
     * NODES object. It also updates the parent's hasMoreResults and totalCount; totalCount is
     * Integer.MAX_VALUE when the server omits it.
     */
    Map<String, IC8NodeImage> parseItems(C8Response response) throws JSONException {
        JSONObject jsonObject = response.getJsonObject();
        if (jsonObject == null || !response.isSuccessed()) {
            String errorStr;
            if (response.getErrorString() != null) {
                errorStr = response.getErrorString();
            } else {
                int errorCode = com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN;
                errorStr = App.getApplication().getString(errorCode);
            }

            Toast.makeText(App.getApplication(), errorStr, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorStr);
            return null;
        }

        hasMoreResults = jsonObject.optBoolean("HasMoreResults");
        totalCount = jsonObject.optInt("TotalCount", Integer.MAX_VALUE);
        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);

        JSONObject nodesObj = jsonObject.optJSONObject("NODES");
        if (nodesObj == null) {
            String x = jsonObject.optString("NODES");
            // startRecord comes from the parent list fragment.
            String message = App.getApplication().getString(R.string.nav_error_no_records_found, startRecord);
            if (x != null && !x.isEmpty()) {
                x = App.getApplication().getString(R.string.nav_error_failed_get_nodes, x);
                Log.e(TAG, x);
            } else {
                Log.e(TAG, message);
            }
            return null;
        }

        JSONArray resultArr = nodesObj.getJSONArray("ResultNode");

        // Attribute metadata is taken for type "Image", or for "FileSystemFile" when there is none
        // for "Image".
        Map<String, AttrMetaInfo> imageInfo = AttrMetaInfo.getMetaInfoForType("Image", resultArr);
        if (imageInfo == null) {
            imageInfo = AttrMetaInfo.getMetaInfoForType("FileSystemFile", resultArr);
        }

        int count = 0;
        int size = resultArr.length();
        Map<String, IC8NodeImage> nodes = new LinkedHashMap<>(size);
        UIParams uiParams = (UIParams) response.getUserData();
        int start = uiParams.from;

        for (int i = 0; i < size; i++) {
            JSONObject obj = resultArr.getJSONObject(i);
            // Exclude folders
            String nodeType = obj.optString("$Type");
            IC8NodeImage node;
            // Only Image and FileSystemFile entries become rows; other types, such as folders, are
            // skipped and not counted in positions.
            switch (nodeType) {
                case "Image":
                case "FileSystemFile":
                    node = AttrMetaInfo.buildFullIC8NodeImage(
                            new C8NodeImage(obj), imageInfo, obj);
                    // Positions run from the request's first row: with from 21 the images get 21,
                    // 22, 23 and so on.
                    node.setPos(start + count++);
                    nodes.put(node.getUrl(), node);
                    // In case this is last record
                    if (i == size - 1 &&
                            (totalCount == Integer.MAX_VALUE || totalCount < start + count - 1)) {
                        // Example: from 21 with 5 images and the last entry an image gives 25.
                        // That value replaces a missing TotalCount (MAX_VALUE) or a smaller one; a
                        // reported 30 stays. If the last entry is not an image, no adjustment is
                        // made.
                        totalCount = start + count - 1;
                    }
                    break;
                default:
                    break;
            }
        }

        return nodes;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Fragment paused");
    }

    @Override
    public void onRefreshScreen() {
        queryItems();
    }

    @Override
    void onSwipeRefreshTriggered() {
        onRefreshScreen();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    void queryData(int... direction) {
        queryItems(direction);
    }

    /**
     * Uses the fragment's current view as the Snackbar anchor.
     */
    void showMessage(int messageID) {
        View view = getView();
        Snackbar.make(view, messageID, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Without a folder node the image search starts at once; otherwise it waits until
     * onSearchFoldersOk has handled the folder response.
     */
    void findSystemFolders() {
        if (systemNode == null) {
            Log.d(TAG, "No folders under that item");
            onRefreshScreen();
            return;
        }
        setProgressStatus(true);
        NetworkRepositorySearchItemImages repo = new NetworkRepositorySearchItemImages();
        repo.setC8ResponseLiveData(httpSearchFoldersViewModel);
        repo.findSystemFolders(systemNode, TAG_REQUEST);
    }

    /**
     * Each folder becomes a list entry opening a new FragmentImageItem for that folder node, with
     * extra search pairs for unmanaged file-system files that include subdirectories. The adapter
     * is rebuilt on each call, and entries keep accumulating in mapFragmentBase, keyed by folder
     * name.
     */
    void fillFolders() {
        if (systemFolders != null) {

            for (IC8Node node : systemFolders) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_MENU_TYPE, FilterQueryBuilder.IMAGE_SOURCE.IMAGE_SOURCE_SYSTEM_FOLDERS.name());
                bundle.putSerializable(KEY_SYSTEM_FOLDER_NODE, node);
                // Add parameters to search if any
                VolleyHttpClient.Pair p1 = new VolleyHttpClient.Pair("Prv.URL", "centric://_CS_FileSystemUnmanaged");
                VolleyHttpClient.Pair p2 = new VolleyHttpClient.Pair("X-FileVaultUnmanaged.CheckSubdirs", "true");
                VolleyHttpClient.Pair pairs[] = new VolleyHttpClient.Pair[]{p1, p2};
                bundle.putSerializable(KEY_PARAMS, pairs);
                addMenuItem(node.getName(), FragmentImageItem.class, bundle);
            }
            recycleAdapterList = new RecycleAdapterTabMenu(getActivityInterface(), mapFragmentBase);
            recycleAdapterList.setClearBackStack(false);
            recyclerViewList.setAdapter(recycleAdapterList);
            recyclerViewList.setItemAnimator(new DefaultItemAnimator());
        }

    }

    /**
     * Throws ClassCastException when the host activity does not implement IStyleDetail.
     */
    public IStyleDetail getActivityInterface() {
        return (IStyleDetail) getActivity();
    }

    /**
     * Error handling matches parseItems, but hasMoreResults and totalCount here are locals that
     * are only logged. Every ResultNode is turned into a node by NodeFactory with no type
     * filtering, so the array length equals the result count.
     */
    IC8Node[] parseItemsFolders(C8Response response) throws JSONException {
        JSONObject jsonObject = response.getJsonObject();
        if (jsonObject == null || !response.isSuccessed()) {
            String errorStr;
            if (response.getErrorString() != null) {
                errorStr = response.getErrorString();
            } else {
                int errorCode = com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN;
                errorStr = App.getApplication().getString(errorCode);
            }

            Toast.makeText(App.getApplication(), errorStr, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorStr);
            return null;
        }
        boolean hasMoreResults = jsonObject.optBoolean("HasMoreResults");
        int totalCount = jsonObject.optInt("TotalCount", Integer.MAX_VALUE);
        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);
        int searchStartRec = 0;
        JSONObject nodesObj = jsonObject.optJSONObject("NODES");
        if (nodesObj == null) {
            String x = jsonObject.optString("NODES");
            String message = App.getApplication().getString(R.string.nav_error_no_records_found, searchStartRec);
            if (x != null && !x.isEmpty()) {
                x = App.getApplication().getString(R.string.nav_error_failed_get_nodes, x);
                Log.e(TAG, x);
            } else {
                Log.e(TAG, message);
            }
            return null;
        }

        JSONArray resultArr = nodesObj.getJSONArray("ResultNode");

        int count = 0;
        int size = resultArr.length();
        IC8Node[] nodes = new IC8Node[size];

        for (int i = 0; i < size; i++) {
            JSONObject obj = resultArr.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(obj);
            nodes[count++] = node;
        }
        return nodes;
    }

    /**
     * Sets a vertical list layout. It reads the arguments without a null check, so the fragment is
     * expected to be created with arguments.
     */
    public void onCreateListView(View v) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList = (RecyclerView) v.findViewById(R.id.recycler_view_list);
        recyclerViewList.setLayoutManager(mLayoutManager);
        Bundle bundle = getArguments();
        systemFolders = (IC8Node[]) bundle.getSerializable(FragmentSelectImageMenu.KEY_SYSTEM_FOLDERS);

    }

    /**
     * Writes into the parent's searchText view rather than showing a toast.
     */
    void showResponseError(String errMsg) {
        searchText.setText(errMsg);
    }

    /**
     * The builder's tags are refreshed before the label so the label shows the updated filters.
     */
    void setupSelectedTas() {
        queryBuilder.updateTags();
        setFiltersField();
    }

}
