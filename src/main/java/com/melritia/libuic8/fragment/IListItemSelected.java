/*
 * Callback reporting whether a list item was selected or deselected, with its boxed id.
 */
package com.melritia.libuic8.fragment;

public interface IListItemSelected {
    void onListItemSelected(boolean select, Integer id);
}
