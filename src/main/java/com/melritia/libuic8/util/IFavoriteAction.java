/*
 * Callback reporting a node at a list position and whether it is removed.
 */
package com.melritia.libuic8.util;

import com.melritia.libcentric8.model.IC8Node;

public interface IFavoriteAction {
    void onNodeChanged(int position, boolean remove, IC8Node node);
}
