/*
 * Binds a list of plain strings to checkable rows and keeps the checked strings in a LinkedHashSet
 * shared with the caller. Each bind sets the row's selected state and check-mark icon from whether
 * the set contains its text. A click toggles both the set and the row, then rebinds that position.
 * The activity field is only stored and returned.
 */
package com.melritia.libuic8.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class RecycleAdapterCheckedText extends RecyclerView.Adapter<RecycleAdapterCheckedText.StyleViewHolder> {

    private ArrayList<String> listVals;

    public class StyleViewHolder extends RecyclerView.ViewHolder{
        protected CheckedTextView textView;
        public StyleViewHolder(View itemView){
            super(itemView);
            textView =itemView.findViewById(R.id.checked);
        }
    }

    /**
     * This is the caller's set itself, not a copy, so clicks change it directly and getSelected
     * returns the same object.
     */
    LinkedHashSet<String> selected;
    FragmentActivity activity;

    public RecycleAdapterCheckedText(){
    }

    public RecycleAdapterCheckedText(ArrayList<String> listVals,LinkedHashSet<String> selected,FragmentActivity act){
        this();
        this.listVals=listVals;
        this.selected=selected;
        activity=act;
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_input_text,parent,false);
        return new StyleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder
            , int position){
        final StyleViewHolder h=holder;
        final String text=listVals.get(position);
        final int p=position;
        h.textView.setText( text );
        // Equal strings in listVals share one entry in the set, so they check and uncheck
        // together. Only the view's selected flag is set here, not setChecked.
        boolean isChecked=selected.contains(text);
        h.textView.setSelected(isChecked);
        if(isChecked){
            h.textView.setCheckMarkDrawable(R.drawable.ic_check_box_black_24dp);
        }else{
            h.textView.setCheckMarkDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
            
        }
        h.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's selected flag, set at bind time, decides whether this click removes
                // or adds the text.
                if(h.textView.isSelected()){
                    selected.remove(text);
                    h.textView.setSelected(false );
                    h.textView.setCheckMarkDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
                }else{
                    selected.add(text);
                    h.textView.setSelected(true );
                    h.textView.setCheckMarkDrawable(R.drawable.ic_check_box_black_24dp);
                }
                // Rebinding recomputes the row's state from the set, so the view and the set stay
                // in agreement.
                notifyItemChanged(p);
            }
        });
    }

    @Override
    public int getItemCount(){
        return listVals.size();
    }

    public ArrayList<String> getListVals() {
        return listVals;
    }

    public void setListVals(ArrayList<String> listVals) {
        this.listVals = listVals;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public LinkedHashSet<String> getSelected() {
        return selected;
    }

    public void setSelected(LinkedHashSet<String> selected) {
        this.selected = selected;
    }
}
