/*
 * Holds a screen to open together with its arguments. Which fields are set depends on the
 * constructor used: a Fragment class, or a FragmentActivity class with an Integer code.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class KlassBundle implements  IKlassBundle{

    Bundle bundle;
    Class<? extends Fragment> klass;
    Class<? extends FragmentActivity> klassActivity;
    Integer code;

    /**
     * Fragment form; klassActivity and code stay null.
     */
    public KlassBundle(Bundle bundle, Class<? extends Fragment> klass) {
        this.klass = klass;
        this.bundle = bundle;
    }

    /**
     * Activity form; klass stays null, so getKlass returns null for these bundles.
     */
    public KlassBundle(Bundle bundle, Class<? extends FragmentActivity> klassActivity, Integer code) {
        this.klassActivity = klassActivity;
        this.bundle = bundle;
        this.code = code;
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public Class<? extends Fragment> getKlass() {
        return klass;
    }

    public Class<? extends FragmentActivity> getKlassActivity() {
        return klassActivity;
    }

    public Integer getCode() {
        return code;
    }
}
