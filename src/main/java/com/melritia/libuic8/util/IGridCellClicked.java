/*
 * Serializable callback for a clicked grid cell, given by row, column and bounds.
 */
package com.melritia.libuic8.util;

import android.graphics.Rect;

import java.io.Serializable;

public interface IGridCellClicked extends Serializable {
    public void onCellClicked(int row, int col, Rect rect);
}
