package com.melritia.libuic8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.AppTestBase;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libuic8.activity.StyleDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** libuic8's style detail screens, opened as a caller app opens them, against the stand-in server. */
public class StyleDetailScreensTest extends AppTestBase {

    /** Reads a style as the lists do (the style, its images and season as dependents). */
    IC8NodeImage style(String url) throws Exception {
        final C8Response[] reply = new C8Response[1];
        C8WebService.getInstance().searchNodeByUrl(null, App.getApplication().getC8user(), new String[] {url}, null,
                new String[] {"Child:Images", "Child:ParentSeason"}, null, new DefaultHttpResponseListener() {
                    @Override
                    public void requestDidFinishWithResponse(C8Response response) {
                        reply[0] = response;
                    }
                });
        waitFor(() -> reply[0] != null);
        JSONObject nodes = reply[0].getJsonObject().getJSONObject("NODES");
        Map<String, JSONObject> deps = new HashMap<>();
        JSONArray dep = nodes.getJSONArray("Node");
        for (int i = 0; i < dep.length(); i++) {
            deps.put(dep.getJSONObject(i).getString("$URL"), dep.getJSONObject(i));
        }
        return C8NodeImage.generate(nodes.getJSONArray("ResultNode").getJSONObject(0), deps, null);
    }

    /** Opens a screen the way its callers do: the node in App's fragment data, then the activity. */
    <T extends FragmentActivity> T open(Class<T> klass, IC8NodeImage node) throws Exception {
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", node);
        ActivityController<T> c = Robolectric.buildActivity(klass, new Intent(App.getApplication(), klass)).setup();
        waitFor(() -> false);
        return c.get();
    }

    static void click(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = findText(list.getChildAt(i), text);
            if (t != null) {
                t.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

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
        RecyclerView rows = a.findViewById(R.id.right_fragment).findViewById(R.id.recycler_view);
        assertTrue(findText(rows, "Running Tee") != null);
        assertTrue(findText(rows, "ST-1001") != null);
        assertTrue(findText(rows, "Melritia Sport") != null);
    }
}
