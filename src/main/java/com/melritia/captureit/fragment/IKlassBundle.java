/*
 * Describes a screen to open: a fragment class or an activity class, its argument Bundle, and an
 * Integer code.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public interface IKlassBundle {

    public Class<? extends Fragment> getKlass();
    public Class<? extends FragmentActivity> getKlassActivity();
    public Bundle getBundle();
    public Integer getCode();

}
