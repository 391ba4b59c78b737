/*
 * Pairs a Bundle with a FragmentBaseOp subclass through KlassBundle and returns that class typed
 * as a FragmentBaseOp subclass.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;

public class FragmentBaseOpKlassBundle extends KlassBundle {

    public FragmentBaseOpKlassBundle(Bundle b, Class<? extends FragmentBaseOp> klass) {
        super(b, klass);
    }

    public Class<? extends FragmentBaseOp> getFragmentBase() {
        return  (Class<? extends FragmentBaseOp>) klass;
    }
}
