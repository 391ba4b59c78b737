/*
 * Lists IC8Node entries as a single-select list with an optional publish date and an optional
 * popup-menu button on each row. The entry list is handed in through addEntries, and binding,
 * clicks, getNode and clear all read that same list object. Tapping a row's name or date marks it
 * selected, rebinds the old and new rows, and then acts according to the item type. DOCUMENT opens
 * a revisions fragment through the host, REVIEW only logs an analytics click, and every type then
 * notifies the node listener. The popup button records its row as selected and forwards the chosen
 * menu item to the parent fragment's option handler.
 */
package com.melritia.libuic8.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentDocRevisions;
import com.melritia.libuic8.fragment.IC8NodeListener;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.List;

public class RecycleAdapterMenuCmd
        extends RecyclerView.Adapter<RecycleAdapterMenuCmd.StyleViewHolder> {

    private static final String TAG = "RecycleAdapterMenuCmd";
    private static final String TAG_DOC = "RecycleAdaptMenuDoc";
    private static final String TAG_REVIEW = "RecycleAdaptMenuReview";

    /**
     * Index of the selected entry, or -1 when nothing is selected; getSelectedNode resolves it to
     * a node.
     */
    int selectedPos = -1;

    final Object lock = new Object();

    IStyleDetail selectedItemInterface;

    IC8NodeListener nodeListener;

    List<IC8Node> txtCmdEntries;
    /**
     * The popup button responds only when parent is set and popupMenuRes is non-zero.
     */
    public Fragment parent;

    public int popupMenuRes;


    /**
     * A null value makes onCreateViewHolder fall back to the text_item layout.
     */
    Integer textItemRes;
    boolean showDate;
    /**
     * Kept only for the getter and setter; the document click builds its own local bundle instead.
     */
    FragmentBaseKlassBundle fragmentKlass;
    /**
     * Chooses what a row click does: DOCUMENT opens revisions, REVIEW only logs, and any other
     * value, including null, just notifies the listener.
     */
    ITEM_TYPE type;

    public RecycleAdapterMenuCmd(IStyleDetail selectedItemInterface, Integer textItemRes) {
        this.selectedItemInterface = selectedItemInterface;
        this.textItemRes = textItemRes;
        showDate = false;
    }

    public RecycleAdapterMenuCmd(IStyleDetail selectedItemInterface, Integer textItemRes, boolean showDate) {
        this(selectedItemInterface, textItemRes);
        this.showDate = showDate;
    }

    @NonNull
    @Override
    public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        int layout = (textItemRes != null)?textItemRes.intValue():R.layout.text_item;
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(layout, null);

        return new StyleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return (txtCmdEntries != null) ? txtCmdEntries.size() : 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final  StyleViewHolder holder, final  int position) {
        IC8Node node = txtCmdEntries.get(position);
        String name = node.getName();
        // A null or empty name is shown as the localized no-name text inside angle brackets.
        if (TextUtils.isEmpty(name)) {
            name = "<" + App.getApplication().getString(R.string.no_name) + ">";
        }

        // The date block is touched only when dates are enabled and the layout has an item_date
        // view, so layouts without it bind normally.
        if (showDate && holder.actionDate != null) {
            // The node's publish time is in seconds and is converted to milliseconds, for example
            // 90 becomes 90000.
            long publishTime = node.getPublishTime() * 1000L;
            // Entries without a positive publish time have the date block hidden.
            if (publishTime > 0) {
                String dateStr = ActivityUtils.getLocalFormattedDateTime(publishTime);
                holder.actionDate.setText(dateStr);

                // Tapping the date selects the row exactly as tapping the name does.
                holder.actionDate.setOnClickListener(getClickListener());
                holder.actionDate.setTag(holder);
                holder.actionDate.setVisibility(View.VISIBLE);
                if (holder.actionCanvas != null) {
                    holder.actionCanvas.setTag(holder);
                }
            } else {
                holder.actionDate.setVisibility(View.GONE);
            }
        }

        boolean selected = (selectedPos == position);
        holder.itemView.setSelected(selected);
        // The selection state chosen above decides the background, so recycled rows lose any
        // earlier highlight.
        if (holder.itemView.isSelected())
            holder.itemView.setBackgroundResource(R.drawable.left_blue_box);
        else
            holder.itemView.setBackgroundResource(R.drawable.rectangle_white_border);


        holder.actionName.setOnClickListener(getClickListener());
        holder.actionName.setText(name);
        holder.actionName.setTag(holder);
    }

    /**
     * Builds a fresh listener on each call. It finds its row through the view tag, which is why
     * binding sets the holder as the tag on both the name and date views.
     */
    public View.OnClickListener getClickListener() {
        final OnClickSafeListener clickListener = new OnClickSafeListener();
        clickListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                StyleViewHolder holder = (StyleViewHolder)clickListener.getView().getTag();
                // Marks the row selected at once, before the rebind below redraws it.
                holder.itemView.setSelected(true);

                // notify old selected view
                if (selectedPos >= 0)
                    notifyItemChanged(selectedPos);
                // The old index is rebound before being overwritten, so moving from 3 to 6 rebinds
                // row 3 and then row 6.
                selectedPos = holder.getLayoutPosition();
                // notify new one to redraw it
                notifyItemChanged(selectedPos);
                int pos = selectedPos;

                // open document revisions
                IC8Node item = txtCmdEntries.get(pos);
                if (type == ITEM_TYPE.DOCUMENT) {
                    FirebaseAnalyticsUtils.logClick(TAG_DOC, App.getApplication().getC8user(),
                            null, TAG_DOC, item.getName());

                    // Hands the tapped node to the revisions fragment, together with the menu,
                    // list-item layout, child type name, title, and a flag that turns off listing
                    // all revisions.
                    Bundle extras = new Bundle();
                    extras.putSerializable("com.melritia.preferences.libuic8.document.revisions", item);
                    extras.putInt("com.melritia.preferences.libuic8.document.revisions.menu", R.menu.menu_revisions);
                    extras.putInt("com.melritia.preferences.libuic8.document.revisions.list.item", R.layout.style_view_doc);
                    extras.putString("com.melritia.preferences.libuic8.document.revisions.child.type", "DocumentRevision");
                    extras.putBoolean("com.melritia.preferences.libuic8.document.revisions.list.all", false);
                    extras.putInt("com.melritia.preferences.libuic8.document.revisions.title", R.string.style_detail_current_revision);

                    FragmentBaseKlassBundle fragmentKlass = new FragmentBaseKlassBundle(extras, FragmentDocRevisions.class);
                    selectedItemInterface.openFragment(fragmentKlass);
                } else if (type == ITEM_TYPE.REVIEW) {
                    FirebaseAnalyticsUtils.logClick(TAG_REVIEW, App.getApplication().getC8user(),
                            null, TAG_REVIEW, "Style Item");
                }
                if (nodeListener != null)
                    nodeListener.onMainAction(pos);
            }
        });
        return clickListener;
    }

    /**
     * Stores the reference without copying it and without notifying, so the caller must refresh
     * the view. clear later empties this same list object, which the caller also holds.
     */
    public void addEntries(List<IC8Node> txtCmdEntries) {
        this.txtCmdEntries = txtCmdEntries;
    }


    public int getSelectedPos() {
        return selectedPos;
    }

    public IC8Node getSelectedNode() {
        return  getNode(selectedPos);
    }

    /**
     * Returns null when no list is set or the index is out of range; with four entries, both -1
     * and 4 give null.
     */
    public IC8Node getNode(int pos) {
        return ((txtCmdEntries != null) && (pos >= 0) && (pos < txtCmdEntries.size())) ? txtCmdEntries.get(pos) : null;
    }


    /**
     * Only records the index and triggers no rebind, so the highlight changes on screen only after
     * the caller refreshes.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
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

    /**
     * Empties the supplied list in place and rebinds everything; it does nothing when no list has
     * been set.
     */
    public void clear() {
        if (txtCmdEntries != null) {
            txtCmdEntries.clear();
            notifyDataSetChanged();
        }
    }

    public IC8NodeListener getNodeListener() {
        return nodeListener;
    }

    public void setNodeListener(IC8NodeListener nodeListener) {
        this.nodeListener = nodeListener;
    }


    public class StyleViewHolder
            extends RecyclerView.ViewHolder {

        protected TextView actionName;

        protected TextView actionDate;

        protected ImageButton actionCanvas;


        /**
         * findViewById returns null for ids the inflated layout lacks, so actionDate and
         * actionCanvas are optional and checked before use.
         */
        public StyleViewHolder(@NonNull View itemView) {
            super(itemView);
            actionName = (TextView) itemView.findViewById(R.id.item);
            actionDate = (TextView) itemView.findViewById(R.id.item_date);
            actionCanvas = (ImageButton) itemView.findViewById(R.id.action_edit_pic);

            if (actionCanvas != null) {
                actionCanvas.setOnClickListener(new OnClickSafeListener(new Runnable() {
                    @Override
                    public void run() {
                        if (parent != null) {
                            // Records the row without rebinding, so the parent's menu handler can
                            // find the node through getSelectedNode.
                            selectedPos = getLayoutPosition();

                            if (popupMenuRes != 0) {
                                // The popup is anchored to the row's button and uses the
                                // MyPopupMenu1 style.
                                PopupMenu popupMenu = new PopupMenu(parent.getActivity(), actionCanvas, 0, 0, R.style.MyPopupMenu1);
                                Menu menu = popupMenu.getMenu();
                                MenuInflater inflater = popupMenu.getMenuInflater();
                                inflater.inflate(popupMenuRes, menu);

                                localizePopupMenu(menu);

                                final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
                                clickSafeListener.setRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Forwards the chosen item to the parent fragment, which
                                        // handles the edit, copy or delete action for the recorded
                                        // row.
                                        parent.onOptionsItemSelected(clickSafeListener.getMenuItem());
                                    }
                                });
                                popupMenu.setOnMenuItemClickListener(clickSafeListener);
                                popupMenu.show();
                            }
                        }
                    }
                }
                ));
            }
        }

        /**
         * Overwrites the titles of the edit, copy and delete items with values looked up in
         * LocalizedData under the keys Edit, Copy and Delete.
         */
        void localizePopupMenu(Menu menu) {
            C8Util.updateMenuTitles(menu, R.id.action_edit_pic, LocalizedData.getInstance().getEmptyModuleValue("Edit"));
            C8Util.updateMenuTitles(menu, R.id.action_copy, LocalizedData.getInstance().getEmptyModuleValue("Copy"));
            C8Util.updateMenuTitles(menu, R.id.action_delete, LocalizedData.getInstance().getEmptyModuleValue("Delete"));
        }
    }
}
