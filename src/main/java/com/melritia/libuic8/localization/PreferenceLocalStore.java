package com.melritia.libuic8.localization;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Keeps the chosen locale in its own shared preferences. Until a locale is persisted the default
 * given at construction is returned.
 */
public class PreferenceLocalStore {
    private static final String PREFS_NAME = "com.melritia.libuic8.localization";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_VARIANT = "variant";

    private final SharedPreferences prefs;
    private final Locale defaultLocale;

    public PreferenceLocalStore(Context context, Locale defaultLocale) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.defaultLocale = defaultLocale;
    }

    /**
     * Language, country and variant are stored apart and rebuilt with the same Locale constructor.
     */
    public Locale getLocale() {
        String language = prefs.getString(KEY_LANGUAGE, null);
        if (language == null) {
            return defaultLocale;
        }
        return new Locale(language, prefs.getString(KEY_COUNTRY, ""), prefs.getString(KEY_VARIANT, ""));
    }

    public void persistLocale(Locale locale) {
        prefs.edit()
                .putString(KEY_LANGUAGE, locale.getLanguage())
                .putString(KEY_COUNTRY, locale.getCountry())
                .putString(KEY_VARIANT, locale.getVariant())
                .apply();
    }
}
