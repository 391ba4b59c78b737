/*
 * Shows a list of nodes as numbered cards, each with a thumbnail fetched from the server using the
 * node's "Snapshot" change attribute. The caller supplies the list through addEntries, and the
 * collaborators through setNodeListener, setType and the public parent field. selectedPos is
 * shared state: card taps, thumbnail taps and the edit button write it, and getSelectedNode and
 * deleteSelectedNode read it. Tapping a card opens a revisions fragment through the IStyleDetail
 * host when the type is DOCUMENT, and otherwise hands the node to the node listener. isFinished
 * must be set before view holders are created, because each holder's constructor reads it once to
 * decide whether to attach the editing listeners.
 */
package com.melritia.libuic8.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentDocRevisions;
import com.melritia.libuic8.fragment.IC8NodeListener;
import com.melritia.libuic8.fragment.IStartSvgEditor;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.List;
import java.util.Map;

public class RecycleAdapterMenuCmdImages extends RecyclerView.Adapter<RecycleAdapterMenuCmdImages.StyleViewHolder> {
    private static final String TAG = "RecycleAdapter...Images";
    IC8NodeListener nodeListener;
    public Fragment parent;
    /**
     * Index of the highlighted card, or -1 when nothing is selected; card taps, thumbnail taps,
     * the edit button and setSelectedPos all overwrite it.
     */
    int selectedPos = -1;
    /**
     * Guards the reads of txtImageCmdEntries in getItemCount and getNodeImage; the other methods
     * use the list without taking it.
     */
    final Object lock = new Object();
    /**
     * Opens fragments, and is also cast to Activity for Glide and runOnUiThread, so it must be an
     * Activity that implements IStyleDetail.
     */
    IStyleDetail selectedItemInterface;
    List<IC8Node> txtImageCmdEntries;
    /**
     * Read only in the StyleViewHolder constructor; when true, the thumbnail and edit button get
     * no click listeners, and a later change affects only holders created afterwards.
     */
    public boolean isFinished;
    ITEM_TYPE type;
    FragmentBaseKlassBundle fragmentKlass;

    public RecycleAdapterMenuCmdImages(IStyleDetail selectedItemInterface) {
        this.selectedItemInterface = selectedItemInterface;
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the layout params declared on the root element of the
        // XML are not applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.text_image_item, null);
        return new StyleViewHolder(v);
    }

    @Override
    public int getItemCount() {
        synchronized (this.lock) {
            return this.txtImageCmdEntries != null ? this.txtImageCmdEntries.size() : 0;
        }

    }

    @Override
    public void onBindViewHolder(final StyleViewHolder customViewHolder, int i) {
        // Cards are labelled from 1, so position 0 shows "1".
        String number = i + 1 + "";
        // Selection and background are reapplied on every bind because holders are recycled.
        customViewHolder.itemView.setSelected(selectedPos == i);
        customViewHolder.cardView.setCardBackgroundColor(
                ContextCompat.getColor(App.getApplication(), android.R.color.white));
        customViewHolder.actionName.setText(number);

        // A new listener is built on each bind and finds its holder through the card's tag, so the
        // position is read at click time rather than taken from i.
        final OnClickSafeListener clickListener = new OnClickSafeListener();
        clickListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                StyleViewHolder tag = (StyleViewHolder) clickListener.getView().getTag();
                // Refresh the previously selected item.
                if (selectedPos >= 0) {
                    notifyItemChanged(selectedPos);
                }
                // The tapped card becomes the selection and is redrawn; moving from card 2 to card
                // 5 rebinds both of them.
                selectedPos = tag.getLayoutPosition();
                notifyItemChanged(selectedPos);

                int position = tag.getLayoutPosition();
                final IC8Node selectedNode = txtImageCmdEntries.get(position);

                //check the type in order to display the good revision fragment
                if (type == ITEM_TYPE.DOCUMENT) {
                    // The bundle carries the node, plus the menu, row layout, child type and title
                    // resources for the revisions screen, and the host opens that screen through
                    // openFragment.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.melritia.preferences.libuic8.document.revisions", selectedNode);
                    bundle.putInt("com.melritia.preferences.libuic8.document.revisions.menu", R.menu.menu_revisions);
                    bundle.putInt("com.melritia.preferences.libuic8.document.revisions.list.item", R.layout.style_view_doc);
                    bundle.putString("com.melritia.preferences.libuic8.document.revisions.child.type", "DocumentRevision");
                    bundle.putBoolean("com.melritia.preferences.libuic8.document.revisions.list.all", false);
                    bundle.putInt("com.melritia.preferences.libuic8.document.revisions.title", R.string.style_detail_current_revision);
                    FragmentBaseKlassBundle fragmentBundle = new FragmentBaseKlassBundle(bundle, FragmentDocRevisions.class);
                    selectedItemInterface.openFragment(fragmentBundle);
                } else {
                    // Other node types go to the listener; the SVG editor opens only when a
                    // listener is set and the parent fragment implements IStartSvgEditor.
                    if (nodeListener != null) {
                        nodeListener.onNodeSelected(selectedNode);
                        if (parent instanceof IStartSvgEditor)
                            ((IStartSvgEditor) parent).openSvgEditor();
                    }
                }
            }
        });
        customViewHolder.cardView.setOnClickListener(clickListener);
        // This tag is how the click runnable above recovers the holder.
        customViewHolder.cardView.setTag(customViewHolder);

        if (customViewHolder.actionCanvas != null) {
            customViewHolder.actionCanvas.setTag(customViewHolder);
        }

        // Each failed lookup below logs and returns before any image request is made, so the card
        // keeps its number but gets no new thumbnail.
        IC8Node node = getNodeImage(i);
        if (node == null) {
            Log.e(TAG, "Can't find image item");
            return;
        }
        Map<String, C8ChangeNodeAttribute> attributes = node.getChangeAttributes();
        if (attributes == null) {
            Log.e(TAG, "No Attributes found");
            return;
        }

        C8ChangeNodeAttribute snapshot = attributes.get("Snapshot");
        if (snapshot == null) {
            Log.e(TAG, "No Snapshot found for page " + i);
            return;
        }
        // Get the full URL to the image we are going to render.
        String pathAndQuery = "/csi-requesthandler/RequestHandler?" +
                "URL=" + snapshot.getValue() +
                "&Attribute=SmallImage&Module=Publisher" +
                "&Operation=GetFromNode&OutputJSON=1";

        String surl = C8WebService.buildFullImageUrlByURL(App.getApplication().getC8user(), pathAndQuery);
        // Disk and memory caching are both off, so every bind downloads the thumbnail again; a
        // white rectangle is shown while loading and on error.
        Glide.with((Activity) selectedItemInterface)
                .load(surl)
                .error(R.drawable.rectangle_white)
                .placeholder(R.drawable.rectangle_white)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .fitCenter()
                .into(new DrawableImageViewTarget(customViewHolder.actionImage) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        super.onResourceReady(resource, transition);
                        // Lays the card out again once the drawable arrives, because the image
                        // size can change the card's measured height.
                        customViewHolder.cardView.requestLayout();
                    }


                });


    }

    /**
     * Returns null instead of throwing when the list is missing or the position is outside
     * 0..size-1, and reads the list under the lock.
     */
    public IC8Node getNodeImage(int position) {
        synchronized (lock) {
            if (txtImageCmdEntries == null || position >= txtImageCmdEntries.size() || position < 0) {
                return null;
            }
            return txtImageCmdEntries.get(position);
        }
    }

    /**
     * Keeps the caller's list itself, not a copy, and sends no change notification, so the caller
     * must notify the adapter after setting it.
     */
    public void addEntries(List<IC8Node> entriesData) {
        this.txtImageCmdEntries = entriesData;
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * Returns null when nothing is selected or the selection is past the end of the list.
     */
    public IC8Node getSelectedNode() {
        if (selectedPos < 0 || selectedPos >= txtImageCmdEntries.size()) {
            return null;
        }
        return txtImageCmdEntries.get(selectedPos);
    }

    /**
     * Removes the node on the calling thread, then runs the notifications on the UI thread.
     * notifyItemRangeChanged rebinds the later cards so their numbers shift: deleting index 2 of 6
     * leaves 5 items and rebinds 3 of them, starting at index 2.
     */
    public void deleteSelectedNode() {
        if (selectedPos < 0 || selectedPos >= txtImageCmdEntries.size())
            return;

        if (!txtImageCmdEntries.remove(getSelectedNode())) {
            Log.e(TAG, "!!!!!!!!!Fail to remove node!!!!!!!!!!!!");
            return;
        }

        ((Activity) selectedItemInterface).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(selectedPos);
                notifyItemRangeChanged(selectedPos, txtImageCmdEntries.size() - selectedPos);

                // When the last card was deleted, the selection moves to the new last card; a list
                // that is now empty gives -1.
                if (selectedPos >= txtImageCmdEntries.size()) {
                    selectedPos = txtImageCmdEntries.size() - 1;
                }

                nodeListener.updateView();
            }
        });

    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }


    /**
     * An inner class, not a static one, so its listeners can write the adapter's selectedPos and
     * reach parent.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected TextView actionName;
        protected ImageView actionImage;
        protected ImageView actionCanvas;
        protected CardView cardView;

        public StyleViewHolder(View v) {
            super(v);
            actionName = v.findViewById(R.id.item);
            actionImage = v.findViewById(R.id.thumbnail);
            cardView = v.findViewById(R.id.card_view);

            // Editing section
            if (!isFinished) {
                if (actionImage != null) {
                    // Tapping the thumbnail selects its card and opens the SVG editor, but only
                    // when parent implements IStartSvgEditor.
                    actionImage.setOnClickListener(new OnClickSafeListener(new Runnable() {
                        @Override
                        public void run() {
                            if (parent != null && parent instanceof IStartSvgEditor) {
                                int iPosition = getAdapterPosition();
                                selectedPos = iPosition;
                                ((IStartSvgEditor) parent).openSvgEditor();
                            }
                        }
                    }));
                }
            }
            actionCanvas = (ImageButton) v.findViewById(R.id.action_edit_pic);

            if (!isFinished) {
                if (actionCanvas != null) {
                    actionCanvas.setOnClickListener(new OnClickSafeListener(new Runnable() {
                        @Override
                        public void run() {
                            if (parent != null) {
                                int iPosition = getAdapterPosition();
                                selectedPos = iPosition;

                                // selectedPos is set before the popup appears, so getSelectedNode
                                // returns this card while the chosen menu item is handled; the
                                // popup is anchored to the edit button and uses a custom style.
                                PopupMenu popup = new PopupMenu(parent.getActivity(), actionCanvas, 0, 0,
                                        R.style.MyPopupMenu1);

                                Menu menu = popup.getMenu();
                                popup.getMenuInflater().inflate(R.menu.menu_popup_pages, menu);
                                // Rename the menu items according to localized data.
                                C8Util.updateMenuTitles(menu, R.id.action_edit_pic, LocalizedData.getInstance().getEmptyModuleValue("Edit"));

                                C8Util.updateMenuTitles(menu, R.id.action_copy, LocalizedData.getInstance().getEmptyModuleValue("Copy"));
                                C8Util.updateMenuTitles(menu, R.id.action_delete, LocalizedData.getInstance().getEmptyModuleValue("Delete"));

                                // Setup the on click handler to complete the processing.

                                final OnClickSafeListener clickSafeListener = new OnClickSafeListener();

                                clickSafeListener.setRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The chosen item is forwarded to the parent fragment's
                                        // onOptionsItemSelected.
                                        parent.onOptionsItemSelected(clickSafeListener.getMenuItem());
                                    }
                                });
                                popup.setOnMenuItemClickListener(clickSafeListener);
                                popup.show();
                            }
                        }
                    }));
                }
            }
        }
    }

    /**
     * Empties the list in place, which also empties the list the caller passed to addEntries, then
     * redraws everything.
     */
    public void clear() {
        if (txtImageCmdEntries != null) {
            txtImageCmdEntries.clear();
            notifyDataSetChanged();
        }
    }

    public IC8NodeListener getNodeListener() {
        return nodeListener;
    }

    public void setNodeListener(IC8NodeListener nodeListener) {
        this.nodeListener = nodeListener;
    }

    public ITEM_TYPE getType() {
        return type;
    }

    public void setType(ITEM_TYPE type) {
        this.type = type;
    }

    public FragmentBaseKlassBundle getFragmentKlass() {
        return fragmentKlass;
    }

    public void setFragmentKlass(FragmentBaseKlassBundle fragmentKlass) {
        this.fragmentKlass = fragmentKlass;
    }
}
