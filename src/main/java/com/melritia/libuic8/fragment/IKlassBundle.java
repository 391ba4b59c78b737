/*
 * Exposes an argument Bundle, a boxed Integer code, and a fragment class and an activity class.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public interface IKlassBundle {
    Bundle getBundle();
    Integer getCode();
    Class<? extends Fragment> getKlass();
    Class<? extends FragmentActivity> getKlassActivity();
}
