/*
 * Supplies one fragment per entry of Constants.TAB_TYPE, taking each from FragmentFactory, and
 * titles each tab in upper case with the localized plural of its type name, or with the localized
 * empty-module label for "ImageBrowserUploads" when the type name is empty.
 */
package com.melritia.captureit.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melritia.captureit.fragment.FragmentFactory;
import com.melritia.captureit.util.Constants;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.LocalizedData;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentFactory.getInstance().getTabFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final String sTypeName = Constants.TAB_TYPE[position];
        String s;
        if(!sTypeName.equals("")) {
            s =  C8WebService.getInstance().getLocalizedPlural(sTypeName);
        } else {
            s = LocalizedData.getInstance().getEmptyModuleValue("ImageBrowserUploads");
        }

        // A missing localized string yields an empty title.
        return s != null ? s.toUpperCase() : "";
    }

    @Override
    public int getCount() {
        return Constants.TAB_TYPE.length;
    }
}
