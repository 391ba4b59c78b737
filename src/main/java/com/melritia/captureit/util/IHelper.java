/*
 * Host callbacks for showing progress and starting activities for results.
 */
package com.melritia.captureit.util;

import android.content.Intent;

public interface IHelper {
    public void setProgressStatus(boolean visible);
    public void startActivityForResult(Intent intent, int requestCode);
}
