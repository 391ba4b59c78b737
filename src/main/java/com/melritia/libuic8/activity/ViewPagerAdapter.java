/*
 * Feeds a tabbed pager with one page for each entry in Constants.TAB_TYPE. FragmentFactory builds
 * each page by position, and each title is the server's localized plural of that tab type in upper
 * case.
 */
package com.melritia.libuic8.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.fragment.FragmentFactory;
import com.melritia.libuic8.util.Constants;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    @SuppressWarnings("deprecation")
    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentFactory.getInstance().getTabFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String type = Constants.TAB_TYPE[position];
        String label = C8WebService.getInstance().getLocalizedPlural(type);

        // With no localized plural, the tab gets a null title.
        if(null == label)
            return null;

        return label.toUpperCase();
    }

    @Override
    public int getCount() {
        return Constants.TAB_TYPE.length;
    }
}
