/*
 * Carries a public from/to integer pair as request info, set by the constructor.
 */
package com.melritia.libuic8.util;

import com.melritia.libcentric8.server.IRequestInfo;

public class UIParams implements IRequestInfo {

    public UIParams(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int from;
    public int to;
}
