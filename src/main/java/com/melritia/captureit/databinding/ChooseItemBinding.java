/*
 * Holds typed references to the choose_item layout: a list view and a header text view inside a
 * LinearLayout root. inflate inflates the layout and hands it to bind, which looks up both
 * children by id and builds the binding only if both exist.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

public final class ChooseItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView chooseItemListview;

  @NonNull
  public final TextView header;

  /**
   * Only bind calls this, so every field is non-null once it is set.
   */
  private ChooseItemBinding(@NonNull LinearLayout rootView, @NonNull ListView chooseItemListview,
      @NonNull TextView header) {
    this.rootView = rootView;
    this.chooseItemListview = chooseItemListview;
    this.header = header;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChooseItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null; the view is inflated unattached and then
   * added with addView, so parent still shapes its layout params.
   */
  @NonNull
  public static ChooseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.choose_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The list view is checked first, so if both views are missing the exception names
    // choose_item_listview.
    missingId: {
      id = R.id.choose_item_listview;
      ListView chooseItemListview = ViewBindings.findChildViewById(rootView, id);
      if (chooseItemListview == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      return new ChooseItemBinding((LinearLayout) rootView, chooseItemListview, header);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
