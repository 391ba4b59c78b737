/*
 * Shows the revisions of one document in a grid, in one of two modes set by the fragment
 * arguments. In all-revisions mode it asks the server for revisions through a network repository
 * that posts into a view model's LiveData. The success observer parses the JSON into revision
 * nodes, attaches the other returned nodes to the revision they were generated for, replaces the
 * document's revision children and rebuilds the adapter. In the other mode each resume trims the
 * document's existing revision children down to the current revision. The selected row is kept
 * across recreation in App fragment data under ARG_SELECTED_POS.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeDocumentRevision;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterDocRevisions;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryDocumentRevisions;
import com.melritia.libuic8.register.ViewModelDocumentRevisions;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.util.ActivityUtils;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDocRevisions extends FragmentBase {

    private static final String TAG = "FragmentDocRevisions";

    /**
     * Key for the selected row position in App fragment data; it is written and read only when
     * isAllRevisions is true.
     */
    public static final String ARG_SELECTED_POS = "selected_pos_FragmentDocRevisions";


    int title_string_id;
    /**
     * Zero means the arguments gave no menu, so no options menu is requested or inflated.
     */
    int menu_resource;

    String childType;
    int list_item_resource;

    /**
     * True selects server search mode; false trims the document's local revision children to the
     * current revision on each resume.
     */
    boolean isAllRevisions;

    RecyclerView recyclerView;
    IC8Node selectedDoc;

    RecycleAdapterDocRevisions recycleAdapterRevisions;

    File imagePath;

    /**
     * Created in onCreate; search() hands both of its LiveData objects to the repository so that
     * responses reach the observers set up there.
     */
    ViewModelHttpResponse httpSearchDocumentRevisionsResponseViewModel;

    public static FragmentDocRevisions newInstance() {
        return new FragmentDocRevisions();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so the observers exist before search() can send a request.
        setupDocumentRevisionsViewModel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (menu_resource != 0) {
            inflater.inflate(menu_resource, menu);
            if (menu_resource == R.menu.menu_revisions) {
                // Only the revisions menu gets its action title replaced by localized text.
                C8Util.updateMenuTitles(menu, R.id.action_revisions, LocalizedData.getInstance().getGroupValue("_CS_Master", "View", "Revisions"));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item == null || item.getTitle() == null) {
            Log.d(TAG, "!!!!!!!!!!!Null menu. We should not be here ");
            return false;
        }
        int id = item.getItemId();
        // The analytics event uses the resource entry name of the item id, not its title.
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(id));

        if (id == R.id.action_revisions) {
            Log.d(TAG, "Call revisions");
            openRevisions();
        }
        // The super result is returned even when the revisions action was handled here.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens a new instance of this fragment for the same document in all-revisions mode. It sets
     * no menu key, so the new instance shows no options menu.
     */
    void openRevisions() {
        Bundle bn = new Bundle();
        bn.putSerializable("com.melritia.preferences.libuic8.document.revisions", selectedDoc);
        bn.putInt("com.melritia.preferences.libuic8.document.revisions.list.item", R.layout.style_view_doc);
        bn.putString("com.melritia.preferences.libuic8.document.revisions.child.type", "DocumentRevision");
        bn.putBoolean("com.melritia.preferences.libuic8.document.revisions.list.all", true);

        bn.putInt("com.melritia.preferences.libuic8.document.revisions.title", R.string.doc_revisions);

        FragmentBaseKlassBundle newFragmentRevisions = new FragmentBaseKlassBundle(bn, FragmentDocRevisions.class);

        getActivityInterface().openFragment(newFragmentRevisions);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Used by search() both to tag the request and to cancel an earlier search with the same
        // tag.
        TAG_REQUEST = this.getClass().getName();
        View view = inflater.inflate(R.layout.style_details_revisions, container, false);

        // All settings come from the arguments, so this fragment must be created with an arguments
        // Bundle.
        selectedDoc = (IC8Node) getArguments().getSerializable("com.melritia.preferences.libuic8.document.revisions");
        menu_resource = getArguments().getInt("com.melritia.preferences.libuic8.document.revisions.menu", 0);
        childType = getArguments().getString("com.melritia.preferences.libuic8.document.revisions.child.type");
        list_item_resource =  getArguments().getInt("com.melritia.preferences.libuic8.document.revisions.list.item", 0);
        isAllRevisions = getArguments().getBoolean("com.melritia.preferences.libuic8.document.revisions.list.all", false);
        title_string_id = getArguments().getInt("com.melritia.preferences.libuic8.document.revisions.title");
        if (menu_resource != 0) {
            setHasOptionsMenu(true);
        }
        TextSwitcher txtVName = (TextSwitcher) view.findViewById(R.id.style_label);
        txtVName.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return ActivityUtils.getTextViewHeader(getActivity());
            }
        });
        txtVName.setInAnimation(getContext(), android.R.anim.slide_in_left);
        txtVName.setOutAnimation(getContext(), android.R.anim.slide_out_right);
        txtVName.setText(App.getApplication().getString(title_string_id));
        // For the current-revision title, a non-empty localized label replaces the resource string
        // that was set just above.
        if (title_string_id == R.string.style_detail_current_revision) {
            String currentRevison = LocalizedData.getInstance().getGroupValue("_CS_AbstractRevisable", "Attr", "CurrentRevision");
            if (!TextUtils.isEmpty(currentRevison)) {
                txtVName.setText(currentRevison);
            }
        }


        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
                App.getApplication().getResources().getInteger(R.integer.grid_span_pages));
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(gridLayoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        onMyViewCreated(view, savedInstanceState);

        // Only all-revisions mode fetches. The result arrives later through the observer, which
        // replaces the adapter that onResume created.
        if (isAllRevisions) {
            search();
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // -1 stands for no selected row.
        int selectPos = -1;

        if (!isAllRevisions) {
            // Removes children from selectedDoc itself, so the trimmed list is also what the
            // adapter below is built from.
            filterNodes();
        }


        // The first resume builds the adapter. Later resumes reuse it and keep its selected
        // position. If the storage permission flag is true, the pending download runs and the flag
        // is cleared so that it runs only once.
        if (recycleAdapterRevisions == null) {
            recycleAdapterRevisions = new RecycleAdapterDocRevisions(this, selectedDoc, childType, list_item_resource);
        } else {
            if (ActivityUtils.permisionWriteExternalStorage != null && ActivityUtils.permisionWriteExternalStorage) {
                recycleAdapterRevisions.downloadFile();
                ActivityUtils.permisionWriteExternalStorage = null;
            }
            selectPos = recycleAdapterRevisions.getSelectedPos();
        }
        recyclerView.setAdapter(recycleAdapterRevisions);

        //Set the listeners
        recycleAdapterRevisions.setNodeListener(this);
        if (isAllRevisions) {
            // A position stored by onMainAction or onSaveInstanceState is taken and removed here,
            // and it overrides the adapter's own position. For example, a tap on row 3 stores 3;
            // on return, 3 is read, removed and selected.
            Serializable selectedPosSerial = App.getApplication().getFragmentDataAndRemove(ARG_SELECTED_POS);
            if (selectedPosSerial != null && selectedPosSerial instanceof Integer) {
                selectPos = (Integer) selectedPosSerial;
            }
        }
        recycleAdapterRevisions.setSelectedPos(selectPos);
        recycleAdapterRevisions.notifyDataSetChanged();


    }

    @Override
    public void onMainAction(int pos) {
        super.onMainAction(pos);
        if (isAllRevisions) {
            // Remembers the tapped row so that the next onResume can restore it.
            App.getApplication().addFragmentData(ARG_SELECTED_POS, pos);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (isAllRevisions) {
            // Saves the adapter's current selection into the shared App store rather than into the
            // bundle.
            App.getApplication().addFragmentData(ARG_SELECTED_POS, recycleAdapterRevisions.getSelectedPos());
        }
    }

    /**
     * Keeps only the revision whose URL equals the CurrentRevision attribute value. For children
     * A, B and C with CurrentRevision B, A and C are removed. If the attribute is missing, every
     * DocumentRevision child is removed. The list is read before any removal.
     */
    void filterNodes() {
        List<IC8Node> nodes = selectedDoc.findChildren("DocumentRevision");
        String currentRevision;
        if (selectedDoc.getChangeAttributes().get("CurrentRevision") != null) {
            currentRevision = selectedDoc.getChangeAttributes().get("CurrentRevision").getValue();
        } else {
            currentRevision = null;
        }
        if (currentRevision == null) {
            //remove all
            selectedDoc.removeChildsByType("DocumentRevision");
        } else {
            for (IC8Node node : nodes) {
                String url = node.getUrl();
                if (!url.equals(currentRevision)) {
                    selectedDoc.removeChild(url);
                }
            }
        }
    }

    void setupDocumentRevisionsViewModel() {
        // Scoped to this fragment, so the view model and its LiveData outlive configuration
        // changes, and the observers follow the fragment's lifecycle.
        ViewModelDocumentRevisions loginViewModel = new ViewModelProvider(this).
                get(ViewModelDocumentRevisions.class);
        httpSearchDocumentRevisionsResponseViewModel = loginViewModel;

        loginViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onSearcheDocumentRevisionsOK(c8ResponseData);
            }
        });
        loginViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData c8ResponseData) {
                onSearchDocumentRevisionsFail(c8ResponseData);
            }
        });
    }

    /**
     * A null parse result, which means the response failed, leaves the children unchanged. A map
     * replaces every DocumentRevision child with the parsed revisions. A JSONException is only
     * printed.
     */
    protected void onSearcheDocumentRevisionsOK(C8ResponseData c8ResponseData) {
        Log.d(TAG, "Search success");
        int pushedButton = -1;
        try {
            Map<String, IC8Node> revisions = parseDocumentRevisions(c8ResponseData.c8Response);
            if (revisions != null) {
                selectedDoc.removeChildsByType("DocumentRevision");
                for (String id : revisions.keySet()) {
                    IC8Node revision = revisions.get(id);
                    selectedDoc.putChild(revision);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs in every case, so the progress indicator is always hidden and
            // the list rebuilt, keeping the old selection or -1.
            setProgressStatus(false);
            if (recycleAdapterRevisions != null) {
                pushedButton = recycleAdapterRevisions.getSelectedPos();
            }
            // A new adapter is built rather than notifying the old one, so it reads the document's
            // updated children.
            recycleAdapterRevisions = new RecycleAdapterDocRevisions(this, selectedDoc, childType, list_item_resource);
            recyclerView.setAdapter(recycleAdapterRevisions);
            recycleAdapterRevisions.setSelectedPos(pushedButton);
            recycleAdapterRevisions.notifyDataSetChanged();
        }
    }

    protected void onSearchDocumentRevisionsFail(C8ResponseData c8ResponseData) {
        setProgressStatus(false);
        String error;
        // Uses the server's error text when there is one, and otherwise the generic unknown-error
        // string.
        if (c8ResponseData.c8Response != null && c8ResponseData.c8Response.getErrorString() != null) {
            error = c8ResponseData.c8Response.getErrorString();
        } else {
            error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        App.getApplication().showError(error);
    }

    void search() {
        setProgressStatus(true);
        // Cancels any earlier search tagged with TAG_REQUEST before starting this one.
        NetworkRepository.disableSearch(TAG_REQUEST);
        setProgressStatus(true);
        Log.d(TAG, "Search for document revisions. Document URL:" + selectedDoc.getUrl() + " Document name:" + selectedDoc.getName());
        NetworkRepositoryDocumentRevisions networkRepository = new NetworkRepositoryDocumentRevisions();
        // Wiring both LiveData objects routes success to onSearcheDocumentRevisionsOK and failure
        // to onSearchDocumentRevisionsFail.
        networkRepository.setC8ResponseLiveData(httpSearchDocumentRevisionsResponseViewModel.getHttpLiveData());
        networkRepository.setResponseErrorMutableLiveData(httpSearchDocumentRevisionsResponseViewModel.getHttpLiveDataError());
        networkRepository.searchDocumentRevisions(selectedDoc, TAG_REQUEST);
    }


    /**
     * Returns null when the response is unsuccessful or has no JSON, an empty map when NODES is
     * absent, and otherwise the revisions keyed by URL in server order. A missing ResultNode array
     * makes getJSONArray throw JSONException.
     */
    Map<String, IC8Node> parseDocumentRevisions(C8Response c8Response) throws JSONException {

        JSONObject jsonResponse = c8Response.getJsonObject();
        if (jsonResponse != null && c8Response.isSuccessed()) {
            JSONObject jsonNodes = jsonResponse.optJSONObject("NODES");
            if (jsonNodes != null) {

                Map<String, IC8Node> revisions;
                //DocumentRevision
                JSONArray jsonNodesDocRevisions = jsonNodes.getJSONArray("ResultNode");
                int length = jsonNodesDocRevisions.length();
                // LinkedHashMap keeps server order. A repeated URL replaces the earlier value but
                // keeps its first position.
                revisions = new LinkedHashMap<>(length);
                for (int i = 0; i < length; i++) {
                    JSONObject nodeJson = jsonNodesDocRevisions.getJSONObject(i);
                    IC8Node revision = NodeFactory.getInstance().generateNode(nodeJson);
                    revisions.put(revision.getUrl(), revision);
                }

                Map<String, IC8Node> children = new LinkedHashMap<>(100);
                // If there is no Node array, ResultNode is read again, so the revision nodes
                // themselves become candidate children in this second pass.
                JSONArray jsonNodesContainer = jsonNodes.optJSONArray("Node");
                if (jsonNodesContainer == null) {
                    jsonNodesContainer = jsonNodes.optJSONArray("ResultNode");
                }
                if (jsonNodesContainer != null) {
                    length = jsonNodesContainer.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject nodeJson = jsonNodesContainer.getJSONObject(i);
                        IC8Node child = NodeFactory.getInstance().generateNode(nodeJson);
                        // Nodes without change attributes are logged and left out, because the
                        // owner lookup below reads those attributes.
                        if (child.getChangeAttributes() != null) {
                            children.put(child.getUrl(), child);
                        } else {
                            Log.e(TAG, "!!!!!Unsupported Node Type:" + nodeJson.toString(2));
                        }
                    }
                    //Search owner
                    for (String childUrl : children.keySet()) {
                        IC8Node childNode = children.get(childUrl);
                        // Each child is attached to the revision whose URL equals its GeneratedFor
                        // value. Children with no match are dropped. The matched node must be a
                        // C8NodeTypeDocumentRevision, or the cast throws.
                        C8ChangeNodeAttribute changeAttribute = childNode.getChangeAttributes().get("GeneratedFor");
                        if (changeAttribute != null) {
                            C8NodeTypeDocumentRevision parent = (C8NodeTypeDocumentRevision) revisions.get(changeAttribute.getValue());
                            if (parent != null) {
                                parent.putChild(childNode);
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "!!!!!!!No nodes found!!!!!!!");
                }
                ;
                return revisions;
            } else {
                return new LinkedHashMap<>(0);
            }
        } else {
            // On failure a toast and a log line report the error, and null tells the caller to
            // leave the document unchanged.
            String error;
            if (c8Response.getErrorString() != null) {
                error = c8Response.getErrorString();
            } else {
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return null;
        }
    }

}
