/*
 * Callbacks to refresh a view, run an action code, or handle a selected node.
 */
package com.melritia.libuic8.fragment;

import com.melritia.libcentric8.model.IC8Node;

public interface IC8NodeListener {
    void updateView();
    void onMainAction(int action);
    void onNodeSelected(IC8Node node);
}
