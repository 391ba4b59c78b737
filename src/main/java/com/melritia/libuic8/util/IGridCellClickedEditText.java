/*
 * Callbacks from an editable grid: control key codes, cell text edits and edit completion.
 */
package com.melritia.libuic8.util;

public interface IGridCellClickedEditText   {
    public void onControlKey(int keyCode);
    public void onEdit(int row, int col, String text);
    public void onEditFinished(int row, int col, String text);
}
