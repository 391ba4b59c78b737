/*
 * Binds the style_view layout, a RelativeLayout root, to public final fields for a thumbnail, a
 * starred image and three groups of label, name and layout views for style, code and season. The
 * inflate overloads create the views from the layout and pass the root to bind, and bind can also
 * be called on a root that was inflated elsewhere. bind resolves all eleven child IDs in a fixed
 * order and constructs the binding only if every one is present. Otherwise it throws for the first
 * missing ID.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

public final class StyleViewBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which returns it typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView codeLabel;

  @NonNull
  public final LinearLayout codeLayout;

  @NonNull
  public final TextView codeName;

  @NonNull
  public final TextView seasonLabel;

  @NonNull
  public final LinearLayout seasonLayout;

  @NonNull
  public final TextView seasonName;

  @NonNull
  public final ImageView starred;

  @NonNull
  public final TextView styleLabel;

  @NonNull
  public final LinearLayout styleLayout;

  @NonNull
  public final TextView styleName;

  @NonNull
  public final ImageView thumbnail;

  /**
   * Private, so bind is the only way in; each argument has already been checked for null there.
   */
  private StyleViewBinding(@NonNull RelativeLayout rootView, @NonNull TextView codeLabel,
      @NonNull LinearLayout codeLayout, @NonNull TextView codeName, @NonNull TextView seasonLabel,
      @NonNull LinearLayout seasonLayout, @NonNull TextView seasonName, @NonNull ImageView starred,
      @NonNull TextView styleLabel, @NonNull LinearLayout styleLayout, @NonNull TextView styleName,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.codeLabel = codeLabel;
    this.codeLayout = codeLayout;
    this.codeName = codeName;
    this.seasonLabel = seasonLabel;
    this.seasonLayout = seasonLayout;
    this.seasonName = seasonName;
    this.starred = starred;
    this.styleLabel = styleLabel;
    this.styleLayout = styleLayout;
    this.styleName = styleName;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root is left unattached and without parent-specific layout params
   * until the caller adds it.
   */
  @NonNull
  public static StyleViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StyleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here; adding happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.style_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches the root's descendants with ViewBindings.findChildViewById; the root
   * itself must be a RelativeLayout for the final cast.
   */
  @NonNull
  public static StyleViewBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress. For example, if the first five views resolve but
    // season_name does not, control breaks with id equal to R.id.season_name, and the lookups from
    // starred onward never run.
    int id;
    missingId:
    {
      id = R.id.code_label;
      TextView codeLabel = ViewBindings.findChildViewById(rootView, id);
      if (codeLabel == null) {
        break missingId;
      }

      id = R.id.code_layout;
      LinearLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.code_name;
      TextView codeName = ViewBindings.findChildViewById(rootView, id);
      if (codeName == null) {
        break missingId;
      }

      id = R.id.season_label;
      TextView seasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (seasonLabel == null) {
        break missingId;
      }

      id = R.id.season_layout;
      LinearLayout seasonLayout = ViewBindings.findChildViewById(rootView, id);
      if (seasonLayout == null) {
        break missingId;
      }

      id = R.id.season_name;
      TextView seasonName = ViewBindings.findChildViewById(rootView, id);
      if (seasonName == null) {
        break missingId;
      }

      id = R.id.starred;
      ImageView starred = ViewBindings.findChildViewById(rootView, id);
      if (starred == null) {
        break missingId;
      }

      id = R.id.style_label;
      TextView styleLabel = ViewBindings.findChildViewById(rootView, id);
      if (styleLabel == null) {
        break missingId;
      }

      id = R.id.style_layout;
      LinearLayout styleLayout = ViewBindings.findChildViewById(rootView, id);
      if (styleLayout == null) {
        break missingId;
      }

      id = R.id.style_name;
      TextView styleName = ViewBindings.findChildViewById(rootView, id);
      if (styleName == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup, so a non-RelativeLayout root that holds
      // all the IDs throws ClassCastException instead of the missing-view exception.
      return new StyleViewBinding((RelativeLayout) rootView, codeLabel, codeLayout, codeName,
          seasonLabel, seasonLayout, seasonName, starred, styleLabel, styleLayout, styleName,
          thumbnail);
    }
    // Only reached by a break; the resource name of the missing ID makes the failure point to a
    // specific view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
