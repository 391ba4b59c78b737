/*
 * Host services: starting an activity for a result, two filter flags and a progress indicator
 * toggle.
 */
package com.melritia.libuic8.util;

import android.content.Intent;

public interface IHelper {
    void startActivityForResult(final Intent intent, int intentId);

    boolean isActiveOnly();

    boolean isFavOnly();

    void setProgressStatus(boolean show);
}
