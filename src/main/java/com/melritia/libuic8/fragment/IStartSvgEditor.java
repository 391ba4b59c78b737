/*
 * Single callback that asks the implementer to open the SVG editor.
 */
package com.melritia.libuic8.fragment;

public interface IStartSvgEditor {
    void openSvgEditor();
}
