/*
 * KlassBundle that accepts only TabFragment subclasses and returns the stored class with that type
 * through an unchecked cast.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;

public class FragmentTabFragmentKlassBundle extends  KlassBundle {
    @SuppressWarnings("unchecked")
    public FragmentTabFragmentKlassBundle(Bundle bundle, Class<? extends TabFragment> klass) {
        super(bundle, klass);
    }

    @SuppressWarnings("unchecked")
    public Class<? extends TabFragment> getFragmentBase() {
        return (Class<? extends TabFragment>) klass;
    }
}
