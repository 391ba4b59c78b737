/*
 * Callback for app foreground/background changes, with a configuration-change flag.
 */
package com.melritia.libuic8.util;

public interface IAppListener {
    public void onAppStateChanged(boolean isForeground, boolean configChanged);
}
