/*
 * Draws a parsed SVG tree onto an Android Canvas by walking it recursively from the root and
 * passing an inherited RendererState down each level. Each level's state comes from derive(),
 * which overlays the element's own non-null style properties on a clone of the parent's style and
 * multiplies opacity. Shapes, text spans and bitmaps are each drawn between canvas.save() and
 * canvas.restore(), with the object's own matrix concatenated, so nothing leaks between siblings.
 * The mode field and each object's edit flags decide which objects are drawn, which lets the same
 * tree be painted as a whole, as a background, or as an editing overlay.
 */
package com.melritia.libuic8.androidsvg;

/*
 * Stand-in renderer. It is not the AndroidSVG renderer: it draws the shapes of the tree (paths,
 * rectangles, ellipses, text lines, bitmaps) with their fill and stroke colours, line width, dashes
 * and opacity, using the canvas matrix SVG.updateMatrices computed for each object. Markers,
 * gradients, masks and clip paths other than an image's crop rectangle are not drawn.
 */

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class SVGAndroidRenderer {
    /** Draw everything. */
    static final int RENDER_ALL = 0;
    /** Draw what is not being edited. */
    static final int RENDER_BASE = 1;
    /** Draw only what is being edited. */
    static final int RENDER_EDITABLE = 2;

    /**
     * Used only by drawImage, for an image whose bitmap is still null.
     */
    private static final int PLACEHOLDER_FILL = 0xffe0e0e0;
    private static final int PLACEHOLDER_STROKE = 0xff9e9e9e;

    private final Canvas canvas;
    private final SVG document;
    /**
     * One of the RENDER_* constants; with any other value isDrawn never returns true and nothing
     * is drawn.
     */
    private final int mode;

    /**
     * What is inherited while walking down the tree.
     */
    public static class RendererState {
        /**
         * At the root this is the default style; each derive() replaces it with a modified clone,
         * so a child's changes never reach its parent's state.
         */
        public SVG.Style style;
        public Paint fillPaint;
        public Paint strokePaint;
        public boolean hasFill;
        public boolean hasStroke;
        public SVG.Box viewPort;
        public SVG.Box viewBox;
        public boolean spacePreserve;

        /**
         * Every state builds fresh fill and stroke paints; drawing code copies them again before
         * setting a colour, so the base paints keep only their style and anti-aliasing flag.
         */
        public RendererState() {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            style = SVG.Style.getDefaultStyle();
        }

        /**
         * The state of a child element: the inheritable properties it specifies replace the
         * parent's.
         */
        RendererState derive(SVG.SvgObject object) {
            // Viewport, viewBox and xml:space are carried over unchanged unless the element
            // overrides them.
            RendererState state = new RendererState();
            state.style = (SVG.Style) style.clone();
            state.viewPort = viewPort;
            state.viewBox = viewBox;
            state.spacePreserve = spacePreserve;
            if (object instanceof SVG.SvgElementBase) {
                SVG.SvgElementBase element = (SVG.SvgElementBase) object;
                // A null spacePreserve means the element sets no xml:space and the parent's value
                // stands.
                if (element.spacePreserve != null) {
                    state.spacePreserve = element.spacePreserve;
                }
                // When own is null the clone keeps every parent value, opacity included; when it
                // is set, opacity becomes parent × own, e.g. 0.5 × 0.4 = 0.2, or stays 0.5 when
                // own sets none.
                SVG.Style own = element.baseStyle;
                if (own != null) {
                    SVG.Style s = state.style;
                    // A child's non-null property wins, otherwise the parent's is kept: a parent
                    // with a stroke and a child that sets only fill gives the child both.
                    s.fill = own.fill != null ? own.fill : s.fill;
                    s.stroke = own.stroke != null ? own.stroke : s.stroke;
                    s.strokeOpacity = own.strokeOpacity != null ? own.strokeOpacity : s.strokeOpacity;
                    s.strokeWidth = own.strokeWidth != null ? own.strokeWidth : s.strokeWidth;
                    s.strokeLineJoin = own.strokeLineJoin != null ? own.strokeLineJoin : s.strokeLineJoin;
                    s.strokeDashArray = own.strokeDashArray != null ? own.strokeDashArray : s.strokeDashArray;
                    s.fontFamily = own.fontFamily != null ? own.fontFamily : s.fontFamily;
                    s.fontSize = own.fontSize != null ? own.fontSize : s.fontSize;
                    s.fontWeight = own.fontWeight != null ? own.fontWeight : s.fontWeight;
                    s.fontStyle = own.fontStyle != null ? own.fontStyle : s.fontStyle;
                    s.textDecoration = own.textDecoration != null ? own.textDecoration : s.textDecoration;
                    s.textAnchor = own.textAnchor != null ? own.textAnchor : s.textAnchor;
                    // opacity is not inherited; it is multiplied down the tree
                    s.opacity = style.opacity * (own.opacity != null ? own.opacity : 1f);
                }
            }
            return state;
        }
    }

    SVGAndroidRenderer(Canvas canvas, SVG document, int mode) {
        this.canvas = canvas;
        this.document = document;
        this.mode = mode;
    }

    /**
     * The viewport is always the default picture size, not the root's width and height; the
     * document's RectF view box is converted to the Box form (left, top, width, height).
     */
    void renderDocument() {
        RendererState state = new RendererState();
        state.viewPort = new SVG.Box(0, 0, SVG.DEFAULT_PICTURE_WIDTH, SVG.DEFAULT_PICTURE_HEIGHT);
        RectF viewBox = document.getDocumentViewBox();
        state.viewBox = new SVG.Box(viewBox.left, viewBox.top, viewBox.width(), viewBox.height());
        // The root starts as not being edited; edit status is picked up from the objects on the
        // way down.
        render(document.getRootElement(), state, false);
    }

    private void render(SVG.SvgObject object, RendererState parentState, boolean editing) {
        // These subtrees are skipped whole, children included; they are only reached through
        // references.
        if (object instanceof SVG.Defs || object instanceof SVG.ClipPath || object instanceof SVG.Marker) {
            return;
        }
        // The state is derived before the type checks, so text and images receive their own style
        // and opacity.
        RendererState state = parentState.derive(object);
        // An object counts as edited when an ancestor is, when it is itself marked, or when its
        // linked sibling (shape and label, or a pair of paths) is marked, so both halves of a pair
        // move between layers together.
        boolean edit = editing || object.isEdit || (object.siblingObject != null && object.siblingObject.isEdit);
        if (object instanceof SVG.Text) {
            if (isDrawn(edit)) {
                drawText((SVG.Text) object, state);
            }
            return;
        }
        if (object instanceof SVG.Image) {
            if (isDrawn(edit)) {
                drawImage((SVG.Image) object, state);
            }
            return;
        }
        // The edit flag is handed down, so one edited group puts its whole subtree into the
        // editable layer.
        if (object instanceof SVG.SvgConditionalContainer) {
            for (SVG.SvgObject child : ((SVG.SvgConditionalContainer) object).children) {
                render(child, state, edit);
            }
            return;
        }
        // Any other object type is neither drawn nor descended into.
        if (object instanceof SVG.GraphicsElement && isDrawn(edit)) {
            drawShape((SVG.GraphicsElement) object, state);
        }
    }

    /**
     * RENDER_ALL draws everything; RENDER_BASE draws only non-edited objects; RENDER_EDITABLE
     * draws only edited ones.
     */
    private boolean isDrawn(boolean edit) {
        return mode == RENDER_ALL || (mode == RENDER_BASE && !edit) || (mode == RENDER_EDITABLE && edit);
    }

    private void drawShape(SVG.GraphicsElement element, RendererState state) {
        // Returning before save() leaves the canvas stack balanced when there is nothing to draw.
        android.graphics.Path path = element.getPath();
        if (path == null) return;
        SVG.Style own = element.baseStyle;
        canvas.save();
        // Containers never touch the canvas matrix, so element.matrix must hold the element's full
        // transform; restore() removes it before the next sibling.
        canvas.concat(element.matrix);
        // A shape without fill or stroke of its own has none: the builder writes fill="none".
        if (own != null && own.fill instanceof SVG.Colour) {
            Paint fill = new Paint(state.fillPaint);
            fill.setColor(colour((SVG.Colour) own.fill, state.style.opacity));
            canvas.drawPath(path, fill);
        }
        if (own != null && own.stroke instanceof SVG.Colour) {
            canvas.drawPath(path, strokePaint(state, (SVG.Colour) own.stroke));
        }
        canvas.restore();
    }

    private Paint strokePaint(RendererState state, SVG.Colour stroke) {
        SVG.Style style = state.style;
        Paint paint = new Paint(state.strokePaint);
        // Stroke opacity is combined with the inherited opacity, e.g. 0.5 × 0.6 = 0.3; an unset
        // stroke-opacity counts as 1.
        float opacity = style.opacity * (style.strokeOpacity != null ? style.strokeOpacity : 1f);
        paint.setColor(colour(stroke, opacity));
        paint.setStrokeWidth(style.strokeWidth != null ? style.strokeWidth.floatValue() : 1f);
        // Miter or an unset join keeps the Paint's default join.
        if (style.strokeLineJoin == SVG.Style.LineJoin.Round) {
            paint.setStrokeJoin(Paint.Join.ROUND);
        } else if (style.strokeLineJoin == SVG.Style.LineJoin.Bevel) {
            paint.setStrokeJoin(Paint.Join.BEVEL);
        }
        if (style.strokeDashArray != null && style.strokeDashArray.length > 0) {
            // For example [5] becomes {5, 5} and [3, 6, 2] becomes {3, 6, 2, 3, 6, 2}.
            int n = style.strokeDashArray.length;
            // an odd list is repeated to make it even, as SVG says
            float[] intervals = new float[n % 2 == 0 ? n : n * 2];
            float sum = 0;
            for (int i = 0; i < intervals.length; i++) {
                intervals[i] = style.strokeDashArray[i % n].floatValue();
                sum += intervals[i];
            }
            // A list whose entries add up to zero leaves the line solid.
            if (sum > 0) {
                paint.setPathEffect(new DashPathEffect(intervals, 0));
            }
        }
        return paint;
    }

    private static int colour(SVG.Colour colour, float opacity) {
        // Opacity is clamped to 0..1 before scaling: 0.5 gives alpha round(127.5) = 128, and 1.3
        // gives 255.
        int alpha = Math.round(255 * Math.max(0f, Math.min(1f, opacity)));
        // Any alpha bits already in the colour are dropped, so the computed opacity fully decides
        // the alpha.
        return (colour.colour & 0xffffff) | (alpha << 24);
    }

    /**
     * One save/concat covers the whole text element; its spans are drawn in the text's coordinate
     * space.
     */
    private void drawText(SVG.Text text, RendererState textState) {
        canvas.save();
        canvas.concat(text.matrix);
        for (SVG.SvgObject child : text.children) {
            // Only span children are drawn; anything else under a text element is ignored.
            if (!(child instanceof SVG.TSpan)) continue;
            SVG.TSpan tspan = (SVG.TSpan) child;
            // The span's own style overrides the text element's, e.g. a bold span inside plain
            // text.
            RendererState state = textState.derive(tspan);
            SVG.Style style = state.style;
            Paint paint = new Paint(state.fillPaint);
            // text without a fill of its own is drawn black
            SVG.Colour fill = style.fill instanceof SVG.Colour ? (SVG.Colour) style.fill : SVG.Colour.BLACK;
            paint.setColor(colour(fill, style.opacity));
            // Unset font sizes fall back to 12.
            paint.setTextSize(style.fontSize != null ? style.fontSize.floatValue() : 12f);
            // Only the first listed family is tried; null asks Typeface.create for the default
            // family.
            String family = style.fontFamily != null && !style.fontFamily.isEmpty() ? style.fontFamily.get(0) : null;
            paint.setTypeface(Typeface.create(family, SVG.typefaceStyle(style)));
            paint.setUnderlineText(style.textDecoration == SVG.Style.TextDecoration.Underline);
            paint.setStrikeThruText(style.textDecoration == SVG.Style.TextDecoration.LineThrough);
            // Start, or no anchor, keeps the left alignment of the fresh Paint copy.
            if (style.textAnchor == SVG.Style.TextAnchor.Middle) {
                paint.setTextAlign(Paint.Align.CENTER);
            } else if (style.textAnchor == SVG.Style.TextAnchor.End) {
                paint.setTextAlign(Paint.Align.RIGHT);
            }
            // Only the first x and y are used, so the whole span is drawn from a single point;
            // missing lists put it at 0.
            float x = tspan.x != null && !tspan.x.isEmpty() ? tspan.x.get(0).floatValue() : 0f;
            float y = tspan.y != null && !tspan.y.isEmpty() ? tspan.y.get(0).floatValue() : 0f;
            canvas.drawText(tspan.getText(), x, y, paint);
        }
        canvas.restore();
    }

    private void drawImage(SVG.Image image, RendererState state) {
        // Both the bitmap and the placeholder frame are fitted to this rectangle in the image's
        // own coordinates.
        RectF rect = image.getIntristicRect();
        canvas.save();
        canvas.concat(image.matrix);
        // The clip is set inside save(), so restore() removes it together with the matrix.
        if (image.isClipped && image.getClippedRect() != null) {
            canvas.clipRect(image.getClippedRect());
        }
        if (image.bitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Only the inherited opacity sets the bitmap's alpha, e.g. 0.5 gives 128.
            paint.setAlpha(Math.round(255 * state.style.opacity));
            // A null source rectangle takes the whole bitmap and scales it into rect.
            canvas.drawBitmap(image.bitmap, null, rect, paint);
        } else {
            // not loaded (yet): a grey frame where the image goes
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(PLACEHOLDER_FILL);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(PLACEHOLDER_STROKE);
            canvas.drawRect(rect, paint);
            // Two diagonals crossing the frame mark the empty image.
            canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, paint);
            canvas.drawLine(rect.left, rect.bottom, rect.right, rect.top, paint);
        }
        canvas.restore();
    }
}
