package com.melritia.libuic8.fragment;

import com.melritia.libcentric8.model.IC8Node;

/**
 * Callback used to report a modified Node together with an action code.
 */
public interface INodeUpdated  {
    /**
     *
     * @param iC8Node to update.
     * @param code action code.
     */
    void onNodeUpdated(IC8Node iC8Node, int code);
}
