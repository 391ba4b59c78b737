/*
 * Binds a list of CImageTag objects to checkable rows and tracks which ones are selected, keyed by
 * each tag's Value field. A click toggles the tag in selectedMap, updates the check mark, rebinds
 * the row and reports the new state and position to the IListItemSelected listener. Empty values
 * are displayed as ActivityUtils' blank name. getNetworkFilter maps that name back to "null" or to
 * an empty string, depending on a static flag set during binding.
 */
package com.melritia.libuic8.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.CImageTag;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.IListItemSelected;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class RecycleAdapterCheckedTags extends RecyclerView.Adapter<RecycleAdapterCheckedTags.StyleViewHolder> {

    private ArrayList<CImageTag> listVals;

    public class StyleViewHolder extends RecyclerView.ViewHolder{
        protected CheckedTextView textView;
        public StyleViewHolder(View itemView){
            super(itemView);
            textView =itemView.findViewById(R.id.checked);
        }
    }

    /**
     * Keyed by the Value field, so tags with equal values count as one selection, and the last one
     * put replaces the earlier tag.
     */
    LinkedHashMap<String,CImageTag> selectedMap;
    IListItemSelected listener;

    public RecycleAdapterCheckedTags(){
    }

    public RecycleAdapterCheckedTags(ArrayList<CImageTag> listVals
    ,LinkedHashSet<CImageTag> selectedSet ,IListItemSelected l
    ){
        this();
        this.listVals=listVals;
        // setSelected copies the given set into a new map, so later changes to selectedSet are not
        // seen by this adapter.
        setSelected(selectedSet);
        listener=l;
    }



    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_input_text,parent,false);
        return new StyleViewHolder(view);
    }

    /**
     * Shared by every adapter instance. It becomes false the first time any bound tag has an empty
     * value, and the code shown never sets it back to true.
     */
    static boolean isSmallNull=true;

    // Maps an empty value to the displayed blank name.
    protected static String getVisibleFilter(String value){
        // value.toLowerCase requires a non-null value.
        if(ActivityUtils.isEmtyOrNull(value.toLowerCase())){
            return ActivityUtils.getBlankName();
        }
        return value;
    }

    // Maps the displayed blank name back to the value used as key.
    protected static String getNetworkFilter(String value){
        // Example: for the blank name this returns "" if some bound tag had an empty value, and
        // "null" if none did.
        if(value.equals(ActivityUtils.getBlankName())){
            if(isSmallNull){
                return "null";
            }
            return "";
        }
        return value;
    }

    /**
     * Sets the checked state and the check-mark icon together; onBindViewHolder sets the same pair
     * inline.
     */
    public final static void setChecked(CheckedTextView textView,boolean isChecked){
        if(isChecked){
            textView.setChecked(true);
            textView.setCheckMarkDrawable(R.drawable.ic_check_box_black_24dp);
        }else{
            textView.setChecked(false);
            textView.setCheckMarkDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
        }
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder
            , int position)
    {
        final StyleViewHolder h=holder;
        final CImageTag tag=listVals.get(position);
        final String text=tag.getFieldVal("Value");
        // An empty value switches getNetworkFilter to return an empty string for the blank name.
        if(text.equals("")){
            isSmallNull=false;
        }
        final int p=position;
        // Bind and clicks both look up the raw value of the tag.
        boolean isChecked=selectedMap.keySet().contains(text);
        h.textView.setText( getVisibleFilter(text));
        h.textView.setSelected(isChecked);
        h.textView.setChecked(isChecked);

        if(isChecked){
            h.textView.setCheckMarkDrawable(R.drawable.ic_check_box_black_24dp);
        }else{
            h.textView.setCheckMarkDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
        }

        h.textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v)
                {
                    // The map is read again at click time, because the selection may have changed
                    // since the row was bound.
                    String myText =text;
                    boolean isChecked = selectedMap.keySet().contains(myText);
                    if (isChecked) {
                        selectedMap.remove(myText);
                        setChecked(h.textView,false);
                    } else {
                        selectedMap.put(myText, tag);
                        setChecked(h.textView,true);
                    }
                    // p is the position captured at bind time; it is used both to rebind the row
                    // and to notify the listener.
                    onItemChanged(p, !isChecked);
                }
            }
            );
    }

    @Override
    public int getItemCount(){
        return listVals.size();
    }



    public ArrayList<CImageTag> getListVals() {
        return listVals;
    }

    public void setListVals(ArrayList<CImageTag> listVals) {
        this.listVals = listVals;
    }

    /**
     * Returns a new set of the selected tags, in the order their values were first added; changing
     * it does not affect the adapter.
     */
    public LinkedHashSet<CImageTag> getSelected() {
        return new LinkedHashSet<CImageTag>(selectedMap.values());
    }
    public void setSelected(LinkedHashSet<CImageTag> selected) {
        selectedMap = new LinkedHashMap<String,CImageTag>();
        for(CImageTag t : selected){
            selectedMap.put(t.getFieldVal("Value"), t );
        }
    }

    void onItemChanged(int position, boolean isSelected){
        notifyItemChanged(position);
        if(listener!=null){
            listener.onListItemSelected(isSelected, position);
        }
    }

    /**
     * Clears every selection and rebinds all rows; the listener is not notified.
     */
    public void clearSelection(){
        selectedMap.clear();
        notifyDataSetChanged();
    }

}
