/*
 * One callback that turns the loading indicator on or off.
 */
package com.melritia.captureit.fragment;

public interface IFeedback {
    void setProgressStatus(boolean isLoading);
}
