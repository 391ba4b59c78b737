/*
 * Tests libuic8's ImageSelectActivity: a chosen image comes back in the result intent, and a
 * folder search cut short by a pause runs again on resume. It uses StyleDetailScreensTest's open,
 * style, click, settle and findText helpers. Before acting, the tests wait until
 * OnClickSafeListener, the app's tap guard, is no longer blocked, since a tap made while the guard
 * is blocked would be dropped.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.activity.ImageSelectActivity;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** libuic8's image picker, opened as FragmentDetailedImages opens it for a style. */
@Config(qualifiers = "w480dp-h1000dp")
public class ImagePickerTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void returnsTheChosenImages() throws Exception {
        login("admin", "admin");
        // The instance is made only to reach its open and style helpers; the picker opens for
        // style ST2.
        StyleDetailScreensTest t = new StyleDetailScreensTest();
        ImageSelectActivity a = t.open(ImageSelectActivity.class, t.style("centric:ST2"));
        View pane = a.findViewById(R.id.right_fragment);
        // Tapping the "My Uploads" folder fills the right pane's grid.
        StyleDetailScreensTest.click(pane.findViewById(R.id.recycler_view), "My Uploads");
        RecyclerView grid = a.findViewById(R.id.right_fragment).findViewById(R.id.recycler_view);
        // The test waits for three items and a released tap guard, so the thumbnail tap below is
        // not dropped.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 && !OnClickSafeListener.isBlocked());
        assertEquals(3, grid.getAdapter().getItemCount()); // UP1, UP9A, UP9B
        // Child 0 is the first shown upload, UP9B.
        grid.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        StyleDetailScreensTest.settle();
        Toolbar second = a.findViewById(R.id.toolbarDetailSecond);
        // The save action in the second toolbar ends the picker with the selection as its result.
        second.getMenu().performIdentifierAction(R.id.action_svg_image_save, 0);
        StyleDetailScreensTest.settle();

        ShadowActivity s = shadowOf(a);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        ArrayList<IC8NodeImage> chosen = (ArrayList<IC8NodeImage>) s.getResultIntent()
                .getSerializableExtra("com.melritia.libuic8.returned_nodes");
        assertEquals(1, chosen.size());
        assertEquals("centric:UP9B", chosen.get(0).getUrl()); // the newest upload comes first
    }

    @Test
    public void aFolderSearchCutShortByLeavingRunsAgainOnReturn() throws Exception {
        login("admin", "admin");
        // The activity is built without an intent, so its style is supplied through the app's
        // fragment data under the image key.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", new StyleDetailScreensTest().style("centric:ST2"));
        // The lifecycle is stepped by hand instead of with setup(), so that the pause comes right
        // after the first resume, before the folder search finishes.
        ActivityController<ImageSelectActivity> c = Robolectric.buildActivity(ImageSelectActivity.class).create().start().postCreate(null).resume();
        c.pause().resume().visible();                    // leaving cancels the pending search
        waitFor(() -> !OnClickSafeListener.isBlocked());
        assertFalse(OnClickSafeListener.isBlocked());
        // After the second resume the guard is released and the folder list shows "My Uploads",
        // which shows that the search ran again.
        assertNotNull(StyleDetailScreensTest.findText(c.get().findViewById(R.id.right_fragment), "My Uploads"));
    }
}
