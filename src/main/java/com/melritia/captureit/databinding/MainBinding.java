/*
 * Connects the views of the main layout, whose root is a DrawerLayout, to typed fields. inflate
 * builds the layout and hands the root to bind, which uses the root itself as drawerLayout. bind
 * then finds the LinearLayout, the NavigationView, the SlidingTabLayout from the activity package,
 * the Toolbar and the ViewPager by ID. A missing view stops bind at once and throws with that
 * view's resource name; otherwise the private constructor stores them all.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.SlidingTabLayout;
import com.google.android.material.navigation.NavigationView;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Same object as rootView: bind takes it from the root instead of searching.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final NavigationView navdrawer;

  @NonNull
  public final SlidingTabLayout slidingTabs;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPager viewpager;

  private MainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull LinearLayout mainLayout, @NonNull NavigationView navdrawer,
      @NonNull SlidingTabLayout slidingTabs, @NonNull Toolbar toolbar, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.mainLayout = mainLayout;
    this.navdrawer = navdrawer;
    this.slidingTabs = slidingTabs;
    this.toolbar = toolbar;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only supplies layout params here. When attachToParent is true it must be non-null for
    // the addView below.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast first, before any lookup, so a root that is not a DrawerLayout throws
      // ClassCastException at once. id is first assigned on the next step, before any break can
      // occur.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // Lookups run in alphabetical order of ID name, so with both toolbar and viewpager absent
      // the message names toolbar.
      id = R.id.main_layout;
      LinearLayout mainLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.navdrawer;
      NavigationView navdrawer = (NavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navdrawer == null) {
        break missingId;
      }

      id = R.id.sliding_tabs;
      SlidingTabLayout slidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, id);
      if (slidingTabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      return new MainBinding((DrawerLayout) rootView, drawerLayout, mainLayout, navdrawer,
          slidingTabs, toolbar, viewpager);
    }
    // Turns the numeric ID left by the failing step into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
