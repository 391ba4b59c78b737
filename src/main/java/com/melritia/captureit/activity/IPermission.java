/*
 * Holds a permission flag as a nullable Boolean that can be read and replaced.
 */
package com.melritia.captureit.activity;

public interface IPermission {
	public Boolean getPermission();

	public void setPermission(Boolean permission);
}
