/*
 * Forwards application configuration changes to Localization, passing the application as the
 * context whose resources get the saved locale again.
 */
package com.melritia.libuic8.localization;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

public class LocalizationApplicationCallbacks implements ComponentCallbacks{
    Localization localization = null;
    Application application = null;

    public LocalizationApplicationCallbacks(Localization localization, Application application) {
        this.localization = localization;
        this.application = application;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        localization.processConfigurationChange(application, newConfig);
    }

    @Override
    public void onLowMemory() {

    }
}
