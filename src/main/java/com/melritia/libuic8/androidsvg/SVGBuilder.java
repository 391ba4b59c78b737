package com.melritia.libuic8.androidsvg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melritia.libcentric8.util.C8Util;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

//will generate SVG in from of SVG object model
public class SVGBuilder
{
    private static String TAG = "SVGBuilder";

    public static final int MENU_APPEARANCE_FONT_WEIGHT = 0;
    public static final int MENU_APPEARANCE_FONT_STYLE = 1;
    public static final int MENU_APPEARANCE_FONT_DECORATION = 2;

    /**
     * Single-letter path command names. PathSerializer writes them as tokens into a d attribute,
     * and PathCreate and PathList use them as the PathCmd.cmd keys they switch on, so changing one
     * changes both the output text and the command matching.
     */
    public static final String MOVETO = "M";
    public static final String LINETO = "L";
    public static final String CLOSE = "Z";
    public static final String ARCTO = "A";
    public static final String CUBICTO = "C";
    public static final String QUADTO = "Q";

    /**
     * Default size of the rectangle that createTextObject places at the origin; the text inside it
     * is positioned at half these values, (50, 50).
     */
    public static final int RECT_WIDTH = 100;
    public static final int RECT_HEIGHT = 100;

    public static final int[] STROKE_WIDTH = {1,2, 3, 4, 5};
    public static final String[] STROKE_DASH_ARRAY = {"0", "3","3,6","6", "12,6", "18,6,6,6","18,9"};
    /**
     * Marker size and fill tables read by createMarker at index lineDash + 5 * style, giving three
     * style rows of five entries each. Example: style 1 with lineDash 2 gives index 7, a size of 5
     * and a fill flag of 1, so the marker path is filled with the stroke paint.
     */
    public static final float[] MARKER_STYLE_VALUE = {12f, 7f, 6f, 5f, 5f, 10f, 6f, 5f, 4f, 4f,10f, 6f, 5f, 4f, 4f};
    public static final int[] MARKER_FILL_VALUE = {0, 0, 0, 0, 0, 1,1,1,1,1,1,1,1,1,1};
    /**
     * Pixel text sizes picked by the editor's current size index in
     * RendererStateHelper.getTextRect(SVG.Text, String). Index 4 gives 12, and any index outside
     * 0..15 is out of range.
     */
    public static final int[] FONT_SIZES = {8,9,10,11,12,14,16,18,20,24,28,32,36,40,44,48};
    public static final String[] TEXT_ALIGN = { "start", "middle", "end"};

    /**
     * Declaration order matters: getMarkerDir picks a value by (index - 1) % 3, so index 1 maps to
     * END, 2 to START and 3 to BOTH.
     */
    public enum MARKER_DIR { END, START, BOTH }

    /**
     * Formats every number written into path data and transform strings. The English symbols force
     * '.' as the decimal separator whatever the device locale. The pattern "0" prints no grouping
     * and no trailing zeros, so 3.0 becomes "3" and 2.5 stays "2.5".
     */
    public static final DecimalFormat df = new DecimalFormat("0", new DecimalFormatSymbols(Locale.ENGLISH));

    static
    {
        // Allows up to eight fraction digits; any further digits are rounded away by the
        // formatter's default half-even rounding.
        df.setMaximumFractionDigits(8); //adjust as needed
    }

    /**
     * DOM document under construction. svg() replaces it on each run and sets it to null on
     * failure. Every element and attribute factory below calls it directly, so they may only run
     * after svg() has succeeded during the same parse.
     */
    private static Document document;
    /**
     * findByNumber reads it: while it is false, a grouping group is matched on its own number and
     * its children are never searched.
     */
    public static boolean isEditGroup; //when set, objects inside grouping groups can be found by number
    /**
     * The object that parse() handled just before the current one. It is stored after that
     * object's element is created and before its children are visited, so in the depth-first walk
     * the first child of a container sees that container here. parse() relies on it being set when
     * a Rect is reached, which holds when the walk starts at an SVG.Svg root.
     */
    static SVG.SvgObject svgObjectLast = null;
    /**
     * Added to System.nanoTime() in getUniqueId and incremented on every call, so two calls that
     * read the same clock value still produce different numbers.
     */
    private static long counter = 0;

    /**
     * Computes the drawing surface size in whole units. Width comes from the root width at the
     * render DPI. Height follows the viewBox aspect ratio when a viewBox exists, otherwise the
     * root height, otherwise it equals the width. Example: width 300 with a 600 x 400 viewBox
     * gives height 300 * 400 / 600 = 200. Both values are rounded up with Math.ceil. Without a
     * root width the size is a fixed 588 x 600.
     */
    public static double[] getRootRect(SVG svg)
    {
        double surface[];

        SVG.Svg root = svg.getRootElement();
        final float DPI = svg.getRenderDPI();

        if(root.width != null)
        {
            float width = root.width.floatValue(DPI);
            float height = width;

            // The viewBox ratio takes precedence over an explicit height, so a root with both
            // keeps the viewBox proportions.
            if(root.viewBox != null)
            {
                height = root.viewBox.height * width / root.viewBox.width;
            }
            else if(root.height != null)
            {
                height = root.height.floatValue(DPI);
            }

            surface = new double[]{Math.ceil(width), Math.ceil(height)};
        }
        else
        {
            surface = new double[]{Math.ceil(588), Math.ceil(600)};
        }
        return surface;
    }


    /**
     * Removes every entry identical (==, not equals) to child from the group's child list, so
     * duplicate references are all removed. The iterator's own remove is used because removing
     * through the list during a for-each walk would throw ConcurrentModificationException. A null
     * child is a no-op.
     */
    public static void removeChild(SVG.Group group, SVG.SvgObject child)
    {
        if (child == null)
        {
            return;
        }
        Iterator<SVG.SvgObject> iter = group.getChildren().iterator();
        for (;iter.hasNext();)
        {
            SVG.SvgObject obj = iter.next();
            if (obj == child)
            {
                iter.remove();
            }
        }
    }

   public StringWriter toXml(SVG svg) throws IllegalArgumentException, IllegalStateException, IOException
   {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        return writer;
   }

    /**
     * Depth-first conversion of one object and its subtree into DOM elements under node. The
     * instanceof checks run in order, so an object is handled by the first branch its type
     * matches; the Group branch sends clipPath, defs, switch and use on to their own builders. An
     * unsupported or null object is logged and skipped together with its whole subtree. Call it
     * with the SVG.Svg root and a null node, because svg() creates the shared document and
     * attaches the root element to it.
     */
    public static void parse(SVG.SvgObject svgObject, Element node)
    {
        Element element;

         if (svgObject instanceof SVG.Svg)
        {
            element = svg((SVG.Svg) svgObject, node);
        }
        else  if (svgObject instanceof SVG.Group)
        {
            element = group((SVG.Group) svgObject, node);
        }
        //rectangle inside a regular group
         else  if (svgObject instanceof SVG.Rect && ((SVGBuilder.svgObjectLast.getClass().getSimpleName()).equals("Group")))
        {
            // Chooses between rect() and rectClip() by the exact simple class name of the
            // previously handled object. Only a plain Group gives "Group", so a rect that follows
            // a ClipPath, any other Group subclass, or another leaf is written through rectClip()
            // instead.
            element = rect((SVG.Rect) svgObject, node );
        }
        //rectangle inside a clipPath
        else  if (svgObject instanceof SVG.Rect)
        {
            element = rectClip((SVG.Rect) svgObject, node );
        }
        else if (svgObject instanceof SVG.Ellipse)
        {
            element = ellipse((SVG.Ellipse) svgObject, node);
        }
        else if (svgObject instanceof SVG.Text)
        {
            element = text((SVG.Text) svgObject, node);
        }
        else if (svgObject instanceof SVG.TSpan)
        {
            element = tspan((SVG.TSpan) svgObject, node);
        }
        else if (svgObject instanceof SVG.Image)
        {
            element = image((SVG.Image) svgObject, node);
        }
        else if (svgObject instanceof SVG.Path)
        {
            element = path((SVG.Path) svgObject, node );
        }
        else if (svgObject instanceof SVG.Marker)
        {
            element = marker((SVG.Marker) svgObject, node );
        }
        else
        {
            if (svgObject != null)
            {
                Log.d(TAG,"!!!!!!!!!!Unsupported object.Class:" + svgObject.getClass().getName());
            }
            else
            {
                Log.d(TAG,"SVG object is null");
            }
            return;
        }
        // Set before the children are visited so that a container's first child sees the container
        // in svgObjectLast.
        SVGBuilder.svgObjectLast = svgObject;
        // node is null only for the root call, and svg() has already appended the root element to
        // the document.
        if (node != null)
        {
            node.appendChild(element);
        }
        if (svgObject instanceof SVG.SvgContainer)
        {
            // A null element, as returned when svg() fails, stops the recursion, so nothing below
            // a broken root is built.
            if (element != null)
            {
                List<SVG.SvgObject> children = ((SVG.SvgContainer) svgObject).getChildren();
                if (children != null)
                {
                    for (SVG.SvgObject child : children)
                    {
                        parse(child, element);
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh namespace-aware DOM document, replacing any earlier one, and creates the root
     * svg element with position, size, viewBox and preserveAspectRatio. Any exception prints its
     * stack trace, sets document to null and returns null. parse() then skips the children and
     * getSvgDoc() returns null.
     */
    private static Element svg(SVG.Svg object, Element node)
    {
        Element svgNode;
        try
        {
            DocumentBuilderFactory dbFactory =  DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            document = dbFactory.newDocumentBuilder().newDocument();
            svgNode = createBaseElement(object, SVGParser.SVGElem.svg);
            // createAttrInt truncates each length toward zero, so a width of 300.9 is written as
            // "300".
            addDimensionAttributes(svgNode, object.x, object.y, object.width, object.height);
            addViewBox(svgNode, object.viewBox);
            addPreserveAspectRatio(svgNode, object.preserveAspectRatio);
            document.appendChild(svgNode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            document = null;
            return null;
        }

        return svgNode;
    }

    /**
     * Builds a text element directly rather than through createBaseElement, so no fill="none"
     * default is added. Only the first x and first y entries are written, moved by the same offset
     * as the sibling shape and truncated to whole numbers. Example: x 50 and y 50 with a shift of
     * (20, -10) give x="70" y="40".
     */
    private static Element text(SVG.Text object, Element node)
    {
        Element textNode = document.createElement(SVGParser.SVGElem.text.name());
        addAttributesNamespace(textNode, object.mapNameSpace);
        addAttributesCore(textNode, object.id, object.spacePreserve);

        SVG.Style style = object.style != null ? object.style : object.baseStyle;
        addAttributesStyle(textNode, style, object.classNames);

        // The text must have a sibling object whose parent is a Group, because both the cast and
        // the rotation lookup depend on it.
        float[] shift = getTextCoordShiftForSerialize(object.getSiblingObject());
        addTextAttributes(textNode, new SVG.Length(object.x.get(0).floatValue() + shift[0]), new SVG.Length(object.y.get(0).floatValue() + shift[1])); //position attributes
        return textNode;
    }

    /**
     * Returns the offset by which text must move so that it stays centred on a rotated sibling
     * shape. When the sibling's group is rotated by more than 0.01 degrees, the offset is the
     * sibling's centre from getRectCenter minus its intrinsic centre; getRectCenter maps the
     * centre through the sibling's matrix and back through the main parent group's prev matrix.
     * Otherwise the offset is (0, 0). Example: a mapped centre of (70, 40) and an intrinsic centre
     * of (50, 50) give (20, -10).
     */
    static float[] getTextCoordShiftForSerialize(SVG.SvgObject sibling)
    {
        float rotation = getRotation(((SVG.Group)sibling.parent).transform);
        float[] center = getRectCenter(sibling.getIntristicRect(), sibling);
        RectF rect = sibling.getIntristicRect();
        // Angles within 0.01 degrees of zero count as unrotated, so tiny residual angles left by
        // matrix arithmetic produce no shift.
        if (Math.abs(rotation) > 0.01)
        {
            return new float[]{center[0] - rect.centerX(), center[1] - rect.centerY()};
        }
        return new float[]{0,0};
    }

    /**
     * Builds a tspan element positioned like text(): the first x and y plus the offset computed
     * from the parent text's sibling, truncated to integers, so text and tspan move together. Only
     * the first child is written as character content, and it must be an SVG.TextSequence. Its
     * text is escaped with C8Util.escapeXMLChars before it becomes a DOM text node; serializeSvg
     * later passes the whole output through C8Util.unescapeXMLChars.
     */
    private static Element tspan(SVG.TSpan object, Element node)
    {
        Element tspanNode = document.createElement(SVGParser.SVGElem.tspan.name());
        addAttributesNamespace(tspanNode, object.mapNameSpace);
        addAttributesCore(tspanNode, object.id, object.spacePreserve);
        float[] shift = getTextCoordShiftForSerialize(((SVG.Text)object.parent).getSiblingObject());
        addTextAttributes(tspanNode, new SVG.Length(object.x.get(0).floatValue() + shift[0]), new SVG.Length(object.y.get(0).floatValue() + shift[1])); //position attributes
        if (object.children != null && object.children.size() > 0)
        {
            SVG.TextSequence textSequence = (SVG.TextSequence) object.children.get(0);
            String unicodeText = C8Util.escapeXMLChars(textSequence.text);
            tspanNode.appendChild(document.createTextNode(unicodeText));
        }
        return tspanNode;
    }

    /**
     * Writes x and y as truncated integers, so 12.7 is written as "12". Null lengths or a null
     * node add nothing.
     */
    static void addTextAttributes(Element node, SVG.Length x, SVG.Length y)
    {
        if (node == null)
        {
            return;
        }
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.x, x));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.y, y));
    }


    /**
     * When the path's main parent group has a transform, the path goes through
     * getPathForSerialize. That call may replace path.d on this same object, not on a copy, with
     * shifted coordinates before the path is written.
     */
    private static Element path(SVG.Path object, Element node)
    {
        Element pathNode = createBaseElement(object, SVGParser.SVGElem.path);
        SVG.Path path = object;
        if (object.getMainParentGroup() != null && object.getMainParentGroup().transform != null)
        {
            path = getPathForSerialize(object);
        }
        addPathAttributes(pathNode, path);
        return pathNode;
    }

    /**
     * Writes a marker element whose size, viewBox, reference point, units and orientation come
     * from addMarkerAttributes.
     */
    private static Element marker(SVG.Marker object, Element node)
    {
        Element markerNode = createBaseElement(object, SVGParser.SVGElem.marker);
        addMarkerAttributes(markerNode, object);
        return markerNode;
    }

    //Common attributes among all elements
    private static Element createBaseElement(SVG.SvgElementBase object, SVGParser.SVGElem svgElem)
    {
        // Writes the namespace entries, the id and xml:space, then the style attributes, taking
        // style in preference to baseStyle. A style without a fill gets fill="none" on graphics
        // elements and viewBox containers that are not direct children of a clipPath. The SVG
        // default fill is black, so without this an unfilled shape would be read back as filled.
        // When there is no style at all, no fill attribute is written.
        Element node = document.createElement(svgElem.name());
        addAttributesNamespace(node, object.mapNameSpace);

        addAttributesCore(node, object.id, object.spacePreserve);

        SVG.Style style = null;
        if (object.style != null)
        {
            style = object.style;
        }
        else if  (object.baseStyle!=null)
        {
            style = object.baseStyle;
        }

        addAttributesStyle(node, style, object.classNames);
        if (style != null && style.fill == null)
        {
            if (!(object.parent instanceof SVG.ClipPath) && (object instanceof SVG.GraphicsElement || object instanceof SVG.SvgViewBoxContainer))
            {
                addAttrToElem(node, createAttr(SVGParser.SVGAttr.fill, "none"));
            }
        }
        return node;
    }

    /**
     * Writes a rect whose position comes from getRectForSerialize, so a rotated rect is moved onto
     * the centre that getRectCenter reports while its width and height stay the same. All four
     * values are truncated to integers.
     */
    private static Element rect(SVG.Rect object, Element node)
    {
        Element rectNode = createBaseElement(object, SVGParser.SVGElem.rect);
        RectF rect = getRectForSerialize(object);
        addDimensionAttributes(rectNode, new SVG.Length(rect.left), new SVG.Length(rect.top), new SVG.Length(rect.width()), new SVG.Length(rect.height()));
        addRectAttributes(rectNode, object.rx, object.ry);
        return rectNode;
    }

    /**
     * Writes a clip rect from its intrinsic rect as it stands, with no rotation adjustment.
     */
    private static Element rectClip(SVG.Rect object, Element node)
    {
        Element rectNode = createBaseElement(object, SVGParser.SVGElem.rect);
        RectF rect = getRectForSerializeClip(object);
        addDimensionAttributes(rectNode, new SVG.Length(rect.left), new SVG.Length(rect.top), new SVG.Length(rect.width()), new SVG.Length(rect.height()));
        addRectAttributes(rectNode, object.rx, object.ry);
        return rectNode;
    }

    /**
     * Writes an ellipse whose centre comes from getEllipseCenterForSerialize and whose radii are
     * unchanged, all truncated to integers.
     */
    private static Element ellipse(SVG.Ellipse object, Element node)
    {
        Element ellipseNode = createBaseElement(object, SVGParser.SVGElem.ellipse);
        float[] center = getEllipseCenterForSerialize(object);
       addEllipseAttributes(ellipseNode, new SVG.Length(center[0]), new SVG.Length(center[1]), object.rx, object.ry);
        return ellipseNode;
    }

    /**
     * Writes an image with its own x, y, width and height. addImageAttributes sets a new unique
     * id, which replaces the id written by createBaseElement, so the image id changes on every
     * serialization. The transform is written as translate plus scale from the image's own
     * transform matrix.
     */
    private static Element image(SVG.Image object, Element node)
    {
        Element imageNode = createBaseElement(object, SVGParser.SVGElem.image);
        addDimensionAttributes(imageNode, object.x, object.y, object.width, object.height);
        addImageAttributes(imageNode, object.href, object.preserveAspectRatio);
        addAttributesTransform(imageNode, object.transform);
        return imageNode;
    }

    /**
     * Dispatches group subclasses to their own builders; any other group becomes a g element. The
     * checks are ordered, so a subclass that matches several types goes to the first match.
     */
    private static Element group(SVG.Group object, Element node)
    {
        if (object instanceof SVG.ClipPath)
        {
            return clipPath((SVG.ClipPath) object, node);
        }
        else if (object instanceof SVG.Defs)
        {
            return defs((SVG.Defs) object, node);
        }
        else if (object instanceof SVG.Switch)
        {
            return Switch((SVG.Switch) object, node);
        }
        else if (object instanceof SVG.Use)
        {
            return use((SVG.Use) object, node);
        }
        else
        {
            return g(object, node);
        }
    }

    /**
     * defs, switch and use are written as bare elements with no attributes; parse() still appends
     * their children.
     */
    private static Element  defs(SVG.Defs object, Element node)
    {
         return document.createElement(SVGParser.SVGElem.defs.name());
    }

    private static Element  Switch(SVG.Switch object, Element node)
    {
        return document.createElement("switch");
    }

    private static Element  use(SVG.Use object, Element node)
    {
        return document.createElement(SVGParser.SVGElem.use.name());
    }

    /**
     * A g element carrying the base attributes and the transform that
     * addAttributesTransform(Element, SVG.Group) chooses by the group's level.
     */
    private static Element g(SVG.Group object, Element node)
    {
        Element gNode =  createBaseElement(object, SVGParser.SVGElem.g);
        addAttributesTransform(gNode, object);
        return gNode;
    }

    /**
     * A clipPath element carrying the base attributes and the object's style, with style taken
     * before baseStyle.
     */
    private static Element clipPath(SVG.ClipPath object, Element node)
    {
        Element clipPathNode = createBaseElement(object, SVGParser.SVGElem.clipPath);
        SVG.Style style = object.style != null ? object.style : object.baseStyle;
        addAttributesStyle(clipPathNode, style, object.classNames);
        return clipPathNode;
    }

    /**
     * Creates an attribute named after the enum constant with underscores turned into hyphens, so
     * fill_rule becomes "fill-rule" and stroke_width becomes "stroke-width". A null value returns
     * null, which addAttrToElem ignores, so callers can pass optional values without checking
     * them.
     */
    static Attr createAttr(SVGParser.SVGAttr svgAttr, String val)
    {
        if (val==null)
        {
            return null;
        }
        Attr attr = document.createAttribute(svgAttr.name().replace('_', '-'));
        attr.setValue(val);
        return attr;
    }

    /**
     * Creates a plain attribute whose qualified name is "xlink:" followed by the enum name, for
     * example "xlink:href". It is not created through createAttributeNS, and no underscore
     * replacement is applied. A null value gives null.
     */
    static Attr createAttrNS(String namespace, SVGParser.SVGAttr svgAttr, String val)
    {
        if (val==null)
        {
            return null;
        }
        Attr attr = document.createAttribute("xlink:" + svgAttr.name()); //namespace is written as a prefix
        attr.setValue(val);
        return attr;
    }

    /**
     * Uses SVG.Length.toString(), so the value keeps whatever text form Length produces, unlike
     * createAttrInt.
     */
    static Attr createAttr(SVGParser.SVGAttr svgAttr, SVG.Length length)
    {
        if (length==null)
        {
            return null;
        }
        return createAttr(svgAttr, length.toString());
    }

    /**
     * Writes the length truncated toward zero as a whole number: 12.9 becomes "12" and -0.7
     * becomes "0". A null length gives null and therefore no attribute.
     */
    static Attr createAttrInt(SVGParser.SVGAttr svgAttr, SVG.Length length)
    {
        if (length==null)
        {
            return null;
        }
        return createAttr(svgAttr, "" + (int)(length.floatValue()));
    }

    static void prettyPrint(Matrix matrix)
    {
        DecimalFormat fraction = new DecimalFormat("0", new DecimalFormatSymbols(Locale.ENGLISH));
        fraction.setMaximumFractionDigits(3); //adjust as needed

        float[] values = new float[9];
        matrix.getValues(values);

        //calculate rotation angle (radians):
        float rotation = (float) Math.atan2(values[3], values[0]);
        float scale = (float) (Math.sqrt(values[0] * values[0] + values[1] * values[1]));

        double rotationRadians = (double) rotation;
        double degrees = 0.0;
        if (values[0] != 0)
        {
            degrees = Math.toDegrees(rotationRadians);
        }
        else if (values[3] != 0)
        {
            degrees = values[3];
        }
    }

    /**
     * Writes a transform built from the translation and the diagonal scale terms only; a null
     * matrix writes nothing. Used for images.
     */
    static void addAttributesTransform(Element node, Matrix matrix)
    {
        if (matrix == null)
        {
            return;
        }
        String value = getTranslateScaleString(matrix);
        addAttrToElem(node, SVGParser.SVGAttr.transform.name(), value);
    }

    /**
     * Gives "translate(tx,ty) scale(sx,sy)" from matrix values 2, 5, 0 and 4; the skew terms at
     * values 1 and 3 are not included. Example: scaling by 2 and 3 and then translating by (10,
     * 20) gives "translate(10,20) scale(2,3)".
     */
    static String getTranslateScaleString(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);

        String translate = getTranslationString(values);
        String scale = getScaleString2(matrix);
        return translate + " "  +  scale;
    }

    /**
     * Writes one transform attribute, chosen by the group's nesting level from getLevel(). Level 0
     * also marks the element with group="true" and writes the translation. Level 1 writes the
     * uniform scale, and level 2 writes rotate(angle,0,0) only when the angle is non-zero. Level 3
     * writes the translation or, when flip is set, translate plus scale together with the locx,
     * locy, flip and ori attributes. Deeper levels derive the transform from the first graphics
     * child or, failing that, from the matrix entries. A missing node, group or transform writes
     * nothing.
     */
    static void addAttributesTransform(Element node, SVG.Group group)
    {
        if (node == null || group == null || group.transform == null)
        {
            return;
        }
        String value = null;
        Matrix matrix = group.transform;
        float[] values = new float[9];
        matrix.getValues(values);
        // Degrees from getRotation. The level 2 and deeper branches compare it with exactly 0.0,
        // unlike the 0.01 tolerance used by the serialize helpers.
        double angle = getRotation(matrix);
        SVG.SvgObject firstChild = getFirstChild(group);
        int level = group.getLevel();
        switch (level)
        {
            case 0:
                addAttrToElem(node, SVGParser.SVGAttr.group.name(), "true");
                value = getTranslationString(values);
                break;
            case 1:
                value = getScaleString(matrix);
                break;
            case 2:
                if (angle != 0.0)
                {
                    value = getRotationString(angle);
                }
                break;
            case 3:
                if (group.flip == null)
                {
                    value = getTranslationString(values);
                }
                else
                {
                    value = getTranslateScaleString(matrix);
                    addAttributesTransformC8(node, group);
                }
                break;
            default:
                if (level >=0 && level <=3)
                {
                    Log.e(TAG,"Error. Wrong group level:" + level);
                    break;
                }
                else if (firstChild != null && !(firstChild instanceof SVG.Image))
                {
                    // For a deeper group whose first graphics child is a rect, ellipse or path, a
                    // non-zero angle is written as a rotate about that child's centre:
                    // getRectCenter for a rect or ellipse, getRotationCenter for a path. A zero
                    // angle or another child type writes no transform, and the matrix fallbacks
                    // below are not tried.
                    if (firstChild instanceof SVG.Rect)
                    {
                        if (angle != 0.0)
                        {
                            SVG.Rect rect = (SVG.Rect) firstChild;
                            float[] center = getRectCenter(rect);
                            value = getRotationTransformString((float) angle, center);
                        }
                    }
                    else if (firstChild instanceof SVG.Ellipse)
                    {
                        if (angle != 0.0)
                        {
                            float[] center = getRectCenter(firstChild.getIntristicRect(), firstChild);
                            value = getRotationTransformString((float) angle, center);
                        }
                    }
                    else if (firstChild instanceof SVG.Path)
                    {
                        if (angle != 0.0)
                        {
                            SVG.Path path = (SVG.Path) firstChild;
                            RectF rect = path.getIntristicRect();
                            value = getRotationTransformString((float) angle, path.getRotationCenter());
                        }
                    }
                }
                else if (values[2] != 0 || values[5] != 0)
                {
                    // Fallback used when there is no first child or it is an image: a non-zero
                    // translation wins, so values 2 and 5 of (5, 0) give "translate(5,0)".
                    value = getTranslationString(values);
                }
                else if ((values[0] != 1 || values[4] == values[0]) && values[1] == 0 && values[3] == 0)
                {
                    // Reached with zero translation and zero skew. The condition holds for any
                    // diagonal matrix except one with scaleX exactly 1 and scaleY different from
                    // 1. The identity gives "scale(1)" and a uniform 2 gives "scale(2)".
                    value = getScaleString(matrix);
                }
                else if (values[1] != 0 || values[3] != 0) //rotation
                {
                    // When skew is present, a rotation about the origin is written only if value 1
                    // is non-zero.
                    if (values[1] != 0)
                    {
                        value = getRotationString(angle);
                    }
                }
                break;
        }
        if (value != null)
        {
            addAttrToElem(node, SVGParser.SVGAttr.transform.name(), value);
        }
    }

    /**
     * Writes the editor's placement attributes: locx and locy as float text, flip and ori as
     * integers, each only when set. Within this class it is called only for level-3 groups that
     * have a flip value.
     */
    static void addAttributesTransformC8(Element node, SVG.Group group)
    {
        if (group.locx != null)
        {
            addAttrToElem(node, SVGParser.SVGAttr.locx.name(), "" + group.locx.floatValue());
        }
        if (group.locy != null)
        {
            addAttrToElem(node, SVGParser.SVGAttr.locy.name(), "" + group.locy.floatValue());
        }
        if (group.flip != null)
        {
            addAttrToElem(node, SVGParser.SVGAttr.flip.name(), "" + group.flip.intValue());
        }
        if (group.ori != null)
        {
            addAttrToElem(node, SVGParser.SVGAttr.ori.name(), ""+ group.ori.intValue());
        }
    }

    /**
     * Translation from matrix values 2 and 5, for example "translate(12.5,-3)".
     */
    public static String getTranslationString(float[] values)
    {
        return "translate(" + df.format(values[2]) + "," + df.format(values[5]) + ")";
    }
    /**
     * Uniform scale taken as the length of the matrix's first row, so a rotation does not distort
     * it. Example: scale 2 rotated by 30 degrees stores 1.732 and -1, giving sqrt(3 + 1) = 2 and
     * "scale(2)".
     */
    public static String getScaleString(Matrix matrix)
    {
        float scale = getScale(matrix);
        return "scale(" + df.format(scale) + ")";
    }

    /**
     * Separate x and y scales read straight from diagonal values 0 and 4, for example
     * "scale(2,3)".
     */
    public static String getScaleString2(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        String scale = df.format(values[0]) + "," + df.format(values[4]);
        return "scale(" + scale + ")";
    }

    /**
     * Rotation about the origin: 30 degrees gives "rotate(30,0,0)".
     */
    public static String getRotationString(double degrees)
    {
        return "rotate(" + df.format(degrees) + ",0,0)";
    }

    /**
     * Rotation about a given centre: 30 degrees at (50, 40) gives "rotate(30,50,40)".
     */
    public static String getRotationTransformString(float degrees, float[] center)
    {
        return "rotate(" + df.format(degrees) + "," + df.format(center[0]) + "," + df.format(center[1]) + ")";
    }

    /**
     * Finds the first graphics element or image in depth-first child order. ClipPath children are
     * skipped. The first other Group met is searched and its result is returned even when null, so
     * later siblings of that group are not examined. Other child types are passed over, and a null
     * group gives null.
     */
    static SVG.SvgObject getFirstChild(SVG.Group group)
    {
        if(group == null)
        {
            return null;
        }
        for (SVG.SvgObject child : group.children)
        {
            if (child instanceof SVG.GraphicsElement || child instanceof SVG.Image)
            {
                return child;
            }
            else
            {
                if (child instanceof SVG.ClipPath)
                {
                    continue;
                }
                else if (child instanceof SVG.Group)
                {
                    return getFirstChild((SVG.Group) child);
                }
            }
        }
        return null;
    }

    /**
     * Copies each map entry onto the element as a plain attribute whose name is the key, so a
     * prefixed key is written as that prefixed name. A null node or a null or empty map adds
     * nothing, and null values are skipped by addAttrToElem.
     */
    static void addAttributesNamespace(Element node, Map<String, String> mapNameSpace)
    {
        if (node == null || mapNameSpace == null || mapNameSpace.size()==0)
        {
            return;
        }
        for (String key : mapNameSpace.keySet())
        {
            String value = mapNameSpace.get(key);
            addAttrToElem(node, key, value); //'key' should contain namespace
        }
    }

    /**
     * Builds the rect's untransformed bounds from x, y, width and height, then takes its centre
     * through getObjCenter. All four lengths must be non-null.
     */
    static float[] getRectCenter(SVG.Rect rect)
    {
        RectF rectF = new RectF(rect.x.floatValue(), rect.y.floatValue(), rect.x.floatValue() + rect.width.floatValue(), rect.y.floatValue() + rect.height.floatValue());
        return getRectCenter(rectF, rect);
    }

    static float[] getRectCenter(RectF rect, SVG.SvgObject entity)
    {
        return getObjCenter(rect, entity);
    }

    /**
     * Returns the centre of an object in the coordinate space its main parent group starts from.
     * An ungrouped object with a rotate group returns that group's stored cx and cy. Otherwise
     * rect is mapped in place through the object's matrix, which changes the caller's RectF; its
     * centre is taken and mapped back through the inverse of the main parent group's prev matrix.
     * Example: matrix translate(10,0) turns (0,0,20,20) into (10,0,30,20), centre (20,10), and a
     * prev of translate(5,0) gives (15,10). With no main parent group it logs and returns null.
     */
    static float[] getObjCenter(RectF rect, SVG.SvgObject entity)
    {
        if (entity.isUngroupped)
        {
            SVG.Group group = entity.getRotateGroup();
            if (group != null)
            {
                return new float[]{group.cx, group.cy};
            }
            // An ungrouped object without a rotate group falls through to the matrix-based
            // calculation after logging.
            Log.e(TAG, "!!!!!!!!!!!! Error. getObjCenter isUngroupped. No rotation group");
        }
        entity.matrix.mapRect(rect);
        SVG.Group parent = entity.getMainParentGroup();
        if (parent == null)
        {
            Log.e(TAG, "No Parent Group found!!!!!!!!!");
            return null;
        }
        Matrix matrix = new Matrix(parent.prev);
        float[] pt = { rect.centerX(), rect.centerY() } ;
        Matrix invertedMatrix = new Matrix();
        matrix.invert(invertedMatrix);
        invertedMatrix.mapPoints(pt);
        return pt;

    }

    /**
     * Returns the rect's bounds for writing. When its parent group is rotated by more than 0.01
     * degrees and the rect is not ungrouped, the bounds are moved so their centre equals
     * getRectCenter's result, keeping width and height. Example: x 0, y 0, 100 x 50 has centre
     * (50, 25); a computed centre of (80, 25) gives dx 30 and x 30. The parent must be a Group.
     */
    static RectF getRectForSerialize(SVG.Rect rect)
    {
        float rotation = getRotation(((SVG.Group)rect.parent).transform);
        float[] center = getRectCenter(rect);
        RectF rectF = new RectF(rect.x.floatValue(), rect.y.floatValue(),     rect.x.floatValue() + rect.width.floatValue(), rect.y.floatValue() + rect.height.floatValue());
        if (Math.abs(rotation) > 0.01 && !rect.isUngroupped)
        {
            float dx = center[0] - rectF.centerX();
            float dy = center[1] - rectF.centerY();
            rectF.left += dx;
            rectF.top += dy;
            rectF.right = rectF.left + rect.width.floatValue();
            rectF.bottom = rectF.top + rect.height.floatValue();
            return rectF;
        }
        return rectF;
    }

    static RectF getRectForSerializeClip(SVG.Rect rect)
    {
        return rect.getIntristicRect();
    }

    /**
     * When the parent group is rotated by more than 0.01 degrees, every path point moves by the
     * difference between getRotationCenter() and the intrinsic rect's centre. The result is stored
     * as a new path.d on the same object, which is also returned. Two passes are needed:
     * PathDefinitionShift applies the offset while recording, with anchor -1 and isMove false so
     * that every pair and arc end point moves. Replaying it into a fresh PathDefinition then
     * yields a plain definition holding the shifted commands.
     */
    static SVG.Path getPathForSerialize(SVG.Path path)
    {
        float rotation = getRotation(((SVG.Group)path.parent).transform);
        float[] center = path.getRotationCenter();
        RectF rect = path.getIntristicRect();
        if (Math.abs(rotation) > 0.01)
        {
            float dx = center[0] - rect.centerX();
            float dy = center[1] - rect.centerY();
            PathDefinitionShift pathShift = new PathDefinitionShift(new float[]{dx, dy}, -1, false);
            path.d.enumeratePath(pathShift);
            path.d = new SVG.PathDefinition();
            pathShift.enumeratePath(path.d);
        }
        return path;
    }

    /**
     * Centre to write for an ellipse. When its parent group is rotated by more than 0.01 degrees
     * this is the transformed centre from getRectCenter; otherwise it is the stored cx and cy,
     * unchanged.
     */
    static float[] getEllipseCenterForSerialize(SVG.Ellipse ellipse)
    {
        float rotation = getRotation(((SVG.Group)ellipse.parent).transform);
        float[] center = getRectCenter(ellipse.getIntristicRect(), ellipse);
        if (Math.abs(rotation) > 0.01)
        {
            return center;
        }
        return new float[]{ellipse.cx.floatValue(), ellipse.cy.floatValue()};
    }

    /**
     * Same offset rule as getTextCoordShiftForSerialize, applied to a path. A copy of the
     * intrinsic rect goes to getRectCenter because getObjCenter maps its argument in place, so
     * rect itself stays untransformed for the subtraction. Example: a mapped centre of (60, 30)
     * and an intrinsic centre of (40, 30) give (20, 0).
     */
    static float[] getPathShiftForSerialize(SVG.Path path)
    {
        float rotation = getRotation(((SVG.Group)path.parent).transform);
        RectF rect = path.getIntristicRect();
        float[] center = getRectCenter(new RectF(rect), path);
        if (Math.abs(rotation) > 0.01)
        {
            return new float[]{center[0] - rect.centerX(), center[1] - rect.centerY()};
        }
        return new float[]{0,0};
    }

    /**
     * Rotation in degrees from matrix values 3 (the sine term) and 0 (the cosine term) via atan2,
     * between -180 and 180. Example: rotate(30) stores 0.866 and 0.5, giving 30. When value 0 is
     * exactly zero the result is 90 or -90 by the sign of value 3, or 0 if both are zero. A null
     * matrix gives 0.
     */
    public static float getRotation(Matrix matrix)
    {
        if(matrix == null)
        {
            return 0.0f;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        double angle = 0.0;
        if (values[0] != 0)
        {
            angle = Math.toDegrees(Math.atan2(values[3], values[0]));
        }
        else
        {
            if (values[3] > 0)
            {
                angle = 90.0;
            }
            if (values[3] < 0)
            {
                angle = -90.0;
            }
        }
        return (float)angle;
    }

    /**
     * Length of the matrix's first row, values 0 and 1, which equals the uniform scale factor even
     * under rotation; getScaleString shows a worked value. A null matrix gives 1.
     */
    public static float getScale(Matrix matrix)
    {
        if(matrix == null)
        {
            return 1.0f;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[0];
        float scaleY = values[1];
        return (float)Math.sqrt(scaleX * scaleX + scaleY * scaleY);
    }

    public static float[] getScales(Matrix matrix)
    {
        if(matrix == null)
        {
            return new float[]{1.0f, 1.0f};
        }
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[] {0.0f, 3.0f};
    }

    /**
     * Translation as {value 2, value 5}; a null matrix gives {0, 0}.
     */
    static float[] getTranslate(Matrix matrix)
    {
        if(matrix == null)
        {
            return new float[]{0f, 0f};
        }
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[] {values[2], values[5]};
    }


    /**
     * Writes x, y, width and height as truncated integers. Each null length is skipped, and a null
     * node writes nothing.
     */
    static void addDimensionAttributes(Element node, SVG.Length x, SVG.Length y, SVG.Length width, SVG.Length height)
    {
        if (node == null)
        {
            return;
        }
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.x, x));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.y, y));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.width, width));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.height, height));
    }

    /**
     * Serializes path.d by replaying it into a PathSerializer, so moveTo(0,4) followed by
     * lineTo(14,12) gives d="M 0 4 L 14 12". path.d must be non-null.
     */
    static void addPathAttributes(Element node, SVG.Path path)
    {
        if (node == null)
        {
            return;
        }
        SVG.PathDefinition pathDefinition = path.d;
        PathSerializer pathSerializer = new PathSerializer();
        pathDefinition.enumeratePath(pathSerializer);
        String pathDef = pathSerializer.toString();
       addAttrToElem(node, createAttr(SVGParser.SVGAttr.d, pathDef));
    }

    /**
     * Records path commands with an offset added. Each coordinate pair passed to shift counts as
     * one anchor, numbered from 0 in call order, including control points. Arc end points count no
     * anchor and move only when every pair moves.
     * With isAnchorMove set, only the pair whose index equals selectedAnchor moves; otherwise
     * every pair moves.
     */
    public static class PathDefinitionShift extends SVG.PathDefinition
    {
        float[] shift; //shift before concatination
        int selectedAnchor = -1;
        boolean isAnchorMove = false;
        public PathDefinitionShift(float[] shift, int anchorIndex, boolean isMove)
        {
            // Copies the offset, so later changes to the caller's array do not move points
            // recorded afterwards.
            this.shift = new float[shift.length];
            System.arraycopy(shift, 0, this.shift, 0, shift.length);
            selectedAnchor = anchorIndex;
            isAnchorMove = isMove;
        }
        /**
         * Running anchor number. It starts at -1 and is incremented before each comparison, so the
         * first pair is anchor 0. It is never reset, so one instance numbers anchors across a
         * single replay, and reusing it continues the count. Example: a moveTo is 0, a cubicTo's
         * control points are 1 and 2 and its end point is 3, and a following lineTo is 4.
         * Selecting 3 with isAnchorMove moves only the cubic's end point.
         */
        int anchorCounter = -1;

        /**
         * Counts one anchor and offsets the given array in place when this anchor is the selected
         * one or when every point moves. The same array is returned.
         */
        float[] shift(float[] coords)
        {
            anchorCounter++;
            if (isAnchorMove)
            {
                if (anchorCounter == selectedAnchor)
                {
                    coords[0] += shift[0];
                    coords[1] += shift[1];
                }
            }
            else
            {
                coords[0] += shift[0];
                coords[1] += shift[1];
            }
            return coords;
        }

        /**
         * Radii, axis rotation and flags pass through unchanged; only the end point is offset.
         */
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y)
        {
            float[] out = new float[]{x, y};
            if (!isAnchorMove)
            {
                out[0] += shift[0];
                out[1] += shift[1];
            }
            super.arcTo(rx, ry, xAxisRotation, largeArcFlag, sweepFlag, out[0], out[1]);
        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
        {
            float[] start = shift(new float[]{x1, y1});
            float[] cross = shift(new float[]{x2, y2});
            float[] out = shift(new float[]{x3, y3});
            super.cubicTo(start[0], start[1], cross[0], cross[1], out[0], out[1]);
        }

        public void lineTo(float x, float y)
        {
            float[] out = shift(new float[]{x, y});
            super.lineTo(out[0], out[1]);
        }

        public void moveTo(float x, float y)
        {
            float[] out = shift(new float[]{x, y});
            super.moveTo(out[0], out[1]);
        }

        public void quadTo(float x1, float y1, float x2, float y2)
        {
            float[] start = shift(new float[]{x1, y1});
            float[] out = shift(new float[]{x2, y2});
            super.quadTo(start[0], start[1], out[0], out[1]);
        }
    }

    /**
     * Writes path commands as SVG path text: each command letter followed by space-separated
     * numbers formatted with df. Every command except moveTo starts with a space, so a moveTo
     * after other commands is joined straight onto the previous number; path syntax still
     * separates the two by the command letter. Example: moveTo(0,4), lineTo(14,12), close() gives
     * "M 0 4 L 14 12 Z".
     */
    public static class PathSerializer implements SVG.PathInterface
    {
        StringBuilder buffer = new StringBuilder(64);
        public PathSerializer()
        {
        }

        public String toString()
        {
            return buffer.toString();
        }

        /**
         * Both flags are written as 1 or 0, so an arc of radius 5 to (10, 0) with largeArc and
         * sweep both true gives " A 5 5 0 1 1 10 0".
         */
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y)
        {
            buffer.append(' ')
                    .append(SVGBuilder.ARCTO).append(' ')
                    .append(df.format(rx)).append(' ')
                    .append(df.format(ry)).append(' ')
                    .append(df.format(xAxisRotation)).append(' ')
                    .append(largeArcFlag?1:0).append(' ')
                    .append(sweepFlag? 1:0).append(' ')
                    .append(df.format(x)).append(' ')
                    .append(df.format(y));
        }

        public void close()
        {
            buffer.append(' ').append(SVGBuilder.CLOSE);
        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
        {
            buffer.append(' ')
                    .append(SVGBuilder.CUBICTO).append(' ')
                    .append(df.format(x1)).append(' ')
                    .append(df.format(y1)).append(' ')
                    .append(df.format(x2)).append(' ')
                    .append(df.format(y2)).append(' ')
                    .append(df.format(x3)).append(' ')
                    .append(df.format(y3));
        }

        public void lineTo(float x, float y)
        {
            buffer.append(' ')
                    .append(SVGBuilder.LINETO).append(' ')
                    .append(df.format(x)).append(' ')
                    .append(df.format(y));
        }

        public void moveTo(float x, float y)
        {
            buffer.append(SVGBuilder.MOVETO).append(' ')
                    .append(df.format(x)).append(' ')
                    .append(df.format(y));
        }

        public void quadTo(float x1, float y1, float x2, float y2)
        {
            buffer.append(' ')
                    .append(SVGBuilder.QUADTO).append(' ')
                    .append(df.format(x1)).append(' ')
                    .append(df.format(y1)).append(' ')
                    .append(df.format(x2)).append(' ')
                    .append(df.format(y2));
        }
    }

    /**
     * Writes marker width, height and reference point as truncated integers, the viewBox text, and
     * markerUnits as "userSpaceOnUse" or "strokeWidth". orient is written as "auto" when the
     * stored angle is NaN, otherwise as the formatted angle, so marker.orient must be non-null.
     * Markers from createMarker store NaN and strokeWidth units, so they come out as orient="auto"
     * and scale with the stroke width.
     */
    static void addMarkerAttributes(Element node, SVG.Marker marker)
    {
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.markerWidth, marker.markerWidth));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.markerHeight, marker.markerHeight));
        addViewBox(node, marker.viewBox);
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.refX, marker.refX));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.refY, marker.refY));
        String markerUnits = "strokeWidth";
        if (marker.markerUnitsAreUser)
        {
            markerUnits = "userSpaceOnUse";
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.markerUnits, markerUnits));
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.orient, marker.orient.isNaN()? "auto": df.format(marker.orient.floatValue())));
    }

    /**
     * Writes cx, cy, rx and ry as truncated integers, skipping null lengths.
     */
    static void addEllipseAttributes(Element node, SVG.Length cx, SVG.Length cy, SVG.Length rx, SVG.Length ry)
    {
        if (node == null)
        {
            return;
        }
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.cx, cx));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.cy, cy));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.rx, rx));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.ry, ry));
    }

    /**
     * Writes the corner radii as truncated integers; when rx or ry is null, nothing is written for
     * that one.
     */
    static void addRectAttributes(Element node, SVG.Length rx, SVG.Length ry)
    {
        if (node == null)
        {
            return;
        }
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.rx, rx));
        addAttrToElem(node, createAttrInt(SVGParser.SVGAttr.ry, ry));
    }

    /**
     * Gives the image a fresh id from getUniqueId on every call and writes the href from
     * SVGParser.getSVGHref as an xlink-prefixed attribute. It also forces overflow="visible" and
     * adds preserveAspectRatio when one is present.
     */
    static void addImageAttributes(Element node, String href, PreserveAspectRatio preserveAspectRatio)
    {
        if (node == null)
        {
            return;
        }
        String id = getUniqueId();
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.id, id));
        addAttrToElem(node, createAttrNS("http://www.w3.org/2000/svg", SVGParser.SVGAttr.href, SVGParser.getSVGHref(href)));
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.overflow, "visible"));
        addPreserveAspectRatio(node, preserveAspectRatio);
    }



    /**
     * setAttributeNode replaces an existing attribute with the same name, so a later write wins,
     * which the image id relies on. A null node or attribute writes nothing, which lets the create
     * helpers signal a missing value with null.
     */
    static void addAttrToElem(Element node, Attr attr)
    {
        if (node==null || attr == null)
        {
            return;
        }
        node.setAttributeNode(attr);
    }

    /**
     * String variant; any null argument writes nothing.
     */
    static void addAttrToElem(Element node, String key, String val)
    {
        if (node==null || key ==null || val == null)
        {
            return;
        }
        node.setAttribute(key, val);
    }

    /**
     * Writes the viewBox in the text form SVG.Box.toString() gives; a null box writes nothing.
     */
    static void addViewBox(Element node, SVG.Box viewBox)
    {
        if (node==null || viewBox == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.viewBox, viewBox.toString()));
    }

    /**
     * Builds preserveAspectRatio from the alignment keyword looked up in
     * SVGParser.AspectRatioToKeywords, followed by a space and the lower-cased scale name when a
     * scale is set. Nothing is written when the alignment is null or has no keyword, even if a
     * scale exists.
     */
    static void addPreserveAspectRatio(Element node, PreserveAspectRatio preserveAspectRatio)
    {
        if (node==null || preserveAspectRatio == null)
        {
            return;
        }
        String scaleName = null;
        PreserveAspectRatio.Scale scale = preserveAspectRatio.getScale();
        if (scale != null)
        {
            scaleName = scale.name().toLowerCase();
        }
        PreserveAspectRatio.Alignment align = preserveAspectRatio.getAlignment();
        if (align != null)
        {
            String align_x_y = SVGParser.AspectRatioToKeywords.get(align);
            if (align_x_y != null)
            {
                String aspectRatio = align_x_y;
                if (scaleName != null)
                {
                    aspectRatio = aspectRatio + " " + scaleName;
                }
                addAttrToElem(node, createAttr(SVGParser.SVGAttr.preserveAspectRatio, aspectRatio));
            }
        }
    }

    //id, spacePreserve
    static void addAttributesCore(Element node, String id, Boolean spacePreserve)
    {
        // A null id adds nothing. spacePreserve true writes xml:space="preserve", false writes
        // "default", and null leaves the attribute out.
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.id, id));
        if (spacePreserve != null)
        {
            String value = spacePreserve ? "preserve" : "default";
            addAttrToElem(node, "xml:space", value);
        }
    }

    //style, classNames
    static void addAttributesStyle(Element node, SVG.Style style, List<String> classNames)
    {
        // Writes the style's properties as presentation attributes in a fixed order, and each
        // writer skips its own null value. A null style writes nothing.
        if (style == null)
        {
            return;
        }
        addAttributesStyleClassnames(node, style, classNames);
        addAttributesStyleSvgPaint(node, SVGParser.SVGAttr.fill, style.fill);
        addAttributesStyleFillRule(node, style.fillRule);
        addAttributesStyleStroke(node, style.stroke);
        addAttributesStyleStrokeOpacity(node, style.strokeOpacity);
        addAttributesStyleStrokeWidth(node, style.strokeWidth);
        addAttributesStyleStrokeLineCap(node, style.strokeLineCap);
        addAttributesStyleStrokeLineJoin(node, style.strokeLineJoin);
        addAttributesStyleStrokeMiterLimit(node, style.strokeMiterLimit);
        addAttributesStyleStrokeDashArray(node, style.strokeDashArray);
        addAttributesStyleStrokeDashOffset(node, style.strokeDashOffset);
        addAttributesStyleOpacity(node, style.opacity);

        addAttributesStyleColor(node, style.color);
        addAttributesStyleFontFamily(node, style.fontFamily);
        addAttributesStyleFontSize(node, style.fontSize);
        addAttributesStyleFontWeight(node, style.fontWeight);
        addAttributesStyleFontStyle(node, style.fontStyle);
        addAttributesStyleTextDecoration(node, style.textDecoration);
        addAttributesStyleTextDirection(node, style.direction);
        addAttributesStyleTextAnchor(node, style.textAnchor);
        addAttributesStyleOverflow(node, style.overflow);
        addAttributesStyleCSSClipRect(node, style.clip);
        addAttributesStyleMarker(node, style.markerStart, style.markerMid, style.markerEnd);
        addAttributesStyleDisplayVisibility(node, style.display, style.visibility);
        addAttributesStyleStopColor(node, style.stopColor);
        addAttributesStyleStopOpacity(node, style.stopOpacity);

        addAttributesStyleClipPath(node, style.clipPath);
        addAttributesStyleClipRule(node, style.clipRule);
        addAttributesStyleMask(node, style.mask);
        addAttributesStyleSolidColor(node, style.solidColor);
        addAttributesStyleSolidOpacity(node, style.solidOpacity);
        addAttributesStyleViewPort(node, style.viewportFill, style.viewportFillOpacity);
        addAttributesStyleVectorEffect(node, style.vectorEffect);

    }

    static void addAttributesStyleClassnames(Element node, SVG.Style style, List<String> classNames)
    {
        if (classNames != null)
        {
            throw new RuntimeException("addAttributesStyleClassnames not implemented");
        }

    }

    static void addAttributesStyleSvgPaint(Element node, SVGParser.SVGAttr svgAtt, SVG.SvgPaint fill)
    {
        // A null paint is passed to the Colour overload, which returns at once, so nothing is
        // written. Each known paint type is cast so that overload resolution picks its typed
        // writer; an unknown paint class is only logged.
        if( fill == null)
        {
            addAttributesStyleSvgPaint(node, svgAtt, (SVG.Colour)fill);
        }
        else if (fill instanceof SVG.Colour )
        {
            addAttributesStyleSvgPaint(node, svgAtt, (SVG.Colour)fill);
        }
        else if (fill instanceof SVG.PaintReference)
        {
            addAttributesStyleSvgPaint(node, svgAtt, (SVG.PaintReference)fill);
        }
        else if (fill instanceof SVG.CurrentColor)
        {
            addAttributesStyleSvgPaint(node, svgAtt, (SVG.CurrentColor)fill);
        }
        else
        {
            Log.e(TAG, "Fill class not supported:" + fill.getClass().getName());
        }
    }

    static void addAttributesStyleSvgPaint(Element node, SVGParser.SVGAttr svgAtt, SVG.Colour fill)
    {
        if (fill == null)
        {
            return;
        }
        // Writes the paint's toString() as the attribute value; the other two typed overloads do
        // the same.
        addAttrToElem(node, createAttr(svgAtt, fill.toString()));
    }



    static void addAttributesStyleSvgPaint(Element node, SVGParser.SVGAttr svgAtt, SVG.PaintReference fill)
    {
        if (fill == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(svgAtt, fill.toString()));
    }

    static void addAttributesStyleSvgPaint(Element node, SVGParser.SVGAttr svgAtt, SVG.CurrentColor fill)
    {
        if (fill == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(svgAtt, fill.toString()));

    }
    /**
     * Any rule other than EvenOdd is written as "nonzero"; a null rule writes nothing.
     */
    static void addAttributesStyleFillRule(Element node, SVG.Style.FillRule fillRule)
    {
        if (fillRule == null)
        {
            return;
        }
        String ruleString = "nonzero";
        if (fillRule == SVG.Style.FillRule.EvenOdd)
        {
            ruleString = "evenodd";
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.fill_rule, ruleString));
    }
    static void addAttributesStyleFillOpacity(Element node, Float fillOpacity)
    {
        if (fillOpacity != null)
        {
            throw new RuntimeException("fillOpacity not implemented");
        }
    }
    static void addAttributesStyleStroke(Element node, SVG.SvgPaint stroke)
    {
        if (stroke == null)
        {
            return;
        }
        addAttributesStyleSvgPaint(node, SVGParser.SVGAttr.stroke, stroke);
    }
    static void addAttributesStyleStrokeOpacity(Element node, Float strokeOpacity)
    {
        if (strokeOpacity == null)
        {
            return;
        }
        // Written in Float's default text form, so 0.5 gives "0.5" and 1 gives "1.0".
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.stroke_opacity, ""+strokeOpacity.floatValue()));
    }

    static void addAttributesStyleStrokeWidth(Element node, SVG.Length strokeWidth)
    {
        if (strokeWidth == null)
        {
            return;
        }
        // Stroke width is truncated to a whole number: 2.7 gives "2" and 0.5 gives "0".
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.stroke_width, ""+ (int) strokeWidth.floatValue()));
    }
    static void addAttributesStyleStrokeLineCap(Element node, SVG.Style.LineCaps strokeLineCap)
    {
        if (strokeLineCap != null)
        {
            throw new RuntimeException("strokeLineCap not implemented");
        }
    }
    static void addAttributesStyleStrokeLineJoin(Element node, SVG.Style.LineJoin strokeLineJoin)
    {
        if (strokeLineJoin == null)
        {
            return;
        }
        // Writes the join constant's name in lower case.
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.stroke_linejoin, strokeLineJoin.name().toLowerCase()));

    }
    static void addAttributesStyleStrokeMiterLimit(Element node, Float strokeMiterLimit)
    {
        if (strokeMiterLimit != null)
        {
            throw new RuntimeException("strokeMiterLimit not implemented");
        }
    }
    /**
     * Joins the dash lengths as truncated integers separated by commas with no spaces, so 6.0 and
     * 3.5 give "6,3". A null or empty array writes nothing.
     */
    static void addAttributesStyleStrokeDashArray(Element node, SVG.Length[] strokeDashArray)
    {
        if (strokeDashArray == null || strokeDashArray.length == 0)
        {
            return;
        }
        String value = "" + (int)strokeDashArray[0].floatValue();
        int size = strokeDashArray.length;
        for (int i =1; i< size; i++)
        {
            value +="," + (int)strokeDashArray[i].floatValue();
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.stroke_dasharray, value));
    }
    static void addAttributesStyleStrokeDashOffset(Element node, SVG.Length strokeDashOffset)
    {
        if (strokeDashOffset != null)
        {
            throw new RuntimeException("strokeDashOffset not implemented");
        }

    }
    static void addAttributesStyleOpacity(Element node, Float opacity)
    {
        if (opacity == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.opacity, ""+opacity.floatValue()));
    }

    static void addAttributesStyleColor(Element node, SVG.Colour color)
    {
        if (color != null)
        {
            throw new RuntimeException("color not implemented");
        }
    }

    /**
     * Joins family names with commas and no spaces, so two names A and B give "A,B". Null or empty
     * lists write nothing.
     */
    static void addAttributesStyleFontFamily(Element node, List<String> fontFamily)
    {
        if (fontFamily == null || fontFamily.size()==0 )
        {
            return;
        }
        String value =  TextUtils.join(",",fontFamily.toArray(new String[0]));
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.font_family, value));

    }

    static void addAttributesStyleFontSize(Element node, SVG.Length fontSize)
    {
        if (fontSize == null)
        {
            return;
        }
        // The value text comes from SVG.Length.toIntString().
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.font_size, fontSize.toIntString()));
    }
    static void addAttributesStyleFontWeight(Element node, Integer fontWeight)
    {
        if (fontWeight == null)
        {
            return;
        }
        // Only weights 400, 700, 1 and -1 have keywords. Any other number yields a null keyword
        // and so no attribute; for example, 300 writes nothing.
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.font_weight, FontWeightKeywords.get(fontWeight)));
    }


    static void addAttributesStyleFontStyle(Element node, SVG.Style.FontStyle fontStyle)
    {
        if (fontStyle == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.font_style, fontStyleKeyword(fontStyle)));
    }

    /**
     * Maps the three known styles to their keywords; anything else gives null, which writes
     * nothing.
     */
    private static String fontStyleKeyword(SVG.Style.FontStyle fontStyle)
    {
        if (SVG.Style.FontStyle.Italic == fontStyle)
        {
            return "italic";
        }
        else if (SVG.Style.FontStyle.Normal == fontStyle)
        {
            return "normal";
        }
        else if (SVG.Style.FontStyle.Oblique == fontStyle)
        {
            return "oblique";
        }
        return null;
    }

    static void addAttributesStyleTextDecoration(Element node, SVG.Style.TextDecoration textDecoration)
    {
        if (textDecoration == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.text_decoration, buildTextDecoration(textDecoration)));
    }

    /**
     * Maps each decoration to its SVG keyword, with LineThrough written as the hyphenated
     * "line-through". Unknown values give null.
     */
    private static String buildTextDecoration(SVG.Style.TextDecoration textDec)
    {
        if (SVG.Style.TextDecoration.None == textDec)
            return "none";
        if (SVG.Style.TextDecoration.Underline == textDec)
            return "underline";
        if (SVG.Style.TextDecoration.Overline == textDec)
            return "overline";
        if (SVG.Style.TextDecoration.LineThrough == textDec)
            return "line-through";
        if (SVG.Style.TextDecoration.Blink == textDec)
            return "blink";
        return null;
    }


    static void addAttributesStyleTextDirection(Element node, SVG.Style.TextDirection textDirection)
    {
        if (textDirection != null)
        {
            throw new RuntimeException("addAttributesStyleTextDirection not implemented");
        }
    }

    static void addAttributesStyleTextAnchor(Element node, SVG.Style.TextAnchor textAnchor)
    {
        if (textAnchor == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.text_anchor, buildTextAnchor(textAnchor)));
    }

    /**
     * Start, Middle and End map to the same keywords that TEXT_ALIGN lists, in the same order;
     * anything else gives null.
     */
    private static String buildTextAnchor(SVG.Style.TextAnchor textAnchor)
    {
        if (SVG.Style.TextAnchor.Start == textAnchor)
        {
            return "start";
        }
        else if (SVG.Style.TextAnchor.Middle == textAnchor)
        {
            return "middle";
        }
        else if (SVG.Style.TextAnchor.End == textAnchor)
        {
            return "end";
        }
        return null;
    }

    static void addAttributesStyleOverflow(Element node, Boolean overflow)
    {
        if (overflow == null)
        {
            return;
        }
        // true writes "visible" and false writes "hidden".
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.overflow, overflow? "visible": "hidden"));
    }

    static void addAttributesStyleCSSClipRect(Element node, SVG.CSSClipRect rect)
    {

    }

    /**
     * Each marker reference that is set is wrapped in url(...). setMarkers stores references as
     * "#" plus the marker id, so the output reads url(#id).
     */
    static void addAttributesStyleMarker(Element node, String markerStart, String markerMid, String markerEnd)
    {
        if (markerStart != null)
        {
            markerStart = getUrlString(markerStart);
            addAttrToElem(node, createAttr(SVGParser.SVGAttr.marker_start, markerStart));
        }
        if (markerMid !=null)
        {
            markerMid = getUrlString(markerMid);
            addAttrToElem(node, createAttr(SVGParser.SVGAttr.marker_mid, markerMid));
        }
        if (markerEnd != null)
        {
            markerEnd = getUrlString(markerEnd);
            addAttrToElem(node, createAttr(SVGParser.SVGAttr.marker_end, markerEnd));
        }
    }

    public static String getUrlString(String value)
    {
        return "url(" + value + ")";
    }

    static void addAttributesStyleDisplayVisibility(Element node, Boolean display, Boolean visibility)
    {

    }

    static void addAttributesStyleStopColor(Element node, SVG.SvgPaint stopColor)
    {

    }

    static void addAttributesStyleStopOpacity(Element node, Float stopOpacity)
    {
        if (stopOpacity == null)
        {
            return;
        }
        addAttrToElem(node, createAttr(SVGParser.SVGAttr.stop_opacity, ""+stopOpacity.floatValue()));
    }

    static void addAttributesStyleClipPath(Element node, String clipPath)
    {
        if (clipPath == null)
        {
            return;
        }
         // saveClipRect stores the reference as "#" plus the clipPath id, so this writes
         // clip-path="url(#id)".
         addAttrToElem(node, createAttr(SVGParser.SVGAttr.clip_path, "url(" + clipPath + ")"));
    }

    static void addAttributesStyleClipRule(Element node, SVG.Style.FillRule clipPath)
    {
    }

    static void addAttributesStyleMask(Element node, String mask)
    {
    }

    static void addAttributesStyleSolidColor(Element node, SVG.SvgPaint solidColor)
    {
    }

    static void addAttributesStyleSolidOpacity(Element node, Float solidOpacity)
    {
        if (solidOpacity == null)
        {
            return;
        }
         addAttrToElem(node, createAttr(SVGParser.SVGAttr.solid_opacity, ""+solidOpacity.floatValue()));
    }

    static void addAttributesStyleViewPort(Element node, SVG.SvgPaint viewPortFill, Float fillOpacity)
    {
    }

    static void addAttributesStyleVectorEffect(Element node, SVG.Style.VectorEffect vectorEffect)
    {
    }

    /**
     * Serializes a DOM document to a string through an identity Transformer: UTF-8, no XML
     * declaration, and either two-space indentation or none. The error listener only logs warnings
     * and errors and rethrows nothing. The text is then passed through Uri.decode, which turns
     * percent-escapes such as "%20" into characters, and through C8Util.unescapeXMLChars. The
     * result is logged and returned.
     */
    public static final String serializeSvg(Document document, boolean doIndent) throws Exception
    {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (doIndent)
        {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        else
        {
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
        }
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setErrorListener(new ErrorListener()
        {
            @Override
            public void warning(TransformerException exception) throws TransformerException
            {
                Log.e(TAG, "Warning!!!!!!!!!:", exception);
            }

            @Override
            public void error(TransformerException exception) throws TransformerException
            {
                Log.e(TAG, "Error!!!!!!!!!!:", exception);
            }

            @Override
            public void fatalError(TransformerException exception) throws TransformerException
            {
                Log.e(TAG, "Fatal Error!!!!!!!!!!:", exception);
            }
        });

        final StringWriter result = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(result));
        String output = C8Util.unescapeXMLChars(Uri.decode(result.toString()));
        Log.d(TAG, output);
        return output;
    }

    /**
     * Serializes, with indentation, the shared document from the last svg() call.
     */
    public static final String prettyPrint() throws Exception {
        return serializeSvg(document, true);
    }

    /**
     * Returns the document built by the last svg() call, or null before any or after a failed one.
     */
    public static Document getSvgDoc()
    {
        return document;
    }

    /**
     * Removes every clip-editing object from the subtree and reports whether any was removed.
     * Groups and the root are searched through their children, and a leaf is removed only when
     * isClipEditting() is true. A container is never removed itself, even if it reports clip
     * editing, because its branch returns first.
     */
    public static boolean cleanClipRect(SVG.SvgObject svgObject)
    {
        if (svgObject == null)
        {
            return false;
        }
        if (svgObject instanceof SVG.Group)
        {
            return cleanChildClipRect(((SVG.Group) svgObject).getChildren());
        }
        if (svgObject instanceof SVG.Svg)
        {
            return cleanChildClipRect(((SVG.Svg) svgObject).getChildren());
        }
        if (svgObject.isClipEditting())
        {
            svgObject.removeObject();
            return true;
        }
        return false;
    }

    public static boolean cleanChildClipRect(List<SVG.SvgObject> children)
    {
        boolean rectangleRemoved = false;
        if (children != null)
        {
            // Walks a copy of the list, so removals from the child list during the walk cannot
            // disturb the iteration.
            for (SVG.SvgObject child : new ArrayList<>(children))
            {
                if (cleanClipRect(child))
                {
                    rectangleRemoved = true;
                }
            }
        }
        return rectangleRemoved;
    }

    /**
     * Turns each clip-editing rectangle in the subtree into a real clip. For such a leaf it
     * creates a clipPath with a new id inside the leaf's parent group and points the group's first
     * child at "#id". It then fills the clipPath with a plain rect from getRectangle and removes
     * the editing rectangle. Failures to add children are logged and the remaining steps still
     * run.
     */
    public static void saveClipRect(SVG.SvgObject svgObject, SVG document)
    {
        if (svgObject == null)
        {
            return;
        }
        if (svgObject instanceof SVG.Group)
        {
            List<SVG.SvgObject> children = ((SVG.Group) svgObject).getChildren();
            saveChildClipRect(children, document);
        }
        else if (svgObject instanceof SVG.Svg)
        {
            saveChildClipRect(((SVG.Svg) svgObject).getChildren(), document);
        }
        else if (svgObject.isClipEditting())
        {
            // <clipPath>
            SVG.ClipPath clipPath = new SVG.ClipPath();
            clipPath.id = SVGBuilder.getUniqueId();
            clipPath.document = document;
            SVG.Group parent = (SVG.Group) svgObject.parent;
            clipPath.parent = parent;
            try
            {
                parent.addChild(clipPath);
            } catch (Throwable tr)
            {
                Log.e(TAG, "Failed to add clip", tr);
            }
            // The parent's first child must be the image; its baseStyle receives the new clipPath
            // reference, replacing any earlier one.
            SVG.Image image = (SVG.Image) parent.getChildren().get(0);
            image.baseStyle.clipPath = "#" + clipPath.id;

            //<rect>
            SVG.Rect.RectClip rect = (SVG.Rect.RectClip)svgObject;
            SVG.Rect rect1 = getRectangle(rect);

            try
            {
                clipPath.addChild(rect1);
            } catch (Throwable tr)
            {
                Log.e(TAG, "Failed to add clip rect", tr);
            }
            // The editing rectangle is removed only after getRectangle has read its parent,
            // document and sibling.
            svgObject.removeObject();
        }
    }

    /**
     * Builds the clip rect from StickerItem.lastDrawBox, a static box, rather than from the
     * editing rect's own coordinates. The matrix is a copy of the document's current item matrix.
     * Number -1 keeps the rect out of findObjectByNumber, which ignores negative numbers. Parent,
     * document and sibling come from the editing rect, and the style starts empty. The parent's
     * first child must be an image with a document.
     */
    public static SVG.Rect getRectangle(SVG.Rect.RectClip rect)
    {
        SVG.Image image = (SVG.Image) rect.parent.getChildren().get(0);
        StickerItem stickerItem = image.document.currentItem;
        RectF rect1 = StickerItem.lastDrawBox;
        SVG.Rect svgRect = new SVG.Rect();
        svgRect.x = new SVG.Length(rect1.left);
        svgRect.y = new SVG.Length(rect1.top);
        svgRect.width = new SVG.Length(rect1.width());
        svgRect.height = new SVG.Length(rect1.height());
        Log.d(TAG, "<<<<<<<<<< Clipped getRectangle Left:" + svgRect.x.floatValue() + " Top:" + svgRect.y + " W:" + svgRect.width + " H:"  + svgRect.height);
        svgRect.matrix = new Matrix(stickerItem.matrix);
        svgRect.numberSet(-1);
        svgRect.parent = rect.parent;
        svgRect.document = rect.document;
        svgRect.siblingObject = rect.siblingObject;
        svgRect.baseStyle = new SVG.Style();
        return svgRect;
    }

    public static void saveChildClipRect(List<SVG.SvgObject> children, SVG document)
    {
        if(children != null)
        {
            for (SVG.SvgObject child : children)
            {
                saveClipRect(child, document);
            }
        }
    }

//find

    public static SVG.SvgObject find(float[] coords, SVG.SvgObject object)
    {
        SVG.SvgObject result = null;
        if (object == null)
        {
            return result;
        }

        if (object instanceof SVG.Group && !(object instanceof SVG.Text) && !(object instanceof SVG.ClipPath))
        {
            List<SVG.SvgObject> children = ((SVG.Group) object).getChildren();
            if (children != null)
            {
                for (SVG.SvgObject child : children)
                {
                    SVG.SvgObject found = SVGBuilder.find(coords, child);
                    if (found != null)
                    {
                        result =found;
                    }
                }
            }
            return result;
        }
        return findObjectPoint(coords, object);
    }

    /**
     * Hit-tests one object. Non-selectable objects give null. The root searches its children
     * except clipPaths, again keeping the last match, and a clipPath never matches. A hit on text
     * returns the first child of the text's parent group; for objects made by createTextObject,
     * that child is the rectangle added before the text. A hit on a clipped image counts only when
     * the point is also inside its clip area.
     */
    public static SVG.SvgObject findObjectPoint(float[] coords, SVG.SvgObject object)
    {
        SVG.SvgObject result = null;
        if (object.isNotSelectable)
        {
            return result;
        }
        if (object instanceof SVG.Svg)
        {
            List<SVG.SvgObject> children = ((SVG.Svg) object).getChildren();
            if (children != null)
            {
                for (SVG.SvgObject child : children)
                {
                    if (child instanceof  SVG.ClipPath)
                    {
                        continue;
                    }
                    SVG.SvgObject found = SVGBuilder.find(coords, child);
                    if (found != null)
                    {
                        result =found;
                    }
                }
            }
            return result;
        }
        else if (object instanceof SVG.ClipPath)
        {
            return result;
        }
        else if (object.isWithinBounds(coords)) {
            if (object instanceof SVG.Text)
            {
                SVG.Group textGroup = (SVG.Group) ((SVG.Text) object).parent;
                return textGroup.getChildren().get(0);
            }
            if (object instanceof SVG.Image)
            {
                SVG.Image image = (SVG.Image) object;
                if (image.isClipped)
                {
                    if (image.isClipWithinBounds(coords)) {
                        return image;
                    } else {
                        return null;
                    }
                }
            }
            return object;
        }
        return result;
    }

    /**
     * Depth-first search for the first object with the given number. A grouping group (group.group
     * true) is treated as one unit unless isEditGroup is set: only its own number is compared and
     * its children are skipped. Any other group is never matched itself; only its descendants are
     * compared. Leaves match when numberGet() equals number.
     */
    public static SVG.SvgObject findByNumber(int number, SVG.SvgObject object)
    {
        SVG.SvgObject result = null;
        if (object == null)
        {
            return result;
        }
        if (object instanceof SVG.Group)
        {
            SVG.Group group = (SVG.Group) object;
            if (group.group && !SVGBuilder.isEditGroup)
            {
                if (group.numberGet() == number)
                {
                    return group;
                }
                return null;
            }
            List<SVG.SvgObject> children = ((SVG.Group) object).getChildren();
            if (children != null)
            {
                for (SVG.SvgObject child : children)
                {
                    SVG.SvgObject found = SVGBuilder.findByNumber(number, child);
                    if (found != null)
                    {
                        return found;
                    }
                }
            }
            return result;
        }
        if (number == object.numberGet())
        {
            return object;
        }
        else  {
            return null;
        }
    }

    /**
     * Searches the root's children in order and returns the first match. A negative number returns
     * null without searching, so objects numbered -1 cannot be found here.
     */
    public static SVG.SvgObject findObjectByNumber(int number, SVG.Svg svgRoot)
    {
        SVG.SvgObject result = null;
        if (number >= 0)
        {
            List<SVG.SvgObject> children = svgRoot.getChildren();
            if (children != null) {
                for (SVG.SvgObject child : children) {
                    SVG.SvgObject found = SVGBuilder.findByNumber(number, child);
                    if (found != null)
                    {
                        return found;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search by id. A group is compared before its children, a non-group SvgElement is
     * compared directly, and other types never match. A null object or id gives null, and the
     * first match is returned.
     */
    public static SVG.SvgObject findObjectById(String id, SVG.SvgObject object)
    {
        SVG.SvgObject result = null;
        if (object == null || id==null)
        {
            return result;
        }
        if (object instanceof SVG.Group)
        {
            SVG.Group group = (SVG.Group) object;
            if (group.id != null && group.id.equals(id))
            {
                return group;
            }
            List<SVG.SvgObject> children = ((SVG.Group) object).getChildren();
            if (children != null)
            {
                for (SVG.SvgObject child : children)
                {
                    SVG.SvgObject found = SVGBuilder.findObjectById(id, child);
                    if (found != null)
                    {
                        return found;
                    }
                }
            }
            return result;
        }
        else if (object instanceof SVG.SvgElement) {
            SVG.SvgElement element = (SVG.SvgElement) object;
            if ( id.equals(element.id))
            {
                return object;
            }
            else
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Searches the root's children only; the root's own id is not compared.
     */
    public static SVG.SvgObject findObjectById(String id, SVG.Svg svgRoot)
    {
        SVG.SvgObject result = null;

            List<SVG.SvgObject> children = svgRoot.getChildren();
            if (children != null) {
                for (SVG.SvgObject child : children) {
                    SVG.SvgObject found = SVGBuilder.findObjectById(id, child);
                    if (found != null)
                    {
                        return found;
                    }
                }
            }
        return result;
    }

    /**
     * Counts the children of the first content group under the root, skipping defs, use, switch
     * and clipPath. That is the same group getTopGroup returns, and its children are the levels
     * that getLevel and sendToLevel index. Returns 0 when there is no such group.
     */
    public static int getNumberOfLevels(SVG.Svg svg)
    {
        int level = 0;
        List<SVG.SvgObject> children = svg.getChildren();
        if (children != null) {
            for (SVG.SvgObject child : children) {
                boolean skipLevel = (child instanceof SVG.Defs)
                        || (child instanceof SVG.Use)
                        || (child instanceof SVG.Switch)
                        || (child instanceof SVG.ClipPath);
                if (!skipLevel && child instanceof SVG.Group)
                {
                    return ((SVG.Group)child).getChildren().size();
                }
            }
        }
        return level;
    }

    /**
     * getTopGroup appends an empty top group to the root when none exists, so this query can
     * change the tree.
     */
    public static int getLevel(SVG svg, SVG.SvgObject object)
    {
        SVG.Group group = getTopGroup(svg);
        return getLevel(group, object);
    }

    /**
     * Returns the index, among the top group's children, of the child group that contains object
     * or is object. Non-group children take up an index but never match. Returns -1 when nothing
     * is found or when topGroup is null.
     */
    public static int getLevel(SVG.Group topGroup, SVG.SvgObject object)
    {
        if (topGroup == null)
        {
            return -1;
        }
        List<SVG.SvgObject> children = topGroup.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++)
            {
                SVG.SvgObject child = children.get(i);
                if (child instanceof SVG.Group)
                {
                    SVG.Group group = (SVG.Group) child;
                    if (SVGBuilder.isInsideGroup(group, object))
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Moves the top-level child group that contains object to index level. The group is removed
     * first, so later indices shift down before the insert. With [A, B, C] and the object in A,
     * level 2 gives [B, C, A], and moving C to level 0 gives [C, A, B]. level must lie between 0
     * and the child count minus one. Nothing changes when the object is already at that level or
     * is not found.
     */
    public static void sendToLevel(SVG svg, SVG.SvgObject object, int level)
    {
        int prevLevel = getLevel(svg, object);
        SVG.Group topGroup = getTopGroup(svg);
        if (topGroup == null)
        {
            return;
        }
        List<SVG.SvgObject> children = topGroup.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++)
            {
                SVG.SvgObject child = children.get(i);
                if (child instanceof SVG.Group)
                {
                    SVG.Group group = (SVG.Group) child;
                    if (SVGBuilder.isInsideGroup(group, object) && prevLevel != level)
                    {
                        children.remove(group);
                        children.add(level, group);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the first graphics child of the level-th child of the top group. A non-group entry
     * or a level beyond the child count is logged and gives null. level must not be negative.
     */
    public static SVG.SvgObject getObjectOnLevel(SVG.Svg svg, int level)
    {
        SVG.SvgObject svgObject = null;
        SVG.Group topGroup = getTopGroup(svg);
        List<SVG.SvgObject> children = topGroup.getChildren();
        if (children != null && children.size() > level)
        {
            SVG.SvgObject object = children.get(level);
            if (object instanceof SVG.Group)
            {
                svgObject = getFirstChild((SVG.Group)object);
            }
            else
            {
                Log.e(TAG, "Can't set level " + level +" Object type is not Group but " +object.getClass().getSimpleName());
            }
        }
        else
        {
            Log.e(TAG, "Can't set level " + level + " Only " + children.size() +  " levels");
        }
        return svgObject;
    }

    /**
     * True when object is parent itself or any of its descendants, found by identity through a
     * recursive walk. parent's child list must be non-null.
     */
    public static boolean isInsideGroup(SVG.Group parent, SVG.SvgObject object)
    {
        if (parent == object)
        {
            return true;
        }
        if (parent == null || object == null)
        {
            return false;
        }
        List<SVG.SvgObject> children = parent.getChildren();
        for (SVG.SvgObject child : children)
        {
            if (child instanceof SVG.Group)
            {
                if (SVGBuilder.isInsideGroup((SVG.Group) child, object))
                {
                    return true;
                }
            }
            else
            {
               boolean isFound = child == object;
                if (isFound)
                {
                    return true;
                }
            }
        }
        return false;

    }

    //rotates the object around its rotation center by the angle between the two touch points

    public static void rotate(SVG.SvgObject object, float fromX, float fromY, float toX, float toY)
    {
        // Both touch points are mapped into the object's own coordinates through the inverse of
        // its matrix, so the angles are measured around the rotation centre in the same space as
        // that centre. Example: with centre (0, 0), from (10, 0) at 0 degrees and to (0, 10) at 90
        // degrees give a 90 degree turn. The difference is not normalized: from 170 to -170 gives
        // -340, the same turn as +20.
        float[] center = object.getRotationCenter();
        Matrix inverted = new Matrix();
        object.matrix.invert(inverted);

        float[] from = new float[]{fromX,fromY};
        inverted.mapPoints(from);
        double angleFrom = getAngleDegrees(new double[]{from[0] - center[0], from[1] - center[1]});

        float[] to = new float[]{toX,toY};
        inverted.mapPoints(to);
        double angleTo = getAngleDegrees(new double[]{to[0] - center[0], to[1] - center[1]});

        Log.d(TAG, "angleFrom:" + angleFrom + " angleTo:" + angleTo + " X:" + center[0] + " Y:" + center[1]);

        double angleDegrees = angleTo - angleFrom;
        Log.d(TAG, "angleDegrees:" + angleDegrees + " angleFrom:" + angleFrom + " angleTo:" + angleTo + " X:" + center[0] + " Y:" + center[1]);

        rotate(object, angleDegrees, center);
    }

    /**
     * Post-concatenates a rotation by angle degrees about center onto the transform of the
     * object's rotate group, so successive calls accumulate. An identity transform is created
     * first when the group has none. Without a rotate group it logs and does nothing.
     */
    public static void rotate(SVG.SvgObject object, double angle, float[] center)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate((float) angle, center[0], center[1] );
        SVG.Group group = object.getRotateGroup(); //need rotation center and transoformation matrix of  group
        if (group == null)
        {
            Log.e(TAG,"No rotation Group!!!!");
            return;
        }
        if (group.transform == null)
        {
            group.transform = new Matrix();
        }
        group.transform.postConcat(matrix);
    }

    /**
     * Angle of vector v in degrees, between -180 and 180. atan2 never returns an infinity and
     * returns NaN only when an input is NaN, which is the case that throws.
     */
    public static double getAngleDegrees(double[] v)
    {
        double angle = Math.atan2(v[1], v[0]); //angle_radian
        if (Double.isInfinite(angle) || Double.isNaN(angle))
        {
             throw new RuntimeException("Atan2 very rare case. v[0]:" + v[0] + " v[1]:" + v[1] + " radians:" + angle);
        }
        return Math.toDegrees(angle);
    }

    public static void scaleProportionally(SVG.SvgObject object, float fromX, float fromY, float toX, float toY, StickerItem.KNOB anchor)
    {
        // The drag is mapped as two points, the origin and the drag vector, and the two are
        // subtracted after mapping. The translation part of the inverse matrix therefore cancels,
        // and only its linear part applies.
        float[] distanceFromTo = new float[]{0.0f, 0.0f, toX - fromX, toY - fromY};
        Matrix inverted = new Matrix();
        object.matrix.invert(inverted);
        inverted.mapPoints(distanceFromTo);
        float dx = distanceFromTo[2] - distanceFromTo[0];
        float dy = distanceFromTo[3] - distanceFromTo[1];
        float width;
        float height;

        RectF rect = object.getIntristicRect();
        // Keeps the rect's height-to-width ratio. If the drag is mostly vertical, or dx is zero,
        // dy is rebuilt from dx; otherwise dx is rebuilt from dy. Example: a 100 x 50 rect has
        // ratio 0.5, so dx 10 with dy 40 gives dy 5, and dx 40 with dy 10 gives dx 20.
        float ratio = rect.height()/rect.width();
        if (dx == 0.0 || (Math.abs(dy/dx) > 1.0f))
        {
            height = Math.abs(dx) * ratio;
            dy = Math.signum(dy) * height;
        }
        else
        {
            dx = Math.signum(dx) * Math.abs(dy)/ ratio;
        }
        // oldRect keeps the size from before the drag for the factor below. The knob then moves
        // only the dragged corner while the opposite corner stays put; any other knob value leaves
        // the rect as it is.
        RectF oldRect = new RectF(rect);

        if (anchor == StickerItem.KNOB.KNOB_LEFT_TOP)
        {
            rect.left += dx;
            rect.top += dy;
        }
        else if (anchor == StickerItem.KNOB.KNOB_RIGHT_BOTTOM)
        {
            rect.right += dx;
            rect.bottom += dy;
        }
        else if (anchor == StickerItem.KNOB.KNOB_RIGHT_TOP)
        {
            rect.right += dx;
            rect.top += dy;
        }
        else if (anchor == StickerItem.KNOB.KNOB_LEFT_BOTTOM)
        {
            rect.left += dx;
            rect.bottom += dy;
        }
        // A corner dragged past the opposite side swaps the edges, and a zero extent is widened to
        // 1, so the width ratio below never uses an empty rect.
        if (rect.left > rect.right)
        {
            float temp = rect.left;
            rect.left = rect.right;
            rect.right = temp;
        }
        else if (rect.left == rect.right)
        {
            rect.right = rect.left + 1.0f;
        }
        if (rect.top > rect.bottom)
        {
            float temp = rect.top;
            rect.top = rect.bottom;
            rect.bottom = temp;
        }
        else if (rect.top == rect.bottom)
        {
            rect.bottom = rect.top + 1.0f;
        }

        // proportional scale by the width ratio
        width = rect.width()/ (oldRect.width() <= 0? 1: oldRect.width());
        // The factor is the new width over the old width, with a non-positive old width counted as
        // 1, and it is applied to both axes; dy changed only the rect, not the factor. Example:
        // dragging the right-bottom knob of a 100-wide rect by dx 10 gives 110 / 100 = 1.1.
        SVG.Group group = object.getScaleGroup();
        if (group == null)
        {
            Log.d(TAG, "!!!!!!!!!!!!!!!!!! Call for scale without scale Group. Object:" + object.getClass().getSimpleName());
            return;
        }
        if (group.transform == null)
        {
            group.transform = new Matrix();
        }
        // postScale without a pivot scales about the origin of the scale group's coordinate space,
        // and repeated calls multiply.
        group.transform.postScale(width, width);
    }

    /**
     * Builds a square outline of side lineEditRadius centred on the touch and clipped to the view.
     * left and top are clamped at 0 first, and right and bottom are then capped at the view size,
     * so near an edge the square shrinks rather than shifts. Example: x 5 with radius 20 gives
     * left 0 and right 20, and x 98 in a 100-wide view gives left 88 and right 100. The outline
     * returns to its start with lineTo and is not closed.
     */
    public static Path createTouchPath(float x, float y, float lineEditRadius, View view)
    {
        Path path = new Path();
        float halfRadius = lineEditRadius / 2;
        float left = Math.max(0f, x - halfRadius);
        float right = Math.min(view.getWidth(), left + lineEditRadius);
        float top = Math.max(0f, y - halfRadius);
        float bottom = Math.min(view.getHeight(), lineEditRadius + top);
        path.moveTo(left, top);
        // top line
        path.lineTo(right, top);
        // right line
        path.lineTo(right, bottom);
        // bottom line
        path.lineTo(left, bottom);
        // left line
        path.lineTo(left, top);
        return path;
    }

    /**
     * Width of a text container, computed as the sum of fillPaint.measureText over its
     * whitespace-processed runs, tspans included.
     */
    public static float calculateTextWidth(SVG.TextContainer container, RendererStateHelper state)
    {
        TextWidthCalculatorHelper helper = new TextWidthCalculatorHelper(state);
        enumerateTextSpans(container, helper, state);
        return helper.x;
    }

    /**
     * Walks a container's children in order. Text runs are whitespace-processed, with first set
     * only for the first child and last only when no child follows. Any other child is treated as
     * a tspan and walked the same way, so its own first and last runs are trimmed against its own
     * bounds.
     */
    public static void enumerateTextSpans(SVG.TextContainer textContainer, TextProcessorHelper helper, RendererStateHelper state)
    {
        boolean first = true;
        Iterator<SVG.SvgObject> iter = textContainer.children.iterator();
        while (iter.hasNext())
        {
            SVG.SvgObject child = iter.next();
            if (child instanceof SVG.TextSequence)
            {
                String text = textXMLSpaceTransform(state, ((SVG.TextSequence) child).text, first, !iter.hasNext());
                helper.processText(text);
            }
            else
            {
                processTextChild(child, helper, state);
            }
            first = false;
        }
    }

    public static void processTextChild(SVG.SvgObject child, TextProcessorHelper helper, RendererStateHelper state)
    {
        enumerateTextSpans((SVG.TSpan) child, helper, state);
    }

    /**
     * Applies xml:space rules to one text run. With preserve, each newline and tab becomes one
     * space. Otherwise newlines are removed, tabs become spaces, the first run's leading
     * whitespace and the last run's trailing whitespace are stripped, and runs of two or more
     * whitespace characters collapse to one space. Example: two spaces, "a", a newline, two
     * spaces, "b", two spaces, as both first and last, becomes "  a  b  ", then "a  b", then "a
     * b".
     */
    public static String textXMLSpaceTransform(RendererStateHelper state, String text, boolean first, boolean last)
    {
        if (state.spacePreserve)
        {
            // Whitespace is preserved; only newlines and tabs become spaces
            return text.replaceAll("[\\n\\t]", " ");
        }
        else
        {
            // Default whitespace handling:
            //  1. Remove all LF
            //  2. Convert tabs to spaces
            //  3. Strip leading and trailing spaces
            //  4. Consolidate multiple spaces
            text = text.replaceAll("\\n", "");
            text = text.replaceAll("\\t", " ");
            if (first)
                text = text.replaceAll("^\\s+", ""); // Trim the leading space
            if (last)
                text = text.replaceAll("\\s+$", ""); // Trim the trailing space
            text = text.replaceAll("\\s{2,}", " "); // Consolidate multiple spaces
            return text;
        }
    }

    /**
     * Sizes the view through FrameLayout params with the given gravity and limits its number of
     * lines. It allows a maximum width of 1.6 times the given width and sets the text size in
     * pixels.
     */
    public static void setupTextView(TextView textView, String text, int gravity, float width, float height, int maxLines, float textSize)
    {
        textView.setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) height, gravity));
        textView.setMaxLines(maxLines);
        textView.setMaxWidth((int) (width * 1.6));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }


    // ============  TextProcessorHelper =========================
    public static abstract class TextProcessorHelper
    {
        public boolean doTextContainer(SVG.TextContainer obj)
        {
            return true;
        }

        public abstract void   processText(String text);
    }

    // ============  TextWidthCalculatorHelper =========================
    // Helper that we use when we want to find the width of the text.
    public static class TextWidthCalculatorHelper extends TextProcessorHelper
    {
        /**
         * Accumulated advance width of every run processed so far; it is read as the result after
         * enumeration.
         */
        public      float   x = 0;

        RendererStateHelper state;
        public TextWidthCalculatorHelper(RendererStateHelper state)
        {
            this.state = state;
        }

        @Override
        public void   processText(String text)
        {
            Paint paint = state.fillPaint;
            x += paint.measureText(text);
        }

    }

    // Holding all the current SVG renderer drawing properties.
    public static class RendererStateHelper implements Cloneable
    {
        public SVG.Style style;               // The style attribute inherited from parent elements
        public Paint fillPaint;             // Paint ready for filling areas
        public boolean hasFill;
        public boolean hasStroke;
        public Paint strokePaint;           // Paint ready for stroking lines
        public SVG.Box viewPort;                // The current viewPort
        public SVG.Box viewBox;
        public boolean directRendering;     // false if rendering to select a clip path (etc)
        public boolean spacePreserve;       // CSS "white-space: preserve" (i.e. xml:space="preserve")

        /**
         * Both paints use anti-aliasing, subpixel text and device kerning with the default
         * typeface, and the style starts from SVG.Style.getDefaultStyle().
         */
        public RendererStateHelper()
        {
            // Create and initialise the paints
            fillPaint = new Paint();
            fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setTypeface(Typeface.DEFAULT);    // Failsafe

            strokePaint = new Paint();
            strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setTypeface(Typeface.DEFAULT);

            style = SVG.Style.getDefaultStyle();
        }

        @SuppressWarnings("NullableProblems")
        @Override
        protected Object clone()
        {
            // Deep-copies the style and both paints, so changes to the clone leave this state
            // alone. viewPort, viewBox and the flags come from Object.clone, so the two boxes are
            // shared references.
            try
            {
                RendererStateHelper obj = (RendererStateHelper) super.clone();
                obj.style = (SVG.Style) style.clone();
                obj.fillPaint = new Paint(fillPaint);
                obj.strokePaint = new Paint(strokePaint);
                return obj;
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * Copies drawing state from a renderer state: a cloned style, copied paints including the
         * fill text size, the fill and stroke flags, new boxes with the same values, and the
         * space-preserve flag. The state's viewPort and viewBox must be non-null.
         */
        public void init(SVGAndroidRenderer.RendererState  state)
        {
            style = (SVG.Style) state.style.clone();
            fillPaint = new Paint(state.fillPaint);
            fillPaint.setTextSize(state.fillPaint.getTextSize());
            strokePaint = new Paint(state.strokePaint);
            hasFill = state.hasFill;
            hasStroke = state.hasStroke;
            viewPort = new SVG.Box(state.viewPort.minX, state.viewPort.minY, state.viewPort.width, state.viewPort.height);
            viewBox = new SVG.Box(state.viewBox.minX, state.viewBox.minY, state.viewBox.width, state.viewBox.height);
            spacePreserve = state.spacePreserve;
        }

        /**
         * Integer glyph bounds of the text at the current fill paint, relative to the baseline
         * origin, so top is normally negative.
         */
        public RectF getTextRect(String text)
        {
            Rect rect = new Rect();
            fillPaint.getTextBounds(text, 0, text.length(), rect);
            return new RectF(rect);
        }


        /**
         * Measures at the given size on a copy of the fill paint, leaving this state's text size
         * unchanged.
         */
        public RectF getTextRect(String text, float size)
        {
            Rect rect = new Rect();
            Paint fillPaint = new Paint(this.fillPaint);
            fillPaint.setTextSize(size);
            fillPaint.getTextBounds(text, 0, text.length(), rect);
            return new RectF(rect);
        }
        /**
         * Advance width from measureText at the given size, rather than glyph bounds, measured on
         * a copy of the fill paint.
         */
        public float getTextWidth(String text, float size)
        {
            Rect rect = new Rect();
            Paint fillPaint = new Paint(this.fillPaint);
            fillPaint.setTextSize(size);
            return fillPaint.measureText(text);
        }

        /**
         * Bounds at the editor's current size, so index 4 of FONT_SIZES gives 12 px. The index
         * must lie between 0 and 15.
         */
        public RectF getTextRect(SVG.Text origText, String text)
        {
            int sizeIndex = origText.document.getSvgEditor().getCurrTextSizeIndex(); //size index is used
            int fontSize = FONT_SIZES[sizeIndex];
            Paint fillPaint = new Paint(this.fillPaint);
            fillPaint.setTextSize(fontSize);
            Rect rect = new Rect();
            fillPaint.getTextBounds(text, 0, text.length(), rect);
            return new RectF(rect);
        }
    }

    /**
     * Maps numeric font weights back to keywords for writing: 400 and 700 are normal and bold,
     * while 1 and -1 map to the relative bolder and lighter. Unmapped weights give null.
     */
    private static class FontWeightKeywords
    {
        private static final Map<Integer, String> fontWeightKeywords = new HashMap<>(4);

        static
        {
            fontWeightKeywords.put(400, "normal");
            fontWeightKeywords.put(700, "bold");
            fontWeightKeywords.put(1, "bolder");
            fontWeightKeywords.put(-1, "lighter");
        }

        public static String get(Integer fontWeight)
        {
            return fontWeightKeywords.get(fontWeight);
        }
    }

    /**
     * Returns a new list with shift added to every length, so [10, 20] with shift 5 gives [15,
     * 25]; the input list is left unchanged.
     */
    public static List<SVG.Length> getLengthShift(List<SVG.Length> lengths, float shift)
    {
        List<SVG.Length> lengthList = new ArrayList<>(lengths.size());
        for (SVG.Length length : lengths)
        {
            lengthList.add(new SVG.Length(length.floatValue() + shift));
        }
        return lengthList;
    }

    /**
     * Single-entry length list, the form that text and tspan x and y use.
     */
    public static List<SVG.Length> getLengthVal(float val)
    {
        List<SVG.Length> length = new ArrayList<>(1);
        length.add(new SVG.Length(val));
        return length;
    }

    /**
     * Resolves the anchor for the text direction. With LTR, or with a middle anchor, the anchor is
     * kept. Any other direction, including null, swaps it: Start becomes End, and End or null
     * becomes Start. Example: a right-to-left style with Start gives End.
     */
    public static SVG.Style.TextAnchor getAnchorPosition(RendererStateHelper state)
    {
        if (state.style.direction == SVG.Style.TextDirection.LTR || state.style.textAnchor == SVG.Style.TextAnchor.Middle)
        {
            return state.style.textAnchor;
        }
        return (state.style.textAnchor == SVG.Style.TextAnchor.Start) ? SVG.Style.TextAnchor.End : SVG.Style.TextAnchor.Start;
    }

    /**
     * Adds an empty group under the top group. prev and matrix start as separate copies of the top
     * group's matrix, so the child begins with its parent's accumulated transform, and later edits
     * to either matrix do not affect the other.
     */
    public static SVG.Group createNewGroup(SVG document) throws SAXException {
        SVG.Group group = getTopGroup(document);
        SVG.Group childGroup = new SVG.Group();
        childGroup.document = document;
        group.addChild(childGroup);
        childGroup.parent = group;
        childGroup.prev = new Matrix(group.matrix);
        childGroup.matrix = new Matrix(group.matrix);
        return childGroup;
    }

    /**
     * Same as createNewGroup, but under an explicit parent.
     */
    public static SVG.Group createChildGroup(SVG.Group parent) throws SAXException {
        SVG.Group childGroup = new SVG.Group();
        childGroup.document = parent.document;
        parent.addChild(childGroup);
        childGroup.parent = parent;
        childGroup.prev = new Matrix(parent.matrix);
        childGroup.matrix = new Matrix(parent.matrix);
        return childGroup;
    }

    /**
     * Attaches path to parent and resets its definition to a single moveTo at its previous move
     * pair. That point is converted into the parent's local coordinates through the inverse of the
     * parent's matrix. Example: a parent matrix translating by (100, 0) turns a move pair of (150,
     * 20) into (50, 20).
     */
    public static void setTempPathToSVG(SVG.Group parent, SVG.Path path) throws SAXException {
        parent.addChild(path);
        path.parent = parent;
        path.matrix = new Matrix(parent.matrix);

        float[] from = path.d.getMovePair();
        Matrix inverted = new Matrix();
        path.matrix.invert(inverted);
        inverted.mapPoints(from);
        path.d = new SVG.PathDefinition();
        path.d.moveTo(from[0], from[1]);
    }

    /**
     * Creates a rect in its own new group, which gets a unique id. The rect gets a fresh style
     * initialized through the onChange calls, then its position and size. Any failure is logged
     * and gives null.
     */
    public static SVG.Rect createNewRect(SVG document, float left, float top, float width, float height, boolean isCropRect)
    {
        try
        {
            SVG.Group rectGroup = createNewGroup(document);
            rectGroup.id = getUniqueId();
            //create rect in svg using group
            SVG.Rect rect = new SVG.Rect();
            rect.document = document;
            rect.baseStyle = new SVG.Style();
            rect.onChangeColorLineIndex();
            rect.onChangeColorFillIndex();
            rect.onChangeLineWidth();
            rect.onChangeDash();
            rect.onChangeColorTextIndex();
            rect.onChangeTextAlign();

            rectGroup.addChild(rect);
            rect.parent = rectGroup;
            rect.x = new SVG.Length(left);
            rect.y = new SVG.Length(top);
            rect.width = new SVG.Length(width);
            rect.height = new SVG.Length(height);
            return rect;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Failed to create rect", throwable);
            return null;
        }
    }

    /**
     * Creates a clip-editing rect beside an image, in the image's group. It is half the image's
     * width and height, centred on the touch point mapped into image coordinates, or on the image
     * centre when x or y is null. Example: a 200 x 100 image at the origin touched at its middle
     * gives a 100 x 50 rect at (50, 25). It has a black stroke of width 10, no fill and number
     * Integer.MAX_VALUE. When svgObject is not an image it logs and returns null.
     */
    public static SVG.Rect.RectClip createNewRectClip(SVG document, Float x, Float y, SVG.SvgObject svgObject)
    {
        if (svgObject == null)
        {
            Log.e(TAG, "No object under clicked coordinates");
            return null;
        }
        if (!(svgObject instanceof SVG.Image))
        {
            Log.e(TAG, "No image under clicked coordinates");
            return null;
        }
        SVG.Image image = (SVG.Image) svgObject;
        try
        {
            SVG.Group group = (SVG.Group)image.parent;
            //create rect in svg using group
            SVG.Rect.RectClip clippedRect = new SVG.Rect.RectClip();
            clippedRect.numberSet(Integer.MAX_VALUE);
            clippedRect.document = document;
            clippedRect.baseStyle = new SVG.Style();
            clippedRect.baseStyle.stroke = SVG.Colour.BLACK;
            clippedRect.baseStyle.strokeWidth = new SVG.Length(10);
            clippedRect.baseStyle.specifiedFlags |= SVG.Style.SPECIFIED_STROKE;
            clippedRect.baseStyle.fill = null;

            group.addChild(clippedRect);
            clippedRect.parent = group;
            float[] point = new float[2];
            // inverted holds a copy of the image matrix; its inverse goes into matrix, which maps
            // screen points into image coordinates.
            Matrix inverted = new Matrix(image.matrix);
            Matrix matrix = new Matrix();
            inverted.invert(matrix);
            if (x == null || y == null)
            {
                point[0] = image.x.floatValue() + image.width.floatValue() / 2;
                point[1] = image.y.floatValue() + image.height.floatValue() / 2;
            }
            else
            {
                matrix.mapPoints(point, new float[]{x, y});
            }
            float w = image.width.floatValue()/2;
            float h = image.height.floatValue() /2;
            clippedRect.x = new SVG.Length(point[0] - w / 2);
            clippedRect.y = new SVG.Length(point[1] - h / 2);
            clippedRect.width = new SVG.Length(w);
            clippedRect.height = new SVG.Length(h);
            return clippedRect;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Failed to create rect", throwable);
            return null;
        }
    }



    /**
     * Creates an ellipse in its own new group with a unique id, using the same style setup as
     * createNewRect and the given centre and radii. Any failure is logged and gives null.
     */
    public static SVG.Ellipse createNewEllipse(SVG document, float cx, float cy, float rx, float ry)
    {
        try
        {
            SVG.Group group = createNewGroup(document);
            group.id = getUniqueId();
            SVG.Ellipse ellipse = new SVG.Ellipse();
            ellipse.document = document;
            ellipse.baseStyle = new SVG.Style();
            ellipse.onChangeColorLineIndex();
            ellipse.onChangeColorFillIndex();
            ellipse.onChangeLineWidth();
            ellipse.onChangeDash();
            ellipse.onChangeColorTextIndex();
            ellipse.onChangeTextAlign();
            group.addChild(ellipse);
            ellipse.parent = group;
            ellipse.cx = new SVG.Length(cx);
            ellipse.cy = new SVG.Length(cy);
            ellipse.rx = new SVG.Length(rx);
            ellipse.ry = new SVG.Length(ry);
            return ellipse;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Failed to create ellipse", throwable);
            return null;
        }

    }

    /**
     * Creates a grouping group. group.group is set so that findByNumber treats it as one unit
     * unless isEditGroup is on, and it starts with an identity transform. Any failure gives null.
     */
    public static SVG.Group createNewGroupingGroup(SVG document)
    {
        try
        {
            SVG.Group group = createNewGroup(document);
            group.id = getUniqueId();
            group.group = true;
            group.transform = new Matrix();
            return group;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Failed to create grouping group", throwable);
            return null;
        }
    }



    /**
     * Returns "A" followed by System.nanoTime() plus the counter, which increments on every call;
     * a clock value of 1000 with counter 5 gives "A1005".
     */
    public static String getUniqueId()
    {
        return "A" + ((System.nanoTime() + counter++));
    }

    /**
     * Returns the first child of root that is a Group but not defs, use, switch or clipPath; other
     * non-group children are skipped. When there is none, an empty Group is created, appended to
     * root and returned. A failure while adding it is logged and gives null.
     */
    public static SVG.Group getTopGroup(SVG.Svg root)
    {
        List<SVG.SvgObject> children = root.getChildren();
        SVG.Group topGroup = null;
        for (SVG.SvgObject child : children)
        {
            boolean skipField = (child instanceof SVG.Defs)
                    || (child instanceof SVG.Use)
                    || (child instanceof SVG.Switch)
                    || (child instanceof SVG.ClipPath);

            if (skipField)
            {
                continue;
            }
            if (child instanceof SVG.Group)
            {
                topGroup = (SVG.Group) child;
                break;
            }
        }
        if (topGroup == null)
        {
            topGroup = new SVG.Group();
            try
            {
                root.addChild(topGroup);
                topGroup.parent = root;
            }
            catch (Throwable throwable)
            {
                Log.e(TAG, "Failure", throwable);
                return null;
            }
        }
        return topGroup;
    }

    public static SVG.Group getTopGroup(SVG document)
    {
        return getTopGroup(document.getRoot());
    }

    /**
     * Creates a text box: a 100 x 100 rect without stroke in a new group, then a text at its
     * centre (50, 50) added to the same group after the rect. The rect is therefore child 0, which
     * findObjectPoint relies on when text is hit. Rect and text are linked as siblings both ways.
     * Any failure, including createNewRect returning null, is caught, logged and gives null.
     */
    public static SVG.Text createTextObject(SVG document, boolean isCropRect)
    {
        try {
            SVG.Rect rect = createNewRect(document, 0, 0, RECT_WIDTH, RECT_HEIGHT, isCropRect);
            rect.baseStyle.stroke = null;
            SVG.Text text = createTextObject(document, RECT_WIDTH / 2, RECT_HEIGHT / 2);
            ((SVG.Group) rect.parent).addChild(text);
            text.parent = rect.parent;
            rect.siblingObject = text;
            text.siblingObject = rect;
            return text;
        }
        catch (Throwable throwable) {
            Log.e(TAG, "Failed to create Text object for rectangle", throwable);
            return null;
        }
    }

    /**
     * Builds a text with one tspan at the same coordinates, and the tspan holds one empty text
     * sequence. configTSpan runs after the tspan's parent is set. A failure adding the tspan gives
     * null; a failure adding the sequence is only logged, and the text is still returned.
     */
    public static SVG.Text createTextObject(SVG document, float centerX, float centerY)
    {
        SVG.Text textObject = new SVG.Text();
        textObject.document = document;
        textObject.onChangeColorTextIndex();
        textObject.onChangeFontSize();
        textObject.onChangeTextAlign();
        textObject.onChangeTextAppearance();
        textObject.x = SVGBuilder.getLengthVal(centerX);
        textObject.y = SVGBuilder.getLengthVal(centerY);

        SVG.TSpan tspanObject = createTSpanObject(document, centerX, centerY);
        try
        {
            textObject.addChild(tspanObject);
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Error creating Text", throwable);
            return null;
        }
        tspanObject.parent = textObject;
        SVGParser.configTSpan(tspanObject);
        SVG.TextSequence textSequence = new SVG.TextSequence("");
        try
        {
            tspanObject.addChild(textSequence);
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Failed to add TextSequence", throwable);
        }
        return textObject;
    }

    public static SVG.TSpan createTSpanObject(SVG document, float centerX, float centerY)
    {
        SVG.TSpan tspanObject = new SVG.TSpan();
        tspanObject.x = SVGBuilder.getLengthVal(centerX);
        tspanObject.y = SVGBuilder.getLengthVal(centerY);
        tspanObject.document = document;
        return tspanObject;
    }


    /**
     * Builds the outline path of a rect and sets its boundingBox if none is set. A single given
     * radius is used for both radii, and the radii are clamped to half the width and height. A
     * zero radius gives a sharp rectangle starting at the top-left. Otherwise the path starts on
     * the left edge and draws four corner arcs as cubic curves joined by straight edges. The
     * rect's width and height must be set; a missing x or y counts as 0.
     */
    public static Path makePathAndBoundingBox(SVG.Rect rect)
    {
        float rx = 0f;
        float ry = 0f;
        // If only rx or ry is set, that value is used for both.
        if (rect.rx == null && rect.ry == null) {
            rx = ry = 0;    // Shouldn't happen
        } else if (rect.rx == null) {
            rx = ry = rect.ry.floatValue();
        } else if (rect.ry == null) {
            rx = ry = rect.rx.floatValue();
        } else {
            rx = rect.rx.floatValue();
            ry = rect.ry.floatValue();
        }

        // Clamp the radii to half of the rect size
        rx = Math.min(rx, rect.width.floatValue() / 2);
        ry = Math.min(ry, rect.height.floatValue() / 2);

        float left = rect.x != null ? rect.x.floatValue() : 0f;
        float top = rect.y != null ? rect.y.floatValue() : 0f;
        float width = rect.width.floatValue();
        float height = rect.height.floatValue();

        if (rect.boundingBox == null) {
            rect.boundingBox = new SVG.Box(left, top, width, height);
        }

        float right = left + width;
        float bottom = top + height;

        Path p = new Path();

        if (rx == 0f || ry == 0f) {
            p.moveTo(left, top);
            p.lineTo(right, top);
            p.lineTo(right, bottom);
            p.lineTo(left, bottom);
            p.lineTo(left, top);
        }
        else {
            // Bezier control point distance factor for a quarter ellipse
            final float MAGIC = 0.5522848f;

            // 0.5522848 is the usual factor 4/3 * (sqrt(2) - 1) for approximating a quarter
            // ellipse with one cubic curve, so with rx 10 the horizontal control points sit 5.52
            // from each corner end point.
            float CPH = MAGIC * rx;  // distance of (horizontal) control point from end point
            float CPV = MAGIC * ry;

            float cx = left + rx;
            float cy = top + ry;

            p.moveTo(left, cy);
            p.cubicTo(left, cy-CPV, cx-CPH, top, cx, top);

            p.lineTo(right - rx, top);
            p.cubicTo(right - rx + CPH, top, right, cy - CPV, right, cy);

            p.lineTo(right, bottom - ry);
            p.cubicTo(right, bottom - ry + CPV, right - rx + CPH, bottom, right - rx, bottom);

            p.lineTo(cx, bottom);
            p.cubicTo(cx-CPH, bottom, left, bottom - ry + CPV, left, bottom - ry);

            p.lineTo(left, cy);
        }

        p.close();
        return p;
    }


    /**
     * Creates a path with a unique id and style from the onChange calls, whose definition holds
     * only a move pair at the given point. The path is not attached to any group here.
     */
    public static SVG.Path createPath(SVG document, float centerX, float centerY)
    {

        SVG.Path    path = new SVG.Path();
        path.document = document;
        path.id = SVGBuilder.getUniqueId();
        path.onChangeColorLineIndex();
        path.onChangeDash();
        path.onChangeLineWidth();
        path.onChangeMarker();

        path.d = new SVG.PathDefinition();
        path.d.setMovePair(new float[]{centerX, centerY});
        return path;
    }

    /**
     * Replaces a style's start and end markers from a marker list. Both are cleared first. For
     * each marker, the single digit at position 1 of its id decides the end: even means start and
     * odd means end, matching the ids createMarker builds ("A" then style * 2 for START, style * 2
     * + 1 for END). Example: an id beginning "A3_" sets markerEnd to "#" plus the id. If that
     * digit cannot be parsed, the method returns at once and later markers are not applied.
     */
    public static void setMarkers(SVG.Marker[] markers, SVG.Style style)
    {
        if (style == null)
        {
            return;
        }
        style.markerStart = null;
        style.markerEnd = null;
        if (markers != null)
        {
            for (SVG.Marker marker : markers) {
                if(marker == null)
                {
                    continue;
                }
                String id = marker.id;

                // substring(1, 2) requires an id of at least two characters.
                String subStr = id.substring(1,2);
                int dirCode = -1;
                try
                {
                    dirCode = Integer.parseInt(subStr);
                }
                catch (Throwable throwable)
                {
                    Log.e(TAG, "Wrong Marker ID:" + id, throwable);
                }
                if (dirCode == -1)
                {
                    return;
                }
                boolean isStart = (dirCode % 2) == 0;
                if (isStart)
                {
                    style.markerStart = "#" +id;
                    style.specifiedFlags |= SVG.Style.SPECIFIED_MARKER_START;
                }
                else
                {
                    style.markerEnd = "#" +id;
                    style.specifiedFlags |= SVG.Style.SPECIFIED_MARKER_END;
                }

            }
        }
    }

    /**
     * Creates a companion path with a new id, an 18-unit stroke at opacity 0.01 and the same
     * starting point, and links it with path both ways when path is given.
     */
    public static SVG.Path createSiblingPath(SVG document, SVG.Path path, float centerX, float centerY)
    {
        SVG.Path siblingPath = new SVG.Path();
        siblingPath.id = SVGBuilder.getUniqueId();
        siblingPath.document = document;
        SVG.Style style = new SVG.Style();
        style.strokeWidth = new SVG.Length(18.0f);
        style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_WIDTH;
        style.strokeOpacity = new Float(0.01);
        style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_OPACITY;
        siblingPath.baseStyle = style;

        siblingPath.d = new SVG.PathDefinition();
        siblingPath.d.setMovePair(new float[] { centerX, centerY });
        if (path !=null)
        {
            path.siblingObject = siblingPath;
            siblingPath.siblingObject = path;
        }
        return siblingPath;
    }

    /**
     * Marker style number from a menu index: (index - 1) / 3, so 1 to 3 give 0, 4 to 6 give 1 and
     * 7 to 9 give 2. index must be at least 1, since the direction lookup here indexes the enum
     * array with (index - 1) % 3.
     */
    public static int getMarkerStyle(int index)
    {
        SVGBuilder.MARKER_DIR[] dirs = SVGBuilder.MARKER_DIR.values();
        int dirIndex = (index - 1) % dirs.length;
        MARKER_DIR dir = dirs[dirIndex];
        return (index -1) /3 ;
    }

    /**
     * Direction from a menu index. 0 means no marker and gives null; otherwise (index - 1) % 3
     * picks END, START and BOTH in turn, so 1 is END, 5 is START and 9 is BOTH.
     */
    public static MARKER_DIR getMarkerDir(int index)
    {
        if (index ==0)
        {
            return null;
        }
        SVGBuilder.MARKER_DIR[] dirs = SVGBuilder.MARKER_DIR.values();
        int dirIndex = (index - 1) % dirs.length;
        return dirs[dirIndex];
    }

    /**
     * Builds the markers for a menu index. Style and direction come from the index, and the table
     * index is lineDash + 5 * style. Example: index 5 with lineDash 2 gives START, style 1 and
     * table index 7, so one filled start marker of size 5. BOTH returns an end and a start marker.
     * Index 0 gives null, and a null stroke gives null entries, which setMarkers and addMarkers
     * skip. lineDash must be 0 to 4 and index 1 to 9 to stay inside the tables.
     */
    public static SVG.Marker[] createMarker(SVG.SvgPaint stroke, int lineDash, int index)
    {
        if (index ==0 )
        {
            return null;
        }
        SVGBuilder.MARKER_DIR dir = getMarkerDir(index);
        int style = getMarkerStyle(index);
        int triangle = lineDash + 5*style;
        float size = MARKER_STYLE_VALUE[triangle];
        boolean isFilled = MARKER_FILL_VALUE[triangle] == 1;
        SVG.Marker markerEnd = createMarker(SVGBuilder.MARKER_DIR.END , stroke,  size,  style, lineDash, isFilled);
        SVG.Marker markerStart = createMarker(SVGBuilder.MARKER_DIR.START , stroke,  size,  style, lineDash, isFilled);
        if (dir == SVGBuilder.MARKER_DIR.END)
        {
            return new SVG.Marker[]{markerEnd};
        }
        else if (dir == SVGBuilder.MARKER_DIR.START)
        {
            return new SVG.Marker[]{markerStart};
        }
        else
        {
            return new SVG.Marker[]{markerEnd, markerStart};
        }
    }


    /**
     * Builds one marker whose id is "A" plus style * 2 for START or style * 2 + 1 for END, then
     * the stroke text without its first character and the lineWidth argument. createMarker above
     * passes lineDash as that argument, so equal settings give equal ids and addMarkers adds each
     * marker once. The 24 x 24 viewBox with reference point (12, 12) places the box centre on the
     * vertex. Orientation is auto through NaN, and units follow the stroke width. A null stroke
     * gives null.
     */
    public static SVG.Marker createMarker(SVGBuilder.MARKER_DIR dir, SVG.SvgPaint stroke, float markerSize, int style, int lineWidth, boolean isFilled)
    {
        if (stroke == null)
        {
            return null;
        }
        SVG.Marker marker = new SVG.Marker();
        String id1 = (dir == SVGBuilder.MARKER_DIR.END)? ("A" + (style*2 + 1) + "_"):
                   ((dir ==  SVGBuilder.MARKER_DIR.START)?("A" + style*2 + "_"): null);
        String id2 = stroke.toString().substring(1) + "_" + lineWidth;
        marker.id = id1 + id2;
        marker.markerHeight = new SVG.Length(markerSize);
        marker.markerWidth = new SVG.Length(markerSize);
        marker.viewBox = new SVG.Box(0.0f,0.0f, 24 , 24);
        marker.refX = new SVG.Length(12);
        marker.refY = new SVG.Length(12);
        marker.markerUnitsAreUser = false;
        marker.orient = Float.NaN;

        SVG.Path path = createMarkerPath(style, stroke, dir, isFilled);
        try
        {
            marker.addChild(path);
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "Failed add path", throwable);
            return null;
        }
        return marker;
    }

    /**
     * Adds to document.defs only those markers whose id is not yet found in the document, so
     * repeated lines with the same settings share one marker definition. Null entries are skipped
     * and add failures are logged. document.defs must be non-null.
     */
    public static void addMarkers(SVG document, SVG.Marker[] markers )
    {
        if (markers == null || document == null)
        {
            return;
        }

        SVG.Defs def = document.defs;
        for (SVG.Marker marker : markers)
        {
            if(marker == null)
            {
                continue;
            }
            SVG.Marker found = (SVG.Marker) document.getElementById(marker.id);

            if (found == null)
            {
                try
                {
                    def.addChild(marker);
                }
                catch (Throwable throwable)
                {
                    Log.e(TAG, "Failed to add marker", throwable);
                }
            }
        }
    }

    /**
     * Draws the marker shape in the 24 x 24 marker box. Style 0 is an open chevron with stroke
     * width 2, style 1 is a closed triangle, and style 2 is a triangle whose back edge curves
     * toward the tip through a quadratic. END shapes point toward +x with the tip at x 14 or 18,
     * and START shapes are their mirror image. Filled shapes use the stroke paint as fill. Any
     * other style leaves the path empty.
     */
    public static SVG.Path createMarkerPath(int style, SVG.SvgPaint stroke, SVGBuilder.MARKER_DIR dir, boolean isFilled)
    {
        SVG.Path markerPath = new SVG.Path();
        markerPath.baseStyle = new SVG.Style();
        markerPath.baseStyle.stroke = stroke;
        markerPath.baseStyle.specifiedFlags |= SVG.Style.SPECIFIED_STROKE;
        markerPath.baseStyle.fill = (isFilled)?stroke:null;
        markerPath.baseStyle.specifiedFlags |= SVG.Style.SPECIFIED_FILL;
        markerPath.d = new SVG.PathDefinition();
        //style:
        if (style ==0)
        {
            if (dir == MARKER_DIR.END)
            {
                markerPath.d.moveTo(0,4);
                markerPath.d.lineTo(14, 12);
                markerPath.d.lineTo(0, 20);
            }
            else
            {
                markerPath.d.moveTo(24,4);
                markerPath.d.lineTo(10, 12);
                markerPath.d.lineTo(24, 20);
            }
            markerPath.baseStyle.strokeWidth =  new SVG.Length(2);
            markerPath.baseStyle.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_WIDTH;
        }
        else if (style == 1)
        {
            if (dir == MARKER_DIR.END)
            {
                markerPath.d.moveTo(0,4);
                markerPath.d.lineTo(18, 12);
                markerPath.d.lineTo(0, 20);
                markerPath.d.close();
            }
            else
            {
                markerPath.d.moveTo(24,4);
                markerPath.d.lineTo(6, 12);
                markerPath.d.lineTo(24, 20);
                markerPath.d.close();
            }
        }
        else if (style == 2)
        {
            if (dir == MARKER_DIR.END)
            {
                markerPath.d.moveTo(0,4);
                markerPath.d.lineTo(18, 12);
                markerPath.d.lineTo(0, 20);
                markerPath.d.quadTo(8, 12, 0, 4);
            }
            else
            {
                markerPath.d.moveTo(24,4);
                markerPath.d.lineTo(6, 12);
                markerPath.d.lineTo(24, 20);
                markerPath.d.quadTo(16, 12, 24,4);
            }
        }
        return markerPath;
    }

    /**
     * Drops the two alpha digits of "#AARRGGBB", so "#ff102030" gives "#102030". Any string that
     * does not start with '#' or is not 9 characters long throws.
     */
    public static String getSvgColor (String argbColor)
    {
        if(!argbColor.startsWith("#") || argbColor.length() !=9)
        {
            throw new RuntimeException("Wrong ARGB color:" + argbColor);
        }
        return "#" + argbColor.substring(3);
    }


    /**
     * Converts the other way, adding full opacity: "#102030" gives "#ff102030". Anything that is
     * not '#' plus 6 characters throws.
     */
    public static String getArgbColor(String svgColor)
    {
        if(!svgColor.startsWith("#") || svgColor.length() !=7)
        {
            throw new RuntimeException("Wrong SVG color:" + svgColor);
        }
        return "#ff" + svgColor.substring(1);
    }

    /**
     * Matches only the exact string "#0".
     */
    public static final boolean isTransparent(String colorStr)
    {
        return colorStr.equals("#0");
    }


    /**
     * Renders the number in white 32 px text onto a transparent bitmap that is as wide as the
     * measured text and 44 px high, with the baseline at y 32. The paint uses the SRC_OUT transfer
     * mode, and the colour comes from the application's resources.
     */
    public static final Bitmap buildTextBitmap(int number) {
        Paint fillPaint = new Paint();
        Resources rr = App.getApplication().getResources();
        int whiteColor = rr.getColor(R.color.md_white_1000);
        fillPaint.setColor(whiteColor);
        fillPaint.setStrokeWidth(8);
        float fontSize = 32f;
        fillPaint.setTextSize(fontSize);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        fillPaint.setAntiAlias(true);
        String text = "" + number;
        float width = fillPaint.measureText(text);

        Bitmap bitmap = Bitmap.createBitmap((int) (0 + width), 44, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawText(text, 0, fontSize, fillPaint);
        return bitmap;
    }

    /**
     * Reduces a path's points with Douglas-Peucker through the Simplify library. Every recorded
     * point, control points included, is flattened into one list, and arcs and closes are dropped.
     * The simplified points are rebuilt with PathCreate: a moveTo at the first input point, then
     * each later output point through addPoint, which groups them into lines, quadratics and
     * cubics. The input path must contain at least one point.
     */
    public static SVG.PathDefinition applyDouglasPeuckerPointsReducerAlgorithm(SVG.PathDefinition pathDefinition, float tolerance)
    {
        PathDefinitionArray pathDefinitionArray = new PathDefinitionArray();
        pathDefinition.enumeratePath(pathDefinitionArray);

        MyPoint[] input = pathDefinitionArray.arrayList.toArray(new MyPoint[0]);
        Log.d(TAG, "DouglasPeuckerPoints input points:" + input.length);
        Simplify<MyPoint> simplify = new Simplify<>(new MyPoint[0], pointExtractor);
        // The third argument asks Simplify for its highest-quality mode. Douglas-Peucker keeps the
        // end points, so output[0] matches input[0], which is why the loop below starts at 1.
        MyPoint[] output = simplify.simplify(input, tolerance, true);

        Log.d(TAG, "DouglasPeuckerPoints output points:" + output.length);

        PathCreate simplePath = new PathCreate();
        simplePath.moveTo((float)input[0].x, (float)input[0].y);
        for (int i=1; i<output.length;i++)
        {
            MyPoint point = output[i];
            simplePath.addPoint((float)point.x, (float)point.y);
        }
        //create SVG path from array
        SVG.PathDefinition pathDefinition1 = new SVG.PathDefinition();
        simplePath.enumeratePath(pathDefinition1);
        return pathDefinition1;
    }


    /**
     * Wrapper holding coordinates as doubles, consumed by Simplify through pointExtractor.
     */
    public static class MyPoint
    {
        double x;
        double y;
        public MyPoint(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }

    // Here you define how to access point values
    private static PointExtractor<MyPoint> pointExtractor = new PointExtractor<MyPoint>()
    {
        @Override
        public double getX(MyPoint point) {
            return point.x;
        }

        @Override
        public double getY(MyPoint point) {
            return (point.y);
        }
    };

    /**
     * Union of the bounding rects of a group's descendants. Children whose class is exactly Group
     * are recursed into, other Group subclasses such as clipPath are skipped, and every other
     * child contributes getBoundingRect. Returns null when nothing contributes.
     */
    public static RectF getGroupBoundRect(SVG.Group group)
    {
        RectF targetRect = null;
        List<SVG.SvgObject> children = group.getChildren();
        for (SVG.SvgObject child : children)
        {
            if (child.getClass().getSimpleName().equals("Group"))
            {
                targetRect = merge(targetRect, getGroupBoundRect((SVG.Group)child));
            }
            else
            {
                if (child instanceof SVG.Group)
                {
                    continue;
                }
                targetRect = merge(targetRect, child);
            }
        }
        return targetRect;
    }


    /**
     * Union of targetRect and the child's bounding rect; when either side is null, the other is
     * returned unchanged.
     */
    public static RectF merge(RectF targetRect, SVG.SvgObject child)
    {
        if (child == null)
        {
            return targetRect;
        }
        RectF childRect =  getBoundingRect(child);
        if (childRect == null)
        {
            return targetRect;
        }
        if (targetRect == null)
        {
            return childRect;
        }
        float minX =  Math.min(targetRect.left, childRect.left);
        float minY =  Math.min(targetRect.top, childRect.top);
        float maxX =  Math.max(targetRect.right, childRect.right);
        float maxY =  Math.max(targetRect.bottom, childRect.bottom);
        return new RectF(minX,minY,maxX ,maxY);
    }

    /**
     * Union of two rects, so (0, 0, 10, 10) and (5, -2, 20, 8) give (0, -2, 20, 10). A null side
     * returns the other.
     */
    public static RectF merge(RectF targetRect, RectF childRect)
    {
        if (childRect == null)
        {
            return targetRect;
        }
        if (targetRect == null)
        {
            return childRect;
        }
        float minX =  Math.min(targetRect.left, childRect.left);
        float minY =  Math.min(targetRect.top, childRect.top);
        float maxX =  Math.max(targetRect.right, childRect.right);
        float maxY =  Math.max(targetRect.bottom, childRect.bottom);
        return new RectF(minX,minY,maxX ,maxY);
    }



    /**
     * Axis-aligned box around the object in its matrix's coordinates. The source is the clip rect
     * when the object is clipped, otherwise the intrinsic rect; all four corners are mapped and
     * their extremes taken. A rotation therefore enlarges the box: a 10 x 10 square rotated 45
     * degrees gives a box about 14.14 wide. A null rect gives null, and a null matrix returns the
     * rect unmapped.
     */
    public static RectF getBoundingRect(SVG.SvgObject svgObject)
    {
        RectF rect =  svgObject.isClipped ?  svgObject.getClippedRect(): svgObject.getIntristicRect();

        if (rect == null)
        {
            return null;
        }
        Matrix matrix = svgObject.matrix;
        if (matrix == null)
        {
            return rect;
        }

        float[] ptLT = new float[2];
        matrix.mapPoints(ptLT, new float[]{rect.left, rect.top});
        float[] ptRT = new float[2];
        matrix.mapPoints(ptRT, new float[]{rect.right, rect.top});
        float[] ptRB = new float[2];
        matrix.mapPoints(ptRB, new float[]{rect.right, rect.bottom});
        float[] ptLB = new float[2];
        matrix.mapPoints(ptLB, new float[]{rect.left, rect.bottom});

        float minX = Math.min(Math.min(ptLT[0], ptRT[0]), Math.min(ptLB[0], ptRB[0]));
        float minY = Math.min(Math.min(ptLT[1], ptRT[1]), Math.min(ptLB[1], ptRB[1]));
        float maxX = Math.max(Math.max(ptLT[0], ptRT[0]), Math.max(ptLB[0], ptRB[0]));
        float maxY = Math.max(Math.max(ptLT[1], ptRT[1]), Math.max(ptLB[1], ptRB[1]));

        return new RectF(minX,minY,maxX ,maxY);
    }

    /**
     * Rectangle outline that returns to its start with lineTo and is not closed; a null rect gives
     * null.
     */
    public static android.graphics.Path getRectPath(RectF rect)
    {
        if (rect == null)
        {
            return null;
        }
        android.graphics.Path targetPath =  new android.graphics.Path();
        targetPath.moveTo(rect.left, rect.top);
        targetPath.lineTo(rect.right,  rect.top);
        targetPath.lineTo(rect.right,  rect.bottom);
        targetPath.lineTo(rect.left, rect.bottom);
        targetPath.lineTo(rect.left, rect.top);
        return targetPath;
    }


    /**
     * Records moveTo, lineTo, quadTo and cubicTo as PathCmd entries that can be replayed into
     * another PathInterface; arcTo and close are ignored. count grows by the number of points each
     * recorded command holds. addPoint builds curves incrementally from single points.
     */
    public static class PathCreate implements SVG.PathInterface
    {
        public List<PathCmd> pathList = new ArrayList<PathCmd>(200);
        public int count;

        public PathCreate()
        {

        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.CUBICTO, new float[]{x1, y1, x2, y2, x3, y3});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void lineTo(float x, float y)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.LINETO, new float[]{x, y});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void moveTo(float x, float y)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.MOVETO, new float[]{x, y});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.QUADTO, new float[]{x1, y1, x2, y2});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y)
        {

        }

        @Override
        public void close()
        {

        }

        /**
         * Replays the recorded commands in order; entries with any other command string are
         * skipped.
         */
        public void enumeratePath(SVG.PathInterface handler)
        {
            Iterator<PathCmd> iter = pathList.iterator();
            while (iter.hasNext() )
            {
                PathCmd pathCmd = iter.next();
                switch(pathCmd.cmd)
                {
                    case SVGBuilder.MOVETO:
                        handler.moveTo(pathCmd.data[0].x, pathCmd.data[0].y);
                        break;
                    case SVGBuilder.LINETO:
                        handler.lineTo(pathCmd.data[0].x, pathCmd.data[0].y);
                        break;
                    case SVGBuilder.CUBICTO:
                        handler.cubicTo(pathCmd.data[0].x, pathCmd.data[0].y, pathCmd.data[1].x,pathCmd.data[1].y,pathCmd.data[2].x,pathCmd.data[2].y);
                        break;
                    case SVGBuilder.QUADTO:
                        handler.quadTo(pathCmd.data[0].x, pathCmd.data[0].y, pathCmd.data[1].x,pathCmd.data[1].y);

                        break;
                }
            }
        }


        /**
         * Replaces the last command; the list must be non-empty.
         */
        void setLastPathCmd(PathCmd pathCmd)
        {
            pathList.remove(pathList.size() - 1);
            pathList.add(pathCmd);
        }

        /**
         * Folds a new point into the last command. After a moveTo or cubicTo it starts a lineTo. A
         * lineTo becomes a quadTo with the old point as control, and a quadTo becomes a cubicTo
         * with both old points as controls. Example: after a moveTo, points p1 to p4 give L p1,
         * then Q p1 p2, then C p1 p2 p3, then a new L p4. At least one command must exist.
         */
        public void addPoint(float x, float y)
        {
            PathCmd lastPathCmd = pathList.get(pathList.size() - 1);
            PathCmd pathCmd;
            switch (lastPathCmd.cmd)
            {
                case CUBICTO:
                case MOVETO:
                    pathCmd = new PathCmd(LINETO, new float[]{x, y});
                    pathList.add(pathCmd);
                    break;
                case LINETO:
                    pathCmd = new PathCmd(QUADTO, new float[]{lastPathCmd.data[0].x, lastPathCmd.data[0].y, x, y});
                    setLastPathCmd(pathCmd);
                    break;
                case QUADTO:
                    pathCmd = new PathCmd(CUBICTO, new float[]{lastPathCmd.data[0].x, lastPathCmd.data[0].y, lastPathCmd.data[1].x, lastPathCmd.data[1].y, x, y});
                    setLastPathCmd(pathCmd);
                    break;
            }
        }
    }

    /**
     * Same recorder as PathCreate, but with deletePoint for removing a numbered point instead of
     * addPoint.
     */
    public static class PathList implements SVG.PathInterface
    {
        public List<PathCmd> pathList = new ArrayList<PathCmd>(200);
        public int count;

        public PathList()
        {

        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.CUBICTO, new float[]{x1, y1, x2, y2, x3, y3});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void lineTo(float x, float y)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.LINETO, new float[]{x, y});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void moveTo(float x, float y)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.MOVETO, new float[]{x, y});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2)
        {
            PathCmd pathCmd = new PathCmd(SVGBuilder.QUADTO, new float[]{x1, y1, x2, y2});
            pathList.add(pathCmd);
            count += pathCmd.length();
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y)
        {

        }

        @Override
        public void close()
        {

        }

        public void enumeratePath(SVG.PathInterface handler)
        {
            Iterator<PathCmd> iter = pathList.iterator();
            while (iter.hasNext() )
            {
                PathCmd pathCmd = iter.next();
                switch(pathCmd.cmd)
                {
                    case SVGBuilder.MOVETO:
                        handler.moveTo(pathCmd.data[0].x, pathCmd.data[0].y);
                        break;
                    case SVGBuilder.LINETO:
                        handler.lineTo(pathCmd.data[0].x, pathCmd.data[0].y);
                        break;
                    case SVGBuilder.CUBICTO:
                        handler.cubicTo(pathCmd.data[0].x, pathCmd.data[0].y, pathCmd.data[1].x,pathCmd.data[1].y,pathCmd.data[2].x,pathCmd.data[2].y);
                        break;
                    case SVGBuilder.QUADTO:
                        handler.quadTo(pathCmd.data[0].x, pathCmd.data[0].y, pathCmd.data[1].x,pathCmd.data[1].y);

                        break;
                }
            }
        }


        /**
         * Deletes the point with the given number, counting every stored point of every command
         * from 0, control points included. number holds the index of the last point before the
         * current command. Example: M, C, L numbers the move as 0, the cubic's points 1 to 3 and
         * the line as 4. Deleting a cubic control point turns it into a quadTo that keeps the
         * other control; deleting its end removes the whole cubic. Deleting a quad control turns
         * it into a lineTo, and a line is simply removed. A number past the end changes nothing.
         */
        public void deletePoint(int pointNumber)
        {

            ListIterator<PathCmd> iter = pathList.listIterator();
            int number = -1;
            while (iter.hasNext() )
            {
                PathCmd pathCmd = iter.next();
                int pointCount = pathCmd.length();
                if (number + pointCount < pointNumber)
                {
                    number += pointCount;
                    continue;
                }
                String logPrefix = "";
                boolean isTheLast = !iter.hasNext();
                switch(pathCmd.cmd)
                {

                    case MOVETO:
                        logPrefix = "MOVETO.";
                        // A moveTo that is the last command is simply removed. Otherwise it takes
                        // over the next command's end point and that next command is removed, so
                        // the path starts where the next segment ended.
                        if (isTheLast)
                        {
                            Log.i(TAG, logPrefix + "Removing " + pathCmd.cmd + " by number:" + pointNumber);
                            iter.remove();
                            return;
                        }
                        else
                        {
                            PathCmd pathCmd1 = iter.next();
                            pathCmd.setNodePoint(pathCmd1.getNodePoint());
                            Log.i(TAG, logPrefix + "Removing " + pathCmd1.cmd + " by number:" + pointNumber);
                            iter.remove();
                            return;
                        }
                    case CUBICTO:
                        PointF p = pathCmd.data[0];
                        PointF p1 = pathCmd.data[1];
                        PointF p2 = pathCmd.data[2];
                        logPrefix = "CUBICTO.";
                        if (pointNumber == number + 1 || pointNumber == number + 2)
                        {
                            float[] data;
                            // number + 1 is the first control point, so the second (p1) stays;
                            // number + 2 is the second control point, so the first (p) stays. The
                            // end point p2 is kept either way.
                            if (pointNumber == number + 1)
                            {
                               data = new float[]{p1.x, p1.y, p2.x, p2.y};
                            }
                            else
                            {
                               data = new float[]{p.x, p.y, p2.x, p2.y};
                            }
                            PathCmd pathCmdNew = new PathCmd(QUADTO, data);
                            Log.i(TAG, logPrefix + "Removing " + pathCmd.cmd + " by number:" + pointNumber);
                            iter.remove();
                            Log.i(TAG, logPrefix + "Adding " + pathCmdNew.cmd);
                            // ListIterator.add inserts at the cursor, which after remove() is the
                            // removed entry's place, so the new command keeps the same position.
                            iter.add(pathCmdNew);
                            return;
                        }
                        else if (pointNumber == number + 3)
                        {
                            Log.i(TAG, logPrefix + "Removing " + pathCmd.cmd + " by number:" + pointNumber);
                            iter.remove();
                            return;
                        }
                        else
                        {
                            Log.e(TAG, logPrefix + " Error in calulating delete point " + pointNumber);
                        }
                        return;
                    case QUADTO:
                        p = pathCmd.data[0];
                        p1 = pathCmd.data[1];
                        logPrefix = "QUADTO.";
                        if (pointNumber == number + 1)
                        {
                            float[] data = new float[]{p1.x, p1.y};
                            PathCmd pathCmdNew = new PathCmd(SVGBuilder.LINETO, data);
                            Log.i(TAG, logPrefix + "Removing " + pathCmd.cmd + " by number:" + pointNumber);
                            iter.remove();
                            Log.i(TAG, logPrefix + "Adding " + pathCmdNew.cmd);
                            iter.add(pathCmdNew);
                        }
                        else if (pointNumber == number + 2)
                        {
                            Log.i(TAG, logPrefix + "Removing " + pathCmd.cmd + " by number:" + pointNumber);
                            iter.remove();
                        }
                        else
                        {
                            Log.e(TAG, logPrefix + "Error in calulating delete point " + pointNumber);
                            return;
                        }
                        return;
                    case LINETO:
                        logPrefix = "LINETO.";
                        Log.i(TAG, logPrefix + "Removing " + pathCmd.cmd + " by number:" + pointNumber);
                        iter.remove();
                        return;
                }
            }
        }
    }

    /**
     * Records a path mirrored about the vertical line x = centerX: x becomes 2 * centerX - x and y
     * is unchanged, so x 30 with centerX 50 becomes 70. Arcs get a negated axis rotation and an
     * inverted sweep flag, because a reflection reverses the turning direction.
     */
    public static class PathDefinitionMirror extends SVG.PathDefinition
    {
        boolean isHorizontally = true;
        float centerX;
        float centerY;

        public PathDefinitionMirror(float centerX, float centerY, boolean isHorizontally)
        {
            this.centerX = centerX;
            this.centerY = centerY;
            this.isHorizontally = isHorizontally;
        }

        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            super.arcTo(rx, ry, -xAxisRotation, largeArcFlag, !sweepFlag, mirrorX(x), mirrorY(y));
        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            super.cubicTo(mirrorX(x1), mirrorY(y1), mirrorX(x2), mirrorY(y2), mirrorX(x3), mirrorY(y3));
        }

        public void lineTo(float x, float y) {
            super.lineTo(mirrorX(x), mirrorY(y));
        }

        public void moveTo(float x, float y) {
            super.moveTo(mirrorX(x), mirrorY(y));
        }

        public void quadTo(float x1, float y1, float x2, float y2) {
            super.quadTo(mirrorX(x1), mirrorY(y1), mirrorX(x2), mirrorY(y2));
        }

        float mirrorX(float x)
        {
            return centerX* 2 - x;
        }

        float mirrorY(float y)
        {
            return y;
        }
    }

    /**
     * Records a path scaled about (baseX, baseY): x + (baseX - x)(1 - kx) equals baseX + (x -
     * baseX) * kx. Example: base 100 with kx 0.5 moves x 50 to 75, and base 0 with kx 2 moves 10
     * to 20. Arc radii are multiplied by kx and ky, while the rotation and flags stay unchanged.
     */
    public static class PathDefinitionScale extends SVG.PathDefinition
    {
        float kx = 1.0f;
        float ky = 1.0f;
        float baseX = 0.0f;
        float baseY = 0.0f;

        public PathDefinitionScale(float baseX, float baseY, float kx, float ky)
        {
            this.baseX = baseX;
            this.baseY = baseY;
            this.kx = kx;
            this.ky = ky;
        }

        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            super.arcTo(rx * kx, ry * ky, xAxisRotation, largeArcFlag, sweepFlag, toX(x), toY(y));
        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            super.cubicTo(toX(x1), toY(y1), toX(x2), toY(y2), toX(x3), toY(y3));
        }

        public void lineTo(float x, float y){
            super.lineTo(toX(x), toY(y));
        }

        public void moveTo(float x, float y) {
            super.moveTo(toX(x), toY(y));
        }

        public void quadTo(float x1, float y1, float x2, float y2) {
            super.quadTo(toX(x1), toY(y1), toX(x2), toY(y2));
        }

        float toX(float x)
        {
            return x + ((this.baseX - x) * (1-this.kx));
        }

        float toY(float y)
        {
            return y + ((this.baseY - y) * (1-this.ky));
        }

    }

    /**
     * One path command with its coordinates stored as points. The node point is the command's end
     * point: index 0 for moveTo and lineTo, 2 for cubicTo and 1 for quadTo.
     */
    public static class PathCmd
    {
        public String cmd;
        public PointF[] data;

        @PATH_CMD
        public PathCmd(String cmd, float[] data)
        {
            this.cmd = cmd;
            // Pairs the flat coordinates into points; an odd trailing value is dropped.
            int size = data.length/2;
            int offset = 0;
            this.data = new PointF[size];
            for (int i=0; i<size;i++)
            {
                // Java evaluates arguments left to right, so the first offset++ reads x and the
                // second reads y.
                this.data[i] = new PointF(data[offset++], data[offset++]);
            }
        }

        /**
         * Number of points, not of floats, so a cubicTo reports 3.
         */
        public int length()
        {
            return data.length;
        }

        public PointF getNodePoint()
        {
            int index = getNodeIndex();
            return data[index];
        }

        public void setNodePoint(float x, float y)
        {
            int index = getNodeIndex();
            PointF pointF = data[index];
            pointF.x = x;
            pointF.y = y;
        }

        /**
         * Stores the given PointF object itself, so later changes to it show in every command that
         * shares it.
         */
        public void setNodePoint(PointF pointF)
        {
            int index = getNodeIndex();
            data[index] = pointF;
        }

        int getNodeIndex()
        {
            int index = 0;
            switch (this.cmd) {
                case MOVETO:
                case LINETO:
                    index = 0;
                    break;
                case CUBICTO:
                    index = 2;
                    break;
                case QUADTO:
                    index = 1;
                    break;
            }
            return index;
        }
    }

    /**
     * Source-only annotation that the compiler discards, so it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PATH_CMD {}

    /**
     * Finds which path point lies inside a touch rect, numbering points the same way as
     * PathDefinitionShift: from 0, control points included, arcs not counted. The result can
     * therefore be passed to PathDefinitionShift as the anchor index to move just that point. When
     * several points fall inside, the last one wins, and -1 means none did.
     */
    public static class PathAnchorSelector implements SVG.PathInterface {
        RectF touchRect;
        int anchorIndex = -1;
        int currentAnchor = -1;

        public PathAnchorSelector(RectF rectF)
        {
            this.touchRect = rectF;
        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            onPoint(x1, y1);
            onPoint(x2, y2);
            onPoint(x3, y3);
        }

        public void lineTo(float x, float y) {
            onPoint(x, y);
        }

        public void moveTo(float x, float y)  {
            onPoint(x, y);
        }

        public void quadTo(float x1, float y1, float x2, float y2) {
            onPoint(x1, y1);
            onPoint(x2, y2);
        }

        public int getTouchedAnchor()
        {
            return anchorIndex;
        }

        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
        }

        public void close() {
        }

        void onPoint(float x, float y)
        {
            currentAnchor++;
            if (touchRect.contains(x, y))
            {
                anchorIndex = currentAnchor;
                Log.d(TAG, "Selected Anchor:"+ anchorIndex);
            }
            else
            {
                Log.d(TAG, "Rect " + touchRect.toString() + " doesnt have point X:" + x + " Y:" + y);
            }
        }
    }




    /**
     * Bounding box of every recorded point, including curve control points, so it can be larger
     * than the drawn curve; arcs are ignored. With no points the rect stays inverted, with left at
     * Float.MAX_VALUE and right at -Float.MAX_VALUE.
     */
    public static class PathRectCreator implements SVG.PathInterface {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;

        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {

        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            onPoint(x1, y1);
            onPoint(x2, y2);
            onPoint(x3, y3);
        }

        public void lineTo(float x, float y) {
            onPoint(x, y);
        }

        public void moveTo(float x, float y)  {
            onPoint(x, y);
        }

        public void quadTo(float x1, float y1, float x2, float y2) {
            onPoint(x1, y1);
            onPoint(x2, y2);
        }

        public RectF getRect() {
            return new RectF(left, top, right, bottom);
        }

        public void close() {
        }

        void onPoint(float x, float y)
        {
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);

        }
    }


    /**
     * Keeps only the last moveTo and the last lineTo and turns that segment into a four-sided band
     * extending width units downward.
     */
    public static class PathRegionCreator extends SVG.PathDefinition {
        float[] start;
        float[] end;

        float width;

        /**
         * Widths below 5 throw, so the band always has at least that thickness.
         */
        public PathRegionCreator(float width)
        {
            if (width < 5.0f)
            {
                throw new RuntimeException("Region width should be greater then 5. Current:" + width);
            }
            this.width = width;
        }

        public void lineTo(float x, float y)  {
            end = new float[]{x, y};
        }

        public void moveTo(float x, float y)  {
            start = new float[]{x, y};
        }

        /**
         * Band corners are start, start shifted down by width, (x, end y + width) and (x, end y).
         * When the end x is within 5 of the start x, x is pushed right in steps of width until it
         * is at least 5 away, so a near-vertical segment still encloses an area. Example: start
         * (10, 0), end (12, 50) and width 6 give x 18. The region is clipped to the path's bounds,
         * and it is empty unless both points are set.
         */
        public Region getRegion()
        {
            Region region;
            if (start != null && end!= null)
            {
                Path path = new Path();
                path.moveTo(start[0], start[1]);
                path.lineTo(start[0], start[1] + width);
                float x = end[0];
                while (Math.abs(x - start[0]) < 5.0f)
                {
                    x += width;
                }

                path.lineTo(x, end[1] + width);
                path.lineTo(x, end[1]);
                path.lineTo(start[0], start[1]);

                RectF rect = new RectF();
                path.computeBounds(rect, true);
                region = new Region();
                region.setPath(path, new Region((int)rect.left, (int)rect.top,(int)rect.right,(int)rect.bottom)  );
            }
            else {
                region = new Region();
                region.setEmpty();
            }
            return region;
        }

        /**
         * Same outline as getRegion, returned as a Path; it is empty unless both points are set.
         */
        public Path getPath()
        {
            Path path = new Path();
            if (start != null && end != null)
            {
                path.moveTo(start[0], start[1]);
                path.lineTo(start[0], start[1] + width);
                float x = end[0];
                while (Math.abs(x - start[0]) < 5.0f) {
                    x += width;
                }

                path.lineTo(x, end[1] + width);
                path.lineTo(x, end[1]);
                path.lineTo(start[0], start[1]);
            }
            return path;
        }

        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
        }

        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        }

        public void quadTo(float x1, float y1, float x2, float y2) {
        }

    }



    /**
     * Flattens every recorded point, control points included, into MyPoint entries for Simplify;
     * arcs and closes add nothing.
     */
    public static class PathDefinitionArray implements SVG.PathInterface {
        ArrayList<MyPoint> arrayList = new ArrayList<MyPoint>(200);
        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {

        }

        @Override
        public void close() {

        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            addPont(x1,y1);
            addPont(x2,y2);
            addPont(x3,y3);
        }

        @Override
        public void lineTo(float x, float y) {
            addPont(x,y);
        }

        @Override
        public void moveTo(float x, float y) {
            addPont(x,y);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            addPont(x1,y1);
            addPont(x2,y2);
        }

        public void addPont(float x, float y)
        {
            arrayList.add(new MyPoint(x, y));
        }
    }


}
