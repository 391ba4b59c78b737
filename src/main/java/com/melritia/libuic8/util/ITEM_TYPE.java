/*
 * Enumerates item kinds: documents, reviews, notes, revisions, samples and snapshot image pages.
 */
package com.melritia.libuic8.util;

public  enum ITEM_TYPE {DOCUMENT, REVIEW, NOTE, DOC_REVISION, SAMPLE,SVG_SNAPSHOT_IMAGE_PAGE;
}
