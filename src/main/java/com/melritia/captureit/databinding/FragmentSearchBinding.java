/*
 * Connects the views of the fragment_search layout to typed fields, so a caller can reach each
 * view without doing its own lookups. The inflate overloads build the layout and pass the new root
 * to bind. Callers that already hold an inflated root call bind directly. bind finds every
 * required view under the root, stops at the first one that is absent and throws with that view's
 * resource name, and calls the private constructor only when every view was found. getRoot returns
 * the root RelativeLayout, which is also exposed as idFragmentStyle.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Instances come only from bind, so every public field refers to a view that was present in the
 * hierarchy when bind ran.
 */
public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final SmoothProgressBar googleNow;

  @NonNull
  public final CoordinatorLayout idFragmentSearch;

  /**
   * Same object as rootView: bind assigns the root here instead of searching for it.
   */
  @NonNull
  public final RelativeLayout idFragmentStyle;

  @NonNull
  public final EditText navRecord;

  @NonNull
  public final ImageButton navSearch;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView searchText;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbarNavigation;

  /**
   * Typed as plain View, so its lookup result is stored without a cast.
   */
  @NonNull
  public final View whiteBorder;

  private FragmentSearchBinding(@NonNull RelativeLayout rootView, @NonNull FloatingActionButton fab,
      @NonNull SmoothProgressBar googleNow, @NonNull CoordinatorLayout idFragmentSearch,
      @NonNull RelativeLayout idFragmentStyle, @NonNull EditText navRecord,
      @NonNull ImageButton navSearch, @NonNull RecyclerView recyclerView,
      @NonNull TextView searchText, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbarNavigation, @NonNull View whiteBorder) {
    this.rootView = rootView;
    this.fab = fab;
    this.googleNow = googleNow;
    this.idFragmentSearch = idFragmentSearch;
    this.idFragmentStyle = idFragmentStyle;
    this.navRecord = navRecord;
    this.navSearch = navSearch;
    this.recyclerView = recyclerView;
    this.searchText = searchText;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbarNavigation = toolbarNavigation;
    this.whiteBorder = whiteBorder;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is attached nowhere and gets no layout params from a
   * container.
   */
  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so it can build matching layout params, and
    // attaching is a separate step. When attachToParent is true the parent must not be null, or
    // addView fails.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Each step sets this before its lookup, so after an early exit it still holds the ID of the
    // view that was not found.
    int id;
    // Finishing this labelled block returns a binding, while any break skips the constructor and
    // falls through to the error path below.
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.google_now;
      SmoothProgressBar googleNow = (SmoothProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (googleNow == null) {
        break missingId;
      }

      id = R.id.id_fragment_search;
      CoordinatorLayout idFragmentSearch = (CoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
      if (idFragmentSearch == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so a root that is not a RelativeLayout throws
      // ClassCastException here, after the three lookups above have already succeeded.
      RelativeLayout idFragmentStyle = (RelativeLayout) rootView;

      id = R.id.nav_record;
      EditText navRecord = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (navRecord == null) {
        break missingId;
      }

      id = R.id.nav_search;
      ImageButton navSearch = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchText;
      TextView searchText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_navigation;
      Toolbar toolbarNavigation = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbarNavigation == null) {
        break missingId;
      }

      id = R.id.white_border;
      View whiteBorder = ViewBindings.findChildViewById(rootView, id);
      if (whiteBorder == null) {
        break missingId;
      }

      return new FragmentSearchBinding((RelativeLayout) rootView, fab, googleNow, idFragmentSearch,
          idFragmentStyle, navRecord, navSearch, recyclerView, searchText, swipeRefreshLayout,
          toolbarNavigation, whiteBorder);
    }
    // Lookups run in alphabetical order of ID name, so when several views are absent only the
    // first is reported. With both fab and nav_record missing, the message names fab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
