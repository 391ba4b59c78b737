/*
 * After a fixed delay on each resume, picks the next screen from three things: a stored
 * product-version flag, the app's offline-support setting and the saved user's server URL, login
 * type and credentials. onCreate reads the shared user once and onResume schedules the decision on
 * a handler. onPause cancels any pending run, so leaving the splash before the delay fires opens
 * nothing. The run ends in one of four ways: the main screen offline, a direct login into the main
 * class, the login screen with an SSO flag, or the plain login screen.
 */
package com.melritia.libuic8.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.NavigationManager;

/**
 * Splash screen that, after a short delay, opens the main screen or the login screen
 */
public class SplashScreenActivity extends AppCompatActivity {
    private final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Delay in milliseconds before the routing decision runs, so the splash shows for about one
     * second.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1000;

    protected C8User c8user;

    /**
     * Created while the activity is constructed, so it binds to that thread's looper and posted
     * runnables run there.
     */
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keycloak_splash);
        c8user = App.getApplication().getC8user();
    }

    @Override
    protected void onResume() {
        super.onResume();
        processOnResume();
    }

    @Override
    protected void onPause() {
        // Drops the pending routing run so that a paused splash does not navigate later.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    protected void processOnResume() {

        App.getApplication().setLogging(false);


        // Clears any earlier post so that repeated resumes leave only one pending run.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {

                boolean isExists = false;

                // Any failure while reading persistence is treated as no stored version.
                try {
                    isExists = PersistenceManager.getInstance().isExists("com.melritia.product.version");
                } catch (Throwable e) {
                }

                String serverUrl = c8user.getServerURL();
                Log.i(TAG, "isExists:" + isExists + " serverUrl:" + serverUrl);


                // A stored version together with offline support skips every login path.
                if (isExists && App.getApplication().isOfflineSupported()) {
                    Class klass = App.getApplication().getMainClass();

                    Log.d(TAG, "Open main activity in offline mode:" + klass.getSimpleName());

                    NavigationManager.getInstance().openActivityFromCurrent(SplashScreenActivity.this, klass, null);

                } else {


                    // Keycloak users with a server URL always go to the login screen, whatever
                    // credentials are saved.
                    if (c8user.isKeycloak() && !TextUtils.isEmpty(serverUrl)) {

                        Log.d(TAG, "c8user.isKeycloak() && !TextUtils.isEmpty(serverUrl)." +
                                "NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass())");

                        NavigationManager.getInstance().openActivityFromCurrent(SplashScreenActivity.this, App.getApplication().getLoginKlass(), null);

                    } else if (!TextUtils.isEmpty(serverUrl) && (c8user.isSso() || (isExists && !TextUtils.isEmpty(c8user.getUserName()) && !TextUtils.isEmpty(c8user.getPassword())))) {
                        Log.d(TAG, "!TextUtils.isEmpty(serverUrl) && (c8user.isSso() || (isExists && !TextUtils.isEmpty(c8user.getUserName()) && !TextUtils.isEmpty(c8user.getPassword())))");

                        // Reached when a server URL exists and either SSO is on, or a stored
                        // version plus a non-empty user name and password are present; the non-SSO
                        // case logs in with those saved credentials.
                        if (!c8user.isSso()) {
                            Log.d(TAG, "!c8user.isSso()." +
                                    "App.getApplication().login(c8user, App.getApplication().getMainClass(), null)");
                            App.getApplication().login(c8user, App.getApplication().getMainClass(), null);
                        } else {
                            Log.d(TAG, "c8user.isSso()." +
                                    "NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass(), b)");
                            // The SSO case passes a "key.sso" flag so that the login screen can
                            // take the SSO path.
                            Bundle b = new Bundle();
                            b.putBoolean("key.sso", true);

                            NavigationManager.getInstance().openActivityFromCurrent(SplashScreenActivity.this, App.getApplication().getLoginKlass(), b);
                        }

                    } else {
                        // Covers every remaining case, such as an empty server URL or missing
                        // saved credentials.
                        Log.d(TAG, "else. " +
                                "NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass())");
                        NavigationManager.getInstance().openActivityFromCurrent(SplashScreenActivity.this, App.getApplication().getLoginKlass(), null);
                    }
                }


            }
        }, SPLASH_DISPLAY_LENGTH);
    }


}
