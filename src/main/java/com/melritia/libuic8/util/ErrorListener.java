/*
 * A default error handler that passes the message to the application's showError.
 */
package com.melritia.libuic8.util;

import com.melritia.libuic8.App;

public interface ErrorListener {
  default void onError(String errorMessage) {
    App.getApplication().showError(errorMessage);
  }
}
