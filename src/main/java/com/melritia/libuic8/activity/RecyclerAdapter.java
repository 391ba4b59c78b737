package com.melritia.libuic8.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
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
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.IHelper;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.StyleViewHolder> {

    private static final String TAG = "RecyclerAdapter";
    /**
     * Loaded items, with firstRecord and lastRecord taken from its first and last entries; null
     * means nothing is loaded, and getItemCount then reports 0.
     */
    private List<IC8NodeImage> nodeImageList;
    private FragmentActivity mContext;
    /**
     * Only used as the hidecolor extra sent to the detail activity.
     */
    private boolean isHideColor;
    private boolean isHideStar;
    /**
     * When true, getNodeCode and getSeasonName fall back to the parent nodeImage's values for
     * items that lack their own.
     */
    private boolean isUseParentAttrs;
    private IC8NodeImage nodeImage;
    /**
     * When set, the detail activity is started through it for a result with CODE_DETAIL_ACTIVITY
     * and it receives progress status; otherwise mContext starts the activity directly.
     */
    private IHelper fragmentHelper;
    /**
     * Passed as the request tag to doFavorite and deleteFavoriteUrl.
     */
    private String HTTP_TAG;

    /**
     * When true, a successful unfavorite also removes the item from this list.
     */
    boolean isFavoriteList = false;

    public RecyclerAdapter(Context context, List<IC8NodeImage> items, boolean isHideColor, IC8NodeImage nodeImage, boolean isHideStar, boolean isChild) {
        this.nodeImageList = items;
        // The context must be a FragmentActivity or this cast throws; Glide and startActivity use
        // it later.
        this.mContext = (FragmentActivity) context;
        this.isHideColor = isHideColor;
        this.isHideStar = isHideStar;
        this.nodeImage = nodeImage;
        this.isUseParentAttrs = isChild;
    }

    public RecyclerAdapter(Context context, List<IC8NodeImage> items) {
        this(context, items, false, null, false, false);
    }

    /**
     * The flag goes into the isHideColor slot, so it only sets the hidecolor extra; isFavoriteList
     * is set separately through setIsFavoriteList.
     */
    public RecyclerAdapter(Context context, List<IC8NodeImage> items, boolean isFavorite) {
        this(context, items, isFavorite, null, false, false);
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_view, null);
        return new StyleViewHolder(v);
    }

    //This object is not thread safe. So lock it
    final Object lock = new Object();
    /**
     * firstRecord and lastRecord hold the getPos values of the first and last entries, or 0 after
     * clearNodes; addNodes, freeSpace and the unfavorite callback recompute them.
     */
    int firstRecord;
    int lastRecord;

    /**
     * Returns null for a null list, a negative position or one past the end; with 5 items,
     * position 5 gives null.
     */
    public IC8NodeImage getNodeImage(int position) {
        synchronized (lock) {
            if (nodeImageList != null && position >= 0) {
                if (position < nodeImageList.size()) {
                    return nodeImageList.get(position);
                }
            }
            return null;
        }
    }


    @Override
    public void onBindViewHolder(final StyleViewHolder customViewHolder, final int i) {
        final IC8NodeImage stylePair = getNodeImage(i);
        // A null item means the holder's position is no longer in the list; the card keeps
        // whatever it showed before.
        if (stylePair == null) {
            Log.e(TAG, "Position " + i + " wrong. List size:" + nodeImageList.size() + " firstPosition:" + firstRecord + " lastRecord:" + lastRecord);
            return;
        }

        // The full URL is built from the current user and the item's thumbnail path.
        String url = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(), stylePair.getThumbnailUrl().getThumbnail());
        Glide.with(mContext).load(url).error(R.drawable.rectangle_white).placeholder(R.drawable.rectangle_white).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(new DrawableImageViewTarget(customViewHolder.thumbnail){
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                // Re-measures the view once the image arrives, so the card fits the loaded image's
                // size.
                customViewHolder.thumbnail.requestLayout();
            }
        });

        // One listener serves all labels and layouts of this card; it finds the holder through the
        // clicked view's tag, so every view given this listener must carry the holder as its tag
        // (set further down).
        final OnClickSafeListener clickListener = new OnClickSafeListener();
        clickListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                StyleViewHolder stViewHolder = (StyleViewHolder) clickListener.getView().getTag();
                // The position is read at click time rather than from i, so it stays right after
                // addNodes or freeSpace shift items.
                int position = stViewHolder.getPosition();
                IC8NodeImage nodeItem = getNodeImage(position);

                Log.d(TAG, "Invoke DetailActivity");
                Intent intent = new Intent(clickListener.getView().getContext(), StyleImageDetailActivity.class);
                // The item travels through the application's fragment data under this key, not
                // through the intent extras.
                App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeItem);
                intent.putExtra("com.melritia.libuic8.bundle.hidecolor", isHideColor);
                if(fragmentHelper != null){
                    fragmentHelper.startActivityForResult(intent, Constants.CODE_DETAIL_ACTIVITY);
                }else {
                    mContext.startActivity(intent);
                }
            }
        });

        final OnClickSafeListener clickListenerStar = new OnClickSafeListener();
        clickListenerStar.setRunnable(new Runnable() {
            @Override
            public void run() {
                // The star's tag is set to the holder below, which is how this finds the position.
                StyleViewHolder viewHolder = (StyleViewHolder) clickListenerStar.getView().getTag();
                int position = viewHolder.getPosition();
                changeFavStatus(position);
                clickListenerStar.getView().requestLayout();
            }
        });

        // The thumbnail gets its own listener that holds the holder directly instead of reading a
        // tag; it opens the same detail screen.
        customViewHolder.thumbnail.setOnClickListener(getOnClickListener(customViewHolder));

        // Only hiding is done here; the star still gets its image and click listener below.
        if (isHideStar) {
            customViewHolder.star.setVisibility(View.INVISIBLE);
        }
        customViewHolder.star.setImageResource(stylePair.isFavorite() ? R.drawable.favorites:R.drawable.favempty);
        customViewHolder.star.setOnClickListener(clickListenerStar);
        customViewHolder.star.setTag(customViewHolder);

        // localizeLabels at the end of this method sets this label again to the localized name, so
        // that text is what stays.
        customViewHolder.styleLabel.setText(stylePair.getType());
        customViewHolder.styleName.setText(ActivityUtils.getNonEmptyName(stylePair.getName()));
        customViewHolder.styleLayout.setOnClickListener(clickListener);
        customViewHolder.codeLayout.setOnClickListener(clickListener);
        customViewHolder.seasonLayout.setOnClickListener(clickListener);

        customViewHolder.styleLabel.setOnClickListener(clickListener);

        customViewHolder.codeLabel.setOnClickListener(clickListener);
        customViewHolder.seasonLabel.setOnClickListener(clickListener);

        customViewHolder.styleName.setOnClickListener(clickListener);

        customViewHolder.codeName.setOnClickListener(clickListener);

        // Uses the parent's code when the item has none and isUseParentAttrs is set.
        String code = getNodeCode(stylePair);
        customViewHolder.codeName.setText(ActivityUtils.getNonEmptyName(code));

        customViewHolder.seasonName.setOnClickListener(clickListener);
        String season = getSeasonName(stylePair);
        customViewHolder.seasonName.setText(ActivityUtils.getNonEmptyName(season));

        // These tags are what clickListener reads to find the holder; without them its cast yields
        // null.
        customViewHolder.styleLayout.setTag(customViewHolder);
        customViewHolder.codeLayout.setTag(customViewHolder);
        customViewHolder.seasonLayout.setTag(customViewHolder);

        customViewHolder.styleLabel.setTag(customViewHolder);
        customViewHolder.codeLabel.setTag(customViewHolder);
        customViewHolder.seasonLabel.setTag(customViewHolder);

        customViewHolder.styleName.setTag(customViewHolder);
        customViewHolder.codeName.setTag(customViewHolder);
        customViewHolder.seasonName.setTag(customViewHolder);

        // localize labels
        localizeLabels(customViewHolder);
    }

    <T extends RecyclerView.ViewHolder> void localizeLabels(T viewHolder) {

        // T must be a StyleViewHolder or this cast throws.
        StyleViewHolder styleViewHolder = (StyleViewHolder) viewHolder;

        // Label texts come from the web service's localized entries for the Style type and its
        // Code and ParentSeason attributes.
        styleViewHolder.styleLabel.setText(C8WebService.getInstance().getLocalizedName("Style"));
        styleViewHolder.codeLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Code"));
        styleViewHolder.seasonLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "ParentSeason"));
    }

    /**
     * Picks the item's season name when it is non-null and not empty, otherwise the parent's
     * season name when isUseParentAttrs is set, otherwise an empty string; it never returns null.
     * Example: an item with no season node and isUseParentAttrs false gives "".
     */
    String getSeasonName(IC8NodeImage stylePair) {
        String seasonName = null;

        if (stylePair != null) {
            if (stylePair.getSeasonNode() != null && stylePair.getSeasonNode().getName() != null) {
                if (!stylePair.getSeasonNode().getName().equals("")) {
                    seasonName = stylePair.getSeasonNode().getName();
                }
            }
        }

        if (seasonName == null) {
            if (isUseParentAttrs) {
                if (nodeImage != null && nodeImage.getSeasonNode() != null && nodeImage.getSeasonNode().getName() != null) {
                    seasonName = nodeImage.getSeasonNode().getName();
                } else {
                    seasonName = "";
                }
            } else {
                seasonName = "";
            }
        }

        return seasonName;
    }


    /**
     * Picks the item's code when non-null (an empty code is kept, unlike the season rule),
     * otherwise the parent's code when isUseParentAttrs is set, otherwise an empty string; it
     * never returns null.
     */
    String getNodeCode(IC8NodeImage stylePair) {
        String code = null;

        if (stylePair != null && stylePair.getCode() != null) {
            code = stylePair.getCode();
        }
        if (code == null) {
            if (isUseParentAttrs) {
                if (nodeImage != null && nodeImage.getCode() != null) {
                    code = nodeImage.getCode();
                } else {
                    code = "";
                }
            } else {
                code = "";
            }
        }
        return code;
    }


    private View.OnClickListener getOnClickListener(final RecyclerView.ViewHolder holder) {

        final OnClickSafeListener listener = new OnClickSafeListener();
        listener.setRunnable(new Runnable() {
            @Override
            public void run() {
                // The position is read at click time from the captured holder, so it follows later
                // inserts and removals.
                int position = holder.getPosition();
                IC8NodeImage nodeItem = getNodeImage(position);

                Log.d(TAG, "Invoke DetailActivity");
                Intent intent = new Intent(listener.getView().getContext(), StyleImageDetailActivity.class);
                App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeItem);
                intent.putExtra("com.melritia.libuic8.bundle.hidecolor", isHideColor);
                if (fragmentHelper != null) {
                    fragmentHelper.startActivityForResult(intent, Constants.CODE_DETAIL_ACTIVITY);
                } else {
                    mContext.startActivity(intent);
                }
            }
        });
        return listener;
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return nodeImageList != null ? nodeImageList.size() : 0;
        }
    }

    /**
     * The incoming list must be ordered by getPos, since its first and last items give its range.
     * A page lying wholly after the window is appended and the front trimmed; one wholly before is
     * prepended and the back trimmed. Example with a maximum size of 100: window 1..100 plus page
     * 101..120 gives 120 items, then the loop removes the front while size is at least 100, so 21
     * items go and the window becomes 22..120.
     */
    public void addNodes(List<IC8NodeImage> list, int maxRemoveStart, int maxRemoveEnd) {

        // An empty page changes nothing, bounds included.
        if (list.size() == 0) {
            return;
        }
        int listStart = list.get(0).getPos();
        int listEnd = list.get(list.size() - 1).getPos();

        // A negative limit means the front may be trimmed regardless of position.
        if (maxRemoveStart < 0) {
            maxRemoveStart = Integer.MAX_VALUE;
        }
        // A negative limit becomes -1, so any item with a position above -1 may be trimmed from
        // the back.
        if (maxRemoveEnd < 0) {
            maxRemoveEnd = -1;
        }
        synchronized (lock) {
            if (nodeImageList == null) {
                // The first page becomes the backing list itself, so later changes here also
                // change the caller's list object.
                nodeImageList = list;
                firstRecord = listStart;
                lastRecord = listEnd;
                notifyDataSetChanged();
            } else {
                if (listStart > lastRecord) {
                    nodeImageList.addAll(list);
                    // The inserted range starts at the old size, where the appended items now
                    // begin.
                    notifyItemRangeInserted(nodeImageList.size() - list.size(), list.size());
                    if (isFull()) {
                        while (isFull() && nodeImageList.get(0).getPos() < maxRemoveStart) {
                            nodeImageList.remove(0);
                            notifyItemRemoved(0);
                        }
                    }
                } else if (listEnd < firstRecord) {
                    nodeImageList.addAll(0, list);
                    notifyItemRangeInserted(0, list.size());
                    if (isFull()) {
                        // Trimming from the back stops when the list drops below the maximum or
                        // the last item's position is not above maxRemoveEnd.
                        while (isFull() && nodeImageList.get(nodeImageList.size() - 1).getPos() > maxRemoveEnd) {
                            int index = nodeImageList.size() - 1;
                            nodeImageList.remove(index);
                            notifyItemRemoved(index);
                        }
                    }
                } else {
                    // A page overlapping the window is logged and not added; the bounds below are
                    // recomputed anyway.
                    Log.e(TAG, "Bad list to add. Start:" + listStart + " End:" + listEnd + " Current start:" + firstRecord + " end:" + lastRecord);
                }
                firstRecord = nodeImageList.get(0).getPos();
                lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();

                logStatus("addNodes");
            }
        }
    }

    /**
     * Replaces the first item whose position equals the given item's and redraws everything; if
     * none matches nothing changes. The list must not be null here.
     */
    public void updateEntry(IC8NodeImage nodeImage) {
        int pos = nodeImage.getPos();
        synchronized (lock) {
            int net = nodeImageList.size();
            for (int i = 0; i < net; i++) {
                // Calling getNodeImage inside the block is fine because Java monitors are
                // reentrant for the same thread.
                IC8NodeImage jsonNodeItem = getNodeImage(i);
                if (jsonNodeItem != null) {
                    int posTmp = jsonNodeItem.getPos();
                    if (posTmp == pos) {
                        nodeImageList.set(i, nodeImage);
                        notifyDataSetChanged();
                        Log.d(TAG, "Item changed at pos:" + pos);
                        break;
                    }
                }
            }
        }

    }

    /**
     * With no list loaded it returns early without notifying. Clearing empties the list object
     * itself, which may be the one first passed to addNodes.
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
     * Makes up to threshold passes on one end: true works from the last item and removes positions
     * above positionVisible, false works from the first and removes positions below it. A pass
     * that finds the end item in view removes nothing but still counts. Example: threshold 3,
     * positions 10..20, false, visible 12 removes 10 and 11, then 12 stays, leaving 12..20.
     */
    public void freeSpace(boolean fromFistPositionToLast, int positionVisible) {
        int recordDeleted = 0;
        int threshold = ActivityUtils.getThreshold();
        int index = 0;
        int compareValue = 0;
        synchronized (lock) {
            for (int i = 0; i < threshold; i++) {
                index = fromFistPositionToLast ? nodeImageList.size() - 1 : 0;
                // Stops once the list has been emptied, where the chosen index falls outside it.
                if (getNodeImage(index) == null) {
                    break;
                }
                compareValue = getNodeImage(index).getPos();
                if (fromFistPositionToLast ? compareValue > positionVisible : compareValue < positionVisible) {
                    nodeImageList.remove(index);
                    recordDeleted++;
                    notifyItemRemoved(index);
                }
            }
            firstRecord = nodeImageList.get(0).getPos();
            lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
        }
        logStatus("freeSpace. records deleted:" + recordDeleted + " from top:" + fromFistPositionToLast + " Visible:" + positionVisible);
    }

    /**
     * Start of the page before the window, clamped to at least 1; firstRecord 51 with query size
     * 20 gives 30.
     */
    public int getPrevStart() {
        int querySize = ActivityUtils.getQuerySizeInt();
        int start = firstRecord - querySize - 1;
        return start > 1 ? start : 1;
    }

    /**
     * End of the page before the window, just below firstRecord and clamped to at least 1;
     * firstRecord 51 gives 50.
     */
    public int getPrevEnd() {
        int end = firstRecord - 1;
        int querySize = ActivityUtils.getQuerySizeInt();
        return end > 1 ? end : 1;
    }

    public int getNextStart() {
        ActivityUtils.getQuerySizeInt();
        return lastRecord + 1;
    }

    /**
     * lastRecord 100 with query size 20 gives 121.
     */
    public int getNextEnd() {
        int querySize = ActivityUtils.getQuerySizeInt();
        return lastRecord + 1 + querySize;
    }

    void logStatus(String action) {
        Log.d("TAG", action + " firstRecord:" + firstRecord + " lastRecord:" + lastRecord);
    }

    /**
     * True once the list holds at least the configured maximum; addNodes trims while this holds.
     * The list must not be null.
     */
    public boolean isFull() {
        synchronized (lock) {
            return nodeImageList.size() >= ActivityUtils.getMaxListSizeInt();
        }
    }


    /**
     * Looks up the style_view child views by id; each view's type in the layout must match its
     * cast here.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected ImageView star;
        protected LinearLayout styleLayout;
        protected LinearLayout codeLayout;
        protected LinearLayout seasonLayout;
        protected TextView styleLabel;
        protected TextView codeLabel;
        protected TextView seasonLabel;
        protected TextView styleName;
        protected TextView codeName;
        protected TextView seasonName;

        public StyleViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            star = (ImageView) v.findViewById(R.id.starred);
            styleLayout = (LinearLayout) v.findViewById(R.id.style_layout);
            codeLayout = (LinearLayout) v.findViewById(R.id.code_layout);
            seasonLayout = (LinearLayout) v.findViewById(R.id.season_layout);
            styleLabel = (TextView) v.findViewById(R.id.style_label);
            codeLabel = (TextView) v.findViewById(R.id.code_label);
            seasonLabel = (TextView) v.findViewById(R.id.season_label);
            styleName = (TextView) v.findViewById(R.id.style_name);
            codeName = (TextView) v.findViewById(R.id.code_name);
            seasonName = (TextView) v.findViewById(R.id.season_name);

        }
    }

    /**
     * Unlike clearNodes this only drops the reference: it takes no lock, keeps the bounds and does
     * not notify the view.
     */
    public void reset() {
        nodeImageList = null;
    }


    /**
     * Returns a new array holding firstRecord then lastRecord, read together under the lock.
     */
    public int[] getBounds() {
        synchronized (lock) {
            int[] bounds = new int[2];
            bounds[0] = firstRecord;
            bounds[1] = lastRecord;
            return bounds;
        }
    }

    /**
     * Returns the adapter's own list, which may be null, not a copy.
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

    public void setHTTPTag(String tag){
        this.HTTP_TAG = tag;
    }

    public void setFragmentHelper(IHelper fragmentHelper) {
        this.fragmentHelper = fragmentHelper;
    }

    /**
     * Adds a favorite when the item is not one, otherwise deletes it. The add path marks the item,
     * stores it in the user's favorites map keyed by its URL, then calls findFavoriteDeep, whose
     * listenerFavorite hides the progress. The delete path needs that map entry, because the URL
     * it deletes is the stored node's getFavUrl.
     */
    public void changeFavStatus(final int position) {
        final IC8NodeImage nodeImageItemNode = getNodeImage(position);

        if (nodeImageItemNode == null) {
            Log.e(TAG, "Can't find node at position:" + position);
            return;
        }
        // Progress is shown before any request; every outcome below turns it off, directly or
        // through listenerFavorite.
        showOpStatus(true);
        if (!nodeImageItemNode.isFavorite()) {
            C8WebService.getInstance().doFavorite(HTTP_TAG, App.getApplication().getC8user(), nodeImageItemNode.getUrl(), new IOperationResult() {
                @Override
                public void onOpFailed(String message) {
                    showOpStatus(false);
                    Toast.makeText(App.getApplication(), App.getApplication().getString(R.string.fav_failed, message), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onOpOk(IRequestInfo requestInfo) {
                    // Progress stays shown because findFavoriteDeep follows; listenerFavorite
                    // turns it off when that request ends.
                    showOpStatus(true);
                    nodeImageItemNode.setFavorite(true);
                    // The map key is the item's URL and the value is its season node, which the
                    // delete path later reads getFavUrl from.
                    App.getApplication().getC8user().getFavorites().put(nodeImageItemNode.getUrl(), nodeImageItemNode.getSeasonNode());
                    C8User user = App.getApplication().getC8user();
                    C8WebService.getInstance().findFavoriteDeep(user.getUserName(), user, listenerFavorite);
                    notifyDataSetChanged();
                }

                @Override
                public void onOpParsedNodesOk(Map<String, IC8Node> parseList) {
                }

                @Override
                public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> parseList) {
                }
            });

        } else {

            String urlParent = nodeImageItemNode.getUrl();
            IC8Node value = App.getApplication().getC8user().getFavorites().get(urlParent);
            // Without a stored entry there is no URL to delete, so progress is hidden and no
            // request is sent.
            if (value == null) {
                Log.d(TAG, "Can't find Favorite URL for node:" + nodeImageItemNode.toString());
                showOpStatus(false);
                return;
            }
            String url = value.getFavUrl();
            Log.d(TAG, "Remove favorites from URL:" + urlParent);
            Log.d(TAG, "Node which helds __FavoriteItem__ url:" + value.toString());

            C8WebService.getInstance().deleteFavoriteUrl(HTTP_TAG, App.getApplication().getC8user(), url, new IOperationResult() {
                @Override
                public void onOpFailed(String message) {
                    // Unlike the add path, a failed delete shows no toast; it only hides progress.
                    showOpStatus(false);
                }

                @Override
                public void onOpOk(IRequestInfo requestInfo) {
                    showOpStatus(false);
                    nodeImageItemNode.setFavorite(false);
                    String url = nodeImageItemNode.getUrl();
                    if (url != null) {
                        App.getApplication().getC8user().getFavorites().remove(url);
                    }
                    //Remove if we are in Favorite screen
                    if (isFavoriteList) {
                        // Removes the tapped item itself, wherever it sits in the list now.
                        synchronized (lock) {
                            // Removal uses equals on the tapped item; the bounds are recomputed
                            // from the ends, or reset to 0 when the list is left empty.
                            if (nodeImageList != null && nodeImageList.remove(nodeImageItemNode)) {
                                if (nodeImageList.isEmpty()) {
                                    firstRecord = 0;
                                    lastRecord = 0;
                                } else {
                                    firstRecord = nodeImageList.get(0).getPos();
                                    lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onOpParsedNodesOk(Map<String, IC8Node> parseList) {
                }

                @Override
                public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> parseList) {
                }
            });
        }
    }

    /**
     * Handles the findFavoriteDeep refresh started after a favorite is added.
     */
    ICustomCallbackSelectors listenerFavorite = new DefaultHttpResponseListener() {

        @Override
        public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Favorite success");
            try {
                // If parsing throws, progress is still hidden but the list is not redrawn.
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
            // Progress is turned off here directly through the helper before the error is shown.
            if (fragmentHelper != null) {
                fragmentHelper.setProgressStatus(false);
            }
            super.requestDidFailWithError(response);
            showError(App.getApplication(), response.getErrorString());
        }
    };


    public boolean isFavoriteList() {
        return isFavoriteList;
    }

    public void setIsFavoriteList(boolean isFav) {
        this.isFavoriteList = isFav;
    }

    /**
     * Each call logs a Favorites click event to Firebase Analytics with the flag, then forwards it
     * to the helper when one is set; any Throwable from setProgressStatus is caught and ignored,
     * so a favorite callback still completes.
     */
    void showOpStatus(boolean show) {
        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Favorites", String.valueOf(show));
        if (fragmentHelper != null) {
            try {
                fragmentHelper.setProgressStatus(show);
            } catch (Throwable e) {
            }
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
    }
}
