/*
 * Lazily creates one shared checker whose username, password and URL checks all come down to the
 * same non-empty test.
 */
package com.melritia.libuic8.util;

import android.text.TextUtils;

public class C8InputVeifier {
    private static C8InputVeifier instance = null;

    public static C8InputVeifier getInstance() {
        if (instance == null) {
            instance = new C8InputVeifier();
        }
        return instance;
    }

    public boolean checkUserName(CharSequence value) {
        return isNonEmpty(value);
    }

    public boolean checkPasword(CharSequence value) {
        return isNonEmpty(value);
    }

    public boolean checkUrl(CharSequence value) {
        return isNonEmpty(value);
    }

    /**
     * TextUtils.isEmpty counts null and zero length as empty, so null and "" give false while " "
     * gives true.
     */
    public boolean isNonEmpty(CharSequence value) {
        return !TextUtils.isEmpty(value);
    }
}
