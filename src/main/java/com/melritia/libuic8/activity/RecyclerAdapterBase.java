package com.melritia.libuic8.activity;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.fragment.FragmentBase;

import java.util.ArrayList;
import java.util.List;

abstract public class RecyclerAdapterBase<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements IC8NodeAdapter<VH> {
    private static final String TAG = "RecyclerAdapterBase";
    String HTTP_TAG; // HTTP request tag
    final Object lock = new Object(); // For synchronizing access to nodeList
    FragmentBase fragmentBase;
    IC8Node nodeParent;
    String nodeType;
    int layout_res_id;
    /**
     * Only read here, in the error log of onBindViewHolder.
     */
    int firstRecord;
    int lastRecord;
    List<IC8Node> nodeList;

    public RecyclerAdapterBase(FragmentBase fragmentBase) {
        this.fragmentBase = fragmentBase;
    }

    /**
     * When nodeParent is null, nodeList stays null and getItemCount reports 0 until
     * getNodeImageList creates a list.
     */
    public RecyclerAdapterBase(FragmentBase fragmentBase,
                                   IC8Node nodeParent,
                                   String nodeType,
                                   int layout_res_id) {
        this(fragmentBase);
        this.nodeParent = nodeParent;
        this.nodeType = nodeType;
        this.layout_res_id = layout_res_id;
        if (nodeParent != null) {
            nodeList = nodeParent.findChildren(nodeType);
        }
    }

    /**
     * Passes a null parent and type, so the adapter starts with no list.
     */
    public RecyclerAdapterBase(FragmentBase fragmentBase,
                               int layout_res_id) {
        this(fragmentBase, null, null, layout_res_id);
    }

    /**
     * Returns null both when no list exists and when i is past the end. Because i is passed
     * straight to List.get, it must not be negative.
     */
    public IC8Node getNode(int i) {
        synchronized (lock) {
            if (nodeList != null) {
                if (i < nodeList.size()) {
                    return nodeList.get(i);
                }
                else {
                    return null;
                }

            }
            else {
                return null;
            }
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent view, and getHolder wraps it in the concrete holder
        // type.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout_res_id, null);
        return getHolder(view);
    }

    boolean isValidImageUrl(String thumbnail) {
        // Only URLs containing "cf://fv/" are accepted as image URLs
        return thumbnail != null && thumbnail.indexOf("cf://fv/") >= 0;
    }

    /**
     * Get the thumbnail url, or one of the higher resolution images if thumbnail isn't available
     *
     * @param image the image node
     * @return the first valid url of Thumbnail or SmallImage, otherwise the Viewable value (may be null)
     */
    String getImageUrl(IC8Node image) {
        String url = null;
        if (image.getChangeAttributes().get("Thumbnail") != null) {
            url = image.getChangeAttributes().get("Thumbnail").getValue();
        }
        // Thumbnail not valid? Then try SmallImage
        if (!isValidImageUrl(url)) {
            if (image.getChangeAttributes().get("SmallImage") != null) {
                url = image.getChangeAttributes().get("SmallImage").getValue();
            }
            else {
                url = null;
            }
        }
        // SmallImage not valid? Then try Viewable
        if (!isValidImageUrl(url)) {
            if (image.getChangeAttributes().get("Viewable") != null) {
                url = image.getChangeAttributes().get("Viewable").getValue();
            }
            else {
                url = null;
            }
        }
        return url;
    }

    @Override
    public void onBindViewHolder(final VH customViewHolder, int position) {
        IC8Node node = getNode(position);
        if (node == null) {
            Log.e(TAG, "Position " + position + " wrong. List size:" + nodeList.size() +
                " firstPosition:" + firstRecord + " lastRecord:" + lastRecord);
            // For debugging - this should never happen
            return;
        }
        // Only the first Image child is shown; the others are ignored.
        List<IC8Node> images = node.findChildren("Image");
        ImageView imageView = getImageView(customViewHolder);
        boolean imageLoaded = false;
        if (images.size() > 0) {
            String url = getImageUrl(images.get(0));
        // Thumbnail has priority over Viewable
            // Re-checked because getImageUrl can return an invalid Viewable value; in that case no
            // image load is started.
            if (url != null && isValidImageUrl(url) && imageView != null) {
               imageLoaded = true;
               C8WebService.getInstance();
               // The attribute value is only a partial URL; a full address is built from it
               // together with the current app user.
               String fullImageUrl = C8WebService.buildFullImageUrl(App.getApplication().getC8user(), url);
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(fragmentBase.getContext()).
                        load(fullImageUrl).
                        error(com.melritia.libuic8.R.drawable.rectangle_white)).
                        placeholder(com.melritia.libuic8.R.drawable.rectangle_white)).
                        diskCacheStrategy(DiskCacheStrategy.ALL)).
                        fitCenter()).into(new DrawableImageViewTarget(imageView) {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable>
                                    transition) {
                                // Let the framework set the drawable first, so updateItemView sees
                                // the row with its picture in place.
                                super.onResourceReady(resource, transition);
                                updateItemView(customViewHolder);
                            }
                });
            }
        }
        if (!imageLoaded && imageView != null) {
            // A recycled row may still hold or be loading the previous item's picture.
            Glide.with(fragmentBase.getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }
        // Runs for every bound node, whether or not an image load was started, and after any load
        // request has been made.
        setup(customViewHolder, node);
    }

    @Override
    public int getItemCount() {
        // Reads under the same lock as getNode, so the count and the lookups agree on which list
        // they see.
        synchronized (lock) {
            return nodeList != null ? nodeList.size() : 0;
        }
    }

    /**
     * Creates an empty list on first use, so callers can add nodes to it. The same live list is
     * returned, so any change shows up in getItemCount and getNode.
     */
    public List<IC8Node> getNodeImageList() {
        if (nodeList == null) {
            nodeList = new ArrayList<>(20);
        }
        return nodeList;
    }

    /**
     * Returns the tag last stored by setHTTPTag, or null if it was never set.
     */
    public String getHTTTag() {
        return HTTP_TAG;
    }

    public void setHTTPTag(String tag) {
        HTTP_TAG = tag;
    }
}
