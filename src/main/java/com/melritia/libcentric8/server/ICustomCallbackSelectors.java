/*
 * Callback contract for HTTP requests: carries per-request user data and receives failure, success
 * and error-display calls.
 */
package com.melritia.libcentric8.server;

import android.content.Context;

public interface ICustomCallbackSelectors {
	public IRequestInfo getUserData();
	public void setUserData(IRequestInfo userData);

	public void showError(Context c, String error);
	public void requestDidFailWithError(C8Response response);
	public void requestDidFinishWithResponse(C8Response response);
}
