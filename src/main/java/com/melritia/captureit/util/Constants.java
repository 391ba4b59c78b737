/*
 * Holds app-wide constants: preference keys and their defaults, intent and bundle keys, request
 * codes, tab and drawer indexes, and the drawer labels. ActivityUtils reads and writes the
 * preference keys and defaults, and the tab indexes double as positions in TAB_TYPE.
 * DRAWER_STRINGS is filled from application resources when the class is first loaded, so App must
 * already be set up by then. updateDrawerStrings rewrites the array's entries in place.
 */
package com.melritia.captureit.util;

import androidx.annotation.IntDef;

import com.melritia.captureit.R;
import com.melritia.libuic8.App;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Constants
{
    // Suppress default constructor for noninstantiability
    private Constants()
    {
    }


    public static final String RETURNED_NODES = "com.melritia.samplereview.returned_nodes";
	public static final int CODE_DETAIL_ACTIVITY = 1000;
	
	/**
	 * Drawer indexes are also positions in DRAWER_STRINGS; that array has two entries, for
	 * DRAWER_SETTINGS and DRAWER_LOGOUT.
	 */
	public static final int DRAWER_SETTINGS = 0;
	public static final int DRAWER_LOGOUT = 1;
    public static final int DRAWER_LOCALIZATION = 2;
    /**
     * Built from string resources at class load, so it holds the strings current at that moment
     * until updateDrawerStrings runs.
     */
    public static final String[] DRAWER_STRINGS = new String[]{ App.getApplication().getString(R.string.drawer_settings), App.getApplication().getString(R.string.drawer_logout)};


    /**
     * Tab indexes match positions in TAB_TYPE, and TAB_STYLES is the default that getLastActiveTab
     * returns.
     */
    public static final int TAB_STYLES = 0;
    public static final int TAB_MATERIALS = 1;
    public static final int TAB_FAVORITES = 2;
    public static final int TAB_SEARCH = 3;
    public static final int TAB_MY_UPLOAD = 4;

    /**
     * For example, TAB_TYPE[TAB_MATERIALS] is "Material", while TAB_MY_UPLOAD maps to an empty
     * string.
     */
    public static final String[] TAB_TYPE = { "Style", "Material", "Favorite", "_CS_Site", ""};

    private static String[] titles;

    public static final String SHARED_CAPTURE_IT_REUSE_LOGIN = "com.melritia.preferences.capture.reuse.login";
    public static final String SHARED_LAST_TAB = "com.melritia.preferences.captureit.tab";
    public static final String SHARED_STYLE_SELECTED_NODE = "com.melritia.preferences.captureit.style.node";
    public static final String SHARED_STYLE_ACTIVE_ONLY = "com.melritia.preferences.captureit.style.activeonly";
    public static final String SHARED_MATERIAL_ACTIVE_ONLY = "com.melritia.preferences.captureit.material.activeonly";
    public static final String SHARED_SEARCH_ACTIVE_ONLY = "com.melritia.preferences.captureit.search.activeonly";
    public static final String SHARED_FAVORITES_ACTIVE_ONLY = "com.melritia.preferences.captureit.favorites.activeonly";

    public static final String SHARED_LIST_QUERY_SIZE = "com.melritia.preferences.captureit.pref_app_list_query_size";
    /**
     * Stored as a string in preferences; ActivityUtils parses it and takes a quarter of it, 25, as
     * the threshold.
     */
    public static final int DEFAULT_LIST_QUERY_SIZE = 100;

    public static final String SHARED_MAX_LIST_SIZE = "com.melritia.preferences.captureit.pref_app_max_list_size";
    /**
     * The default maximum list size, read back as the string "200" when nothing is saved.
     */
    public static final int DEFAULT_MAX_LIST_SIZE = 200;

    public static final String BUNDLE_KEY_TITLE_ID = "com.melritia.captureit.bundle.title_id";
    public static final String BUNDLE_KEY_TITLE = "com.melritia.captureit.bundle.title";
    public static final String BUNDLE_KEY_IS_ADDING = "com.melritia.captureit.bundle.isadding";
    public static final String BUNDLE_KEY_FRAGMENT = "com.melritia.captureit.bundle.fragment";
    public static final String BUNDLE_KEY_POSITION = "com.melritia.captureit.bundle.position";
    /**
     * Two distinct request codes, so results from the photo path and the gallery path can be told
     * apart.
     */
    public static final int RESULT_CODE_PHOTO = 100;
    public static final int RESULT_CODE_GALLERY = 101;
    public static final String INTENT_KEY_HIDE_COLOR = "com.melritia.captureit.bundle.hidecolor";
    public static final String INTENT_KEY_NODE_IMAGE = "com.melritia.captureit.intent.nodeimage";
    public static final String INTENT_KEY_NODE_IMAGE_ITEMKEY = "com.melritia.captureit.intent.nodeimage.itemkey";
    public static final int SESSION_TIMEOUT = 600000;   //10 Minutes, milliseconds

    // @IntDef tells Android Studio which constants are valid for the given type.
    // The @Retention(RetentionPolicy.SOURCE) enables valid constants to be checked during compile time
    @IntDef({
            DRAWER_SETTINGS, DRAWER_LOGOUT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DRAWER_CMD {}

    public static final void updateDrawerStrings() {
        // Overwrites the existing entries rather than replacing the array, so code that already
        // holds the array sees the new strings.
        DRAWER_STRINGS[DRAWER_SETTINGS] = App.getApplication().getString(R.string.drawer_settings);
        DRAWER_STRINGS[DRAWER_LOGOUT] = App.getApplication().getString(R.string.drawer_logout);
    }

	
}
