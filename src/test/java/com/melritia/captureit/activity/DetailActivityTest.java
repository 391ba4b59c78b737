/*
 * Exercises the item detail activity against the test server from AppTestBase. Each test logs in,
 * puts an item node into the application's fragment-data slot, starts DetailActivity with the
 * intent a list row uses and waits for its loading counter to reach zero. The tests then drive the
 * image grid, the toolbar menus, camera, gallery and picker results, and the upload service. Grid
 * helpers lay the RecyclerView out at a fixed size so that each row has a view holder. The
 * server's request counts and stored attributes confirm what each action sent.
 */
package com.melritia.captureit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.luminous.pick.CustomGalleryActivity;
import com.melritia.AppTestBase;
import com.melritia.captureit.R;
import com.melritia.captureit.util.Constants;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.ViewPagerDetailActivity;
import com.melritia.libuic8.uploadservice.UploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The item detail screen, opened as the lists open it, against the stand-in server. */
public class DetailActivityTest extends AppTestBase {
    /**
     * Held so that tests can drive the lifecycle, as in the pause/resume after the permission
     * grant. Each call to started replaces it, so it refers to the most recently started screen.
     */
    ActivityController<DetailActivity> controller;

    /** An item as the fifth row of a list holds it. */
    static IC8NodeImage node(String url, String type, String name, String code) throws Exception {
        // Only the URL, type, name and code attributes are set. Position 5 is what the back-press
        // test expects to find in the node the screen hands back.
        IC8NodeImage node = C8NodeImage.generate(new JSONObject().put("$URL", url).put("$Type", type).put("$Name", name).put("Code", code), null, null);
        node.setPos(5);
        return node;
    }

    /** Logs in, puts the item where a list row puts it and starts the screen the way the row does. */
    DetailActivity open(String url, String type, String name, String code) throws Exception {
        login("admin", "admin");
        // The screen reads its node from this fragment-data key, not from the intent. With the
        // hide-colour flag false, the Colorways action can be used, as the colorway test does.
        App.getApplication().addFragmentData(Constants.INTENT_KEY_NODE_IMAGE, node(url, type, name, code));
        return started(new Intent(App.getApplication(), DetailActivity.class).putExtra(Constants.INTENT_KEY_HIDE_COLOR, false));
    }

    DetailActivity started(Intent intent) throws Exception {
        // setup runs create, start and resume before the activity is returned.
        controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // The screen is treated as loaded once its counter is back to zero.
        waitFor(() -> controller.get().counter == 0);
        return controller.get();
    }

    /** The list laid out, so that each row has its view. */
    static RecyclerView laidOut(RecyclerView list) {
        // EXACTLY specs force a 1000 by 4000 px size, so rows are laid out and have holders. A row
        // below 4000 px would get no holder, and cell would fail on it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    static View cell(DetailActivity a, int i) {
        // The list is laid out again on every call, so holders exist even after the adapter
        // changes.
        return laidOut(a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    static int count(DetailActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /** The names under the images of the grid, in grid order. */
    static String shown(DetailActivity a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count(a); i++) {
            // Names come from the library's item layout and are joined by commas without spaces.
            // For example, two images give "running-tee-front.png,running-tee-back.png".
            b.append(i > 0 ? "," : "").append(((TextView) cell(a, i).findViewById(com.melritia.libuic8.R.id.image_select_name)).getText());
        }
        return b.toString();
    }

    static void tapImage(DetailActivity a, String name) {
        // Grid position i is taken to be image i of the node, and every image with a matching name
        // is clicked.
        C8Images[] images = a.nodeImage.getImages();
        for (int i = 0; i < images.length; i++) {
            if (images[i].getName().equals(name)) {
                cell(a, i).performClick();
            }
        }
    }

    /** Opens the toolbar's image menu and taps the entry with this id. */
    static void addImageFrom(DetailActivity a, int entry) {
        // The camera action opens a popup; its ListView is found by type inside the latest popup
        // window's content.
        shadowOf(a).clickMenuItem(R.id.action_camera);
        ListView list = find(shadowOf(App.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == entry) {
                // The list itself is passed as the clicked view, and the position is passed as the
                // id.
                list.performItemClick(list, i, i);
            }
        }
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Checks the view itself before its children, depth-first, and returns the first match or
        // null. The loop condition stops at once for a view that is not a group.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Runs the upload the screen handed to the upload service, as the system would. */
    static void runUpload(DetailActivity a, int images) throws Exception {
        // Consumes the next started service and fails if the screen started something other than
        // the upload service.
        Intent upload = shadowOf(App.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // The count is the grid's total, not the number added. The second upload therefore waits
        // for 2.
        waitFor(() -> count(a) == images);
    }

    @Test
    public void aStyleOpensWithItsImagesAndGoesBackToItsListRow() throws Exception {
        DetailActivity a = open("centric:ST1", "Style", "Running Tee", "ST-1001");
        // The Style's two images are listed in server order.
        assertEquals("running-tee-front.png,running-tee-back.png", shown(a));
        assertEquals("Running Tee\nST-1001", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());

        tapImage(a, "running-tee-back.png");
        Intent pager = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewPagerDetailActivity.class.getName(), pager.getComponent().getClassName());
        // The back image is second in the grid and its pager key is "2", so the key counts from 1.
        assertEquals("2", pager.getStringExtra("com.melritia.libuic8.intent.nodeimage.itemkey"));
        // The pager receives the screen's own node object through fragment data, not a copy in the
        // intent.
        assertEquals(a.nodeImage, App.getApplication().getFragmentData("com.melritia.libuic8.intent.image.pager"));

        a.onBackPressed();
        // Back finishes with RESULT_OK and puts the node back in fragment data, with its list
        // position and both images kept.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        IC8NodeImage back = (IC8NodeImage) App.getApplication().getFragmentData(Constants.INTENT_KEY_NODE_IMAGE);
        assertEquals(5, back.getPos());   // the list reloads at the row it opened
        assertEquals(2, back.getImages().length);
    }

    @Test
    public void photosAreUploadedIntoTheItemAndTheFirstBecomesItsDefault() throws Exception {
        DetailActivity a = open("centric:MAT4", "Material", "Old Lining", "MAT-400");
        // This Material starts with no images.
        assertEquals(0, count(a));

        addImageFrom(a, Constants.RESULT_CODE_PHOTO);
        // The storage permission is asked first, then the camera starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        // The grant and its callback are delivered by hand, because Robolectric does not answer a
        // permission request itself.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        shadowOf(App.getApplication()).grantPermissions(ask.requestedPermissions);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The camera intent is only found after this pause and resume cycle.
        controller.pause().resume();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo bytes are written to the file the screen handed to the camera before the
        // result arrives, since the result carries no data.
        Files.write(a.imagePath.toPath(), server.getBlob("blob:IMG1"));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        runUpload(a, 1);
        Map<?, ?> images = (Map<?, ?>) server.getAttribute("centric:MAT4", "Images");
        // The "" key holds the default image, and the first upload is stored under both "" and
        // "1".
        String first = (String) images.get("");
        assertEquals(first, images.get("1"));
        assertTrue(a.nodeImage.getImages()[0].isThumbnail());

        addImageFrom(a, Constants.RESULT_CODE_GALLERY);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), server.getBlob("blob:IMG2"));
        // The gallery returns its choices as a string array under "all_path".
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {picked.getPath()}));
        runUpload(a, 2);
        images = (Map<?, ?>) server.getAttribute("centric:MAT4", "Images");
        // Three keys: "" and "1" for the first image, "2" for the second.
        assertEquals(3, images.size());
        assertEquals(first, images.get(""));   // the second image is no default
    }

    @Test
    public void deleteRemovesTheCheckedImagesButNeverTheDefault() throws Exception {
        DetailActivity a = open("centric:ST1", "Style", "Running Tee", "ST-1001");
        // Baseline count, so that exactly one delete request can be checked.
        int executes = server.getRequestCount("Execute");
        a.findViewById(R.id.edit).performClick();
        a.findViewById(R.id.delete).performClick();
        // Delete with nothing checked only shows the help toast.
        assertEquals(a.getString(R.string.detail_edit_help), ShadowToast.getTextOfLatestToast());
        tapImage(a, "running-tee-front.png");
        // The default image cannot be checked; a toast explains why.
        assertEquals(a.getString(R.string.detail_dont_delete_default), ShadowToast.getTextOfLatestToast());
        tapImage(a, "running-tee-back.png");
        a.findViewById(R.id.delete).performClick();
        waitFor(() -> shown(a).equals("running-tee-front.png"));

        // One Execute request removes the checked image node and its entry in the item's Images
        // map. The default image stays.
        assertEquals(executes + 1, server.getRequestCount("Execute"));
        assertFalse(server.hasNode("centric:IMG2"));
        assertTrue(server.hasNode("centric:IMG1"));
        assertFalse(((Map<?, ?>) server.getAttribute("centric:ST1", "Images")).containsValue("centric:IMG2"));
    }

    /** Chooses images in "My uploads" and gets what the picker hands back (ImageSelectActivity.onSelectedNodes). */
    static void attach(DetailActivity a, String... urls) throws Exception {
        addImageFrom(a, 1000);
        // Taken as started for a result, so receiveResult can match the request code.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<IC8NodeImage> chosen = new ArrayList<>();
        for (String url : urls) {
            // The URL doubles as the name. The names the grid later shows are the server's own,
            // not these.
            chosen.add(node(url, "Image", url, ""));
        }
        // The chosen nodes travel as an ArrayList under RETURNED_NODES.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(Constants.RETURNED_NODES, chosen));
    }

    @Test
    public void attachedUploadsAreAddedToTheItemTheFirstAsItsDefault() throws Exception {
        DetailActivity a = open("centric:MAT4", "Material", "Old Lining", "MAT-400");
        attach(a, "centric:UP1", "centric:IMG7");
        // Counts are cumulative: 2 after the first attach, 3 after the second.
        waitFor(() -> count(a) == 2);
        attach(a, "centric:IMG3");
        waitFor(() -> count(a) == 3);

        Map<?, ?> images = (Map<?, ?>) server.getAttribute("centric:MAT4", "Images");
        // Key order is asserted as well: "" and "1" both hold the first attached upload, and later
        // ones follow in attach order.
        assertEquals(Arrays.asList("", "1", "2", "3"), new ArrayList<>(images.keySet()));
        assertEquals(Arrays.asList("centric:UP1", "centric:UP1", "centric:IMG7", "centric:IMG3"), new ArrayList<>(images.values()));
        assertEquals("Image_20250101_120000-1.png,running-tee-navy.png,trail-jacket.png", shown(a));
    }

    @Test
    public void colorwaysListTheStylesColorwaysEachWithItsOwnDetail() throws Exception {
        DetailActivity a = open("centric:ST1", "Style", "Running Tee", "ST-1001");
        shadowOf(a).clickMenuItem(R.id.action_color);
        // ColorActivity is built from the intent the Colorways action started.
        ColorActivity c = Robolectric.buildActivity(ColorActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView list = c.findViewById(R.id.recycler_view);
        // The list is laid out only after both colorway rows have arrived.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        laidOut(list);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.style_name);
        TextView second = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.style_name);
        assertEquals("Navy,Signal Red", first.getText() + "," + second.getText());

        first.performClick();
        Intent row = shadowOf(c).getNextStartedActivity();
        // A colorway row sets the hide-colour flag.
        assertTrue(row.getBooleanExtra(Constants.INTENT_KEY_HIDE_COLOR, false));
        DetailActivity navy = started(row);
        assertEquals("running-tee-navy.png", shown(navy));
        // With the flag set, the Colorways action is hidden on the colorway's own detail.
        assertFalse(shadowOf(navy).getOptionsMenu().findItem(R.id.action_color).isVisible());

        // Opened without the flag (as a thumbnail tap does), a colorway's Colorways is refused.
        DetailActivity thumb = started(new Intent(App.getApplication(), DetailActivity.class));
        shadowOf(thumb).clickMenuItem(R.id.action_color);
        Robolectric.buildActivity(ColorActivity.class, shadowOf(thumb).getNextStartedActivity()).setup();
        // ColorActivity refuses with a dialog whose message is formatted with the type "Colorway".
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(a.getString(R.string.color_activity_type_error, "Colorway"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
