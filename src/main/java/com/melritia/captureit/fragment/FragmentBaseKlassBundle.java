/*
 * Pairs a Bundle with a FragmentBase subclass and hands the stored class back narrowed to that
 * type.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;

public class FragmentBaseKlassBundle extends KlassBundle {

    public FragmentBaseKlassBundle(Bundle bundle, Class<? extends FragmentBase> fragmentClazz) {
        super(bundle, fragmentClazz);
    }

    public Class<? extends FragmentBase> getFragmentBase() {
        return (Class<? extends FragmentBase>) klass;
    }
}
