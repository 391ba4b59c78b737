package com.melritia.libuic8.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.Map;
import java.util.Set;

/**
 * Adapter showing a map of labels and their values.
 */
public class RecycleAdapterLabeledText extends RecyclerView.Adapter<RecycleAdapterLabeledText.StyleViewHolder> {
    private static final String TAG = "RecycleAdapterMenu";
    Map<String, String> mapInfo;
    String[] keys;

    public RecycleAdapterLabeledText() {
    }

    public RecycleAdapterLabeledText(Map<String, String> mapInfo) {
        this.mapInfo = mapInfo;
        handleData();
    }


    /**
     * ViewHolder which represents the visual item to show
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected TextView label;
        protected TextView info;

        public StyleViewHolder(View itemView) {
            super(itemView);
            label  = itemView.findViewById(R.id.label);
            info = itemView.findViewById(R.id.item);
        }
    }

    public void setData(Map<String, String> mapInfo) {
        this.mapInfo = mapInfo; // new data
        handleData();
        notifyDataSetChanged();
    }

    void handleData() {
        if (mapInfo != null) {
            Set<String> keySet = mapInfo.keySet();
            keys = keySet.toArray(new String[0]);
        }

    }

    // This method creates views for the RecyclerView by inflating the layout
    // of the label_text_item into viewholders.
    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.label_text_item, null);
        StyleViewHolder holder = new StyleViewHolder(view);
        return(holder);
    }

    // This method returns the count of number of items in the list
    @Override
    public int getItemCount() {
        int ret =  mapInfo != null ? mapInfo.size(): 0;
        return(ret);
    }

    /**
     * This method displays the data at a given position in the dataset: the key as label
     * and its value as info.
     *
     * @param holder item view holder
     * @param position index
     */
    @Override
    public void onBindViewHolder(StyleViewHolder holder, int position) {
        String key = keys[position];
        String info = mapInfo.get(key);
        holder.label.setText(key);
        holder.label.setTag(holder);
        holder.info.setText(ActivityUtils.getNonEmptyName(info));
        holder.info.setTag(holder);
    }

 }
