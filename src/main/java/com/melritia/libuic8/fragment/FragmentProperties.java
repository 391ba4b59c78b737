/*
 * Lists the properties of the image node held in the shared fragment data under the intent.image
 * key as label and value rows. On each resume it re-reads the node and rebuilds a fresh ordered
 * label-to-text map with the style name, code, season and the first Category1, Category2 and
 * Collection child where present. It then passes that map to the adapter built in onCreateView.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterLabeledText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentProperties extends FragmentBase {
    private static final String TAG = "FragmentProperties";

    /**
     * Static, so addEntry can fill it without an instance; onResume replaces it with a new map
     * before adding entries, so rows from an earlier node don't carry over.
     */
    static Map<String, String> mapLabelText;

    ImageView imageHolder;
    TextSwitcher textSwitcher;
    RecyclerView recyclerView;
    RecycleAdapterLabeledText recycleAdapterLabelText;

    int totalCount;

    IC8NodeImage nodeImage;

    /**
     * Resolves the string resource to its text and stores it as the label.
     */
    static void addEntry(int resId, String val) {
        String label = App.getApplication().getString(resId);
        addEntry(label, val);
    }

    /**
     * A label already present keeps its position and gets the new value, so duplicate labels show
     * once.
     */
    static void addEntry(String label, String val) {
        mapLabelText.put(label, val);
    }

    public static FragmentProperties newInstance() {
        return new FragmentProperties();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set to the runtime class name, so a subclass gets its own name here rather than this
        // class's.
        TAG_REQUEST = this.getClass().getName();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.style_details_properties, container, false);

        imageHolder = (ImageView) rootView.findViewById(R.id.thumbnail);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);

        // set up the RecyclerView
        recycleAdapterLabelText = new RecycleAdapterLabeledText();
        recyclerView.setAdapter(recycleAdapterLabelText);
        RecyclerView.ItemAnimator mItemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(mItemAnimator);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again here, not only in onCreate, so a node stored while the fragment was paused is
        // shown. A node must be stored by then, since its name and code are read unconditionally.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        // Insertion order is the display order: name, code, season, then the category and
        // collection entries.
        mapLabelText = new LinkedHashMap<>(5);

        C8WebService web = C8WebService.getInstance();
        addEntry(web.getLocalizedName("Style"), nodeImage.getName().toString());
        addEntry(web.getLocalizedEntry("Style", "Attr", "Code"), nodeImage.getCode());

        // season
        IC8Node season = nodeImage.getSeasonNode();
        if (season != null)
            addEntry(C8WebService.getInstance().getLocalizedName("Season"), season.getName());

        List<IC8Node> nodes;

        // For each child kind only the first match is shown; a null or empty result adds no row.
        nodes = nodeImage.findChildren("Category1");
        if (nodes != null && nodes.size() > 0)
            addEntry(web.getLocalizedEntry("Style", "Attr", "Category1"), nodes.get(0).getName());

        nodes = nodeImage.findChildren("Category2");
        if (nodes != null && nodes.size() > 0)
            addEntry(web.getLocalizedEntry("Style", "Attr", "Category2"), nodes.get(0).getName());

        nodes = nodeImage.findChildren("Collection");
        if (nodes != null && nodes.size() > 0)
            addEntry(web.getLocalizedEntry("Style", "Attr", "Collection"), nodes.get(0).getName());

        recycleAdapterLabelText.setData(mapLabelText);

    }

}
