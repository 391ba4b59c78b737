/*
 * Wraps the dlg_item layout, whose root is itself a single TextView, so bind needs no child
 * lookups and cannot report a missing view.
 */
package com.melritia.captureit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melritia.captureit.R;

public final class DlgItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * The same object as the root, reached by casting the inflated view.
   */
  @NonNull
  public final TextView dlgItem;

  private DlgItemBinding(@NonNull TextView rootView, @NonNull TextView dlgItem) {
    this.rootView = rootView;
    this.dlgItem = dlgItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DlgItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DlgItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dlg_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DlgItemBinding bind(@NonNull View rootView) {
    // The only failure bind reports by itself is a null argument; a root that is not a TextView
    // makes the cast below throw ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView dlgItem = (TextView) rootView;

    return new DlgItemBinding((TextView) rootView, dlgItem);
  }
}
