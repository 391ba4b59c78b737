/*
 * Connects the views of the image_select_main_upload layout, whose root is a LinearLayout, to
 * typed fields. inflate builds the layout and passes it to bind. bind looks up the FrameLayout,
 * the Toolbar and the title TextView by ID in that order, throws naming the first one that is
 * absent, and otherwise builds the binding.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

public final class ImageSelectMainUploadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout rightFragment;

  @NonNull
  public final Toolbar toolbarDetail;

  @NonNull
  public final TextView toolbarTitle;

  private ImageSelectMainUploadBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout rightFragment, @NonNull Toolbar toolbarDetail,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.rightFragment = rightFragment;
    this.toolbarDetail = toolbarDetail;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageSelectMainUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageSelectMainUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so parent only supplies layout params, and attaching is done next. A
    // true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.image_select_main_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageSelectMainUploadBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still names the view not found.
      // right_fragment is checked first, so it is the one reported if every view is absent.
      id = R.id.right_fragment;
      FrameLayout rightFragment = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (rightFragment == null) {
        break missingId;
      }

      id = R.id.toolbarDetail;
      Toolbar toolbarDetail = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbarDetail == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast only after all three lookups have
      // succeeded.
      return new ImageSelectMainUploadBinding((LinearLayout) rootView, rightFragment, toolbarDetail,
          toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
