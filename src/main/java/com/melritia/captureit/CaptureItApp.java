package com.melritia.captureit;

import android.app.Activity;
import android.util.Log;

import com.melritia.captureit.activity.IFragmentTab;
import com.melritia.captureit.activity.Main;
import com.melritia.captureit.fragment.TabFragment;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.LifeCycleManagerCapture;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.LifeCycleManager;

/**
 * CaptureIt's Application: libuic8's App with the app's main screen and its own life cycle
 * manager. Declared in the manifest as the application class.
 */
public class CaptureItApp extends App {

    @Override
    public void onCreate() {
        // App.onCreate already reads App.getApplication() (initLocale, LifeCycleManager), so the
        // instance is registered first.
        App.setApplication(this);
        super.onCreate();
    }

    @Override
    public Class getMainClass() {
        return Main.class;
    }

    /**
     * The client CaptureIt signs in as when the user picks Keycloak (keycloak.oauth.Configuration).
     */
    @Override
    public String getKeycloakClientId() {
        return "captureit";
    }

    /**
     * App.onCreate asks for the manager once and keeps it; LifeCycleManager.getInstance() then
     * hands out this same capture instance.
     */
    @Override
    public LifeCycleManager getLifeCycleManagerInstance() {
        return LifeCycleManagerCapture.getInstance();
    }

    /**
     * App.onTabChanged knows libuic8's tab hosts only; CaptureIt's (Main) are told here with
     * captureit's types, the old tab before the new one. The new tab is kept for the next start.
     */
    @Override
    public void onTabChanged(int oldTab, int newTab) {
        Activity ac = LifeCycleManager.getInstance().getLastActiveActivity();
        if (oldTab == newTab || !(ac instanceof IFragmentTab)) {
            super.onTabChanged(oldTab, newTab);
            return;
        }
        IFragmentTab host = (IFragmentTab) ac;
        TabFragment.setCurrentTab(newTab);
        // Cached image data is dropped on every real tab switch.
        clearFragmentDataEntry("com.melritia.libuic8.intent.image");
        for (int tab : new int[]{oldTab, newTab}) {
            TabFragment fr = tab >= 0 ? host.getFragment(tab) : null;
            if (fr == null) {
                Log.e("CaptureItApp", "Can't find fragment of tab " + tab + " to notify");
                continue;
            }
            try {
                fr.onTabChanged(newTab);
                if (tab == newTab) {
                    FirebaseAnalyticsUtils.logScreen(fr.getTitle(), getC8user(), "Enter", 0.0);
                }
            } catch (Throwable tr) {
                Log.e("CaptureItApp", "Failed to notify tab " + tab, tr);
            }
        }
        ActivityUtils.saveLastActiveTab(newTab);
    }
}
