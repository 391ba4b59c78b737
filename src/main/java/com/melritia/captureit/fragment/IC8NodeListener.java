/*
 * Callbacks for selecting a node, running a main action by id, and asking for a view update.
 */
package com.melritia.captureit.fragment;

import com.melritia.libcentric8.model.IC8Node;

public interface IC8NodeListener {
    void onNodeSelected(IC8Node node);
    void onMainAction(int id);
    void updateView();

}
