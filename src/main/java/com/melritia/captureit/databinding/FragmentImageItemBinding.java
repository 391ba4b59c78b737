/*
 * Holds typed references to the fragment_image_item layout: cancel and done buttons, an edit
 * panel, a folder title, a progress bar, two recycler views, a search text and a swipe refresh
 * layout. inflate turns the layout into views and passes the root to bind, which resolves nine
 * children by id in a fixed order and then calls the private constructor. The root must be a
 * RelativeLayout and fills both rootView and idFragmentStyle, so a binding exists only with every
 * field set.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public final class FragmentImageItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button done;

  @NonNull
  public final RelativeLayout editPanel;

  @NonNull
  public final TextView folderTitle;

  @NonNull
  public final SmoothProgressBar googleNow;

  /**
   * The root itself, not a separately found child.
   */
  @NonNull
  public final RelativeLayout idFragmentStyle;

  /**
   * recyclerView and recyclerViewList are two separate RecyclerView children, each looked up by
   * its own id.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerViewList;

  @NonNull
  public final TextView searchText;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FragmentImageItemBinding(@NonNull RelativeLayout rootView, @NonNull Button cancel,
      @NonNull Button done, @NonNull RelativeLayout editPanel, @NonNull TextView folderTitle,
      @NonNull SmoothProgressBar googleNow, @NonNull RelativeLayout idFragmentStyle,
      @NonNull RecyclerView recyclerView, @NonNull RecyclerView recyclerViewList,
      @NonNull TextView searchText, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.done = done;
    this.editPanel = editPanel;
    this.folderTitle = folderTitle;
    this.googleNow = googleNow;
    this.idFragmentStyle = idFragmentStyle;
    this.recyclerView = recyclerView;
    this.recyclerViewList = recyclerViewList;
    this.searchText = searchText;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent only to build layout params; attaching happens in the addView below,
   * which needs a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static FragmentImageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_image_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in field order, and the first null one breaks to the throw; for example, if
    // cancel and done are found but edit_panel is not, id still holds R.id.edit_panel and the
    // message names it.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.done;
      Button done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.edit_panel;
      RelativeLayout editPanel = ViewBindings.findChildViewById(rootView, id);
      if (editPanel == null) {
        break missingId;
      }

      id = R.id.folder_title;
      TextView folderTitle = ViewBindings.findChildViewById(rootView, id);
      if (folderTitle == null) {
        break missingId;
      }

      id = R.id.google_now;
      SmoothProgressBar googleNow = ViewBindings.findChildViewById(rootView, id);
      if (googleNow == null) {
        break missingId;
      }

      // Set by casting the root after the first five lookups succeed, so a root of the wrong type
      // surfaces as ClassCastException only when those five children are present.
      RelativeLayout idFragmentStyle = (RelativeLayout) rootView;

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recycler_view_list;
      RecyclerView recyclerViewList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewList == null) {
        break missingId;
      }

      id = R.id.searchText;
      TextView searchText = ViewBindings.findChildViewById(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // The rootView argument and idFragmentStyle both come from the same rootView.
      return new FragmentImageItemBinding((RelativeLayout) rootView, cancel, done, editPanel,
          folderTitle, googleNow, idFragmentStyle, recyclerView, recyclerViewList, searchText,
          swipeRefreshLayout);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
