package com.melritia.libuic8.localization;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Locale helpers shared by App, Localization and UpdateLocaleDelegate.
 */
public class Extensions {
    private static final String TAG = "Extensions";

    /**
     * The first locale of the configuration: its locale list from API 24, the single locale field
     * before that.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocaleCompat(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * The title was resolved when the activity was created, possibly in the previous locale, so it
     * is read again from the activity's label. An activity without its own label keeps its title.
     */
    public static void resetTitle(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (info.labelRes != 0) {
                activity.setTitle(info.labelRes);
            }
        } catch (Throwable t) {
            Log.e(TAG, "resetTitle failed for " + activity.getClass().getSimpleName(), t);
        }
    }
}
