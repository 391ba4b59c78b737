/*
 * Shows the Document children of the image node kept in the app's fragment-data store, and
 * refreshes them from the server each time the fragment resumes. onCreate reads the node and wires
 * a ViewModel whose success and error LiveData feed onSearcheDocumentsOK and
 * onSearchDocumentsFail. onResume starts search() and at once fills the adapter from the children
 * the node already has. On success, parseStyles rebuilds the documents with their revisions and
 * the images generated for those revisions, replaces the node's old Document children, and the
 * list is filled again. The selected row travels across recreation through the app store under
 * ARG_SELECTED_POS rather than through the Bundle.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeDocument;
import com.melritia.libcentric8.model.C8NodeTypeDocumentRevision;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterMenuCmd;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryDocuments;
import com.melritia.libuic8.register.ViewModelDocuments;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.util.ITEM_TYPE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documents / Images
 */

public class FragmentDocuments extends FragmentBase {
    private static final String TAG = "FragmentDocuments";

    /**
     * Key for the selected adapter position in the app-wide fragment data. onMainAction and
     * onSaveInstanceState write it; onCreateView reads it and removes it.
     */
    public static final String ARG_SELECTED_POS = "selected_pos_FragmentDocuments";


    RecyclerView recyclerView;
    RecycleAdapterMenuCmd recycleAdapterMenuCmd;

    TextSwitcher textSwitcher;
    /**
     * Backing list handed to the adapter. populateList clears and refills this same list rather
     * than replacing it.
     */
    List<IC8Node> listDocs;
    /**
     * Image node whose Document children are listed; it is read in onCreate and again in onResume,
     * and its children are replaced in place when a search succeeds.
     */
    IC8NodeImage nodeImage;

    public static FragmentDocuments newInstance() {
        return new FragmentDocuments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        listDocs    = new ArrayList<>(10);
        // Precondition: a node must already be stored under this key, because search and
        // populateList call methods on it directly.
        nodeImage   = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        // Observers are set up in onCreate, so they exist before onResume starts the first search.
        setupDocumentsViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG_REQUEST = getClass().getName();
        View retView = inflater.inflate(R.layout.style_details_documents, container, false);
        // Recycle adapter
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView = retView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);
        recycleAdapterMenuCmd = new RecycleAdapterMenuCmd(getActivityInterface(), R.layout.text_item_doc, true);
        recycleAdapterMenuCmd.setType(ITEM_TYPE.DOCUMENT);
        recyclerView.setAdapter(recycleAdapterMenuCmd);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The stored position is consumed here. If it is missing or not an Integer, the value
        // stays -1, meaning no row is selected.
        Serializable serializable = App.getApplication().getFragmentDataAndRemove(ARG_SELECTED_POS);
        int selectedPos = -1;
        if (serializable != null && serializable instanceof Integer) {
            selectedPos = (Integer) serializable;
        }
        recycleAdapterMenuCmd.setSelectedPos(selectedPos);
        recycleAdapterMenuCmd.setNodeListener(this);

        return retView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so an image chosen elsewhere since the last resume is picked
        // up.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        // The search is asynchronous, so the list first shows the children already attached to the
        // node. onSearcheDocumentsOK later replaces them and refreshes the adapter.
        search();
        populateList();
        recycleAdapterMenuCmd.addEntries(listDocs);
        recycleAdapterMenuCmd.notifyDataSetChanged();
    }

    @Override
    public void onMainAction(int pos) {
        // Storing the tapped position lets onCreateView restore the selection when the fragment is
        // rebuilt.
        App.getApplication().addFragmentData(ARG_SELECTED_POS, pos);
    }


    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState((outState));
        if (recycleAdapterMenuCmd != null) {
            // The selection goes to the app store rather than outState; onCreateView reads it back
            // under the same key.
            App.getApplication().addFragmentData(ARG_SELECTED_POS, recycleAdapterMenuCmd.getSelectedPos());
        }
    }

    /**
     * Copies the node's current "Document" children into listDocs. It does not notify the adapter,
     * so each caller follows it with notifyDataSetChanged.
     */
    void populateList() {
        listDocs.clear();
        List<IC8Node> docs = nodeImage.findChildren("Document");
        listDocs.addAll(docs);

    }

    /**
     * Setup Documents view model
     */
    void setupDocumentsViewModel() {

        // The ViewModel is scoped to this fragment, so it outlives configuration changes. The
        // field holding it is typed as the base class ViewModelHttpResponse.
        httpSearchDocumentsResponseViewModel = new ViewModelProvider(this).get(ViewModelDocuments.class);

        // Search documents styles (ok)
        httpSearchDocumentsResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData responseData) {
            onSearcheDocumentsOK(responseData);
            }
        });

        // Search documents - error
        httpSearchDocumentsResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData responseData) {
                onSearchDocumentsFail(responseData);
            }
        });

    }

    /**
     * Shared by setupDocumentsViewModel, which creates and observes it, and search, which hands
     * its two LiveData objects to the repository so that responses reach those observers.
     */
    ViewModelHttpResponse httpSearchDocumentsResponseViewModel;


    /**
     * Search Document ends OK
     *
     * @param responseData
     */
    protected void onSearcheDocumentsOK(C8ResponseData responseData) {
        Log.d(TAG, "Search success");
        try {
            Map<String, IC8Node> mapNodes = parseStyles(responseData.c8Response);
            // A null map means parseStyles has already shown an error toast, so the node keeps its
            // old children.
            if (mapNodes == null) {
                // Error response, already reported

            } else {
                // Delete old nodes from parents
                nodeImage.removeChildsByType("Document");
                // Attach each document to the style
                Iterator<String> iter = mapNodes.keySet().iterator();
                // Children are attached in ResultNode order, because parseStyles returns a
                // LinkedHashMap.
                while (iter.hasNext()) {
                    String key  = iter.next();
                    IC8Node node = mapNodes.get(key);
                    nodeImage.putChild(node);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            App.getApplication().showError(App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN));

        } finally {
            // The finally block runs after success, a null map and a JSONException alike. The list
            // is therefore always rebuilt from the node, and the progress indicator is always
            // turned off.
            populateList();
            recycleAdapterMenuCmd.notifyDataSetChanged();
            setProgressStatus(false);
        }
    }

    /**
     * Search Document ends KO
     *
     * @param responseData
     */
    protected void onSearchDocumentsFail(C8ResponseData responseData) {
        setProgressStatus(false);
        String msg;
        // The response wrapper may carry no C8Response; the generic unknown-error text is then
        // shown instead.
        C8Response resp = responseData.c8Response;
        if (resp != null && resp.getErrorString() != null) {
            msg = resp.getErrorString();
        } else {
            msg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        App.getApplication().showError(msg);
    }

    /**
     * Search for the documents of the style
     */
    void search() {
        setProgressStatus(true);
        // Cancel unfinished search request if any
        NetworkRepository.disableSearch(TAG_REQUEST);
        setProgressStatus(true);
        String url = nodeImage.getUrl();
        String name = nodeImage.getName();
        Log.d(TAG, "Search for documents. Style URL:" + url + " Style name:" + name);
        NetworkRepositoryDocuments networkRepository = new NetworkRepositoryDocuments();
        // The repository posts results to the ViewModel's LiveData, and those reach the observers
        // registered in setupDocumentsViewModel. TAG_REQUEST tags the request, so disableSearch
        // can cancel it when the next search starts.
        networkRepository.setC8ResponseLiveData(httpSearchDocumentsResponseViewModel.getHttpLiveData());
        networkRepository.setResponseErrorMutableLiveData(httpSearchDocumentsResponseViewModel.getHttpLiveDataError());
        networkRepository.searchDocuments(nodeImage, TAG_REQUEST);
    }

    /////////////////////////////////////////////////////////////// services /////////////////////////////////////////////////////////
    /**
     * Parse the documents response: documents are returned by URL, with their
     * revisions attached to them and generated images attached to the revisions.
     *
     * @param response
     * @return documents by URL, or null on error
     * @throws JSONException
     */
    Map<String, IC8Node> parseStyles(C8Response response) throws JSONException {
        JSONObject jsonData = response.getJsonObject();
        // A JSON body and a success flag are both required. Otherwise the method falls through to
        // the error path, which shows a toast and returns null.
        if (jsonData != null && response.isSuccessed() ) {

            JSONObject nodes;           // Array of nodes for auto expasion

            //--- Get Nodes results (1st)
            nodes = jsonData.optJSONObject("NODES");
            // With no NODES object the result is an empty map, not null. The caller then removes
            // the old Document children and shows an empty list.
            if (nodes == null) {
                // No documents
                return new LinkedHashMap<>(0);
            }

            // Generate (skel) nodes from 'Result'
            JSONArray jsonArrNodes = nodes.getJSONArray("ResultNode");
            Map<String, IC8Node> mapNodes = null;
            // getJSONArray throws JSONException when "ResultNode" or, below, "Node" is missing;
            // onSearcheDocumentsOK reports that as the generic error.
            int resultSize = jsonArrNodes.length();
            mapNodes = new LinkedHashMap<>(resultSize);

            for (int i = 0; i < resultSize; i++) {
                //--- Get And parse 1st level node
                JSONObject jsonObjNode = jsonArrNodes.getJSONObject(i);
                IC8Node node = NodeFactory.getInstance().generateNode(jsonObjNode);
                // Documents are keyed by URL. A repeated URL overwrites the earlier node but keeps
                // its first place in the LinkedHashMap order.
                mapNodes.put(node.getUrl(), node);
            }

            // Process other nodes with detail
            JSONArray jsonArrNodes2 = nodes.getJSONArray("Node");
            resultSize = jsonArrNodes2.length();
            // Detail nodes are split by type into maps keyed by URL. That lets images find their
            // revision and revisions find their document in the two passes below.
            Map<String, IC8Node> mapDocRev = new LinkedHashMap<>(resultSize);
            Map<String, IC8Node> mapImages = new LinkedHashMap<>(resultSize);
            for (int i = 0; i < resultSize; i++) {
                //--- Get And parse detail node
                JSONObject jsonObjNode = jsonArrNodes2.getJSONObject(i);
                IC8Node node = NodeFactory.getInstance().generateNode(jsonObjNode);
                // Nodes whose change attributes are null are logged and dropped; of the rest, only
                // DocumentRevision and Image are kept.
                if (node.getChangeAttributes() == null) {
                    Log.e(TAG, "!!!!!Unsupported Node Type:" + jsonObjNode.toString(2));
                } else {
                    if (node.getType().equals("DocumentRevision")) {
                        mapDocRev.put(node.getUrl(), node);
                    } else if (node.getType().equals("Image")) {
                        mapImages.put(node.getUrl(), node);
                    } else {
                        Log.e(TAG, "!!!!!!!!!!!Unexpected node:" + jsonObjNode.toString(2));
                    }
                }
            }

            // Attach generated images to their doc revision
            Iterator<String> iter = mapImages.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                IC8Node node = mapImages.get(key);
                // The "GeneratedFor" value is looked up as a revision URL. An image without that
                // attribute, or whose revision is not in this response, is attached to nothing.
                C8ChangeNodeAttribute attr = node.getChangeAttributes().get("GeneratedFor");
                if (attr != null) {
                    C8NodeTypeDocumentRevision docRev = (C8NodeTypeDocumentRevision)mapDocRev.get(attr.getValue());
                    if (docRev != null) {
                        docRev.putChild(node);
                    }
                }
            }

            // Attach doc revisions to their document
            iter = mapDocRev.keySet().iterator();
            // Each revision is linked to the ResultNode document whose URL equals the revision's
            // parent URL; revisions without a matching document are dropped.
            while (iter.hasNext()) {
                String key = iter.next();
                IC8Node node = mapDocRev.get(key);
                String parentUrl = node.getParent();
                if (parentUrl != null) {
                    // A ResultNode found under that URL must be a C8NodeTypeDocument, or the cast
                    // throws ClassCastException.
                    C8NodeTypeDocument doc = (C8NodeTypeDocument)mapNodes.get(parentUrl);
                    if (doc != null) {
                        doc.putChild(node);
                    }
                }
            }

            return mapNodes;
        }

        // Error
        String errorMsg;
        if (response.getErrorString() != null) {
            errorMsg = response.getErrorString();
        } else {
            errorMsg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        // On the error path the toast is shown here, and null tells onSearcheDocumentsOK to leave
        // the node unchanged.
        Toast.makeText(App.getApplication(), errorMsg, Toast.LENGTH_LONG).show();
        Log.e(TAG, errorMsg);

        return null;
    }

}
