/*
 * Reports a selection in a two-level hierarchy as group and child indexes.
 */
package com.melritia.libuic8.activity;

public interface IHierarchySelected
{
    void onHierarchySelected(final int indexGroup, final int indexChild);
}
