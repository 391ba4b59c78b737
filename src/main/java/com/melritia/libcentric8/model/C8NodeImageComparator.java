/*
 * Orders image nodes by name using an alphanumeric comparison; a null node compares as an empty
 * name.
 */
package com.melritia.libcentric8.model;

import com.melritia.libcentric8.util.AlphanumericComparator;

import java.util.Comparator;
import java.util.Locale;

public class C8NodeImageComparator implements Comparator<IC8NodeImage> {
    /**
     * The default locale is read once, when the comparator is created.
     */
    AlphanumericComparator ac = new AlphanumericComparator(Locale.getDefault());

    @Override
    public int compare(IC8NodeImage nl, IC8NodeImage nr) {
        String ln = nl != null ? nl.getName() : "";
        String rn = nr != null ? nr.getName() : "";
        return ac.compare(ln, rn);
    }
}
