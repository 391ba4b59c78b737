/*
 * Binds the style_view_grid_more layout, a FrameLayout root, to public final fields for a more
 * button, a card, an image container, thumbnail and starred images, and label, name and layout
 * views for style and code. Both inflate overloads build the views and then call bind, which can
 * also take a root inflated elsewhere. bind resolves the eleven child IDs in a fixed order and
 * creates the object only when each is present. On the first absent one it throws with that ID's
 * resource name.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melritia.captureit.R;

public final class StyleViewGridMoreBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a FrameLayout; it is the view a caller attaches or returns to a
   * list.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonMore;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView codeLabel;

  @NonNull
  public final LinearLayout codeLayout;

  @NonNull
  public final TextView codeName;

  @NonNull
  public final FrameLayout imageContainer;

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
   * Reachable only from bind, which passes views it has already checked for null.
   */
  private StyleViewGridMoreBinding(@NonNull FrameLayout rootView, @NonNull Button buttonMore,
      @NonNull CardView cardView, @NonNull TextView codeLabel, @NonNull LinearLayout codeLayout,
      @NonNull TextView codeName, @NonNull FrameLayout imageContainer, @NonNull ImageView starred,
      @NonNull TextView styleLabel, @NonNull LinearLayout styleLayout, @NonNull TextView styleName,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.buttonMore = buttonMore;
    this.cardView = cardView;
    this.codeLabel = codeLabel;
    this.codeLayout = codeLayout;
    this.codeName = codeName;
    this.imageContainer = imageContainer;
    this.starred = starred;
    this.styleLabel = styleLabel;
    this.styleLayout = styleLayout;
    this.styleName = styleName;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the caller must attach getRoot() later, and the root's layout
   * params come from no container.
   */
  @NonNull
  public static StyleViewGridMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StyleViewGridMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in this call; the parent only shapes layout params, and the explicit
    // addView below requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.style_view_grid_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks among the root's descendants for each ID; the root must be a FrameLayout for the cast at
   * the end.
   */
  @NonNull
  public static StyleViewGridMoreBinding bind(@NonNull View rootView) {
    // id is updated before each lookup so the break leaves it on the failed one. For example, if
    // button_more is found but card_view is not, id is R.id.card_view at the break, the message
    // names card_view, and the nine later lookups are skipped.
    int id;
    missingId:
    {
      id = R.id.button_more;
      Button buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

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

      id = R.id.image_container;
      FrameLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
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

      // The cast comes after all lookups, so a root of the wrong type with every ID present throws
      // ClassCastException rather than the missing-view exception.
      return new StyleViewGridMoreBinding((FrameLayout) rootView, buttonMore, cardView, codeLabel,
          codeLayout, codeName, imageContainer, starred, styleLabel, styleLayout, styleName,
          thumbnail);
    }
    // Runs only after a break from the labelled block, and converts the numeric ID into the
    // resource name used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
