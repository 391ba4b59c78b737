/*
 * Callback that receives either a resolved next URL or an error message.
 */
package com.melritia.libcentric8.util;

public interface INextURL {
    void onNextUrl(final String url);
    void onNextUrlFailed(final String errorString);
}
