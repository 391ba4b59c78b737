/*
 * Maps a tab index to a new fragment for that tab: 0 structured styles, 1 styles, 2 favorites, 3
 * search. It is a stateless singleton.
 */
package com.melritia.libuic8.fragment;

/**
 * Fragment factory creates the fragment of each tab
 */
public class FragmentFactory {
    private static final String TAG = "FragmentFactory";
    private static final FragmentFactory  instance = new FragmentFactory();
    private FragmentFactory() {
    }

    public final static FragmentFactory getInstance() {
        return instance;
    }

    /**
     * Each call builds a new fragment; a position outside 0 to 3 throws IllegalArgumentException.
     */
    public TabFragment getTabFragment(int pos) {
        TabFragment retFrag     = null;
        switch (pos) {
            case 0:
                retFrag = FragmentStylesStructured.newInstance();
                break;

            case 1:
                retFrag = FragmentStyles.newInstance();
                break;

            case 2:
                retFrag = FragmentFavorites.newInstance();
                break;

            case 3:
                // The search tab is created with a null argument.
                retFrag = FragmentSearch.newInstance(null);
                break;

            default:
                throw new IllegalArgumentException("Tab " + pos + " is invalid");
        }
        return retFrag;
    }



}
