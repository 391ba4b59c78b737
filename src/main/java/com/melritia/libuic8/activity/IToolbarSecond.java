/*
 * Declares how a screen exposes its second toolbar, separate from its main action bar.
 */
package com.melritia.libuic8.activity;

import androidx.appcompat.widget.Toolbar;

public interface IToolbarSecond {
    Toolbar getToolbarSecond();
}
