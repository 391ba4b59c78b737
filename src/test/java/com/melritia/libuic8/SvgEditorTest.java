/*
 * Drives the SVG editor on the first page of a review and checks what reaches the server.
 * openEditor goes through ReviewsTestBase's screens, builds the editor from the intent the pages
 * list starts, and waits until the page is drawn. tool and touch then work the toolbars and the
 * drawing view, and save uploads the page and parses the Content the server holds. openEditor must
 * run first, because the other helpers use the editor and drawing fields it sets.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.activity.SvgEditorActivity;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGParser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SvgEditorActivity on the first page of the review, opened as the pages screen opens it. */
public class SvgEditorTest extends ReviewsTestBase {
    /**
     * Both fields are set by openEditor for each test.
     */
    SvgEditorActivity editor;
    View drawing;

    void openEditor() throws Exception {
        openReviews();
        // Taps the card of the first item on the review's first page, which starts the editor.
        click(openPages(0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SvgEditorActivity.class.getName(), intent.getComponent().getClassName());
        editor = Robolectric.buildActivity(SvgEditorActivity.class, intent).setup().get();
        drawing = editor.findViewById(R.id.svg);
        waitFor(() -> drawing.getWidth() > 0);           // the page came from the server and is drawn
    }

    /**
     * Runs the toolbar item's handler directly through its menu, then settles so the next tap is
     * accepted.
     */
    void tool(int toolbar, int item) {
        ((Toolbar) editor.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** A touch at a point of the page (its 600 x 600 view box). */
    void touch(int action, float x, float y) throws InterruptedException {
        // Converts view-box units to pixels from the width alone, on the view box being 600 wide;
        // for a 1200 px view the scale is 2, so (40, 450) is sent as (80, 900).
        float scale = drawing.getWidth() / 600f;
        MotionEvent e = MotionEvent.obtain(0, 0, action, x * scale, y * scale, 0);
        drawing.dispatchTouchEvent(e);
        // The event is recycled once dispatched, since obtain takes it from a shared pool.
        e.recycle();
        waitFor(() -> true);
    }

    /** Saves the page and returns its content on the server. */
    SVG save() throws Exception {
        tool(R.id.toolbar, R.id.action_svg_save);
        assertEquals(3, runUploads());                   // the SVG, its picture, the migration call (release 7.8)
        // The page's Content attribute holds the SVG text, parsed here into the same model the
        // editor uses.
        return SVG.getFromString(new SVGParser(), (String) server.getAttribute("centric:PG1", "Content"));
    }

    @Test
    public void lineDrawnAndSavedReachesThePage() throws Exception {
        openEditor();
        tool(R.id.toolbar_1, R.id.action_svg_line);
        touch(MotionEvent.ACTION_DOWN, 40, 450);
        touch(MotionEvent.ACTION_MOVE, 120, 470);
        touch(MotionEvent.ACTION_MOVE, 200, 490);
        touch(MotionEvent.ACTION_UP, 200, 490);
        SVG page = save();

        // The existing note A1 survives the save. The main group is the root's last child; after
        // the drawing it has three children, the third being the new line's group with a Path
        // first.
        assertTrue(SVGBuilder.findObjectById("A1", page.getRoot()) instanceof SVG.Group);
        SVG.Group main = (SVG.Group) page.getRoot().getChildren().get(page.getRoot().getChildren().size() - 1);
        assertEquals(3, main.getChildren().size());
        SVG.Group line = (SVG.Group) main.getChildren().get(2);
        assertTrue(line.getChildren().get(0) instanceof SVG.Path);
        // Saving replaces the page's Snapshot with a new Image node.
        String snapshot = (String) server.getAttribute("centric:PG1", "Snapshot");
        assertNotEquals("centric:IMGPG1", snapshot);     // the page's picture was replaced
        assertEquals("Image", server.getAttribute(snapshot, "$Type"));
    }

    @Test
    public void textTypedIntoAShapeIsSaved() throws Exception {
        openEditor();
        touch(MotionEvent.ACTION_DOWN, 420, 360);        // the page's oval
        touch(MotionEvent.ACTION_UP, 420, 360);
        // With the oval selected, the text tool opens an input dialog found by its title string,
        // used as the fragment tag.
        tool(R.id.toolbar_1, R.id.action_svg_text_edit);
        DialogFragment input = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(editor.getString(R.string.svg_title_input));
        AlertDialog dialog = (AlertDialog) input.getDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText("Hem <1 cm> & sleeve");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        SVG page = save();

        SVG.Group mark = (SVG.Group) SVGBuilder.findObjectById("A2", page.getRoot());
        assertEquals(2, mark.getChildren().size());       // the oval and one text
        SVG.Text text = (SVG.Text) mark.getChildren().get(1);
        assertEquals("Hem <1 cm> & sleeve", text.getText());
        // The new text's sibling is the oval object itself, the same link a text inside a shape
        // has in the page model.
        assertSame(mark.getChildren().get(0), text.getSiblingObject());
    }

    /** Opens the fill colour picker, taps a swatch of the palette, then closes the picker with that button. */
    void pickFill(int swatch, int button) {
        // The palette grid is the first child of the dialog's custom panel; performItemClick gets
        // the swatch index as both position and id.
        tool(R.id.toolbar_bottom, R.id.action_svg_fill_color);
        AlertDialog d = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SVG Editor Color Picker")).getDialog();
        GridView grid = (GridView) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        grid.performItemClick(null, swatch, swatch);
        d.getButton(button).performClick();
        settle();
    }

    @Test
    public void cancellingTheFillColourAfterNoFillKeepsTheEditorRunning() throws Exception {
        openEditor();
        pickFill(0, DialogInterface.BUTTON_POSITIVE);    // no fill
        pickFill(15, DialogInterface.BUTTON_NEGATIVE);   // red, then Cancel
        assertFalse(editor.isFinishing());
    }

    /**
     * A copy of the page's content is written to preferences under PG1's server key, so the editor
     * opens from the device copy before undo and redo run.
     */
    @Test
    public void undoAndRedoOnAPageKeptOnTheDeviceKeepTheEditorOpen() throws Exception {
        login("admin", "admin");
        PersistenceManager pm = PersistenceManager.getInstance();
        pm.getPreferences().edit().putString(pm.getServerKeyName("centric:PG1"),
                (String) server.getAttribute("centric:PG1", "Content")).commit();
        openEditor();
        tool(R.id.toolbar, R.id.action_svg_undo);
        tool(R.id.toolbar, R.id.action_svg_redo);
        assertFalse(editor.isFinishing());
    }
}
