/*
 * Callback taking the chosen node images; ImageSelectActivity returns them to its caller.
 */
package com.melritia.captureit.activity;

import com.melritia.libcentric8.model.IC8NodeImage;

import java.util.ArrayList;

public interface ISelectedNodes {
	public void onSelectedNodes(final ArrayList<IC8NodeImage> listNodes);
}
