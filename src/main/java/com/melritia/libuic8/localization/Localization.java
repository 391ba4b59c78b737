/*
 * Keeps one app-wide chosen locale, saves it through a PreferenceLocalStore and pushes it into
 * Android resources through an UpdateLocaleDelegate. One of the init overloads must run first; it
 * builds the single instance, registers activity and component callbacks, and applies the stored
 * locale at once. After that, getInstance returns the instance, setLocale saves and applies a new
 * choice, and configuration changes or activity starts apply the saved locale again.
 */
package com.melritia.libuic8.localization;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class Localization {
    private static final String TAG = "Localization";
    /**
     * Set only at the end of init; until then getInstance throws and isInstanceExists is false.
     */
    private static Localization instance;
    private UpdateLocaleDelegate delegate;
    private PreferenceLocalStore store;
    private Locale systemLocale;

    private Localization(final PreferenceLocalStore store, UpdateLocaleDelegate delegate) {
        this.store = store;
        this.delegate = delegate;
    }
    public static boolean isInstanceExists()
    {
        return instance != null;
    }
    public static Localization getInstance() {
        if (instance == null) {
            throw new RuntimeException("Locale should be initiated already");
        }
        return instance;
    }

    public void setLocale(Context context, String language, String country, String variant){
        // Java's Locale constructor rejects null parts, so a missing country or variant becomes ""
        // here, while a null language still reaches the constructor.
        if (country == null) country = "";
        if (variant == null) variant = "";

        Log.d(TAG, "setLocale. language:"+language+" country:"+country+" variant:"+variant);

        setLocale(context, new Locale(language, country, variant));
    }

    public void setLocale(Context context, Locale locale) {
        // The locale is saved before it is applied, so the stored value and the resources agree
        // even if applying is later repeated.
        persistAndApply(context, locale);
    }

    public Locale getLocale() {
        return store.getLocale();
    }

    public String getLanguage(){
        return verifyLanguage(getLocale().getLanguage());
    }

    // Maps legacy ISO 639 codes to their current forms
    public static String verifyLanguage(String language){
        switch (language) {
            case "in":            return "id";
            case "iw":            return "he";
            case "ji":            return "yi";
        }
        return language;
    }

    public void initialize(final Application application) {
        application.registerActivityLifecycleCallbacks(new LocalizationActivityLifecycleCallbacks(this));
        application.registerComponentCallbacks(new LocalizationApplicationCallbacks(this,application));
        // Applies whatever the store already holds, so a saved choice wins over the default passed
        // to init.
        persistAndApply(application, store.getLocale());
    }

    private void persistAndApply(Context context, Locale locale) {
        store.persistLocale(locale);
        delegate.applyLocale(context, locale);
    }

    private void applyLocale(Context context) {
        delegate.applyLocale(context, store.getLocale());
    }

    public void processConfigurationChange(Context context, Configuration newConfig){
        // The system locale is recorded, but the saved locale is what gets applied again, so a
        // system change does not override the app's choice.
        systemLocale = Extensions.getLocaleCompat(newConfig);
        applyLocale(context);
    }

    public void applyForActivity(Activity activity) {
        applyLocale(activity);
        Extensions.resetTitle(activity);
    }

    public static Localization init(final Application application, String language) {
        return init(application, new Locale(language));
    }

    public static Localization init(final Application application, Locale defaultLocale) {
        if (defaultLocale == null) {
            // A null default falls back to the JVM default locale before the store is created.
            defaultLocale = Locale.getDefault();
        }
        return init(application, new PreferenceLocalStore(application, defaultLocale));
    }

    public static Localization init(final Application application, final PreferenceLocalStore store) {
        // A second init throws, so the callbacks are registered only once.
        if (instance != null) throw new RuntimeException("Aleready initialized");
        Log.d(TAG, "init. language:"+store.getLocale().getLanguage());

        final Localization mirror = new Localization(store, new UpdateLocaleDelegate());
        Log.d(TAG, "init 1. language:"+mirror.getLanguage());

        mirror.initialize(application);
        Log.d(TAG, "init 2. language:"+mirror.getLanguage());
        // Published only after initialize returns, so an exception there leaves no instance.
        instance = mirror;
        Log.d(TAG, "init 3. language:"+instance.getLanguage());

        return mirror;
    }

}
