/*
 * Gives access to a tabbed screen's fragments by index, its toolbar, menu and sliding tab strip,
 * and sets a fragment.
 */
package com.melritia.libuic8.activity;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.melritia.libuic8.fragment.TabFragment;

public interface IFragmentTab
{
    TabFragment getFragment(final int index_getFragment);
    Toolbar getToolbar();
    Menu getMenu();
    SlidingTabLayout getSlidingTab();
    void setFragment(final TabFragment ci_setFragment);
}
