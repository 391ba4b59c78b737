/*
 * Tests the reviews and review pages screens inside ReviewsHost, checking the test server's stored
 * nodes after each command. Each step taps through click, picks a menu item on the host's toolbar,
 * and confirms the dialog with confirm. It then waits first for the server change and then for the
 * list to refresh, because both happen asynchronously. The list helper casts attribute values read
 * from the server to string lists.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;

/** FragmentReviews and FragmentReviewsPages against the stand-in server. */
public class ReviewsTest extends ReviewsTestBase {

    @SuppressWarnings("unchecked")
    static List<String> list(Object attr) {
        // The cast is unchecked, so an attribute that is not a list of strings fails only where an
        // element or method is used.
        return (List<String>) attr;
    }

    @Test
    public void reviewIsAddedAndRenamed() throws Exception {
        openReviews();
        shadowOf(host).clickMenuItem(R.id.action_add);
        confirm("Sleeve review");
        // ST1 starts with the single DataSheet RV1, so the new review is the second entry.
        waitFor(() -> list(server.getAttribute("centric:ST1", "DataSheets")).size() == 2);
        String review = list(server.getAttribute("centric:ST1", "DataSheets")).get(1);
        assertEquals("Sleeve review", server.getAttribute(review, "$Name"));
        String revision = (String) server.getAttribute(review, "CurrentRevision");
        // A new review also gets a current revision of type ReviewStyleRevision.
        assertEquals("ReviewStyleRevision", server.getAttribute(revision, "$Type"));
        waitFor(() -> list().getAdapter().getItemCount() == 2);

        // The row is found by name because the list is sorted by sub-type, name and iteration, so
        // its position is not fixed.
        click(row(rowOf("Sleeve review"), R.id.action_edit_pic)); // the row's actions button selects it
        shadowOf(host).clickMenuItem(R.id.action_change_name);
        confirm("Sleeve & hem <v2>");                    // the app escapes names twice; the server reads them back
        waitFor(() -> "Sleeve & hem <v2>".equals(server.getAttribute(review, "$Name")));
        assertEquals("Sleeve & hem <v2>", server.getAttribute(review, "$Name"));
    }

    @Test
    public void reviewIsCopiedWithItsPagesAndDeleted() throws Exception {
        openReviews();
        // RV1, "Fit review", is the review that gets copied.
        click(row(rowOf("centric:RV1"), R.id.action_edit_pic));
        shadowOf(host).clickMenuItem(R.id.action_copy);
        confirm(null);                                   // keeps the source's name
        waitFor(() -> list(server.getAttribute("centric:ST1", "DataSheets")).size() == 2);
        String copy = list(server.getAttribute("centric:ST1", "DataSheets")).get(1);
        assertEquals("Fit review", server.getAttribute(copy, "$Name"));
        String revision = (String) server.getAttribute(copy, "CurrentRevision");
        List<String> pages = list(server.getAttribute(revision, "Pages"));
        assertEquals(2, pages.size());
        // The copy's pages are new nodes that carry the same content as the source pages.
        assertNotEquals("centric:PG1", pages.get(0));
        assertEquals(server.getAttribute("centric:PG1", "Content"), server.getAttribute(pages.get(0), "Content"));
        waitFor(() -> list().getAdapter().getItemCount() == 2);

        click(row(rowOf(copy), R.id.action_edit_pic));
        shadowOf(host).clickMenuItem(R.id.action_delete);
        confirm(null);
        waitFor(() -> !server.hasNode(copy));
        // Deleting the copy removes its revision and pages, while RV1's PG1 stays.
        assertFalse(server.hasNode(revision));
        assertFalse(server.hasNode(pages.get(0)));
        assertEquals(List.of("centric:RV1"), server.getAttribute("centric:ST1", "DataSheets"));
        assertTrue(server.hasNode("centric:PG1"));
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void pageIsAddedAndDeleted() throws Exception {
        openReviews();
        // Review 0 is RV1, whose revision RVR1 holds PG1 and PG2.
        RecyclerView pages = openPages(0);
        assertEquals(2, pages.getAdapter().getItemCount());
        shadowOf(host).clickMenuItem(R.id.action_add);
        waitFor(() -> list(server.getAttribute("centric:RVR1", "Pages")).size() == 3);
        String page = list(server.getAttribute("centric:RVR1", "Pages")).get(2);
        // With two pages already present, the new page is the third and is named "3".
        assertEquals("3", server.getAttribute(page, "$Name"));  // named after the page count
        assertTrue(((String) server.getAttribute(page, "Content")).contains("<svg"));
        assertEquals(1, runUploads());                   // the new page's migration call (release 7.8)
        waitFor(() -> list().getAdapter().getItemCount() == 3);

        // Position 2 is the page just added.
        click(row(2, R.id.action_edit_pic));             // the card's actions button selects it
        shadowOf(host).clickMenuItem(R.id.action_delete);
        confirm(null);
        waitFor(() -> !server.hasNode(page));
        // The remaining pages keep their order.
        assertEquals(List.of("centric:PG1", "centric:PG2"), server.getAttribute("centric:RVR1", "Pages"));
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals(2, list().getAdapter().getItemCount());
    }
}
