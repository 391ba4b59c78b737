/*
 * Drives the app from its launcher activity through each activity that a screen starts by itself,
 * and prints the visible text of every screen reached. The launcher activity is resolved from the
 * package manager, then built and set up. follow advances the paused main looper, prints the
 * screen and returns the next started intent, so the loop ends at the first screen that starts
 * nothing. When a server property is given and the last screen has a server field, the login form
 * is filled and submitted, the test polls until either error panel shows or the rounds run out,
 * and the final screen is printed.
 */
package com.melritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;



import com.melritia.libuic8.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the app as Android would, from the manifest's launcher, and prints each screen it reaches
 * (not part of the test run; see the README). With -Dserver, -Duser and -Dpassword it then logs in
 * on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is used; get(0) throws if the manifest declares none for this
        // package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Each next intent must name an explicit component, because its class name is loaded
        // directly to build the activity.
        for (Intent next; (next = follow(screen)) != null; ) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        String server = System.getProperty("server");
        // The login runs only when a server is given and the reached screen holds the server
        // field; user and password default to "admin".
        if (server != null && screen.findViewById(R.id.et_server) != null) {
            ((EditText) screen.findViewById(R.id.et_server)).setText(server);
            ((EditText) screen.findViewById(R.id.et_username)).setText(System.getProperty("user", "admin"));
            ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", "admin"));
            screen.findViewById(R.id.tv_submit).performClick();
            // Polls for at most 100 rounds of idling plus a 50 ms real sleep. The sleep gives
            // background work time to post its results. The loop stops early once either error
            // panel becomes visible, and otherwise runs every round.
            for (int i = 0; i < 100 && screen.findViewById(R.id.rl_server_error).getVisibility() != View.VISIBLE
                    && screen.findViewById(R.id.rl_user_pwd_error).getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            print(screen);
        }
    }

    static Intent follow(Activity screen) {
        // In PAUSED mode, posted and delayed main-looper tasks run only when idled, so three
        // seconds of looper time lets a screen's delayed start fire before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print(screen);
        // Consumes the recorded intent; null means this screen started nothing and ends the loop.
        return shadowOf(screen).getNextStartedActivity();
    }

    static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        texts(screen.getWindow().getDecorView(), texts);
        // Prints "== " and the class name, followed by one indented bracketed line per visible
        // text.
        System.out.println("== " + screen.getClass().getName() + texts);
    }

    static void texts(View v, StringBuilder out) {
        // A view that is GONE or INVISIBLE hides its whole subtree from the output.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Shows the text, or the hint when the text is empty; a missing hint is appended as
            // "null".
            out.append("\n   [").append(t.getText().length() > 0 ? t.getText() : t.getHint()).append(']');
        }
        if (v instanceof ViewGroup) {
            // Depth-first in child order. Edit fields and buttons are TextViews, so their texts
            // are listed too.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
