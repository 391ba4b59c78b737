/*
 * Checks the page model round trip. The PG1 page's Content parses into SVG objects, SVGBuilder
 * finds shapes by id, and serialise writes the tree back as SVG text that parses to the same text
 * and shapes. noteText checks that the note's rectangle and text point at each other and returns
 * the text.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melritia.AppTestBase;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGParser;

import org.junit.Test;

/** The page model: a page's SVG parses into the tree SVGBuilder edits, and serialises back. */
public class SvgPageTest extends AppTestBase {

    /**
     * parse loads the root into SVGBuilder's document and serializeSvg reads that same shared
     * document, so the two calls must run in this order.
     */
    static String serialise(SVG svg) throws Exception {
        SVGBuilder.parse(svg.getRoot(), null);
        return SVGBuilder.serializeSvg(SVGBuilder.getSvgDoc(), false);
    }

    /** The shape group of the page: a rectangle with its text. */
    static SVG.Text noteText(SVG svg) {
        SVG.Group note = (SVG.Group) SVGBuilder.findObjectById("A1", svg.getRoot());
        SVG.Rect rect = (SVG.Rect) note.getChildren().get(0);
        SVG.Text text = (SVG.Text) note.getChildren().get(1);
        assertSame(text, rect.siblingObject);
        assertSame(rect, text.getSiblingObject());
        return text;
    }

    @Test
    public void pageSvgParsesIntoTheTreeAndSerialisesBack() throws Exception {
        SVG svg = SVG.getFromString(new SVGParser(), (String) server.getAttribute("centric:PG1", "Content"));
        // The 600-unit view box width is the one SvgEditorTest's touch helper scales against.
        assertEquals(600f, svg.getDocumentViewBox().width(), 0f);
        assertEquals("Collar 2 cm wider", noteText(svg).getText());
        SVG.Group mark = (SVG.Group) SVGBuilder.findObjectById("A2", svg.getRoot());
        assertTrue(mark.getChildren().get(0) instanceof SVG.Ellipse);

        String out = serialise(svg);
        // The serialised text doubles as the assertion message, so a failure shows what was
        // written.
        assertTrue(out, out.contains("<rect") && out.contains("<ellipse") && out.contains(">Collar 2 cm wider</tspan>"));
        SVG again = SVG.getFromString(new SVGParser(), out);
        assertEquals("Collar 2 cm wider", noteText(again).getText());
        assertTrue(SVGBuilder.findObjectById("A2", again.getRoot()) instanceof SVG.Group);
    }

    @Test
    public void textWithMarkupCharactersSurvivesSaving() throws Exception {
        // Writes the note text entity-escaped; parsing must turn it into plain characters and
        // serialising must escape them again, or the second parse would change or reject the text.
        String content = ((String) server.getAttribute("centric:PG1", "Content")).replace("Collar 2 cm wider", "Collar &lt;2 cm &amp; &quot;wider&quot;&gt;");
        SVG svg = SVG.getFromString(new SVGParser(), content);
        assertEquals("Collar <2 cm & \"wider\">", noteText(svg).getText());
        SVG again = SVG.getFromString(new SVGParser(), serialise(svg));
        assertEquals("Collar <2 cm & \"wider\">", noteText(again).getText());
    }
}
