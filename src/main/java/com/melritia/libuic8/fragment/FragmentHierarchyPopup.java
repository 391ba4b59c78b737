/*
 * Shows a list of hierarchy nodes in a dialog with one entry marked as selected. A caller builds
 * it through newInstance, which packs the type code, selected index and node array into the
 * fragment arguments. onCreateView unpacks them into a RecycleAdapterPopupMenu, and onResume sizes
 * the window and then, on the UI thread, re-lays out the view and scrolls to the selected entry.
 */
package com.melritia.libuic8.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IHierarchySelected;
import com.melritia.libuic8.activity.RecycleAdapterPopupMenu;
import com.melritia.libuic8.util.ActivityUtils;

public class FragmentHierarchyPopup extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreateView; both sides must use the
     * same keys.
     */
    public static final String KEY_SELECTED_INDEX = "key_selected_index";
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_NODES = "key_nodes";

    /**
     * Type codes for the type argument; this class only stores the value and hands it to the
     * hierarchy listener.
     */
    public static final int TYPE_SEASON = 0;
    public static final int TYPE_BRAND = 1;
    public static final int TYPE_DEPARTMENT = 2;
    public static final int TYPE_COLLECTION = 3;

    private static String TAG = "FragmentHierarchyPopup";

    RecycleAdapterPopupMenu recyclerAdapter;
    int selectedIndex;
    IC8NodeImage[] nodes;
    int type;
    RecyclerView recyclerView;

    /**
     * Use this instead of the bare constructor, since onCreateView reads these arguments without a
     * null check. The array goes in as a Serializable, so its elements must be serializable
     * whenever the arguments are saved.
     */
    public static FragmentHierarchyPopup newInstance(int type, int selectedIndex, IC8NodeImage[] nodes) {
        FragmentHierarchyPopup fragment = new FragmentHierarchyPopup();
        Bundle args = new Bundle();
        args.putInt(KEY_SELECTED_INDEX, selectedIndex);
        args.putInt(KEY_TYPE, type);
        args.putSerializable(KEY_NODES, nodes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyPopupMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hierarchy_popup, container, false);
        Bundle args = getArguments();
        type = args.getInt(KEY_TYPE);
        selectedIndex = args.getInt(KEY_SELECTED_INDEX);
        nodes = (IC8NodeImage[]) args.getSerializable(KEY_NODES);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // set up the RecyclerView
        recyclerAdapter = new RecycleAdapterPopupMenu();
        recyclerAdapter.setEntries(nodes);
        recyclerAdapter.setSelectedPos(selectedIndex);
        // Without an IHierarchySelected host the list still shows, but no listener is handed to
        // the adapter.
        if (getActivity() instanceof IHierarchySelected)
            recyclerAdapter.setHierarchyListener((IHierarchySelected) getActivity(), type);

        recyclerView.setAdapter(recyclerAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so size and scroll position are reapplied each time the dialog
        // returns to the foreground.
        setDialogPosition();
    }

    private void setDialogPosition() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        int divider = 2;
        // Example: a 1080 x 1920 display gives 1920 / 2 = 960, so the window gets y = 960 with
        // width 1080 and height 1920.
        int h_xOffset = height / divider;

        int w_xOffset = 0;
        int w_yOffset = h_xOffset;

        // full screen size, shifted down by half the screen height
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = w_xOffset;
        wlp.y = w_yOffset;
        wlp.width = width;
        wlp.height = height;

        window.setAttributes(wlp);

        // The relayout and scroll are posted only while the activity is reported running;
        // otherwise the window attributes are still set but the list is not scrolled.
        if (ActivityUtils.isActivityRunning(getActivity()))
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().requestLayout();
                    openHierarchy();
                }
            });
    }

    /**
     * Brings the entry at selectedIndex into view; recyclerView must already be set by
     * onCreateView.
     */
    public void openHierarchy() {
        recyclerView.getLayoutManager().scrollToPosition(selectedIndex);

    }

}
