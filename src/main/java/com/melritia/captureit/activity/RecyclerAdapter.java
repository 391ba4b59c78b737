/*
 * Drives a RecyclerView over a sliding window of node images. Each row shows a thumbnail, type,
 * code and season, plus a favourite star. addNodes grows the window at either end and trims the
 * far end once isFull, and freeSpace trims it from a chosen end. firstRecord and lastRecord hold
 * the getPos values of the window's ends, and the getPrev/getNext methods turn them into page
 * ranges. Tapping a row stores the node in app fragment data and opens DetailActivity. Tapping the
 * star adds or deletes the favourite through C8WebService and keeps the user's favourites map in
 * step.
 */
package com.melritia.captureit.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.captureit.R;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.Constants;
import com.melritia.captureit.util.IHelper;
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
import com.melritia.libuic8.util.IFavoriteAction;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RecyclerAdapter extends RecycleAdapterBase<RecyclerAdapter.StyleViewHolder> {
    private static final String TAG = "RecyclerAdapter";
    /**
     * May be null, and getItemCount then reports 0. Entries are expected in ascending getPos
     * order, because addNodes and freeSpace read the window's bounds from the first and last
     * entries.
     */
    private List<IC8NodeImage> nodeImageList;
    private IHelper fragmentHelper;
    private String HTTP_TAG;

    /**
     * Both are refreshed from the list ends after addNodes and freeSpace, and zeroed by
     * clearNodes.
     */
    int firstRecord;//First position of data
    int lastRecord;//Last position of data

    /**
     * Shortcut constructors: no parent node, star shown, no fallback to parent attributes.
     */
    public RecyclerAdapter(Context context, List<IC8NodeImage> styles) {
        this(context, styles, false, null, false, false);
    }

    public RecyclerAdapter(Context context, List<IC8NodeImage> styles, boolean isHideColor) {
        this(context, styles, isHideColor, null, false, false);
    }

    /**
     * The constructor casts the given Context to this type, so any other Context kind fails with
     * ClassCastException.
     */
    private final FragmentActivity mContext;
    /**
     * When true, a successful favourite removal also deletes the row and renumbers the later
     * entries.
     */
    boolean isFavoriteList = false;
    private final boolean isHideColor;
    private final boolean isHideStar;
    /**
     * Parent node whose code and season stand in for an item's missing ones, but only when
     * isUseParentAttrs is true.
     */
    private final IC8NodeImage nodeImage;
    private final boolean isUseParentAttrs;
    /**
     * Guards list reads and edits in getNodeImage, getItemCount, addNodes, updateEntry,
     * clearNodes, freeSpace, isFull and the favourite-removal path.
     */
    final Object lock;

    IFavoriteAction opListenerFav;
    @Override
    public void setOpListenerFav(IFavoriteAction opListenerFav) {
        this.opListenerFav = opListenerFav;
    }

    /**
     * The given list is kept as is, so later addNodes and clearNodes calls change the caller's
     * list object as well.
     */
    public RecyclerAdapter(Context context, List<IC8NodeImage> styles, boolean isHideColor, IC8NodeImage nodeImage, boolean isHideStar, boolean isUseParentAttrs) {
        nodeImageList = styles;
        this.mContext = (FragmentActivity) context;
        this.isHideColor = isHideColor;
        this.isHideStar = isHideStar;
        this.nodeImage = nodeImage;
        this.isUseParentAttrs = isUseParentAttrs;
        lock = new Object();
    }

    /**
     * Looks up all child views once per inflated row, so binding only sets texts, images, tags and
     * listeners.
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

        public StyleViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            star = view.findViewById(R.id.starred);
            styleLayout = view.findViewById(R.id.style_layout);
            codeLayout = view.findViewById(R.id.code_layout);
            seasonLayout = view.findViewById(R.id.season_layout);
            styleLabel = view.findViewById(R.id.style_label);
            codeLabel = view.findViewById(R.id.code_label);
            seasonLabel = view.findViewById(R.id.season_label);
            styleName = view.findViewById(R.id.style_name);
            codeName = view.findViewById(R.id.code_name);
            seasonName = view.findViewById(R.id.season_name);
        }
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with no parent, so the root's layout_* attributes from the XML
        // are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_view, null);
        return new StyleViewHolder(v);
    }

    @Override
    public List<IC8NodeImage> getNodeImageList() {
        return nodeImageList;
    }

    @Override
    public IC8NodeImage getNodeImage(int pos) {
        // Returns null for a missing list or an out-of-range index instead of throwing; every
        // caller treats null as "not found".
        synchronized (lock) {
            if (nodeImageList == null) return null;
            if (pos < 0) return null;
            if (pos >= nodeImageList.size()) return null;
            return nodeImageList.get(pos);
        }
    }

    @Override
    public void onBindViewHolder(final StyleViewHolder customViewHolder, int i) {
        IC8NodeImage nodeImageItem = getNodeImage(i);
        // A position outside the window leaves the holder's views untouched and logs the current
        // bounds for diagnosis.
        if(nodeImageItem == null){
            Log.e(TAG,"Position " + i + " wrong. List size:" + nodeImageList.size() + " firstPosition:" + firstRecord + " lastRecord:" + lastRecord);
            return;
        }
        // The full URL is built from the raw thumbnail value before the emptiness check; it is
        // only loaded when that value is non-empty.
        String thumbURL = C8WebService.buildFullImageUrl(App.getApplication().getC8user(), nodeImageItem.getThumbnailUrl().getThumbnail());
        Object imageUrl = thumbURL;
        if (!TextUtils.isEmpty(nodeImageItem.getThumbnailUrl().getThumbnail())) {
            // With an SSO cookie present the URL goes through getSsoGlideUrl, otherwise the plain
            // string is loaded. A white rectangle serves as both placeholder and error image, and
            // DiskCacheStrategy.ALL caches source and transformed images.
            RequestBuilder<Drawable> builder = Glide.with(mContext).load(VolleyHttpClient.getSsoCookie() != null ?
                    C8WebService.getSsoGlideUrl(thumbURL) : imageUrl)
                    .error(R.drawable.rectangle_white)
                    .placeholder(R.drawable.rectangle_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter();
            // requestLayout after the drawable is set lets the row re-measure to the loaded
            // image's size.
            builder.into(new DrawableImageViewTarget(customViewHolder.thumbnail) {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    super.onResourceReady(drawable, transition);
                    customViewHolder.thumbnail.requestLayout();
                }
            });
        } else {
            Log.d(TAG, "Loading image IC8NodeImage nodeImageItem from URL:" + nodeImageItem.getUrl() + " nodeImageItem.getThumbnailUrl().getThumbnail() is Empty.Set empty image");
            customViewHolder.thumbnail.setImageResource(R.drawable.rectangle_white);
        }

        // Resolves the position at click time from the holder stored in the view's tag. The detail
        // node travels through App fragment data, not the Intent. With a fragmentHelper, the
        // result returns via CODE_DETAIL_ACTIVITY; otherwise the activity starts without a result.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = ((StyleViewHolder) v.getTag()).getPosition();
                final IC8NodeImage nodeImageEntry = getNodeImage(pos);
                if (nodeImageEntry == null) {
                    App.getApplication().showMsg(R.string.not_found);
                    return;
                }
                Intent detailIntent = new Intent(v.getContext(), DetailActivity.class);
                App.getApplication().addFragmentData("com.melritia.captureit.intent.nodeimage", nodeImageEntry);
                detailIntent.putExtra("com.melritia.captureit.bundle.hidecolor", isHideColor);
                if (fragmentHelper != null) {
                    fragmentHelper.startActivityForResult(detailIntent, Constants.CODE_DETAIL_ACTIVITY);
                } else {
                    mContext.startActivity(detailIntent);
                }
            }

        };

        // Reads the holder from the star's tag (set below) and toggles the favourite for its
        // current position.
        final View.OnClickListener starListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = ((StyleViewHolder) v.getTag()).getPosition();
                changeFavStatus(pos);
                v.requestLayout();
            }

        };

        // The thumbnail listener captures the holder directly instead of reading a tag, but opens
        // the detail screen the same way.
        customViewHolder.thumbnail.setOnClickListener(getOnClickListener(customViewHolder));
        // Only hides the star; it still gets its image and click listener below.
        if (isHideStar) {
            customViewHolder.star.setVisibility(View.INVISIBLE);
        }
        customViewHolder.star.setImageResource((nodeImageItem.isFavorite() ? R.drawable.favorites : R.drawable.favempty));
        customViewHolder.star.setOnClickListener(starListener);
        customViewHolder.star.setTag(customViewHolder);

        // localizeLabels at the end of this method replaces the style and season label texts set
        // here.
        customViewHolder.styleLabel.setText(nodeImageItem.getType());
        // The name is parsed as HTML so markup in it renders as styled text.
        customViewHolder.styleName.setText(Html.fromHtml(nodeImageItem.getName()));
        customViewHolder.styleLayout.setOnClickListener(listener);
        customViewHolder.codeLayout.setOnClickListener(listener);
        customViewHolder.seasonLayout.setOnClickListener(listener);
        customViewHolder.styleLabel.setOnClickListener(listener);
        customViewHolder.codeLabel.setOnClickListener(listener);
        customViewHolder.seasonLabel.setOnClickListener(listener);
        String label = LocalizedData.getInstance().getEmptyModuleValue("ImageName");
        customViewHolder.seasonLabel.setText(label);
        customViewHolder.styleName.setOnClickListener(listener);
        customViewHolder.codeName.setOnClickListener(listener);
        String code = getNodeCode(nodeImageItem);
        customViewHolder.codeName.setText(code);
        customViewHolder.seasonName.setOnClickListener(listener);

        String season = getSeasonName(nodeImageItem);
        customViewHolder.seasonName.setText(season);

        // These tags are what the shared listener casts back to StyleViewHolder; any view with the
        // listener but no tag would fail that cast.
        customViewHolder.styleLayout.setTag(customViewHolder);
        customViewHolder.codeLayout.setTag(customViewHolder);
        customViewHolder.seasonLayout.setTag(customViewHolder);
        customViewHolder.styleLabel.setTag(customViewHolder);
        customViewHolder.codeLabel.setTag(customViewHolder);
        customViewHolder.seasonLabel.setTag(customViewHolder);
        customViewHolder.styleName.setTag(customViewHolder);
        customViewHolder.codeName.setTag(customViewHolder);
        customViewHolder.seasonName.setTag(customViewHolder);
        localizeLabels(customViewHolder,nodeImageItem.getType());
    }

    <T extends RecyclerView.ViewHolder> void localizeLabels(T viewHolder,String type) {
        StyleViewHolder customViewHolder = (StyleViewHolder) viewHolder;
        customViewHolder.styleLabel.setText(C8WebService.getInstance().getLocalizedName(type));
        customViewHolder.codeLabel.setText(C8WebService.getInstance().getLocalizedEntry(type,"Attr","Code"));
        customViewHolder.seasonLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style","Attr","ParentSeason"));
    }

    /**
     * Uses the item's season name when it is non-empty. Otherwise it falls back to the parent
     * node's season name, only if isUseParentAttrs is set, else "". Example: item season name ""
     * with parent season "Fall" gives "Fall" when isUseParentAttrs is true and "" when false.
     */
    String getSeasonName(IC8NodeImage nodeImage) {
        String seasonName = null;
        if (nodeImage != null && nodeImage.getSeasonNode() != null && nodeImage.getSeasonNode().getName() != null && !nodeImage.getSeasonNode().getName().equals("")) {
            seasonName = nodeImage.getSeasonNode().getName();
        }
        if (seasonName == null) {
            if (!isUseParentAttrs) return "";
            if (this.nodeImage == null) return "";
            if (this.nodeImage.getSeasonNode() == null) return "";
            if (this.nodeImage.getSeasonNode().getName() == null) return "";
            return this.nodeImage.getSeasonNode().getName();
        }
        return seasonName;
    }

    /**
     * Unlike getSeasonName, only a null code triggers the parent fallback; an empty code is shown
     * as is.
     */
    String getNodeCode(IC8NodeImage nodeImage) {
        String code = null;
        if (nodeImage != null && nodeImage.getCode() != null) {
            code = nodeImage.getCode();
        }
        if (code == null) {
            if (!isUseParentAttrs) return "";
            if (this.nodeImage == null) return "";
            if (this.nodeImage.getCode() == null) return "";
            return this.nodeImage.getCode();
        }
        return code;
    }

    private View.OnClickListener getOnClickListener(final RecyclerView.ViewHolder customViewHolder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = customViewHolder.getPosition();
                IC8NodeImage nodeImage = getNodeImage(pos);
                if (nodeImage == null) {
                    App.getApplication().showMsg(R.string.not_found);
                    return;
                }
                Intent detailIntent = new Intent(v.getContext(), DetailActivity.class);
                App.getApplication().addFragmentData("com.melritia.captureit.intent.nodeimage", nodeImage);
                detailIntent.putExtra("com.melritia.captureit.bundle.hidecolor", isHideColor);
                if (fragmentHelper != null) {
                    fragmentHelper.startActivityForResult(detailIntent, Constants.CODE_DETAIL_ACTIVITY);
                } else {
                    mContext.startActivity(detailIntent);
                }
            }

        };
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return (null != nodeImageList ? nodeImageList.size() : 0);
        }
    }

    @Override
    public void addNodes(List<IC8NodeImage> listNew, int removeBelow, int removeAbove) {
        if (listNew.size() == 0) {
            return;
        }
        int start = listNew.get(0).getPos();
        int end = listNew.get(listNew.size() - 1).getPos();
        if (removeBelow < 0) removeBelow = Integer.MAX_VALUE;
        if (removeAbove < 0) removeAbove = -1;

        synchronized (lock) {
            // The first batch is adopted as the list itself, with no trimming, and a full refresh.
            if (nodeImageList == null) {
                nodeImageList = listNew;
                firstRecord = start;
                lastRecord = end;
                notifyDataSetChanged();
            } else {
                if (start > lastRecord) {//Add to end. Clean top
                    nodeImageList.addAll(listNew);
                    // The insert range starts at the old size, that is, right after the entries
                    // that were already there.
                    notifyItemRangeInserted(nodeImageList.size() - listNew.size(), listNew.size());
                    if (isFull()) {
                        while (true) {
                            if (!isFull()) break;
                            // Trimming stops when the list is no longer full or the head entry's
                            // position reaches removeBelow.
                            if (nodeImageList.get(0).getPos() >= removeBelow) break;
                            nodeImageList.remove(0);
                            notifyItemRemoved(0);
                        }
                    }
                } else if (end < firstRecord) {//Add to top. clean bottom
                    nodeImageList.addAll(0, listNew);
                    notifyItemRangeInserted(0, listNew.size());
                    if (isFull()) {
                        while (true) {
                            if (!isFull()) break;
                            int last = nodeImageList.size() - 1;
                            // Mirror of the head trim: tail entries are dropped while full and
                            // their position is above removeAbove.
                            if (nodeImageList.get(last).getPos() <= removeAbove) break;
                            nodeImageList.remove(last);
                            notifyItemRemoved(last);
                        }
                    }
                } else {
                    Log.e(TAG, "Bad list to add. Start:" + start + " End:" + end + " Current start:" + firstRecord + " end:" + lastRecord);
                }
                // Bounds are recomputed even when the batch was rejected, so they always reflect
                // the list ends.
                firstRecord = nodeImageList.get(0).getPos();
                lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
                logStatus("addNodes");
            }
        }
    }

    @Override
    public void updateEntry(IC8NodeImage nodeImage) {
        int pos = nodeImage.getPos();
        synchronized (lock) {
            int size = nodeImageList.size();
            for (int i = 0; i < size; i++) {
                IC8NodeImage entry = getNodeImage(i);
                if (entry == null) continue;
                if (entry.getPos() == pos) {
                    nodeImageList.set(i, nodeImage);
                    notifyDataSetChanged();
                    Log.d(TAG, "Item changed at pos:" + pos);
                    break;
                }
            }
        }
    }

    @Override
    public void clearNodes() {
        synchronized (lock) {
            if (nodeImageList == null) return;
            nodeImageList.clear();
            nodeImageList = null;
        }
        firstRecord = 0;
        lastRecord = 0;
        notifyDataSetChanged();
        logStatus("clearNodes");
    }

    @Override
    public void freeSpace(boolean fromTop, int currentPos) {
        int threshhold = ActivityUtils.getThreshold();
        int count = 0;
        synchronized (lock) {
            for (int i = 0; i < threshhold; i++) {
                int pos;
                if (fromTop) {
                    pos = nodeImageList.size() - 1;
                } else {
                    pos = 0;
                }
                if (getNodeImage(pos) == null) break;
                int nodePos = getNodeImage(pos).getPos();
                if (fromTop) {
                    if (nodePos <= currentPos) break;
                } else {
                    if (nodePos >= currentPos) break;
                }
                nodeImageList.remove(pos);
                count++;
                notifyItemRemoved(pos);
            }
            firstRecord = nodeImageList.get(0).getPos();
            lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
        }
        logStatus("freeSpace. records deleted:" + count + " from top:" + fromTop + " Visible:" + currentPos);
    }

    @Override
    public int getPrevStart() {
        int maxSize = ActivityUtils.getQuerySizeInt();
        int head = firstRecord - maxSize - 1;
        if (head > 1) return head;
        return 1;
    }

    @Override
    public int getPrevEnd() {
        ActivityUtils.getQuerySizeInt();
        // The entry just before the window, clamped to 1; firstRecord 101 gives 100.
        int pos = firstRecord - 1;
        if (pos > 1) return pos;
        return 1;
    }

    @Override
    public int getNextStart() {
        return lastRecord + 1;
    }

    @Override
    public int getNextEnd() {
        int read = lastRecord + 1;
        int maxSize = ActivityUtils.getQuerySizeInt();
        read += maxSize;
        return read;
    }

    void logStatus(String where) {
        // Writes under the literal tag "TAG", not the class TAG constant, so log filters must use
        // that string.
        Log.d("TAG", where + " firstRecord:" + firstRecord + " lastRecord:" + lastRecord);
    }

    @Override
    public boolean isFull() {
        synchronized (lock) {
            return nodeImageList.size() >= ActivityUtils.getMaxListSizeInt();
        }
    }

    @Override
    public void reset() {
        nodeImageList = null;
    }

    @Override
    public int[] getBounds() {
        synchronized (lock) {
            return new int[]{firstRecord, lastRecord};
        }
    }

    @Override
    public IHelper getFragmentHelper() {
        return fragmentHelper;
    }

    @Override
    public String getHTTTag() {
        return HTTP_TAG;
    }

    @Override
    public void setHTTPTag(String httpTag) {
        this.HTTP_TAG = httpTag;
    }

    @Override
    public void setFragmentHelper(IHelper fragmentHelper) {
        this.fragmentHelper = fragmentHelper;
    }

    /**
     * Called after findFavoriteDeep, which follows a successful add. Both a parse and a JSON error
     * end by clearing the progress status. A failure clears progress through the helper, runs the
     * default handling, then shows the error string.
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
        public void requestDidFailWithError(C8Response error) {
            if (fragmentHelper != null) fragmentHelper.setProgressStatus(false);
            super.requestDidFailWithError(error);
            showError(App.getApplication(), error.getErrorString());

        }
    };

    @Override
    public void changeFavStatus(final int pos) {
        final IC8NodeImage nodeImageItemNode = getNodeImage(pos);
        if (nodeImageItemNode == null) {
            Log.e(TAG, "Can't find node at position:" + pos);
            return;
        }
        showOpStatus(true);
        if (!nodeImageItemNode.isFavorite()) {//Add to favorite
            C8WebService.getInstance().doFavorite(HTTP_TAG, App.getApplication().getC8user(), nodeImageItemNode.getUrl(), new IOperationResult() {
                @Override
                public void onOpOk(IRequestInfo info) {
                    showOpStatus(true);
                    nodeImageItemNode.setFavorite(true);
                    App.getApplication().getC8user().getFavorites().put(nodeImageItemNode.getUrl(), nodeImageItemNode.getSeasonNode());
                    C8User c8User = App.getApplication().getC8user();
                    C8WebService.getInstance().findFavoriteDeep(c8User.getUserName(), c8User, listenerFavorite);
                    notifyItemChanged(pos);
                }

                @Override
                public void onOpParsedNodesOk(Map<String, IC8Node> nodes) {

                }

                @Override
                public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> nodeImagesNew) {

                }

                @Override
                public void onOpFailed(String reason) {
                    showOpStatus(false);
                    App.getApplication().showError(App.getApplication().getString(R.string.fav_failed, reason));
                }

            });
        } else {//Remove from favorite
            String url = nodeImageItemNode.getUrl();
            IC8Node favItemNode = App.getApplication().getC8user().getFavorites().get(url);
            // Without a map entry there is no favourite URL to delete, so progress is cleared and
            // nothing is sent.
            if (favItemNode == null) {
                Log.d(TAG, "Can't find Favorite URL for node:" + nodeImageItemNode.toString());
                showOpStatus(false);
                return;
            }
            Log.d(TAG, "Remove favorites from URL:" + url);
            Log.d(TAG, "Node which helds __FavoriteItem__ url:" + (favItemNode != null ? favItemNode.toString() : "null"));
            C8WebService.getInstance().deleteFavoriteUrl(HTTP_TAG, App.getApplication().getC8user(), favItemNode.getFavUrl(), new IOperationResult() {
                @Override
                public void onOpOk(IRequestInfo info) {
                    showOpStatus(false);
                    nodeImageItemNode.setFavorite(false);
                    String nodeUrl = nodeImageItemNode.getUrl();
                    if (nodeUrl != null) {
                        App.getApplication().getC8user().getFavorites().remove(nodeUrl);
                    }
                    // Every entry after the removed one has its getPos lowered by one so positions
                    // stay contiguous. Example: removing position 5 from 1..10 renumbers 6..10 to
                    // 5..9. The row is then removed by its identity index.
                    if (isFavoriteList) {//Remove element
                        synchronized (lock) {
                            int idx = nodeImageList.indexOf(nodeImageItemNode);
                            for (IC8NodeImage ni : nodeImageList) {
                                int cp = ni.getPos();
                                if (cp > nodeImageItemNode.getPos()) {
                                    cp--;
                                    ni.setPos(cp);
                                }
                            }
                            if (idx >= 0) {
                                nodeImageList.remove(idx);
                                notifyItemRemoved(idx);
                            }
                        }
                    } else {
                        // Outside a favourites list the row stays and is redrawn with the empty
                        // star.
                        notifyItemChanged(pos);
                    }
                    if (opListenerFav != null) {
                        // pos is the adapter position captured when the star was tapped, not a
                        // recomputed one.
                        opListenerFav.onNodeChanged(pos, true, nodeImageItemNode);
                    }

                }

                @Override
                public void onOpParsedNodesOk(Map<String, IC8Node> nodes) {

                }

                @Override
                public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> nodeImagesNew) {

                }

                @Override
                public void onOpFailed(String reason) {
                    // A failed removal only clears progress; unlike a failed add, no message is
                    // shown.
                    showOpStatus(false);
                }
            });
        }
    }

    @Override
    public boolean isFavoriteList() {
        return isFavoriteList;
    }

    @Override
    public void setIsFavoriteList(boolean isFavoriteList) {
        this.isFavoriteList = isFavoriteList;
    }

    /**
     * Any Throwable from the helper is swallowed, so a progress update can never break the
     * web-service callbacks that call it.
     */
    void showOpStatus(final boolean status) {
        if (fragmentHelper != null) {
            try {
                fragmentHelper.setProgressStatus(status);
            } catch (Throwable tr) {

            }
        }
    }

    private void setAnimation(View view, int position) {
    }
}
