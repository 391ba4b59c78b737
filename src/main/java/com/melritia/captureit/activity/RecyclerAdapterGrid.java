/*
 * Shows a sliding window of node images as grid cells in a RecyclerView. Each image carries its
 * own record number (getPos), and firstRecord/lastRecord hold the numbers of the first and last
 * items held. addNodes appends or prepends a page and trims the opposite end once the list reaches
 * the configured maximum, while getPrevStart/getPrevEnd/getNextStart/getNextEnd derive the record
 * ranges to request next. Binding picks a thumbnail URL, loads it with Glide, fills labels and
 * wires click listeners that open a detail screen or toggle favorites through C8WebService. Reads
 * and writes of nodeImageList go through the shared lock object.
 */
package com.melritia.captureit.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.captureit.R;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.Constants;
import com.melritia.captureit.util.IHelper;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.ViewPagerDetailActivity;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Each row is bound from nodeImageList by adapter position, and the row's views are reached
 * through the StyleViewHolder stored as the tag of each clickable view.
 */
public class RecyclerAdapterGrid extends RecyclerView.Adapter<RecyclerAdapterGrid.StyleViewHolder> {

    private static final String TAG = "RecyclerAdapter";

    /**
     * Cast from the constructor's Context, so that constructor throws ClassCastException unless it
     * is given a FragmentActivity; Glide and startActivity both use it.
     */
    private FragmentActivity mContext;

    /**
     * Passed as the request tag to doFavorite and deleteFavoriteUrl.
     */
    private String HTTP_TAG;
    /**
     * When true, a successful favorite removal also deletes that row from the list.
     */
    boolean isFavoriteList;
    /**
     * Decides whether the star is shown and whether the label and thumbnail listeners are attached
     * during binding.
     */
    boolean isCheckerVisible;
    /**
     * Selection mode: taps toggle the item's favorite flag locally as a check box instead of
     * calling the server or opening details, and the code column shows tags.
     */
    boolean isChecker = false;
    private boolean showImageDetails;

    public boolean isShowImageDetails() {
        return showImageDetails;
    }

    public void setShowImageDetails(boolean showImageDetails) {
        this.showImageDetails = showImageDetails;
    }

    /**
     * This object will be used to synchronized all the access to
     * nodeImageList
     */
    final Object lock = new Object();
    private ArrayList<IC8NodeImage> nodeImageList;
    /**
     * firstRecord and lastRecord hold the getPos values of the first and last list items, not list
     * indexes; the paging getters and addNodes compare against them.
     */
    int lastRecord;
    int firstRecord;
    private boolean isHideColor;
    private boolean isUseParentAttrs;
    private boolean isHideStar;
    /**
     * Parent image used as a fallback source for the code and season name when isUseParentAttrs is
     * true.
     */
    private IC8NodeImage nodeImage;
    /**
     * When set, detail screens are started for a result through it and progress is shown through
     * it; when null, plain startActivity is used and progress calls are skipped.
     */
    private IHelper fragmentHelper;

    /**
     * Activity opened by row taps; null disables that navigation.
     */
    Class activityKlass;

    public RecyclerAdapterGrid(Context context,
                               ArrayList<IC8NodeImage> nodeImageList, boolean isHideColor, IC8NodeImage nodeImage, boolean isHideStar, boolean isUseParentAttrs) {
        super();
        this.nodeImageList = nodeImageList;
        this.mContext = (FragmentActivity) context;
        this.isHideColor = isHideColor;
        this.isHideStar = isHideStar;
        this.nodeImage = nodeImage;
        this.isUseParentAttrs = isUseParentAttrs;

        // Defaults to DetailActivity; setActivityKlass can change or clear it after construction.
        this.activityKlass = DetailActivity.class;
    }

    public Class getActivityKlass() {
        return activityKlass;
    }

    public void setActivityKlass(Class activityKlass) {
        this.activityKlass = activityKlass;
    }

    public RecyclerAdapterGrid(Context context,
                               ArrayList<IC8NodeImage> nodeImageList) {
        this(context, nodeImageList, false, null, false, false);
    }

    public RecyclerAdapterGrid(Context context,
                               ArrayList<IC8NodeImage> nodeImageList, boolean isHideColor, boolean isHideStar) {
        this(context, nodeImageList, isHideColor, null, isHideStar, false);
    }

    public RecyclerAdapterGrid(Context context,
                               ArrayList<IC8NodeImage> nodeImageList, boolean isHideColor) {
        this(context, nodeImageList, isHideColor, null, false, false);
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With a null root the layout's own layout_ attributes are not applied against the
        // RecyclerView, so the cell takes default layout parameters.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.style_view_grid_more, null);
        return new StyleViewHolder(v);
    }

    /**
     * Bounds-checked read under the lock: returns null for a null list, a negative position
     * (including RecyclerView.NO_POSITION) or a position at or past the size, so callers check for
     * null instead of catching exceptions.
     */
    public IC8NodeImage getNodeImage(int position) {
        synchronized (lock) {
            if (nodeImageList == null) {
                return null;
            }
            if (position >= nodeImageList.size() || position < 0) {
                return null;
            }
            return nodeImageList.get(position);
        }
    }

    @Override
    public void onBindViewHolder(final StyleViewHolder customViewHolder, int position) {

        final int pos = position;
        IC8NodeImage nodeImage = getNodeImage(position);
        if (nodeImage == null) {
            Log.e(TAG, "Position " + position + " wrong. List size:" + nodeImageList.size()
                    + " firstPosition:" + firstRecord + " lastRecord:" + lastRecord);
            return;
        }

        // Fallback chain: thumbnail, then small image, then viewable, each skipped if null or
        // blank; durl is used last and only when it starts with "cf". If all fail, the value left
        // from the viewable step is what gets passed on.
        String useThisThumbnail = nodeImage.getThumbnailUrl().getThumbnail();
        if (useThisThumbnail == null || useThisThumbnail.trim().isEmpty()) {
            useThisThumbnail = nodeImage.getThumbnailUrl().getSmallImage();
            if (useThisThumbnail == null || useThisThumbnail.trim().isEmpty()) {
                useThisThumbnail = nodeImage.getThumbnailUrl().getViewable();
                if (useThisThumbnail == null || useThisThumbnail.trim().isEmpty()) {

                    String durl = nodeImage.getThumbnailUrl().getDurl();
                    if (durl != null && durl.startsWith("cf")) {
                        useThisThumbnail = durl;
                    }

                }
            }
        }

        C8WebService.getInstance();
        // buildFullImageUrl combines the current user with the chosen URL.
        String fullUrl = C8WebService.buildFullImageUrl(App.getApplication().getC8user(), useThisThumbnail);

        // When an SSO cookie exists, the URL is wrapped by getSsoGlideUrl so Glide sends it;
        // otherwise the plain URL is loaded. The same white rectangle serves as placeholder and
        // error image, and every decoded and source copy is disk-cached.
        Glide
                .with(mContext)
                .load(
                        VolleyHttpClient.getSsoCookie()==null?fullUrl:C8WebService.getSsoGlideUrl(fullUrl)
                )
                .error(R.drawable.rectangle_white)
                .placeholder(R.drawable.rectangle_white)

                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(new DrawableImageViewTarget(customViewHolder.thumbnail) {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        super.onResourceReady(drawable, transition);

                        // The loaded image can change the cell's size, so both the thumbnail and
                        // the star overlaid on it are asked to lay out again.
                        customViewHolder.thumbnail.requestLayout();
                        customViewHolder.star.requestLayout();
                    }

                });

        // Shared by the label and layout views; the holder is read from the clicked view's tag,
        // which is why each of those views gets setTag(customViewHolder) below.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RecyclerAdapterGrid.StyleViewHolder holder = (RecyclerAdapterGrid.StyleViewHolder) view.getTag();
                // Read at click time, not bind time, so a row that moved since binding still
                // resolves to its current item.
                int position = holder.getAdapterPosition();

                if (isChecker) {
                    changeFavStatus(position);

                } else {

                    if (activityKlass != null) {

                        IC8NodeImage itemNode = getNodeImage(position);

                        Intent intent = new Intent(view.getContext(),
                                activityKlass);
                        intent.putExtra(
                                "com.melritia.captureit.intent.nodeimage",
                                itemNode);
                        // The detail screen receives the item itself plus the hide-color flag
                        // under these keys.
                        intent.putExtra("com.melritia.captureit.bundle.hidecolor", isHideColor);

                        if (fragmentHelper != null) {
                            // Routed through the helper with CODE_DETAIL_ACTIVITY so the result
                            // returns to the helper's screen.
                            fragmentHelper.startActivityForResult(intent, Constants.CODE_DETAIL_ACTIVITY);
                        } else {
                            mContext.startActivity(intent);
                        }
                    }

                }
            }
        };

        View.OnClickListener starListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RecyclerAdapterGrid.StyleViewHolder holder = (RecyclerAdapterGrid.StyleViewHolder) view.getTag();
                int adapterPosition = holder.getAdapterPosition();
                changeFavStatus(adapterPosition);
                view.requestLayout();
            }
        };
        if (isHideStar) {
            // Hide for ever
            customViewHolder.star.setVisibility(View.INVISIBLE);
        }

        if (isCheckerVisible) {
            customViewHolder.star.setVisibility(View.VISIBLE);

            customViewHolder.star.setOnClickListener(starListener);
            // The thumbnail listener captures the holder directly instead of using a view tag.
            customViewHolder.thumbnail.setOnClickListener(getOnClickListener(customViewHolder));
            customViewHolder.styleLayout.setOnClickListener(listener);
            customViewHolder.codeLayout.setOnClickListener(listener);
            customViewHolder.styleLabel.setOnClickListener(listener);
            customViewHolder.codeLabel.setOnClickListener(listener);
            customViewHolder.styleName.setOnClickListener(listener);
            customViewHolder.codeName.setOnClickListener(listener);

            // In normal mode the star shows favorite state; in selection mode the same favorite
            // flag drives a check box icon.
            if (!isChecker) {
                customViewHolder.star
                        .setImageResource((nodeImage.isFavorite()) ? R.drawable.favorites
                                : R.drawable.favempty);
            } else {

                customViewHolder.star
                        .setImageResource((nodeImage.isFavorite()) ? R.drawable.ic_check_box_black_24dp
                                : R.drawable.ic_check_box_outline_blank_black_24dp);
            }
        } else {
            // Without the checker the star is removed from layout and no label listeners are
            // attached in this branch.
            customViewHolder.star.setVisibility(View.GONE);

            if (showImageDetails) {

                // Only with showImageDetails does the thumbnail open the image pager for the row's
                // current position; rows whose position is NO_POSITION are ignored.
                customViewHolder.thumbnail.setOnClickListener(new OnClickSafeListener(new Runnable() {
                    @Override
                    public void run() {
                        // Like the other listeners, this reads getAdapterPosition at click time.
                        int current = customViewHolder.getAdapterPosition();
                        if (current != RecyclerView.NO_POSITION) {
                            openImageDetails(current);
                        }
                    }

                }));
            }
        }


        customViewHolder.star.setTag(customViewHolder);

        // The type text set here is overwritten with a localized label by localizeLabels at the
        // end of binding.
        customViewHolder.styleLabel.setText(nodeImage.getType());
        String name = ActivityUtils.getNonEmptyName(nodeImage.getName());
        // The name is HTML-decoded, so markup in it is rendered rather than shown as text.
        customViewHolder.styleName.setText(Html.fromHtml(name));

        String codeValue;

        // Normal mode shows the item code (with parent fallback); selection mode shows the
        // comma-joined tags instead.
        if (!isChecker) {
            String code = getNodeCode(nodeImage);

            codeValue = code;
        } else {
            codeValue = getNodeTags(nodeImage);
        }

        // getNonEmptyName receives null when the item has no tags.
        customViewHolder.codeName.setText(ActivityUtils.getNonEmptyName(codeValue));

        customViewHolder.styleLayout.setTag(customViewHolder);
        customViewHolder.codeLayout.setTag(customViewHolder);
        customViewHolder.styleLabel.setTag(customViewHolder);
        customViewHolder.codeLabel.setTag(customViewHolder);
        customViewHolder.styleName.setTag(customViewHolder);
        customViewHolder.codeName.setTag(customViewHolder);

        localizeLabels(customViewHolder);
    }

    void openImageDetails(int pos) {

        // The whole list is handed over through the application's fragment data store under a
        // fixed key, not as an intent extra; only the starting index travels in the intent.
        Intent intent = new Intent(mContext, ViewPagerDetailActivity.class);

        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image.pager", nodeImageList);

        intent.putExtra("com.melritia.libuic8.intent.nodeimage.itemkey", pos);
        mContext.startActivity(intent);
    }

    <T extends RecyclerView.ViewHolder> void localizeLabels(T customViewHolder) {

        // The generic parameter is cast back, so any holder passed in must be a StyleViewHolder.
        RecyclerAdapterGrid.StyleViewHolder viewHolder = (RecyclerAdapterGrid.StyleViewHolder) customViewHolder;

        if (!isChecker) {

            // Normal mode takes both labels from the web service's localized names for the "Style"
            // entity and its "Code" attribute.
            viewHolder.styleLabel.setText(C8WebService.getInstance().getLocalizedName("Style"));
            viewHolder.codeLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Code"));
        } else {

            // Image name label fallback: the Scene7ImageStore group value, then the empty-module
            // value, then the app's string resource.
            String imgNameFromGroup = LocalizedData.getInstance().getGroupValue("Scene7ImageStore", "Attr", "ImageName");
            String imgName;

            if (imgNameFromGroup == null) {

                String imgNameFromModule = LocalizedData.getInstance().getEmptyModuleValue("ImageName");
                if (imgNameFromModule == null) {

                    imgName = App.getApplication().getString(R.string.svg_img_name);

                } else {
                    imgName = imgNameFromModule;
                }

            } else {
                imgName = imgNameFromGroup;
            }

            viewHolder.styleLabel.setText(imgName);

            // The tags label uses the module value, with the string resource as its default.
            String tagsFromModule = LocalizedData.getInstance().getEmptyModuleValuDef("Tags", App.getApplication().getString(R.string.svg_img_tags));

            viewHolder.codeLabel.setText(tagsFromModule);
        }
    }

    /**
     * Order: the item's own season name if non-null and non-empty; otherwise, with
     * isUseParentAttrs, the parent's season name if non-null (an empty one is accepted here);
     * otherwise the getNonEmptyName(null) placeholder.
     */
    String getSeasonName(IC8NodeImage nodeImage) {

        String seasonName = null;

        if (nodeImage != null && nodeImage.getSeasonNode() != null) {


            if (nodeImage.getSeasonNode().getName() != null && !nodeImage.getSeasonNode().getName().equals("")) {
                seasonName = nodeImage.getSeasonNode().getName();

            }
        }

        if (seasonName == null) {

            if (isUseParentAttrs) {
                if (this.nodeImage != null && this.nodeImage.getSeasonNode() != null) {

                    if (this.nodeImage.getSeasonNode().getName() != null) {
                        seasonName = this.nodeImage.getSeasonNode().getName();
                    }
                }
            }
        }

        if (seasonName == null) {
            seasonName = ActivityUtils.getNonEmptyName(null);
        }

        return seasonName;

    }

    /**
     * Same order as getSeasonName: item code, then the parent's code when isUseParentAttrs, then
     * the placeholder. Empty codes are not skipped, only nulls.
     */
    public String getNodeCode(IC8NodeImage nodeImage) {

        String code = null;
        if (nodeImage != null) {
            if (nodeImage.getCode() != null) {
                code = nodeImage.getCode();
            }
        }
        if (code == null) {
            if (isUseParentAttrs) {

                if (this.nodeImage != null && this.nodeImage.getCode() != null) {

                    code = this.nodeImage.getCode();

                }
            }
        }

        if (code == null) {
            code = ActivityUtils.getNonEmptyName(null);
        }

        return code;
    }

    /**
     * Reads the "Tags" change attribute and joins its keys with commas, e.g. keys red and blue
     * give "red,blue". Returns null when the item is null or has no such attribute. The value is
     * cast, so the entry must be a C8ChangeNodeAttribute.
     */
    public String getNodeTags(IC8NodeImage nodeImage) {

        String tagJoined = null;

        if (nodeImage != null) {

            Map<String, ?> changeAttributes = nodeImage.getChangeAttributes();

            C8ChangeNodeAttribute changeNodeAttribute = (C8ChangeNodeAttribute) changeAttributes.get("Tags");

            if (changeNodeAttribute != null) {

                tagJoined = android.text.TextUtils.join(",", changeNodeAttribute.getKeys());

            }

        }
        return tagJoined;
    }

    /**
     * Thumbnail click handler bound to one holder. The item is fetched before the mode check, so
     * in navigation mode a null item from a stale position is still put in the intent.
     */
    private View.OnClickListener getOnClickListener(final RecyclerView.ViewHolder holder) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                IC8NodeImage image = getNodeImage(pos);

                if (isChecker) {
                    changeFavStatus(pos);
                } else {

                    if (activityKlass != null) {
                        Log.d(TAG, "Invoke class:" + activityKlass.getName());

                        Intent intent = new Intent(view.getContext(),
                                activityKlass);

                        intent.putExtra(
                                "com.melritia.captureit.intent.nodeimage",
                                image);
                        intent.putExtra("com.melritia.captureit.bundle.hidecolor", isHideColor);

                        if (fragmentHelper != null) {
                            fragmentHelper.startActivityForResult(intent, Constants.CODE_DETAIL_ACTIVITY);
                        } else {
                            mContext.startActivity(intent);
                        }
                    } else if (isShowImageDetails()) {

                        Log.i(TAG, "Show image details");
                    }
                }

            }
        };
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        synchronized (lock) {
            if (nodeImageList == null)
                return 0;

            return nodeImageList.size();
        }
    }

    // ADD
    public void addNodes(ArrayList<IC8NodeImage> nodeList, int keepStartCounter, int keepEndCounter) {
        // Pages are assumed sorted by getPos: the first and last items give the page's record
        // range.
        if (nodeList.size() == 0)
            return;

        int startCountToAdd = nodeList.get(0).getPos();
        int endCountToAdd = nodeList.get(nodeList.size() - 1).getPos();

        // A negative keep counter means keep nothing: MAX_VALUE lets every front item be trimmed,
        // and -1 lets trimming remove from the back any item whose pos is above -1.
        if (keepStartCounter < 0) {
            keepStartCounter = Integer.MAX_VALUE;
        }
        if (keepEndCounter < 0) {
            keepEndCounter = -1;
        }

        synchronized (lock) {

            // The first page becomes the adapter's storage itself, so later appends and removals
            // act on the caller's list object.
            if (nodeImageList == null) {
                // No previous elements
                nodeImageList = nodeList;
                firstRecord = startCountToAdd;
                lastRecord = endCountToAdd;

                notifyDataSetChanged();

            } else {

                // Append to the end
                if (startCountToAdd > lastRecord) {
                    nodeImageList.addAll(nodeList);
                    notifyItemRangeInserted(nodeImageList.size()
                            - nodeList.size(), nodeList.size());

                    if (isFull()) {

                        while (isFull()) {
                            IC8NodeImage image = nodeImageList.get(0);
                            // Always delete the first
                            if (image.getPos() < keepStartCounter) {
                                nodeImageList.remove(0);
                                notifyItemRemoved(0);

                            } else {
                                break;
                            }
                        }
                    }

                    // Insert in the first place
                } else if (endCountToAdd < firstRecord) {
                    nodeImageList.addAll(0, nodeList);
                    notifyItemRangeInserted(0, nodeList.size());
                    if (isFull()) {

                        while (isFull()) {

                            // Local index of the last element; unrelated to the lastRecord field.
                            int lastRecord = nodeImageList.size() - 1;

                            IC8NodeImage image = nodeImageList.get(lastRecord);
                            // Always delete the last
                            if (image.getPos() > keepEndCounter) {

                                nodeImageList.remove(lastRecord);
                                notifyItemRemoved(lastRecord);

                            } else {
                                break;
                            }
                        }
                    }

                } else {
                    // Overlapping or adjacent-inside ranges are rejected without inserting; the
                    // bounds are still recomputed below.
                    Log.e(TAG, "Bad list to add. Start:" + startCountToAdd
                            + " End:" + endCountToAdd + " Current start:"
                            + firstRecord + " end:" + lastRecord);

                }
                setRecordsBoundaries();
                logStatus("addNodes");
            }
        }
    }

    /**
     * Recomputes the bounds from the first and last items; a null list sets both to -1.
     */
    void setRecordsBoundaries() {
        if (nodeImageList != null) {

            firstRecord = nodeImageList.get(0).getPos();
            lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
        } else {
            firstRecord = -1;
            lastRecord = -1;
        }
    }

    /**
     * Replaces the first item whose getPos equals the given item's and refreshes that row; an item
     * with no match is ignored. Calling getNodeImage while holding lock works because Java
     * monitors are reentrant.
     */
    public void updateEntry(IC8NodeImage nodeImage) {

        int position = nodeImage.getPos();

        synchronized (lock) {

            int len = nodeImageList.size();
            for (int i = 0; i < len; i++) {

                IC8NodeImage image = getNodeImage(i);
                if (image != null) {
                    if (image.getPos() == position) {
                        nodeImageList.set(i, nodeImage);
                        notifyItemChanged(i);

                        Log.d(TAG, "Item changed at pos:" + position);

                        break;
                    }
                }
            }

        }
    }

    /**
     * Nulling the list, not just clearing it, makes the next addNodes take its first-page branch
     * and adopt the new list. Notification happens after the lock is released.
     */
    public void clearNodes() {
        synchronized (lock) {
            if (nodeImageList != null) {
                nodeImageList.clear();
                nodeImageList = null;
            } else {
                return;
            }
        }

        firstRecord = 0;
        lastRecord = 0;
        notifyDataSetChanged();
        logStatus("clearNodes");

    }

    /**
     * Up to threshold passes each examine the end item (fromTop true) or front item (false) and
     * remove it if it lies beyond keepPos in that direction. Example: fromTop with keepPos 40 and
     * tail items 43, 42, 41 removes all three; once the end item is 40 or less, the remaining
     * passes remove nothing.
     */
    public void freeSpace(boolean fromTop, int keepPos) {

        int threshold = ActivityUtils.getThreshold();
        int recordRemoved = 0;
        synchronized (lock) {

            for (int i = 0; i < threshold; i++) {
                int startRemoveFrom;

                if (fromTop) {
                    startRemoveFrom = nodeImageList.size() - 1;
                } else {
                    startRemoveFrom = 0;
                }

                IC8NodeImage nodeImage = getNodeImage(startRemoveFrom);

                if (nodeImage != null) {
                    int currentNodeImage = nodeImage.getPos();

                    if ((fromTop && currentNodeImage > keepPos)
                            || (!fromTop && currentNodeImage < keepPos)) {
                        nodeImageList.remove(startRemoveFrom);
                        recordRemoved++;
                        notifyItemRemoved(startRemoveFrom);
                    }

                } else {
                    // A null item means the list ran out, so no further passes are made.
                    break;
                }
            }

            firstRecord = nodeImageList.get(0).getPos();
            lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
        }
        logStatus("freeSpace. records deleted:" + recordRemoved + " from top:" + fromTop + " Visible:" + keepPos);
    }

    /**
     * Start of the previous page, clamped to 1. Example: firstRecord 50 and query size 20 give
     * 50-20-1 = 29; firstRecord 15 gives -6, so 1.
     */
    public int getPrevStart() {

        int querySizeInt = ActivityUtils.getQuerySizeInt();

        int prevStart = 0;

        if (firstRecord - querySizeInt - 1 > 1) {
            prevStart = firstRecord - querySizeInt - 1;
        } else {
            prevStart = 1;

        }

        return prevStart;
    }

    /**
     * End of the previous page: the record just before firstRecord, clamped to 1, e.g. 50 gives 49
     * and 2 gives 1.
     */
    public int getPrevEnd() {

        int querySizeInt = ActivityUtils.getQuerySizeInt();

        if (firstRecord - 1 > 1) {
            return firstRecord - 1;
        } else {
            return 1;
        }
    }

    /**
     * The record right after the current window, e.g. lastRecord 80 gives 81.
     */
    public int getNextStart() {

        int querySizeInt = ActivityUtils.getQuerySizeInt();
        return lastRecord + 1;
    }

    /**
     * Example: lastRecord 80 and query size 20 give 80+20+1 = 101.
     */
    public int getNextEnd() {

        int querySizeInt = ActivityUtils.getQuerySizeInt();
        return lastRecord + querySizeInt + 1;
    }

    void logStatus(String caller) {
        Log.d("TAG", caller + " firstRecord:" + firstRecord + " lastRecord:" + lastRecord);
    }

    /**
     * True once the list size reaches the configured maximum; addNodes keeps trimming while this
     * holds.
     */
    public boolean isFull() {

        synchronized (lock) {
            return (nodeImageList.size() >= ActivityUtils.getMaxListSizeInt());
        }
    }

    /**
     * Returns both bounds as one snapshot taken under the lock.
     */
    public int[] getBounds() {

        synchronized (lock) {
            return new int[]{firstRecord, lastRecord};
        }

    }

    /**
     * Returns the live list, not a copy, and without taking the lock.
     */
    public List<IC8NodeImage> getNodeImageList() {
        return nodeImageList;
    }

    public IHelper getFragmentHelper() {
        return fragmentHelper;
    }

    public String getHTTTag() {
        return HTTP_TAG;
    }

    public void setHTTPTag(String HTTP_TAG) {
        this.HTTP_TAG = HTTP_TAG;
    }

    public void setFragmentHelper(IHelper fragmentHelper) {
        this.fragmentHelper = fragmentHelper;
    }

    /**
     * In selection mode the favorite flag is flipped locally with no server call. Otherwise the
     * current flag picks the request: not favorite sends doFavorite with the item URL; favorite
     * looks up the stored favorite node for that URL and deletes by its favorite URL. Progress is
     * turned on before either request.
     */
    public void changeFavStatus(int position) {

        final IC8NodeImage nodeImageItemNode = getNodeImage(position);
        if (nodeImageItemNode == null) {
            Log.e(TAG, "Can't find node at position:" + position);
            return;
        }

        if (isChecker) {
            nodeImageItemNode.setFavorite(!nodeImageItemNode.isFavorite());
            notifyItemChanged(position);
            return;
        }

        showOpStatus(true);
        if (!nodeImageItemNode.isFavorite()) {
            // To add

            C8WebService.getInstance().doFavorite(HTTP_TAG,
                    App.getApplication().getC8user(),
                    nodeImageItemNode.getUrl(), new IOperationResult() {

                        @Override
                        public void onOpParsedNodesOk(Map<String, IC8Node> nodeMap) {

                        }

                        @Override
                        public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> nodeImageMap) {
                        }

                        @Override
                        public void onOpOk(IRequestInfo requestInfo) {

                            // Progress stays on here because findFavoriteDeep follows;
                            // listenerFavorite turns it off when that request ends.
                            showOpStatus(true);

                            nodeImageItemNode.setFavorite(!nodeImageItemNode
                                    .isFavorite());

                            if (nodeImageItemNode.isFavorite()) {
                                // The user's favorites map is keyed by item URL and stores the
                                // item's season node; the removal path later reads getFavUrl from
                                // that stored node.
                                App.getApplication().getC8user().getFavorites().put(nodeImageItemNode.getUrl(), nodeImageItemNode.getSeasonNode());
                            } else {

                                App.getApplication().getC8user().getFavorites().remove(nodeImageItemNode.getUrl());
                            }

                            // Marks the user's favorites as changed before requesting the full
                            // favorites tree again.
                            App.getApplication().getC8user().setIsFavChanged(true);

                            C8User user = App.getApplication().getC8user();
                            C8WebService.getInstance().findFavoriteDeep(user.getUserName(), user, listenerFavorite);

                            // position is the one captured when the toggle began, before the
                            // request completed.
                            notifyItemChanged(position);
                        }

                        @Override
                        public void onOpFailed(String errorString) {

                            showOpStatus(false);

                        }
                    });

        } else {
            // To remove

            final String url = nodeImageItemNode.getUrl();

            // Without a stored favorite node for this URL there is no favorite URL to delete, so
            // the operation ends and progress is cleared.
            IC8Node node = App.getApplication().getC8user().getFavorites().get(url);
            if (node == null) {
                Log.d(TAG, "Can't find Favorite URL for node:" + nodeImageItemNode.toString());
                showOpStatus(false);
                return;
            }
            Log.d(TAG, "Remove favorites from URL:" + url);
            Log.d(TAG, "Node which helds __FavoriteItem__ url:" + node.toString());

            C8WebService.getInstance().deleteFavoriteUrl(HTTP_TAG,
                    App.getApplication().getC8user(), node.getFavUrl(),
                    new IOperationResult() {

                        @Override
                        public void onOpParsedNodesOk(Map<String, IC8Node> nodeMap) {

                        }

                        @Override
                        public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> nodeImageMap) {
                        }

                        @Override
                        public void onOpOk(IRequestInfo requestInfo) {

                            showOpStatus(false);

                            nodeImageItemNode.setFavorite(!nodeImageItemNode
                                    .isFavorite());

                            String newUrl = nodeImageItemNode.getUrl();
                            if (newUrl != null) {

                                App.getApplication().getC8user().getFavorites().remove(newUrl);

                            }

                            // In the favorites list, the row holding this node is removed at its
                            // current position.
                            if (isFavoriteList) {

                                synchronized (lock) {
                                    // The row is located again by indexOf under the lock, since
                                    // its index may have changed while the request was in flight.
                                    int index = nodeImageList == null ? -1 : nodeImageList.indexOf(nodeImageItemNode);
                                    if (index >= 0) {
                                        nodeImageList.remove(index);

                                        notifyItemRemoved(index);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onOpFailed(String errorString) {

                            showOpStatus(false);

                        }
                    });
        }
    }

    /**
     * Handles the findFavoriteDeep reply. On success the parsed favorites can change flags on any
     * row, so the whole list is refreshed; a JSONException only clears progress.
     */
    ICustomCallbackSelectors listenerFavorite =

            new DefaultHttpResponseListener() {

                @Override
                public void requestDidFinishWithResponse(C8Response response) {

                    Log.d(TAG, "Favorite success");

                    try {
                        ActivityUtils.parseFavoriteDeep(response);

                        showOpStatus(false);
                        notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showOpStatus(false);

                    }

                }

                @Override
                public void requestDidFailWithError(C8Response response) {
                    // Progress is cleared here and through showOpStatus-free paths; the message
                    // shown is the response's error string or the library's generic unknown-error
                    // text.
                    if (fragmentHelper != null) {
                        fragmentHelper.setProgressStatus(false);
                    }
                    super.requestDidFailWithError(response);
                    String responseCode = null;
                    if (response.getErrorString() != null) {
                        responseCode = response.getErrorString();
                    } else {
                        responseCode = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                    }

                    showError(App.getApplication(), responseCode);

                }
            };

    public boolean isFavoriteList() {
        return isFavoriteList;
    }

    public void setIsFavoriteList(boolean isFavoriteList) {
        this.isFavoriteList = isFavoriteList;
    }

    /**
     * Any Throwable from the helper is swallowed so progress updates cannot break the favorite
     * flow.
     */
    void showOpStatus(boolean isStarted) {
        if (this.fragmentHelper != null) {

            try {

                fragmentHelper.setProgressStatus(isStarted);

            } catch (Throwable t) {

            }
        }
    }

    /**
     * Inner, non-static holder tied to this adapter instance. It looks up the cell's eight views
     * once, when created, so binding does not search the view tree again.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected ImageView star;
        protected LinearLayout styleLayout;
        protected LinearLayout codeLayout;
        protected TextView styleLabel;
        protected TextView codeLabel;
        protected TextView styleName;
        protected TextView codeName;

        public StyleViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            star = (ImageView) v.findViewById(R.id.starred);
            styleLayout = (LinearLayout) v.findViewById(R.id.style_layout);
            codeLayout = (LinearLayout) v.findViewById(R.id.code_layout);
            styleLabel = (TextView) v.findViewById(R.id.style_label);
            codeLabel = (TextView) v.findViewById(R.id.code_label);
            styleName = (TextView) v.findViewById(R.id.style_name);
            codeName = (TextView) v.findViewById(R.id.code_name);

        }
    }

    public boolean isChecker() {
        return isChecker;
    }

    public void setIsChecker(boolean isChecker) {
        this.isChecker = isChecker;
    }

    public boolean isCheckerVisible() {
        return isCheckerVisible;
    }

    /**
     * Only read during binding, so rows already on screen keep their old star and listeners until
     * they are bound again.
     */
    public void setCheckerVisible(boolean isCheckerVisible) {
        this.isCheckerVisible = isCheckerVisible;
    }

    private void setAnimation(View viewToAnimate, int position) {
    }

}
