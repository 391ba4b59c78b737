/*
 * Connects the views of the fragment_style layout to typed fields. It has the same fields as
 * FragmentSearchBinding apart from whiteBorder, plus brand, collection, department and season
 * rows. The inflate overloads build the layout and hand the root to bind, and callers holding an
 * inflated view call bind directly. bind resolves 21 views by ID and treats the root itself as
 * idFragmentStyle. It leaves at the first view that is absent and throws with that view's resource
 * name, and only on full success calls the private constructor. getRoot returns the root
 * RelativeLayout.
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
 * Instances come only from bind, so each public field is a view that existed under the root at
 * bind time.
 */
public final class FragmentStyleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Brand, collection, department and season each have a label TextView, a name TextView and a
   * RelativeLayout, and bind finds all twelve by separate ID lookups.
   */
  @NonNull
  public final TextView brandLabel;

  @NonNull
  public final RelativeLayout brandLayout;

  @NonNull
  public final TextView brandName;

  @NonNull
  public final TextView collectionLabel;

  @NonNull
  public final RelativeLayout collectionLayout;

  @NonNull
  public final TextView collectionName;

  @NonNull
  public final TextView departmentLabel;

  @NonNull
  public final RelativeLayout departmentLayout;

  @NonNull
  public final TextView departmentName;

  @NonNull
  public final FloatingActionButton fab;

  /**
   * SmoothProgressBar comes from the castorflex library, so the view with this ID must be of that
   * class for the cast in bind to pass.
   */
  @NonNull
  public final SmoothProgressBar googleNow;

  @NonNull
  public final CoordinatorLayout idFragmentSearch;

  /**
   * Same object as rootView: bind assigns the root instead of searching for it.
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
  public final TextView seasonLabel;

  @NonNull
  public final RelativeLayout seasonLayout;

  @NonNull
  public final TextView seasonName;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbarNavigation;

  /**
   * Only stores the references, because all lookup, null checking and casting happen in bind
   * before this runs.
   */
  private FragmentStyleBinding(@NonNull RelativeLayout rootView, @NonNull TextView brandLabel,
      @NonNull RelativeLayout brandLayout, @NonNull TextView brandName,
      @NonNull TextView collectionLabel, @NonNull RelativeLayout collectionLayout,
      @NonNull TextView collectionName, @NonNull TextView departmentLabel,
      @NonNull RelativeLayout departmentLayout, @NonNull TextView departmentName,
      @NonNull FloatingActionButton fab, @NonNull SmoothProgressBar googleNow,
      @NonNull CoordinatorLayout idFragmentSearch, @NonNull RelativeLayout idFragmentStyle,
      @NonNull EditText navRecord, @NonNull ImageButton navSearch, @NonNull RecyclerView recyclerView,
      @NonNull TextView searchText, @NonNull TextView seasonLabel,
      @NonNull RelativeLayout seasonLayout, @NonNull TextView seasonName,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull Toolbar toolbarNavigation) {
    this.rootView = rootView;
    this.brandLabel = brandLabel;
    this.brandLayout = brandLayout;
    this.brandName = brandName;
    this.collectionLabel = collectionLabel;
    this.collectionLayout = collectionLayout;
    this.collectionName = collectionName;
    this.departmentLabel = departmentLabel;
    this.departmentLayout = departmentLayout;
    this.departmentName = departmentName;
    this.fab = fab;
    this.googleNow = googleNow;
    this.idFragmentSearch = idFragmentSearch;
    this.idFragmentStyle = idFragmentStyle;
    this.navRecord = navRecord;
    this.navSearch = navSearch;
    this.recyclerView = recyclerView;
    this.searchText = searchText;
    this.seasonLabel = seasonLabel;
    this.seasonLayout = seasonLayout;
    this.seasonName = seasonName;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbarNavigation = toolbarNavigation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no container layout params and is attached nowhere.
   */
  @NonNull
  public static FragmentStyleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false, so the inflater only uses parent to create layout params.
    // Attaching happens below, and attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentStyleBinding bind(@NonNull View rootView) {
    // Updated before every lookup so that, after an early exit, it names the view that was not
    // found.
    int id;
    // Normal completion of this block returns the binding, and each break lands on the error path
    // after it.
    missingId: {
      // Lookups run in alphabetical order of ID name, which fixes which view is reported when
      // several are absent. If both brand_name and season_label are missing, only brand_name
      // appears in the message.
      id = R.id.brand_label;
      TextView brandLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (brandLabel == null) {
        break missingId;
      }

      id = R.id.brand_layout;
      RelativeLayout brandLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (brandLayout == null) {
        break missingId;
      }

      id = R.id.brand_name;
      TextView brandName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (brandName == null) {
        break missingId;
      }

      id = R.id.collection_label;
      TextView collectionLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (collectionLabel == null) {
        break missingId;
      }

      id = R.id.collection_layout;
      RelativeLayout collectionLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (collectionLayout == null) {
        break missingId;
      }

      id = R.id.collection_name;
      TextView collectionName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (collectionName == null) {
        break missingId;
      }

      id = R.id.department_label;
      TextView departmentLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (departmentLabel == null) {
        break missingId;
      }

      id = R.id.department_layout;
      RelativeLayout departmentLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (departmentLayout == null) {
        break missingId;
      }

      id = R.id.department_name;
      TextView departmentName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (departmentName == null) {
        break missingId;
      }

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

      // Cast, not looked up: a root that is not a RelativeLayout throws ClassCastException here,
      // after the twelve lookups above have passed.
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

      id = R.id.season_label;
      TextView seasonLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (seasonLabel == null) {
        break missingId;
      }

      id = R.id.season_layout;
      RelativeLayout seasonLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (seasonLayout == null) {
        break missingId;
      }

      id = R.id.season_name;
      TextView seasonName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (seasonName == null) {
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

      // The root is cast again for the rootView field, so rootView and idFragmentStyle refer to
      // one view.
      return new FragmentStyleBinding((RelativeLayout) rootView, brandLabel, brandLayout, brandName,
          collectionLabel, collectionLayout, collectionName, departmentLabel, departmentLayout,
          departmentName, fab, googleNow, idFragmentSearch, idFragmentStyle, navRecord, navSearch,
          recyclerView, searchText, seasonLabel, seasonLayout, seasonName, swipeRefreshLayout,
          toolbarNavigation);
    }
    // Converts the stored ID to its full resource name, so the message identifies the view by name
    // rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Absence is reported as an exception rather than as a null field, which keeps every field of
    // a returned binding non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
