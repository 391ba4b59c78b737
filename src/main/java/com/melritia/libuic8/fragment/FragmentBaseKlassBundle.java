/*
 * Pairs a Bundle with a FragmentBase subclass through KlassBundle and returns that class typed as
 * a FragmentBase subclass.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;

public class FragmentBaseKlassBundle extends KlassBundle {
    public FragmentBaseKlassBundle(Bundle b, Class<? extends FragmentBase> klass) {
        super(b, klass);

    }
    
    public Class<? extends FragmentBase> getFragmentBase() {
        return  (Class<? extends FragmentBase>) klass;
    }
}
