/*
 * Serializable key-press callback; FragmentDialogKeyboard passes it through a Bundle and sends
 * null when it closes.
 */
package com.melritia.libuic8.util;

import java.io.Serializable;

public interface IKeyButtonClicked extends Serializable {
    public void onKeyClicked(KeyButton btn);
}
