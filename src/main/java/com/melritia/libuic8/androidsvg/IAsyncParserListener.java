package com.melritia.libuic8.androidsvg;

/**
 * Counts the asynchronous work the parser starts, such as loading the bitmaps of image elements.
 * onInc or addEvents is called when work starts, onDec when one piece ends; the implementer acts
 * when the count is back to zero.
 */
public interface IAsyncParserListener {
    int getAsyncCounter();

    void onInc();

    void addEvents(int events);

    void onDec();
}
