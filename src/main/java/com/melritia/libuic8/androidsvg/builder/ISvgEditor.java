/*
 * Declares what the editor exposes: the index of each currently selected drawing option, lookups
 * that turn attribute values into those indexes, the active tools, and calls to refresh the SVG
 * view or show a message.
 */
package com.melritia.libuic8.androidsvg.builder;

import com.melritia.libuic8.androidsvg.StickerItem;

public interface ISvgEditor
{
    int getCurrColorLineIndex();
    String getCentricColor(final int index);
    int getCurrColorTextIndex();
    int getCurrColorFillIndex();
    int getCurrMarkerIndex();
    int getCurrDashArrayIndex();
    int getCurrLineWidthIndex();
    int getCurrTextSizeIndex();
    int getCurrTextAlignIndex();
    int getCurrTextAppearanceIndex();
    StickerItem.TOOL getCurrentTool();
    /**
     * These lookups return a boxed Integer, so an implementation can return null for a value with
     * no index; getTextAppearanceIndex returns a plain int.
     */
    Integer getColorIndex(final String currentValue);
    /**
     * Start and end markers are passed together and map to one index.
     */
    Integer getMarkerIndex(final String start, final String end);
    Integer getDashIndex(final String currentValue);
    Integer getLineWidthIndex(final int currentValue);
    Integer getTextSizeIndex(final int currentValue);
    Integer getTextAlignIndex(final String currentValue);
    int getTextAppearanceIndex(final String family, final String style, final String weight);

    void updateSvgView();
    void showMessage(final String msg);

    boolean[] getAppearanceCheckedIndexes();

    StickerItem.IMAGE_TOOL getCurrentImageTool();
}
