/*
 * Holds typed references to the views of the activity_detail layout, so callers reach its buttons,
 * edit panel, progress bar, list and toolbar without their own lookups. Both inflate overloads end
 * in bind, which finds each required child by id and hands them all to the private constructor, so
 * every instance has all eight views set. A binding is built only through inflate, or through bind
 * on an already inflated view whose root is a LinearLayout. getRoot returns that root for use as
 * the content view.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public final class ActivityDetailBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button delete;

  @NonNull
  public final Button edit;

  @NonNull
  public final RelativeLayout editPanel;

  @NonNull
  public final SmoothProgressBar googleNow;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbarDetail;

  @NonNull
  public final TextView toolbarTitle;

  private ActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull Button delete, @NonNull Button edit, @NonNull RelativeLayout editPanel,
      @NonNull SmoothProgressBar googleNow, @NonNull RecyclerView recyclerView,
      @NonNull Toolbar toolbarDetail, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.delete = delete;
    this.edit = edit;
    this.editPanel = editPanel;
    this.googleNow = googleNow;
    this.recyclerView = recyclerView;
    this.toolbarDetail = toolbarDetail;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container, and it is left unattached.
   */
  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below lets the parent supply layout params during
    // inflation while attaching stays under the caller's control; when attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException if any required view is absent, and ClassCastException if rootView
   * is not a LinearLayout.
   */
  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The labeled block lets any failed lookup jump past the return straight to the throw, with id
    // still holding the id that failed; for example, if cancel and delete are found but edit is
    // not, the message names edit.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.edit;
      Button edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.edit_panel;
      RelativeLayout editPanel = ViewBindings.findChildViewById(rootView, id);
      if (editPanel == null) {
        break missingId;
      }

      id = R.id.google_now;
      SmoothProgressBar googleNow = ViewBindings.findChildViewById(rootView, id);
      if (googleNow == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbarDetail;
      Toolbar toolbarDetail = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDetail == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new ActivityDetailBinding((LinearLayout) rootView, cancel, delete, edit, editPanel,
          googleNow, recyclerView, toolbarDetail, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
