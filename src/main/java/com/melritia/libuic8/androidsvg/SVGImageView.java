/*
 * Shows an SVG as an image: setSVG renders it to a Picture, switches the view to a software layer
 * when the platform offers setLayerType, and displays it through a PictureDrawable. XML inflation
 * can preload a resource named by the svg attribute. setLayerType is looked up reflectively once
 * per construction into a static field that setSoftwareLayerType then reads. The view also carries
 * an SvgObject and a StickerItem for callers, and getScaleMatrix builds a matrix that cancels the
 * canvas scale.
 */
package com.melritia.libuic8.androidsvg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.melritia.libuic8.R;

import java.lang.reflect.Method;

/**
 * Simple subclass of an ImageView for easy rendering of
 * SVG images based on Pictures.
 */
public class SVGImageView extends AppCompatImageView
{
    private static Method setLayerTypeMethod;

    {
        // Runs on every construction; if the lookup fails the static field stays null and
        // setSoftwareLayerType returns early.
        try {
            setLayerTypeMethod = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
        } catch (NoSuchMethodException e) {
            // setLayerType is not available; setSoftwareLayerType() then does nothing
        }
    }

    private RectF resizedRectDelete;
    private RectF resizedRectRotate;
    private Bitmap rotateBit;
    private StickerItem stickerItem;

    public SVG.SvgObject getSvgObject() {
        return svgObject;
    }

    public void setSvgObject(SVG.SvgObject svgObject) {
        this.svgObject = svgObject;
    }

    SVG.SvgObject svgObject;

    /** Constructor */
    public SVGImageView(Context context)
    {
        super(context);
    }

    /** Constructor */
    public SVGImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        init(attrs, 0);
    }

    /** Constructor */
    public SVGImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        // Skips attribute reading in layout editor previews.
        if (this.isInEditMode())
        {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SVGImageView, defStyle, 0);
        try
        {
            int resourceId = a.getResourceId(R.styleable.SVGImageView_svg, -1);
            // A value of -1 means the svg attribute is absent, so the view keeps whatever image it
            // has; the finally block still recycles the TypedArray on this early return.
            if (resourceId == -1)
            {
                return;
            }

            setImageResource(resourceId);
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * Sets the SVG
     * @param svg
     */
    public void setSVG(SVG svg)
    {
        /** Implementation based on software layering */
        if (svg == null) {
            // A null SVG leaves the current drawable unchanged.
            Log.e("SVGImageView", "Null value passed to setSVG() !!!!!!!!!!!!!!!!!!!");
            return;
        }
        // The layer is switched before the drawable is set, so the picture is drawn on a software
        // canvas rather than a hardware-accelerated one.
        setSoftwareLayerType();
        setImageDrawable(new PictureDrawable(svg.renderToPicture()));
    }

    /**
     * Switches this view to a software layer, if setLayerType is available.
     */
    public void setSoftwareLayerType()
    {
        if (setLayerTypeMethod == null)
        {
            return;
        }

        try
        {
            // The constant is read by reflection; because it is a static field, the throwaway View
            // passed to getInt is ignored.
            int LAYER_TYPE_SOFTWARE = View.class.getField("LAYER_TYPE_SOFTWARE").getInt(new View(getContext()));
            setLayerTypeMethod.invoke(this, LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception e)
        {
            // Any reflection or invocation failure is only logged, and the layer type stays as it
            // was.
            Log.w("SVGImageView", "Unexpected failure calling setLayerType", e);
        }
    }

    Matrix getScaleMatrix(Bitmap bitmap, Canvas canvas) {
        float length = Math.min(bitmap.getHeight(), bitmap.getWidth());
        Matrix matrix = canvas.getMatrix();
        // Mapping the bitmap's shorter side through the canvas matrix shows how much the canvas
        // enlarges it; for a 100x200 bitmap on a canvas scaled by 2, mapRadius(100) is 200, so
        // scale is 0.5 and cancels the enlargement.
        float scale = length / matrix.mapRadius(length);
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scale, scale);
        return scaleMatrix;
    }

    public StickerItem getStickerItem() {
        return stickerItem;
    }

    public void setStickerItem(StickerItem stickerItem) {
        this.stickerItem = stickerItem;
    }
}
