/*
 * Holds typed references to the fragment_material layout: a floating button, a progress bar, a
 * search area, an item_all text, a text entry and search button, a list, a search text, a swipe
 * refresh layout, a toolbar and a plain white_border view. inflate inflates the layout and hands
 * the root to bind, which resolves eleven children by id in a fixed order and passes them with the
 * root to the private constructor. The root must be a RelativeLayout and is also stored as
 * fragmentMaterial. Each field is set once, in the constructor, and is final.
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

public final class FragmentMaterialBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  /**
   * The root itself, obtained by a cast rather than an id lookup.
   */
  @NonNull
  public final RelativeLayout fragmentMaterial;

  @NonNull
  public final SmoothProgressBar googleNow;

  @NonNull
  public final CoordinatorLayout idFragmentSearch;

  @NonNull
  public final TextView itemAll;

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
   * Typed only as View, so callers get no widget-specific methods without a cast.
   */
  @NonNull
  public final View whiteBorder;

  private FragmentMaterialBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RelativeLayout fragmentMaterial,
      @NonNull SmoothProgressBar googleNow, @NonNull CoordinatorLayout idFragmentSearch,
      @NonNull TextView itemAll, @NonNull EditText navRecord, @NonNull ImageButton navSearch,
      @NonNull RecyclerView recyclerView, @NonNull TextView searchText,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull Toolbar toolbarNavigation,
      @NonNull View whiteBorder) {
    this.rootView = rootView;
    this.fab = fab;
    this.fragmentMaterial = fragmentMaterial;
    this.googleNow = googleNow;
    this.idFragmentSearch = idFragmentSearch;
    this.itemAll = itemAll;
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
   * Inflates with no parent and without attaching; the caller must add getRoot to a container
   * itself.
   */
  @NonNull
  public static FragmentMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it after
   * inflation.
   */
  @NonNull
  public static FragmentMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMaterialBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this block, skipping the constructor, and id tells which view
    // was missing; for example, if everything up to nav_search is found but recycler_view is not,
    // the message names recycler_view.
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      // This cast runs after only the fab lookup, so with fab present a root that is not a
      // RelativeLayout throws ClassCastException before any other child is checked.
      RelativeLayout fragmentMaterial = (RelativeLayout) rootView;

      id = R.id.google_now;
      SmoothProgressBar googleNow = ViewBindings.findChildViewById(rootView, id);
      if (googleNow == null) {
        break missingId;
      }

      id = R.id.id_fragment_search;
      CoordinatorLayout idFragmentSearch = ViewBindings.findChildViewById(rootView, id);
      if (idFragmentSearch == null) {
        break missingId;
      }

      id = R.id.item_all;
      TextView itemAll = ViewBindings.findChildViewById(rootView, id);
      if (itemAll == null) {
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

      id = R.id.toolbar_navigation;
      Toolbar toolbarNavigation = ViewBindings.findChildViewById(rootView, id);
      if (toolbarNavigation == null) {
        break missingId;
      }

      // The last lookup; whiteBorder is required just like the widgets even though it is a bare
      // View.
      id = R.id.white_border;
      View whiteBorder = ViewBindings.findChildViewById(rootView, id);
      if (whiteBorder == null) {
        break missingId;
      }

      return new FragmentMaterialBinding((RelativeLayout) rootView, fab, fragmentMaterial,
          googleNow, idFragmentSearch, itemAll, navRecord, navSearch, recyclerView, searchText,
          swipeRefreshLayout, toolbarNavigation, whiteBorder);
    }
    // The numeric id is turned into its full resource name so the message identifies the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
