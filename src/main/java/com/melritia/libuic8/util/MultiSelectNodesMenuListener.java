/*
 * Callback that receives the set of selected node URLs on every change.
 */
package com.melritia.libuic8.util;

import java.util.HashSet;

public interface MultiSelectNodesMenuListener
{
    public void onMenuNodeSelected(HashSet<String> nodesSelected);
}
