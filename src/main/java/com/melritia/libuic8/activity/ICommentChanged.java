/*
 * Callbacks announcing that a comment was added, changed, or that editing stopped.
 */
package com.melritia.libuic8.activity;

public interface ICommentChanged
{
    void commentAdded();
    void commentChanged();

    void commentStopped();
}
