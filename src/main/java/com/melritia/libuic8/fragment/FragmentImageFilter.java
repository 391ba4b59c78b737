/*
 * Lets the user filter images by tag in a dialog, passing its inputs and results through the
 * application's shared fragment data rather than fragment arguments. newInstance stores the
 * directory path and a change listener, and setupData reads them back together with the tag list,
 * the previously chosen tag set and flags keyed by that path. Besides the checked tag list the
 * view shows special rows, either 'All' or the blanks row depending on the is_all flag, plus 'Non
 * blanks', and the click handlers and onListItemSelected keep their checked states consistent.
 * Select writes the chosen set and flags back under the same path-based keys and calls
 * onDataChanged; Cancel or a dialog cancel calls onDataChangeCancelled; both then dismiss.
 */
package com.melritia.libuic8.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.CImageTag;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.ICommentChanged;
import com.melritia.libuic8.activity.RecycleAdapterCheckedTags;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class FragmentImageFilter extends DialogFragment implements IListItemSelected {

    private static String TAG = "FragmentImageFilter";


    private static String TAG_FILTER_TAGS = "FragmentImageFilterTags";

    private static String TAG_REQUEST = "com.melritia.libuic8.fragment.FragmentImageFilter";

    /**
     * Base keys for the shared fragment data; the per-directory ones get the path appended by
     * getImageDataKey.
     */
    public static final String KEY_FILES = TAG_REQUEST + ".files";
    public static final String KEY_FILES_SET = TAG_REQUEST + ".files.set";
    public static final String KEY_TAGS = TAG_REQUEST + ".tags";
    public static final String KEY_TAGS_SET = TAG_REQUEST + ".tags.set";
    public static final String KEY_TAGS_NOT_EMPTY = TAG_REQUEST + ".tags.set.not_empty";
    public static final String KEY_TAGS_All = TAG_REQUEST + ".tags.set.all";

    public static final String KEY_DIR_PATH = TAG_REQUEST + ".dir.path";

    ArrayList<CImageTag> listTags;
    LinkedHashSet<CImageTag> setTags;

    RecycleAdapterCheckedTags recyclerAdapterTags;
    RecyclerView recyclerViewTags;

    CheckedTextView itemAll;
    /**
     * Chooses which special row is shown: 'All' when true, the blanks row when false; setupData
     * reloads it with true passed as the fallback.
     */
    boolean isAll = true;

    CheckedTextView itemNone;
    CheckedTextView itemNonBlanks;
    boolean isNoneBlanksSelected;

    View line1, line2, line3;
    IDataChanged listener;
    String dirPath;

    /**
     * Nothing is put in the fragment arguments; the path and listener go to the application's
     * shared data, where setupData looks them up by the same keys.
     */
    public static FragmentImageFilter newInstance(ArrayList<CImageTag> listTags, String dirPath, IDataChanged listener) {
        FragmentImageFilter fragment = new FragmentImageFilter();

        App.getApplication().addFragmentData(KEY_DIR_PATH, dirPath);
        App.getApplication().addFragmentData("com.melritia.data.changed", listener);

        return fragment;
    }

    public static String getImageTagKey(String dirPath) {
        return getImageDataKey(KEY_TAGS, dirPath);
    }

    public static String getImageFileKey(String dirPath) {
        return getImageDataKey(KEY_FILES, dirPath);
    }

    /**
     * Appending the path gives each directory its own entries; a null path yields the bare key.
     * Example: KEY_TAGS with "/photos" gives
     * "com.melritia.libuic8.fragment.FragmentImageFilter.tags/photos".
     */
    public static String getImageDataKey(String key, String dirPath) {
        if (dirPath != null) {
            return key + dirPath;
        } else
            return key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyPreferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before the views are built: the adapter, the isAll branch and
        // isNonBlankItemVisible all read fields it fills.
        setupData();

        View rootView = inflater.inflate(R.layout.filter_images_tags, container, false);

        String title = App.getApplication().getString(R.string.svg_img_select_filter);
        String localized = LocalizedData.getInstance().getGroupValue("Image", "Attr", "Tags");
        if (localized != null)
            title = localized;

        // Uses the dialog's own title view if the theme provides one, falling back to the label
        // inside the layout.
        TextView titleWidget =  getDialog().findViewById(android.R.id.title);;
        if (titleWidget == null)
            titleWidget = rootView.findViewById(R.id.label_tags);
        if (titleWidget != null) {
            titleWidget.setGravity(Gravity.CENTER);
            titleWidget.setTextColor(Color.BLACK);
            titleWidget.setText(title);
        }

        recyclerViewTags = (RecyclerView) rootView.findViewById(R.id.recycler_view_tags);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewTags.setLayoutManager(mLayoutManager);

        // set up the RecyclerView
        recyclerAdapterTags = new RecycleAdapterCheckedTags(listTags, setTags, this);
        recyclerViewTags.setAdapter(recyclerAdapterTags);

        itemAll = rootView.findViewById(R.id.item_all);
        C8Util.localizeFromC8EmptyModule(itemAll, "SelectAll");
        line1 = rootView.findViewById(R.id.grey_line_1);
        itemNone = rootView.findViewById(R.id.item_none);
        C8Util.localizeFromC8EmptyModule(itemNone, "FILTER_BLANKS");
        line2 = rootView.findViewById(R.id.grey_line_2);

        boolean isEmptySet = recyclerAdapterTags.getSelected().isEmpty();
        if (isAll) {
            itemAll.setVisibility(View.VISIBLE);
            line1.setVisibility(View.VISIBLE);
            // The 'All' row starts checked only when no tags are selected.
            RecycleAdapterCheckedTags.setChecked(itemAll, isEmptySet);
            // Clicking 'All' while it is unselected clears every tag choice, checks 'All' and
            // unchecks 'Non blanks'; clicking it when already selected changes nothing.
            // itemNonBlanks is assigned further down in this method, before any click can arrive.
            itemAll.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    boolean isSelected = itemAll.isSelected();
                    FirebaseAnalyticsUtils.logClick(FragmentImageFilter.TAG, App.getApplication().getC8user(), null, "All", String.valueOf(isSelected));

                    if (!isSelected) {
                        recyclerAdapterTags.clearSelection();
                        RecycleAdapterCheckedTags.setChecked(itemAll, true);
                        RecycleAdapterCheckedTags.setChecked(itemNonBlanks, false);
                    }
                }
            }));

            itemNone.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        } else {
            itemAll.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);

            itemNone.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
            RecycleAdapterCheckedTags.setChecked(itemNone, isEmptySet);
            // Same behaviour as the 'All' handler, applied to the blanks row, without the
            // analytics call.
            itemNone.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    boolean isSelected = itemNone.isSelected();
                    if (!isSelected) {
                        recyclerAdapterTags.clearSelection();
                        RecycleAdapterCheckedTags.setChecked(itemNone, true);
                        RecycleAdapterCheckedTags.setChecked(itemNonBlanks, false);
                    }
                }
            }));
        }

        boolean isNonBlanksVisible = isNonBlankItemVisible();
        itemNonBlanks = rootView.findViewById(R.id.item_non_blanks);
        C8Util.localizeFromC8EmptyModule(itemNonBlanks, "FILTER_NON_BLANKS");
        line3 = rootView.findViewById(R.id.grey_line_3);
        if (isNonBlanksVisible) {
            itemNonBlanks.setVisibility(View.VISIBLE);
            line3.setVisibility(View.VISIBLE);
            RecycleAdapterCheckedTags.setChecked(itemNonBlanks, isNoneBlanksSelected);
            // Toggles 'Non blanks': turning it on clears the tag choices and unchecks 'All' and
            // the blanks row; turning it off checks both of them again.
            itemNonBlanks.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    boolean isSelected = itemNonBlanks.isSelected();
                    FirebaseAnalyticsUtils.logClick(FragmentImageFilter.TAG, App.getApplication().getC8user(), null, "No Blanks", String.valueOf(isSelected));

                    if (!isSelected) {
                        recyclerAdapterTags.clearSelection();
                        RecycleAdapterCheckedTags.setChecked(itemNonBlanks, true);
                        RecycleAdapterCheckedTags.setChecked(itemAll, false);
                        RecycleAdapterCheckedTags.setChecked(itemNone, false);
                    } else {
                        RecycleAdapterCheckedTags.setChecked(itemNonBlanks, false);
                        RecycleAdapterCheckedTags.setChecked(itemAll, true);
                        RecycleAdapterCheckedTags.setChecked(itemNone, true);
                    }
                }
            }));
        } else {
            itemNonBlanks.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
        }

        // Reconciles the special rows with the loaded state in three cases: no tags and non-blanks
        // off checks 'All' and the blanks row; non-blanks on unchecks them; tags selected unchecks
        // all three, so the tag list alone defines the filter.
        if (recyclerAdapterTags.getSelected().isEmpty() && !itemNonBlanks.isChecked()) {
            RecycleAdapterCheckedTags.setChecked(itemAll, true);
            RecycleAdapterCheckedTags.setChecked(itemNone, true);
        } else if (itemNonBlanks.isChecked()){
            RecycleAdapterCheckedTags.setChecked(itemAll, false);
            RecycleAdapterCheckedTags.setChecked(itemNone, false);
        } else {
            RecycleAdapterCheckedTags.setChecked(itemAll, false);
            RecycleAdapterCheckedTags.setChecked(itemNone, false);
            RecycleAdapterCheckedTags.setChecked(itemNonBlanks, false);
        }

        // nothing selected at all: fall back to "all"
        if (recyclerAdapterTags.getSelected().isEmpty() && !itemNonBlanks.isChecked() && !itemAll.isChecked()) {
            RecycleAdapterCheckedTags.setChecked(itemAll, true);
            RecycleAdapterCheckedTags.setChecked(itemNone, true);
        }

        Button select = rootView.findViewById(R.id.filter_select);
        C8Util.localizeFromC8EmptyModule(select, "Select");
        select.setOnClickListener(new OnClickSafeListener(new Runnable() {
           @Override
            public void run() {
                FirebaseAnalyticsUtils.logButton(FragmentImageFilter.TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(R.id.filter_select));

                onSelect();
           }
        }));

        Button cancel = rootView.findViewById(R.id.filter_cancel);
        C8Util.localizeFromC8EmptyModule(cancel, "Cancel");
        cancel.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                FirebaseAnalyticsUtils.logButton(FragmentImageFilter.TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(R.id.filter_cancel));

                onCancel();
            }
        }));


        return rootView;
    }

    protected void setupData() {
        // All state comes from the shared store; this runs again from onResume, so values stored
        // while the dialog was paused are picked up.
        dirPath = (String) App.getApplication().getFragmentData(KEY_DIR_PATH);

        // list
        CImageTag[] listData = (CImageTag[]) App.getApplication().getFragmentData(getImageDataKey(KEY_TAGS, dirPath), new CImageTag[0]);
        listTags = new ArrayList<CImageTag>(listData.length);
        Collections.addAll(listTags, listData);

        // This is the set onSelect saves, so reopening for the same path restores the last
        // selection; a new empty set is used when none is stored.
        setTags = (LinkedHashSet<CImageTag>)App.getApplication().getFragmentData(getImageDataKey(KEY_TAGS_SET, dirPath));
        if (setTags == null)
            setTags = new LinkedHashSet<CImageTag>(10);

        listener = (IDataChanged) App.getApplication().getFragmentData("com.melritia.data.changed");

        // Unlike the other entries, this flag is read under a fixed key, not one built from
        // dirPath.
        isAll = (Boolean)App.getApplication().getFragmentData("com.melritia.data.is_all", true);

        isNoneBlanksSelected = (Boolean)App.getApplication().getFragmentData(getImageDataKey(KEY_TAGS_NOT_EMPTY, dirPath), false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel (DialogInterface dialog) {
        super.onCancel(dialog);

        onCancel();
    }

    /**
     * Calls commentStopped on the host when it implements ICommentChanged; other hosts are
     * ignored.
     */
    void notifyFiltersChanged() {
        if (getActivity() instanceof  ICommentChanged)
            ((ICommentChanged)getActivity()).commentStopped();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start time for the 'Exit' screen event logged in onPause.
        mStartTime = SystemClock.elapsedRealtime();

        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Enter", 0.0);

        // Placement needs the dialog's window, so it happens here; the fields are then reloaded
        // and the adapter is asked to rebind its rows.
        setDialogPosition();

        setupData();
        recyclerAdapterTags.notifyDataSetChanged();
    }

    private double mStartTime;

    @Override
    public void onPause() {
        super.onPause();

        // Example: resumed at 10000 ms and paused at 13500 ms gives 3500 / 1000.0 = 3.5 seconds;
        // the double divisor keeps the fraction.
        double seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000.0;
        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Exit", seconds);
        mStartTime = 0;

        NetworkRepository.disableSearch(TAG_REQUEST);
    }

    private void setDialogPosition() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The dialog gets half the width and half the height in both orientations; only the offset
        // direction differs. Example: 1920 x 1080 landscape gives x = 960, width 960, height 540;
        // 1080 x 1920 portrait gives y = 960, width 540, height 960.
        boolean isLandscape = width > height;
        int offsetHorz = 0;
        int offsetVert = 0;
        if (isLandscape) {
            offsetHorz = width / 2;
            width /= 2;
            height /= 2;
        } else {
            offsetVert = height / 2;
            height /= 2;
            width /= 2;
        }

        Window window = getDialog().getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = offsetHorz;
        wlp.y = offsetVert;
        wlp.width = width;
        wlp.height = height;

        window.setAttributes(wlp);

        if (ActivityUtils.isActivityRunning(getActivity()))
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().requestLayout();
                }
            });
    }


    /**
     * Saves the adapter's chosen set and the 'Non blanks' and 'All' states under the path-based
     * keys before notifying, so the values are already stored when onDataChanged runs.
     */
    void onSelect() {
        LinkedHashSet<CImageTag> selectedSet = recyclerAdapterTags.getSelected();
        App.getApplication().addFragmentData(getImageDataKey(KEY_TAGS_SET, dirPath), selectedSet);

        boolean isNonEmptySelected = itemNonBlanks.isChecked();
        App.getApplication().addFragmentData(getImageDataKey(KEY_TAGS_NOT_EMPTY, dirPath), isNonEmptySelected);

        boolean isAllSelected = itemAll.isChecked();
        App.getApplication().addFragmentData(getImageDataKey(KEY_TAGS_All, dirPath), isAllSelected);

        if (listener != null)
            listener.onDataChanged();
        dismiss();
    }

    /**
     * Leaves the stored filter untouched; only the listener's cancel callback runs before
     * dismissing.
     */
    void onCancel() {
        if (listener != null)
            listener.onDataChangeCancelled();
        dismiss();
    }

    /**
     * The 'Non blanks' row is hidden when there are no tags, or when the only tag has an empty or
     * null Value, and shown otherwise. It reads listTags, so setupData must have run first.
     */
    boolean isNonBlankItemVisible() {
        if (listTags == null || listTags.size() == 0)
            return false;
        else if (listTags != null && listTags.size() == 1 && ActivityUtils.isEmtyOrNull(listTags.get(0).getFieldVal("Value")))
            return false;
        else
            return true;
    }

    /**
     * Called for each tag toggle with the new state and the row position, which indexes listTags
     * for logging. Any tag change switches 'Non blanks' off; if a tag was unchecked and none
     * remain, 'All' and the blanks row are checked again, otherwise both are unchecked.
     */
    @Override
    public void onListItemSelected(boolean isSelected, Integer pos) {
        // on any list item selected, check here
        RecycleAdapterCheckedTags.setChecked(itemNonBlanks, false);

        FirebaseAnalyticsUtils.logClick(TAG_FILTER_TAGS, App.getApplication().getC8user(), null, listTags.get(pos).getFieldVal("Value"), String.valueOf(isSelected));

        if (!isSelected && recyclerAdapterTags.getSelected().isEmpty()) {
            RecycleAdapterCheckedTags.setChecked(itemAll, true);
            RecycleAdapterCheckedTags.setChecked(itemNone, true);
            return;
        }

        RecycleAdapterCheckedTags.setChecked(itemAll, false);
        RecycleAdapterCheckedTags.setChecked(itemNone, false);
    }

}
