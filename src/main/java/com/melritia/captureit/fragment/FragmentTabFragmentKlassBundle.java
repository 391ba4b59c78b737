/*
 * Narrows KlassBundle to TabFragment subclasses; getFragmentBase returns the stored fragment class
 * cast back to that type.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;

public class FragmentTabFragmentKlassBundle extends KlassBundle {

    public FragmentTabFragmentKlassBundle(Bundle bundle, Class<? extends TabFragment> fragmentBase) {
        super(bundle, fragmentBase);
    }

    public Class<? extends TabFragment> getFragmentBase()    {
        return (Class<? extends TabFragment>)klass;
    }
}
