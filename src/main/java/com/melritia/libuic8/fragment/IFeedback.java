package com.melritia.libuic8.fragment;

/**
 * Callback for feedback when some async operation is acting.
 * <p/>
 */
public interface IFeedback {
    /**
     * Called with true when an operation starts and false when it ends.
     */
    void setProgressStatus(boolean started);
}
