/*
 * Orders nodes by name using case-sensitive String.compareTo; null nodes sort first, and two nulls
 * compare equal.
 */
package com.melritia.libcentric8.util;

import com.melritia.libcentric8.model.IC8Node;

import java.util.Comparator;

/**
 * Comparator ordering C8 nodes by name.
 *
 */

public class NodeNameComparator implements Comparator<IC8Node> {
    @Override
    public int compare(IC8Node lhs, IC8Node rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }
        return lhs.getName().compareTo(rhs.getName());
    }
}
