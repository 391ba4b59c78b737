/*
 * Orders images by key using an alphanumeric comparison for the device's default locale; a null
 * image sorts as an empty key.
 */
package com.melritia.libcentric8.model;

import com.melritia.libcentric8.util.AlphanumericComparator;

import java.util.Comparator;
import java.util.Locale;

public class C8ImagesComparator implements Comparator<C8Images> {
    final AlphanumericComparator alphaNumericComparator;

    public C8ImagesComparator(){
        alphaNumericComparator = new AlphanumericComparator(Locale.getDefault());
    }

    @Override
    public int compare(C8Images go1, C8Images go2) {
        // a missing image sorts as an empty key
        String s1 = go1 != null ? go1.getKey() : "";
        String s2 = go2 != null ? go2.getKey() : "";

        // A non-null image with a null key still passes null to the comparator.
        return alphaNumericComparator.compare(s1, s2);
    }
}
