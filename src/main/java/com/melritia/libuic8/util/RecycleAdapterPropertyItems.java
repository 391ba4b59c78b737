/*
 * Shows a list of label/text pairs in a RecyclerView. Each row is inflated from property_item and
 * filled from the matching entry when it is bound. When a listener was given, clicking the row
 * passes that entry and its position to the listener through OnClickSafeListener. The list and
 * listener are held as given and read on every bind.
 */
package com.melritia.libuic8.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentDialogImage;

import java.util.List;

public class RecycleAdapterPropertyItems extends RecyclerView.Adapter<RecycleAdapterPropertyItems.StyleViewHolder> {
  private static final String TAG = "RAPropertyItems";

  List<FragmentDialogImage.LabelText> listEntries;
  IClickTemplateItemClickLictener listener;


  /**
   *  Адаптер для списка воптимизированного RecyclerView  для вывода списка
   * @param entries  список опций
   * @param listener  какое действие выполнять при выборе опции
   */

  public RecycleAdapterPropertyItems(List<FragmentDialogImage.LabelText> entries, IClickTemplateItemClickLictener listener){
    this.listEntries = entries;
    this.listener = listener;
  }

  @Override
  public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
    View convertView = mInflater.inflate(R.layout.property_item, null);
    //  создание держателя элементов списка
    return new StyleViewHolder(convertView);
  }


  @Override
  public int getItemCount() {
    // A null list counts as empty, so RecyclerView asks for no rows and onBindViewHolder is never
    // reached.
    return listEntries != null ? listEntries.size(): 0;
  }


  @Override
  public void onBindViewHolder(StyleViewHolder holder, int position) {
    final FragmentDialogImage.LabelText entry = listEntries.get(position);
    holder.actionLabel.setText(entry.label);
    holder.actionName.setText(entry.text);
    // With no listener, the row gets no click handler from this adapter.
    if(listener != null) {
      holder.layout.setOnClickListener(new OnClickSafeListener(new Runnable() {
        @Override
        public void run() {
          // The position is the one captured when this row was bound; for example, the entry bound
          // at 3 reports 3 until the row is bound again.
          listener.onTemplateItemClicked(entry, position);
        }
      }));
    }
  }

  // Паттерн ViewHolder для списков, быстрый доступ к полям Display item
  public  class StyleViewHolder extends RecyclerView.ViewHolder  {
    protected TextView  actionLabel;
    protected TextView  actionName;
    protected LinearLayout layout;
    public StyleViewHolder(View v) {
      super(v);
      // The three views are looked up once per holder, so binding only sets the text and the click
      // handler.
      actionLabel = v.findViewById(R.id.style_label);
      actionName = v.findViewById(R.id.style_name);
      layout = v.findViewById(R.id.style_layout);
    }
  }
}
