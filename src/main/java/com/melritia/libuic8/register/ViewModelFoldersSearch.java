/*
 * Marker subtype of ViewModelHttpResponse for folder search responses.
 */
package com.melritia.libuic8.register;

public class ViewModelFoldersSearch extends ViewModelHttpResponse {
}
