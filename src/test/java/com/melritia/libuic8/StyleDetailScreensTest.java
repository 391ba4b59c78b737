/*
 * Drives the style detail screens end to end under Robolectric. Each test logs in and fetches a
 * style with the related-node paths the season browser asks for. It puts the style in App's
 * fragment data, starts a screen, then taps rows, toolbar menu items and popups. It checks both
 * the views and the attributes the server stored. style builds the node tree, open and gallery
 * start screens, and click, menu, findText and settle are the shared helpers; click and menu end
 * with settle, so OnClickSafeListener has unblocked before the next tap.
 */
package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libuic8.activity.StyleDetailActivity;
import com.melritia.libuic8.activity.StyleDetailsHumberto;
import com.melritia.libuic8.activity.ColorActivity;
import com.melritia.libuic8.activity.StyleImageDetailActivity;
import com.melritia.libuic8.activity.ViewPagerDetailActivity;
import com.melritia.libuic8.uploadservice.UploadService;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** libuic8's style detail screens, opened as a caller app opens them, against the stand-in server. */
@Config(qualifiers = "w480dp-h1000dp")
public class StyleDetailScreensTest extends AppTestBase {

    /**
     * Reads a style as the season browser's list does (FragmentSearch: images, season, the style
     * type with its configuration under the style).
     */
    public IC8NodeImage style(String url) throws Exception {
        // A one-element array lets the anonymous listener hand back the reply; the listener fires
        // later, and waitFor polls until the slot is filled.
        final C8Response[] reply = new C8Response[1];
        // The three paths ask the server to return, beside the style, its images, its season, and
        // its type together with that type's production config.
        C8WebService.getInstance().searchNodeByUrl(null, App.getApplication().getC8user(), new String[] {url}, null,
                new String[] {"Child:Images", "Child:ParentSeason", "Child:ProductType/Child:ProductionConfig"}, null, new DefaultHttpResponseListener() {
                    @Override
                    public void requestDidFinishWithResponse(C8Response response) {
                        reply[0] = response;
                    }
                });
        waitFor(() -> reply[0] != null);
        // The "NODES" object carries the match under "ResultNode" and every related node under
        // "Node"; deps indexes the related ones by their $URL so generate can resolve the style's
        // references.
        JSONObject nodes = reply[0].getJsonObject().getJSONObject("NODES");
        Map<String, JSONObject> deps = new HashMap<>();
        JSONArray dep = nodes.getJSONArray("Node");
        for (int i = 0; i < dep.length(); i++) {
            deps.put(dep.getJSONObject(i).getString("$URL"), dep.getJSONObject(i));
        }
        // Only the first result is used, since the search names a single URL.
        IC8NodeImage node = C8NodeImage.generate(nodes.getJSONArray("ResultNode").getJSONObject(0), deps, null);
        // Second pass: each related node is also built as its own IC8Node, so the nodes can be
        // wired into a tree keyed by URL.
        Map<String, IC8Node> linked = new HashMap<>();
        for (JSONObject d : deps.values()) {
            linked.put(d.getString("$URL"), NodeFactory.getInstance().generateNode(d));
        }
        for (IC8Node n : linked.values()) {
            // A node whose parent URL is another related node becomes that parent's child; nodes
            // whose parent is outside the set stay unattached.
            if (linked.containsKey(n.getParent())) {
                linked.get(n.getParent()).getAllChild().put(n.getUrl(), n);
            }
            // Each StyleType node found is attached to the style, which gives the screens the type
            // and the configuration hung under it.
            if (n.getType().equals("StyleType")) {
                node.putChild(n);
            }
        }
        return node;
    }

    /** Opens a screen the way its callers do: the node in App's fragment data, then the activity. */
    public <T extends FragmentActivity> T open(Class<T> klass, IC8NodeImage node) throws Exception {
        // The node has to be stored under this key before the activity is built, because setup
        // runs the activity's creation straight away.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", node);
        // setup takes the activity through create, start, resume and visible in one call.
        ActivityController<T> c = Robolectric.buildActivity(klass, new Intent(App.getApplication(), klass)).setup();
        // The condition never holds, so this waits as long as waitFor allows and lets the screen's
        // first loads complete.
        waitFor(() -> false);
        return c.get();
    }

    /** Runs the tap and lets OnClickSafeListener's delayed "command done" reset pass (350 ms). */
    static void settle() {
        // 400 ms is past the 350 ms reset, so a following tap is not blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps an item of the toolbar's menu, as shown (the fragments' items included). */
    static void menu(FragmentActivity a, int toolbar, int item) {
        // Invalidating and idling rebuilds the menu, so items the shown fragments add are present;
        // the visibility assertion then fails fast if the item is hidden.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.widget.Toolbar tb = a.findViewById(toolbar);
        assertTrue(tb.getMenu().findItem(item).isVisible());
        // performIdentifierAction runs the item's handler as a tap would, without locating an
        // overflow view.
        tb.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /**
     * Looks only at rows currently laid out (child views, not adapter positions) and taps the
     * first TextView whose text matches exactly; if none matches, the error lists each row's
     * R.id.item text joined by '|' plus the adapter's item count.
     */
    static void click(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = findText(list.getChildAt(i), text);
            if (t != null) {
                t.performClick();
                settle();
                return;
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is expected to hold an R.id.item TextView; a row without one ends this
            // loop with a NullPointerException instead of the listing.
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.item)).getText()).append('|');
        }
        throw new AssertionError("no row " + text + " in " + rows + " of " + list.getAdapter().getItemCount());
    }

    /**
     * Depth-first, parent before children, returning the first match. contentEquals compares
     * characters, so styled text matches its plain string. null means absent, which tests also use
     * to assert that a text is not shown.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void propertiesShowTheStyleAttributes() throws Exception {
        login("admin", "admin");
        StyleDetailActivity a = open(StyleDetailActivity.class, style("centric:ST1"));
        click(a.findViewById(R.id.recycler_view), "Properties");
        waitFor(() -> false);
        // The pane's list is looked up inside right_fragment because the menu list on the left
        // shares the R.id.recycler_view id and would be found first.
        RecyclerView rows = a.findViewById(R.id.right_fragment).findViewById(R.id.recycler_view);
        assertTrue(findText(rows, "Running Tee") != null);
        assertTrue(findText(rows, "ST-1001") != null);
        assertTrue(findText(rows, "Melritia Sport") != null);
    }

    /**
     * Opening a document shows only its current revision, B; the revisions action then adds the
     * older revision A with its file and author.
     */
    @Test
    public void aDocumentListsItsRevisions() throws Exception {
        login("admin", "admin");
        StyleDetailActivity a = open(StyleDetailActivity.class, style("centric:ST2"));
        click(a.findViewById(R.id.recycler_view), "Documents");
        waitFor(() -> findText(a.findViewById(R.id.right_fragment), "Tech pack") != null);
        click(a.findViewById(R.id.right_fragment).findViewById(R.id.recycler_view), "Tech pack");
        waitFor(() -> false);
        View pane = a.findViewById(R.id.right_fragment);
        // findText matches whole strings, so "B" and "A" find only the revision labels, not longer
        // texts that contain those letters.
        assertTrue(findText(pane, "B") != null);
        assertTrue(findText(pane, "techpack-b.pdf") != null);
        assertTrue(findText(pane, "A") == null);
        menu(a, R.id.toolbarDetail, R.id.action_revisions);
        waitFor(() -> findText(a.findViewById(R.id.right_fragment), "A") != null);
        assertTrue(findText(a.findViewById(R.id.right_fragment), "techpack-a.pdf") != null);
        assertTrue(findText(a.findViewById(R.id.right_fragment), "Dana Designer") != null);
    }

    /**
     * A new camera image is uploaded through UploadService and added to the style's Images, then
     * removed again in edit mode.
     */
    @Test
    public void imagesAreUploadedAndDeleted() throws Exception {
        login("admin", "admin");
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        StyleDetailsHumberto a = open(StyleDetailsHumberto.class, style("centric:ST2"));
        // In this layout the menu is a fragment whose root view is the RecyclerView itself, so it
        // is found by the fragment's tag.
        click((RecyclerView) a.getSupportFragmentManager().findFragmentByTag("FragmentStyleDetailMenuHumberto").getView(), "Images");
        GridView grid = a.findViewById(R.id.imageGrid);
        assertEquals(1, grid.getAdapter().getCount());

        // Camera, from the toolbar's popup; the photo is written where the camera was told to.
        menu(a, R.id.toolbar, R.id.action_camera);
        // The popup's content is descended through first children until the ListView holding the
        // entries, whose first entry is then picked.
        View popup = shadowOf(App.getApplication()).getLatestPopupWindow().getContentView();
        while (!(popup instanceof ListView)) {
            popup = ((android.view.ViewGroup) popup).getChildAt(0);
        }
        shadowOf((ListView) popup).performItemClick(0);
        settle();
        // The camera is not run; the test writes the image bytes to the file the capture intent
        // names and then returns RESULT_OK as the camera would.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the Uri's last segment is used, so the file is placed in the activity's external
        // cache directory under that name.
        File photo = new File(a.getExternalCacheDir(), out.getLastPathSegment());
        Files.write(photo.toPath(), server.getBlob("blob:IMG1"));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The upload service is started off the test thread; this polls up to 100 times at 20 ms,
        // about 2 s, for its intent.
        Intent upload = null;
        for (int i = 0; i < 100 && upload == null; i++) {
            Thread.sleep(20);
            upload = shadowOf(App.getApplication()).getNextStartedService();
        }
        // Robolectric does not run started services, so UploadService is built with the captured
        // intent and its work is run here, synchronously.
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        Map<?, ?> images = (Map<?, ?>) server.getAttribute("centric:ST2", "Images");
        assertEquals(3, images.size()); // "", "1" and the new one
        // The wait also requires the click block to be clear, or the edit tap that follows would
        // be dropped.
        waitFor(() -> grid.getAdapter().getCount() == 2 && !OnClickSafeListener.isBlocked());
        assertEquals(2, grid.getAdapter().getCount());

        // Edit, check the new image, delete it.
        String added = images.values().stream().filter(u -> !u.equals("centric:IMG3")).findFirst().get().toString();
        // Edit mode lets a cell be selected; grid position 1 is the newly added image, and delete
        // removes it from the server and the grid.
        a.findViewById(R.id.edit).performClick();
        settle();
        grid.getChildAt(1).findViewById(R.id.card_view).performClick();
        settle();
        a.findViewById(R.id.delete).performClick();
        settle();
        waitFor(() -> !server.hasNode(added) && grid.getAdapter().getCount() == 1);
        assertTrue(!server.hasNode(added));
        assertEquals(1, grid.getAdapter().getCount());
    }

    /**
     * A shorter screen makes the sample form taller than the view, which the out-of-sight field
     * check below depends on.
     */
    @Test
    @Config(qualifiers = "w480dp-h640dp")
    public void aSampleIsAddedForTheChosenSupplier() throws Exception {
        login("admin", "admin");
        StyleDetailActivity a = open(StyleDetailActivity.class, style("centric:ST2"));
        View pane = a.findViewById(R.id.right_fragment);
        click(a.findViewById(R.id.recycler_view), "Samples");
        waitFor(() -> findText(pane, "Proto 1") != null);
        assertTrue(findText(pane, "Northwind Apparel") != null);
        menu(a, R.id.toolbarDetail, R.id.action_add);
        waitFor(() -> findText(pane, "Description") != null);
        // The designated product source's supplier starts selected; the inactive one is not offered.
        TextView supplier = a.findViewById(R.id.item_supplier).findViewById(R.id.string);
        // The supplier choices arrive after the form shows; the wait lasts until the default
        // supplier is filled in and taps are accepted again.
        waitFor(() -> "Northwind Apparel".equals(supplier.getText().toString()) && !OnClickSafeListener.isBlocked());
        assertTrue(findText(pane, "New sample") != null);
        supplier.performClick();
        settle();
        View suppliers = shadowOf(App.getApplication()).getLatestPopupWindow().getContentView();
        while (!(suppliers instanceof ListView)) {
            suppliers = ((android.view.ViewGroup) suppliers).getChildAt(0);
        }
        // Two suppliers are offered; index 1 picks the second, Harbor Mills.
        assertEquals(2, ((ListView) suppliers).getAdapter().getCount());
        shadowOf((ListView) suppliers).performItemClick(1);
        settle();
        assertEquals("Harbor Mills", supplier.getText().toString());
        // The Description label's parent is its field row, and that row's R.id.string view is the
        // field's editable text.
        TextView description = (TextView) ((View) findText(pane, "Description").getParent()).findViewById(R.id.string);
        description.setText("Lab dip");
        // A field scrolled out of sight still gives its value.
        RecyclerView form = (RecyclerView) ((View) description.getParent()).getParent();
        form.scrollToPosition(form.getAdapter().getItemCount() - 1);
        settle();
        assertTrue(findText(form, "Description") == null);
        // action_set saves the form and returns to the samples list.
        menu(a, R.id.toolbarDetail, R.id.action_set);
        // Back on the samples, the new one is listed with its supplier.
        waitFor(() -> findText(pane, "Proto 1") != null && findText(pane, "Harbor Mills") != null);
        // Harbor Mills' product source PS3 then holds exactly one sample, whose Description and
        // parent show the form's values were stored there.
        java.util.List<?> samples = (java.util.List<?>) server.getAttribute("centric:PS3", "Samples");
        assertEquals(1, samples.size());
        assertEquals("Lab dip", server.getAttribute((String) samples.get(0), "Description"));
        assertEquals("centric:PS3", server.getAttribute((String) samples.get(0), "__Parent__"));
    }

    /** Opens a style's image gallery as libuic8's lists (RecyclerAdapter) do. */
    StyleImageDetailActivity gallery(IC8NodeImage node, boolean hideColor) throws Exception {
        // The hidecolor extra is passed through as given; both tests here pass false.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", node);
        StyleImageDetailActivity a = Robolectric.buildActivity(StyleImageDetailActivity.class, new Intent(App.getApplication(),
                StyleImageDetailActivity.class).putExtra("com.melritia.libuic8.bundle.hidecolor", hideColor)).setup().get();
        // Returns once OnClickSafeListener no longer blocks, so the first tap a test makes is
        // accepted.
        waitFor(() -> !OnClickSafeListener.isBlocked());
        return a;
    }

    /**
     * Tapping the second cell starts the pager; Robolectric does not start it, so the captured
     * intent is built into ViewPagerDetailActivity, whose title names that image's file.
     */
    @Test
    public void aStylesImageOpensInThePager() throws Exception {
        login("admin", "admin");
        StyleImageDetailActivity a = gallery(style("centric:ST1"), false);
        GridView grid = a.findViewById(R.id.imageGrid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.getChildAt(1).findViewById(R.id.card_view).performClick();
        settle();
        ViewPagerDetailActivity pager = Robolectric.buildActivity(ViewPagerDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(!pager.isFinishing());
        assertEquals("running-tee-back.png", ((TextView) pager.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * The colour action lists the colourways; a pull-down reloads the list, and each colourway
     * opens its own gallery with the colour action hidden.
     */
    @Test
    public void colorwaysListAndEachOpensItsImages() throws Exception {
        login("admin", "admin");
        StyleImageDetailActivity a = gallery(style("centric:ST1"), false);
        menu(a, R.id.toolbarDetail, R.id.action_color);
        ColorActivity c = Robolectric.buildActivity(ColorActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView list = c.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertTrue(findText(list, "Signal Red") != null);
        // Pulling the list down loads it again.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        View pull = c.findViewById(R.id.swipeRefreshLayout);
        // A drag at x 100 from y 10 through 300 to 600, with events 50 ms apart: the first event
        // is DOWN, the last UP and the rest MOVE.
        int[] ys = {10, 300, 600, 600};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < ys.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            pull.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, action, 100, ys[i], 0));
        }
        // The spinner's settle animation ends as a frame draws it (none is drawn here); its end
        // starts the refresh.
        java.lang.reflect.Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(((android.view.ViewGroup) pull).getChildAt(1));
        // A new adapter instance, checked by identity, shows that the list was reloaded rather
        // than left as it was.
        waitFor(() -> list.getAdapter() != shown && list.getChildCount() == 2);
        assertTrue(list.getAdapter() != shown);
        click(list, "Navy");
        StyleImageDetailActivity navy = Robolectric.buildActivity(StyleImageDetailActivity.class,
                shadowOf(c).getNextStartedActivity()).setup().get();
        waitFor(() -> !OnClickSafeListener.isBlocked());
        assertEquals("Navy", ((TextView) navy.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, ((GridView) navy.findViewById(R.id.imageGrid)).getAdapter().getCount());
        // The action_color item is hidden on a colourway's own gallery.
        assertTrue(!shadowOf(navy).getOptionsMenu().findItem(R.id.action_color).isVisible());
    }

    /**
     * recreate destroys and rebuilds the pager as a rotation would; the title must still name the
     * second image afterwards.
     */
    @Test
    public void thePagerKeepsItsImageWhenTheScreenTurns() throws Exception {
        login("admin", "admin");
        StyleImageDetailActivity a = gallery(style("centric:ST1"), false);
        ((GridView) a.findViewById(R.id.imageGrid)).getChildAt(1).findViewById(R.id.card_view).performClick();
        settle();
        ActivityController<ViewPagerDetailActivity> pager = Robolectric.buildActivity(ViewPagerDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        pager.recreate();
        assertEquals("running-tee-back.png", ((TextView) pager.get().findViewById(R.id.toolbar_title)).getText().toString());
    }
}
