package com.melritia.captureit.util;

/**
 * Used in DlgChooseItem
 *
 */
public interface ISelectedItem {
	/**
	 * Called once with the tapped string, before the dialog dismisses.
	 */
	public void onItemSelected(String value);

}
