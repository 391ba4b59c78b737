/*
 * Marker type for request user data; extends Serializable and declares nothing.
 */
package com.melritia.libcentric8.server;

import java.io.Serializable;

public interface IRequestInfo extends Serializable{
}
