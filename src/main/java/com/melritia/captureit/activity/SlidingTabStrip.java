/*
 * Draws the tab bar behind a row of tab title views: on each draw every child gets the
 * tab_rectangle background, the selected child gets tab_rectangle_selected, and a white bar is
 * painted along the bottom edge under the selected child. onViewPagerPageChanged moves the
 * selection only once a page scroll has settled (offset 0), telling the application the old and
 * new tab index before triggering a redraw. getSelectedTab exposes the current index.
 */
package com.melritia.captureit.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.melritia.captureit.R;
import com.melritia.libuic8.App;

/**
 * Sliding tab indicator show for the fragment texts
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * Zero dips, so mBottomBorderThickness is 0 px whatever the density.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    private final String TAG = "SlidingTabStrip";
    /**
     * Alpha 0x26 is 38 of 255, applied to the theme foreground color.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;

    /**
     * Converted to pixels by density, e.g. 3 dips at density 2.0 gives a 6 px bar.
     */
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = Color.WHITE;

    private final int mBottomBorderThickness;
    private final Paint mBottomBorderPaint;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;

    private final int mDefaultBottomBorderColor;

    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw by default; without this call no tab backgrounds or indicator
        // would be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Resolving with resolveRefs true makes outValue.data hold the final color when the
        // attribute points to a color.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        mDefaultBottomBorderColor = setColorAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        mBottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS
                * density);
        mBottomBorderPaint = new Paint();
        mBottomBorderPaint.setColor(mDefaultBottomBorderColor);

        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS
                * density);
        mSelectedIndicatorPaint = new Paint();
    }



    void onViewPagerPageChanged(int position, float positionOffset) {
        Log.d(TAG, "Current position:"+position+" positionOffset:"+positionOffset);
        // Intermediate scroll frames report a nonzero offset and are only logged; the old index is
        // passed to the application before mSelectedPosition is overwritten.
        if (positionOffset == 0) {
            App.getApplication().onTabChanged(mSelectedPosition, position);
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // Each draw first resets every tab to the plain background, so only the current selection
        // keeps the selected look.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setBackgroundResource(R.drawable.tab_rectangle);

        }

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // mSelectedPosition must be below the child count, otherwise getChildAt returns null
            // and the next line throws.
            View selectedTitle = getChildAt(mSelectedPosition);
            selectedTitle.setBackgroundResource(R.drawable.tab_rectangle_selected);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = DEFAULT_SELECTED_INDICATOR_COLOR;

            // Slides the bar between tabs by the selection offset. Example: left 0, next tab left
            // 200, offset 0.25 gives 0.25*200 + 0.75*0 = 50.
            if (mSelectionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() +
                        (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() +
                        (1.0f - mSelectionOffset) * right);
            }

            mSelectedIndicatorPaint.setColor(color);

            // The bar covers the bottom mSelectedIndicatorThickness pixels of the strip.
            canvas.drawRect(left, height - mSelectedIndicatorThickness, right,
                    height, mSelectedIndicatorPaint);
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        // Keeps the red, green and blue channels and replaces only alpha; 0x26 is positive as a
        // byte, so it widens to int unchanged.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     * 0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is a weighted average truncated to int, e.g. red 255 and 0 at ratio 0.5
        // give 127; the result is fully opaque because Color.rgb sets alpha to 255.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public int getSelectedTab() {
        return mSelectedPosition;
    }
}
