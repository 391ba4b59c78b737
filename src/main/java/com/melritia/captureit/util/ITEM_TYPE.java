/*
 * Six item kinds as fixed enum constants.
 */
package com.melritia.captureit.util;

public enum ITEM_TYPE {
	DOCUMENT, REVIEW, NOTE, DOC_REVISION, SAMPLE, SVG_SNAPSHOT_IMAGE_PAGE
}
