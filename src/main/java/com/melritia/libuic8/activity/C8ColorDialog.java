/*
 * Shows the palette colours as a grid of squares inside an alert dialog and reports each tap to
 * the listener at once. onCreate reads the arguments into fields; onCreateDialog builds the grid,
 * whose adapter draws from the shared colors array and selectedColor field, so a tap only has to
 * change that field and ask the grid to redraw. Cancel compares the current selection with the
 * original colour and reports the original back only when they differ. Only selectedColor is
 * written to the saved state, so after recreation the listener has to be set again through
 * setOnColorSelectedListener.
 */
package com.melritia.libuic8.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;

/**
 * Colour picker: a grid of the palette colours passed in the arguments. A tap reports the colour
 * through OnColorSelectedListener at once. OK closes the dialog; Cancel reports the original colour
 * again when another one was chosen, so the caller returns to it.
 * <p>
 * Arguments (setArguments): "title" (String), "colors" (int[] ARGB palette), "selected_color" and
 * "origina_selected_color" (int ARGB), "should_dismiss_on_color_selected" (boolean) and
 * "border_width" (int, dp of the frame drawn around the selected colour).
 */
public class C8ColorDialog extends DialogFragment {
    private static final String TAG = "C8ColorDialog";

    public static final String KEY_TITLE = "title";
    public static final String KEY_COLORS = "colors";
    public static final String KEY_SELECTED_COLOR = "selected_color";
    /**
     * The key string is spelt differently from the constant name, so callers must pass this
     * constant rather than retype the key.
     */
    public static final String KEY_ORIGINAL_SELECTED_COLOR = "origina_selected_color";
    public static final String KEY_DISMISS_ON_SELECTED = "should_dismiss_on_color_selected";
    public static final String KEY_BORDER_WIDTH = "border_width";

    /**
     * fromPalette is true when colorValue is one of the palette entries.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(boolean fromPalette, int colorValue);
    }

    private OnColorSelectedListener listener;
    /**
     * Starts empty so that getCount and isInPalette work when no "colors" array is passed.
     */
    private int[] colors = new int[0];
    private int selectedColor;
    private int originalColor;
    private boolean dismissOnSelected;
    private int borderWidth;
    private String title;

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its Java default: no title, an empty palette, colour
        // 0, a border width of 0 and dismissOnSelected false, whereas a bundle without that key
        // gives true.
        if (args != null) {
            title = args.getString(KEY_TITLE);
            int[] palette = args.getIntArray(KEY_COLORS);
            if (palette != null) {
                colors = palette;
            }
            selectedColor = args.getInt(KEY_SELECTED_COLOR, 0);
            // Read after selectedColor so it can default to it; with no original given, Cancel
            // then has nothing to report.
            originalColor = args.getInt(KEY_ORIGINAL_SELECTED_COLOR, selectedColor);
            dismissOnSelected = args.getBoolean(KEY_DISMISS_ON_SELECTED, true);
            borderWidth = args.getInt(KEY_BORDER_WIDTH, 2);
        }
        // Only the selection is restored; originalColor comes from the arguments again, so Cancel
        // after a rotation still compares with the first colour.
        if (savedInstanceState != null) {
            selectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR, selectedColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_COLOR, selectedColor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Swatches are 40 dp with 6 dp gaps; AUTO_FIT fits as many columns as the width allows and
        // STRETCH_SPACING spreads the spare width over the gaps.
        final int swatchPx = dpToPx(40);
        final int spacingPx = dpToPx(6);

        final GridView grid = new GridView(requireContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(swatchPx);
        grid.setStretchMode(GridView.STRETCH_SPACING);
        grid.setHorizontalSpacing(spacingPx);
        grid.setVerticalSpacing(spacingPx);
        grid.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        final SwatchAdapter adapter = new SwatchAdapter(swatchPx);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes colors directly because the adapter's items are the array's
                // entries in order.
                selectedColor = colors[position];
                // Redraws every swatch so the frame moves from the old selection to the new one.
                adapter.notifyDataSetChanged();
                FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog",
                        "color", "#" + Integer.toHexString(selectedColor));
                if (listener != null) {
                    // fromPalette is true here because a grid tap can only pick a palette entry.
                    listener.onColorSelected(true, selectedColor);
                }
                if (dismissOnSelected) {
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), getTheme());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(grid);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog", "ok", title);
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog", "cancel", title);
                // Taps were already reported, so the original colour is reported back.
                if (selectedColor != originalColor && listener != null) {
                    Log.d(TAG, "Restoring original colour #" + Integer.toHexString(originalColor));
                    // isInPalette is checked because the original colour may have come from
                    // outside the palette.
                    listener.onColorSelected(isInPalette(originalColor), originalColor);
                }
                dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Example: 40 dp on a screen of density 2.0 gives 80 px; the cast drops any fraction.
     */
    int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, requireContext().getResources().getDisplayMetrics());
    }

    /**
     * Matches exact ARGB values, so a colour with the same RGB but another alpha is not found.
     */
    private boolean isInPalette(int color) {
        for (int c : colors) {
            if (c == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * One square per palette colour. The selected one gets a frame in a contrasting colour, and a
     * transparent colour is drawn as a light grey square with a grey outline.
     */
    class SwatchAdapter extends BaseAdapter {
        /**
         * Width and height in pixels of each square view.
         */
        final int size;

        SwatchAdapter(int size) {
            this.size = size;
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view keeps its square layout params; only new views need them set.
            if (view == null) {
                view = new View(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            int color = colors[position];
            // Any colour with alpha 0 counts as transparent whatever its RGB bits are.
            boolean transparent = Color.alpha(color) == 0;
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.RECTANGLE);
            swatch.setColor(transparent ? Color.LTGRAY : color);
            // Exact ARGB comparison, so duplicate palette entries of the selected colour are all
            // framed.
            if (color == selectedColor) {
                int frame = isDark(color) ? Color.WHITE : Color.BLACK;
                // The frame is one dp wider than the border width and at least 2 dp: borderWidth 2
                // gives 3 dp, borderWidth 0 or negative gives 2 dp.
                swatch.setStroke(dpToPx(Math.max(1, borderWidth) + 1), frame);
            } else {
                swatch.setStroke(dpToPx(1), Color.GRAY);
            }
            view.setBackground(swatch);
            view.setContentDescription("#" + Integer.toHexString(color));
            return view;
        }

        boolean isDark(int color) {
            // Weighted luminance in parts per thousand: pure blue gives 255*114/1000 = 29, below
            // 128, so it is dark and gets a white frame; yellow gives (255*299+255*587)/1000 = 225
            // and gets a black frame.
            int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            // A transparent colour is never dark, so its frame is black.
            return Color.alpha(color) != 0 && luminance < 128;
        }
    }
}
