/*
 * Lists node names as single-line rows and marks the selected row with a left blue box background.
 * A tap records the new selection and redraws the old and new rows. It then reports the type given
 * to setHierarchyListener, together with the position, to the listener, and pops the back stack
 * when that listener is a FragmentActivity. Entries are supplied as an array through setEntries
 * and dropped by clear.
 */
package com.melritia.libuic8.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.IC8NodeListener;
import com.melritia.libuic8.util.OnClickSafeListener;

public class RecycleAdapterPopupMenu extends RecyclerView.Adapter<RecycleAdapterPopupMenu.StyleViewHolder> {
    private static final String TAG = "RecycleAdapterPopupMenu";

    IC8NodeImage[] nodes;
    /**
     * Index of the highlighted row, or -1 for none.
     */
    int selectedPos = -1;
    /**
     * Passed through unchanged to onHierarchySelected, so the listener can tell which list
     * reported the tap.
     */
    int type;
    IHierarchySelected hierarchySelected;

    IC8NodeListener nodeListener;

       @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.hierarchy_item, null);
        return new StyleViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return nodes == null ? 0 : nodes.length;

    }

    @Override
    public void onBindViewHolder(final StyleViewHolder customViewHolder, int i) {
        final IC8NodeImage node = nodes[i];
        // An empty name shows the localized no-name text in angle brackets; otherwise getNameCnt
        // is displayed instead of the plain name.
        String styleName = TextUtils.isEmpty(node.getName()) ?
                "<" + App.getApplication().getString(R.string.no_name) + ">" :
                node.getNameCnt();
        customViewHolder.itemView.setSelected(selectedPos == i);
        // The background is set in both branches because a recycled row would otherwise keep the
        // previous row's highlight.
        if(customViewHolder.itemView.isSelected())
            customViewHolder.itemView.setBackgroundResource(R.drawable.left_blue_box);
        else
            customViewHolder.itemView.setBackgroundResource(0);

        final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
        clickSafeListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                // Finds the holder through the tag set at the end of bind, so the position is read
                // when the tap happens.
                StyleViewHolder tag = (StyleViewHolder) clickSafeListener.getView().getTag();
                tag.itemView.setSelected(true);
                // Refresh the previously selected item.
                if (selectedPos >= 0) {
                    notifyItemChanged(selectedPos);
                }

                // For example, tapping row 3 while row 1 is selected rebinds row 1 without the box
                // and row 3 with it.
                selectedPos = tag.getLayoutPosition();
                notifyItemChanged(selectedPos);

                if (hierarchySelected != null) {
                    hierarchySelected.onHierarchySelected(type, selectedPos);
                    // pop the back stack if the listener is a FragmentActivity
                    if(hierarchySelected instanceof FragmentActivity){
                        ((FragmentActivity)hierarchySelected).getSupportFragmentManager().popBackStack();
                    }

                }


            }
        });
        customViewHolder.actionName.setOnClickListener(clickSafeListener);

        customViewHolder.actionName.setText(styleName);
        customViewHolder.actionName.setTag(customViewHolder);

    }



    public void setEntries(IC8NodeImage[] entriesData) {
        this.nodes = entriesData;
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    public IC8NodeImage getSelectedNode() {
        return getNode(selectedPos);
    }

    /**
     * Returns null for a negative position or one past the end, which includes the -1 no-selection
     * case used by getSelectedNode.
     */
    public IC8NodeImage getNode(int position) {
        return (position < 0 || position >= nodes.length) ? null : nodes[position];
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected TextView actionName;

        public StyleViewHolder(View v) {
            super(v);
            actionName = (TextView) v.findViewById(R.id.item);
        }
    }

    /**
     * Drops the array reference instead of emptying it, so the caller's array is left unchanged.
     */
    public void clear() {
        if (nodes != null) {
            nodes = null;
            notifyDataSetChanged();
        }
    }

    public void setHierarchyListener(IHierarchySelected hierarchySelected, int type) {
        this.hierarchySelected = hierarchySelected;
        this.type = type;
    }

}
