package com.melritia.libuic8.fragment;

import com.melritia.libcentric8.model.IC8NodeImage;

/**
 * Callback to perform a selection of a single Node Filter
 */
public interface IFilterAction {
    /**
     * Receives the single node chosen as the filter.
     */
    void onFilterSelected(IC8NodeImage season);
}
