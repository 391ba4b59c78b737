/*
 * Sign-in outcome callbacks, Serializable so newInstance can store them in arguments.
 */
package com.melritia.libuic8.signin;

import java.io.Serializable;

public interface ISsoListener extends Serializable {
    public void onSsoFinished();

    public void onSsoCancelled();
}
