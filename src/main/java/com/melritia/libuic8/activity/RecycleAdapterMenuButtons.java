/*
 * Shows the keys of a string-to-bundle map as a row of button tabs, one of which is highlighted.
 * Row order is the map's key iteration order, captured into an array at construction. Taps go
 * through selectAction, which ignores a tap on the tab that is already selected. activatePosition
 * decides whether to reset the host's back stack and open the tab's bundle, then moves the
 * highlight and notifies the node listener. The object passed as IStyleDetail must also be an
 * AppCompatActivity, because activatePosition casts it to reach the fragment manager.
 */
package com.melritia.libuic8.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.IC8NodeListener;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.Map;

public class RecycleAdapterMenuButtons
        extends RecyclerView.Adapter<RecycleAdapterMenuButtons.StyleViewHolder> {

    private static final String TAG = "RecycleAdapterMenu";

    final Object lock = new Object();
    /**
     * Index of the highlighted tab, or -1 before any tab has been activated.
     */
    int selectedPos = -1;

    IStyleDetail styleDetailInterface;

    IC8NodeListener nodeListener;
    Map<String, KlassBundle> mapFragmentBase;
    String[] actionItems;


    public RecycleAdapterMenuButtons(IStyleDetail styleDetailInterface, Map<String,KlassBundle> mapFragmentBase) {

        this.mapFragmentBase = mapFragmentBase;
        this.styleDetailInterface = styleDetailInterface;
        if (mapFragmentBase != null) {
            actionItems=mapFragmentBase.keySet().toArray(new String[0]);
        }

    }

    @NonNull
    @Override
    public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.button_item, null);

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
        boolean selected = selectedPos == position;
        holder.itemView.setSelected(selected);
        // The selected tab is drawn at full opacity on the yellow bottom-border drawable. Every
        // other tab is drawn at 70% opacity on the primary color, and it is reset on each bind
        // because recycled buttons keep their last styling.
        if (position == selectedPos) {
            holder.actionName.setTextColor(App.getApplication().getColor(R.color.md_white_1000));
            holder.actionName.setAlpha(1.0f);
            holder.actionName.setBackground(App.getApplication().getDrawable(R.drawable.rectangle_yellow_bottom_border));
        } else {
            holder.actionName.setTextColor(App.getApplication().getColor(R.color.md_white_1000));
            holder.actionName.setAlpha(0.7f);
            holder.actionName.setBackgroundColor(App.getApplication().getColor(R.color.colorPrimary));
        }

        final OnClickSafeListener clickListener = new OnClickSafeListener();
        clickListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                // The holder comes from the tag set below during binding, and its layout position
                // is read when the click happens, not when the row was bound.
                StyleViewHolder holder = (StyleViewHolder) clickListener.getView().getTag();
                int pos = holder.getLayoutPosition();
                selectAction(pos);
            }
        });
        holder.actionName.setOnClickListener(clickListener);

        holder.actionName.setText(ActivityUtils.getNonEmptyName(actionName));
        holder.actionName.setTag(holder);
    }

    /**
     * Rebinds the new and the previous tab so their styling swaps, for example from 0 to 3 rebinds
     * tabs 3 and 0.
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

    /**
     * A tap on the already selected tab does nothing, not even the listener call. activatePosition
     * can still be called directly to re-activate it.
     */
    public void selectAction(int pos) {
        if (selectedPos != pos)
            activatePosition(pos);
    }

    /**
     * Precondition: pos indexes actionItems, and styleDetailInterface is an AppCompatActivity;
     * otherwise the cast below throws ClassCastException.
     */
    public void activatePosition(int pos) {
        String actionName = actionItems[pos];

        KlassBundle fragmentBase1 = mapFragmentBase.get(actionName);
        FragmentManager fm = ((AppCompatActivity)styleDetailInterface).getSupportFragmentManager();
        // When the back stack holds more than one entry and the requested tab is already selected,
        // the stack is left as it is. In every other case it is cleared and the tab's bundle
        // opened. For example, with three entries and selectedPos 1, activatePosition(1) keeps the
        // stack, while activatePosition(2) resets it.
        if ((fm.getBackStackEntryCount() > 1) && (selectedPos == pos)) {
            // do nothing
        } else {
            styleDetailInterface.clearBackStack();
            styleDetailInterface.openKlassBundle(fragmentBase1);
        }

        // Selection and listener notification happen in both branches, after the host has been
        // updated.
        setSelectedPos(pos);
        if (nodeListener != null) {
            nodeListener.onMainAction(pos);
        }
    }

    public class StyleViewHolder
            extends RecyclerView.ViewHolder {

        protected Button actionName;

        public StyleViewHolder(@NonNull View itemView) {
            super(itemView);
            actionName = (Button) itemView.findViewById(R.id.command);
        }
    }
}
