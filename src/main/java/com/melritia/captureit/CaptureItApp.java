package com.melritia.captureit;

import com.melritia.captureit.activity.Main;
import com.melritia.captureit.util.LifeCycleManagerCapture;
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
}
