package com.melritia.libuic8.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.IHelper;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RecyclerAdapterGrid extends RecyclerView.Adapter<RecyclerAdapterGrid.StyleViewHolder> {

    private static final String TAG = "RecyclerAdapter";
    /**
     * Window of loaded nodes, expected in ascending getPos() order because setRecordsBoundaries
     * reads its first and last entries as the range bounds. It is null until a list is supplied,
     * and null again after clearNodes.
     */
    private List<IC8NodeImage> nodeImageList;
    private FragmentActivity mContext;
    /**
     * Monitor for nodeImageList in getNodeImage, getItemCount, addNodes, updateEntry, clearNodes,
     * freeSpace, isFull, getBounds and the delete callback; Java monitors are reentrant, so
     * getNodeImage can be called while it is already held.
     */
    final Object lock = new Object();
    private boolean isHideColor;
    /**
     * Passed as the first argument to doFavorite and deleteFavoriteUrl in changeFavStatus; stays
     * null unless setHTTPTag is called.
     */
    private String HTTP_TAG;
    private boolean isHideStar;
    /**
     * When true, getNodeCode and getSeasonName fall back to the parent nodeImage's values if the
     * cell's own node has none.
     */
    private boolean isUseParentAttrs;
    /**
     * Parent node used only as the fallback source for code and season name when isUseParentAttrs
     * is set.
     */
    private IC8NodeImage nodeImage;
    /**
     * getPos() of the first and last entries of the window; they drive the page ranges in
     * getPrevStart through getNextEnd and the join tests in addNodes.
     */
    int firstRecord;
    int lastRecord;
    /**
     * Activity started by onClickEntry outside checker mode; the constructor sets it to
     * StyleImageDetailActivity.
     */
    Class activityKlass;

    public Class getActivityKlass() {
        return activityKlass;
    }

    /**
     * Changes only the activity launched by later taps; bound cells need no refresh because
     * onClickEntry reads the field at click time.
     */
    public void setActivityKlass(Class activityKlass) {
        this.activityKlass = activityKlass;
    }

    /**
     * Same as the full constructor with colors and star shown, no parent node and no parent
     * fallback.
     */
    public RecyclerAdapterGrid(Context context, List<IC8NodeImage> nodeImageList) {
        this(context, nodeImageList, false, null, false, false);
    }

    public RecyclerAdapterGrid(Context context, List<IC8NodeImage> nodeImageList, boolean isHideColor) {
        this(context, nodeImageList, isHideColor, null, false, false);
    }

    /**
     * The context is cast to FragmentActivity, so any other Context type throws ClassCastException
     * here. The list is kept as the same object, so later addNodes and clearNodes calls change the
     * caller's list as well.
     */
    public RecyclerAdapterGrid(Context context, List<IC8NodeImage> nodeImageList, boolean isHideColor,
                               IC8NodeImage nodeImage, boolean isHideStar, boolean useParentAttrs) {
        this.nodeImageList = nodeImageList;
        this.mContext = (FragmentActivity) context;
        this.isHideColor = isHideColor;
        this.isHideStar = isHideStar;
        this.nodeImage = nodeImage;
        this.isUseParentAttrs = useParentAttrs;
        activityKlass = StyleImageDetailActivity.class;
    }

    @Override
    public StyleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with a null root, so the layout_* attributes on the item's root element are not
        // applied from the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_view_grid_more, null);
        return new StyleViewHolder(view);
    }

    /**
     * Returns null instead of throwing for a null list or any index outside 0..size-1. That covers
     * RecyclerView.NO_POSITION (-1), which getAdapterPosition returns for a holder no longer
     * bound, so the click paths only log and stop.
     */
    public IC8NodeImage getNodeImage(int index) {
        synchronized (lock) {
            if (nodeImageList == null) {
                return null;
            }
            if (index >= nodeImageList.size() || index < 0) {
                return null;
            }
            return this.nodeImageList.get(index);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final StyleViewHolder customViewHolder, int position) {

        // A position that does not resolve leaves the recycled cell showing whatever it was last
        // bound to.
        IC8NodeImage node = getNodeImage(position);
        if (node == null) {
            Log.e(TAG, "Position " + position + " wrong. List size:" +
                    nodeImageList.size() + " firstPosition:" + firstRecord +
                    " lastRecord:" + lastRecord
            );
            return;
        }

        // get thumbnail url
        String thumbUrl = node.getThumbnailUrl().getThumbnail();
        // Fallback order: thumbnail, then small image, then viewable, each skipped when null or
        // blank. durl is taken only when it starts with "cf". For example, thumbnail "", small
        // null, viewable " " and durl "cf..." gives durl; if durl fails the test, thumbUrl keeps
        // the blank viewable value.
        if ((thumbUrl == null) || thumbUrl.trim().isEmpty()) {
            thumbUrl = node.getThumbnailUrl().getSmallImage();
            if ((thumbUrl == null) || thumbUrl.trim().isEmpty()) {
                thumbUrl = node.getThumbnailUrl().getViewable();
                if ((thumbUrl == null) || thumbUrl.trim().isEmpty()) {
                    String durl = node.getThumbnailUrl().getDurl();
                    if ((durl != null) && durl.startsWith("cf")) {
                        thumbUrl = durl;
                    }
                }
            }
        }

        // Builds the request URL from the current user and the chosen relative URL.
        String fullImageUrl = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(), thumbUrl);

        // The white rectangle fills the cell while loading and on failure. DiskCacheStrategy.ALL
        // caches both the downloaded source and the resized result.
        Glide.with(mContext)
                .load(fullImageUrl)
                .error(R.drawable.rectangle_white)
                .placeholder(R.drawable.rectangle_white)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(new DrawableImageViewTarget(customViewHolder.thumbnail) {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable
                            Transition<? super Drawable> transition) {
                        super.onResourceReady(resource, transition);

                        // Re-measures the ImageView once the real drawable is in place, since its
                        // intrinsic size can differ from the placeholder's.
                        customViewHolder.thumbnail.requestLayout();
                    }
                });

        // Shared by the text views and layouts of this cell. The runnable reads the holder from
        // the clicked view's tag and asks for its position at click time, because positions shift
        // after notifyItemRangeInserted or notifyItemRemoved without a rebind.
        OnClickSafeListener clickListener = new OnClickSafeListener();
        clickListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                int position = ((RecyclerAdapterGrid.StyleViewHolder)clickListener.getView().getTag()).getAdapterPosition();
                onClickEntry(position);
            }
        });

        // The star finds its holder through the tag set just below, so setTag must keep pointing
        // at this holder for taps to resolve the right row.
        OnClickSafeListener clickListenerStar = new OnClickSafeListener();
        clickListenerStar.setRunnable(new Runnable() {
            @Override
            public void run() {
                int position = ((StyleViewHolder)clickListenerStar.getView().getTag()).getAdapterPosition();
                changeFavStatus(position);
                clickListenerStar.getView().requestLayout();
            }
        });

        // The thumbnail has no tag, so its listeners capture the holder directly and still read
        // the position only when tapped.
        customViewHolder.thumbnail.setOnClickListener(getOnClickListener(customViewHolder));
        customViewHolder.thumbnail.setOnLongClickListener(getOnLongOnClickListener(customViewHolder));

        // isHideStar has no setter, so every cell gets the same visibility and no branch to
        // restore VISIBLE is needed.
        if (isHideStar) {
            customViewHolder.star.setVisibility(View.INVISIBLE);
        }

        // In checker mode the node's favorite flag serves as its selected state and is drawn as a
        // checkbox instead of a star.
        if (!isChecker) {
            customViewHolder.star.setImageResource(node.isFavorite() ? R.drawable.favorites : R.drawable.favempty);
        } else {
            customViewHolder.star.setImageResource(node.isFavorite() ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        }

        customViewHolder.star.setOnClickListener(clickListenerStar);
        customViewHolder.star.setTag(customViewHolder);

        customViewHolder.styleLabel.setText(node.getType());
        customViewHolder.styleName.setText(ActivityUtils.getNonEmptyName(node.getName()));

        customViewHolder.styleLayout.setOnClickListener(clickListener);
        customViewHolder.codeLayout.setOnClickListener(clickListener);
        customViewHolder.styleLabel.setOnClickListener(clickListener);
        customViewHolder.codeLabel.setOnClickListener(clickListener);
        customViewHolder.styleName.setOnClickListener(clickListener);
        customViewHolder.codeName.setOnClickListener(clickListener);

        // Checker mode shows the tags sorted ascending and comma-joined in place of the code.
        String code;
        if (!isChecker) {
            code = getNodeCode(node);
        } else {
            code = getNodeTagsSorted(node, true);
        }
        customViewHolder.codeName.setText(ActivityUtils.getNonEmptyName(code));

        // Assigning the tag
        customViewHolder.styleLayout.setTag(customViewHolder);
        // Every view that shares clickListener needs the holder in its tag; a view missing it
        // would make the runnable's cast fail.
        customViewHolder.codeLayout.setTag(customViewHolder);
        customViewHolder.styleLabel.setTag(customViewHolder);
        customViewHolder.codeLabel.setTag(customViewHolder);
        customViewHolder.styleName.setTag(customViewHolder);
        customViewHolder.codeName.setTag(customViewHolder);

        localizeLabels(customViewHolder);
    }

    <T extends RecyclerView.ViewHolder> void localizeLabels(T viewHolder) {

        // Only StyleViewHolder is supported; any other holder type throws ClassCastException on
        // this cast.
        StyleViewHolder holder = (StyleViewHolder) viewHolder;

        if (!isChecker) {
            holder.styleLabel.setText(C8WebService.getInstance().getLocalizedName("Style"));
            holder.codeLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Code"));
        } else {

            // Checker labels come from LocalizedData, and the string resources are used when no
            // localized value exists (null).
            String s = LocalizedData.getInstance().getGroupValue("Image", "Name");
            if (s == null) {
                s = App.getApplication().getString(R.string.svg_image);
            }
            holder.styleLabel.setText(s);

            s = LocalizedData.getInstance().getGroupValue("Image", "Attr", "Tags");
            if (s == null) {
                s = App.getApplication().getString(R.string.svg_img_tags);
            }

            holder.codeLabel.setText(s);
        }

    }

    /**
     * Precedence: the node's own season name if it is non-empty, then, with isUseParentAttrs, the
     * parent's season name if it is non-null (an empty one is accepted). Otherwise it is whatever
     * ActivityUtils.getNonEmptyName returns for null.
     */
    String getSeasonName(IC8NodeImage node) {

        String name = null;

        // Do it first before ==null because we want the season of the image first
        if ((node != null) && (node.getSeasonNode() != null) && (node.getSeasonNode().getName() != null) &&
                (!node.getSeasonNode().getName().equals(""))) {
            name = node.getSeasonNode().getName();
        }

        // Check if we want to go with the parent entry style
        if (name == null) {
            if (isUseParentAttrs) {
                if ((nodeImage != null) && (nodeImage.getSeasonNode() != null) && (nodeImage.getSeasonNode().getName() != null)) {
                    name = nodeImage.getSeasonNode().getName();
                } else {
                    name = ActivityUtils.getNonEmptyName(null);
                }
            } else {
                name = ActivityUtils.getNonEmptyName(null);
            }
        }

        return name;
    }

    /**
     * Same precedence as getSeasonName, but the node's own code is accepted when non-null even if
     * empty. For example, code "" stays "", while a null code with a parent code "A1" and
     * isUseParentAttrs gives "A1".
     */
    public String getNodeCode(IC8NodeImage node) {
        String code = null;

        // Do it first before ==null because we want the code of the image first
        if ((node != null) && (node.getCode() != null)) {
            code = node.getCode();
        }

        // Check if we want to go with the parent entry style
        if (code == null) {
            if (isUseParentAttrs) {
                if ((nodeImage != null) && (nodeImage.getCode() != null)) {
                    code = nodeImage.getCode();
                } else {
                    code = ActivityUtils.getNonEmptyName(null);
                }
            } else {
                code = ActivityUtils.getNonEmptyName(null);
            }
        }

        return code;
    }

    /**
     * Joins the keys of the "Tags" change attribute with commas in the order getKeys returns them.
     * Returns null for a null node or a missing attribute, and assumes getChangeAttributes is
     * never null.
     */
    public String getNodeTags(IC8NodeImage node) {

        if (node == null) {
            return null;
        }

        String tags = null;

        C8ChangeNodeAttribute tagsAttribute = node.getChangeAttributes().get("Tags");
        if (tagsAttribute != null) {
            tags = TextUtils.join(",", tagsAttribute.getKeys());
        }

        return tags;
    }

    /**
     * Uses natural String order, in which uppercase sorts before lowercase. Keys
     * {"red","Blue","green"} give "Blue,green,red" ascending and "red,green,Blue" descending. The
     * array from getKeys is sorted in place.
     */
    public String getNodeTagsSorted(IC8NodeImage node, boolean isSortByAsc) {

        if (node == null) {
            return null;
        }

        String tags = null;

        C8ChangeNodeAttribute tagsAttribute = node.getChangeAttributes().get("Tags");
        if (tagsAttribute != null) {

            String[] tagArray = tagsAttribute.getKeys();
            if (isSortByAsc) {
                Arrays.sort(tagArray);
            } else {
                Arrays.sort(tagArray, Collections.reverseOrder()); // reverse sort
            }
            tags = TextUtils.join(",", tagArray);
        }

        return tags;
    }

    /**
     * Protected so subclasses can swap the thumbnail tap behaviour; the holder's position is read
     * when the tap fires, not when the listener is built.
     */
    protected OnClickSafeListener getOnClickListener(RecyclerView.ViewHolder viewHolder) {

        final RecyclerView.ViewHolder holder = viewHolder;
        return new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                int position = holder.getAdapterPosition();
                onClickEntry(position);
            }
        });


    }

    /**
     * In checker mode a tap toggles selection exactly like the star. Otherwise it opens
     * activityKlass for the tapped node.
     */
    protected void onClickEntry(int position) {

        // default click action
        if (isChecker) {
            changeFavStatus(position);
        } else {

            Log.d(TAG, "Invoke class:" + activityKlass.getName());

            IC8NodeImage item = getNodeImage(position);
            if (item == null) {
                Log.e(TAG, "!!!!!!!Error onClickEntry null nodeImageItemNode");
                return;
            }

            Intent intent = new Intent(mContext, activityKlass);
            // The node object travels through the App's fragment data under this key; only the
            // hide-color flag goes in the Intent.
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", item);
            intent.putExtra("com.melritia.libuic8.bundle.hidecolor", isHideColor);

            // With a helper set, the launch goes through it for a result with
            // CODE_DETAIL_ACTIVITY; without one it is a plain start with no result.
            if (fragmentHelper != null) {
                Log.d(TAG, "getOnClickListener startActivityForResult ");
                fragmentHelper.startActivityForResult(intent, Constants.CODE_DETAIL_ACTIVITY);
            } else {
                Log.d(TAG, "startActivity");
                mContext.startActivity(intent);

            }
        }
    }

    protected OnClickSafeListener getOnLongOnClickListener(RecyclerView.ViewHolder viewHolder) {

        final RecyclerView.ViewHolder holder = viewHolder;

        return new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                int position = holder.getAdapterPosition();
                onLongClickEntry(position);
            }
        });
    }

    /**
     * Builds a properties dialog for the node: name, modifier, publish time, size in KB and sorted
     * tags, with an OK button and a full-size viewer button.
     */
    protected void onLongClickEntry(int position) {

        Log.d(TAG, "Long click on position:" + position);

        final IC8NodeImage nodeImageItemNode = getNodeImage(position);
        if (nodeImageItemNode == null) {
            Log.e(TAG, "!!!!!!!Error onLongClickEntry null nodeImageItemNode");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.alert_custom);
        builder.setCancelable(true).setTitle(R.string.svg_image).setPositiveButton(R.string.svg_button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Logs the OK press to analytics with the button's resource entry name
                        // before closing.
                        FirebaseAnalyticsUtils.logClick(getClass().getSimpleName(),
                                App.getApplication().getC8user(),
                                "Dialog",
                                App.getApplication().getResources().getResourceEntryName(R.string.svg_button_ok),
                                App.getApplication().getResources().getString(R.string.svg_image));
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.full_size_image,
                new DialogInterface.OnClickListener() {
                    // Opens the pager viewer, passing the node through fragment data and the first
                    // image's key as an extra. The key is null when the node has no images.
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(mContext, ViewPagerDetailActivity.class);
                        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image.pager", nodeImageItemNode);
                        C8Images[] imgObjs = nodeImageItemNode.getImages();
                        intent.putExtra("com.melritia.libuic8.intent.nodeimage.itemkey",
                                ((imgObjs != null) && (imgObjs.length > 0)) ? imgObjs[0].getKey() : null);

                        FirebaseAnalyticsUtils.logClick(getClass().getSimpleName(),
                                App.getApplication().getC8user(),
                                "Dialog",
                                App.getApplication().getResources().getResourceEntryName(R.string.full_size_image),
                                App.getApplication().getResources().getString(R.string.svg_image));

                        mContext.startActivity(intent);
                    }
                });

        LayoutInflater inflater = mContext.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.image_properties_item, null);
        builder.setView(dialogView);

        TextView nodeName = (TextView) dialogView.findViewById(R.id.file_name);
        nodeName.setText(nodeImageItemNode.getName());

        TextView modByName = (TextView) dialogView.findViewById(R.id.createdby_name);
        // The ModifiedBy value is treated as a user URL and matched against listUsers. With no
        // attribute or no match, the field keeps the text from the layout.
        C8ChangeNodeAttribute modAttr = nodeImageItemNode.getChangeAttributes().get("ModifiedBy");
        if (modAttr != null) {
            IC8Node foundUser = findUser(modAttr.getValue());
            if (foundUser != null) {
                modByName.setText(foundUser.getName());
            }
        }

        TextView date = (TextView) dialogView.findViewById(R.id.createdat_name);
        // Publish time is in seconds, Java wants milliseconds so times 1000.
        date.setText(ActivityUtils.getLocalFormattedDateTime(nodeImageItemNode.getPublishTime() * 1000L));

        TextView size = (TextView) dialogView.findViewById(R.id.size_name);
        // FileSize is preferred, Size is the fallback, and "0" is used when neither exists. The
        // value is read as bytes and divided by 1024, so "2048" gives 2.0 before formatting. A
        // non-numeric value makes parseDouble throw NumberFormatException and the dialog is never
        // shown.
        C8ChangeNodeAttribute sizeAttribute = nodeImageItemNode.getChangeAttributes().get("FileSize");
        if (sizeAttribute == null) {
            sizeAttribute = nodeImageItemNode.getChangeAttributes().get("Size");
        }

        double sizeInKb = Double.parseDouble((sizeAttribute != null) ? sizeAttribute.getValue() : "0") / 1024;
        // Number format and rounding mode both come from ActivityUtils, so the size matches other
        // size displays that use them.
        NumberFormat formatter = ActivityUtils.SIZE_UNITS.getDecimalFormatting(3);
        formatter.setRoundingMode(ActivityUtils.ROUNDING_MODE_LOCALIZED);

        String sizeWithUnits = formatter.format(sizeInKb) + " KB";
        size.setText(ActivityUtils.SIZE_UNITS.formatFirstDigit(sizeWithUnits));

        C8ChangeNodeAttribute tags = nodeImageItemNode.getChangeAttributes().get("Tags");
        if (tags != null) {

            String[] tagsArray = tags.getKeys();
            // Sorted ascending before joining. The tags row is only switched to VISIBLE when there
            // is at least one tag, so it keeps the layout's default otherwise.
            Arrays.sort(tagsArray);

            if ((tagsArray != null) && (tagsArray.length > 0)) {
                dialogView.findViewById(R.id.tags).setVisibility(View.VISIBLE);
                TextView tagsTv = (TextView) dialogView.findViewById(R.id.tags_name);
                tagsTv.setText(TextUtils.join(",", tagsArray));
            }
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public int getItemCount() {

        // Reports 0 while the list is null, so the grid shows nothing before the first page and
        // after clearNodes.
        int size = 0;
        synchronized (lock) {
            if (nodeImageList != null) {
                size = nodeImageList.size();
            }
        }
        return size;
    }

    /**
     * Joins a page to the window. nodeList must be non-null and ordered by getPos(), since its
     * first and last entries are taken as the page range. The delete bounds protect entries from
     * trimming; a negative value turns protection off for that end.
     */
    public void addNodes(List<IC8NodeImage> nodeList, int firstPosToDelete, int lastPosToDelete) {

        if (nodeList.size() == 0) {
            return;
        }

        int startPos = nodeList.get(0).getPos();
        int endPos = nodeList.get(nodeList.size() - 1).getPos();

        if (firstPosToDelete < 0) {
            // Integer.MAX_VALUE lets the head-trim loop remove any entry, and -1 below does the
            // same for the tail loop, since positions above -1 always pass.
            firstPosToDelete = 0x7fffffff;
        }

        if (lastPosToDelete < 0) {
            lastPosToDelete = -1;
        }

        synchronized (lock) {

            if (nodeImageList == null) {
                // First page: the given list object itself becomes the window, and the early
                // return skips setRecordsBoundaries because the bounds are set directly.
                nodeImageList = nodeList;
                firstRecord = startPos;
                lastRecord = endPos;
                notifyDataSetChanged();
                return;
            } else if (startPos > lastRecord) {

                // Page follows the window. Example: max size 100, window pos 1..90, page 91..110
                // gives 110 entries. isFull holds while size is at least 100, so 11 head entries
                // (pos 1..11) are removed, leaving 99 entries starting at pos 12, unless a head
                // pos reaches firstPosToDelete first.
                nodeImageList.addAll(nodeList);
                notifyItemRangeInserted(nodeImageList.size() - nodeList.size(), nodeList.size());
                // free up space
                if (isFull()) {
                    while (isFull() &&
                            (nodeImageList.get(0).getPos() < firstPosToDelete)
                    ) {
                        nodeImageList.remove(0);
                        notifyItemRemoved(0);
                    }
                }
            } else if (endPos < firstRecord) {
                // Page precedes the window, so it is inserted at index 0 and trimming works from
                // the tail while the last pos exceeds lastPosToDelete.
                nodeImageList.addAll(0, nodeList);
                notifyItemRangeInserted(0, nodeList.size());

                if (isFull()) {
                    while ((isFull()) &&
                            (nodeImageList.get(nodeImageList.size() - 1).getPos() > lastPosToDelete)
                    ) {
                        int lastPos = nodeImageList.size() - 1;

                        nodeImageList.remove(lastPos);
                        notifyItemRemoved(lastPos);
                    }
                }
            } else {
                // A page overlapping the current range is rejected and the list is left as it was;
                // the bounds below are still recomputed from it.
                Log.e(TAG, "Bad list to add. Start:" + startPos + " End:" + endPos + " Current start:" + firstRecord +
                        " end:" + lastRecord
                );
            }

            // reset first and last record
            setRecordsBoundaries();
            logStatus("addNodes");
        }
    }

    /**
     * Precondition: a non-null list must be non-empty, because elements 0 and size-1 are read and
     * an empty list throws IndexOutOfBoundsException. A null list gives -1 for both bounds.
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
     * Replaces the first entry whose getPos() equals the node's, then redraws everything. Nothing
     * happens when no entry matches, and the list must be non-null.
     */
    public void updateEntry(IC8NodeImage node) {

        int pos = node.getPos();
        synchronized (lock) {
            int size = nodeImageList.size();

            for (int i = 0; i < size; i++) {

                final IC8NodeImage nodeImageItemNode = getNodeImage(i);
                if (nodeImageItemNode == null) {
                    continue;
                }

                if (nodeImageItemNode.getPos() == pos) {
                    nodeImageList.set(i, node);
                    notifyDataSetChanged();
                    Log.d(TAG, "Item changed at pos:" + pos);
                    break;
                }
            }
        }
    }

    /**
     * Empties the list object and drops it, so the next addNodes takes the first-page branch and
     * adopts its page as the new window.
     */
    public void clearNodes() {
        synchronized (lock) {
            if (nodeImageList == null) {
                return;
            }
            nodeImageList.clear();
            nodeImageList = null;
        }
        firstRecord = 0;
        lastRecord = 0;
        notifyDataSetChanged();
        logStatus("clearNodes");
    }

    /**
     * Trims up to getThreshold() entries. When isTopOfList is true it takes them from the end
     * while pos > bottomRecord, otherwise from the start while pos < bottomRecord. A skipped entry
     * is checked again on every remaining pass, so trimming stops at the first one kept. Example:
     * threshold 10, start, bottomRecord 50, head pos 45.. removes 45..49.
     */
    public void freeSpace(boolean isTopOfList, int bottomRecord) {

        int threshold = ActivityUtils.getThreshold();
        int nItemsDeleted = 0;

        synchronized (lock) {
            for (int i = 0; i < threshold; i++) {

                int index = isTopOfList ? nodeImageList.size() - 1 : 0;
                IC8NodeImage node = getNodeImage(index);
                if (node == null) {
                    break; // we didn't find anything to delete
                }
                int pos = node.getPos();

                if ((isTopOfList && (pos > bottomRecord)) ||
                        ((!isTopOfList) && (pos < bottomRecord))
                ) {
                    nodeImageList.remove(index);
                    nItemsDeleted++;
                    notifyItemRemoved(index);
                }

            }
            // Needs at least one remaining entry; trimming never removes the entry at bottomRecord
            // itself, since its pos fails both strict comparisons.
            firstRecord = nodeImageList.get(0).getPos();
            lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
        }

        logStatus("freeSpace. records deleted:" + nItemsDeleted + " from top:" + isTopOfList + " Visible:" + bottomRecord);
    }

    /**
     * Start of the page before the window, floored at 1. Example: firstRecord 101, query size 20
     * gives 80; firstRecord 15 gives -6, so 1 is returned.
     */
    public int getPrevStart() {
        int querySize = ActivityUtils.getQuerySizeInt();
        return (firstRecord - 1 - querySize > 1) ? (firstRecord - 1 - querySize) : 1;
    }

    /**
     * End of the previous page is the record just before the window, floored at 1, so firstRecord
     * 101 gives 100.
     */
    public int getPrevEnd() {
        int querySize = ActivityUtils.getQuerySizeInt();
        return ((firstRecord - 1) > 1) ? (firstRecord - 1) : 1;
    }

    /**
     * Next page starts right after the window's last record.
     */
    public int getNextStart() {
        int querySize = ActivityUtils.getQuerySizeInt();
        return lastRecord + 1;
    }

    /**
     * Example: lastRecord 100 and query size 20 give an end of 121, so the next range is 101..121.
     */
    public int getNextEnd() {
        int querySize = ActivityUtils.getQuerySizeInt();
        return (lastRecord + 1 + querySize);
    }

    void logStatus(String s) {
        Log.d("TAG", s + " firstRecord:" + firstRecord + " lastRecord:" + lastRecord);
    }

    /**
     * Full once the size reaches the limit from ActivityUtils, so addNodes trims down to one below
     * it. Assumes the list is non-null.
     */
    public boolean isFull() {

        synchronized (this.lock) {
            return (nodeImageList.size() >= ActivityUtils.getMaxListSizeInt());
        }
    }

    /**
     * Reads both bounds under lock so the pair is consistent: index 0 is firstRecord and index 1
     * is lastRecord.
     */
    public int[] getBounds() {
        int[] bounds = new int[2];
        synchronized (this.lock) {
            bounds[0] = firstRecord;
            bounds[1] = lastRecord;
        }

        return bounds;
    }

    private void setAnimation(View viewToAnimate, int position) {
    }

    /**
     * Returns the adapter's own list object rather than a copy; a caller that modifies it bypasses
     * lock and must notify the adapter itself.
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

    /**
     * With a helper set, detail activities start for a result through it and progress status is
     * reported to it.
     */
    public void setFragmentHelper(IHelper fragmentHelper) {
        this.fragmentHelper = fragmentHelper;
    }

    private IHelper fragmentHelper;


    /**
     * Inner holder that finds the cell's views once by id from the inflated grid item, so binding
     * only sets their content.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {

        protected ImageView thumbnail;
        protected ImageView star;
        protected TextView styleLabel;
        protected TextView codeLabel;
        protected TextView styleName;
        protected TextView codeName;
        protected LinearLayout styleLayout;
        protected LinearLayout codeLayout;

        public StyleViewHolder(View itemView) {

            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            star = (ImageView) itemView.findViewById(R.id.starred);
            styleLayout = (LinearLayout) itemView.findViewById(R.id.style_layout);
            codeLayout = (LinearLayout) itemView.findViewById(R.id.code_layout);
            styleLabel = (TextView) itemView.findViewById(R.id.style_label);
            codeLabel = (TextView) itemView.findViewById(R.id.code_label);
            styleName = (TextView) itemView.findViewById(R.id.style_name);
            codeName = (TextView) itemView.findViewById(R.id.code_name);
        }
    }

    /**
     * Selection mode flag. In this mode the node's favorite flag is local selected state, and
     * changeFavStatus makes no server calls.
     */
    boolean isChecker = false;

    /**
     * Toggles the favorite or selection flag of the node at position. In checker mode it only
     * flips the flag and redraws; otherwise it adds or removes the server favorite and updates the
     * user's favorites map when the request succeeds.
     */
    public void changeFavStatus(int position) {

        final IC8NodeImage nodeImageItemNode = getNodeImage(position);
        if (nodeImageItemNode == null) {
            Log.e(TAG, "Can't find node at position:" + position);
            return;
        }

        if (isChecker) { // change status in view

            boolean isSelected = nodeImageItemNode.isFavorite();
            // Selecting is refused once the number of loaded selected nodes reaches limitSelected;
            // deselecting always passes. Example: limit 3 with 3 selected, tapping an unselected
            // node shows the warning and tapping a selected one clears it.
            if ((!isSelected) &&
                    (limitSelected > 0) &&
                    (limitSelected <= countFavorites())) {
                App.getApplication().showMsg(App.getApplication().getString(R.string.warning_selection_limit, limitSelected));
                FirebaseAnalyticsUtils.logError(
                        getClass().getSimpleName(),
                        App.getApplication().getC8user(),
                        App.getApplication().getResources().getString(R.string.warning_selection_limit)
                );
                return;
            }
            nodeImageItemNode.setFavorite(!isSelected);
            notifyItemChanged(position);
            return;
        }

        // Progress is switched on before either request. The add path's success callback keeps it
        // on until listenerFavorite finishes the favorites refresh, while failures switch it off.
        showOpStatus(true);
        if (!nodeImageItemNode.isFavorite()) {

            C8WebService.getInstance().doFavorite(HTTP_TAG, App.getApplication().getC8user(),
                    nodeImageItemNode.getUrl(),
                    new IOperationResult() {
                        @Override
                        public void onOpOk(IRequestInfo requestInfo) {
                            showOpStatus(true);

                            // negate favorite on node for UI
                            nodeImageItemNode.setFavorite(!nodeImageItemNode.isFavorite());
                            if (nodeImageItemNode.isFavorite()) {
                                // The user's favorites map is keyed by the node URL and stores the
                                // season node; the remove path later reads that entry's getFavUrl.
                                App.getApplication().getC8user().getFavorites().put(nodeImageItemNode.getUrl(),
                                        nodeImageItemNode.getSeasonNode());
                            } else {
                                App.getApplication().getC8user().getFavorites().remove(nodeImageItemNode.getUrl());
                            }
                            App.getApplication().getC8user().setIsFavChanged(true);
                            C8User c8user = App.getApplication().getC8user();

                            // Download all favorites again to keep the local list up to date
                            C8WebService.getInstance().findFavoriteDeep(c8user.getUserName(), c8user, listenerFavorite);

                            notifyItemChanged(position); // update UI

                        }

                        @Override
                        public void onOpFailed(String error) {
                            showOpStatus(false);
                        }

                        @Override
                        public void onOpParsedNodesOk(Map<String, IC8Node> lstNodes) {

                        }

                        @Override
                        public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> lstNodeImages) {

                        }
                    });

        } else {
            // Removal needs the favorites-map entry for this node's URL, since that entry supplies
            // the URL deleted on the server. Without it progress stops and nothing changes.
            String favUrl = nodeImageItemNode.getUrl();
            IC8Node favUrlNode = App.getApplication().getC8user().getFavorites().get(favUrl);
            if (favUrlNode == null) {
                Log.d(TAG, "Can't find Favorite URL for node:" + nodeImageItemNode.toString());
                showOpStatus(false);
                return;
            }
            Log.d(TAG, "Remove favorites from URL:" + favUrl);
            Log.d(TAG, "Node which helds __FavoriteItem__ url:" + favUrlNode.toString());

            C8WebService.getInstance().deleteFavoriteUrl(HTTP_TAG, App.getApplication().getC8user(),
                    favUrlNode.getFavUrl(),
                    new IOperationResult() {
                        @Override
                        public void onOpOk(IRequestInfo requestInfo) {
                            showOpStatus(false);

                            // negate favorite on node for UI
                            nodeImageItemNode.setFavorite(!nodeImageItemNode.isFavorite());
                            String favUrl = nodeImageItemNode.getUrl();
                            if (favUrl != null) {
                                App.getApplication().getC8user().getFavorites().remove(favUrl);
                            }
                            // The node is found again with indexOf instead of reusing position,
                            // because the window may have shifted while the request was in flight.
                            // A node no longer loaded is simply skipped.
                            synchronized (lock) {
                                int index = (nodeImageList != null) ? nodeImageList.indexOf(nodeImageItemNode) : -1;
                                if (index < 0) {
                                    return;
                                }
                                // In a favorites list the unfavorited node leaves the grid. Bounds
                                // are only recomputed when entries remain, because
                                // setRecordsBoundaries reads element 0.
                                if (isFavoriteList) {
                                    nodeImageList.remove(index);
                                    notifyItemRemoved(index);
                                    if (!nodeImageList.isEmpty()) {
                                        setRecordsBoundaries();
                                    }
                                } else {
                                    notifyItemChanged(index); // update UI
                                }
                            }
                        }

                        @Override
                        public void onOpFailed(String error) {
                            showOpStatus(false);
                        }

                        @Override
                        public void onOpParsedNodesOk(Map<String, IC8Node> lstNodes) {

                        }

                        @Override
                        public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> lstNodeImages) {

                        }
                    });

        }
    }

    public boolean isFavoriteList() {
        return isFavoriteList;
    }

    /**
     * When true, removing a favorite also removes the node from the window instead of only
     * redrawing its star.
     */
    boolean isFavoriteList;

    public void setIsFavoriteList(boolean isFavoriteList) {
        this.isFavoriteList = isFavoriteList;
    }

    /**
     * Handles the findFavoriteDeep refresh started after a favorite is added. Progress is switched
     * off after both a parsed response and a JSON parsing error.
     */
    ICustomCallbackSelectors listenerFavorite = new DefaultHttpResponseListener() {
        @Override
        public void requestDidFinishWithResponse(C8Response response) {

            Log.d(TAG, "Favorite success");

            try {
                ActivityUtils.parseFavoriteDeep(response);
                showOpStatus(false);
            } catch (JSONException e) {
                e.printStackTrace();
                showOpStatus(false);
            }
        }

        @Override
        public void requestDidFailWithError(C8Response response) {

            if (fragmentHelper != null) {
                fragmentHelper.setProgressStatus(false);
            }
            super.requestDidFailWithError(response);

            // Shows the server's error text when present, otherwise the library's generic
            // unknown-error string.
            String msg = (response.getErrorString() != null) ? response.getErrorString() :
                    App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);

            showError(App.getApplication(), msg);
        }
    };


    /**
     * Each call logs an analytics click event with the loading flag as its value, then forwards
     * the flag to the helper. Anything thrown by setProgressStatus is caught and ignored, so the
     * favorite flow continues.
     */
    void showOpStatus(boolean isLoading) {
        FirebaseAnalyticsUtils.logClick(TAG,
                App.getApplication().getC8user(),
                null,
                "Favorites",
                String.valueOf(isLoading));
        if (fragmentHelper != null) {
            try {
                fragmentHelper.setProgressStatus(isLoading);
            } catch (Throwable t) {
            }
        }
    }


    public boolean isChecker() {
        return isChecker;
    }

    /**
     * Only read during binding and clicks; setting it does not notify the adapter, so bound cells
     * keep their old look until they are rebound.
     */
    public void setIsChecker(boolean ischecker) {
        this.isChecker = ischecker;
    }

    public IC8NodeImage[] getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(IC8NodeImage[] selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    IC8NodeImage[] selectedNodes;
    /**
     * A value of 0 or less means no cap on selections in changeFavStatus.
     */
    int limitSelected = 0;

    public int getLimitSelected() {
        return limitSelected;
    }

    public void setLimitSelected(int limitSelected) {
        this.limitSelected = limitSelected;
    }

    /**
     * Fetched once when the adapter is created; findUser searches only this list.
     */
    ArrayList<IC8Node> listUsers = PersistenceManager.getInstance().getUsers();

    /**
     * Counts flagged nodes in the loaded window only, without taking lock. In checker mode this is
     * the selection count checked against limitSelected.
     */
    public int countFavorites() {
        int size = 0;

        if (nodeImageList != null) {
            for (IC8NodeImage node : nodeImageList) {
                if (node.isFavorite()) {
                    size++;
                }
            }
        }

        return size;
    }

    /**
     * Linear scan returning the first user whose URL equals userUrl, or null when there is no list
     * or no match. Each stored user must have a non-null URL, because equals is called on it.
     */
    public IC8Node findUser(String userUrl) {

        if (listUsers == null) {
            return null;
        }

        for (IC8Node node : listUsers) {
            if (node.getUrl().equals(userUrl)) {
                return node;
            }
        }

        return null;
    }

}
