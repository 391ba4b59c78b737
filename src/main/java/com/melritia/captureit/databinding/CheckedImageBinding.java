/*
 * Holds typed references to the checked_image layout: a RelativeLayout root with a checkbox and an
 * image inside it. inflate builds the view tree and passes it to bind, which checks both children
 * and then calls the private constructor. The root is stored twice, as rootView and as GridItem12.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

public final class CheckedImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as the root, set by a cast rather than by an id lookup.
   */
  @NonNull
  public final RelativeLayout GridItem12;

  @NonNull
  public final CheckBox gridItemCheckbox;

  @NonNull
  public final ImageView gridItemImage;

  private CheckedImageBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout GridItem12, @NonNull CheckBox gridItemCheckbox,
      @NonNull ImageView gridItemImage) {
    this.rootView = rootView;
    this.GridItem12 = GridItem12;
    this.gridItemCheckbox = gridItemCheckbox;
    this.gridItemImage = gridItemImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckedImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is required only when attachToParent is true, because addView is then called on it; it
   * also lets the inflater build layout params for the root.
   */
  @NonNull
  public static CheckedImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.checked_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckedImageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Only the two children are searched for, checkbox before image, so if both are missing the
    // exception names grid_item_checkbox.
    missingId: {
      RelativeLayout GridItem12 = (RelativeLayout) rootView;

      id = R.id.grid_item_checkbox;
      CheckBox gridItemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (gridItemCheckbox == null) {
        break missingId;
      }

      id = R.id.grid_item_image;
      ImageView gridItemImage = ViewBindings.findChildViewById(rootView, id);
      if (gridItemImage == null) {
        break missingId;
      }

      return new CheckedImageBinding((RelativeLayout) rootView, GridItem12, gridItemCheckbox,
          gridItemImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
