package com.melritia.libcentric8.model;

import java.util.Comparator;

/**
 * Newer publish time sorts first. A null node counts as time 0, and equal times return 0.
 */
public class C8NodeImageTimeComparator implements Comparator<IC8NodeImage> {

    @Override
    public int compare(IC8NodeImage nl, IC8NodeImage nr) {

        long ln = nl != null ? nl.getPublishTime() : 0;
        long rn = nr != null ? nr.getPublishTime() : 0;
        return ln > rn ? -1 : (ln < rn ? 1 : 0);
    }

}
