/*
 * Gives fragments of a tabbed screen the host's menu, toolbar, sliding tab layout and tab
 * fragments.
 */
package com.melritia.captureit.activity;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.melritia.captureit.fragment.TabFragment;

public interface IFragmentTab {

	Menu getMenu();
	TabFragment getFragment(int position);
	void setFragment(TabFragment fragment);
	Toolbar getToolbar();
	SlidingTabLayout getSlidingTab();
}
