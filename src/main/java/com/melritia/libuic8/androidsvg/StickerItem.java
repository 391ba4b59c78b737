/*
 * Wraps one SVG object so it can be selected, hit-tested and drawn with an editing frame. init
 * takes the object's bitmap rectangle or path bounds into dstRect and helpBox, and its matrix, or
 * an identity matrix when it is grouped and group editing is off. The hit tests map a screen touch
 * through the inverse of that matrix, then compare it with the box or its corners. draw paints a
 * dashed box and corner icons in object space, scaled so the icons keep a steady on-screen size.
 * rectHandle and half are set only by draw, so knob hit tests depend on draw having run;
 * selectedTool decides which corners draw shows and which findClosestKnob considers.
 */
package com.melritia.libuic8.androidsvg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;

public class StickerItem {

	public static final String TAG = "StickerItem";

	/**
	 * Stroke width in screen pixels; draw multiplies it by requiredScale so the dashed line keeps
	 * this width after the matrix is applied.
	 */
	public static final int BORDER_WIDTH = 4;

	public enum IMAGE_TOOL {
		IMAGE_TOOL_CROP
	}

	public enum TOOL {
		TOOL_ROTATE,
		TOOL_SCALE,
		TOOL_MOVE,
		TOOL_ANCHOR_DELETE,
		TOOL_ANCHOR_MOVE,
		TOOL_GROUP
	}

	/**
	 * Set by init; draw paints nothing while this is false.
	 */
	boolean isDrawHelpTool = false;
	public Bitmap bitmap;
	private Path objPath;
	public RectF dstRect;
	private Paint dstPaint = new Paint();
	public Paint helpBoxPaint = new Paint();
	private Paint greenPaint = new Paint();
	private Paint selectPaint = new Paint();
	RectF helpBox;
	private RectF rectHandle;
	private Bitmap bmpHandle;
	private SVG.SvgObject svgObject;
	public Matrix matrix;
	private VectorDrawableCompat rotateBit;
	private VectorDrawableCompat scaleBit;
	private VectorDrawableCompat rotateCenter;
	/**
	 * Only draw synchronizes on this; the hit tests and setters read and write fields without it.
	 */
	private final Object lock = new Object();
	private int controlDim;
    boolean isModeSelected;
    TOOL selectedTool;
    KNOB selectedKnob;
    public RectF rotateRect;
    boolean isClipped;
    /**
     * Static, so it holds the last helpBox drawn by any instance, not just this one.
     */
    public static RectF lastDrawBox;
    /**
     * Half the handle size in object units, the hit tolerance used by getKnobSelected; stays 0
     * until draw runs with isModeSelected false.
     */
    private int half;
	boolean isGroupEdit;

	public enum KNOB {
		KNOB_LEFT_TOP,
		KNOB_RIGHT_TOP,
		KNOB_RIGHT_BOTTOM,
		KNOB_LEFT_BOTTOM
	}

	public StickerItem(Context context) {
        helpBoxPaint.setColor(Color.BLACK);
        helpBoxPaint.setStyle(Paint.Style.STROKE);
        helpBoxPaint.setAntiAlias(true);
        helpBoxPaint.setStrokeWidth(BORDER_WIDTH);
        helpBoxPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));


		dstPaint = new Paint();
		dstPaint.setColor(Color.RED);
		dstPaint.setAlpha(120);

		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		greenPaint.setAlpha(120);

        // The three vector icons come from the application resources, while bmpHandle uses the
        // given context and is decoded only to measure controlDim.
        rotateBit = VectorDrawableCompat.create(App.getApplication().getResources(), R.drawable.ic_rotate_left_black_24dp_vector, null);
        rotateCenter = VectorDrawableCompat.create(App.getApplication().getResources(), R.drawable.ic_filter_tilt_shift_black_24dp_vector, null);
        scaleBit = VectorDrawableCompat.create(App.getApplication().getResources(), R.drawable.ic_aspect_ratio_black_24dp_vector, null);
        bmpHandle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rotate_left_black_48dp);
        controlDim = bmpHandle.getHeight();
		Log.d(TAG, "------Handle dimension:" + controlDim);
	}

	/**
	 * Returns this for chaining, or null when the object has neither a bitmap nor a path, so
	 * callers must check the result.
	 */
	public StickerItem init(SVG.SvgObject obj, View container, boolean isModeSelected) {

		bitmap = obj.getBitmap();
		objPath = obj.getPath();

		if (bitmap != null) {
			// bitmap exists
		} else {
			// no bitmap, so construct the help box around the path
			dstRect = new RectF();
			if (objPath == null) {
				Log.e(TAG, "!!!!!!objPath is null!!!!!!!!" + obj.getClass().getName());
				return null;
			}
			objPath.computeBounds(dstRect, false);
		}

		if (bitmap != null) {
			int mBitmapWidth = bitmap.getWidth();
			int mBitmapHeight = bitmap.getHeight();
		} else {
			int mBitmapWidth = (int) dstRect.width();
			int mBitmapHeight = (int) dstRect.height();
		}

		this.svgObject = obj;

		Matrix m;
		// With an identity matrix the inverse mapping is a no-op, so touches on a grouped object
		// are compared with its box as-is.
		if (obj.isInGroup() && !SVGBuilder.isEditGroup) {
			m = new Matrix();
		} else {
			// A copy, so changing this item's matrix leaves obj.matrix untouched.
			m = new Matrix(obj.matrix);
		}

		// Bitmap objects use the clipped rectangle when clipped and otherwise the intrinsic one;
		// path objects use the path's bounds.
		if (bitmap != null)
			dstRect = obj.isClipped ? obj.getClippedRect() : obj.getIntristicRect();
		else {
			// no bitmap, so construct the help box around the path
			dstRect = new RectF();
			if (objPath == null) {
				Log.e(TAG, "!!!!!!objPath is null!!!!!!!!" + obj.getClass().getName());
				return null;
			}
			objPath.computeBounds(dstRect, false);
		}
		this.isModeSelected = isModeSelected;
		isClipped = obj.isClipped;
		isDrawHelpTool = true;
		matrix = m;

		// helpBox is a separate copy of dstRect.
		helpBox = new RectF(dstRect);
		return this;
	}

	/**
	 * Edges count as inside. Example: matrix scaling by 2, touch (100, 40) maps to (50, 20), which
	 * lies within a box of 0..60 by 0..30, so the result is true.
	 */
	public boolean isInBounds(float x, float y) {

		float points[] = getInvertedPoints(x, y);

		if (helpBox == null) {
			return false;
		}
		return points[0] >= helpBox.left && points[0] <= helpBox.right &&
				points[1] >= helpBox.top && points[1] <= helpBox.bottom;
	}

	/**
	 * Checks only the bottom-right corner, within half of rectHandle's size each way; rectHandle
	 * is created in draw, so draw must have run first.
	 */
	public boolean isKnobInBounds(float x, float y) {

		if (dstRect == null) {
			return false;
		}
		float points[] = getInvertedPoints(x, y);

		return points[0] >= dstRect.right - rectHandle.width() / 2.0 && points[0] <= dstRect.right + rectHandle.width() / 2.0 &&
				points[1] >= dstRect.bottom - rectHandle.height() / 2.0 && points[1] <= dstRect.bottom + rectHandle.height() / 2.0;
	}

	/**
	 * Corners are tried as right-top, left-bottom, left-top, right-bottom, and the first match
	 * wins where squares overlap on a small box. Example: half 30, right 200, top 50: point (220,
	 * 40) returns KNOB_RIGHT_TOP. The first two are skipped when scalingNotAllowed is set.
	 */
	public KNOB getKnobSelected(float x, float y) {

		if (dstRect == null || rectHandle == null || svgObject == null) {
			return null;
		}

		float points[] = getInvertedPoints(x, y);

		RectF rectF = new RectF(dstRect);

		if (!svgObject.scalingNotAllowed && points[0] >= rectF.right - half && points[0] <= rectF.right + half &&
				points[1] >= rectF.top - half && points[1] <= rectF.top + half) {
			Log.d(TAG, "Click in knob " + KNOB.KNOB_RIGHT_TOP.name());

			return KNOB.KNOB_RIGHT_TOP;
		}

		if (!svgObject.scalingNotAllowed && points[0] >= rectF.left - half && points[0] <= rectF.left + half &&
				points[1] >= rectF.bottom - half && points[1] <= rectF.bottom + half) {
			Log.d(TAG, "Click in knob " + KNOB.KNOB_LEFT_BOTTOM.name());

			return KNOB.KNOB_LEFT_BOTTOM;
		}

		if (points[0] >= rectF.left - half && points[0] <= rectF.left + half &&
				points[1] >= rectF.top - half && points[1] <= rectF.top + half) {
			Log.d(TAG, "Click in knob " + KNOB.KNOB_LEFT_TOP.name());

			return KNOB.KNOB_LEFT_TOP;
		}

		if (points[0] >= rectF.right - half && points[0] <= rectF.right + half &&
				points[1] >= rectF.bottom - half && points[1] <= rectF.bottom + half) {
			Log.d(TAG, "Click in knob " + KNOB.KNOB_RIGHT_BOTTOM.name());

			return KNOB.KNOB_RIGHT_BOTTOM;
		}
		return null;
	}

	/**
	 * Picks the corner nearest the mapped touch by straight-line distance. With scalingNotAllowed,
	 * both right corners get Double.MAX_VALUE so they are never chosen.
	 */
	public KNOB findClosestKnob(float x, float y) {

		if (dstRect == null) {
			return null;
		}

		float points[] = getInvertedPoints(x, y);

		float x0 = points[0];
		float y0 = points[1];

		double leftTopDis = Math.sqrt((x0 - dstRect.left) * (x0 - dstRect.left) +
				(y0 - dstRect.top) * (y0 - dstRect.top));
		double rightTopDis = Math.sqrt((x0 - dstRect.right) * (x0 - dstRect.right) +
				(y0 - dstRect.top) * (y0 - dstRect.top));
		if (svgObject.scalingNotAllowed) {
			rightTopDis = Double.MAX_VALUE;
		}
		double leftBtmDis = Math.sqrt((x0 - dstRect.left) * (x0 - dstRect.left) +
				(y0 - dstRect.bottom) * (y0 - dstRect.bottom));
		double rightBtmDis = Math.sqrt((x0 - dstRect.right) * (x0 - dstRect.right) +
				(y0 - dstRect.bottom) * (y0 - dstRect.bottom));
		if (svgObject.scalingNotAllowed) {
			rightBtmDis = Double.MAX_VALUE;
		}

		double[] distance;
		KNOB[] distRef;

		// The scale tool limits the choice to the corners where draw shows scale icons (left-top,
		// right-bottom), and the rotate tool to the rotate corners (right-top, left-bottom).
		if (selectedTool == null) {
			distRef = new KNOB[]{KNOB.KNOB_LEFT_TOP, KNOB.KNOB_RIGHT_TOP, KNOB.KNOB_LEFT_BOTTOM, KNOB.KNOB_RIGHT_BOTTOM};
			distance = new double[]{leftTopDis, rightTopDis, leftBtmDis, rightBtmDis};
		}
		else if (selectedTool == TOOL.TOOL_SCALE) {
			distRef = new KNOB[]{KNOB.KNOB_LEFT_TOP, KNOB.KNOB_RIGHT_BOTTOM};
			distance = new double[]{leftTopDis, rightBtmDis};
		}
		else if (selectedTool == TOOL.TOOL_ROTATE) {
			distRef = new KNOB[]{KNOB.KNOB_RIGHT_TOP, KNOB.KNOB_LEFT_BOTTOM};
			distance = new double[]{rightTopDis, leftBtmDis};
		}
		else {
			distRef = new KNOB[]{KNOB.KNOB_LEFT_TOP, KNOB.KNOB_RIGHT_TOP, KNOB.KNOB_LEFT_BOTTOM, KNOB.KNOB_RIGHT_BOTTOM};
			distance = new double[]{leftTopDis, rightTopDis, leftBtmDis, rightBtmDis};
		}

		double minDistance = Double.MAX_VALUE;
		int index = -1;
		// Strict less-than keeps the earlier corner on a tie.
		for (int i = 0; i < distance.length; i++) {
			if (distance[i] < minDistance) {
				minDistance = distance[i];
				index = i;
			}
		}
		Log.d(TAG, " Selected knob " + distRef[index].name());
		return distRef[index];
	}

	/**
	 * If the matrix cannot be inverted, Matrix.invert leaves inverse as the identity, so the point
	 * comes back unchanged.
	 */
	public float[] getInvertedPoints(float x, float y) {
		if (matrix == null) {
			return new float[]{x, y};
		}
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] points = new float[]{x, y};
		inverse.mapPoints(points);
		return points;
	}

	public void draw(Canvas canvas) {

		synchronized (lock)

		{
			// Nothing is drawn while the object is being edited or before init has set helpBox.
			if (svgObject == null || svgObject.isEdit || helpBox == null) {
				return;
			}

			if (dstRect == null) {
				return;
			}

			if (isDrawHelpTool) {

				// keep the handles at a constant on-screen size regardless of the object's scale
				float dim = controlDim;
				// mapRadius gives the on-screen size of dim, so requiredScale turns screen pixels
				// into object units. Example: controlDim 144 with scale 2 gives 288, requiredScale
				// 0.5 and dimension (int)(144 × 0.5 × 1.2) = 86, about 172 pixels on screen.
				float scale = matrix.mapRadius(dim) == 0 ? Float.MIN_VALUE : matrix.mapRadius(dim);
				float requiredScale = dim / scale;
				// A zero radius makes requiredScale infinite; clamping keeps dim × requiredScale
				// within int range for the cast below.
				if (Float.isInfinite(requiredScale)
						|| requiredScale > Integer.MAX_VALUE / dim) {
					requiredScale = (Integer.MAX_VALUE / dim - 1);
				}
				final Integer dimension = (int) (dim * requiredScale * 1.2);
				Log.d(TAG, "=============== ratio:" + requiredScale + " dim:" + dimension);

				canvas.save();
				// Everything from here until restore is drawn in object coordinates.
				canvas.setMatrix(matrix);
				Paint paint = new Paint(helpBoxPaint);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(requiredScale * BORDER_WIDTH);
				canvas.drawRect(helpBox, paint);
				final Matrix m = new Matrix();
				m.postScale(requiredScale, requiredScale);
				lastDrawBox = new RectF(helpBox);
				try {
					// Recreated on every draw at controlDim square; isKnobInBounds reads its size.
					rectHandle = new RectF(0, 0, controlDim, controlDim);

					// In selected mode only the dashed box is drawn, and half keeps its previous
					// value.
					if (!isModeSelected) {
						half = dimension / 2;
						// Each position is a corner minus half, so the icon is centred on the
						// corner: x0/y0 left-top, x2/y2 right-top, x3/y3 left-bottom, x1/y1
						// right-bottom.
						final float x0 = dstRect.left - half;
						final float y0 = dstRect.top - half;
						final float x2 = dstRect.right - half;
						final float y2 = dstRect.top - half;
						final float x3 = dstRect.left - half;
						final float y3 = dstRect.bottom - half;
						final float x1 = dstRect.right - half;
						final float y1 = dstRect.bottom - half;

						float [] center = new float [] {helpBox.centerX(), helpBox.centerY()};

						boolean isClipEditing = svgObject.isClipEditting();

						if (selectedTool == null || selectedTool == TOOL.TOOL_SCALE) {
							scaleBit.setBounds((int) x0, (int) y0, (int) x0 + dimension, (int) y0 + dimension);
							scaleBit.draw(canvas);

						}
						// Rotate icons go on the right-top and left-bottom corners and are hidden
						// during clip editing.
						if (!isClipEditing && (selectedTool == null || selectedTool == TOOL.TOOL_ROTATE)) {
							rotateBit.setBounds((int) x2, (int) y2, (int) x2 + dimension, (int) y2 + dimension);
							rotateBit.draw(canvas);
						}
						if (selectedTool == null || selectedTool == TOOL.TOOL_SCALE) {
							scaleBit.setBounds((int) x1, (int) y1, (int) x1 + dimension, (int) y1 + dimension);
							scaleBit.draw(canvas);
						}
						if (!isClipEditing && (selectedTool == null || selectedTool == TOOL.TOOL_ROTATE)) {
							rotateBit.setBounds((int) x3, (int) y3, (int) x3 + dimension, (int) y3 + dimension);
							rotateBit.draw(canvas);
						}

						// The centre marker spans 2/5 of dimension, centred on helpBox.
						final int rotCenterDimension = dimension/5;
						rotateCenter.setBounds((int) (center[0] - rotCenterDimension), (int) (center[1] - rotCenterDimension), (int) (center[0] + rotCenterDimension), (int) (center[1] + rotCenterDimension));
						rotateCenter.draw(canvas);
					}

					Runtime.getRuntime().gc();
				} catch (Throwable e) {
					Log.e(TAG, "FAiled to draw selection.", e);
					Log.d(TAG, "===============Ex ratio:" + requiredScale);
				}
				Log.d(TAG, "========== Finished Selection =========");
				ActivityUtils.printMemStatMb();

				// Pairs with save above, undoing setMatrix for later drawing on this canvas.
				canvas.restore();
			}
		}
	}

	public StickerItem.TOOL getSelectedTool() {
		return selectedTool;
	}

	/**
	 * Changes which icons draw shows and which corners findClosestKnob chooses from.
	 */
	public void setSelectedTool(StickerItem.TOOL selectedTool) {
		this.selectedTool = selectedTool;
	}

	public boolean isModeSelected() {
		return isModeSelected;
	}

	/**
	 * While true, draw shows only the box and no handles.
	 */
	public void setModeSelected(boolean modeSelected) {
		isModeSelected = modeSelected;
	}

	public SVG.SvgObject getSvgObject() {
		return svgObject;
	}

	public StickerItem.KNOB getSelectedKnob() {
		return selectedKnob;
	}

	public void setSelectedKnob(StickerItem.KNOB selectedKnob) {
		this.selectedKnob = selectedKnob;
	}

	public void onUp(float x, float y, float[] transformedPoint, SVG.EDIT_STATUS EDITTING) {

	}
}
