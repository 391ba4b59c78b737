package com.melritia.libuic8.util;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.signin.ISsoListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class is responsible for getting broadcasted whether app is in foreground or not. This listens
 * 1. Activity life cycle events
 * 2. Screen on/off
 * to capture whether app runs in foreground or not.
 * Language localization is also implemented in here. When each activity is created/resumed
 * the Language chosen by user is applied, so each activity
 * should be running with choosen Language
 */
public class LifeCycleManager extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks
{
    /**
     * Screen and foreground state come from two sources: the activity callbacks registered in the
     * constructor, and the screen on/off broadcasts handled in onReceive.
     */
    public static final String TAG = "LifeCycleManager";
    /**
     * Wall-clock time in ms when the app first went to background; 0 means no background period is
     * open.
     */
    private long pauseTime = 0;
    /**
     * Last foreground state and screen state sent to listeners; notifyListeners compares against
     * these so unchanged states are not re-sent.
     */
    boolean lastState = false;
    boolean screenOn = true;
    private static LifeCycleManager me;
    App app;
    /**
     * elapsedRealtime at the last resume, reset to 0 on pause; it only measures time spent in one
     * activity.
     */
    private double mStartTime;
    /**
     * List of all listeners that subscribed on its events
     */
    private final ArrayList<IAppListener> listeners = new ArrayList<IAppListener>();

    public long getPauseTime() {
        return pauseTime;
    }

    /**
     * Logs the started activity and the current memory state.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "Activity Started:" + activity.getLocalClassName());

        //Log info about Memory
        ActivityUtils.printMemStatMb();
        ActivityUtils.printMemStatPercent();
    }

    /**
     * Called from each activity create/resume logic
     * - Set locale from shared App object for new activities being created, navigating nextly
     * - Set locale for current activity being in running
     */
    public void updateLocale()
    {

        Locale locale = App.getApplication().getLocale();
        Log.d(TAG, "updateLocale.Lang:" + (locale != null ? locale.getLanguage() : null));

        if (locale != null)
        {
            Locale.setDefault(locale);
            Configuration config = App.getApplication().getResources().getConfiguration();
            config.setLocale(locale);
            App.getApplication().getResources().updateConfiguration(config, App.getApplication().getResources().getDisplayMetrics());
        }
    }

    /**
     * When an activity is created, it should be
     * re-populated with user language preferences
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle outState)
    {
        Log.i(TAG, "Activity created:" + activity.getLocalClassName());
        updateLocale();
    }

    /**
     * Counters to identify the current state of the UI
     */
    private int resumed=0;
    /**
     * The app counts as foreground while resumed > paused, e.g. resumed 3 and paused 2.
     */
    private int paused=0;

    /**
     * Last activity that navigated by user to be in current state of UI
     */
    transient Activity lastActiveActivity;

    /**
     * Update current active activity and start measuring the time spent by user in it
     * @param activity resumed activity
     */
    @Override
    public void onActivityResumed(Activity activity)
    {
        //==8-) U Calculate time user spends in each activity
        mStartTime = SystemClock.elapsedRealtime();

        // Entering a screen is logged with a duration of 0; the real duration is logged on pause.
        FirebaseAnalyticsUtils.logScreen(activity.getClass().getSimpleName(), App.getApplication().getC8user(),
                "Enter", 0.0);

        //==8-)Update language from shared App object.
        updateLocale();

        resumed++;
        Log.i(TAG, "Activity resumed:" + activity.getLocalClassName() + " resumed:" + resumed + " paused:" + paused);
        // Set before notifying, so listeners that call isActivityRunning already see the new
        // activity.
        lastActiveActivity = activity;
        notifyListeners();
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        //==8-)Calculate time user spends in each activity
        double millis = SystemClock.elapsedRealtime() - mStartTime;
        // The duration is logged in seconds, e.g. 2500 ms gives 2.5.
        double seconds = millis / (double)1000; // how many seconds the user was in the activity
        FirebaseAnalyticsUtils.logScreen(activity.getClass().getSimpleName(), App.getApplication().getC8user(),
                "Exit", seconds);

        mStartTime = 0;

        ++paused;
        // A pause with no matching resume, e.g. resumed 0 and paused 1, resets both counters to 0
        // so they cannot drift and the app reads as background.
        if (paused > resumed)
        {
            resumed = 0;
            paused = 0;
        }
        Log.i(TAG, "Activity paused:" + activity.getLocalClassName() + " resumed:" + resumed + " paused:" + paused);
        notifyListeners();
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        Log.i(TAG, "Activity stopped:" + activity.getLocalClassName() + " resumed:" + resumed + " paused:" + paused);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // Cleared only when it is the same instance, so a newer resumed activity is kept and a
        // destroyed one is not held.
        if (lastActiveActivity == activity)
        {
            lastActiveActivity =null;
        }
        Log.i(TAG, "Activity destroyed:" + activity.getLocalClassName() + " resumed:" + resumed + " paused:" + paused);
    }

    public boolean isAppInForeground()
    {
        return resumed > paused;
    }

    public boolean isScreenOn()
    {
        return isScreenOnv21();
    }

    public boolean isScreenOnv21()
    {
        // Reports whether the device is interactive, which is what notifyListeners and
        // isActivityRunning take as the screen being on.
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public boolean isScreenOnv17()
    {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }


    /**
     * Each instance registers itself for lifecycle callbacks, so a second instance would
     * double-count resumes and pauses; obtain it through getInstance.
     */
    public LifeCycleManager()
    {
        app = App.getApplication();
        app.registerActivityLifecycleCallbacks(this); //Register this manager to get activities and their life cycle updates
        Log.d(TAG, "LifeCycleManager.Constructor");


    }

    /**
     * Uses the manager already held by App when there is one, and creates and caches a new one
     * only otherwise.
     */
    public static LifeCycleManager getInstance()
    {
        if (me == null)
        {
            LifeCycleManager lifeCycleManage = App.getApplication().getCurLifeCycleManage();
            if (lifeCycleManage == null) //Set our own life cycle manage only if app doesn't have.
            {
                Log.d(TAG, "LifeCycleManager.New instance");
                me = new LifeCycleManager();
            }
            else
            {   //Reaching here means please use this manage already exists on app
                me = lifeCycleManage;
            }
        }
        return me;
    }


    public Activity getLastActiveActivity()
    {
        return lastActiveActivity;
    }

    public boolean isActivityRunning(Activity activity)
    {
        if (!isScreenOn())
        {
            return false;
        }
        if (!isAppInForeground())
        {
            return false;
        }
        // True only when the screen is on, the app is in foreground, and the given activity is the
        // last one resumed.
        boolean isPause= activity != null && lastActiveActivity == activity;
        return isPause;
    }

    public boolean isAppRunning()
    {
        if (isScreenOn() && isAppInForeground())
        {
            return true;
        }
        return false;
    }


    /**
     * It does notification to list of IAppListener listeners if 1.) current state of app isn't same as last state
     * or 2.) screen state isn't same as last screen state.
     * - Go through listeners
     * - Sets current App state
     * - Call onAppStateChanged func on listeners
     * @see IAppListener interface as a reference
     */
    public void notifyListeners()
    {
        // Listeners are notified only when foreground or screen state changed since the last call.
        synchronized (listeners)
        {
            boolean currentState = isAppInForeground();
            boolean currentScreen = isScreenOn();
            Log.d(TAG, "1.Resume counter:" + resumed + " Paused counter:" + paused);

            if ( lastState == currentState && currentScreen == screenOn)
            {
                Log.d(TAG, "2.lastState == currentState && currentScreen == screenOn -> return");
                return;
            }

            Log.d(TAG, "3.currentState " + currentState + " lastState:" + lastState + " currentScreen:" + currentScreen + " screenOn:" + screenOn);
            if (!currentState)
            {	//If user just gone off
                // Only the first transition to background records the time, so a later screen
                // change does not restart the timeout.
                if (pauseTime == 0)
                {
                    pauseTime = System.currentTimeMillis();
                    Log.d(TAG, "5.Assigned pauseTime:" + pauseTime);
                }
                else{
                    Log.d(TAG, "5.1 pauseTime:" + pauseTime);
                }
            }
            else
            {
                // processPause reads pauseTime, so it must run before pauseTime is reset to 0.
                processPause();
                pauseTime = 0;
                Log.d(TAG, "8.Assigned pauseTime:" + pauseTime);
            }
            lastState = currentState;
            screenOn = currentScreen;
            Log.d(TAG, "9.currentState " + currentState + " lastState:" + lastState + " currentScreen:" + currentScreen + " screenOn:" + screenOn);
            for (IAppListener listener : listeners)
            {
                // Each listener is isolated, so one throwing does not stop the others from being
                // notified.
                try
                {
                    listener.onAppStateChanged(lastState, screenOn);
                } catch (Throwable e)
                {
                    Log.e(TAG, "Problem when notifying listeners", e);
                }
            }
            if (!screenOn)
            {
                App.getApplication().cleaOnInvisible();
            }
        }
    }

    /**
     * Pings the server when the app was paused for more than 10 minutes and the user is logged in
     */
    public void processPause()
    {
        // 600000 ms is 10 minutes, measured from the first moment the app left foreground.
        if (pauseTime != 0 && System.currentTimeMillis() - pauseTime > Constants.SESSION_TIMEOUT)
        {
            Log.d(TAG, "6.pauseTime != 0 && System.currentTimeMillis() - pauseTime > Constants.SESSION_TIMEOUT");

            Boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();

            Log.i(TAG, "!!!!!!!!! Server session most likely lost here and we need to re-login. isLoggedIn:" + isLoggedIn);

            // A null login state is treated as not logged in.
            if (isLoggedIn != null && isLoggedIn.booleanValue())
            {
                Log.i(TAG, "7. isLoggedIn != null && isLoggedIn.booleanValue()");
                ping();
            }
        }
    }

    public void ping()
    {
        Log.i(TAG, "ping()");
        // A successful response with a JSON body ends silently; only a failed response with a JSON
        // body logs its Status.
        DefaultHttpResponseListener listenerUsers = new DefaultHttpResponseListener()
        {
            @Override
            public void requestDidFinishWithResponse(C8Response response)
            {
                Log.d(TAG, "listenerUsers.requestDidFinishWithResponse");
                JSONObject json = null;
                try
                {
                    json = response.getJsonObject();
                    if (json != null && response.isSuccessed())
                    {
                        return;
                    }
                } catch (Throwable t)
                {
                    t.printStackTrace();
                    return;
                }
                try
                {
                    String status = json.getString("Status");
                    Log.i(TAG, "Ping failed. Text:" + status);
                } catch (Throwable t)
                {
                }
            }

            @Override
            public void requestDidFailWithError(C8Response response)
            {
                Log.d(TAG, "!!!!!!!!!Error Users failed");
            }
        };
        // A search for User nodes is sent only to reach the server with the current user's
        // session.
        C8WebService.getInstance().searchNodesByType(
                TAG,
                App.getApplication().getC8user(),
                "User",
                "FirstName",
                null,listenerUsers,null);
    }

    /**
     * Call this function to relogin the current user.
     * It handles both normal login mode or SSO login mode
     */
    public void reloginNow()
    {
        Log.i(TAG, "reloginNow 7. isLoggedIn != null && isLoggedIn.booleanValue()");
        // A normal user is logged in again with the stored user; an SSO user goes through the SSO
        // screen instead.
        if (!App.getApplication().isSsoUser())
        {
            Log.i(TAG, "reloginNow 7.1 !App.getApplication().isSsoUser()");
            App.getApplication().login(App.getApplication().getC8user(), null, null);
        } else
        {
            Log.i(TAG, "reloginNow 7.2 App.getApplication().isSsoUser()");
            ISsoListener listenerSso = new ISsoListener()
            {
                @Override
                public void onSsoFinished()
                {
                    Log.i(TAG, "========= SSO login finished");
                }

                @Override
                public void onSsoCancelled()
                {
                    ActivityUtils.clearCache();
                    Log.i(TAG, "========= SSO login cancelled.Opening Login screen");
                    NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass());
                }
            };
            // Requires the last resumed activity to be a non-null FragmentActivity.
            ActivityUtils.openSso((FragmentActivity) lastActiveActivity, App.getApplication().getC8user(), listenerSso);
        }
    }

    /**
     * Called when the screen goes on.
     * Resolves the server URL of the current user
     * @return false if there is no user or the server URL is empty
     */
    public boolean onScreenOn()
    {
        Log.d(TAG, "onScreenOn");
        C8User user = App.getApplication().getC8user();
        if (user == null)
        {
            Log.e(TAG, "!!!!!!!!!!!Error onScreenOn. c8user is null");
            return false;
        }
        String serverUrl = user.getServerURL();
        // Without offline support the URL is resolved through getServerUrlOrLogin; otherwise the
        // URL stored on the user is used.
        if (!App.getApplication().isOfflineSupported())
        {
            serverUrl = C8WebService.getServerUrlOrLogin(user);
        }
        if (TextUtils.isEmpty(serverUrl))//Nothing to do till server URL resolved
        {
            return false;
        }
        return true;
    }

    public boolean addListener(IAppListener listener)
    {
        boolean result = false;
        synchronized (listeners)
        {
            // Null and already-registered listeners are rejected; true is returned only when one
            // is added.
            if (!listeners.contains(listener) && listener != null)
            {
                listeners.add(listener);
                result = true;
            }
        }
        return result;
    }

    public boolean removeListener(IAppListener listener)
    {
        synchronized (listeners)
        {
            return listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        try
        {
            // An intent with no action throws here and ends in the catch below.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.i(TAG, "Screen went off. Manager info. isOff:" + !isScreenOn());
                notifyListeners();
                App.getApplication().cleaOnInvisible();
                App.getApplication().printFragmentDataStats();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.i(TAG, "Screen went on. Manager info. isOn:" + isScreenOn());
                onScreenOn();
                // The ping runs on every screen-on, unlike processPause, which requires the
                // 10-minute timeout and a logged-in user.
                ping();
                notifyListeners();
                App.getApplication().printFragmentDataStats();
            }
        } catch (Throwable t)
        {
            Log.e(TAG, "!!!!!!!!!!Error LifeCycleManager.onReceive.Failed to process Broadcast event screen on/off");
        }
    }

}
