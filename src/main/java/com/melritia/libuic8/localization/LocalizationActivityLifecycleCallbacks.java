package com.melritia.libuic8.localization;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Applies the stored locale to every activity as it is created, before its views are inflated,
 * and reloads its title. The other lifecycle events are ignored.
 */
public class LocalizationActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    Localization localization = null;

    public LocalizationActivityLifecycleCallbacks(Localization localization) {
        this.localization = localization;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        localization.applyForActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
