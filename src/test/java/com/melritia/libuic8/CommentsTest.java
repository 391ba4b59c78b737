/*
 * Tests adding, editing and deleting a page comment from ViewSvgPagerActivity, reached by tapping
 * a page card on the reviews pages screen. FragmentComments lists a page's comments, and
 * FragmentCommentsEditor edits one in a WebView. The helpers find each dialog by its class-name
 * tag, lay out the list so row views exist, read the loading indicator, and save the way the
 * editor's script would, by calling its "Android" interface. The pager field must be set before
 * any helper is used.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.activity.ViewSvgPagerActivity;
import com.melritia.libuic8.fragment.FragmentComments;
import com.melritia.libuic8.fragment.FragmentCommentsEditor;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A page's comments, from the read-only page pager (the pages screen opens it for a page kept as a picture). */
public class CommentsTest extends ReviewsTestBase {
    /**
     * Each test assigns this after building the pager; until then the helpers throw
     * NullPointerException.
     */
    ViewSvgPagerActivity pager;

    Fragment shown(Class<?> dialog) {
        // The tag is the fragment class's full name, and the lookup gives null while that fragment
        // is not shown.
        return pager.getSupportFragmentManager().findFragmentByTag(dialog.getName());
    }

    RecyclerView comments() {
        RecyclerView list = shown(FragmentComments.class).getView().findViewById(R.id.recycler_view);
        // Measuring and laying out at 480x800 makes the RecyclerView bind its visible rows;
        // without this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    boolean loading() {
        // A visible google_now view means a load is still running.
        return shown(FragmentComments.class).getView().findViewById(R.id.google_now).getVisibility() == View.VISIBLE;
    }

    /** Saves the editor's page as its script does: the HTML goes to the app's "Android" interface. */
    void save(String html) throws Exception {
        FragmentCommentsEditor editor = (FragmentCommentsEditor) shown(FragmentCommentsEditor.class);
        WebView page = editor.getView().findViewById(R.id.comment_web_view);
        click(editor.getView().findViewById(R.id.comment_save));
        // Robolectric runs no JavaScript, so the test only checks that saveComment() was requested
        // and then makes the interface call itself.
        assertEquals("javascript:saveComment()", shadowOf(page).getLastLoadedUrl());
        Object android = shadowOf(page).getJavascriptInterface("Android");
        // The interface object's class is known only at run time, so its method is found and
        // opened up through reflection.
        Method setCommentText = android.getClass().getDeclaredMethod("setCommentText", String.class);
        setCommentText.setAccessible(true);
        setCommentText.invoke(android, html);
    }

    @Test
    public void commentIsAddedEditedAndDeleted() throws Exception {
        openReviews();
        // Position 1 is the second page card, PG2, which the assertions below confirm as the
        // comment's owner.
        click(openPages(0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ViewSvgPagerActivity.class.getName(), intent.getComponent().getClassName());
        pager = Robolectric.buildActivity(ViewSvgPagerActivity.class, intent).setup().get();
        shadowOf(pager).clickMenuItem(R.id.svg_comment);
        waitFor(() -> shown(FragmentComments.class) != null && !loading());

        click(shown(FragmentComments.class).getView().findViewById(R.id.new_comment));
        save("<p>Hem <b>1 cm</b> shorter</p>");
        // One Comment node exists already, so the new one makes two and sits second in the list.
        waitFor(() -> server.findNodes("Comment").size() == 2);
        String comment = server.findNodes("Comment").get(1);
        // PG2's Comments list holds only the new node; COM1 belongs elsewhere and must survive the
        // delete.
        assertEquals(List.of(comment), server.getAttribute("centric:PG2", "Comments"));
        assertEquals("<p>Hem <b>1 cm</b> shorter</p>", server.getAttribute(comment, "Comment"));
        // The author is the logged-in admin's user, centric:U1.
        assertEquals("centric:U1", server.getAttribute(comment, "Author"));
        waitFor(() -> shown(FragmentComments.class) != null && comments().getAdapter().getItemCount() == 1 && !loading());

        click(comments().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.field_edit_comment));
        save("<p>Hem 2 cm shorter</p>");
        // Saving an edit closes the editor, and the list is read again.
        waitFor(() -> shown(FragmentCommentsEditor.class) == null && !loading());  // closed, the list read again
        assertEquals("<p>Hem 2 cm shorter</p>", server.getAttribute(comment, "Comment"));

        click(comments().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.field_delete_comment));
        // The delete dialog has no text field, so null only confirms it.
        confirm(null);
        waitFor(() -> comments().getAdapter().getItemCount() == 0);
        assertFalse(server.hasNode(comment));
        assertEquals(List.of(), server.getAttribute("centric:PG2", "Comments"));
        assertTrue(server.hasNode("centric:COM1"));
    }

    @Test
    public void anOpenEditorIsNotReloadedWhenThePagerResumes() throws Exception {
        openReviews();
        click(openPages(0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view));
        ActivityController<ViewSvgPagerActivity> c = Robolectric.buildActivity(ViewSvgPagerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        pager = c.get();
        shadowOf(pager).clickMenuItem(R.id.svg_comment);
        waitFor(() -> shown(FragmentComments.class) != null && !loading());
        click(shown(FragmentComments.class).getView().findViewById(R.id.new_comment));
        WebView page = shown(FragmentCommentsEditor.class).getView().findViewById(R.id.comment_web_view);
        // The identity of the last loadDataWithBaseURL call is kept; after pause and resume,
        // assertSame shows the editor's page was not loaded again.
        Object loaded = shadowOf(page).getLastLoadDataWithBaseURL();

        c.pause().resume();
        settle();
        assertSame(loaded, shadowOf(page).getLastLoadDataWithBaseURL());
    }
}
