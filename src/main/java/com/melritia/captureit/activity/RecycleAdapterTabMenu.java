/*
 * Lists the keys of a fragment-bundle map as clickable text rows, highlighting the selected one.
 * Clicking a row redraws the old and new selection, optionally clears the back stack through the
 * IStyleDetail callback, then asks it to open the bundle mapped to that key. Row order follows the
 * map's key iteration order, captured once in the constructor.
 */
package com.melritia.captureit.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.captureit.R;
import com.melritia.captureit.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.captureit.fragment.IStyleDetail;
import com.melritia.libuic8.App;

import java.util.Map;

/**
 * Provides an adapter for the menu of fragment entries
 *
 */
public class RecycleAdapterTabMenu extends RecyclerView.Adapter<RecycleAdapterTabMenu.StyleViewHolder>  {

    private static final String TAG = RecycleAdapterTabMenu.class.getSimpleName();

    /**
     * Guards only the size read in getItemCount.
     */
    final Object lock = new Object();
    Map <String, FragmentTabFragmentKlassBundle>  mapFragmentBase;
    IStyleDetail styleDetailInterface;
    String[]  actionItems;
    boolean clearBackStack;

    /**
     * NO_POSITION means no row is highlighted.
     */
    int selectedPos = RecyclerView.NO_POSITION;

    public boolean isClearBackStack() {
        return clearBackStack;
    }

    public void setClearBackStack(boolean clearBackStack) {
        this.clearBackStack = clearBackStack;
    }

    /**
     * The old position is redrawn before the change so its highlight clears, then the new one is
     * redrawn highlighted.
     */
    public void setSelectedPos(int newPos) {
        notifyItemChanged(selectedPos);
        selectedPos = newPos;
        notifyItemChanged(newPos);
    }

    public RecycleAdapterTabMenu(IStyleDetail styleDetailInterface, Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase ){

        this.mapFragmentBase = mapFragmentBase;
        this.styleDetailInterface = styleDetailInterface;
        this.clearBackStack = true;
        // Init items menu
        if ( mapFragmentBase != null) {
            // Keys are snapshotted here; row i shows actionItems[i], and a null map leaves zero
            // rows.
            actionItems = mapFragmentBase.keySet().toArray(new String[0]);
        }
    }

    @NonNull
    @Override
    public RecycleAdapterTabMenu.StyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated without a parent, so layout parameters from the row's XML root are not applied
        // against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_item, null);
        return new RecycleAdapterTabMenu.StyleViewHolder(v);
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return mapFragmentBase != null ? mapFragmentBase.size() : 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final StyleViewHolder holder, int position) {

        String actionItem = actionItems[position];

        holder.itemView.setSelected(selectedPos == position);

        // Change background colour of selected item
        if (selectedPos == position) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(App.getApplication(), R.color.colorPrimary));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The holder comes from the tag set during binding, so the listener uses the row's
                // current layout position rather than the position captured when it was bound.
                RecycleAdapterTabMenu.StyleViewHolder viewHolder = (RecycleAdapterTabMenu.StyleViewHolder) view.getTag();

                // Get the position of the item clicked.
                int position = viewHolder.getLayoutPosition();
                // Redraw the old selection and the new
                notifyItemChanged(selectedPos);
                selectedPos = viewHolder.getLayoutPosition();
                notifyItemChanged(selectedPos);
                String actionItem = actionItems[position];
                FragmentTabFragmentKlassBundle bundle =  mapFragmentBase.get(actionItem);
                // Defaults to true in the constructor, so each click normally starts from an empty
                // back stack.
                if (clearBackStack) {
                    styleDetailInterface.clearBackStack();
                }
                styleDetailInterface.openFragment(bundle);
            }
        };

        holder.actionName.setOnClickListener(listener);
        holder.actionName.setText(actionItem);
        // The tag must be set because the click listener reads the holder back from it.
        holder.actionName.setTag(holder);

    }

    public class StyleViewHolder extends RecyclerView.ViewHolder {

        protected TextView actionName;

        public StyleViewHolder(View view) {

            super(view);

            actionName = (TextView) view.findViewById(R.id.item);
        }
    }

}
