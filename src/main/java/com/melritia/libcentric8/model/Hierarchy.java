/*
 * An insertion-ordered set of IC8NodeImage entries; each constructor only forwards to the matching
 * LinkedHashSet constructor, so duplicates are dropped and order is kept.
 */
package com.melritia.libcentric8.model;

import java.util.Collection;
import java.util.LinkedHashSet;

public class Hierarchy extends LinkedHashSet<IC8NodeImage> {
    public Hierarchy() {
        super();
    }

    public Hierarchy(int i) {
        super(i);
    }

    public Hierarchy(int i, float v) {
        super(i, v);
    }

    public Hierarchy(Collection<? extends IC8NodeImage> collection) {
        super(collection);
    }
}
