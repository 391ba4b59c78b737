/*
 * Writes a locale into the JVM default and into the resources of a context and its application
 * context. The locale list it builds puts the target first, followed by the system's other
 * preferred locales.
 */
package com.melritia.libuic8.localization;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UpdateLocaleDelegate {

    public void applyLocale(Context context, Locale newLocale) {
        updateResources(context, newLocale);

        Context appContext = context.getApplicationContext();
        // The application context has its own Resources, so it is updated too unless it is the
        // same object.
        if (appContext != context)
            updateResources(appContext, newLocale);
    }

    @SuppressWarnings("deprecation")
    private void updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Returns early when the configuration already holds this same Locale object; the JVM
        // default has already been set above.
        if (Extensions.getLocaleCompat(configuration) == locale) return;

        // The current configuration is copied before it is changed, and the copy is handed to
        // updateConfiguration.
        configuration = new Configuration(resources.getConfiguration());
        setLocaleForApi24(configuration, locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * LocaleList needs API 24. The LinkedHashSet keeps insertion order and drops duplicates. For
     * example, target fr with defaults [en, fr] gives [fr, en].
     */
    private void setLocaleForApi24(Configuration config, Locale target) {
        Set< Locale > set = new LinkedHashSet<>( 15 ) ;
        // first add the target locale
        set.add(target);
        // now append all the existing locales
        LocaleList oldList = LocaleList.getDefault() ;
        for (int i = 0 ; i < oldList.size() ; i++)
        {
            set.add(oldList.get(i));
        }
        // convert set to list of array of locales
        List< Locale > list = new ArrayList<>( set ) ;
        // apply locales
        config.setLocales(new LocaleList( list.toArray(new Locale[ 0 ])));
    }
}
