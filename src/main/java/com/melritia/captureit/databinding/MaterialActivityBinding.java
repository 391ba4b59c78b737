/*
 * Binds the views of the material_activity layout to typed public fields, so callers reach the
 * toolbars, search field, list, refresh layout, progress bar and button without looking them up.
 * Callers either use an inflate overload, which creates the views and then calls bind, or pass a
 * root they already inflated to bind. bind checks each required child in a fixed order and builds
 * the object only when all of them are found. Otherwise it throws, naming the first absent ID. A
 * built instance only holds references and does no further work.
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
 * The constructor is private, so instances come only from bind, and every field is non-null once
 * an object exists.
 */
public final class MaterialActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot, typed as RelativeLayout rather than View; bind stores the same object in
   * idFragmentMaterialItem.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final SmoothProgressBar googleNow;

  /**
   * Not found by a child lookup: bind assigns the root view itself here, so this field and
   * getRoot() are one object.
   */
  @NonNull
  public final RelativeLayout idFragmentMaterialItem;

  @NonNull
  public final CoordinatorLayout idFragmentSearch;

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
  public final Toolbar toolbar;

  @NonNull
  public final Toolbar toolbarNavigation;

  @NonNull
  public final TextView toolbarTitle;

  private MaterialActivityBinding(@NonNull RelativeLayout rootView, @NonNull FloatingActionButton fab,
      @NonNull SmoothProgressBar googleNow, @NonNull RelativeLayout idFragmentMaterialItem,
      @NonNull CoordinatorLayout idFragmentSearch, @NonNull EditText navRecord,
      @NonNull ImageButton navSearch, @NonNull RecyclerView recyclerView,
      @NonNull TextView searchText, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbar, @NonNull Toolbar toolbarNavigation, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.fab = fab;
    this.googleNow = googleNow;
    this.idFragmentMaterialItem = idFragmentMaterialItem;
    this.idFragmentSearch = idFragmentSearch;
    this.navRecord = navRecord;
    this.navSearch = navSearch;
    this.recyclerView = recyclerView;
    this.searchText = searchText;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
    this.toolbarNavigation = toolbarNavigation;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static MaterialActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaterialActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so the inflater can build layout params that
    // suit the parent without adding the view. Attaching is left to the check below, so
    // attachToParent true needs a non-null parent or addView fails.
    View root = inflater.inflate(R.layout.material_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a RelativeLayout root whose descendants carry every ID looked up below; the search
   * uses ViewBindings.findChildViewById, which looks among the root's descendants.
   */
  @NonNull
  public static MaterialActivityBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so when a lookup returns null and control breaks out of
    // the labelled block, id still holds the ID that was missing. Lookups run in the order below,
    // so only the first absent view is reported: with both toolbar and toolbar_title missing, the
    // message names toolbar.
    int id;
    missingId:
    {
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.google_now;
      SmoothProgressBar googleNow = ViewBindings.findChildViewById(rootView, id);
      if (googleNow == null) {
        break missingId;
      }

      // This cast runs after the fab and google_now lookups, so a root of another type throws
      // ClassCastException here rather than the missing-view error.
      RelativeLayout idFragmentMaterialItem = (RelativeLayout) rootView;

      id = R.id.id_fragment_search;
      CoordinatorLayout idFragmentSearch = ViewBindings.findChildViewById(rootView, id);
      if (idFragmentSearch == null) {
        break missingId;
      }

      id = R.id.nav_record;
      EditText navRecord = ViewBindings.findChildViewById(rootView, id);
      if (navRecord == null) {
        break missingId;
      }

      id = R.id.nav_search;
      ImageButton navSearch = ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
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

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_navigation;
      Toolbar toolbarNavigation = ViewBindings.findChildViewById(rootView, id);
      if (toolbarNavigation == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new MaterialActivityBinding((RelativeLayout) rootView, fab, googleNow,
          idFragmentMaterialItem, idFragmentSearch, navRecord, navSearch, recyclerView, searchText,
          swipeRefreshLayout, toolbar, toolbarNavigation, toolbarTitle);
    }
    // Reached only through a break; turns the numeric ID into its full resource name, such as the
    // entry for nav_search, so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
