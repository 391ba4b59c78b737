/*
 * Request info carrying one string, which toString returns unchanged, including null.
 */
package com.melritia.libcentric8.util;

import com.melritia.libcentric8.server.IRequestInfo;

public class RequestInfoString implements IRequestInfo {

    public String infoString;

    @Override
    public String toString() {
        return infoString;
    }
}
