/*
 * Placeholder tab content that inflates the empty layout and sets TAG_REQUEST to its class name,
 * as the other fragments do.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melritia.libuic8.R;

public class FragmentEmpty extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
super.onCreateView(inflater, container, savedInstanceState);
        TAG_REQUEST = getClass().getName();
        return inflater.inflate(R.layout.empty, null);
    }
}
