package com.melritia.captureit.util;

import com.melritia.libcentric8.server.IRequestInfo;

/**
 * Class to pass context objects to callbacks
 */
public class UIParams implements IRequestInfo {
	/**
	 * Plain range bounds, stored as given with no check that from <= to.
	 */
	public int from;
	public int to;

	public UIParams(int from, int to){
		this.from = from;
		this.to = to;
	}
}
