/*
 * Callback reporting a selected item by its string value.
 */
package com.melritia.libuic8.util;

public interface ISelectedItem {
    public void onItemSelected(String item);
}
