package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.melritia.libuic8.activity.SvgEditorActivity;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGParser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SvgEditorActivity opened on a review page, as the pages screen opens it. */
public class SvgEditorTest extends ReviewsTestBase {

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void lineDrawnAndSavedReachesThePage() throws Exception {
        openReviews();
        click(openPages(0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view));
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals(SvgEditorActivity.class.getName(), editor.getComponent().getClassName());
        SvgEditorActivity activity = Robolectric.buildActivity(SvgEditorActivity.class, editor).setup().get();
        View drawing = activity.findViewById(R.id.svg);
        waitFor(() -> drawing.getWidth() > 0);           // the page came from the server and is drawn
        String before = (String) server.getAttribute("centric:PG1", "Content");

        ((Toolbar) activity.findViewById(R.id.toolbar_1)).getMenu().performIdentifierAction(R.id.action_svg_line, 0);
        settle();
        touch(drawing, MotionEvent.ACTION_DOWN, 20, 100);
        touch(drawing, MotionEvent.ACTION_MOVE, 60, 110);
        touch(drawing, MotionEvent.ACTION_MOVE, 100, 120);
        touch(drawing, MotionEvent.ACTION_UP, 100, 120);
        waitFor(() -> true);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_svg_save, 0);
        settle();
        assertEquals(3, runUploads());                   // the SVG, its picture, the migration call (release 7.8)

        String after = (String) server.getAttribute("centric:PG1", "Content");
        assertNotEquals(before, after);
        SVG page = SVG.getFromString(new SVGParser(), after);
        assertTrue(SVGBuilder.findObjectById("A1", page.getRoot()) instanceof SVG.Group);
        SVG.Group main = (SVG.Group) page.getRoot().getChildren().get(page.getRoot().getChildren().size() - 1);
        SVG.Group line = (SVG.Group) main.getChildren().get(main.getChildren().size() - 1);
        assertTrue(after, line.getChildren().get(0) instanceof SVG.Path);
        String snapshot = (String) server.getAttribute("centric:PG1", "Snapshot");
        assertNotEquals("centric:IMGPG1", snapshot);     // the page's picture was replaced
        assertEquals("Image", server.getAttribute(snapshot, "$Type"));
    }
}
