/*
 * Callback handed the latest NetworkInfo whenever a connectivity broadcast arrives.
 */
package com.melritia.libcentric8.connectivity;

import android.net.NetworkInfo;

/**
 * Connection status listener interface
 */
public interface IConnectStatusListener {

	public void connectStatusChanged(NetworkInfo netInfo);
}
