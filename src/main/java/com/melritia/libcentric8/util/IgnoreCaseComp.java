/*
 * Orders strings with the default-locale Collator at PRIMARY strength, so case and accent
 * differences are ignored: "Apple" and "apple" compare equal.
 */
package com.melritia.libcentric8.util;

import java.text.Collator;
import java.util.Comparator;

public class IgnoreCaseComp implements Comparator<String> {

    Collator col;

    public IgnoreCaseComp() {
        col = Collator.getInstance();
        col.setStrength(Collator.PRIMARY);
    }

    @Override
    public int compare(String stringOne, String stringTwo) {
        return col.compare(stringOne, stringTwo);
    }
}
