/*
 * Exercises Main's Uploads tab (index 4): images are picked from a gallery or taken with the
 * camera, UploadService runs, and the tests check what the server stored and what the grid shows.
 * Further tests cover failed uploads, deletion in edit mode, tag and name filtering, refresh, and
 * the image pager with pinch zoom. openUploads sets controller, main and tab, which the helpers
 * and tests then use. frame advances the main looper so that posted work and layout run, and shown
 * calls it before reading the grid. Robolectric runs neither started activities nor services, so
 * the tests take those intents from shadows and deliver results and run UploadService by hand.
 */
package com.melritia.captureit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.melritia.AppTestBase;
import com.melritia.captureit.R;
import com.melritia.captureit.activity.Main;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.ViewPagerDetailActivity;
import com.melritia.libuic8.uploadservice.UploadService;
import com.melritia.libuic8.util.TouchImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Uploads tab of Main against the stand-in server: upload, list, delete, filter, pager. */
public class UploadsTabTest extends AppTestBase {
    /**
     * The user's three uploads in the order the grid shows them on open; tests compare against
     * this list to show that nothing was added or removed.
     */
    static final List<String> DATA_UPLOADS = List.of("Image_20250101_120000-1.png", "knit-swatch.png", "trail-swatch.png");

    /**
     * Kept so that returnFrom can pause and resume the same Main instance.
     */
    ActivityController<Main> controller;
    Main main;
    /**
     * Assigned only after the grid has shown three entries.
     */
    FragmentImageItemUploadsOnly tab;

    /** Main reopened on the Uploads tab (the tab the last run ended on), its list loaded. */
    void openUploads() throws Exception {
        login("admin", "admin");
        ActivityUtils.saveLastActiveTab(4);
        // The image-reading permission is granted before setup, so the tab starts with it already
        // held.
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // shown is safe here even before the fragment exists, because it returns an empty list
        // when getFragment gives null.
        waitFor(() -> main.getFragment(4) != null && shown().size() == 3);
        tab = (FragmentImageItemUploadsOnly) main.getFragment(4);
    }

    /** Lets queued work, and the layout of the changed views, run. */
    static void frame() {
        // Advances only the looper's clock by 400 ms; work on other threads is not waited for,
        // which is why tests still use waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The image names the grid shows, in order. */
    List<String> shown() {
        frame();
        // The fragment is looked up afresh on each call instead of reading tab, so this works
        // inside openUploads before tab is set.
        FragmentImageItemUploadsOnly t = (FragmentImageItemUploadsOnly) main.getFragment(4);
        List<String> names = new ArrayList<>();
        for (int i = 0; t != null && i < t.recyclerAdapter.getItemCount(); i++) {
            // cell needs the holder to be laid out; if frame has not laid out a row, this throws
            // NullPointerException.
            names.add(((TextView) cell(t, i).findViewById(R.id.style_name)).getText().toString());
        }
        return names;
    }

    static View cell(FragmentImageItemUploadsOnly t, int pos) {
        return t.recyclerView.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The camera item, then a source in the chooser. */
    void chooseSource(String label) {
        // The camera menu item opens a DialogFragment tagged with the choose_source string. Each
        // list entry is compared with label by equals, and the matching position is clicked with
        // no view and an id equal to its position.
        main.getMenu().performIdentifierAction(R.id.action_camera, 0);
        frame();
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.choose_source));
        ListView list = chooser.getView().findViewById(R.id.choose_item_listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        frame();
    }

    /** What the system does with the service start: UploadService sends the request and reports. */
    void runUploadService() {
        // getNextStartedService takes the intent off the queue, so each upload is run once.
        // handleIntent then runs the service's work synchronously on the test thread, and the
        // upload request has finished when it returns.
        Intent start = shadowOf(App.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildIntentService(UploadService.class, start).create().handleIntent();
    }

    /** The picker or camera returns to Main, which was paused meanwhile. */
    void returnFrom(Intent started, Intent result) {
        // receiveResult delivers the result for the started intent while Main is paused, so Main
        // resumes after the result, as it does on a device.
        controller.pause();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        controller.resume();
    }

    static BufferedImage image() {
        // A 64 by 48 landscape RGB image; tests write it out as png or jpg.
        return new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    }

    /** The name of the upload first in the user's UserImages, which must be the user's. */
    String newestUploadName() {
        // The first entry of UserImages is the most recent upload; its UploadedByUser must be the
        // user node before its $Name is returned.
        String url = (String) ((List<?>) server.getAttribute("centric:U1-Prefs", "UserImages")).get(0);
        assertEquals("centric:U1", server.getAttribute(url, "UploadedByUser"));
        return (String) server.getAttribute(url, "$Name");
    }

    /**
     * MSCALE_X of the image matrix is the horizontal scale the view draws the image at, used to
     * compare zoom levels.
     */
    static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers on the view's middle row, moved from a to b pixels off its centre. */
    static void pinch(View v, int a, int b) {
        // Finger 0 goes down at cx - a. At step 0 pointer 1 is added, and at steps 1-10 both
        // fingers sit at cx -/+ d, 20 ms apart, where d moves from a to b. For a = 100 and b =
        // 160, d runs 100, 106, 112, ... 160.
        long t = SystemClock.uptimeMillis();
        int cx = v.getWidth() / 2, cy = v.getHeight() / 2;
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - a, cy, 0));
        for (int i = 0; i <= 10; i++) {
            int d = a + (b - a) * i / 10;
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = cx - d; c[0].y = cy; c[1].x = cx + d; c[1].y = cy;
            // Shifting 1 into the pointer-index bits marks the second pointer (id 1) as the one
            // going down.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Ends the gesture with a cancel at the centre instead of lifting the fingers.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_CANCEL, cx, cy, 0));
    }

    static String dialogText() {
        // Reads the message text of the newest dialog, so a test must reset ShadowDialog before
        // expecting a second one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A gallery pick is uploaded, named by the app's own pattern and not after the temp file, and
     * then shown first in the grid.
     */
    @Test
    public void aPickedImageUploadsAndShowsFirstWithItsFileName() throws Exception {
        openUploads();
        assertEquals(DATA_UPLOADS, shown());
        File photo = File.createTempFile("picked", ".png");
        photo.deleteOnExit();
        ImageIO.write(image(), "png", photo);

        chooseSource(main.getString(R.string.choose_item_gallery));
        // The chooser starts the picker asynchronously, so the test waits until a started activity
        // is recorded.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("luminous.ACTION_MULTIPLE_PICK", picker.getAction());
        // The picker's result carries the chosen paths as a String array under "all_path".
        returnFrom(picker, new Intent().putExtra("all_path", new String[]{photo.getPath()}));

        // Taken before the upload, so that the assertion at the end counts only the refresh that
        // the upload causes.
        int queries = server.getRequestCount("QueryByXML");
        runUploadService();
        String name = newestUploadName();
        // The name is "Image_", then letters, digits, '-', '_' or '.', then ".png".
        assertTrue(name, name.matches("Image_[-0-9A-Za-z_.]+\\.png"));
        waitFor(() -> shown().size() == 4);
        assertEquals(name, shown().get(0));
        // The receiver is registered in onStart and onResume: still one refresh per upload.
        assertEquals(queries + 1, server.getRequestCount("QueryByXML"));
    }

    @Test
    public void aCameraPhotoUploadsAndShowsFirst() throws Exception {
        openUploads();
        chooseSource(main.getString(R.string.choose_item_photo));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera is asked to write to a content URI from the app's file provider whose last
        // segment is the tab's imagePath file. The test writes a jpg there itself and returns with
        // no data.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo through the shared content URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.melritia.captureit.fileprovider", output.getAuthority());
        assertEquals(tab.imagePath.getName(), output.getLastPathSegment());
        ImageIO.write(image(), "jpg", tab.imagePath);
        returnFrom(camera, null);

        runUploadService();
        String name = newestUploadName();
        assertTrue(name, name.endsWith(".jpg"));
        waitFor(() -> shown().size() == 4);
        assertEquals(name, shown().get(0));
    }

    /**
     * Image size "1" with an upright 48x64 image: the longer side, the height, is scaled to 800,
     * and the width becomes 48 * 800 / 64 = 600, so the aspect ratio is kept and the image is
     * enlarged.
     */
    @Test
    public void anUprightPhotoUploadedAtTheSmallSizeIsScaledToThatSizesLongerSide() throws Exception {
        openUploads();
        PersistenceManager.getInstance().getPreferences().edit()
                .putString(main.getString(com.melritia.libuic8.R.string.pref_key_image_size), "1").commit();
        File photo = File.createTempFile("upright", ".png");
        photo.deleteOnExit();
        ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        tab.upload(photo.getPath(), false);
        runUploadService();
        String url = (String) ((List<?>) server.getAttribute("centric:U1-Prefs", "UserImages")).get(0);
        // The upload node's Viewable attribute names the blob that holds the sent image bytes.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(server.getBlob((String) server.getAttribute(url, "Viewable"))));
        assertEquals(600, sent.getWidth());
        assertEquals(800, sent.getHeight());
    }

    /**
     * Neither a refused upload nor a missing server reply adds to the grid, and each failure shows
     * its own reason in a dialog.
     */
    @Test
    public void aFailedUploadIsShownAndTheListStays() throws Exception {
        openUploads();
        File photo = File.createTempFile("picked", ".png");
        photo.deleteOnExit();
        ImageIO.write(image(), "png", photo);

        // The server refuses it (the session has expired): its error is shown.
        server.expireAllSessions();
        tab.upload(photo.getPath(), false);
        runUploadService();
        frame();
        assertTrue(dialogText(), dialogText().startsWith(main.getString(R.string.detail_fail_upload_picture)));
        assertTrue(dialogText(), dialogText().contains("SRV_ERR_SiteAdmin_INVALID_SESSION"));

        // No reply at all (the server is down): the connection error is shown.
        server.stop();
        // Cleared so that dialogText reads the dialog from the second failure and not the first.
        ShadowDialog.reset();
        tab.upload(photo.getPath(), false);
        runUploadService();
        frame();
        assertTrue(dialogText(), dialogText().contains("Connection refused"));
        // Even with the server stopped, the grid still lists the three original uploads.
        assertEquals(DATA_UPLOADS, shown());
    }

    /**
     * Edit mode shows the button panel; a tap on a thumbnail ticks that image, Cancel leaves edit
     * mode without sending an Execute, and OK deletes the ticked images.
     */
    @Test
    public void deletingTwoCheckedImagesLeavesTheRestOnTheServer() throws Exception {
        openUploads();
        main.getMenu().performIdentifierAction(R.id.action_edit, 0);
        frame();
        assertEquals(View.VISIBLE, tab.btnPanel.getVisibility());
        cell(tab, 0).findViewById(R.id.thumbnail).performClick();

        // Cancel leaves edit mode and the images.
        tab.btnCancel.performClick();
        frame();
        assertEquals(View.GONE, tab.btnPanel.getVisibility());
        assertEquals(View.GONE, cell(tab, 0).findViewById(R.id.starred).getVisibility());
        assertEquals(0, server.getRequestCount("Execute"));

        // The first image is still ticked when edit mode comes back.
        main.getMenu().performIdentifierAction(R.id.action_edit, 0);
        frame();
        // Together with image 0, still ticked from before, this gives two checked images for OK to
        // delete.
        cell(tab, 1).findViewById(R.id.thumbnail).performClick();
        tab.btnOk.performClick();
        waitFor(() -> shown().size() == 1);

        assertEquals(List.of("trail-swatch.png"), shown());
        // UP1 and UP9A now carry only the prefix as their uploader, while UP9B still points at U1;
        // UP1's node still exists.
        assertEquals("centric:", server.getAttribute("centric:UP1", "UploadedByUser"));
        assertEquals("centric:", server.getAttribute("centric:UP9A", "UploadedByUser"));
        assertEquals("centric:U1", server.getAttribute("centric:UP9B", "UploadedByUser"));
        assertTrue(server.hasNode("centric:UP1"));
    }

    /**
     * Spinner positions are 0 for no filter, 1 for Tags and 2 for Node Name. The search text
     * applies under the chosen filter, and only uploads are ever listed.
     */
    @Test
    public void aTagFilterAndANameSearchNarrowTheList() throws Exception {
        openUploads();
        assertTrue(main.getMenu().findItem(R.id.action_filter_image).isVisible());
        assertTrue(main.getMenu().findItem(R.id.action_search).isVisible());
        AppCompatSpinner filter = (AppCompatSpinner) main.getMenu().findItem(R.id.action_filter_image).getActionView();
        SearchView search = (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();

        // Style images also carry the tag "red" and a name with "trail": only uploads are listed.
        filter.setSelection(1); // Tags
        frame();
        search.setQuery("red", true);
        waitFor(() -> shown().equals(List.of("knit-swatch.png")));
        assertEquals(List.of("knit-swatch.png"), shown());

        filter.setSelection(2); // Node Name
        frame();
        search.setQuery("trail", true);
        waitFor(() -> shown().equals(List.of("trail-swatch.png")));
        assertEquals(List.of("trail-swatch.png"), shown());

        filter.setSelection(0); // no filter
        waitFor(() -> shown().size() == 3);
        assertEquals(DATA_UPLOADS, shown());
    }

    /**
     * Tapping the second thumbnail opens ViewPagerDetailActivity on item 1, with that image's name
     * as the toolbar title.
     */
    @Test
    public void thePagerOpensOnTheTappedImageAndZooms() throws Exception {
        openUploads();
        cell(tab, 1).findViewById(R.id.thumbnail).performClick();
        frame();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerDetailActivity.class.getName(), started.getComponent().getClassName());

        ViewPagerDetailActivity pager = Robolectric.buildActivity(ViewPagerDetailActivity.class, started).setup().get();
        frame();
        ViewPager pages = pager.findViewById(com.melritia.libuic8.R.id.view_pager);
        TextView title = pager.findViewById(com.melritia.libuic8.R.id.toolbar_title);
        assertEquals(1, pages.getCurrentItem());
        assertEquals("knit-swatch.png", title.getText().toString());

        // Each page is zoomed to fit once its image has loaded; two fingers zoom in, not below that.
        TouchImageView page = (TouchImageView) pages.getChildAt(0);
        // The page reaches MATRIX scale type only once its image has loaded and been fitted, so
        // frame is run on each check.
        waitFor(() -> { frame(); return page.getScaleType() == ImageView.ScaleType.MATRIX; });
        float fit = scale(page);
        // Spreading the fingers from 100 to 160 px must zoom past 1.2 times the fitted scale and
        // allow scrolling both ways.
        pinch(page, 100, 160);
        assertTrue(scale(page) > 1.2f * fit);
        assertTrue(page.canScrollHorizontally(-1) && page.canScrollHorizontally(1));
        // Pinching in to 90 px would go below the fitted scale, so the zoom stops at the fitted
        // scale, within 0.001.
        pinch(page, 160, 90);
        assertEquals(fit, scale(page), 0.001f);

        pages.setCurrentItem(2);
        frame();
        assertEquals("trail-swatch.png", title.getText().toString());
        assertFalse(pager.isFinishing());
    }

    /**
     * Submitting text with no filter chosen must not narrow the list on refresh, which still shows
     * all three uploads.
     */
    @Test
    public void textSubmittedWithNoFilterChosenLeavesEveryUploadOnRefresh() throws Exception {
        openUploads();
        SearchView search = (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("knit", true);
        // Counted after setQuery, so the wait below is met only by the query that the refresh
        // sends.
        int queries = server.getRequestCount("QueryByXML");
        main.getMenu().performIdentifierAction(R.id.refresh, 0);
        waitFor(() -> server.getRequestCount("QueryByXML") > queries && !tab.loading);
        assertEquals(DATA_UPLOADS, shown());
    }
}
