package com.melritia.libuic8.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch-zoom and pan through the image matrix. setZoom sets the base scale of the
 * drawable (relative to its intrinsic size) and centres it; pinching zooms between that scale and
 * MAX_ZOOM times it. Inside a ViewPager, a zoomed image pans first and pages only at its edges.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;

    /**
     * Scale given by setZoom, also the smallest pinch scale. Zero until setZoom or the first
     * gesture.
     */
    private float baseZoom;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float scale = getCurrentScale();
                // The factor is limited so the scale stays within [base, base * MAX_ZOOM].
                float factor = detector.getScaleFactor();
                factor = Math.max(baseZoom / scale, Math.min(factor, baseZoom * MAX_ZOOM / scale));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    /**
     * Scales the image to zoom times its intrinsic size, centred in the view.
     */
    public void setZoom(float zoom) {
        baseZoom = zoom;
        resetMatrix();
    }

    private void resetMatrix() {
        final Drawable drawable = getDrawable();
        if (drawable == null || baseZoom <= 0) {
            return;
        }
        matrix.setScale(baseZoom, baseZoom);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * baseZoom) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * baseZoom) / 2f);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // setZoom may run before layout; centre again once the size is known.
        resetMatrix();
    }

    private float getCurrentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Centres the image along an axis where it is smaller than the view, and otherwise keeps its
     * edges from leaving a gap.
     */
    private void fixTranslation() {
        final Drawable drawable = getDrawable();
        matrix.getValues(values);
        final float dx = fixDelta(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        final float dy = fixDelta(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float fixDelta(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - trans;
        }
        return Math.min(0, Math.max(viewSize - contentSize, trans)) - trans;
    }

    /**
     * Lets a parent ViewPager page only when the image cannot pan further in that direction.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null || getScaleType() != ScaleType.MATRIX) {
            return false;
        }
        matrix.getValues(values);
        final float trans = values[Matrix.MTRANS_X];
        final float contentWidth = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        if (direction < 0) {
            return trans < -1;
        }
        return trans + contentWidth > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Before the first setZoom the image is placed by its scale type; gestures continue from
        // that placement, which then serves as the base scale.
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            baseZoom = getCurrentScale();
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch is ours, not the pager's.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Pan continues from the finger that stays down.
                final int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fixTranslation();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;

            default:
                break;
        }
        return true;
    }
}
