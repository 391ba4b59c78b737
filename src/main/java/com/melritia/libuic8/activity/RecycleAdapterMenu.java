/*
 * Shows the keys of a string-to-bundle map as a single-select text list and opens the bundle of
 * the tapped row. The keys are copied into an array once, at construction, so row order is the
 * map's key iteration order at that moment, and both binding and activation index that array by
 * position. A tap moves the highlight through setSelectedPos, which rebinds the old and new rows.
 * It then has the style-detail host clear its back stack and open the chosen bundle, and only
 * after that does the node listener receive the position.
 */
package com.melritia.libuic8.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.IC8NodeListener;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.Map;

public class RecycleAdapterMenu
        extends RecyclerView.Adapter<RecycleAdapterMenu.StyleViewHolder> {

    private static final String TAG = "RecycleAdapterMenu";

    final Object lock = new Object();
    /**
     * Index of the highlighted row, or -1 while nothing is selected.
     */
    int selectedPos = -1;

    IStyleDetail styleDetailInterface;

    IC8NodeListener nodeListener;
    Map<String,KlassBundle> mapFragmentBase;


    String[] actionItems;


    public RecycleAdapterMenu(IStyleDetail styleDetailInterface, Map<String,KlassBundle> mapFragmentBase) {

        this.mapFragmentBase = mapFragmentBase;
        this.styleDetailInterface = styleDetailInterface;
        if (mapFragmentBase != null) {
            // With a null map this array stays null, and getItemCount then reports zero rows, so
            // binding never indexes it.
            actionItems=mapFragmentBase.keySet().toArray(new String[0]);
        }

    }

    @NonNull
    @Override
    public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.text_item, null);

        return new StyleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return (mapFragmentBase != null) ? mapFragmentBase.size() : 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final  StyleViewHolder holder, final  int position) {
        String actionName = actionItems[position];
        holder.itemView.setSelected(selectedPos == position);
        if (position == selectedPos) {
            // Only the selected row gets the primary color; every other row is reset to
            // transparent because recycled views may still carry an earlier highlight.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(App.getApplication(),R.color.colorPrimary));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        final OnClickSafeListener clickListener = new OnClickSafeListener();
        clickListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                // The holder is read back from the tag set during binding, and its position is
                // taken at click time, so it reflects where the row sits now rather than the
                // position captured when it was bound.
                StyleViewHolder holder = (StyleViewHolder)clickListener.getView().getTag();
                int pos = holder.getLayoutPosition();
                activateSelectedPos(pos);

                if (nodeListener != null)
                    nodeListener.onMainAction(pos);
            }
        });
        holder.actionName.setOnClickListener(clickListener);

        holder.actionName.setText(ActivityUtils.getNonEmptyName(actionName));
        holder.actionName.setTag(holder);
    }

    /**
     * Precondition: pos must be a valid index into actionItems, and the map should still hold that
     * key. The highlight moves first, then the host clears its back stack and opens the bundle.
     */
    public void activateSelectedPos(int pos) {
        String actionName = actionItems[pos];
        setSelectedPos(pos);
        KlassBundle fragmentBase1 = mapFragmentBase.get(actionName);
        styleDetailInterface.clearBackStack();
        styleDetailInterface.openKlassBundle(fragmentBase1);
    }

    /**
     * Rebinds both the new and the previous row so the colored background moves, for example from
     * 2 to 5 rebinds rows 5 and 2.
     */
    public void setSelectedPos(int selectedPos) {
        int selectedPosCurrent = this.selectedPos;
        this.selectedPos = selectedPos;
        notifyItemChanged(selectedPos);
        notifyItemChanged(selectedPosCurrent);
    }


    public int getSelectedPos() {
        return selectedPos;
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

        public StyleViewHolder(@NonNull View itemView) {
            super(itemView);
            actionName = (TextView) itemView.findViewById(R.id.item);
        }
    }
}
