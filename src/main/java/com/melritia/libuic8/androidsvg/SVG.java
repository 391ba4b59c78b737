/*
 * Keeps an editable SVG element tree and turns touch gestures in picture pixels into changes of
 * its geometry, transforms and styles. The parser hands the root over through setRootElement;
 * before every drawing render calls updateMatrices, which walks the tree from the viewBox matrix
 * and stores each object's canvas matrix and each group's prev matrix, and the edit methods invert
 * these matrices to bring touch points and drag vectors into the object's own user space. Path
 * geometry lives in PathDefinition records and changes by being played through mapping recorders
 * into a new record. Menu actions reach baseStyle of the target element through the editor's
 * palette and size indexes, and text in a shape is rebuilt as one tspan per line inside the
 * shape's text box.
 */
package com.melritia.libuic8.androidsvg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.melritia.libuic8.activity.SvgEditorActivity;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Editable SVG document: the element tree SVGParser builds and SVGBuilder edits and writes back.
 * <p>
 * Every object keeps its canvas matrix (matrix: its own user space to picture pixels), refreshed
 * after parsing and before each drawing. Shapes carry their geometry themselves and sit in their
 * own group under the top group; that group holds only a rotation. Images and grouping groups are
 * chains of three groups (translation, then scale, then rotation), and a grouping group has a
 * fourth one that moves its members so that the chain works about the group's centre.
 * <p>
 * The document also keeps the editor's state: the clicked object, the selection sticker, the edit
 * status and the text view used to break text into lines.
 */
public class SVG {
    private static final String TAG = "SVG";

    /** Size in pixels of the pictures drawn from documents; the editor sets it to fit the screen. */
    public static int DEFAULT_PICTURE_WIDTH = 600;
    public static int DEFAULT_PICTURE_HEIGHT = 600;
    /** Space in user units between the border of a shape and the text laid out inside it. */
    public static float PADDING = 5f;

    /**
     * Converts in, cm, mm, pt and pc lengths to user units; renderDPI starts at this value.
     */
    static final float DEFAULT_DPI = 96f;
    /** Touch tolerance in picture pixels around thin objects such as lines. */
    static final float TOUCH_TOLERANCE_PX = 12f;
    /** Distance between two text lines as a multiple of the font size. */
    static final float LINE_HEIGHT = 1.2f;
    /** Tolerance of the point reduction applied to a freehand curve, in user units. */
    static final float CURVE_TOLERANCE = 1.5f;

    /**
     * Which gesture the editor is applying to the clicked object.
     */
    public enum EDIT_STATUS { STATUS_IDLE, STATUS_MOVE, STATUS_ROTATE, STATUS_SCALE, STATUS_CREATE }

    /**
     * Set by the parser; rendering, matrix updates and id lookup all return early or fall back to
     * defaults while it is null.
     */
    private Svg rootElement;
    public Defs defs;
    public StickerItem currentItem;
    private SvgObject clicked;
    private EDIT_STATUS editStatus = EDIT_STATUS.STATUS_IDLE;
    private SvgEditorActivity svgEditor;
    private TextView textView;
    /**
     * Only used to convert the root's width and height when the root has no viewBox.
     */
    private float renderDPI = DEFAULT_DPI;

    /**
     * Package-private, so documents are created by code in this package such as the parser.
     */
    SVG() {}

    /**
     * Parses the text with the given parser; the parser's object number and listener apply.
     */
    public static SVG getFromString(SVGParser parser, String svg) throws SVGParseException {
        return parser.parse(svg);
    }

    public Svg getRoot() {
        return rootElement;
    }

    public Svg getRootElement() {
        return rootElement;
    }

    void setRootElement(Svg root) {
        this.rootElement = root;
    }

    public float getRenderDPI() {
        return renderDPI;
    }

    public SvgObject getClicked() {
        return clicked;
    }

    public void setClicked(SvgObject clicked) {
        this.clicked = clicked;
    }

    public StickerItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(StickerItem currentItem) {
        this.currentItem = currentItem;
    }

    public EDIT_STATUS getEditStatus() {
        return editStatus;
    }

    public void setEditStatus(EDIT_STATUS editStatus) {
        this.editStatus = editStatus;
    }

    public void setSvgEditor(SvgEditorActivity svgEditor) {
        this.svgEditor = svgEditor;
    }

    public ISvgEditor getSvgEditor() {
        return svgEditor;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /**
     * Finds an element by id in the element tree, defs included.
     */
    public SvgObject getElementById(String id) {
        // A null id or an empty document gives null without searching.
        if (rootElement == null || id == null) return null;
        return SVGBuilder.findObjectById(id, rootElement);
    }

    /**
     * The viewBox of the root element, or its width and height when it has none, or the default
     * picture size.
     */
    public RectF getDocumentViewBox() {
        // The viewBox wins over width and height. Example: viewBox "10 20 100 50" gives the
        // rectangle 10,20 to 110,70.
        if (rootElement != null && rootElement.viewBox != null) {
            Box box = rootElement.viewBox;
            return new RectF(box.minX, box.minY, box.minX + box.width, box.minY + box.height);
        }
        if (rootElement != null && rootElement.width != null && rootElement.height != null) {
            // Width and height are converted at renderDPI; for example a width of 1in becomes 96
            // at the default dpi.
            return new RectF(0, 0, rootElement.width.floatValue(renderDPI), rootElement.height.floatValue(renderDPI));
        }
        // Neither viewBox nor size: the document fills the picture one user unit per pixel.
        return new RectF(0, 0, DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT);
    }

    /**
     * The whole document and the selection sticker, DEFAULT_PICTURE_WIDTH by
     * DEFAULT_PICTURE_HEIGHT pixels.
     */
    public Picture renderToPicture() {
        Picture picture = new Picture();
        // The picture always has the fixed picture size; the viewBox matrix fits the document into
        // it.
        Canvas canvas = picture.beginRecording(DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT);
        render(canvas, SVGAndroidRenderer.RENDER_ALL);
        // The sticker is drawn after the document so that it lies on top of every object.
        if (currentItem != null) {
            currentItem.draw(canvas);
        }
        picture.endRecording();
        return picture;
    }

    /**
     * Everything but the objects being edited, to be layered under getEditableDrawable.
     */
    public Drawable getBaseDrawable() {
        // Each call records a new picture rather than reusing an earlier one.
        return new PictureDrawable(renderToPicture(SVGAndroidRenderer.RENDER_BASE));
    }

    /**
     * Only the objects being edited (isEdit, their text and their members).
     */
    public PictureDrawable getEditableDrawable() {
        return new PictureDrawable(renderToPicture(SVGAndroidRenderer.RENDER_EDITABLE));
    }

    private Picture renderToPicture(int mode) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT);
        render(canvas, mode);
        picture.endRecording();
        return picture;
    }

    private void render(Canvas canvas, int mode) {
        if (rootElement == null) return;
        // Matrices are refreshed first so that edits made since the last drawing are reflected in
        // every canvas matrix.
        updateMatrices();
        new SVGAndroidRenderer(canvas, this, mode).renderDocument();
    }

    /**
     * Maps the document viewBox onto the picture, as preserveAspectRatio of the root asks.
     */
    Matrix getViewBoxMatrix() {
        // A root without preserveAspectRatio is treated as "xMidYMid meet".
        PreserveAspectRatio par = rootElement != null && rootElement.preserveAspectRatio != null ? rootElement.preserveAspectRatio : PreserveAspectRatio.LETTERBOX;
        return calculateViewBoxTransform(new RectF(0, 0, DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT), getDocumentViewBox(), par);
    }

    static Matrix calculateViewBoxTransform(RectF viewPort, RectF viewBox, PreserveAspectRatio par) {
        Matrix m = new Matrix();
        // A zero or negative viewBox size gives the identity matrix instead of dividing by zero.
        if (viewBox.width() <= 0 || viewBox.height() <= 0) return m;
        float sx = viewPort.width() / viewBox.width();
        float sy = viewPort.height() / viewBox.height();
        // With alignment none each axis gets its own scale: a 600 by 600 viewport and a 300 by 150
        // viewBox give sx 2 and sy 4, stretching the content.
        if (par.getAlignment() == null || par.getAlignment() == PreserveAspectRatio.Alignment.none) {
            m.preTranslate(viewPort.left, viewPort.top);
            m.preScale(sx, sy);
            m.preTranslate(-viewBox.left, -viewBox.top);
            return m;
        }
        // meet takes the smaller scale so everything is visible, slice the larger so the viewport
        // is covered: in the example above meet gives 2 and slice gives 4.
        float s = par.getScale() == PreserveAspectRatio.Scale.slice ? Math.max(sx, sy) : Math.min(sx, sy);
        // The viewport size in viewBox units; with s 2 the 600 px viewport holds 300 by 300 units.
        float imageW = viewPort.width() / s;
        float imageH = viewPort.height() / s;
        float tx = -viewBox.left;
        float ty = -viewBox.top;
        // The enum name is split into its x and y parts: "xMidYMax" starts with xMid and ends with
        // YMax, so x is centred and y is pushed to the end.
        String name = par.getAlignment().name();
        if (name.startsWith("xMid")) {
            tx -= (viewBox.width() - imageW) / 2;
        } else if (name.startsWith("xMax")) {
            tx -= viewBox.width() - imageW;
        }
        if (name.endsWith("YMid")) {
            // In the meet example the viewBox is 150 units high but 300 fit, so ty grows by 75 and
            // the content is centred vertically, 150 px down.
            ty -= (viewBox.height() - imageH) / 2;
        } else if (name.endsWith("YMax")) {
            ty -= viewBox.height() - imageH;
        }
        // The pre operations run on points in reverse order: a point is shifted by tx, ty first,
        // then scaled, then moved to the viewport origin.
        m.preTranslate(viewPort.left, viewPort.top);
        m.preScale(s, s);
        m.preTranslate(tx, ty);
        return m;
    }

    /**
     * Recomputes the canvas matrix of every object, and the prev matrix of every group, from the
     * viewBox and the transforms.
     */
    void updateMatrices() {
        if (rootElement == null) return;
        // The root's children start from the viewBox matrix, so every canvas matrix ends in
        // picture pixels.
        updateMatrices(rootElement, getViewBoxMatrix());
    }

    static void updateMatrices(SvgObject object, Matrix parentMatrix) {
        // A copy is made so that the parent's matrix, shared by its other children, is not
        // changed.
        Matrix m = new Matrix(parentMatrix);
        if (object instanceof Group) {
            Group group = (Group) object;
            // prev keeps the parent's canvas matrix without the group's own transform; shift
            // inverts it to turn a picture-pixel drag into the parent's user space.
            group.prev = new Matrix(parentMatrix);
            if (group.transform != null) {
                // preConcat applies the group's transform to points before the parent's matrix:
                // child space, then parent space, then picture.
                m.preConcat(group.transform);
            }
        } else if (object instanceof Image && ((Image) object).transform != null) {
            // An image's own transform is placed into its canvas matrix the same way as a group's.
            m.preConcat(((Image) object).transform);
        }
        object.matrix = m;
        // Every container recurses, images and texts included, so their children get matrices too.
        if (object instanceof SvgConditionalContainer) {
            for (SvgObject child : ((SvgConditionalContainer) object).children) {
                updateMatrices(child, m);
            }
        }
    }

    /**
     * Lays out the current text of the object's sibling text inside rect.
     */
    public static void scaleSiblingText(SvgObject object, RectF rect, float padding) {
        // Objects without a sibling text are left alone.
        if (object != null && object.siblingObject instanceof Text) {
            scaleSiblingText(object, rect, padding, ((Text) object.siblingObject).getText());
        }
    }

    /**
     * Puts text into the object's sibling text, laid out inside rect less padding. The document's
     * text view, when set, is given the same text, width and font size in pixels; once it has
     * broken the text into lines, scaleText takes those lines over.
     */
    public static void scaleSiblingText(SvgObject object, RectF rect, float padding, String text) {
        if (object == null || !(object.siblingObject instanceof Text)) return;
        Text textObject = (Text) object.siblingObject;
        if (text == null) {
            text = "";
        }
        // The same text keeps its current line breaks and is only placed again; a new text becomes
        // one long line until scaleText takes over the text view's line breaks.
        if (text.equals(textObject.getText())) {
            textObject.relayout();
        } else {
            List<String> lines = new ArrayList<>(1);
            lines.add(text);
            textObject.setLines(lines);
        }
        // Without a text view or a box the text stays as set above.
        TextView textView = object.document != null ? object.document.textView : null;
        if (textView == null || rect == null) return;
        // Picture pixels per user unit, so the text view gets the box and font size in pixels: a
        // scale of 2 and a box 110 wide with padding 5 give (110 - 10) * 2 = 200 px.
        float scale = object.matrix != null ? object.matrix.mapRadius(1f) : 1f;
        Style.TextAnchor anchor = textObject.getAnchor();
        int gravity = anchor == Style.TextAnchor.Start ? Gravity.START : (anchor == Style.TextAnchor.End ? Gravity.END : Gravity.CENTER_HORIZONTAL);
        // At least 1 unit even when the box is smaller than twice the padding.
        float width = Math.max(1f, rect.width() - 2 * padding) * scale;
        float height = Math.max(1f, rect.height() - 2 * padding) * scale;
        SVGBuilder.setupTextView(textView, text, gravity | Gravity.TOP, width, height, 100, textObject.getFontSize() * scale);
    }

    /**
     * Copies a path definition, or maps it through recorder on the way when recorder is one of
     * the transforming definitions (shift, scale, mirror).
     */
    static PathDefinition copyPath(PathDefinition source, PathDefinition recorder) {
        // The source is played into recorder, then recorder's record is played into a fresh
        // definition; anything recorder already held comes first in the copy, so callers pass a
        // new recorder.
        source.enumeratePath(recorder);
        PathDefinition copy = new PathDefinition();
        recorder.enumeratePath(copy);
        return copy;
    }

    // ======================================================================================
    // Objects
    // ======================================================================================

    /**
     * Any node of the tree.
     */
    public static abstract class SvgObject {
        /**
         * Filled in by addChild when the object has none.
         */
        public SVG document;
        public SvgContainer parent;
        /** The shape a text belongs to and back, or the two strokes of a line. */
        public SvgObject siblingObject;
        /** Canvas matrix: user space of this object to picture pixels. */
        public Matrix matrix = new Matrix();
        /** Being dragged or typed into; drawn in the editable layer. */
        public boolean isEdit;
        public boolean isSelected;
        public boolean isClipped;
        public boolean scalingNotAllowed;
        public boolean isUngroupped;
        public boolean isNotSelectable;
        public Object userObject;
        /**
         * Stays -1 until the parser calls numberSet.
         */
        int number = -1;

        /** The number the parser gives in document order; it finds an object again after a new parse. */
        public void numberSet(int number) {
            this.number = number;
        }

        public int numberGet() {
            return number;
        }

        /** Bounds in the object's own user space, or null for objects without geometry. */
        public RectF getIntristicRect() {
            return null;
        }

        /** Outline in the object's own user space. */
        public android.graphics.Path getPath() {
            return SVGBuilder.getRectPath(getIntristicRect());
        }

        public Bitmap getBitmap() {
            return null;
        }

        public RectF getClippedRect() {
            return null;
        }

        /** Centre of rotation in the object's own user space. */
        public float[] getRotationCenter() {
            RectF rect = getIntristicRect();
            // Objects without bounds rotate about their origin.
            if (rect == null) return new float[]{0, 0};
            return new float[]{rect.centerX(), rect.centerY()};
        }

        /**
         * coords are picture pixels.
         */
        public boolean isWithinBounds(float[] coords) {
            RectF rect = getIntristicRect();
            if (rect == null || matrix == null) return false;
            // The touch is brought into the object's own user space, so a rotated or scaled object
            // is tested against its unrotated bounds.
            float[] point = toLocal(coords[0], coords[1]);
            return rect.contains(point[0], point[1]);
        }

        float[] toLocal(float x, float y) {
            float[] point = {x, y};
            Matrix inverse = new Matrix();
            // When the matrix cannot be inverted, such as at zero scale, the point is returned
            // unchanged.
            if (matrix != null && matrix.invert(inverse)) {
                inverse.mapPoints(point);
            }
            return point;
        }

        float[] toLocalVector(float dx, float dy) {
            float[] vector = {dx, dy};
            Matrix inverse = new Matrix();
            if (matrix != null && matrix.invert(inverse)) {
                // mapVectors ignores translation, so a drag stays a distance and is not moved like
                // a point.
                inverse.mapVectors(vector);
            }
            return vector;
        }

        /** Picture pixels per user unit. */
        float localScale() {
            // mapRadius gives the average scale of a unit circle; a matrix scaling by 3 gives 3.
            float scale = matrix != null ? matrix.mapRadius(1f) : 1f;
            // A zero scale becomes 1 so that callers can divide by the result.
            return scale > 0 ? scale : 1f;
        }

        // ----------------------------------------------------------- tree

        /**
         * The outermost grouping group (group flag set) holding this object, this one included.
         */
        public Group getGroupingGroup() {
            // The walk goes on to the top, keeping the last match, so nested grouping groups give
            // the outermost one.
            Group found = null;
            SvgObject object = this;
            while (object != null) {
                if (object instanceof Group && ((Group) object).group) {
                    found = (Group) object;
                }
                // parent is typed as the SvgContainer interface, so the walk stops at a container
                // that is not an SvgObject.
                object = object.parent instanceof SvgObject ? (SvgObject) object.parent : null;
            }
            return found;
        }

        public boolean isInGroup() {
            return getGroupingGroup() != null;
        }

        /** The group the object is drawn in. */
        public Group getMainParentGroup() {
            return parent instanceof Group ? (Group) parent : null;
        }

        /** The group whose transform holds the object's rotation. */
        public Group getRotateGroup() {
            return getMainParentGroup();
        }

        /** The group whose transform holds the object's scale; shapes scale their geometry instead. */
        public Group getScaleGroup() {
            return null;
        }

        /**
         * What the user handles as one object: the outermost group holding this object below the
         * top group, or below the member group of a grouping group; a grouping group is its own
         * unit.
         */
        SvgObject getUnit() {
            SvgObject unit = this;
            // Climbing stops at a grouping group, which is its own unit, or when the parent is not
            // a Group.
            while (!(unit instanceof Group && ((Group) unit).group) && unit.parent instanceof Group) {
                Group parentGroup = (Group) unit.parent;
                // The group directly under a non-group parent is the top group, so its child is
                // the unit. Example: a shape in its own group under the top group climbs once, to
                // that group, and stops.
                if (!(parentGroup.parent instanceof Group)) break;
                int level = parentGroup.getLevel();
                // Levels 0 to 3 are the chain of a grouping group, so a shape group inside the
                // member group (level 4) is a unit, and a member is not lifted to the whole
                // grouping group.
                if (level >= 0 && level <= 3) break;
                unit = parentGroup;
            }
            return unit;
        }

        /** Deletes the object as the user sees it: its unit with everything in it. */
        public void remove() {
            getUnit().removeObject();
        }

        /** Takes this node out of its parent. */
        public void removeObject() {
            // Removal compares by identity and drops every occurrence; the object's own parent
            // field is left as it was.
            if (parent instanceof SvgConditionalContainer) {
                Iterator<SvgObject> iter = ((SvgConditionalContainer) parent).children.iterator();
                while (iter.hasNext()) {
                    if (iter.next() == this) {
                        iter.remove();
                    }
                }
            }
        }

        /** True for the rectangle that edits the crop of an image. */
        public boolean isClipEditting() {
            return false;
        }

        // ----------------------------------------------------------- editing

        /**
         * Moves by dx, dy picture pixels. This default moves the object's unit group.
         */
        public void shift(float dx, float dy) {
            // Units that are not groups do not move with this default.
            SvgObject unit = getUnit();
            if (!(unit instanceof Group)) return;
            Group group = (Group) unit;
            float[] vector = {dx, dy};
            Matrix inverse = new Matrix();
            // The inverse of prev turns the picture vector into the unit's parent space: under a
            // parent scale of 2, a 10 px drag becomes 5 units.
            if (group.prev != null && group.prev.invert(inverse)) {
                inverse.mapVectors(vector);
            }
            if (group.transform == null) {
                group.transform = new Matrix();
            }
            // postTranslate adds the move after the existing transform, so it acts in parent space
            // whatever scale or rotation the group holds.
            group.transform.postTranslate(vector[0], vector[1]);
        }

        /** Rotates by the angle the touch moved through around the rotation centre. */
        public void rotate(float fromX, float fromY, float toX, float toY) {
            SVGBuilder.rotate(this, fromX, fromY, toX, toY);
        }

        public void rotate(double angle, float[] center) {
            SVGBuilder.rotate(this, angle, center);
        }

        /** Scales by dragging the knob from one picture point to another. */
        public void scale(float fromX, float fromY, float toX, float toY, StickerItem.KNOB knob) {
            SVGBuilder.scaleProportionally(this, fromX, fromY, toX, toY, knob);
        }

        /** Mirrors the object: isVertical about a vertical axis (left to right), else top to bottom. */
        public void flip(boolean isVertical) {}

        /** While an object is being drawn, the touch moved to x, y (picture) by dx, dy. */
        public void createObject(float x, float y, float dx, float dy) {}

        public void addMovingPoint(float x, float y) {}

        /** Selects the anchor under the touch, for anchor tools. */
        public void reSelectInternal(float x, float y) {}

        /** Deletes the anchor under the touch. */
        public void deleteSelectedInternal(float x, float y) {}

        /** The touch ended; form is what was being drawn, if anything. */
        public void onEditFinished(SvgEditorActivity.CREATE_FORM form) {}

        /**
         * Takes the line breaks of textView over into the sibling text, when the view holds that
         * text (scaleSiblingText put it there).
         */
        public void scaleText(TextView textView) {
            // Nothing happens without a sibling text or a view.
            if (!(siblingObject instanceof Text) || textView == null) return;
            Text text = (Text) siblingObject;
            String full = textView.getText() != null ? textView.getText().toString() : "";
            // Compared with whitespace collapsed, as the view may hold a single long line while
            // getText joins lines with spaces; "a  b " and "a b" match, other text leaves the
            // lines as they are.
            if (!full.replaceAll("\\s+", " ").trim().equals(text.getText().replaceAll("\\s+", " ").trim())) return;
            List<String> lines = new ArrayList<>();
            Layout layout = textView.getLayout();
            if (layout == null) {
                lines.add(full);
            } else {
                for (int i = 0; i < layout.getLineCount(); i++) {
                    // Line offsets are clamped so substring stays inside the text.
                    int start = Math.min(layout.getLineStart(i), full.length());
                    int end = Math.min(layout.getLineEnd(i), full.length());
                    String line = full.substring(start, end).trim();
                    // Blank lines are dropped except a first one, so the list is never empty:
                    // lines "Hello ", "" and "world" give "Hello" and "world".
                    if (!line.isEmpty() || lines.isEmpty()) {
                        lines.add(line);
                    }
                }
            }
            text.setLines(lines);
        }

        /** The box text is laid out in when this object has a sibling text. */
        RectF textBox() {
            // Rect uses its bounds; Ellipse overrides this with the rectangle inside it.
            return getIntristicRect();
        }

        float textPadding() {
            return PADDING;
        }

        /** Maps the geometry through an affine of scale and translation only. */
        void applyTransform(Matrix affine) {}

        // ----------------------------------------------------------- style

        ISvgEditor editor() {
            // Null when the object has no document or the document no editor; every menu handler
            // then does nothing.
            return document != null ? document.getSvgEditor() : null;
        }

        /** The text whose style the text menus change: this one or the sibling. */
        Text textTarget() {
            if (this instanceof Text) return (Text) this;
            return siblingObject instanceof Text ? (Text) siblingObject : null;
        }

        public void onChangeMarker() {}

        public void onChangeLineWidth() {}

        public void onChangeDash() {}

        public void onChangeColorLineIndex() {}

        public void onChangeColorFillIndex() {}

        public void onChangeFontSize() {
            Text text = textTarget();
            ISvgEditor editor = editor();
            if (text == null || editor == null) return;
            // editStyle creates baseStyle when missing, so the change is always stored.
            Style style = text.editStyle();
            // The editor's current index must lie within FONT_SIZES.
            style.fontSize = new Length(SVGBuilder.FONT_SIZES[editor.getCurrTextSizeIndex()]);
            // The flag records that the property is set; the value alone does not.
            style.specifiedFlags |= Style.SPECIFIED_FONT_SIZE;
            // Placing the lines again applies the new line height.
            text.relayout();
        }

        public void onChangeTextAlign() {
            Text text = textTarget();
            ISvgEditor editor = editor();
            if (text == null || editor == null) return;
            Style style = text.editStyle();
            // The menu entry is parsed the same way as an attribute value.
            style.textAnchor = SVGParser.parseTextAnchor(SVGBuilder.TEXT_ALIGN[editor.getCurrTextAlignIndex()]);
            style.specifiedFlags |= Style.SPECIFIED_TEXT_ANCHOR;
            text.relayout();
        }

        public void onChangeTextAppearance() {
            Text text = textTarget();
            ISvgEditor editor = editor();
            if (text == null || editor == null) return;
            boolean[] checked = editor.getAppearanceCheckedIndexes();
            Style style = text.editStyle();
            // Bold is written as weight 700 and normal as 400; getTextAppearance reads 700 or more
            // as bold.
            style.fontWeight = checked[SVGBuilder.MENU_APPEARANCE_FONT_WEIGHT] ? 700 : 400;
            style.fontStyle = checked[SVGBuilder.MENU_APPEARANCE_FONT_STYLE] ? Style.FontStyle.Italic : Style.FontStyle.Normal;
            style.textDecoration = checked[SVGBuilder.MENU_APPEARANCE_FONT_DECORATION] ? Style.TextDecoration.Underline : Style.TextDecoration.None;
            style.specifiedFlags |= Style.SPECIFIED_FONT_WEIGHT | Style.SPECIFIED_FONT_STYLE | Style.SPECIFIED_TEXT_DECORATION;
            text.relayout();
        }

        public void onChangeColorTextIndex() {
            Text text = textTarget();
            ISvgEditor editor = editor();
            if (text == null || editor == null) return;
            Style style = text.editStyle();
            // Only colour changes, so the lines are not placed again.
            style.fill = editorColour(editor, editor.getCurrColorTextIndex());
            style.specifiedFlags |= Style.SPECIFIED_FILL;
        }

        public Integer getFontSizeIndex() {
            Text text = textTarget();
            ISvgEditor editor = editor();
            if (text == null || editor == null || text.baseStyle == null || text.baseStyle.fontSize == null) {
                return null;
            }
            // The font size is rounded for the lookup: 13.6 looks up 14.
            return editor.getTextSizeIndex(Math.round(text.baseStyle.fontSize.floatValue()));
        }

        public Integer getTextAlignIndex() {
            Text text = textTarget();
            ISvgEditor editor = editor();
            if (text == null || editor == null || text.baseStyle == null || text.baseStyle.textAnchor == null) {
                return null;
            }
            // The enum name is lower-cased to match attribute spelling, such as "middle".
            return editor.getTextAlignIndex(text.baseStyle.textAnchor.name().toLowerCase());
        }

        /** {bold, italic, underline} of the text, or null when there is none. */
        public boolean[] getTextAppearance() {
            Text text = textTarget();
            if (text == null || text.baseStyle == null) return null;
            Style style = text.baseStyle;
            return new boolean[]{
                    style.fontWeight != null && style.fontWeight >= 700,
                    style.fontStyle == Style.FontStyle.Italic,
                    style.textDecoration == Style.TextDecoration.Underline};
        }

        public Integer getColorTextIndex() {
            Text text = textTarget();
            return text != null && text.baseStyle != null ? colourIndex(editor(), text.baseStyle.fill) : null;
        }

        /**
         * Objects without markers, strokes or fills report null; GraphicsElement and Path override
         * what applies to them.
         */
        public Integer getMarkerIndex() {
            return null;
        }

        public Integer getLineWidthIndex() {
            return null;
        }

        public Integer getDashStyleIndex() {
            return null;
        }

        public Integer getColorLineIndex() {
            return null;
        }

        public Integer getColorFillIndex() {
            return null;
        }
    }

    /**
     * The colour the editor's palette holds at index, or null for index 0 (no colour), a missing
     * entry or a transparent one.
     */
    static Colour editorColour(ISvgEditor editor, int index) {
        String colour = editor.getCentricColor(index);
        // The palette is read first, but index 0 or less always gives null, whatever the entry
        // holds.
        if (index <= 0 || colour == null || SVGBuilder.isTransparent(colour)) return null;
        try {
            int argb = Color.parseColor(colour);
            if (Color.alpha(argb) == 0) return null;
            // Only the RGB bits are kept, so a partly transparent palette entry is stored as an
            // opaque colour.
            return new Colour(argb & 0xffffff);
        } catch (IllegalArgumentException e) {
            // A palette entry Color cannot parse is logged and treated as no colour.
            Log.e(TAG, "Wrong palette colour:" + colour, e);
            return null;
        }
    }

    /** The palette index of a colour paint, or null. */
    static Integer colourIndex(ISvgEditor editor, SvgPaint paint) {
        if (editor == null || !(paint instanceof Colour)) return null;
        // The paint is written as "#rrggbb" and converted back to ARGB for the palette lookup.
        return editor.getColorIndex(SVGBuilder.getArgbColor(paint.toString()));
    }

    public interface SvgContainer {
        List<SvgObject> getChildren();

        void addChild(SvgObject child);
    }

    public static class SvgElementBase extends SvgObject {
        public String id;
        public Boolean spacePreserve;
        /** Declarations of the style attribute; the parser and the editor use baseStyle. */
        public Style style;
        /** Presentation attributes; what the editor changes and the builder writes. */
        public Style baseStyle;
        public List<String> classNames;
        /** Namespace declarations, keyed by their attribute name ("xmlns:xlink"). */
        public Map<String, String> mapNameSpace;

        Style editStyle() {
            if (baseStyle == null) {
                baseStyle = new Style();
            }
            return baseStyle;
        }

        @Override
        public String toString() {
            // Example: "Rect id=r1 #5".
            return getClass().getSimpleName() + (id != null ? " id=" + id : "") + " #" + number;
        }
    }

    public static class SvgElement extends SvgElementBase {
        public Box boundingBox;
    }

    public static class SvgConditionalElement extends SvgElement {}

    public static class SvgConditionalContainer extends SvgElement implements SvgContainer {
        public List<SvgObject> children = new ArrayList<>();

        @Override
        public List<SvgObject> getChildren() {
            return children;
        }

        /**
         * Appends child and makes this its parent; a child without a document takes this one's.
         */
        @Override
        public void addChild(SvgObject child) {
            children.add(child);
            // The child moves to this parent without being taken out of an earlier one.
            child.parent = this;
            if (document != null) {
                setDocument(child, document);
            }
        }

        static void setDocument(SvgObject object, SVG document) {
            // A document already set is kept; the recursion still reaches the children, so a whole
            // subtree gets one document.
            if (object.document == null) {
                object.document = document;
            }
            if (object instanceof SvgConditionalContainer) {
                for (SvgObject child : ((SvgConditionalContainer) object).children) {
                    setDocument(child, document);
                }
            }
        }
    }

    public static class SvgPreserveAspectRatioContainer extends SvgConditionalContainer {
        public PreserveAspectRatio preserveAspectRatio;
    }

    public static class SvgViewBoxContainer extends SvgPreserveAspectRatioContainer {
        public Box viewBox;
    }

    public static class Svg extends SvgViewBoxContainer {
        public Length x;
        public Length y;
        public Length width;
        public Length height;
    }

    // ======================================================================================
    // Groups
    // ======================================================================================

    public static class Group extends SvgConditionalContainer {
        /** Own transform, or null for none. */
        public Matrix transform;
        /** Canvas matrix of the parent, before transform. */
        public Matrix prev = new Matrix();
        /** Grouping group made by the user (written as group="true"). */
        public boolean group;
        /** Mirroring of a grouping group's member group: bit 0 left to right, bit 1 top to bottom. */
        public Integer flip;
        /** Centre of a flipped grouping group, in the parent's user space. */
        public Float locx;
        public Float locy;
        public Integer ori;
        /** Rotation centre given to setRotate. */
        public float cx;
        public float cy;

        /** The first child group. */
        public Group getChildGroup() {
            // Children are searched in order and anything that is not a Group is skipped.
            for (SvgObject child : children) {
                if (child instanceof Group) return (Group) child;
            }
            return null;
        }

        /**
         * Depth below the nearest grouping group, 0 for the grouping group itself; -1 outside one.
         * Levels 0 to 3 are the translation, scale, rotation and member groups of the grouping.
         */
        public int getLevel() {
            // Example: the member group of a grouping group has level 3 and a shape group inside
            // it level 4.
            int level = 0;
            SvgObject object = this;
            while (object instanceof Group) {
                // The nearest grouping group above counts, not the outermost.
                if (((Group) object).group) return level;
                // A non-group parent before any grouping group gives -1.
                if (!(object.parent instanceof Group)) break;
                object = (SvgObject) object.parent;
                level++;
            }
            return -1;
        }

        /** The four groups of a grouping group, or null when this is not one. */
        Group[] getChain() {
            // The chain needs three nested first-child groups; a missing link gives null.
            if (!group) return null;
            Group scale = getChildGroup();
            Group rotate = scale != null ? scale.getChildGroup() : null;
            Group members = rotate != null ? rotate.getChildGroup() : null;
            if (members == null) return null;
            return new Group[]{this, scale, rotate, members};
        }

        /**
         * Moves the unit of obj into this group, unless it is in it already or holds it.
         */
        public void moveObject(SvgObject obj) {
            SvgObject unit = obj.getUnit();
            // Nothing happens when the unit is this group or already one of its children.
            if (unit == this || unit.parent == this) return;
            if (unit instanceof Group && SVGBuilder.isInsideGroup((Group) unit, this)) return;
            // The unit leaves its old parent first so that it has just one.
            unit.removeObject();
            addChild(unit);
        }

        /**
         * Dissolves a grouping group: its members go back to where the group was, with the
         * group's translation, scale and rotation moved into them.
         */
        public void removeGrouping() {
            Group[] chain = getChain();
            if (!(parent instanceof SvgConditionalContainer)) return;
            // A flagged group without the full chain only loses the flag.
            if (chain == null) {
                group = false;
                return;
            }
            // preConcat in chain order builds translation times scale times rotation times member
            // transform. Example: translate 100,50, scale 2, rotate 90: the member point 1,0
            // rotates to 0,1, scales to 0,2 and lands at 100,52.
            Matrix total = new Matrix();
            for (Group level : chain) {
                if (level.transform != null) {
                    total.preConcat(level.transform);
                }
            }
            SvgConditionalContainer container = (SvgConditionalContainer) parent;
            // Taken before removal; members are inserted from that position in their own order.
            int index = container.children.indexOf(this);
            List<SvgObject> members = new ArrayList<>(chain[3].children);
            removeObject();
            for (SvgObject member : members) {
                bake(member, total);
                // Math.max puts members at the start when indexOf found nothing.
                container.children.add(Math.max(0, index++), member);
                // Set by hand because the list is changed directly rather than through addChild,
                // so the document is not propagated here.
                member.parent = container;
            }
        }

        /**
         * Puts total (grouping transform) in front of the member's own placement.
         */
        static void bake(SvgObject member, Matrix total) {
            // The uniform scale and the rotation SVGBuilder reads from total, used for the parts
            // that cannot go into point geometry.
            float k = SVGBuilder.getScale(total);
            float angle = SVGBuilder.getRotation(total);
            if (member instanceof Group) {
                Group unit = (Group) member;
                Group scale = unit.getChildGroup();
                Group rotate = scale != null ? scale.getChildGroup() : null;
                SvgObject first = SVGBuilder.getFirstChild(unit);
                // Image units and grouping groups keep their three-group form; each group takes
                // its own part of total.
                if (rotate != null && (unit.group || first instanceof Image)) {
                    // translation, scale and rotation groups: each takes its part
                    float[] t = SVGBuilder.getTranslate(unit.transform);
                    total.mapPoints(t);
                    unit.transform = new Matrix();
                    unit.transform.setTranslate(t[0], t[1]);
                    if (scale.transform == null) {
                        scale.transform = new Matrix();
                    }
                    scale.transform.postScale(k, k);
                    if (rotate.transform == null) {
                        rotate.transform = new Matrix();
                    }
                    rotate.transform.postRotate(angle);
                    return;
                }
                // shape group: geometry takes scale and translation, the group keeps the rotation
                Matrix placement = new Matrix(total);
                if (unit.transform != null) {
                    placement.preConcat(unit.transform);
                }
                // The angle now includes the unit's own rotation as well as the grouping's.
                angle = SVGBuilder.getRotation(placement);
                RectF firstRect = first != null ? first.getIntristicRect() : null;
                float[] center = firstRect != null ? new float[]{firstRect.centerX(), firstRect.centerY()} : new float[]{0, 0};
                // The first child's box centre mapped into the container's space is the new
                // rotation centre.
                placement.mapPoints(center);
                Matrix affine = new Matrix();
                // affine is placement with its rotation undone about that centre, so children only
                // get scale and translation; the group then rotates them back, giving placement
                // again for every point.
                affine.setRotate(-angle, center[0], center[1]);
                affine.preConcat(placement);
                for (SvgObject child : unit.children) {
                    child.applyTransform(affine);
                }
                unit.transform = new Matrix();
                unit.transform.setRotate(angle, center[0], center[1]);
                return;
            }
            // A member that is not a group takes total with its rotation about the mapped centre
            // undone.
            Matrix affine = new Matrix();
            RectF rect = member.getIntristicRect();
            float[] center = rect != null ? new float[]{rect.centerX(), rect.centerY()} : new float[]{0, 0};
            total.mapPoints(center);
            affine.setRotate(-angle, center[0], center[1]);
            affine.preConcat(total);
            member.applyTransform(affine);
        }

        /**
         * Bounds of the drawable content in picture pixels.
         */
        @Override
        public RectF getIntristicRect() {
            return SVGBuilder.getGroupBoundRect(this);
        }

        @Override
        public boolean isWithinBounds(float[] coords) {
            RectF rect = getIntristicRect();
            // Compared directly with the picture point, since the group's bounds are already in
            // picture pixels.
            return rect != null && rect.contains(coords[0], coords[1]);
        }

        @Override
        public float[] getRotationCenter() {
            // A grouping group turns about its chain's origin, where the member group puts the
            // group's centre.
            if (group) return new float[]{0, 0};
            return super.getRotationCenter();
        }

        @Override
        public Group getRotateGroup() {
            Group[] chain = getChain();
            // A grouping group rotates through its third chain group; other groups use their
            // parent.
            return chain != null ? chain[2] : super.getRotateGroup();
        }

        @Override
        public Group getScaleGroup() {
            Group[] chain = getChain();
            return chain != null ? chain[1] : null;
        }

        /**
         * A grouping group is mirrored by its member group, about the group's centre.
         */
        @Override
        public void flip(boolean isVertical) {
            Group[] chain = getChain();
            if (chain == null) return;
            Group members = chain[3];
            if (members.transform == null) {
                members.transform = new Matrix();
            }
            // Vertical axis mirrors x, otherwise y; postScale acts after the member transform,
            // about the member group's origin.
            members.transform.postScale(isVertical ? -1 : 1, isVertical ? 1 : -1);
            // XOR toggles the bit, so mirroring twice on the same axis clears it: 1 flipped left
            // to right again gives 0.
            members.flip = (members.flip == null ? 0 : members.flip) ^ (isVertical ? 1 : 2);
            // The centre is the chain's translation, which getTranslate reads from the outer
            // group's transform.
            float[] center = SVGBuilder.getTranslate(transform);
            members.locx = center[0];
            members.locy = center[1];
        }

        @Override
        void applyTransform(Matrix affine) {
            // The affine comes after the group's own transform, in the parent's space.
            if (transform == null) {
                transform = new Matrix();
            }
            transform.postConcat(affine);
        }
    }

    public static class Switch extends Group {}

    public static class Defs extends Group {}

    public static class Use extends Group {}

    public static class ClipPath extends Group {}

    /**
     * Outer group of an inserted image: its translation.
     */
    public static class GroupWebImageTranslate extends Group {
        public void setTranslate(float x, float y) {
            // Replaces any earlier transform rather than adding to it.
            transform = new Matrix();
            transform.setTranslate(x, y);
        }

        public void setScaleGroup(GroupWebImageScale scaleGroup) {
            addChild(scaleGroup);
        }
    }

    /**
     * Middle group of an inserted image: its scale.
     */
    public static class GroupWebImageScale extends Group {
        public void setScale(float scale) {
            // A uniform scale that replaces any earlier one.
            transform = new Matrix();
            transform.setScale(scale, scale);
        }

        public void setRotateGroup(GroupWebImageRotate rotateGroup) {
            addChild(rotateGroup);
        }
    }

    /**
     * Inner group of an inserted image: its rotation; the image is centred on its origin.
     */
    public static class GroupWebImageRotate extends Group {
        public void setRotate(int angle, float cx, float cy) {
            this.cx = cx;
            this.cy = cy;
            transform = new Matrix();
            // Degrees about the origin; cx and cy are stored but the matrix does not use them.
            transform.setRotate(angle);
        }
    }

    // ======================================================================================
    // Shapes
    // ======================================================================================

    public static class GraphicsElement extends SvgConditionalElement {
        /** The element whose style the menus change. */
        SvgElementBase styleTarget() {
            // Overridden by Path so that a touch helper passes style changes to its visible twin.
            return this;
        }

        Style targetStyle() {
            return styleTarget().editStyle();
        }

        @Override
        public void onChangeColorLineIndex() {
            ISvgEditor editor = editor();
            if (editor == null) return;
            Style style = targetStyle();
            // Index 0 or a transparent entry gives a null stroke, which means none.
            style.stroke = editorColour(editor, editor.getCurrColorLineIndex());
            style.specifiedFlags |= Style.SPECIFIED_STROKE;
        }

        @Override
        public void onChangeColorFillIndex() {
            ISvgEditor editor = editor();
            if (editor == null) return;
            Style style = targetStyle();
            style.fill = editorColour(editor, editor.getCurrColorFillIndex());
            style.specifiedFlags |= Style.SPECIFIED_FILL;
        }

        @Override
        public void onChangeLineWidth() {
            ISvgEditor editor = editor();
            if (editor == null) return;
            Style style = targetStyle();
            // The editor's current index must lie within STROKE_WIDTH.
            style.strokeWidth = new Length(SVGBuilder.STROKE_WIDTH[editor.getCurrLineWidthIndex()]);
            style.specifiedFlags |= Style.SPECIFIED_STROKE_WIDTH;
        }

        @Override
        public void onChangeDash() {
            ISvgEditor editor = editor();
            if (editor == null) return;
            Style style = targetStyle();
            String dash = SVGBuilder.STROKE_DASH_ARRAY[editor.getCurrDashArrayIndex()];
            // The "0" entry means a solid line and clears the dash array.
            style.strokeDashArray = "0".equals(dash) ? null : SVGParser.parseStrokeDashArray(dash);
            style.specifiedFlags |= Style.SPECIFIED_STROKE_DASHARRAY;
        }

        @Override
        public Integer getColorLineIndex() {
            Style style = styleTarget().baseStyle;
            return style != null ? colourIndex(editor(), style.stroke) : null;
        }

        @Override
        public Integer getColorFillIndex() {
            Style style = styleTarget().baseStyle;
            return style != null ? colourIndex(editor(), style.fill) : null;
        }

        @Override
        public Integer getLineWidthIndex() {
            Style style = styleTarget().baseStyle;
            ISvgEditor editor = editor();
            if (editor == null || style == null || style.strokeWidth == null) return null;
            // Rounded for the lookup: a width of 2.6 looks up 3.
            return editor.getLineWidthIndex(Math.round(style.strokeWidth.floatValue()));
        }

        @Override
        public Integer getDashStyleIndex() {
            Style style = styleTarget().baseStyle;
            ISvgEditor editor = editor();
            if (editor == null || style == null) return null;
            // No dash looks up "0", the key onChangeDash treats as solid.
            if (style.strokeDashArray == null || style.strokeDashArray.length == 0) {
                return editor.getDashIndex("0");
            }
            StringBuilder dash = new StringBuilder();
            for (Length length : style.strokeDashArray) {
                if (dash.length() > 0) {
                    dash.append(',');
                }
                // Each length is truncated to an int: a dash of 5.7 and 3 looks up "5,3".
                dash.append((int) length.floatValue());
            }
            return editor.getDashIndex(dash.toString());
        }

        /** Moves the sibling text by the same vector in user space. */
        void shiftText(float[] vector) {
            if (siblingObject instanceof Text) {
                ((Text) siblingObject).shiftLocal(vector[0], vector[1]);
            }
        }

        /**
         * The rectangle obtained by dragging the knob corner of rect by the local vector.
         */
        static RectF dragCorner(RectF rect, float[] vector, StickerItem.KNOB knob) {
            RectF result = new RectF(rect);
            if (knob == StickerItem.KNOB.KNOB_LEFT_TOP) {
                result.left += vector[0];
                result.top += vector[1];
            } else if (knob == StickerItem.KNOB.KNOB_RIGHT_TOP) {
                result.right += vector[0];
                result.top += vector[1];
            } else if (knob == StickerItem.KNOB.KNOB_RIGHT_BOTTOM) {
                result.right += vector[0];
                result.bottom += vector[1];
            } else if (knob == StickerItem.KNOB.KNOB_LEFT_BOTTOM) {
                result.left += vector[0];
                result.bottom += vector[1];
            }
            // sort puts left before right and top before bottom, so a corner dragged past the
            // opposite one mirrors the box. Example: 0,0 to 100,50 with the left-top knob moved by
            // 120,10 gives 100,10 to 120,50.
            result.sort();
            // Each side stays at least 1 unit so scales computed from it never divide by zero.
            if (result.width() < 1f) {
                result.right = result.left + 1f;
            }
            if (result.height() < 1f) {
                result.bottom = result.top + 1f;
            }
            return result;
        }
    }

    public static class Path extends GraphicsElement {
        public PathDefinition d;
        /** Index of the anchor being moved or deleted, -1 for none. */
        public int touchedAnchor = -1;
        /** Drawn as a straight line rather than freehand. */
        public boolean isLine;

        /**
         * The wide, nearly transparent twin of a line that makes it easy to touch.
         */
        boolean isTouchHelper() {
            // A sibling Path with stroke opacity below 0.05 is the touch helper.
            return siblingObject instanceof Path && baseStyle != null && baseStyle.strokeOpacity != null && baseStyle.strokeOpacity < 0.05f;
        }

        @Override
        SvgElementBase styleTarget() {
            return isTouchHelper() ? (Path) siblingObject : this;
        }

        /** The twin gets the same geometry. */
        void syncSibling() {
            if (siblingObject instanceof Path && d != null) {
                Path sibling = (Path) siblingObject;
                // The twin gets its own copy, so later edits to one record do not reach the other.
                sibling.d = copyPath(d, new PathDefinition());
                sibling.touchedAnchor = touchedAnchor;
            }
        }

        void setPath(PathDefinition definition) {
            d = definition;
            syncSibling();
        }

        @Override
        public RectF getIntristicRect() {
            // An empty path has no bounds and cannot be touched.
            if (d == null || d.isEmpty()) return null;
            SVGBuilder.PathRectCreator creator = new SVGBuilder.PathRectCreator();
            d.enumeratePath(creator);
            return creator.getRect();
        }

        @Override
        public android.graphics.Path getPath() {
            android.graphics.Path path = new android.graphics.Path();
            if (d != null) {
                d.enumeratePath(new AndroidPathBuilder(path));
            }
            return path;
        }

        @Override
        public boolean isWithinBounds(float[] coords) {
            RectF rect = getIntristicRect();
            if (rect == null) return false;
            float[] point = toLocal(coords[0], coords[1]);
            // The 12 px tolerance in user units: at a scale of 2 it is 6 units; a stroke 20 wide
            // raises it to 10.
            float tolerance = TOUCH_TOLERANCE_PX / localScale();
            if (baseStyle != null && baseStyle.strokeWidth != null) {
                tolerance = Math.max(tolerance, baseStyle.strokeWidth.floatValue() / 2);
            }
            rect.inset(-tolerance, -tolerance);
            return rect.contains(point[0], point[1]);
        }

        @Override
        public void shift(float dx, float dy) {
            if (d == null) return;
            float[] vector = toLocalVector(dx, dy);
            ISvgEditor editor = editor();
            // A touched anchor moves alone only with the anchor-move tool; otherwise the whole
            // path moves.
            boolean anchorMove = touchedAnchor >= 0 && editor != null && editor.getCurrentTool() == StickerItem.TOOL.TOOL_ANCHOR_MOVE;
            setPath(copyPath(d, new SVGBuilder.PathDefinitionShift(vector, anchorMove ? touchedAnchor : -1, anchorMove)));
        }

        @Override
        public void scale(float fromX, float fromY, float toX, float toY, StickerItem.KNOB knob) {
            RectF rect = getIntristicRect();
            if (rect == null || knob == null) return;
            float[] vector = toLocalVector(toX - fromX, toY - fromY);
            RectF scaled = dragCorner(rect, vector, knob);
            // A zero-width path, such as a vertical line, keeps its width scale of 1.
            float kx = rect.width() > 0 ? scaled.width() / rect.width() : 1f;
            float ky = rect.height() > 0 ? scaled.height() / rect.height() : 1f;
            // the corner opposite the knob stays in place
            float baseX = (knob == StickerItem.KNOB.KNOB_LEFT_TOP || knob == StickerItem.KNOB.KNOB_LEFT_BOTTOM) ? rect.right : rect.left;
            float baseY = (knob == StickerItem.KNOB.KNOB_LEFT_TOP || knob == StickerItem.KNOB.KNOB_RIGHT_TOP) ? rect.bottom : rect.top;
            setPath(copyPath(d, new SVGBuilder.PathDefinitionScale(baseX, baseY, kx, ky)));
        }

        @Override
        public void flip(boolean isVertical) {
            RectF rect = getIntristicRect();
            if (rect == null) return;
            // Scaling by -1 about the bounds centre mirrors the path in place.
            setPath(copyPath(d, new SVGBuilder.PathDefinitionScale(rect.centerX(), rect.centerY(), isVertical ? -1 : 1, isVertical ? 1 : -1)));
        }

        /**
         * A line goes from its start to the touch; a curve gets the touch point added.
         */
        @Override
        public void createObject(float x, float y, float dx, float dy) {
            if (d == null) return;
            if (isLine) {
                // The line is rebuilt from its first point on each move, so only the latest end
                // point stays.
                float[] start = d.getFirstPoint();
                float[] end = toLocal(x, y);
                PathDefinition line = new PathDefinition();
                line.moveTo(start[0], start[1]);
                line.lineTo(end[0], end[1]);
                setPath(line);
            } else {
                addMovingPoint(x, y);
            }
        }

        @Override
        public void addMovingPoint(float x, float y) {
            if (d == null) return;
            float[] point = toLocal(x, y);
            // The point is appended to the record itself, not a copy, and the twin is updated
            // afterwards.
            d.lineTo(point[0], point[1]);
            syncSibling();
        }

        @Override
        public void reSelectInternal(float x, float y) {
            if (d == null) return;
            float[] point = toLocal(x, y);
            // The touch is widened to a square of 24 picture pixels in user units.
            float half = TOUCH_TOLERANCE_PX / localScale();
            SVGBuilder.PathAnchorSelector selector = new SVGBuilder.PathAnchorSelector(
                    new RectF(point[0] - half, point[1] - half, point[0] + half, point[1] + half));
            d.enumeratePath(selector);
            touchedAnchor = selector.getTouchedAnchor();
            if (siblingObject instanceof Path) {
                ((Path) siblingObject).touchedAnchor = touchedAnchor;
            }
        }

        @Override
        public void deleteSelectedInternal(float x, float y) {
            if (d == null) return;
            // Selection runs again first, so the anchor under this touch is deleted, not an
            // earlier one.
            reSelectInternal(x, y);
            if (touchedAnchor < 0) return;
            SVGBuilder.PathList list = new SVGBuilder.PathList();
            d.enumeratePath(list);
            list.deletePoint(touchedAnchor);
            PathDefinition definition = new PathDefinition();
            list.enumeratePath(definition);
            touchedAnchor = -1;
            setPath(definition);
        }

        /**
         * A freehand curve is reduced to the points that matter, joined by curves.
         */
        @Override
        public void onEditFinished(SvgEditorActivity.CREATE_FORM form) {
            touchedAnchor = -1;
            if (form == SvgEditorActivity.CREATE_FORM.CURVE && d != null && !d.isEmpty()) {
                // Douglas-Peucker reduction with CURVE_TOLERANCE user units replaces the path and
                // its twin.
                setPath(SVGBuilder.applyDouglasPeuckerPointsReducerAlgorithm(d, CURVE_TOLERANCE));
            } else {
                syncSibling();
            }
        }

        @Override
        void applyTransform(Matrix affine) {
            if (d != null) {
                // Every point goes through the affine; arcs only get scaled radii.
                d = copyPath(d, new PathMapper(affine));
            }
        }

        @Override
        public void onChangeColorLineIndex() {
            super.onChangeColorLineIndex();
            // Markers are rebuilt only when present, so they take the new stroke colour and width.
            refreshMarkers();
        }

        @Override
        public void onChangeLineWidth() {
            super.onChangeLineWidth();
            refreshMarkers();
        }

        /** Paths take no fill from the menus. */
        @Override
        public void onChangeColorFillIndex() {}

        void refreshMarkers() {
            Style style = styleTarget().baseStyle;
            if (style != null && (style.markerStart != null || style.markerEnd != null)) {
                onChangeMarker();
            }
        }

        /**
         * Markers in the stroke colour, sized for the line width, from the editor's marker index.
         */
        @Override
        public void onChangeMarker() {
            ISvgEditor editor = editor();
            if (editor == null) return;
            Style style = targetStyle();
            // The markers are built from the stroke colour and the current width and marker
            // indexes, added to the document, then referenced from the style.
            Marker[] markers = SVGBuilder.createMarker(style.stroke, editor.getCurrLineWidthIndex(), editor.getCurrMarkerIndex());
            SVGBuilder.addMarkers(document, markers);
            SVGBuilder.setMarkers(markers, style);
        }

        @Override
        public Integer getMarkerIndex() {
            Style style = styleTarget().baseStyle;
            ISvgEditor editor = editor();
            if (style == null || editor == null) return null;
            return editor.getMarkerIndex(markerId(style.markerStart), markerId(style.markerEnd));
        }

        static String markerId(String reference) {
            if (reference == null) return null;
            // "#m1" gives "m1"; a reference without '#' is returned as it is.
            return reference.startsWith("#") ? reference.substring(1) : reference;
        }
    }

    public static class Rect extends GraphicsElement {
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public Length rx;
        public Length ry;

        @Override
        public RectF getIntristicRect() {
            // Missing attributes count as 0.
            float left = x != null ? x.floatValue() : 0f;
            float top = y != null ? y.floatValue() : 0f;
            float w = width != null ? width.floatValue() : 0f;
            float h = height != null ? height.floatValue() : 0f;
            return new RectF(left, top, left + w, top + h);
        }

        @Override
        public android.graphics.Path getPath() {
            // Without a size the rectangle path of the bounds is used.
            if (width == null || height == null) return super.getPath();
            return SVGBuilder.makePathAndBoundingBox(this);
        }

        void setRect(RectF rect) {
            x = new Length(rect.left);
            y = new Length(rect.top);
            width = new Length(rect.width());
            height = new Length(rect.height());
            // boundingBox is reset to null whenever the geometry changes.
            boundingBox = null;
        }

        @Override
        public void shift(float dx, float dy) {
            float[] vector = toLocalVector(dx, dy);
            RectF rect = getIntristicRect();
            // The drag vector in the rect's user space moves both the rect and its text.
            rect.offset(vector[0], vector[1]);
            setRect(rect);
            shiftText(vector);
        }

        @Override
        public void scale(float fromX, float fromY, float toX, float toY, StickerItem.KNOB knob) {
            if (knob == null) return;
            float[] vector = toLocalVector(toX - fromX, toY - fromY);
            setRect(dragCorner(getIntristicRect(), vector, knob));
            // The text is laid out again in the new box.
            scaleSiblingText(this, textBox(), textPadding());
        }

        @Override
        void applyTransform(Matrix affine) {
            RectF rect = getIntristicRect();
            // mapRect gives axis-aligned bounds, matching the scale and translation affines this
            // receives.
            affine.mapRect(rect);
            setRect(rect);
            // Corner radii scale with the average scale: at 2 an rx of 4 becomes 8.
            float k = affine.mapRadius(1f);
            if (rx != null) {
                rx = new Length(rx.floatValue() * k);
            }
            if (ry != null) {
                ry = new Length(ry.floatValue() * k);
            }
        }

        /**
         * The rectangle that edits the crop of an image; saved as a clip path when cropping ends.
         */
        public static class RectClip extends Rect {
            @Override
            public boolean isClipEditting() {
                return true;
            }

            @Override
            public void remove() {
                // Only the crop rectangle goes, not the unit around it.
                removeObject();
            }

            @Override
            public Group getRotateGroup() {
                return null;
            }
        }
    }

    public static class Ellipse extends GraphicsElement {
        public Length cx;
        public Length cy;
        public Length rx;
        public Length ry;

        @Override
        public RectF getIntristicRect() {
            float x = cx != null ? cx.floatValue() : 0f;
            float y = cy != null ? cy.floatValue() : 0f;
            float w = rx != null ? rx.floatValue() : 0f;
            float h = ry != null ? ry.floatValue() : 0f;
            return new RectF(x - w, y - h, x + w, y + h);
        }

        /**
         * The largest rectangle inside the ellipse, with the same centre.
         */
        public RectF getMaxEmbeddedRect() {
            RectF rect = getIntristicRect();
            // Half sizes divided by the square root of 2: rx 50 and ry 30 give a rectangle about
            // 70.7 by 42.4 around the same centre.
            float w = rect.width() / 2 / (float) Math.sqrt(2);
            float h = rect.height() / 2 / (float) Math.sqrt(2);
            return new RectF(rect.centerX() - w, rect.centerY() - h, rect.centerX() + w, rect.centerY() + h);
        }

        @Override
        public android.graphics.Path getPath() {
            android.graphics.Path path = new android.graphics.Path();
            path.addOval(getIntristicRect(), android.graphics.Path.Direction.CW);
            return path;
        }

        void setBounds(RectF rect) {
            cx = new Length(rect.centerX());
            cy = new Length(rect.centerY());
            rx = new Length(rect.width() / 2);
            ry = new Length(rect.height() / 2);
        }

        @Override
        RectF textBox() {
            return getMaxEmbeddedRect();
        }

        @Override
        float textPadding() {
            // No padding, as the box already lies inside the outline.
            return 0f;
        }

        @Override
        public void shift(float dx, float dy) {
            float[] vector = toLocalVector(dx, dy);
            RectF rect = getIntristicRect();
            rect.offset(vector[0], vector[1]);
            setBounds(rect);
            shiftText(vector);
        }

        @Override
        public void scale(float fromX, float fromY, float toX, float toY, StickerItem.KNOB knob) {
            if (knob == null) return;
            float[] vector = toLocalVector(toX - fromX, toY - fromY);
            setBounds(dragCorner(getIntristicRect(), vector, knob));
            scaleSiblingText(this, textBox(), textPadding());
        }

        @Override
        void applyTransform(Matrix affine) {
            RectF rect = getIntristicRect();
            affine.mapRect(rect);
            setBounds(rect);
        }
    }

    /**
     * A bitmap. Inserted images are centred on their origin inside their rotation group.
     */
    public static class Image extends SvgPreserveAspectRatioContainer {
        public String href;
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public Matrix transform;
        public Bitmap bitmap;

        public Image() {
            // Images always have a baseStyle so the clip-path can be read and cleared.
            baseStyle = new Style();
        }

        @Override
        public RectF getIntristicRect() {
            float left = x != null ? x.floatValue() : 0f;
            float top = y != null ? y.floatValue() : 0f;
            // Without width or height the bitmap's pixel size is used.
            float w = width != null ? width.floatValue() : (bitmap != null ? bitmap.getWidth() : 0f);
            float h = height != null ? height.floatValue() : (bitmap != null ? bitmap.getHeight() : 0f);
            return new RectF(left, top, left + w, top + h);
        }

        @Override
        public android.graphics.Path getPath() {
            return SVGBuilder.getRectPath(isClipped ? getClippedRect() : getIntristicRect());
        }

        @Override
        public Bitmap getBitmap() {
            return bitmap;
        }

        /** The clip path named by the clip-path style, if any. */
        ClipPath getClip() {
            if (baseStyle == null || baseStyle.clipPath == null || document == null) return null;
            // "#clip1" gives "clip1".
            String id = baseStyle.clipPath.startsWith("#") ? baseStyle.clipPath.substring(1) : baseStyle.clipPath;
            SvgObject clip = document.getElementById(id);
            return clip instanceof ClipPath ? (ClipPath) clip : null;
        }

        /**
         * The first rectangle of the clip path, in the image's own user space.
         */
        @Override
        public RectF getClippedRect() {
            ClipPath clip = getClip();
            if (clip == null) return null;
            for (SvgObject child : clip.children) {
                // Only the first Rect of the clip path counts.
                if (child instanceof Rect) {
                    RectF rect = child.getIntristicRect();
                    Matrix inverse = new Matrix();
                    // The image's own transform is undone so the rectangle compares with the
                    // image's untransformed bounds.
                    if (transform != null && transform.invert(inverse)) {
                        inverse.mapRect(rect);
                    }
                    return rect;
                }
            }
            return null;
        }

        public boolean isClipWithinBounds(float[] coords) {
            RectF rect = getClippedRect();
            // Without a crop the full bounds are tested.
            if (rect == null) return isWithinBounds(coords);
            float[] point = toLocal(coords[0], coords[1]);
            return rect.contains(point[0], point[1]);
        }

        /** Removes the crop: the clip path and the reference to it. */
        public void removeCrop() {
            ClipPath clip = getClip();
            if (clip != null) {
                // Removes the clip element from the tree as well as the reference below.
                clip.removeObject();
            }
            if (baseStyle != null) {
                baseStyle.clipPath = null;
            }
            isClipped = false;
        }

        @Override
        public float[] getRotationCenter() {
            // Inserted images are centred on their origin, so they rotate about it.
            return new float[]{0, 0};
        }

        @Override
        public Group getRotateGroup() {
            return parent instanceof Group ? (Group) parent : null;
        }

        @Override
        public Group getScaleGroup() {
            Group rotate = getRotateGroup();
            return rotate != null && rotate.parent instanceof Group ? (Group) rotate.parent : null;
        }

        @Override
        public void flip(boolean isVertical) {
            RectF rect = getIntristicRect();
            if (transform == null) {
                transform = new Matrix();
            }
            // Mirrors about the centre of the image's bounds, after any earlier transform.
            transform.postScale(isVertical ? -1 : 1, isVertical ? 1 : -1, rect.centerX(), rect.centerY());
        }

        @Override
        void applyTransform(Matrix affine) {
            if (transform == null) {
                transform = new Matrix();
            }
            // Images keep the affine in their transform rather than in their geometry.
            transform.postConcat(affine);
        }
    }

    // ======================================================================================
    // Text
    // ======================================================================================

    public static class TextContainer extends SvgConditionalContainer {}

    public static class Text extends TextContainer {
        public List<Length> x;
        public List<Length> y;

        public SvgObject getSiblingObject() {
            return siblingObject;
        }

        /** The text of all lines, joined by spaces. */
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (String line : getLines()) {
                // Empty lines are skipped: lines "A", "" and "B" give "A B".
                if (line.isEmpty()) continue;
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(line);
            }
            return text.toString();
        }

        /**
         * Each TSpan or TextSequence child is one line; other children are ignored.
         */
        List<String> getLines() {
            List<String> lines = new ArrayList<>(children.size());
            for (SvgObject child : children) {
                if (child instanceof TSpan) {
                    lines.add(((TSpan) child).getText());
                } else if (child instanceof TextSequence) {
                    lines.add(((TextSequence) child).text);
                }
            }
            return lines;
        }

        Style.TextAnchor getAnchor() {
            return baseStyle != null && baseStyle.textAnchor != null ? baseStyle.textAnchor : Style.TextAnchor.Start;
        }

        float getFontSize() {
            // The first baseStyle font size found from this text upward wins; none anywhere gives
            // 12.
            for (SvgObject object = this; object != null; object = object.parent instanceof SvgObject ? (SvgObject) object.parent : null) {
                if (object instanceof SvgElementBase) {
                    Style style = ((SvgElementBase) object).baseStyle;
                    if (style != null && style.fontSize != null) return style.fontSize.floatValue();
                }
            }
            return 12f;
        }

        /**
         * One text span per line, placed inside the sibling's text box: aligned as the anchor says
         * and centred vertically. Without a sibling the lines start at the text position.
         */
        void setLines(List<String> lines) {
            float fontSize = getFontSize();
            float lineHeight = fontSize * LINE_HEIGHT;
            Style.TextAnchor anchor = getAnchor();
            // The sibling's text box: a Rect's bounds or an Ellipse's embedded rectangle.
            RectF box = siblingObject != null ? siblingObject.textBox() : null;
            float x0;
            float y0;
            if (box != null) {
                float padding = siblingObject.textPadding();
                // Start lines begin inside the left padding, End lines end inside the right
                // padding, Middle lines centre on the box.
                x0 = anchor == Style.TextAnchor.Start ? box.left + padding : (anchor == Style.TextAnchor.End ? box.right - padding : box.centerX());
                // Baseline of the first line, centring the block: box centre 100, font 10, 3 lines
                // give baselines 92, 104 and 116, spanning 82 to 118.
                y0 = box.centerY() - lineHeight * lines.size() / 2 + fontSize;
            } else {
                x0 = x != null && !x.isEmpty() ? x.get(0).floatValue() : 0f;
                y0 = y != null && !y.isEmpty() ? y.get(0).floatValue() : fontSize;
            }
            x = SVGBuilder.getLengthVal(x0);
            y = SVGBuilder.getLengthVal(y0);
            // All children are replaced, including anything that is not a line.
            children.clear();
            for (int i = 0; i < lines.size(); i++) {
                TSpan tspan = SVGBuilder.createTSpanObject(document, x0, y0 + i * lineHeight);
                addChild(tspan);
                SVGParser.configTSpan(tspan);
                tspan.addChild(new TextSequence(lines.get(i)));
            }
        }

        /** Places the current lines again, after a change of font, alignment or box. */
        void relayout() {
            List<String> lines = getLines();
            // An empty text is left without lines.
            if (!lines.isEmpty()) {
                setLines(lines);
            }
        }

        void shiftLocal(float dx, float dy) {
            // The text position and every tspan move by the same amount, so the lines keep their
            // spacing.
            x = SVGBuilder.getLengthShift(x != null ? x : new ArrayList<Length>(), dx);
            y = SVGBuilder.getLengthShift(y != null ? y : new ArrayList<Length>(), dy);
            for (SvgObject child : children) {
                if (child instanceof TSpan) {
                    TSpan tspan = (TSpan) child;
                    tspan.x = SVGBuilder.getLengthShift(tspan.x != null ? tspan.x : new ArrayList<Length>(), dx);
                    tspan.y = SVGBuilder.getLengthShift(tspan.y != null ? tspan.y : new ArrayList<Length>(), dy);
                }
            }
        }

        @Override
        public void shift(float dx, float dy) {
            float[] vector = toLocalVector(dx, dy);
            shiftLocal(vector[0], vector[1]);
        }

        /**
         * Bounds of the lines as measured with the text's font size.
         */
        @Override
        public RectF getIntristicRect() {
            Paint paint = new Paint();
            float fontSize = getFontSize();
            paint.setTextSize(fontSize);
            Style.TextAnchor anchor = getAnchor();
            RectF bounds = null;
            for (SvgObject child : children) {
                if (!(child instanceof TSpan)) continue;
                TSpan tspan = (TSpan) child;
                String line = tspan.getText();
                // Measured with the default typeface at the font size, not the styled font.
                float width = paint.measureText(line);
                float left = tspan.x != null && !tspan.x.isEmpty() ? tspan.x.get(0).floatValue() : 0f;
                float baseline = tspan.y != null && !tspan.y.isEmpty() ? tspan.y.get(0).floatValue() : 0f;
                if (anchor == Style.TextAnchor.Middle) {
                    left -= width / 2;
                } else if (anchor == Style.TextAnchor.End) {
                    left -= width;
                }
                // Each line box runs from one font size above the baseline to the rest of the line
                // height below: font 10 at baseline 50 gives 40 to 52.
                RectF lineRect = new RectF(left, baseline - fontSize, left + width, baseline + fontSize * (LINE_HEIGHT - 1));
                bounds = SVGBuilder.merge(bounds, lineRect);
            }
            return bounds;
        }

        @Override
        void applyTransform(Matrix affine) {
            // Only the position moves: the first point's offset under the affine is applied, and
            // the font size is not scaled.
            float[] point = {x != null && !x.isEmpty() ? x.get(0).floatValue() : 0f, y != null && !y.isEmpty() ? y.get(0).floatValue() : 0f};
            float[] moved = point.clone();
            affine.mapPoints(moved);
            shiftLocal(moved[0] - point[0], moved[1] - point[1]);
        }
    }

    public static class TSpan extends TextContainer {
        public List<Length> x;
        public List<Length> y;

        public String getText() {
            StringBuilder text = new StringBuilder();
            for (SvgObject child : children) {
                if (child instanceof TextSequence) {
                    text.append(((TextSequence) child).text);
                }
            }
            return text.toString();
        }
    }

    public static class TextSequence extends SvgObject {
        public String text;

        public TextSequence(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return "TextSequence '" + text + "'";
        }
    }

    public static class Marker extends SvgViewBoxContainer {
        public Length markerWidth;
        public Length markerHeight;
        public Length refX;
        public Length refY;
        public boolean markerUnitsAreUser;
        /** Angle in degrees; NaN for "auto". */
        public Float orient;
    }

    // ======================================================================================
    // Paths
    // ======================================================================================

    public interface PathInterface {
        void moveTo(float x, float y);

        void lineTo(float x, float y);

        void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3);

        void quadTo(float x1, float y1, float x2, float y2);

        void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y);

        void close();
    }

    /**
     * Recorded path commands in absolute coordinates. It records what its PathInterface methods
     * receive, and enumeratePath plays the record to another PathInterface.
     */
    public static class PathDefinition implements PathInterface {
        /**
         * Arcs keep their two flags in the low bits of the command: ARCTO is 4, plus 2 for large
         * arc and 1 for sweep, giving 4 to 7; CLOSE is 8 to stay outside that range.
         */
        private static final byte MOVETO = 0;
        private static final byte LINETO = 1;
        private static final byte CUBICTO = 2;
        private static final byte QUADTO = 3;
        private static final byte ARCTO = 4;
        private static final byte CLOSE = 8;

        /**
         * Both arrays start small and double when full; the lengths count the entries in use.
         */
        private byte[] commands = new byte[8];
        private int commandsLength = 0;
        private float[] coords = new float[16];
        private int coordsLength = 0;
        private float[] movePair;

        public boolean isEmpty() {
            return commandsLength == 0;
        }

        private void addCommand(byte command) {
            if (commandsLength == commands.length) {
                byte[] grown = new byte[commands.length * 2];
                System.arraycopy(commands, 0, grown, 0, commands.length);
                commands = grown;
            }
            commands[commandsLength++] = command;
        }

        private void addCoords(float... values) {
            if (coordsLength + values.length > coords.length) {
                // Grows to at least the size needed, as one call may add more values than doubling
                // covers.
                float[] grown = new float[Math.max(coords.length * 2, coordsLength + values.length)];
                System.arraycopy(coords, 0, grown, 0, coordsLength);
                coords = grown;
            }
            System.arraycopy(values, 0, coords, coordsLength, values.length);
            coordsLength += values.length;
        }

        @Override
        public void moveTo(float x, float y) {
            addCommand(MOVETO);
            addCoords(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            addCommand(LINETO);
            addCoords(x, y);
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            addCommand(CUBICTO);
            addCoords(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            addCommand(QUADTO);
            addCoords(x1, y1, x2, y2);
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            // Example: a large arc without sweep is recorded as 6.
            addCommand((byte) (ARCTO | (largeArcFlag ? 2 : 0) | (sweepFlag ? 1 : 0)));
            addCoords(rx, ry, xAxisRotation, x, y);
        }

        @Override
        public void close() {
            addCommand(CLOSE);
        }

        public void enumeratePath(PathInterface handler) {
            // c walks through coords: moveTo and lineTo take 2 values, cubicTo 6, quadTo 4, arcTo
            // 5 and close none.
            int c = 0;
            for (int i = 0; i < commandsLength; i++) {
                byte command = commands[i];
                switch (command) {
                    case MOVETO:
                        // Java evaluates arguments left to right, so the c++ reads give x before
                        // y.
                        handler.moveTo(coords[c++], coords[c++]);
                        break;
                    case LINETO:
                        handler.lineTo(coords[c++], coords[c++]);
                        break;
                    case CUBICTO:
                        handler.cubicTo(coords[c++], coords[c++], coords[c++], coords[c++], coords[c++], coords[c++]);
                        break;
                    case QUADTO:
                        handler.quadTo(coords[c++], coords[c++], coords[c++], coords[c++]);
                        break;
                    case CLOSE:
                        handler.close();
                        break;
                    // Commands 4 to 7 are arcs; the flags are read back from the low bits.
                    default:
                        boolean largeArc = (command & 2) != 0;
                        boolean sweep = (command & 1) != 0;
                        handler.arcTo(coords[c++], coords[c++], coords[c++], largeArc, sweep, coords[c++], coords[c++]);
                        break;
                }
            }
        }

        /** The point a new path starts from, kept until the path is put in a group. */
        public float[] getMovePair() {
            // A copy is returned so callers cannot change the stored pair.
            if (movePair != null) return new float[]{movePair[0], movePair[1]};
            return getFirstPoint();
        }

        public void setMovePair(float[] movePair) {
            this.movePair = new float[]{movePair[0], movePair[1]};
        }

        /** The first point of the record, or the origin when it is empty. */
        float[] getFirstPoint() {
            // The first two recorded coordinates; the origin for an empty record.
            if (coordsLength >= 2) return new float[]{coords[0], coords[1]};
            return new float[]{0, 0};
        }
    }

    /**
     * Plays a path into an android Path. Arcs are drawn as straight lines.
     */
    static class AndroidPathBuilder implements PathInterface {
        final android.graphics.Path path;

        AndroidPathBuilder(android.graphics.Path path) {
            this.path = path;
        }

        @Override
        public void moveTo(float x, float y) {
            path.moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            path.lineTo(x, y);
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            path.cubicTo(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            path.quadTo(x1, y1, x2, y2);
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            // An arc is drawn as a straight line to its end point.
            path.lineTo(x, y);
        }

        @Override
        public void close() {
            path.close();
        }
    }

    /**
     * Records a path mapped through a matrix; arc radii are scaled.
     */
    static class PathMapper extends PathDefinition {
        final Matrix matrix;

        PathMapper(Matrix matrix) {
            this.matrix = matrix;
        }

        float[] map(float... points) {
            // The varargs array is mapped in place and returned.
            matrix.mapPoints(points);
            return points;
        }

        @Override
        public void moveTo(float x, float y) {
            float[] p = map(x, y);
            super.moveTo(p[0], p[1]);
        }

        @Override
        public void lineTo(float x, float y) {
            float[] p = map(x, y);
            super.lineTo(p[0], p[1]);
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            float[] p = map(x1, y1, x2, y2, x3, y3);
            super.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            float[] p = map(x1, y1, x2, y2);
            super.quadTo(p[0], p[1], p[2], p[3]);
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            float[] p = map(x, y);
            // Radii scale with the average scale; the x-axis rotation is passed on unchanged.
            float k = matrix.mapRadius(1f);
            super.arcTo(rx * k, ry * k, xAxisRotation, largeArcFlag, sweepFlag, p[0], p[1]);
        }
    }

    // ======================================================================================
    // Values
    // ======================================================================================

    public enum Unit { px, em, ex, in, cm, mm, pt, pc, percent }

    public static class Length {
        final float value;
        final Unit unit;

        public Length(float value) {
            this(value, Unit.px);
        }

        public Length(float value, Unit unit) {
            this.value = value;
            this.unit = unit;
        }

        /** The value in user units, with absolute units converted at 96 dpi. */
        public float floatValue() {
            return floatValue(DEFAULT_DPI);
        }

        public float floatValue(float dpi) {
            switch (unit) {
                case in:
                    return value * dpi;
                case cm:
                    return value * dpi / 2.54f;
                case mm:
                    return value * dpi / 25.4f;
                case pt:
                    return value * dpi / 72f;
                case pc:
                    return value * dpi / 6f;
                case em:
                    // em and ex use fixed sizes of 16 and 8, and percent returns the bare number.
                    // Example: 2cm at 96 dpi is 2 * 96 / 2.54, about 75.6.
                    return value * 16f;
                case ex:
                    return value * 8f;
                default:
                    return value;
            }
        }

        public String toIntString() {
            // The value is truncated: 12.7px gives "12".
            return (int) value + unitSuffix();
        }

        String unitSuffix() {
            // px is written without a suffix and percent as "%".
            return unit == Unit.px ? "" : (unit == Unit.percent ? "%" : unit.name());
        }

        @Override
        public String toString() {
            return SVGBuilder.df.format(value) + unitSuffix();
        }
    }

    public static class Box {
        public float minX;
        public float minY;
        public float width;
        public float height;

        public Box(float minX, float minY, float width, float height) {
            this.minX = minX;
            this.minY = minY;
            this.width = width;
            this.height = height;
        }

        /** As written in a viewBox attribute. */
        @Override
        public String toString() {
            // Formatted through SVGBuilder.df, as the viewBox attribute is written.
            return SVGBuilder.df.format(minX) + " " + SVGBuilder.df.format(minY) + " " + SVGBuilder.df.format(width) + " " + SVGBuilder.df.format(height);
        }
    }

    public static class CSSClipRect {
        public Length top;
        public Length right;
        public Length bottom;
        public Length left;
    }

    public static abstract class SvgPaint implements Cloneable {}

    /** An opaque colour, 0xRRGGBB. */
    public static class Colour extends SvgPaint {
        public static final Colour BLACK = new Colour(0);

        public int colour;

        public Colour(int colour) {
            this.colour = colour;
        }

        /** "#rrggbb" */
        @Override
        public String toString() {
            // Masked to 24 bits and zero-padded: 0x1ff gives "#0001ff".
            return String.format("#%06x", colour & 0xffffff);
        }
    }

    public static class CurrentColor extends SvgPaint {
        /**
         * A single shared instance stands for every "currentColor" paint.
         */
        private static final CurrentColor INSTANCE = new CurrentColor();

        public static CurrentColor getInstance() {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return "currentColor";
        }
    }

    /** A paint server reference, "url(#id)", with an optional fallback. */
    public static class PaintReference extends SvgPaint {
        public String href;
        public SvgPaint fallback;

        public PaintReference(String href, SvgPaint fallback) {
            this.href = href;
            this.fallback = fallback;
        }

        @Override
        public String toString() {
            // Example: "url(#g1) #ff0000" with a colour fallback.
            return "url(" + href + ")" + (fallback != null ? " " + fallback : "");
        }
    }

    // ======================================================================================
    // Style
    // ======================================================================================

    /**
     * Style properties; null means not specified. A fill or stroke of "none" is null too.
     */
    public static class Style implements Cloneable {
        /**
         * One bit per property in specifiedFlags.
         */
        public static final long SPECIFIED_FILL = 1L;
        public static final long SPECIFIED_FILL_RULE = 1L << 1;
        public static final long SPECIFIED_FILL_OPACITY = 1L << 2;
        public static final long SPECIFIED_STROKE = 1L << 3;
        public static final long SPECIFIED_STROKE_OPACITY = 1L << 4;
        public static final long SPECIFIED_STROKE_WIDTH = 1L << 5;
        public static final long SPECIFIED_STROKE_LINEJOIN = 1L << 7;
        public static final long SPECIFIED_STROKE_DASHARRAY = 1L << 9;
        public static final long SPECIFIED_OPACITY = 1L << 11;
        public static final long SPECIFIED_FONT_FAMILY = 1L << 13;
        public static final long SPECIFIED_FONT_SIZE = 1L << 14;
        public static final long SPECIFIED_FONT_WEIGHT = 1L << 15;
        public static final long SPECIFIED_FONT_STYLE = 1L << 16;
        public static final long SPECIFIED_TEXT_DECORATION = 1L << 17;
        public static final long SPECIFIED_TEXT_ANCHOR = 1L << 18;
        public static final long SPECIFIED_OVERFLOW = 1L << 19;
        public static final long SPECIFIED_MARKER_START = 1L << 21;
        public static final long SPECIFIED_MARKER_MID = 1L << 22;
        public static final long SPECIFIED_MARKER_END = 1L << 23;
        public static final long SPECIFIED_STOP_OPACITY = 1L << 27;
        public static final long SPECIFIED_CLIP_PATH = 1L << 29;
        public static final long SPECIFIED_SOLID_OPACITY = 1L << 33;

        public long specifiedFlags = 0;

        public SvgPaint fill;
        public FillRule fillRule;
        public Float fillOpacity;

        public SvgPaint stroke;
        public Float strokeOpacity;
        public Length strokeWidth;
        public LineCaps strokeLineCap;
        public LineJoin strokeLineJoin;
        public Float strokeMiterLimit;
        public Length[] strokeDashArray;
        public Length strokeDashOffset;

        public Float opacity;

        public Colour color;

        public List<String> fontFamily;
        public Length fontSize;
        public Integer fontWeight;
        public FontStyle fontStyle;
        public TextDecoration textDecoration;
        public TextDirection direction;
        public TextAnchor textAnchor;

        public Boolean overflow;
        public CSSClipRect clip;

        public String markerStart;
        public String markerMid;
        public String markerEnd;

        public Boolean display;
        public Boolean visibility;

        public SvgPaint stopColor;
        public Float stopOpacity;

        public String clipPath;
        public FillRule clipRule;
        public String mask;

        public SvgPaint solidColor;
        public Float solidOpacity;

        public SvgPaint viewportFill;
        public Float viewportFillOpacity;

        public VectorEffect vectorEffect;

        public enum FillRule { NonZero, EvenOdd }

        public enum LineCaps { Butt, Round, Square }

        public enum LineJoin { Miter, Round, Bevel }

        public enum FontStyle { Normal, Italic, Oblique }

        public enum TextDecoration { None, Underline, Overline, LineThrough, Blink }

        public enum TextDirection { LTR, RTL }

        public enum TextAnchor { Start, Middle, End }

        public enum VectorEffect { None, NonScalingStroke }

        /**
         * The initial values of every property, as a renderer starts from.
         */
        public static Style getDefaultStyle() {
            Style style = new Style();
            // -1 sets every bit, so every property counts as specified.
            style.specifiedFlags = -1;
            style.fill = Colour.BLACK;
            style.fillRule = FillRule.NonZero;
            style.fillOpacity = 1f;
            style.stroke = null;
            style.strokeOpacity = 1f;
            style.strokeWidth = new Length(1f);
            style.strokeLineCap = LineCaps.Butt;
            style.strokeLineJoin = LineJoin.Miter;
            style.strokeMiterLimit = 4f;
            style.strokeDashArray = null;
            style.strokeDashOffset = new Length(0f);
            style.opacity = 1f;
            style.color = Colour.BLACK;
            style.fontFamily = null;
            style.fontSize = new Length(12f);
            style.fontWeight = 400;
            style.fontStyle = FontStyle.Normal;
            style.textDecoration = TextDecoration.None;
            style.direction = TextDirection.LTR;
            style.textAnchor = TextAnchor.Start;
            style.overflow = true;
            style.clip = null;
            style.markerStart = null;
            style.markerMid = null;
            style.markerEnd = null;
            style.display = Boolean.TRUE;
            style.visibility = Boolean.TRUE;
            style.stopColor = Colour.BLACK;
            style.stopOpacity = 1f;
            style.clipPath = null;
            style.clipRule = FillRule.NonZero;
            style.mask = null;
            style.solidColor = null;
            style.solidOpacity = 1f;
            style.viewportFill = null;
            style.viewportFillOpacity = 1f;
            style.vectorEffect = VectorEffect.None;
            return style;
        }

        @Override
        public Object clone() {
            try {
                Style style = (Style) super.clone();
                // The dash array and font list are copied so the clone can change them alone;
                // paints and other objects stay shared with the original.
                if (strokeDashArray != null) {
                    style.strokeDashArray = strokeDashArray.clone();
                }
                if (fontFamily != null) {
                    style.fontFamily = new ArrayList<>(fontFamily);
                }
                return style;
            } catch (CloneNotSupportedException e) {
                // Style implements Cloneable, so this branch is not expected to run.
                throw new InternalError(e.toString());
            }
        }
    }

    /** Bold and italic from a style, for Typeface.create. */
    static int typefaceStyle(Style style) {
        // A weight of 600 or more counts as bold, and oblique is drawn as italic.
        boolean bold = style.fontWeight != null && style.fontWeight >= 600;
        boolean italic = style.fontStyle == Style.FontStyle.Italic || style.fontStyle == Style.FontStyle.Oblique;
        if (bold && italic) return Typeface.BOLD_ITALIC;
        return bold ? Typeface.BOLD : (italic ? Typeface.ITALIC : Typeface.NORMAL);
    }
}
