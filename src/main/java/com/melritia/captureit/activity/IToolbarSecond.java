/*
 * Lets a host offer a second toolbar; ImageSelectActivity returns null for it.
 */
package com.melritia.captureit.activity;

import androidx.appcompat.widget.Toolbar;

public interface IToolbarSecond {
	Toolbar getToolbarSecond();

}
