/*
 * Parses SVG markup with an XmlPullParser into an SVG tree, keeping a stack of open elements whose
 * top is the parent of the next start tag. Unsupported or misplaced elements are skipped together
 * with their content by counting nesting depth. Each accepted element gets its attributes parsed
 * into typed fields and a Style, plus a running number in document order. Once the tree is
 * complete, finish() adds defs when absent, links paired shapes and texts, computes matrices and
 * restores the clicked object. The static helpers turn attribute strings (colours, lengths,
 * transforms, path data) into values and are also used on their own. Image bitmaps are requested
 * through Glide on the main thread, each load counted on the listener.
 */
package com.melritia.libuic8.androidsvg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG text into an SVG document: the elements and attributes SVGBuilder writes (svg, g, defs,
 * clipPath, use, switch, path, rect, ellipse, image, text, tspan, marker). Other elements are
 * skipped with their content.
 * Presentation attributes and the style attribute go into baseStyle.
 * <p>
 * Objects are numbered in document order from 1, so an object can be found again in the next
 * parse of the same text; the object numbered currSvgObjectNmb becomes the clicked one. Bitmaps of
 * images are loaded asynchronously when a parserListener is set, which counts them.
 */
public class SVGParser {
    private static final String TAG = "SVGParser";

    public enum SVGElem {
        svg, g, defs, use, clipPath, path, rect, ellipse, image, text, tspan, marker, UNSUPPORTED;

        /**
         * switch shares g's handling; createElement looks at the raw tag to build a Switch rather
         * than a plain Group. Unknown names yield UNSUPPORTED, which startElement skips.
         */
        static SVGElem fromString(String tag) {
            if ("switch".equals(tag)) return g;
            try {
                return valueOf(tag);
            } catch (IllegalArgumentException e) {
                return UNSUPPORTED;
            }
        }
    }

    /**
     * Attribute names, with '_' for '-'.
     */
    public enum SVGAttr {
        id, space, href, style, transform, group, locx, locy, flip, ori, x, y, width, height, rx, ry, cx, cy,
        d, viewBox, preserveAspectRatio, markerWidth, markerHeight, refX, refY,
        markerUnits, orient, fill, fill_rule, fill_opacity, stroke, stroke_opacity, stroke_width,
        stroke_linejoin, stroke_dasharray, opacity, font_family, font_size, font_weight, font_style,
        text_decoration, text_anchor, overflow, marker_start, marker_mid, marker_end, stop_opacity,
        clip_path, solid_opacity, UNSUPPORTED;

        /**
         * localName has already dropped any prefix, so "xlink:href" arrives as "href";
         * "stroke-width" maps to stroke_width, and names such as "class" become UNSUPPORTED and
         * are ignored by applyStyleAttribute.
         */
        static SVGAttr fromString(String name) {
            try {
                return valueOf(name.replace('-', '_'));
            } catch (IllegalArgumentException e) {
                return UNSUPPORTED;
            }
        }
    }

    /** Number of the object to make the clicked one, or -1. */
    public int currSvgObjectNmb = -1;
    /** Counts the image loads; null to load no bitmaps. */
    public IAsyncParserListener parserListener;

    /**
     * Matches forms such as "12", "-.5", "3." and "1e3"; adjacent numbers without separators are
     * split, so "0.5.5" yields 0.5 and .5.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * A command letter or a number, so compact data like "M10-5L.5.5" tokenizes as M, 10, -5, L,
     * .5, .5.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * Must match the whole string, spaces allowed around the number and unit: "1.5pt" gives "1.5"
     * and "pt", "12" gives no unit.
     */
    private static final Pattern LENGTH = Pattern.compile("\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(px|em|ex|in|cm|mm|pt|pc|%)?\\s*");
    /**
     * Group 1 is the function name and group 2 its raw argument text; unknown functions do not
     * match and are passed over.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");
    /**
     * Matches an '&' that does not start a known entity or character reference: "a&b" becomes
     * "a&amp;b", while "&amp;" and "&#38;" stay as they are.
     */
    private static final Pattern BARE_AMPERSAND = Pattern.compile("&(?!(?:amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)");

    private SVG document;
    /**
     * Both are reset at the start of parse(); objectNumber counts every created object, including
     * spans created for bare text.
     */
    private int objectNumber;

    /**
     * Builds the document; the text must hold an svg element.
     */
    SVG parse(String text) throws SVGParseException {
        document = new SVG();
        objectNumber = 0;
        // Holds the open accepted elements; skipDepth counts how deep the parser is inside a
        // skipped element.
        ArrayDeque<SVG.SvgObject> stack = new ArrayDeque<>();
        int skipDepth = 0;
        try {
            XmlPullParser xpp = Xml.newPullParser();
            // Names are read with their prefixes ("xlink:href") and namespace declarations are
            // kept as attributes, to be written back as they were.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The builder's output may hold a bare '&' in attribute values (decoded hrefs).
            xpp.setInput(new StringReader(BARE_AMPERSAND.matcher(text).replaceAll("&amp;")));
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // For <foo><bar/></foo> skipped: start foo sets 1, start bar 2, end bar 1, end
                    // foo 0, and normal handling resumes.
                    if (skipDepth > 0) {
                        skipDepth++;
                    } else {
                        SVG.SvgObject object = startElement(xpp, stack.peek());
                        if (object == null) {
                            skipDepth = 1;
                        } else {
                            stack.push(object);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (skipDepth > 0) {
                        skipDepth--;
                    } else if (!stack.isEmpty()) {
                        endElement(stack.pop());
                    }
                } else if (event == XmlPullParser.TEXT && skipDepth == 0 && !stack.isEmpty()) {
                    characters(stack.peek(), xpp.getText());
                }
                event = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new SVGParseException("Failed to parse SVG", e);
        }
        // This happens when the outermost element is not svg, because startElement rejects it and
        // the whole document is skipped.
        if (document.getRootElement() == null) {
            throw new SVGParseException("No svg element");
        }
        finish();
        return document;
    }

    /**
     * "xlink:href" gives "href"; a name without a prefix is returned as it is.
     */
    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Creates the element for the start tag under parent, or returns null to skip it.
     */
    private SVG.SvgObject startElement(XmlPullParser xpp, SVG.SvgObject parent) {
        SVGElem elem = SVGElem.fromString(localName(xpp.getName()));
        if (elem == SVGElem.UNSUPPORTED) return null;
        // The outermost element must be svg, a nested svg is rejected, and children are only
        // accepted under svg, groups (including defs, use, clipPath and switch), markers and text;
        // anything under a shape, image or span is skipped.
        if (parent == null ? elem != SVGElem.svg : (elem == SVGElem.svg || !(parent instanceof SVG.Svg || parent instanceof SVG.Group || parent instanceof SVG.Marker || parent instanceof SVG.Text))) {
            return null;
        }
        // A span is only accepted directly inside a text element, and a text element only accepts
        // spans.
        if ((parent instanceof SVG.Text) != (elem == SVGElem.tspan)) return null;
        Map<SVGAttr, String> attrs = new EnumMap<>(SVGAttr.class);
        Map<String, String> namespaces = null;
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            // Namespace declarations are stored apart in their original order and never become
            // attributes.
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                if (namespaces == null) {
                    namespaces = new LinkedHashMap<>();
                }
                namespaces.put(name, xpp.getAttributeValue(i));
            } else {
                // Attributes with the same local name overwrite each other: with both "href" and
                // "xlink:href" the later one is kept.
                attrs.put(SVGAttr.fromString(localName(name)), xpp.getAttributeValue(i));
            }
        }

        SVG.SvgElementBase element = createElement(elem, xpp.getName(), attrs);
        element.document = document;
        element.mapNameSpace = namespaces;
        element.id = attrs.get(SVGAttr.id);
        String space = attrs.get(SVGAttr.space);
        // "preserve" gives true and any other value false; an absent attribute leaves null, so the
        // nearest ancestor's setting applies.
        if (space != null) {
            element.spacePreserve = "preserve".equals(space);
        }
        // Shapes and images always have a style to edit; other elements only when they set one,
        // so that writing them back adds nothing.
        SVG.Style baseStyle = element.baseStyle != null ? element.baseStyle : new SVG.Style();
        // Presentation attributes are applied first and the style attribute after, so fill="red"
        // style="fill:blue" ends up blue.
        for (Map.Entry<SVGAttr, String> attr : attrs.entrySet()) {
            applyStyleAttribute(baseStyle, attr.getKey(), attr.getValue());
        }
        String style = attrs.get(SVGAttr.style);
        if (style != null) {
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                // Each declaration is split at its first colon; empty pieces and ones without a
                // property name are ignored.
                if (colon > 0) {
                    applyStyleAttribute(baseStyle, SVGAttr.fromString(declaration.substring(0, colon).trim()), declaration.substring(colon + 1).trim());
                }
            }
        }
        if (baseStyle.specifiedFlags != 0 || element instanceof SVG.GraphicsElement || element instanceof SVG.Image) {
            element.baseStyle = baseStyle;
        }
        // The root svg gets 1 and later elements count up in start-tag order, which is how
        // currSvgObjectNmb finds the same object in a later parse.
        element.numberSet(++objectNumber);
        if (parent == null) {
            document.setRootElement((SVG.Svg) element);
        } else {
            ((SVG.SvgContainer) parent).addChild(element);
            // Everything inside defs, at any depth, is marked not selectable because the flag is
            // inherited from the parent.
            element.isNotSelectable = parent.isNotSelectable || parent instanceof SVG.Defs;
        }
        // Only the first defs element becomes the document's defs.
        if (element instanceof SVG.Defs && document.defs == null) {
            document.defs = (SVG.Defs) element;
        }
        if (element instanceof SVG.TSpan) {
            // Called after the span has been added to its text, since configTSpan copies the
            // position from the span's parent.
            configTSpan((SVG.TSpan) element);
        }
        if (element instanceof SVG.Image) {
            loadBitmap((SVG.Image) element);
        }
        return element;
    }

    private SVG.SvgElementBase createElement(SVGElem elem, String tag, Map<SVGAttr, String> attrs) {
        switch (elem) {
            // Absent or unparsable x, y, width and height stay null.
            case svg: {
                SVG.Svg svg = new SVG.Svg();
                svg.x = parseLength(attrs.get(SVGAttr.x));
                svg.y = parseLength(attrs.get(SVGAttr.y));
                svg.width = parseLength(attrs.get(SVGAttr.width));
                svg.height = parseLength(attrs.get(SVGAttr.height));
                svg.viewBox = parseViewBox(attrs.get(SVGAttr.viewBox));
                svg.preserveAspectRatio = parsePreserveAspectRatio(attrs.get(SVGAttr.preserveAspectRatio));
                return svg;
            }
            case g: {
                SVG.Group group = "switch".equals(localName(tag)) ? new SVG.Switch() : new SVG.Group();
                readGroup(group, attrs);
                return group;
            }
            case defs:
                return readGroup(new SVG.Defs(), attrs);
            case use:
                return readGroup(new SVG.Use(), attrs);
            case clipPath:
                return readGroup(new SVG.ClipPath(), attrs);
            case path: {
                SVG.Path path = new SVG.Path();
                path.d = parsePath(attrs.get(SVGAttr.d));
                return path;
            }
            case rect: {
                SVG.Rect rect = new SVG.Rect();
                // Absent geometry counts as 0, while rx and ry stay null when absent.
                rect.x = lengthOrZero(attrs.get(SVGAttr.x));
                rect.y = lengthOrZero(attrs.get(SVGAttr.y));
                rect.width = lengthOrZero(attrs.get(SVGAttr.width));
                rect.height = lengthOrZero(attrs.get(SVGAttr.height));
                rect.rx = parseLength(attrs.get(SVGAttr.rx));
                rect.ry = parseLength(attrs.get(SVGAttr.ry));
                return rect;
            }
            case ellipse: {
                SVG.Ellipse ellipse = new SVG.Ellipse();
                ellipse.cx = lengthOrZero(attrs.get(SVGAttr.cx));
                ellipse.cy = lengthOrZero(attrs.get(SVGAttr.cy));
                ellipse.rx = lengthOrZero(attrs.get(SVGAttr.rx));
                ellipse.ry = lengthOrZero(attrs.get(SVGAttr.ry));
                return ellipse;
            }
            case image: {
                SVG.Image image = new SVG.Image();
                image.x = lengthOrZero(attrs.get(SVGAttr.x));
                image.y = lengthOrZero(attrs.get(SVGAttr.y));
                // Width and height stay null when absent, unlike x and y, which default to 0.
                image.width = parseLength(attrs.get(SVGAttr.width));
                image.height = parseLength(attrs.get(SVGAttr.height));
                image.href = attrs.get(SVGAttr.href);
                image.preserveAspectRatio = parsePreserveAspectRatio(attrs.get(SVGAttr.preserveAspectRatio));
                String transform = attrs.get(SVGAttr.transform);
                // Images carry their transform directly; groups read theirs in readGroup.
                image.transform = transform != null ? parseTransform(transform) : null;
                return image;
            }
            case text: {
                SVG.Text text = new SVG.Text();
                text.x = parseLengthList(attrs.get(SVGAttr.x));
                text.y = parseLengthList(attrs.get(SVGAttr.y));
                return text;
            }
            case tspan: {
                SVG.TSpan tspan = new SVG.TSpan();
                tspan.x = parseLengthList(attrs.get(SVGAttr.x));
                tspan.y = parseLengthList(attrs.get(SVGAttr.y));
                return tspan;
            }
            case marker:
            default: {
                SVG.Marker marker = new SVG.Marker();
                marker.markerWidth = parseLength(attrs.get(SVGAttr.markerWidth));
                marker.markerHeight = parseLength(attrs.get(SVGAttr.markerHeight));
                marker.refX = lengthOrZero(attrs.get(SVGAttr.refX));
                marker.refY = lengthOrZero(attrs.get(SVGAttr.refY));
                marker.viewBox = parseViewBox(attrs.get(SVGAttr.viewBox));
                marker.preserveAspectRatio = parsePreserveAspectRatio(attrs.get(SVGAttr.preserveAspectRatio));
                // Units are user units only for "userSpaceOnUse"; any other value or none means
                // stroke width.
                marker.markerUnitsAreUser = "userSpaceOnUse".equals(attrs.get(SVGAttr.markerUnits));
                String orient = attrs.get(SVGAttr.orient);
                // An absent or "auto" orient is stored as NaN; "45deg" gives 45 and text with no
                // number gives 0.
                marker.orient = orient == null || orient.trim().equals("auto") ? Float.NaN : parseFloat(orient.replace("deg", ""), 0f);
                return marker;
            }
        }
    }

    /**
     * Transform and the editor's own attributes: group="true" marks a grouping group; locx, locy,
     * flip and ori belong to its member group.
     */
    private static SVG.Group readGroup(SVG.Group group, Map<SVGAttr, String> attrs) {
        String transform = attrs.get(SVGAttr.transform);
        if (transform != null) {
            group.transform = parseTransform(transform);
        }
        group.group = "true".equals(attrs.get(SVGAttr.group));
        // Each editor attribute is set only when present, so the group keeps its own default
        // otherwise.
        if (attrs.get(SVGAttr.locx) != null) {
            group.locx = parseFloat(attrs.get(SVGAttr.locx), 0f);
        }
        if (attrs.get(SVGAttr.locy) != null) {
            group.locy = parseFloat(attrs.get(SVGAttr.locy), 0f);
        }
        if (attrs.get(SVGAttr.flip) != null) {
            // Fractions are truncated: "1.9" gives 1.
            group.flip = (int) parseFloat(attrs.get(SVGAttr.flip), 0f);
        }
        if (attrs.get(SVGAttr.ori) != null) {
            group.ori = (int) parseFloat(attrs.get(SVGAttr.ori), 0f);
        }
        return group;
    }

    /**
     * Text of a tspan is collected into its text sequence; text written straight into a text
     * element gets a tspan of its own at the text's position.
     */
    private void characters(SVG.SvgObject current, String chars) {
        if (current instanceof SVG.TSpan) {
            SVG.TSpan tspan = (SVG.TSpan) current;
            int last = tspan.children.size() - 1;
            // The parser may report one run of text in several events; appending to the last
            // sequence keeps them together until endElement normalizes the whole.
            if (last >= 0 && tspan.children.get(last) instanceof SVG.TextSequence) {
                ((SVG.TextSequence) tspan.children.get(last)).text += chars;
            } else {
                tspan.addChild(new SVG.TextSequence(chars));
            }
        } else if (current instanceof SVG.Text && !chars.trim().isEmpty()) {
            SVG.Text text = (SVG.Text) current;
            SVG.TSpan tspan = new SVG.TSpan();
            tspan.document = document;
            // The created span is numbered right away, after the text and its earlier spans, so
            // numbering still follows document order.
            tspan.numberSet(++objectNumber);
            text.addChild(tspan);
            configTSpan(tspan);
            // This span never reaches endElement, so its text is normalized here.
            tspan.addChild(new SVG.TextSequence(normalizeText(chars, isSpacePreserved(text))));
        }
    }

    private void endElement(SVG.SvgObject element) {
        if (element instanceof SVG.TSpan) {
            // Normalization waits for the end tag so that text arriving in pieces is handled as
            // one string.
            boolean preserve = isSpacePreserved(element);
            for (SVG.SvgObject child : ((SVG.TSpan) element).children) {
                if (child instanceof SVG.TextSequence) {
                    SVG.TextSequence sequence = (SVG.TextSequence) child;
                    sequence.text = normalizeText(sequence.text, preserve);
                }
            }
        }
    }

    private static boolean isSpacePreserved(SVG.SvgObject object) {
        // Walks up the parents; the nearest element with an explicit xml:space decides, and with
        // none found the default handling applies.
        for (SVG.SvgObject o = object; o != null; o = o.parent instanceof SVG.SvgObject ? (SVG.SvgObject) o.parent : null) {
            if (o instanceof SVG.SvgElementBase && ((SVG.SvgElementBase) o).spacePreserve != null) {
                return ((SVG.SvgElementBase) o).spacePreserve;
            }
        }
        return false;
    }

    /**
     * xml:space handling: with "preserve" line breaks and tabs become spaces; by default line
     * breaks go, tabs become spaces, runs of spaces shrink to one and the ends are trimmed.
     */
    static String normalizeText(String text, boolean preserve) {
        if (preserve) return text.replaceAll("[\\n\\r\\t]", " ");
        // Example: "  a\n  b\t" loses the break, turns the tab into a space, is trimmed to "a  b"
        // and then becomes "a b".
        return text.replaceAll("[\\n\\r]", "").replace('\t', ' ').trim().replaceAll(" {2,}", " ");
    }

    /**
     * After the tree is built: defs are made when missing, shapes and their text (and lines and
     * their touch twin) are linked, crops are marked, matrices are computed and the clicked
     * object is set.
     */
    private void finish() {
        SVG.Svg root = document.getRootElement();
        if (document.defs == null) {
            SVG.Defs defs = new SVG.Defs();
            defs.document = document;
            defs.parent = root;
            // A created defs goes first under the root so that definitions come before their uses.
            root.children.add(0, defs);
            document.defs = defs;
        }
        // Linking runs over the finished tree, before matrices are computed and the clicked object
        // is looked up.
        linkSiblings(root);
        document.updateMatrices();
        if (currSvgObjectNmb > 0) {
            // The number refers to the document order of this parse, so it only finds the intended
            // object when the text has the same structure as before.
            document.setClicked(SVGBuilder.findObjectByNumber(currSvgObjectNmb, root));
        }
    }

    /**
     * In each group the first rect or ellipse is paired with the first text, and the first two
     * paths are paired with each other; later candidates are ignored. Image clip flags are set
     * along the way and nested groups are handled recursively.
     */
    private void linkSiblings(SVG.SvgConditionalContainer container) {
        SVG.SvgObject shape = null;
        SVG.Text text = null;
        SVG.Path firstPath = null;
        SVG.Path secondPath = null;
        for (SVG.SvgObject child : container.children) {
            // Because of the else-if chain, a second rect or ellipse falls through every branch
            // and is ignored.
            if ((child instanceof SVG.Rect || child instanceof SVG.Ellipse) && shape == null) {
                shape = child;
            } else if (child instanceof SVG.Text && text == null) {
                text = (SVG.Text) child;
            } else if (child instanceof SVG.Path) {
                if (firstPath == null) {
                    firstPath = (SVG.Path) child;
                } else if (secondPath == null) {
                    secondPath = (SVG.Path) child;
                }
            } else if (child instanceof SVG.Image) {
                child.isClipped = ((SVG.Image) child).getClip() != null;
            } else if (child instanceof SVG.Group) {
                linkSiblings((SVG.Group) child);
            }
        }
        // Pairs are only made inside groups, not directly under a root that is not a group.
        if (container instanceof SVG.Group && shape != null && text != null) {
            shape.siblingObject = text;
            text.siblingObject = shape;
        }
        if (container instanceof SVG.Group && firstPath != null && secondPath != null) {
            firstPath.siblingObject = secondPath;
            secondPath.siblingObject = firstPath;
        }
    }

    // ======================================================================================
    // Images
    // ======================================================================================

    /**
     * Loads the bitmap from the server with Glide when a listener counts the loads. Embedded
     * (data:) bitmaps are not read.
     */
    private void loadBitmap(final SVG.Image image) {
        // Nothing is counted when there is no href, an embedded image, no listener or no URL, so
        // every onInc below is matched by exactly one onDec on success, failure or a failed start.
        final String href = image.href;
        if (href == null) return;
        if (href.startsWith("data:")) return;
        final IAsyncParserListener listener = parserListener;
        if (listener == null) return;
        // A prefix of "http" also covers "https" URLs; anything else is treated as a server path
        // and turned into a full URL.
        final String url = href.startsWith("http") ? href : C8WebService.buildFullImageUrlByURL(App.getApplication().getC8user(), href);
        if (url == null) return;
        listener.onInc();
        // Glide's into() must be called on the main thread, so the request is posted there; the
        // bitmap therefore arrives after parse() has returned, and until then drawImage draws the
        // placeholder.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.with(App.getApplication())
                            .asBitmap()
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    image.bitmap = bitmap;
                                    listener.onDec();
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    Log.e(TAG, "Failed to load image " + href);
                                    listener.onDec();
                                }
                            });
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to start loading image " + href, t);
                    listener.onDec();
                }
            }
        });
    }

    /**
     * The href as stored in the document: the server part and the session parameter are
     * dropped from a full image URL, so "http://host/csi-requesthandler/RequestHandler?URL=a&amp;
     * SessionURL=s" becomes "/csi-requesthandler/RequestHandler?URL=a".
     */
    public static String getSVGHref(String href) {
        if (href == null || href.startsWith("data:")) return href;
        String result = href;
        int index = result.indexOf("/csi-requesthandler/");
        // The check is index > 0, so an href that already starts with the handler path is kept as
        // it is.
        if (index > 0) {
            result = result.substring(index);
        }
        // Only parameters preceded by '&' are removed, each up to the next '&':
        // "...?URL=a&SecurityTokenURL=t&x=1" becomes "...?URL=a&x=1".
        return result.replaceAll("&(SessionURL|SecurityTokenURL)=[^&]*", "");
    }

    /**
     * Completes a text span: it gets a style of its own, and the document and position of its
     * text when it has none.
     */
    public static void configTSpan(SVG.TSpan tspan) {
        // Every span gets a style, even an empty one, so it can be edited later.
        if (tspan.baseStyle == null) {
            tspan.baseStyle = new SVG.Style();
        }
        if (tspan.parent instanceof SVG.Text) {
            SVG.Text text = (SVG.Text) tspan.parent;
            if (tspan.document == null) {
                tspan.document = text.document;
            }
            if ((tspan.x == null || tspan.x.isEmpty()) && text.x != null) {
                // The text's position lists are copied into new lists, so later changes to the
                // span's list do not alter the text's.
                tspan.x = new ArrayList<>(text.x);
            }
            if ((tspan.y == null || tspan.y.isEmpty()) && text.y != null) {
                tspan.y = new ArrayList<>(text.y);
            }
        }
    }

    /**
     * The preserveAspectRatio keyword of an alignment.
     */
    public static class AspectRatioToKeywords {
        public static String get(PreserveAspectRatio.Alignment alignment) {
            // Gives the alignment's enum name, or null when there is none.
            return alignment != null ? alignment.name() : null;
        }
    }

    // ======================================================================================
    // Style
    // ======================================================================================

    /**
     * Sets the property attr names from value; attributes that are not style properties are
     * left alone.
     */
    static void applyStyleAttribute(SVG.Style style, SVGAttr attr, String value) {
        if (value == null) return;
        // Values are trimmed first, so " round " still matches. Each recognized property also sets
        // its bit in specifiedFlags, which decides whether startElement keeps the style.
        value = value.trim();
        switch (attr) {
            case fill:
                style.fill = parsePaint(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_FILL;
                break;
            case fill_rule:
                style.fillRule = "evenodd".equals(value) ? SVG.Style.FillRule.EvenOdd : SVG.Style.FillRule.NonZero;
                style.specifiedFlags |= SVG.Style.SPECIFIED_FILL_RULE;
                break;
            case fill_opacity:
                style.fillOpacity = parseOpacity(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_FILL_OPACITY;
                break;
            case stroke:
                style.stroke = parsePaint(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE;
                break;
            case stroke_opacity:
                style.strokeOpacity = parseOpacity(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_OPACITY;
                break;
            case stroke_width:
                style.strokeWidth = parseLength(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_WIDTH;
                break;
            case stroke_linejoin:
                // Only the three keywords are accepted; for anything else the property and its
                // flag stay unset. "round" becomes the constant Round.
                if (value.equals("miter") || value.equals("round") || value.equals("bevel")) {
                    style.strokeLineJoin = SVG.Style.LineJoin.valueOf(Character.toUpperCase(value.charAt(0)) + value.substring(1));
                    style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_LINEJOIN;
                }
                break;
            case stroke_dasharray:
                style.strokeDashArray = parseStrokeDashArray(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_STROKE_DASHARRAY;
                break;
            case opacity:
                style.opacity = parseOpacity(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_OPACITY;
                break;
            case font_family: {
                List<String> families = new ArrayList<>();
                for (String family : value.split(",")) {
                    // Each entry is trimmed and loses a quote at either end: "'My Font', serif"
                    // gives [My Font, serif]; empty entries are dropped.
                    family = family.trim().replaceAll("^['\"]|['\"]$", "");
                    if (!family.isEmpty()) {
                        families.add(family);
                    }
                }
                style.fontFamily = families;
                style.specifiedFlags |= SVG.Style.SPECIFIED_FONT_FAMILY;
                break;
            }
            case font_size:
                style.fontSize = parseLength(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_FONT_SIZE;
                break;
            case font_weight:
                style.fontWeight = parseFontWeight(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_FONT_WEIGHT;
                break;
            case font_style:
                // Any value other than "italic" or "oblique" gives Normal.
                style.fontStyle = value.equals("italic") ? SVG.Style.FontStyle.Italic : (value.equals("oblique") ? SVG.Style.FontStyle.Oblique : SVG.Style.FontStyle.Normal);
                style.specifiedFlags |= SVG.Style.SPECIFIED_FONT_STYLE;
                break;
            case text_decoration:
                style.textDecoration = parseTextDecoration(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_TEXT_DECORATION;
                break;
            case text_anchor:
                style.textAnchor = parseTextAnchor(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_TEXT_ANCHOR;
                break;
            case overflow:
                // "visible" and "auto" give true; "hidden", "scroll" and anything else give false.
                style.overflow = value.equals("visible") || value.equals("auto");
                style.specifiedFlags |= SVG.Style.SPECIFIED_OVERFLOW;
                break;
            case marker_start:
                style.markerStart = parseFunctionalIri(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_MARKER_START;
                break;
            case marker_mid:
                style.markerMid = parseFunctionalIri(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_MARKER_MID;
                break;
            case marker_end:
                style.markerEnd = parseFunctionalIri(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_MARKER_END;
                break;
            case stop_opacity:
                style.stopOpacity = parseOpacity(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_STOP_OPACITY;
                break;
            case clip_path:
                style.clipPath = parseFunctionalIri(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_CLIP_PATH;
                break;
            case solid_opacity:
                style.solidOpacity = parseOpacity(value);
                style.specifiedFlags |= SVG.Style.SPECIFIED_SOLID_OPACITY;
                break;
            default:
                break;
        }
    }

    /** "none" is null, like an unset paint. */
    static SVG.SvgPaint parsePaint(String value) {
        // A colour that fails to parse also returns null, so it draws like "none".
        if (value.equals("none")) return null;
        if (value.equals("currentColor")) return SVG.CurrentColor.getInstance();
        // "url(#g) red" gives a reference to "#g" with a red fallback; a url without a closing
        // parenthesis gives null.
        if (value.startsWith("url(")) {
            int close = value.indexOf(')');
            if (close < 0) return null;
            String rest = value.substring(close + 1).trim();
            return new SVG.PaintReference(value.substring(4, close).trim(), rest.isEmpty() ? null : parsePaint(rest));
        }
        Integer colour = parseColour(value);
        return colour != null ? new SVG.Colour(colour) : null;
    }

    /** 0xRRGGBB of "#rgb", "#rrggbb", "rgb(r,g,b)" or a colour name, or null. */
    static Integer parseColour(String value) {
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 3) {
                    // Short form doubles each digit: "#f80" becomes "ff8800".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                // Only the low 24 bits are kept, so alpha digits in an eight-digit form are
                // dropped.
                return (int) (Long.parseLong(hex, 16) & 0xffffff);
            }
            if (value.startsWith("rgb")) {
                String[] parts = value.substring(value.indexOf('(') + 1, value.indexOf(')')).split(",");
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    String part = parts[i].trim();
                    // Percentages are scaled by 2.55 and each channel is rounded and clamped to
                    // 0..255: "rgb(100%,0,50%)" gives 255, 0 and 128.
                    float channel = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f : Float.parseFloat(part);
                    rgb = (rgb << 8) | Math.max(0, Math.min(255, Math.round(channel)));
                }
                return rgb;
            }
            // Named colours go through Color.parseColor after lowercasing; any parse failure,
            // including a malformed rgb() or hex, is a RuntimeException and yields null.
            return Color.parseColor(value.toLowerCase()) & 0xffffff;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unknown colour:" + value);
            return null;
        }
    }

    /** "url(#id)" gives "#id"; "none" gives null. */
    static String parseFunctionalIri(String value) {
        if (value.startsWith("url(") && value.endsWith(")")) {
            // Spaces inside the parentheses are trimmed: "url( #m )" gives "#m".
            return value.substring(4, value.length() - 1).trim();
        }
        return null;
    }

    static Float parseOpacity(String value) {
        // The first number is clamped to 0..1: "0.4" stays 0.4, "-2" gives 0, and text with no
        // number gives 1.
        return Math.max(0f, Math.min(1f, parseFloat(value, 1f)));
    }

    static Integer parseFontWeight(String value) {
        switch (value) {
            case "normal":
                return 400;
            case "bold":
                return 700;
            case "bolder":
                // "bolder" and "lighter" are kept as the values 1 and -1; a number such as "600"
                // is used as it is, and text with no number gives 400.
                return 1;
            case "lighter":
                return -1;
            default:
                return (int) parseFloat(value, 400f);
        }
    }

    static SVG.Style.TextDecoration parseTextDecoration(String value) {
        switch (value) {
            case "underline":
                return SVG.Style.TextDecoration.Underline;
            case "overline":
                return SVG.Style.TextDecoration.Overline;
            case "line-through":
                return SVG.Style.TextDecoration.LineThrough;
            case "blink":
                return SVG.Style.TextDecoration.Blink;
            default:
                return SVG.Style.TextDecoration.None;
        }
    }

    static SVG.Style.TextAnchor parseTextAnchor(String value) {
        if ("middle".equals(value)) return SVG.Style.TextAnchor.Middle;
        if ("end".equals(value)) return SVG.Style.TextAnchor.End;
        return SVG.Style.TextAnchor.Start;
    }

    /** "3,6" gives two lengths; "none" or no number gives null. */
    static SVG.Length[] parseStrokeDashArray(String value) {
        // "3,6" gives two lengths via parseLengthList; "none" or no valid entry gives null, which
        // the renderer treats as a solid line.
        if (value == null || value.trim().equals("none")) return null;
        List<SVG.Length> lengths = parseLengthList(value);
        return lengths.isEmpty() ? null : lengths.toArray(new SVG.Length[0]);
    }

    // ======================================================================================
    // Values
    // ======================================================================================

    static float parseFloat(String value, float defaultValue) {
        // Takes the first number anywhere in the text: "12px" gives 12, "rotate 30" gives 30.
        Matcher matcher = NUMBER.matcher(value);
        return matcher.find() ? Float.parseFloat(matcher.group()) : defaultValue;
    }

    static float[] parseNumbers(String value) {
        if (value == null) return new float[0];
        List<Float> numbers = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(value);
        // Every number in order: "0 0 100 50" gives four values, "10,-5" gives 10 and -5.
        while (matcher.find()) {
            numbers.add(Float.parseFloat(matcher.group()));
        }
        float[] result = new float[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i);
        }
        return result;
    }

    /** A length with an optional unit ("12", "1.5pt", "50%"), or null. */
    static SVG.Length parseLength(String value) {
        if (value == null) return null;
        Matcher matcher = LENGTH.matcher(value);
        if (!matcher.matches()) return null;
        String unit = matcher.group(2);
        // A missing unit means px and "%" means percent; other units go through SVG.Unit.valueOf
        // by name. Text such as "auto" fails the match and gives null.
        SVG.Unit u = unit == null ? SVG.Unit.px : (unit.equals("%") ? SVG.Unit.percent : SVG.Unit.valueOf(unit));
        return new SVG.Length(Float.parseFloat(matcher.group(1)), u);
    }

    private static SVG.Length lengthOrZero(String value) {
        SVG.Length length = parseLength(value);
        // Absent or unparsable values count as a zero length.
        return length != null ? length : new SVG.Length(0f);
    }

    /** Lengths separated by commas or spaces; null gives an empty list. */
    static List<SVG.Length> parseLengthList(String value) {
        List<SVG.Length> lengths = new ArrayList<>();
        if (value == null) return lengths;
        // "10, 20 30" gives three lengths; an empty string splits into one empty piece, which
        // fails parseLength, so the list stays empty.
        for (String part : value.trim().split("[\\s,]+")) {
            SVG.Length length = parseLength(part);
            if (length != null) {
                lengths.add(length);
            }
        }
        return lengths;
    }

    static SVG.Box parseViewBox(String value) {
        float[] numbers = parseNumbers(value);
        // Anything other than exactly four numbers means no view box.
        if (numbers.length != 4) return null;
        return new SVG.Box(numbers[0], numbers[1], numbers[2], numbers[3]);
    }

    /** "[defer] align [meet|slice]", or null. */
    static PreserveAspectRatio parsePreserveAspectRatio(String value) {
        if (value == null) return null;
        PreserveAspectRatio.Alignment alignment = null;
        PreserveAspectRatio.Scale scale = null;
        // A missing alignment or scale stays null; any unknown word makes the whole value null.
        for (String word : value.trim().split("\\s+")) {
            try {
                if (word.equals("meet") || word.equals("slice")) {
                    scale = PreserveAspectRatio.Scale.valueOf(word);
                } else if (!word.equals("defer")) {
                    alignment = PreserveAspectRatio.Alignment.valueOf(word);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Wrong preserveAspectRatio:" + value);
                return null;
            }
        }
        return new PreserveAspectRatio(alignment, scale);
    }

    /**
     * A transform list; the rightmost transform applies first.
     */
    static Matrix parseTransform(String value) {
        Matrix matrix = new Matrix();
        Matcher matcher = TRANSFORM.matcher(value);
        // Each function is pre-concatenated, so it applies before the ones to its left: with
        // "translate(10,0) scale(2)" the point (1,0) is first scaled to (2,0) and then moved to
        // (12,0).
        while (matcher.find()) {
            float[] a = parseNumbers(matcher.group(2));
            switch (matcher.group(1)) {
                case "matrix":
                    if (a.length == 6) {
                        Matrix m = new Matrix();
                        // SVG's matrix(a,b,c,d,e,f) is laid out row by row as Android expects: a c
                        // e / b d f / 0 0 1. Any other number of arguments is ignored.
                        m.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
                        matrix.preConcat(m);
                    }
                    break;
                case "translate":
                    if (a.length > 0) {
                        matrix.preTranslate(a[0], a.length > 1 ? a[1] : 0f);
                    }
                    break;
                case "scale":
                    if (a.length > 0) {
                        matrix.preScale(a[0], a.length > 1 ? a[1] : a[0]);
                    }
                    break;
                case "rotate":
                    if (a.length >= 3) {
                        // With three arguments the rotation turns about the given centre,
                        // otherwise about the origin.
                        matrix.preRotate(a[0], a[1], a[2]);
                    } else if (a.length > 0) {
                        matrix.preRotate(a[0]);
                    }
                    break;
                case "skewX":
                    if (a.length > 0) {
                        // Skew angles are in degrees and become the tangent Android's skew
                        // expects: 45 gives 1.
                        matrix.preSkew((float) Math.tan(Math.toRadians(a[0])), 0f);
                    }
                    break;
                case "skewY":
                    if (a.length > 0) {
                        matrix.preSkew(0f, (float) Math.tan(Math.toRadians(a[0])));
                    }
                    break;
            }
        }
        return matrix;
    }

    /**
     * Path data in absolute commands: relative commands are resolved, H and V become lines, S
     * and T get their reflected control points. Parsing stops at the first error.
     */
    static SVG.PathDefinition parsePath(String value) {
        SVG.PathDefinition path = new SVG.PathDefinition();
        if (value == null) return path;
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(value);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        // Running state: the current point, the start of the subpath (for Z), the last control
        // point (for S and T reflection) and the last command (for implicit repeats).
        float currentX = 0, currentY = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;
        char command = 0;
        char previous = 0;
        int i = 0;
        try {
            while (i < tokens.size()) {
                String token = tokens.get(i);
                if (Character.isLetter(token.charAt(0))) {
                    // The command stays set after its arguments, so numbers without a new letter
                    // repeat it, as in "L 1 2 3 4".
                    command = token.charAt(0);
                    i++;
                    if (command == 'Z' || command == 'z') {
                        path.close();
                        // Closing returns the current point to the subpath start, and previous
                        // becomes 'Z', so a following S or T does not reflect.
                        currentX = startX;
                        currentY = startY;
                        previous = 'Z';
                        continue;
                    }
                } else if (command == 0) {
                    // Numbers before any command cannot be placed, so parsing stops with an empty
                    // path.
                    break;
                }
                boolean relative = Character.isLowerCase(command);
                // Relative commands add the current point to every coordinate, e.g. "l 5 0" from
                // (10,10) reaches (15,10).
                float dx = relative ? currentX : 0;
                float dy = relative ? currentY : 0;
                char upper = Character.toUpperCase(command);
                switch (upper) {
                    case 'M':
                        currentX = num(tokens, i++) + dx;
                        currentY = num(tokens, i++) + dy;
                        path.moveTo(currentX, currentY);
                        startX = currentX;
                        startY = currentY;
                        // further pairs are lines
                        command = relative ? 'l' : 'L';
                        break;
                    case 'L':
                        currentX = num(tokens, i++) + dx;
                        currentY = num(tokens, i++) + dy;
                        path.lineTo(currentX, currentY);
                        break;
                    case 'H':
                        currentX = num(tokens, i++) + dx;
                        path.lineTo(currentX, currentY);
                        break;
                    case 'V':
                        currentY = num(tokens, i++) + dy;
                        path.lineTo(currentX, currentY);
                        break;
                    case 'C':
                    case 'S': {
                        float x1;
                        float y1;
                        if (upper == 'C') {
                            x1 = num(tokens, i++) + dx;
                            y1 = num(tokens, i++) + dy;
                        } else {
                            // Reflection only follows a C or S: a previous control point (8,6)
                            // with the current point (10,10) gives (12,14); otherwise the first
                            // control point is the current point.
                            boolean reflect = previous == 'C' || previous == 'S';
                            x1 = reflect ? 2 * currentX - controlX : currentX;
                            y1 = reflect ? 2 * currentY - controlY : currentY;
                        }
                        float x2 = num(tokens, i++) + dx;
                        float y2 = num(tokens, i++) + dy;
                        currentX = num(tokens, i++) + dx;
                        currentY = num(tokens, i++) + dy;
                        path.cubicTo(x1, y1, x2, y2, currentX, currentY);
                        controlX = x2;
                        controlY = y2;
                        break;
                    }
                    case 'Q':
                    case 'T': {
                        float x1;
                        float y1;
                        if (upper == 'Q') {
                            x1 = num(tokens, i++) + dx;
                            y1 = num(tokens, i++) + dy;
                        } else {
                            // Same rule for quadratics: only after a Q or T is the last control
                            // point mirrored through the current point.
                            boolean reflect = previous == 'Q' || previous == 'T';
                            x1 = reflect ? 2 * currentX - controlX : currentX;
                            y1 = reflect ? 2 * currentY - controlY : currentY;
                        }
                        currentX = num(tokens, i++) + dx;
                        currentY = num(tokens, i++) + dy;
                        path.quadTo(x1, y1, currentX, currentY);
                        controlX = x1;
                        controlY = y1;
                        break;
                    }
                    case 'A': {
                        // Radii are made non-negative and any non-zero flag counts as set; only
                        // the end point is shifted for a relative arc.
                        float rx = Math.abs(num(tokens, i++));
                        float ry = Math.abs(num(tokens, i++));
                        float rotation = num(tokens, i++);
                        boolean largeArc = num(tokens, i++) != 0;
                        boolean sweep = num(tokens, i++) != 0;
                        currentX = num(tokens, i++) + dx;
                        currentY = num(tokens, i++) + dy;
                        path.arcTo(rx, ry, rotation, largeArc, sweep, currentX, currentY);
                        break;
                    }
                    default:
                        return path;
                }
                // Recorded after each segment so the next S or T can tell what came before.
                previous = upper;
            }
        } catch (RuntimeException e) {
            // Missing arguments (an index past the end) or a bad number end parsing here; the
            // segments built so far are kept.
            Log.w(TAG, "Bad path data at token " + i + ": " + value);
        }
        return path;
    }

    private static float num(List<String> tokens, int index) {
        return Float.parseFloat(tokens.get(index));
    }
}
