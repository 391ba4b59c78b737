package com.melritia.captureit.util;

/**
 * Receives app state changes; progress is true while work is running.
 */
public interface IAppListener {
    /**
     * @param progress : true - progress
     */
    public void onAppStateChanged(boolean progress, boolean enabled);
}
