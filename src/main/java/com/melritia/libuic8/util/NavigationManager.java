/*
 * Starts activities as the root of a fresh task, finishing the task that was open, after lifting
 * OnClickSafeListener's global block and cancelling any toast. openActivity launches from the
 * application context. openActivityFromCurrent launches from the given activity with a fade, and
 * if anything in that path throws, it logs the error and falls back to openActivity. getInstance
 * lazily creates one shared instance.
 */
package com.melritia.libuic8.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melritia.libuic8.App;

public class NavigationManager {

    private static NavigationManager me = null;

    public static NavigationManager getInstance() {
        if (me == null) {
            me = new NavigationManager();
        }
        return me;
    }

    public void openActivity(Class<? extends Activity> newActivity) {
        openActivity(newActivity, null);
    }

    public void openActivity(Class<? extends Activity> newActivity, Bundle bundle) {
        OnClickSafeListener.unblock();                                  // In case last activity was blocked
        App.getApplication().cancelToast();                             // When launching a new activity, always kill existing toasts

        Context context = App.getApplication();

        Intent intent = new Intent(context, newActivity);

        // NEW_TASK is required when starting from the application context, which is not an
        // activity. Combined with CLEAR_TASK, it finishes the existing task's activities, so Back
        // does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }

    public void openActivityFromCurrent(Activity currentActivity, Class<? extends Activity> newActivity, Bundle bundle) {
        try {
            App.getApplication().cancelToast();                             // When launching a new activity, always kill existing toasts
            OnClickSafeListener.unblock();                                  // In case last activity was blocked
            Intent intent = new Intent(currentActivity, newActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            currentActivity.startActivity(intent);
            // Called right after startActivity so that the fade applies to this transition.
            currentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Throwable ex) {
            Log.e("NavigationManager", "!!!!!!!!!!!!!!!Error openActivityFromCurrent", ex);
            // The fallback launches from the application context without the fade and repeats the
            // toast cancel and unblock.
            openActivity(newActivity, bundle);
        }
    }

}
