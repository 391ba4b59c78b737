/*
 * Mutable result of an HTTP request: status code, parsed JSON array or object, raw body text,
 * error text and the caller's user data, each null until set. Because it also implements
 * IRequestInfo, a response can itself be attached as user data. isSuccessed combines these fields
 * into one success verdict.
 */
package com.melritia.libcentric8.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class C8Response implements IRequestInfo {

	private Integer status = null;
	private JSONArray jsonArray = null;
	private JSONObject jsonObject = null;
	private String dataString = null;
	private String errorString;
	
	IRequestInfo userData = null;

	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public JSONArray getJsonArray() {
		return jsonArray;
	}
	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	public IRequestInfo getUserData() {
		return userData;
	}
	public void setUserData(IRequestInfo userData) {
		this.userData = userData;
	}
	public String getDataString() {
		return dataString;
	}
	public void setDataString(String dataString) {
		this.dataString = dataString;
	}
	/**
	 * Returns an empty string instead of null, so callers can concatenate or display it without a
	 * null check.
	 */
	public String getErrorString() {
		if (errorString == null) {
			return "";
		}
		return errorString;
	}
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
		
	/**
	 * A failure marker in the raw body text overrides everything. Otherwise the status must be
	 * 200; then a JSON array counts as success, no JSON counts as failure, and a JSON object
	 * succeeds only when its Status equals Successful ignoring case. For example, status 200 with
	 * {"Status":"successful"} gives true, and status 500 gives false. Any exception thrown while
	 * checking also yields false.
	 */
	public boolean isSuccessed() {
		try {
		if (dataString != null && dataString.indexOf("RequestResponse><Status>Failed") >= 0) {
			return false;
		}
		if (status != null && status.intValue() == 200) {
			if (jsonArray != null) {
				return true;
			} else if (jsonObject == null) {
				return false;
			} else if (jsonObject.get("Status") == null) {
				return true;
			} else if (jsonObject.get("Status") != null) {
				if (jsonObject.get("Status").toString().equalsIgnoreCase("Successful")) {
					return true;
				}
				return false;
			}
		}
		} catch (Throwable e) {
			return false;
		}
		return false;
	}

}
