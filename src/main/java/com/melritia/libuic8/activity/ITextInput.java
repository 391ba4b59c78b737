/*
 * Callbacks for text entry: set text, signal input start, and finish with a flag.
 */
package com.melritia.libuic8.activity;

public interface ITextInput
{
    void setInputText(CharSequence text);
    void onInputStarted();
    void onInputFinished(boolean enabled);
}
