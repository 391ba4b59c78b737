/*
 * Requests an image upload from a URI string, passing the delexisting flag along.
 */
package com.melritia.captureit.activity;

public interface IUploadStyleImage {

	/**
	 * Upload image.
	 */
	public void upload(String imgUri, boolean delexisting);

}
