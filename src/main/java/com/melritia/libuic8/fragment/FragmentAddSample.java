/*
 * Builds a form for creating a Sample under an image node taken from App fragment data, and loads
 * its supporting data through a chain of six server requests. Each request has its own view model:
 * the success observer processes the reply and then starts the next request, and every error
 * observer goes to onRequestFail. The active-supplier map filled in the third step is needed by
 * the last step, which builds the supplier menu, so the chain order matters. Toolbar items and
 * supplier popup items both go through onOptionsItemSelected. The set action sends one change XML
 * that creates the sample, fills it from the form rows and appends it to the chosen product
 * source.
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
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterFormAtrrs;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.ViewModelColorSizesAtts;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelProductColors;
import com.melritia.libuic8.register.ViewModelProductSizes;
import com.melritia.libuic8.register.ViewModelProductSourcesSupplier;
import com.melritia.libuic8.register.ViewModelQueyPoductSouce;
import com.melritia.libuic8.register.ViewModelSiteLib;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.NameUrl;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for adding a sample.
 */
public class FragmentAddSample extends FragmentBase {
    private static final String TAG = "FragmentAddSample";

    Menu menu;
    /**
     * Supplier choices for the popup, one per product source. It stays null until the last request
     * of the chain succeeds, and isTheFirstTime reads that null.
     */
    ArrayList<ActivityUtils.MenuEntryData> menuEntries;

    /**
     * Node the sample is created for. Its url is the root of every path query in the chain, so it
     * must be in fragment data before onCreate runs.
     */
    IC8NodeImage nodeImage;

    /**
     * Each of these view models holds the success and error live data of one request. A
     * NetworkRepository posts to them, and the observers registered in onCreate react.
     */
    ViewModelHttpResponse httpQueryProductSourceResponseViewModel; ///< product source
    ViewModelHttpResponse httpColorSizesAttrsResponseViewModel; ///< color size attributes
    ViewModelHttpResponse httpSiteLibResponseViewModel; ///< site library
    ViewModelHttpResponse httpProductColorsResponseViewModel; ///< product colors
    ViewModelHttpResponse httpProductSizesResponseViewModel; ///< product sizes
    ViewModelHttpResponse httpProductSourcesSupplierResponseViewModel; ///< product sources

    /**
     * Holds one form row per entry of listTobe, in the same order; onSetSample reads the row
     * values back by that index.
     */
    RecycleAdapterFormAtrrs recycleAdapterFormAtrrs;
    RecyclerView recyclerView;
    TextSwitcher textSwitcher;

    public static FragmentAddSample newInstance()
    {
        return new FragmentAddSample();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the setup calls so that the image is available when the first request is
        // built.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        // Observers are registered here with the fragment as lifecycle owner. They are added once
        // per fragment instance, not again each time the view is recreated.
        setupQueryProductSource();
        setupColorSizesAttrs();
        setupSiteLib();
        setupProductColors();
        setupProductSizes();
        setupProductSourcesSupplier();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tag sent with every request this fragment makes.
        TAG_REQUEST = getClass().getName();

        View ret = inflater.inflate(R.layout.sample_add, container, false);

        textSwitcher = (TextSwitcher) ret.findViewById(R.id.switcher);

        // The switcher asks the factory for its two child views, so both use the shared header
        // style.
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return ActivityUtils.getTextViewHeader(getActivity());
            }
        });

        textSwitcher.setInAnimation(getContext(), android.R.anim.slide_in_left);
        textSwitcher.setOutAnimation(getContext(), android.R.anim.slide_out_right);

        String text = App.getApplication().getString(R.string.action_set_new_sample);
        textSwitcher.setText(text);

        // Read again because the view can be rebuilt after onCreate.
        nodeImage = (IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        viewSupplier = ret.findViewById(R.id.item_supplier);

        // make the star visible, so user can know this entry is mandatory
        View view = viewSupplier.findViewById(R.id.star);
        view.setVisibility(View.VISIBLE);
        // set name to supplier
        TextView textView = (TextView)viewSupplier.findViewById(R.id.label);
        textView.setText(C8WebService.getInstance().getLocalizedName("Supplier"));

        final TextView textViewSupplier= (TextView)ret.findViewById(R.id.string);

        // Opens the supplier popup built from menuEntries, anchored on the supplier value field.
        final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
        clickSafeListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                IconizedMenu popup = ActivityUtils.setupPopupMenu(
                        getActivity(), textViewSupplier, menuEntries);

                OnClickSafeListener listener = new OnClickSafeListener();
                // Popup item clicks reuse the options dispatch, where a supplier is matched to the
                // clicked item by its position.
                listener.setRunnable(new Runnable() {
                    @Override
                    public void run() {
                        MenuItem item = listener.getMenuItem();
                        FragmentAddSample.this.onOptionsItemSelected(item);
                    }
                });

                popup.setOnMenuItemClickListener(listener);

                popup.show();
            }
        });

        textViewSupplier.setOnClickListener(clickSafeListener);

        // This entry and the attributes list below must be stored in fragment data before the view
        // is created; both are dereferenced without a null check.
        IC8Node node = (IC8Node)App.getApplication()
                .getFragmentData("com.melritia.preferences.libuic8.sample.form.definition");

        // The values of ConfigurableAttributes decide which attribute nodes become form rows.
        C8ChangeNodeAttribute attr = node.getChangeAttributes().get("ConfigurableAttributes");

        String[] strings = attr.getValues();

        ArrayList<IC8Node> listAttributes = (ArrayList<IC8Node>) App.getApplication().
                getFragmentData("com.melritia.preferences.libuic8.sample.attributes.info.list");
        // keep only the attributes named by the configurable attributes
        listTobe = new ArrayList<>(strings.length);

        // The match is a substring test, not an equality test. For example, an attribute named
        // "Color" is kept when a configured string is "ProductColor". Rows keep the order of
        // listAttributes, not the order of the configured strings.
        for(IC8Node _node: listAttributes) {
            String name = _node.getName();
            for(String str: strings) {
                if(str.contains(name)) {
                    listTobe.add(_node);
                    break;
                }
            }
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (RecyclerView) ret.findViewById(R.id.recycler_view); // for set form inputs
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the same list instance that onSetSample iterates, which keeps row index
        // i aligned with listTobe.get(i).
        recycleAdapterFormAtrrs = new RecycleAdapterFormAtrrs(getActivity(), listTobe);

        recyclerView.setAdapter(recycleAdapterFormAtrrs);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recycleAdapterFormAtrrs.notifyDataSetChanged();

        // Passes the inflated view to the base class, which finishes its view setup.
        onMyViewCreated(ret, savedInstanceState);

        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sample_add, menu);

        this.menu = menu;

        // The set action is hidden unless ActivityUtils allows sample creation, so onSetSample can
        // only be reached when that check passes.
        boolean visible = ActivityUtils.canCreateSample();
        this.menu.findItem(R.id.action_set).setVisible(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        String screen = FragmentAddSample.class.getSimpleName();
        C8User user = App.getApplication().getC8user();

        // Every selection is logged under the item's resource entry name before it is dispatched,
        // including supplier picks from the popup.
        String buttonName = getResources().getResourceEntryName(id);

        FirebaseAnalyticsUtils.logButton(screen, user, buttonName);

        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        }

        if (id == R.id.action_set) {
            onSetSample();
            return true;
        }

        // Supplier entry i is chosen when the item id equals TEMPLATE_ACTIONS[i]. Entries past the
        // length of that array cannot be picked this way.
        for (int i = 0; menuEntries != null && i < menuEntries.size(); i++) {
            if (i < Constants.TEMPLATE_ACTIONS.length && Constants.TEMPLATE_ACTIONS[i] == id) {
                selectSupplier(menuEntries.get(i));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The chain starts only while no supplier data exists. Returning from another screen
        // therefore does not reload, unless the earlier load left both fields null.
        if(isTheFirstTime()) {
            onRefresh();
        }
    }

    /**
     * check if is true for the first time to call onRefresh
     * @return true if first
     */
    boolean isTheFirstTime()
    {
        // mapNameUrlSuppliers is set in the third step and menuEntries in the last one. If the
        // site-library reply has no URLS entry, both stay null and the next resume reloads.
        return menuEntries == null && mapNameUrlSuppliers==null;
    }

    void setupQueryProductSource()
    {
        // The provider is scoped to this fragment, so the same view model instance is returned
        // across configuration changes.
        httpQueryProductSourceResponseViewModel = new ViewModelProvider(this).get(ViewModelQueyPoductSouce.class);
        httpQueryProductSourceResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                // This success observer starts the next request even when processDepPath reported
                // an error. The chain goes product source, colour/size attributes, site library,
                // product colours, product sizes, then the product sources' suppliers. Only
                // onRequestFail stops it.
                onQueryProductSourceOK(c8Response.c8Response);

                onColorSizesAttrs();
            }
        });
        httpQueryProductSourceResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * Any exception from parsing is caught here. The observer that called this still goes on to
     * the next request.
     */
    void onQueryProductSourceOK(C8Response c8Response) {
        setProgressStatus(false);
        Log.d(TAG, "onQueryProductSourceOK success");

        try {
            processDepPath(c8Response);
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
    }

    /**
     * Shows the server error, or a generic one, as a toast when the reply failed or has no JSON.
     * It returns quietly when the reply has no NODES object.
     */
    protected void processDepPath(C8Response c8Response) throws JSONException {
        final JSONObject jsonObject = c8Response.getJsonObject();
        if(jsonObject==null || !c8Response.isSuccessed()) {
            String errorString;

            if(c8Response.getErrorString()!=null) {
                errorString = c8Response.getErrorString();
            } else {
                errorString = App.getApplication()
                        .getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }

            Toast.makeText(App.getApplication(), errorString, Toast.LENGTH_LONG).show();

            Log.e(TAG, errorString);
            return;
        }

        JSONObject object = jsonObject.optJSONObject("NODES");
        if(object==null) {
            return;
        }

        // Builds nodes from NODES and passes them with nodeImage to ActivityUtils. The results of
        // this request and the next one end up on the node this fragment holds.
        Map<String, IC8Node> map = ActivityUtils.setupParentChild(object);

        ActivityUtils.attachChildsToParentByRef(nodeImage, map);
    }

    void setupColorSizesAttrs()
    {
        httpColorSizesAttrsResponseViewModel = new ViewModelProvider(this).get(ViewModelColorSizesAtts.class);
        httpColorSizesAttrsResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onColorSizesAttsOK(c8Response.c8Response);

                onSiteLib();
            }
        });
        httpColorSizesAttrsResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * Uses the same processing as the product-source reply, because both requests ask for paths
     * under nodeImage.
     */
    void onColorSizesAttsOK(C8Response c8Response) {
        setProgressStatus(false);
        Log.d(TAG, "onColorSizesAttsOK success");

        try {
            processDepPath(c8Response);
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
    }

    void setupSiteLib()
    {
        httpSiteLibResponseViewModel = new ViewModelProvider(this).get(ViewModelSiteLib.class);
        httpSiteLibResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onSiteLibOK(c8Response.c8Response);

                onProductColors();
            }
        });
        httpSiteLibResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * On failure mapNameUrlSuppliers becomes null. Supplier entries then cannot pass the filter in
     * processSuppliers, and the menu is empty.
     */
    void onSiteLibOK(C8Response c8Response) {
        setProgressStatus(false);
        Log.d(TAG, "onSiteLibOK success");

        try {
            mapNameUrlSuppliers = processUrlNames(c8Response);
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
    }

    /**
     * Returns null after a toast when the reply failed, and null without a message when URLS is
     * missing. Callers store that null as is.
     */
    Map<String, NameUrl> processUrlNames(C8Response c8Response) throws JSONException {
        final JSONObject jsonObject = c8Response.getJsonObject();
        if(jsonObject==null || !c8Response.isSuccessed()) {
            String errorString;

            if(c8Response.getErrorString()!=null) {
                errorString = c8Response.getErrorString();
            } else {
                errorString = App.getApplication()
                        .getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }

            Toast.makeText(App.getApplication(), errorString, Toast.LENGTH_LONG).show();

            Log.e(TAG, errorString);
            return null;
        }

        JSONObject object = jsonObject.optJSONObject("URLS");
        if(object==null) {
            return null;
        }

        return  buildNameUrls(object);
    }

    /**
     * Returns null when URLS holds no URL array. An empty array gives an empty map, which is not
     * null.
     */
    Map<String, NameUrl> buildNameUrls(JSONObject object) throws JSONException
    {
        JSONArray array = object.optJSONArray("URL");
        if(array==null) {
            return null;
        }

        int count = array.length();
        Map<String, NameUrl> ret = new LinkedHashMap<>(count);

        JSONObject jsonObject;
        for(int i=0; i<count; i++) {
            jsonObject = array.getJSONObject(i);
            NameUrl entity = new NameUrl(jsonObject);

            // Keyed by url, so a repeated url keeps the later entry at the position of the first.
            // Iteration order is the server's order, which the query asks to be by name.
            ret.put(entity.url, entity);
        }

        return ret;
    }

    void setupProductColors()
    {
        httpProductColorsResponseViewModel = new ViewModelProvider(this).get(ViewModelProductColors.class);
        httpProductColorsResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onProductColorsOK(c8Response.c8Response);

                onProductSizes();
            }
        });
        httpProductColorsResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * The colour reply goes through the same URLS parsing as the supplier reply.
     */
    void onProductColorsOK(C8Response c8Response) {
        setProgressStatus(false);
        Log.d(TAG, "onProductColorsOK success");

        try {
            mapNameUrlColors = processUrlNames(c8Response);
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
    }

    void setupProductSizes()
    {
        httpProductSizesResponseViewModel = new ViewModelProvider(this).get(ViewModelProductSizes.class);
        httpProductSizesResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onProductSizesOK(c8Response.c8Response);

                onProductSourcesSupplier();
            }
        });
        httpProductSizesResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * Only clears the progress state; the sizes reply is not parsed here.
     */
    void onProductSizesOK(C8Response c8Response) {
        setProgressStatus(false);
        Log.d(TAG, "onProductSizesOK success");
    }

    /**
     * Last step of the chain; its observer starts no further request.
     */
    void setupProductSourcesSupplier()
    {
        httpProductSourcesSupplierResponseViewModel = new ViewModelProvider(this).get(ViewModelProductSourcesSupplier.class);
        httpProductSourcesSupplierResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onProductSourcesSupplierOK(c8Response.c8Response);
            }
        });
        httpProductSourcesSupplierResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    void onProductSourcesSupplierOK(C8Response c8Response) {
        setProgressStatus(false);
        Log.d(TAG, "onProductSourcesSupplierOK success");

        try {
            menuEntries = processSuppliers(c8Response);
            // The designated product source's supplier is shown as soon as the menu is built, so
            // the user does not have to pick one when a designation exists.
            ActivityUtils.MenuEntryData designated = selectedSupplier();
            if (designated != null) {
                selectSupplier(designated);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
    }

    /**
     * One entry for each product source of the style whose supplier is active; the entry carries
     * the product source url, and the designated product source's supplier starts selected.
     */
    ArrayList<ActivityUtils.MenuEntryData> processSuppliers(C8Response c8Response) throws JSONException {
        final JSONObject jsonObject = c8Response.getJsonObject();
        // Null here leaves menuEntries null, which keeps the set action failing in
        // selectedSupplier and lets onResume reload.
        if(jsonObject==null || !c8Response.isSuccessed() || jsonObject.optJSONObject("NODES")==null) {
            return null;
        }

        Map<String, IC8Node> map = ActivityUtils.buildAllNodes(jsonObject.optJSONObject("NODES"));
        ArrayList<ActivityUtils.MenuEntryData> entries = new ArrayList<>();
        String designated = null;

        // If several nodes carry DesignatedProductSource, the value of the last one met in the
        // map's iteration order wins.
        for (IC8Node node : map.values()) {
            C8ChangeNodeAttribute attr = node.getChangeAttributes().get("DesignatedProductSource");
            if (attr != null) {
                designated = attr.getValue();
            }
        }

        // A product source becomes an entry only if it is of type ProductSource, its Supplier
        // value refers to a node in this same reply, and that url is in the active-supplier map.
        for (IC8Node node : map.values()) {
            C8ChangeNodeAttribute attr = node.getChangeAttributes().get("Supplier");
            if (node.getType().equals("ProductSource") && attr != null && map.get(attr.getValue()) != null
                    && mapNameUrlSuppliers != null && mapNameUrlSuppliers.containsKey(attr.getValue())) {
                // The index argument is entries.size(), so entries are numbered 0, 1, 2 in order;
                // this numbering matches the TEMPLATE_ACTIONS lookup. With no designation,
                // designated is null, equals returns false and no entry starts selected.
                entries.add(new ActivityUtils.MenuEntryData(map.get(attr.getValue()), node.getUrl(),
                        entries.size(), node.getUrl().equals(designated)));
            }
        }

        return entries;
    }

    /**
     * @return the selected supplier entry, or null
     */
    ActivityUtils.MenuEntryData selectedSupplier() {
        // Returns the first selected entry. selectSupplier keeps at most one entry selected.
        for (int i = 0; menuEntries != null && i < menuEntries.size(); i++) {
            if (menuEntries.get(i).isSelected) {
                return menuEntries.get(i);
            }
        }
        return null;
    }

    /**
     * Marks the supplier whose product source receives the sample and shows it in the supplier field.
     */
    void selectSupplier(ActivityUtils.MenuEntryData chosen) {
        // Compared by identity, so exactly the chosen instance is marked and all other entries are
        // cleared. menuEntries must be non-null here; both callers reach this only with entries
        // present.
        for (ActivityUtils.MenuEntryData entry : menuEntries) {
            entry.isSelected = entry == chosen;
        }
        ((TextView) viewSupplier.findViewById(R.id.string)).setText(chosen.getDisplayString());
    }

    /**
     * Shared by every error observer and by the create request. It clears progress so the screen
     * does not stay busy after a failure.
     */
    protected void onRequestFail(C8ResponseData data) {
        setProgressStatus(false);
        final C8Response c8Response=data.c8Response;

        String errorString;
        if(c8Response.getErrorString()!=null) {
            errorString = c8Response.getErrorString();
        } else {
            errorString = App.getApplication()
                    .getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }

        App.getApplication().showError(errorString);
    }

    /**
     * Menu item triggered refresh
     */
    protected void onRefresh() {
        // The menu refresh and the swipe refresh take the same path.
        onSwipeRefreshTriggered();
    }

    /**
     * The refresh control is pulled down, so need to refresh now
     */
    @Override
    void onSwipeRefreshTriggered() {
        super.onSwipeRefreshTriggered();

        Log.d(TAG, "onSwipeRefreshTriggered");

        // Restarts the whole chain from its first request; later steps follow from the success
        // observers.
        onQueryProductSource();
    }

    void onQueryProductSource() {
        Log.d(TAG, "Request onQueryProductSource");

        setProgressStatus(true);

        NetworkRepository repository = new NetworkRepository();

        repository.setC8ResponseLiveData(httpQueryProductSourceResponseViewModel.getHttpLiveData());
        repository.setResponseErrorMutableLiveData(httpQueryProductSourceResponseViewModel.getHttpLiveDataError());

        String[] ids = new String[1];
        // The image url is the single root for the path query below.
        ids[0] = nodeImage.getUrl();

        String XML_CHILD_PRODUCTSRC = "Child:ProductSourcing/Child:DesignatedProductSource";

        repository.queryByUrls(TAG_REQUEST, ids, XML_CHILD_PRODUCTSRC);
    }

    void onColorSizesAttrs() {
        Log.d(TAG, "Request onColorSizesAttrs");

        setProgressStatus(true);

        NetworkRepository repository = new NetworkRepository();

        repository.setC8ResponseLiveData(httpColorSizesAttrsResponseViewModel.getHttpLiveData());
        repository.setResponseErrorMutableLiveData(httpColorSizesAttrsResponseViewModel.getHttpLiveDataError());

        String[] ids = new String[1];
        ids[0] = nodeImage.getUrl();

        // Asks in one request for three child paths of the image, separated by semicolons.
        repository.queryByUrls(TAG_REQUEST, ids, "Child:ProductColors;ProductSizes;Attributes");
    }

    void onSiteLib() {
        Log.d(TAG, "Request onSiteLib");

        setProgressStatus(true);

        NetworkRepository repository = new NetworkRepository();

        repository.setC8ResponseLiveData(httpSiteLibResponseViewModel.getHttpLiveData());
        repository.setResponseErrorMutableLiveData(httpSiteLibResponseViewModel.getHttpLiveDataError());

        String[] ids = new String[1];
        // A fixed library url whose names are filtered by XML_ACTIVE_SUPPLIER.
        ids[0] = "centric://REFLECTION/INSTANCE/LibSourcing/SiteLibrary";

        String xmlQueryActiveSuppliers = XML_ACTIVE_SUPPLIER;

        // only Active supplier will be retrieved
        repository.namesByXml(TAG_REQUEST, ids, xmlQueryActiveSuppliers, null);
    }

    void onProductColors() {
        Log.d(TAG, "Request onProductColors");

        setProgressStatus(true);

        NetworkRepository repository = new NetworkRepository();

        repository.setC8ResponseLiveData(httpProductColorsResponseViewModel.getHttpLiveData());
        repository.setResponseErrorMutableLiveData(httpProductColorsResponseViewModel.getHttpLiveDataError());

        ArrayList<VolleyHttpClient.Pair> list = new ArrayList<>(1);

        // limit the query to the colors under this node's ProductColors path
        VolleyHttpClient.Pair pairLimit = new VolleyHttpClient.Pair("Qry.Limit.Path", nodeImage.getUrl()+"?Path=Child:ProductColors");

        list.add(pairLimit);

        repository.namesByXml(TAG_REQUEST, null, XML_COLORWAYS, list);
    }

    /**
     * Same shape as the colour request, using XML_SIZES and the ProductSizes path.
     */
    void onProductSizes() {
        Log.d(TAG, "Request onProductSizes");

        setProgressStatus(true);

        NetworkRepository repository = new NetworkRepository();

        repository.setC8ResponseLiveData(httpProductSizesResponseViewModel);

        ArrayList<VolleyHttpClient.Pair> list = new ArrayList<>(1);

        // limit the query to the sizes under this node's ProductSizes path
        list.add(new VolleyHttpClient.Pair("Qry.Limit.Path", nodeImage.getUrl()+"?Path=Child:ProductSizes"));

        repository.namesByXml(TAG_REQUEST, null, XML_SIZES, list);
    }

    void onProductSourcesSupplier() {
        Log.d(TAG, "Request onProductSourcesSupplier");

        setProgressStatus(true);

        NetworkRepository repository = new NetworkRepository();

        repository.setC8ResponseLiveData(httpProductSourcesSupplierResponseViewModel);

        String[] ids = new String[1];
        // The image url again roots the path.
        ids[0] = nodeImage.getUrl();

        // the product sources of this node with their suppliers
        repository.queryByUrls(TAG_REQUEST, ids, "Child:ProductSourcing/Child:ProductSources/Child:Supplier");
    }

    /**
     * create the sample
     */
    void onSetSample()
    {
        Log.d(TAG, "Request onSetSample");

        // Creation requires a supplier choice; without one an error is shown and nothing is sent.
        ActivityUtils.MenuEntryData supplier = selectedSupplier();
        if (supplier == null) {
            App.getApplication().showError(R.string.error_get_information);
            return;
        }

        // The new sample gets the form's values and is appended to the Samples of the chosen
        // supplier's product source. NEW_SAMPLE is replaced by a new node url.
        final String NEW_SAMPLE = "____NEW_SAMPLE____";
        // Form row i becomes an attribute change named after listTobe.get(i). Each attribute node
        // must carry a "Value Type" change attribute, which supplies the value type for the
        // change.
        List<C8ChangeNodeAttribute> values = new ArrayList<>();
        for (int i = 0; i < listTobe.size(); i++) {
            IC8Node attr = listTobe.get(i);
            String text = recycleAdapterFormAtrrs.getValue(i);
            values.add(new C8ChangeNodeAttribute(attr.getName(), attr.getChangeAttributes().get("Value Type").getValue(), text));
        }

        // Append mode adds the new sample to the Samples refvector of the product source. Existing
        // references stay in place.
        C8ChangeNodeAttributeValueOp samples = new C8ChangeNodeAttributeValueOp("Samples", "refvector", C8ChangeNodeAttributeValueOp.VALUE_OP_APPEND);
        samples.addValueEntry(new C8ChangeNodeAttributeValueOp.ValueEntry("ref", NEW_SAMPLE));

        // The four parts share the NEW_SAMPLE placeholder: create a Sample node, set its form
        // values, append a ref to it on the product source held in the entry's userData, then
        // validate it.
        String xml = "<CreateNode URL=\"" + NEW_SAMPLE + "\" Type=\"Sample\"/>" + Change.getXmlChangeNode(NEW_SAMPLE, values)
                + Change.getXmlChangeNode((String) supplier.userData, samples) + Change.getXmlValidateNode(NEW_SAMPLE, true);

        setProgressStatus(true);

        // The web service is told which placeholder to replace with the url of the node it
        // creates.
        C8WebService.getInstance().changeNodeOpWithNewUrl(TAG_REQUEST, App.getApplication().getC8user(), xml, NEW_SAMPLE, new DefaultHttpResponseListener() {
            @Override
            public void requestDidFinishWithResponse(C8Response c8Response) {
                // An unsuccessful reply goes down the same path as a transport failure, so
                // progress is cleared and the error is shown.
                if (!c8Response.isSuccessed()) {
                    requestDidFailWithError(c8Response);
                    return;
                }
                // On success the fragment leaves by simulating back, which returns to the previous
                // screen.
                setProgressStatus(false);
                // back to the samples, which search again when they resume
                getActivity().onBackPressed();
            }

            @Override
            public void requestDidFailWithError(C8Response c8Response) {
                onRequestFail(new C8ResponseData(c8Response, null, null));
            }
        });
    }

    /**
     * Active suppliers keyed by url; filled by the site-library step and checked by
     * processSuppliers.
     */
    Map<String, NameUrl> mapNameUrlSuppliers; ///< name url map of all suppliers
    Map<String, NameUrl> mapNameUrlSuppliersUsed;
    /**
     * Colorway entries keyed by url; filled by the colour step.
     */
    Map<String, NameUrl> mapNameUrlColors; ///< colors

    Map<String, NameUrl> mapNameUrlSizes; ///< sizes

    /**
     * Attribute nodes shown as form rows, built in onCreateView and read in onSetSample.
     */
    ArrayList<IC8Node> listTobe; ///< attributes of the form

    /**
     * Selects ProductSize nodes, sorted by name ascending.
     */
    public static final String XML_SIZES ="<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
            "<Query><Node Parameter=\"Type\" Op=\"EQ\" Value=\"ProductSize\"/><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></Query>";

    /**
     * Selects active Colorway nodes, sorted by name ascending.
     */
    public static final String XML_COLORWAYS ="<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
            "<Query><Attribute Id=\"Active\" Op=\"EQ\" Value=\"true\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Colorway\"/><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></Query>";

    /**
     * Row holding the supplier label, the mandatory star and the value text that selectSupplier
     * updates.
     */
    View viewSupplier; ///< supplier field

    /**
     * Selects Supplier nodes whose IsSupplier is true and whose State is not the inactive state,
     * sorted by name ascending.
     */
    public static final String XML_ACTIVE_SUPPLIER="<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
      "<Query><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Supplier\"/>" +
      "<Attribute Id=\"IsSupplier\" Op=\"EQ\" Value=\"true\"/>" +
      "<Attribute Id=\"State\" Op=\"NE\" SValue=\"SourceState:Inactive\"/>" +
      "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></Query>\n";

}
