/*
 * Eagerly built singleton that turns a tab index from 0 to 4 into a fresh fragment for that tab,
 * each created through its own static factory.
 */
package com.melritia.captureit.fragment;

public class FragmentFactory {
    private static final String TAG = "FragmentFactory";
    private static final FragmentFactory instance = new FragmentFactory();

    private FragmentFactory() {
    }

    public static final FragmentFactory getInstance() {
        return instance;
    }

    public TabFragment getTabFragment(int section) {
        switch (section) {
            case 0:
                return FragmentStyles.newInstance();
            case 1:
                return FragmentSecurityGroups.newInstance();
           case 2:
                return FragmentFavorites.newInstance();
           case 3:
                return FragmentSearch.newInstance();
           case 4:
               return FragmentImageItemUploadsOnly.newInstance(false);
            default:
                // Any index outside 0 to 4 throws instead of returning null, so callers must keep
                // tab counts in step with these cases.
                throw new IllegalArgumentException("Tab " + section + " is invalid");
        }
    }
}
