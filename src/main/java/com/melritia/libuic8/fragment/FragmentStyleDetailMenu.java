/*
 * Shows a style's thumbnail, name, code and season above a RecyclerView menu of sub-screens, and
 * refreshes the style's parent relations from the server. The current IC8NodeImage is shared
 * through the Application's fragment-data store under the "com.melritia.libuic8.intent.image" key:
 * onCreate, onCreateView and onResume read it, while initMenu and onSaveInstanceState write it
 * back. initMenu builds an ordered map from title to KlassBundle and creates the adapter once,
 * restoring any selected position stored by onMainAction or onSaveInstanceState. onResume loads
 * the thumbnail with Glide, fills the text fields, then calls search, whose listener replaces the
 * style's Season, Category1, Category2 and Collection children with the nodes that parseStyles
 * returns.
 */
package com.melritia.libuic8.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterMenu;
import com.melritia.libuic8.util.ActivityUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment shows the details of a style:
 * - general info (image, name, code and season)
 * - submenu for
 *      a) Properties
 *      b) Images
 *      c) Documents
 *      d) Samples
 *      e) Reviews
 */
public class FragmentStyleDetailMenu extends FragmentBase {

    public static final String TAG = FragmentStyleDetailMenu.class.getSimpleName();

    /**
     * Key for the selected menu position in the Application's fragment-data store; appending TAG
     * keeps it apart from other fragments' keys.
     */
    public static final String ARG_SELECTED_POS                         = "selected_pos_" + TAG;

    /**
     * Resolved once, when the class is loaded, through the C8WebService singleton, so the title
     * does not change while the process lives.
     */
    static final String IMAGE_MENU_NAME = C8WebService.getInstance().getLocalizedEntry(
            "Document", "Attr", "Images");

    /**
     * Only the size of this list is read here, as the initial capacity of the menu map.
     */
    static final List<String> MENU_ITEMS_STRINGS = Arrays.asList(
            C8WebService.getInstance().getLocalizedEntry(C8WebService.EntityTypesUrl.Style.name(), "View", "Properties"),
            IMAGE_MENU_NAME,
            C8WebService.getInstance().getLocalizedPlural("Document"),
            C8WebService.getInstance().getLocalizedPlural(C8WebService.EntityTypesUrl.Sample.name()),
            C8WebService.getInstance().getLocalizedPlural(C8WebService.EntityTypesUrl.ReviewStyle.name()),
            C8WebService.getInstance().getLocalizedEntry("ConfigurableAttribute", "Attr", "Notes")
            );

    public static final Integer         CODE_IMAGE     = 100;

    /**
     * Map to fill the menu items
     */
    Map<String, KlassBundle> mapFragmentBase;

    /**
     * Created by the first initMenu call only; the null check there stops it being rebuilt on
     * every onResume.
     */
    RecycleAdapterMenu   recycleAdapterMenu;

    RecyclerView recyclerView;

    /**
     * Style/Product data
     */
    IC8NodeImage nodeImage;

    /**
     * UI VIEWS for a linked style
     */
    ImageView           imageHolder;

    TextView            styleName;
    TextView            codeName;
    TextView            seasonName;

    TextView styleLabel;
    TextView codeLabel;
    TextView seasonLabel;


    public static FragmentStyleDetailMenu newInstance() {
        return new FragmentStyleDetailMenu();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if nothing has been stored yet; onCreateView and onResume read the store
        // again.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tags the web requests sent by search with this class's full name.
        TAG_REQUEST = getClass().getName();


        View view = inflater.inflate(R.layout.style_detail_menu, container, false);

        imageHolder = (ImageView) view.findViewById(R.id.thumbnail);

        styleName = (TextView) view.findViewById(R.id.style_name);
        styleLabel = (TextView) view.findViewById(R.id.style_label);

        codeName = (TextView) view.findViewById(R.id.code_name);
        codeLabel = (TextView) view.findViewById(R.id.code_label);

        seasonName = (TextView) view.findViewById(R.id.season_name);
        seasonLabel = (TextView) view.findViewById(R.id.season_label);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        // A node found in the store replaces the one from onCreate or setNodeImage.
        IC8NodeImage currentImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        if (currentImage != null) {
            this.nodeImage = currentImage;
        }
        // Without a node no menu is built here; onResume builds it later if the store then holds a
        // node.
        if (nodeImage != null) {
            initMenu(nodeImage);
        }


        return view;
    }

    public void setNodeImage(IC8NodeImage nodeImage) {
        this.nodeImage = nodeImage;
    }

    public void initMenu(IC8NodeImage currentImageNode) {

        /*
        * NOTE:
        * To add more items to menu,
        * 1. add a String to MENU_ITEMS_STRINGS with a translated entry
        * 2. add an entry to 'addMenuItem...'-methods with the menu name
         */
        setNodeImage(currentImageNode);

        // A LinkedHashMap keeps insertion order, so the menu shows Properties, Images, Documents,
        // Samples, Reviews in the order of the addMenuItem calls. A repeated title overwrites the
        // earlier entry but keeps its original position.
        mapFragmentBase = new LinkedHashMap<String, KlassBundle>(MENU_ITEMS_STRINGS.size());

        // PROPERTIES
        addMenuItem(C8WebService.getInstance().getLocalizedEntry(C8WebService.EntityTypesUrl.Style.name(), "View", "Properties"),
                FragmentProperties.class, null);

        // DETAILED IMAGE
        Bundle args = new Bundle();

        // Republishes the node in the store so the images screen, and this fragment when it is
        // recreated, can read it.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", currentImageNode);

        // The images screen receives this flag in its arguments.
        args.putBoolean("com.melritia.libuic8.bundle.hidecolor", true);


        addMenuItem(C8WebService.getInstance().getLocalizedEntry("Document", "Attr", "Images"),
                FragmentDetailedImages.class, args);


        // DOCUMENTS
        addMenuItem(C8WebService.getInstance().getLocalizedPlural("Document"),
                FragmentDocuments.class, null);

        // SAMPLES
        addMenuItem(C8WebService.getInstance().getLocalizedPlural(C8WebService.EntityTypesUrl.Sample.name()),
                FragmentSamples.class, null);


        // REVIEWS
        addMenuItem(C8WebService.getInstance().getLocalizedPlural(C8WebService.EntityTypesUrl.ReviewStyle.name()),
                FragmentReviews.class, null);

        // Only the first call creates the adapter and restores the selection; later calls only
        // rebuild mapFragmentBase.
        if(recycleAdapterMenu == null) {
            recycleAdapterMenu = new RecycleAdapterMenu(getActivityInterface(), mapFragmentBase);
            recyclerView.setAdapter(recycleAdapterMenu);
            recycleAdapterMenu.setNodeListener(this);

            // The stored position is removed as it is read, so it is applied once. For example,
            // after onMainAction(2) the next adapter created selects the third entry; with nothing
            // stored the value stays -1.
            Serializable selectedPosSerializable = App.getApplication().getFragmentDataAndRemove(ARG_SELECTED_POS);
            int selectedPos = -1;
            if (selectedPosSerializable != null && selectedPosSerializable instanceof Integer) {
                selectedPos = ((Integer) selectedPosSerializable).intValue();
            }

            recycleAdapterMenu.setSelectedPos(selectedPos);
        }
    }


    /**
     * Pairs the fragment class with its arguments; args may be null, as for Properties, Documents,
     * Samples and Reviews.
     */
    void addMenuItem(String entryTitle, Class<? extends FragmentBase> targetClass, Bundle args) {
        mapFragmentBase.put(entryTitle, new FragmentBaseKlassBundle(args, targetClass));
    }

    /**
     * Activity variant: the entry also keeps activityEntryCode.
     */
    void addMenuItem(String entryTitle, Class<? extends FragmentActivity> targetClass, Bundle args, Integer activityEntryCode) {
        // add the activity to the map, keeping its entry code
        KlassBundle entry = new KlassBundle(args, targetClass, activityEntryCode);
        mapFragmentBase.put(entryTitle, entry);
    }


    /**
     *
     * @param activeElement, the menu entry pressed
     */
    @Override
    public void onMainAction(int activeElement){
        // Stores the pressed index so that a recreated fragment restores the same selection
        // through initMenu.
        App.getApplication().addFragmentData(ARG_SELECTED_POS, activeElement);
    }


    /**
     * State goes into the Application store rather than outState, which is passed on unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // NOTE: UI state that needs recovery is kept in the Application object
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);

        if(recycleAdapterMenu != null) {
            App.getApplication().addFragmentData(ARG_SELECTED_POS, recycleAdapterMenu.getSelectedPos());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // When the store holds a node, initMenu runs on every resume and rebuilds the menu map.
        IC8NodeImage currentImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        if(currentImage != null) {
            this.nodeImage = currentImage;

            initMenu(currentImage);
        }

        // Catches any Throwable, including the NullPointerException raised when nodeImage or its
        // thumbnail URL is null; the failure is only logged and the view keeps whatever it showed
        // before.
        try {
            String imageUrl = C8WebService.getInstance().
                    buildFullImageUrl(App.getApplication().getC8user(), nodeImage.getThumbnailUrl().getThumbnail());

            // A white rectangle shows while loading and on error; DiskCacheStrategy.ALL caches
            // both the original and the transformed image.
            Glide.with(getActivity())
                    .load(imageUrl)
			        .error(R.drawable.rectangle_white)
					.placeholder(R.drawable.rectangle_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(new DrawableImageViewTarget(imageHolder) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            super.onResourceReady(resource, transition);
                            // Asks the ImageView to measure and lay out again now that it holds
                            // the loaded drawable.
                            imageHolder.requestLayout();
                        }
                    });
        } catch (Throwable error) {
            Log.e(TAG, "No Image for style");
        }

        // Checked after the image block because the text fields and search both dereference
        // nodeImage.
        if (nodeImage == null) {
            return;
        }

        // fill the description fields
        String nullResponseName = ActivityUtils.getNonEmptyName(null);

        if (nodeImage.getName() != null) {
            styleName.setText(ActivityUtils.getNonEmptyName(nodeImage.getName()) );
        }
        else {
            styleName.setText(nullResponseName);
        }

        if (nodeImage.getCode() != null) {
            codeName.setText(ActivityUtils.getNonEmptyName(nodeImage.getCode() ));
        }
        else {
            codeName.setText(nullResponseName);
        }

        // The season field needs both the season node and its name to be non-null; otherwise it
        // shows the fallback.
        if (nodeImage.getSeasonNode() != null && nodeImage.getSeasonNode().getName() != null) {
            seasonName.setText(ActivityUtils.getNonEmptyName(nodeImage.getSeasonNode().getName()));
        }
        else {
            seasonName.setText(nullResponseName);
        }

        // Labels are localized through C8WebService on every resume.
        styleLabel.setText(C8WebService.getInstance().getLocalizedName("Style"));
        codeLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Code"));
        seasonLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "ParentSeason"));

        // refresh the relations of 'IC8NodeImage nodeImage'
        search();
    }





    /**
     * Builds a search for the style's own URL with a single relation path: Collection, then three
     * __Parent__ steps. Results arrive in listenerStyles. It reads nodeImage without a check, so
     * it must run only after the null guard in onResume.
     */
    void search() {

        // we add the url here
        String url[] = {nodeImage.getUrl()};

        String rttJson[] = {
                "Child:Collection/Child:__Parent__/Child:__Parent__/Child:__Parent__"
        };

        // TAG_REQUEST tags this request.
        C8WebService.getInstance().searchNodeByUrl(TAG_REQUEST, App.getApplication().getC8user(), url, null, rttJson, null, listenerStyles);
    }

    ICustomCallbackSelectors listenerStyles = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search success");

            try {
                // null means parseStyles already reported a failed response, and the children are
                // left as they were. An empty map means nothing was found: the four relation types
                // are still removed and nothing is added.
                Map<String, IC8Node> data = parseStyles(response);

                if (data == null) {
                    return;
                }

                // remove all relations
                nodeImage.removeChildsByType("Season");
                nodeImage.removeChildsByType("Category1");
                nodeImage.removeChildsByType("Category2");
                nodeImage.removeChildsByType("Collection");

                // now put all new childs
                for(String key : data.keySet()) {
                    // Keys are node URLs, so each node is added once.
                    IC8Node node = data.get(key);
                    nodeImage.putChild(node);
                 }

            } catch (JSONException ex) {
                // parseStyles runs before any removal, so a JSONException leaves the existing
                // children untouched.
                ex.printStackTrace();

            }
        }

        @Override
        public void requestDidFailWithError(C8Response response) {
            super.requestDidFailWithError(response);
            // Falls back to the library's generic unknown-error string when the response carries
            // no error text.
            String message = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            showError(App.getApplication(), message);
        }


    };

    /**
     * Returns null after a toast and a log line when the response has no JSON or did not succeed,
     * an empty map when there is no "NODES" object, and otherwise an insertion-ordered map from
     * node URL to node. getJSONArray throws JSONException when "Node" is missing or is not an
     * array.
     */
    Map<String, IC8Node> parseStyles(C8Response response) throws JSONException {

        JSONObject resultJSON = response.getJsonObject();

        if ((resultJSON == null) || !response.isSuccessed()) {
            String message = (response.getErrorString() != null) ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), message, Toast.LENGTH_LONG).show();
            Log.e(TAG, message);
            return null;
        }

        // get results
        JSONObject nodes = resultJSON.optJSONObject("NODES");

        if(nodes == null){
            // nothing is found in this category
            return new LinkedHashMap<String, IC8Node>(0);
        }
        else {
            JSONArray jsonArray = nodes.getJSONArray("Node");

            Map<String, IC8Node> nodesParents = new LinkedHashMap<String, IC8Node>(jsonArray.length());

            for(int i = 0; i< jsonArray.length(); i++){
                JSONObject entry = jsonArray.getJSONObject(i);

                IC8Node node = NodeFactory.getInstance().generateNode(entry);

                // A later entry with the same URL replaces the earlier node but keeps the earlier
                // position in the map.
                nodesParents.put(node.getUrl(), node);
            }

            return nodesParents;
        }

    }



}
