/*
 * Serializable text input callback that also reports a cancel.
 */
package com.melritia.libuic8.util;

import java.io.Serializable;

public interface  ITextListener extends Serializable {
        void onTextChanged(String text);

    /**
     * user canceled input
     */
    void onCancel();

}
