/*
 * Base callback for HTTP requests that supplies user-data storage, failure logging and toast error
 * display, leaving requestDidFinishWithResponse to subclasses. An optional IOperationResult can be
 * attached through the constructor or the setter and read back by subclasses. The no-argument
 * constructor leaves it null.
 */
package com.melritia.libcentric8.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melritia.libcentric8.util.IOperationResult;

public abstract class DefaultHttpResponseListener implements
    ICustomCallbackSelectors {

  private static final String TAG = "HttpResponse";
  IRequestInfo               userData;
  IOperationResult           opListener;

  public DefaultHttpResponseListener(IOperationResult opListener) {
    this.opListener = opListener;
  }

  public DefaultHttpResponseListener() {
    this.opListener = null;
  }

  @Override
  public IRequestInfo getUserData() {
    return userData;
  }

  @Override
  public void setUserData(IRequestInfo userData) {
    this.userData = userData;
  }

  @Override
  public void requestDidFailWithError(C8Response response) {
    logError(response);
  }

  /**
   * Callable without an instance; a null response logs "Unknown reason" in place of the error text
   * and status code.
   */
  public static void logError(C8Response response) {
    Log.e(
        TAG,
        "!!!!!!! Error HTTP Request failed:"
            + ((response != null) ? (response.getErrorString() + " Status code:" + response
                .getStatus())
                : "Unknown reason"));
  }

  @Override
  public void showError(Context c, String s) {
    showErrorAsToast(c, s);
  }

  /**
   * Null or empty text shows nothing, and any Throwable from building or showing the toast is
   * logged rather than propagated.
   */
  public static void showErrorAsToast(Context c, String failInfo) {
    try {
      if (!TextUtils.isEmpty(failInfo)) {
        Toast.makeText(c, failInfo, Toast.LENGTH_LONG).show();
      }
    } catch (Throwable e) {
      Log.e(TAG, "!!!!!!!!!Error showErrorAsToast", e);
    }
  }

  public IOperationResult getOpListener() {
    return opListener;
  }

  public void setIOperationResult(IOperationResult opListener) {
    this.opListener = opListener;
  }
}
