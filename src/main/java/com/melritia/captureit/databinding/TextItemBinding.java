/*
 * Binds the text_item layout, a LinearLayout root with two required TextViews, item and item_date,
 * to public fields; instances come from inflating the layout or from bind on an existing root.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

public final class TextItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView item;

  @NonNull
  public final TextView itemDate;

  private TextItemBinding(@NonNull LinearLayout rootView, @NonNull TextView item,
      @NonNull TextView itemDate) {
    this.rootView = rootView;
    this.item = item;
    this.itemDate = itemDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent guides layout params only; it is added below when attachToParent is true, which
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.text_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextItemBinding bind(@NonNull View rootView) {
    // id holds the lookup in progress: if item is found but item_date is not, the break leaves id
    // as R.id.item_date and the exception text names item_date's resource.
    int id;
    missingId:
    {
      id = R.id.item;
      TextView item = ViewBindings.findChildViewById(rootView, id);
      if (item == null) {
        break missingId;
      }

      id = R.id.item_date;
      TextView itemDate = ViewBindings.findChildViewById(rootView, id);
      if (itemDate == null) {
        break missingId;
      }

      // The root is cast only after both views are found, so a non-LinearLayout root with both IDs
      // throws ClassCastException here.
      return new TextItemBinding((LinearLayout) rootView, item, itemDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
