/*
 * Adds no members; it uses the inherited repository and both response getters.
 */
package com.melritia.libuic8.register;

public class ViewModelImageItemSearch extends ViewModelHttpResponse {
}
