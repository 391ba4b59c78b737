/*
 * Wraps the material_group_item layout, a LinearLayout root with one required TextView, in an
 * object that exposes both; it is made by inflating the layout or by binding a root that already
 * exists.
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

public final class MaterialGroupItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView item;

  private MaterialGroupItemBinding(@NonNull LinearLayout rootView, @NonNull TextView item) {
    this.rootView = rootView;
    this.item = item;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaterialGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaterialGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater set layout params for it while the attach check below
    // decides on adding; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.material_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaterialGroupItemBinding bind(@NonNull View rootView) {
    // With a single required view there is no labelled block: a null lookup throws at once, naming
    // item's resource, and a root that is not a LinearLayout fails at the cast below.
    int id = R.id.item;
    TextView item = ViewBindings.findChildViewById(rootView, id);
    if (item == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new MaterialGroupItemBinding((LinearLayout) rootView, item);
  }
}
