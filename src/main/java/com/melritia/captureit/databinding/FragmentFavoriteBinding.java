/*
 * Holds typed references to the views of the fragment_favorite layout: a floating button, a
 * progress bar, a search area, a text entry and search button, a swipe-refreshable list, a search
 * text and a toolbar. inflate builds the tree and passes it to bind, which resolves the nine child
 * views by id in a fixed order and then calls the private constructor. The root must be a
 * RelativeLayout, and it fills both rootView and idFragmentFavorite. Any missing child stops
 * binding with a NullPointerException naming its id.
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

public final class FragmentFavoriteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final SmoothProgressBar googleNow;

  /**
   * Refers to the root itself, not to a child found by id.
   */
  @NonNull
  public final RelativeLayout idFragmentFavorite;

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
  public final Toolbar toolbarNavigation;

  private FragmentFavoriteBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull SmoothProgressBar googleNow,
      @NonNull RelativeLayout idFragmentFavorite, @NonNull CoordinatorLayout idFragmentSearch,
      @NonNull EditText navRecord, @NonNull ImageButton navSearch,
      @NonNull RecyclerView recyclerView, @NonNull TextView searchText,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull Toolbar toolbarNavigation) {
    this.rootView = rootView;
    this.fab = fab;
    this.googleNow = googleNow;
    this.idFragmentFavorite = idFragmentFavorite;
    this.idFragmentSearch = idFragmentSearch;
    this.navRecord = navRecord;
    this.navSearch = navSearch;
    this.recyclerView = recyclerView;
    this.searchText = searchText;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbarNavigation = toolbarNavigation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container until the caller adds it
   * somewhere.
   */
  @NonNull
  public static FragmentFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavoriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that attaching is done only by the addView below, and only when
    // attachToParent is true; a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.fragment_favorite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavoriteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A break from any check skips the constructor call and reaches the throw with id set to the
    // lookup that failed; for example, with fab and google_now present but id_fragment_search
    // absent, the message names id_fragment_search.
    missingId: {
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

      // The root needs no lookup, but this cast throws ClassCastException if rootView is not a
      // RelativeLayout; it runs after the fab and google_now checks, so a wrong root type is
      // reported only when those two were found.
      RelativeLayout idFragmentFavorite = (RelativeLayout) rootView;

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

      id = R.id.toolbar_navigation;
      Toolbar toolbarNavigation = ViewBindings.findChildViewById(rootView, id);
      if (toolbarNavigation == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so it is the same object as
      // idFragmentFavorite.
      return new FragmentFavoriteBinding((RelativeLayout) rootView, fab, googleNow,
          idFragmentFavorite, idFragmentSearch, navRecord, navSearch, recyclerView, searchText,
          swipeRefreshLayout, toolbarNavigation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
