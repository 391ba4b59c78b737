/*
 * Draws a button with an optional subtitle, centred horizontally 6 dp above the bottom edge, over
 * the normal button text. When inflated from XML, the subtitle text, size in dp and color resource
 * come from the key_button styleable attributes, with defaults of 24 dp and md_red_500. Setters
 * can also supply them, as FragmentDialogKeyboard's adapter does. cmd and type are carried for
 * click listeners to read.
 */
package com.melritia.libuic8.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.melritia.libuic8.R;

public class KeyButton extends AppCompatButton {

    /**
     * This constructor skips init, so subtitleSize and subtitleColor stay null until set.
     */
    public KeyButton(@NonNull Context context) {
        super(context);
    }

    public KeyButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KeyButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    //attrs
    String subtitle;
    /**
     * Subtitle text size in dp, converted to pixels at draw time.
     */
    Float subtitleSize;
    /**
     * Holds a color resource id, not a color value; onDraw resolves it on each draw.
     */
    Integer subtitleColor;
    //
    Integer cmd;
    MyKey.TYPE type;

    void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.key_button);
        subtitle = a.getString(R.styleable.key_button_subtitle);

        subtitleSize = a.getFloat(R.styleable.key_button_subtitle_size, 24);
        subtitleColor = a.getResourceId(R.styleable.key_button_subtitle_color, R.color.md_red_500);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (subtitle != null) {
            Typeface t = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);

            Paint paint = new Paint();
            paint.setTypeface(t);
            paint.setTextAlign(Paint.Align.CENTER);
            int color = getContext().getResources().getColor(this.subtitleColor, null);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(convertDpToPixel(subtitleSize, getContext()));
            int x = this.getWidth() / 2;
            // Baseline sits 6 dp above the bottom: height 150 px at 480 dpi gives 150 - 18 = 132.
            int y = (int) (this.getHeight() - convertDpToPixel(6, getContext()));

            canvas.drawText(subtitle, x, y, paint);

        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels are dp times densityDpi / 160, e.g. 24 dp at 480 dpi gives 72 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Float getSubtitleSize() {
        return subtitleSize;
    }

    public void setSubtitleSize(Float subtitleSize) {
        this.subtitleSize = subtitleSize;
    }

    public Integer getSubtitleColor() {
        return subtitleColor;
    }

    public void setSubtitleColor(Integer subtitleColor) {
        this.subtitleColor = subtitleColor;
    }

    public Integer getCmd() {
        return cmd;
    }

    public void setCmd(Integer cmd) {
        this.cmd = cmd;
    }

    public MyKey.TYPE getType() {
        return type;
    }

    public void setType(MyKey.TYPE type) {
        this.type = type;
    }
}
