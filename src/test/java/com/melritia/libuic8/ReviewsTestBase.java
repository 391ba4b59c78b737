package com.melritia.libuic8;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libuic8.activity.RecycleAdapterMenuCmd;
import com.melritia.libuic8.uploadservice.UploadService;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The reviews of the Running Tee (stubs/server/data.xml: review RV1, pages PG1 and PG2), opened as a style screen does. */
abstract class ReviewsTestBase extends AppTestBase {
    ReviewsHost host;

    ReviewsHost openReviews() throws Exception {
        login("admin", "admin");
        JSONObject style = new JSONObject().put("$URL", "centric:ST1").put("$Type", "Style").put("$Name", "Running Tee");
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", C8NodeImage.generate(style, new HashMap<>(), null));
        host = Robolectric.buildActivity(ReviewsHost.class).setup().get();
        waitFor(() -> list().getAdapter().getItemCount() > 0);
        return host;
    }

    /** Taps the review, then returns the pages screen once its pages are listed. */
    RecyclerView openPages(int review) throws Exception {
        click(row(review, R.id.item));
        waitFor(() -> host.current().getView() != null && list().getAdapter().getItemCount() > 0);
        return list();
    }

    /** Position of the review with this name or URL (the list is sorted by sub-type, name, iteration). */
    int rowOf(String nameOrUrl) {
        RecycleAdapterMenuCmd reviews = (RecycleAdapterMenuCmd) list().getAdapter();
        for (int i = 0; i < reviews.getItemCount(); i++) {
            if (nameOrUrl.equals(reviews.getNode(i).getName()) || nameOrUrl.equals(reviews.getNode(i).getUrl())) {
                return i;
            }
        }
        throw new AssertionError("No review " + nameOrUrl);
    }

    RecyclerView list() {
        return host.current().getView().findViewById(R.id.recycler_view);
    }

    View row(int pos, int viewId) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(viewId);
    }

    /** Taps, then lets the app's tap guard (OnClickSafeListener, 350 ms) run the command and release. */
    static void click(View v) {
        v.performClick();
        settle();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Types into the latest dialog's text field (if given) and confirms it. */
    static void confirm(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            editText(d.getWindow().getDecorView()).setText(text);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Runs each upload the app hands to UploadService, as the system would start the service; returns how many. */
    static int runUploads() throws Exception {
        int n = 0;
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ServiceController<UploadService> s = Robolectric.buildService(UploadService.class, i).create().startCommand(0, ++n);
            waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
            waitFor(() -> true); // the completion broadcast reaches the screen, which may start the next upload
        }
        return n;
    }
}
