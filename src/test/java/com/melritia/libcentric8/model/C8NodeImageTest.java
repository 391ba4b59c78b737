/*
 * Tests how C8NodeImage.generate turns a style's QueryByXML JSON, together with a map of
 * referenced nodes keyed by URL, into a node with time stamps and an images list. The image helper
 * builds a minimal image node. The first test uses an Images object whose empty key repeats one of
 * the numbered entries. The second uses one where the empty key is the only entry.
 */
package com.melritia.libcentric8.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.melritia.AppTestBase;

/** The node model reading a QueryByXML reply: time stamps and the images map with its default key. */
public class C8NodeImageTest extends AppTestBase {

    /**
     * A null ct or pt leaves $CT or $PT out, so the tests can check what is read when a stamp is
     * missing.
     */
    static JSONObject image(String url, String ct, String pt) throws Exception {
        JSONObject o = new JSONObject().put("$URL", url).put("$Type", "Image").put("$Name", url);
        if (ct != null) o.put("$CT", ct);
        if (pt != null) o.put("$PT", pt);
        return o;
    }

    @Test
    public void imagesMapDefaultKeyMarksTheThumbnail() throws Exception {
        // The empty key names the default image, I2, which is also listed under "2"; key "3"
        // points to I9, which the nodes map lacks.
        JSONObject style = new JSONObject().put("$URL", "C1").put("$Type", "Style").put("$Name", "Shirt")
                .put("$CT", "100").put("ModifiedAt", "200")
                .put("Images", new JSONObject().put("", "I2").put("1", "I1").put("2", "I2").put("3", "I9"));
        Map<String, JSONObject> nodes = new HashMap<>();
        nodes.put("I1", image("I1", "10", "20"));
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the image's creation time reads as
        // -1; with neither $PT nor ModifiedAt present, the publish time is also -1.
        nodes.put("I2", image("I2", "3000000000", null));

        C8NodeImage node = (C8NodeImage) C8NodeImage.generate(style, nodes, null);

        assertEquals(100, node.getBase().getCreationTime());
        assertEquals(200, node.getBase().getPublishTime());   // ModifiedAt stands in for a missing $PT
        C8Images[] images = node.getImages();
        // Of the four entries, "" only marks I2 and I9 has no node, which leaves I1 and I2.
        assertEquals(2, images.length);                        // the default key is no image of its own, I9 is unknown
        for (C8Images i : images) {
            // Each image is the thumbnail exactly when its URL is I2, the default.
            assertEquals(i.getDurl().equals("I2"), i.isThumbnail());
        }
        assertEquals("I2", node.getThumbnailUrl().getDurl());
        // No order of the images is assumed, so I2 is taken from whichever slot holds it.
        C8Images i2 = images[0].getDurl().equals("I2") ? images[0] : images[1];
        assertEquals(-1, i2.getCreationTime());               // outside the int range
        assertEquals(-1, i2.getPublishTime());
    }

    @Test
    public void soleDefaultEntryIsAnImage() throws Exception {
        // Images has only the empty key, so that default entry must itself become the one image.
        JSONObject style = new JSONObject().put("$URL", "C1").put("$Type", "Style")
                .put("Images", new JSONObject().put("", "I1"));
        Map<String, JSONObject> nodes = new HashMap<>();
        nodes.put("I1", image("I1", "abc", "20"));
        C8NodeImage node = (C8NodeImage) C8NodeImage.generate(style, nodes, null);
        assertEquals(1, node.getImages().length);
        assertTrue(node.getImages()[0].isThumbnail());
        // The style has no $CT here, so its own creation time is -1; the image's non-numeric "abc"
        // is not asserted.
        assertEquals(-1, node.getBase().getCreationTime());
        // The JSON carries no favourite flag, which leaves isFavorite false.
        assertFalse(node.isFavorite());
    }
}
