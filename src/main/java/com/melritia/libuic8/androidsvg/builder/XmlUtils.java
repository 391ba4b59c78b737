package com.melritia.libuic8.androidsvg.builder;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.melritia.libuic8.App;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Static helpers shared by all callers for parsing SVG text into a DOM and serializing it back.
 */
public class XmlUtils {

    private static final String TAG = "XmlUtils";

    static DocumentBuilderFactory dbFactory;

    static StringWriter writer;

    static StreamResult result;

    static TransformerFactory tf;

    static {
        dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities; not every parser supports these features
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch(Throwable ignore) {
        }
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(Throwable ignore) {
        }
        // Created once and reused by every serialize call.
        writer = new StringWriter();
        result = new StreamResult(writer);
        tf = TransformerFactory.newInstance();
    }

    /**
     * Returns null when the text cannot be parsed; a null argument throws NullPointerException
     * before the try block.
     */
    public static Document createSVGDocument(final String svgImage) {
        Document doc = null;
        StringReader reader = new StringReader(svgImage);
        ByteArrayInputStream inputStream  = null;
        try{
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The parser reads the characters of the string directly.
            inputStream = new ByteArrayInputStream(svgImage.getBytes("UTF-8"));
            doc = dBuilder.parse(new InputSource(reader));
        }
        catch(Exception e) {
            // an unparsable string yields null
        }
        finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(Throwable ignore) {
                }
            }
            reader.close();
        }

        return doc;
    }

    /**
     * Returns null when the transformation fails; the error is logged.
     */
    public static String serialize(final Document doc) {
        String ret = null;
        try {
            DOMSource domSource = new DOMSource(doc);
            Transformer serializer = tf.newTransformer();
            // The output starts at the root element, with no XML declaration.
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // the writer is shared, drop output of earlier calls
            synchronized (writer) {
                writer.getBuffer().setLength(0);
                serializer.transform(domSource, result);
                ret = writer.toString();
            }
        }
        catch(Throwable t) {
            Log.e(TAG, "Failed to serialize doc", t);
        }
        return ret;
    }

    /**
     * Converts dp to pixels using the system display metrics.
     *
     * @param dp  The dp that will be converted to pixels.
     * @return PX of the parameter dp.
     */
    public static int dpToPx(final float dp) {
        Resources resources = App.getApplication().getResources();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses system metrics and truncates toward zero, e.g. density 2.0 and 5.25 dp give 10.5,
        // returned as 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Converts pt to pixels.
     *
     * @param pt  The pt that will be converted to pixels.
     * @return PX of the parameter pt.
     */
    public static float ptToPx(final float pt) {
        DisplayMetrics displayMetrics = App.getApplication().getResources().getDisplayMetrics();
        // One point is 1/72 inch: with xdpi 144, 10 pt gives 20 px. The value is truncated to an
        // int before being returned as float.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, displayMetrics);
    }

}
