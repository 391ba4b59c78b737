/*
 * Receives a list of selected IC8NodeImage nodes in one callback.
 */
package com.melritia.libuic8.activity;

import com.melritia.libcentric8.model.IC8NodeImage;

import java.util.ArrayList;

public interface ISelectedNodes
{
    void onSelectedNodes(final ArrayList<IC8NodeImage> arrayList_onSelectedNodes);
}
