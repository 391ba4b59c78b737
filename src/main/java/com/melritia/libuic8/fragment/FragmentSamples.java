/*
 * Lists the samples of an image node in a staggered grid and runs a three-step flow for adding a
 * sample. The image node comes from application-wide fragment data. Each resume or refresh sends a
 * sample search, and its success observer parses the result. The parsed samples replace the node's
 * Sample children, and the adapter is refilled from them. The add action chains bread-crumb,
 * form-definition and attribute-info requests, each started by the previous step's success
 * observer, with results stored in application fragment data under fixed keys. Every error live
 * data goes to one handler that shows the server's message or a generic one.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melritia.libcentric8.model.AttrMetaInfo;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterSamples;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositorySamples;
import com.melritia.libuic8.register.ViewModelAttributesInfo;
import com.melritia.libuic8.register.ViewModelBuldBreadCrumbSample;
import com.melritia.libuic8.register.ViewModelCreateFomDefinition;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSamples;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSamples extends FragmentBase {
    private static final String TAG = "FragmentSamples";
    RecycleAdapterSamples recycleAdapterSamples;
    /**
     * Parent node whose Sample children are shown; read from application fragment data in onCreate
     * and again in onResume, and dereferenced by every search and by populateList, so it must be
     * present under the image key.
     */
    IC8NodeImage nodeImage;
    RecyclerView recyclerView;
    /**
     * Each of these four is taken from ViewModelProvider(this) and exposes a success and an error
     * live data; a fresh repository per request writes into them, and the observers registered in
     * onCreate react.
     */
    ViewModelHttpResponse httpSearchSamplesResponseViewModel;
    ViewModelHttpResponse httpBuildBreadCrumbResponseViewModel;
    ViewModelHttpResponse httpCreateFormDefinitionResponseViewModel;
    ViewModelHttpResponse httpAttributesInfoResponseViewModel;
    TextSwitcher textSwitcher;
    Menu menu;
    /**
     * Set only at the very end of processAttributesInfo and cleared before each attribute-info
     * response is processed, so it tells the observer whether the attribute list was actually
     * stored.
     */
    private boolean attributesInfoReady;

    public static FragmentSamples newInstance() {
        return new FragmentSamples();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        // Observers are registered here with the fragment as lifecycle owner, so each is attached
        // once per fragment instance rather than once per view.
        setupSampleViewModel();
        setupBuildBreadCrumb();

        setupCreateFormDefinitionViewModel();
        setupAttributesInfoViewModel();
        // Without this the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_samples, menu);
        this.menu = menu;
        // The add action shows only to users who may create samples.
        this.menu.findItem(R.id.action_add).setVisible(ActivityUtils.canCreateSample());
        // Menu titles are replaced with localized strings looked up by key, after the menu XML is
        // inflated.
        C8Util.updateMenuTitles(menu, R.id.action_refresh, LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Refresh"));
        C8Util.updateMenuTitles(menu, R.id.action_add, LocalizedData.getInstance().getEmptyModuleValue("Add"));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The button is logged by its resource entry name, the identifier's name in R.id rather
        // than the numeric value.
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(id));
        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        } else if (id == R.id.action_add) {
            // Requests tagged with TAG_REQUEST go through disableSearch before the add chain
            // starts, the same call onSwipeRefreshTriggered makes before a new search.
            NetworkRepository.disableSearch(TAG_REQUEST);
            onAddSampleBreadCrumb();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Menu refresh and swipe refresh share one path, so both send the same search request.
     */
    protected void onRefresh() {
        onSwipeRefreshTriggered();
    }

    /**
     * First step of the add chain; its success observer in setupBuildBreadCrumb calls
     * onAddSampleFormDefinition next.
     */
    protected void onAddSampleBreadCrumb() {
        Log.i(TAG, "Processing user request to add Sample." + "onAddSampleBreadCrumb");
        setProgressStatus(true);
        NetworkRepository netRepository = new NetworkRepository();
        // Binding the repository to this view model's live data is what routes the reply to the
        // bread-crumb observers instead of the search ones.
        netRepository.setC8ResponseLiveData(httpBuildBreadCrumbResponseViewModel.getHttpLiveData());
        netRepository.setResponseErrorMutableLiveData(httpBuildBreadCrumbResponseViewModel.getHttpLiveDataError());
        netRepository.buildBreadCrump(TAG_REQUEST, "centric://REFLECTION/BusinessObject/Sample", "LatestRevision");
    }

    /**
     * Second step: one request for two URLs, the Sample business object and the colorway settings
     * instance, answered into the form-definition view model and parsed by
     * processCreateFormDefinition.
     */
    protected void onAddSampleFormDefinition() {
        Log.i(TAG, "Processing user request to add Sample." + "onAddSampleFormDefinition");
        setProgressStatus(true);
        NetworkRepository netRepository = new NetworkRepository();
        netRepository.setC8ResponseLiveData(httpCreateFormDefinitionResponseViewModel.getHttpLiveData());
        netRepository.setResponseErrorMutableLiveData(httpCreateFormDefinitionResponseViewModel.getHttpLiveDataError());
        String[] params = new String[]{"centric://REFLECTION/BusinessObject/Sample","centric://REFLECTION/INSTANCE/ColorwayConfig/Settings"};
        netRepository.queryByUrls(TAG_REQUEST, params,"Child:CreateFormDefinition");
    }

    /**
     * Third step: attrsToQuery is the ConfigurableAttributes value list returned by
     * processCreateFormDefinition, sent as URLs in a single request.
     */
    protected void onAddSampleAttrsInfo(String[] attrsToQuery) {
        Log.i(TAG, "Processing user request to add Sample." + "onAddSampleAttrsInfo");
        setProgressStatus(true);
        NetworkRepository netRepository = new NetworkRepository();
        netRepository.setC8ResponseLiveData(httpAttributesInfoResponseViewModel.getHttpLiveData());
        netRepository.setResponseErrorMutableLiveData(httpAttributesInfoResponseViewModel.getHttpLiveDataError());
        netRepository.queryByUrls(TAG_REQUEST, attrsToQuery,(String) null);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // TAG_REQUEST is set from the class name before any request goes out; onResume, which
        // sends the first search, runs after onCreateView.
        TAG_REQUEST = getClass().getName();
        View root = inflater.inflate(R.layout.style_details_samples,
                container, false);
        // Column count comes from an integer resource, so it can differ per screen configuration
        // without code changes.
        int grid_span = App.getApplication().getResources().getInteger(R.integer.grid_span_samples);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(grid_span, StaggeredGridLayoutManager.VERTICAL);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        // The adapter starts empty; populateList fills the list returned by getNodeImageList.
        recycleAdapterSamples = new RecycleAdapterSamples(this, null, null, R.layout.style_view_samples);
        recyclerView.setAdapter(recycleAdapterSamples);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The base class receives the inflated root before it is returned.
        onMyViewCreated(root, savedInstanceState);
        return root;
    }

    void setupSampleViewModel() {
        httpSearchSamplesResponseViewModel = new ViewModelProvider(this).get(ViewModelSamples.class);
        httpSearchSamplesResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onSearcheSamplesOK(c8ResponseData);
            }
        });
        httpSearchSamplesResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * A null map from parseSamples, meaning the server reported failure, leaves the current
     * children untouched. A JSONException is only printed. In either case the finally block
     * refreshes the grid from whatever Sample children nodeImage holds.
     */
    protected void onSearcheSamplesOK(C8ResponseData brc) {
        Log.d(TAG, "Search samples success");
        setProgressStatus(false);
        try {
            Map<String, IC8Node> sampleMap = parseSamples(brc.c8Response);
            if (sampleMap != null) {
                // Old samples are removed before the new ones are added. If the node held three
                // samples and the response yields two, only those two remain. An empty map clears
                // all Sample children.
                nodeImage.removeChildsByType("Sample");
                for (String sampleUrl : sampleMap.keySet()) {
                    IC8Node node = sampleMap.get(sampleUrl);
                    nodeImage.putChild(node);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            populateList();
        }

    }

    /**
     * Shared handler for the error live data of all four requests; it stops the progress indicator
     * and shows the server's error string, or a generic unknown-error text when that string is
     * null.
     */
    protected void onRequestFail(C8ResponseData c8Response) {
        setProgressStatus(false);
        C8Response response = c8Response.c8Response;
        String error = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        App.getApplication().showError(error);
    }
    // Section to process Build Bread Crumb call

    void setupBuildBreadCrumb() {
        httpBuildBreadCrumbResponseViewModel = new ViewModelProvider(this).get(ViewModelBuldBreadCrumbSample.class);
        httpBuildBreadCrumbResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                C8Response response = c8ResponseData.c8Response;
                onBreadCrumbOK(response);
                onAddSampleFormDefinition();
            }
        });
        httpBuildBreadCrumbResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * A found node is stored under the sample business-object key. A null node or any Throwable
     * shows the generic information error instead.
     */
    void onBreadCrumbOK(C8Response response) {
        setProgressStatus(false);
        Log.d(TAG, "BuildBreadCrumbs success");
        try {
            IC8Node node = processBreadCrumb(response);
            if (node == null) {
                setProgressStatus(false);
                App.getApplication().showError(R.string.error_get_information);
            }else {
                App.getApplication().addFragmentData("com.melritia.preferences.libuic8.sample.business.object", node);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
    }

    /**
     * Returns the first ResultNode entry whose $Type is BusinessObject, built with all attributes.
     * For entries [Folder, BusinessObject, BusinessObject] the second is returned and the third is
     * never read. A failed response shows a toast and returns null, and so do a missing NODES
     * object, an empty or missing ResultNode, or no match.
     */
    IC8Node processBreadCrumb(C8Response response) throws JSONException {
        JSONObject jsonObject = response.getJsonObject();
        if (jsonObject == null || !response.isSuccessed()) {
            String error = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return null;
        }
        JSONObject nodesJson = jsonObject.optJSONObject("NODES");
        if (nodesJson == null) {
            return null;
        }
        JSONArray nodeArrayJson = nodesJson.optJSONArray("ResultNode");
        if (nodeArrayJson == null || (nodeArrayJson.length() == 0)) {
            return null;
        }
        int size = nodeArrayJson.length();
        for (int k = 0; k < size; k++) {
            JSONObject nodeJson = nodeArrayJson.getJSONObject(k);
            // optString yields an empty string when $Type is absent, so the comparison does not
            // throw.
            String type = nodeJson.optString("$Type");
            if (type.equals("BusinessObject")) {
                return AttrMetaInfo.buildFullIC8Node(nodeJson);
            }
        }
        return null;
    }

    //Build Form Definition Service
    void setupCreateFormDefinitionViewModel() {
        httpCreateFormDefinitionResponseViewModel = new ViewModelProvider(this).get(ViewModelCreateFomDefinition.class);
        httpCreateFormDefinitionResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                C8Response response = c8ResponseData.c8Response;
                String[] attributeNames = onCreateFormDefinitionOK(response);
                if (attributeNames != null) {
                    onAddSampleAttrsInfo(attributeNames);
                }else {
                    App.getApplication().showError(R.string.error_get_information);
                }
            }
        });
        httpCreateFormDefinitionResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * Turns any Throwable from parsing into a null result after showing the generic error, so the
     * observer never sees an exception.
     */
    protected String[] onCreateFormDefinitionOK(C8Response response) {
        Log.d(TAG, "Create Form Definition success");
        setProgressStatus(false);
        try {
            return processCreateFormDefinition(response);
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
        }
        return null;
    }

    /**
     * The first pass over ResultNode stores BusinessObject and ColorwaySettings nodes under their
     * own keys; a later entry of the same type overwrites the earlier one, including the local
     * businessObjectNode. The second pass over Node stores the CreateFormDefinition node. The
     * result is the business object's ConfigurableAttributes values, or null when that attribute
     * is absent.
     */
    protected String[] processCreateFormDefinition(C8Response response) throws JSONException {
        JSONObject jsonObject = response.getJsonObject();
        IC8Node businessObjectNode = null;
        if (jsonObject == null || !response.isSuccessed()) {
            String error = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return null;
        }
        JSONObject nodesJson = jsonObject.optJSONObject("NODES");
        if (nodesJson == null) {
            return null;
        }
        JSONArray nodeArrayJson = nodesJson.optJSONArray("ResultNode");
        if (nodeArrayJson == null || (nodeArrayJson.length() == 0)) {
            return null;
        }
        int size = nodeArrayJson.length();
        for (int k = 0; k < size; k++) {
            JSONObject nodeJson = nodeArrayJson.getJSONObject(k);
            String type = nodeJson.optString("$Type");
            if (type.equals("BusinessObject")) {
                businessObjectNode = AttrMetaInfo.buildFullIC8Node(nodeJson);
                App.getApplication().addFragmentData("com.melritia.preferences.libuic8.sample.business.object", businessObjectNode);
            } else if (type.equals("ColorwaySettings")){
                IC8Node node = AttrMetaInfo.buildFullIC8Node(nodeJson);
                App.getApplication().addFragmentData("com.melritia.preferences.libuic8.sample.colorway.setting", node);
            }
        }
        // The form definition arrives among the related nodes in the Node array, not among the
        // ResultNode entries.
        nodeArrayJson = nodesJson.optJSONArray("Node");
        int capacity = nodeArrayJson.length();
        for(int k = 0; k < capacity; k++) {
            JSONObject nodeJson = nodeArrayJson.getJSONObject(k);
            String type = nodeJson.optString("$Type");
            if (type.equals("CreateFormDefinition")) {
                IC8Node node = AttrMetaInfo.buildFullIC8Node(nodeJson);
                App.getApplication().addFragmentData("com.melritia.preferences.libuic8.sample.form.definition", node);
            }
        }
        C8ChangeNodeAttribute c8ChangeNodeAttribute = businessObjectNode.getChangeAttributes().get("ConfigurableAttributes");
        if (c8ChangeNodeAttribute != null) {
            // These values become the URLs queried by onAddSampleAttrsInfo.
            return c8ChangeNodeAttribute.getValues();
        }
        return null;
    }

    //Create Attributes Information for Form Definition Service
    void setupAttributesInfoViewModel() {
        httpAttributesInfoResponseViewModel = new ViewModelProvider(this).get(ViewModelAttributesInfo.class);
        httpAttributesInfoResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                C8Response response = c8ResponseData.c8Response;
                // Clearing first means a success from an earlier round cannot open the add screen
                // after this response fails to parse.
                attributesInfoReady = false;
                onAttibutesInfoOK(response);
                // The add screen opens only when processAttributesInfo stored the attribute list.
                if (attributesInfoReady) {
                    // The add screen is the last step of the chain.
                    openAddSamp();
                }
            }
        });
        httpAttributesInfoResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8Response) {
                onRequestFail(c8Response);
            }
        });
    }

    /**
     * An exception from processAttributesInfo is shown as the generic error and leaves
     * attributesInfoReady false, so the add screen stays closed.
     */
    protected void onAttibutesInfoOK(C8Response response) {
        Log.d(TAG, "Create Form Definition success");
        setProgressStatus(false);
        try {
            processAttributesInfo(response);
        } catch (Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_get_information);
         }
    }

    /**
     * Builds one node per ResultNode entry, keeping the response order, and stores the list under
     * the attributes-info key. An error response shows a toast, and any early return leaves the
     * ready flag unset.
     */
    protected void processAttributesInfo(C8Response response) throws JSONException {
        JSONObject jsonObject = response.getJsonObject();
        if (jsonObject == null || !response.isSuccessed()) {
            String error = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return;
        }
        JSONObject nodesJson = jsonObject.optJSONObject("NODES");
        if (nodesJson == null) {
            return;
        }
        JSONArray nodeArrayJson = nodesJson.optJSONArray("ResultNode");
        if (nodeArrayJson == null || (nodeArrayJson.length() == 0)) {
            return;
        }
        int size = nodeArrayJson.length();
        List<IC8Node> nodes = new ArrayList<>(size);
        for (int k = 0; k < size; k++) {
            JSONObject nodeJson = nodeArrayJson.getJSONObject(k);
            IC8Node node = AttrMetaInfo.buildFullIC8Node(nodeJson);
            nodes.add(node);
        }
        // The cast holds because the list was created as an ArrayList just above.
        App.getApplication().addFragmentData("com.melritia.preferences.libuic8.sample.attributes.info.list", (ArrayList<IC8Node>) nodes);
        attributesInfoReady = true;
    }


    @Override
    void onSwipeRefreshTriggered() {
        NetworkRepository.disableSearch(TAG_REQUEST);
        setProgressStatus(true);
        Log.d(TAG, "Search for Samples. Style URL:" + nodeImage.getUrl() + " Style name:" + nodeImage.getName());
        NetworkRepositorySamples netRepo = new NetworkRepositorySamples();
        netRepo.setC8ResponseLiveData(httpSearchSamplesResponseViewModel.getHttpLiveData());
        netRepo.setResponseErrorMutableLiveData(httpSearchSamplesResponseViewModel.getHttpLiveDataError());
        netRepo.searchSamples(nodeImage, TAG_REQUEST);
    }




    /**
     * Returns null after a toast when the server reports failure, and an empty map when NODES is
     * missing. Both the ResultNode and Node arrays are then required, and getJSONArray throws
     * JSONException if either is absent. Samples are keyed by URL in response order, and a
     * repeated URL keeps the later node at the earlier position. The remaining steps attach
     * related nodes as children of samples, colorways and line items.
     */
    Map<String, IC8Node> parseSamples(C8Response response) throws JSONException {
        JSONObject jsonObject = response.getJsonObject();
        if (jsonObject == null || !response.isSuccessed()) {
            String error = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return null;
        }
        JSONObject nodesJson = jsonObject.optJSONObject("NODES");
        if (nodesJson == null) {
            return new LinkedHashMap<>(0);
        }
        JSONArray nodeArrayJson = nodesJson.getJSONArray("ResultNode");
        int size = nodeArrayJson.length();
        Map<String, IC8Node> samples = new LinkedHashMap<>(size);

        for (int k = 0; k < size; k++) {
            JSONObject nodeJson = nodeArrayJson.getJSONObject(k);
            // The factory builds each node from its JSON; the map key is the URL it reports.
            IC8Node node = NodeFactory.getInstance().generateNode(nodeJson);
            samples.put(node.getUrl(), node);
        }

        //Create the other Nodes
        nodeArrayJson = nodesJson.getJSONArray("Node");
        int capacity = nodeArrayJson.length();
        Map<String, IC8Node> images = new LinkedHashMap<>(capacity);
        Map<String, IC8Node> colorways = new LinkedHashMap<>(capacity);
        Map<String, IC8Node> srLineItems = new LinkedHashMap<>(capacity);
        Map<String, IC8Node> supplierRequest = new LinkedHashMap<>(capacity);
        Map<String, IC8Node> productSource = new LinkedHashMap<>(capacity);
        Map<String, IC8Node> others = new LinkedHashMap<>(capacity);
        // Related nodes are bucketed by type; everything unlisted goes to others, which later
        // serves the ProductSize and Supplier lookups.
        for (int k = 0; k < capacity; k++) {
            JSONObject nodeJson = nodeArrayJson.getJSONObject(k);
            IC8Node node = NodeFactory.getInstance().generateNode(nodeJson);
            String type = node.getType();
            if (type.equals("Colorway")) {
                colorways.put(node.getUrl(), node);
            }else if (type.equals("Image")) {
                images.put(node.getUrl(), node);
            }else if (type.equals("SRLineItem")) {
                srLineItems.put(node.getUrl(), node);
            }else if (type.equals("SupplierRequest")) {
                supplierRequest.put(node.getUrl(), node);
            }else if (type.equals("ProductSource")) {
                productSource.put(node.getUrl(), node);
            }else {
                others.put(node.getUrl(), node);
            }
        }

//        Now Process Colorway
        Set<String> set = colorways.keySet();
        for (String coloryUrl : set) {
            IC8Node node = colorways.get(coloryUrl);
            C8ChangeNodeAttribute c8ChangeNodeAttribute = node.getChangeAttributes().get("Images");
            if (c8ChangeNodeAttribute != null) {
                String[] imageUrls = c8ChangeNodeAttribute.getValues();
                if (imageUrls != null && imageUrls.length > 0) {
                    IC8Node image = images.get(imageUrls[0]);
                    node.putChild(image);
                }
            }
            //Put the Colorways to the right categories

            c8ChangeNodeAttribute = node.getChangeAttributes().get("Samples");
            if (c8ChangeNodeAttribute != null) {
                String[] sampleUrls = c8ChangeNodeAttribute.getValues();
                if (sampleUrls != null && sampleUrls.length > 0) {
                    for (String sampleUrl : sampleUrls) {
                        IC8Node sampleNode = samples.get(sampleUrl);
                        if (sampleNode != null) {
                            sampleNode.putChild(node);
                        }
                    }
                }
            }
        }


//        Now Process Sample Node
        set = samples.keySet();
        for (String sampleUrl : set) {
            IC8Node node = samples.get(sampleUrl);
            C8ChangeNodeAttribute c8ChangeNodeAttribute = node.getChangeAttributes().get("Images");
            if (c8ChangeNodeAttribute != null) {
                String[] imageUrls = c8ChangeNodeAttribute.getValues();
                if (imageUrls != null && imageUrls.length > 0) {
                    IC8Node image = images.get(imageUrls[0]);
                    node.putChild(image);
                }
            }
        }


        //Now Process the Sample attributes
        set = samples.keySet();
        for (String sampleUrl : set) {
            IC8Node node = samples.get(sampleUrl);
            C8ChangeNodeAttribute c8ChangeNodeAttribute = node.getChangeAttributes().get("SampleSRLineItem");
            if (c8ChangeNodeAttribute != null) {
                String url = c8ChangeNodeAttribute.getValue();
                IC8Node srLineItem = srLineItems.get(url);
                if (srLineItem != null)
                    node.putChild(srLineItem);
            }

            c8ChangeNodeAttribute = node.getChangeAttributes().get("ProductSize");
            if (c8ChangeNodeAttribute != null) {
                String url = c8ChangeNodeAttribute.getValue();
                IC8Node productSize = others.get(url);
                if (productSize != null)
                    node.putChild(productSize);
            }

        }

//         Now Process ProductSource
        set = productSource.keySet();
        for (String productSourceUrl : set) {
            IC8Node node = productSource.get(productSourceUrl);
            if (node.getChangeAttributes().get("Supplier") != null) {
                String supplierUrl = node.getChangeAttributes().get("Supplier").getValue();
                if (supplierUrl != null) {
                    IC8Node supplier = others.get(supplierUrl);
                    if (supplier != null && node.getChangeAttributes().get("Samples") != null) {
                        String[] sampleUrls = node.getChangeAttributes().get("Samples").getValues();
                        if (sampleUrls != null) {
                            for (String sampleUrl : sampleUrls) {
                                IC8Node sampleNode = samples.get(sampleUrl);
                                if (sampleNode != null) {
                                    sampleNode.putChild(supplier);
                                }
                            }
                        }
                    }
                }
            }
        }

//        Now Process Sample Request Line
        set = srLineItems.keySet();
        for (String srLineItemUrl : set) {
            IC8Node node = srLineItems.get(srLineItemUrl);
            C8ChangeNodeAttribute c8ChangeNodeAttribute = node.getChangeAttributes().get("__Parent__");
            if (c8ChangeNodeAttribute != null) {
                String url = c8ChangeNodeAttribute.getValue();
                IC8Node supplierRequestNode = supplierRequest.get(url);
                if (supplierRequestNode != null) {
                    node.putChild(supplierRequestNode);
                }
            }
        }

        // Iteration order of the returned map follows the ResultNode order, which
        // onSearcheSamplesOK uses when adding children.
        return samples;
    }

    @Override
    public void onResume() {
        super.onResume();
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        onRefresh();
    }

    /**
     * The adapter's own list is cleared and refilled in place, so the adapter keeps the same list
     * instance, and notifyDataSetChanged redraws the whole grid.
     */
    void populateList() {
        List<IC8Node> samples = nodeImage.findChildren("Sample");
        List<IC8Node> dataset = recycleAdapterSamples.getNodeImageList();
        dataset.clear();
        dataset.addAll(samples);
        recycleAdapterSamples.notifyDataSetChanged();
    }
    protected void openAddSamp() {
        // The bundle stays empty; what the chain produced is left in application fragment data
        // under the sample keys.
        Bundle bundle = new Bundle();
        FragmentBaseKlassBundle cs = new FragmentBaseKlassBundle(bundle, FragmentAddSample.class);
        getActivityInterface().openFragment(cs);
    }

}
