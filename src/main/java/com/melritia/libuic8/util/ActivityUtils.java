/*
 * Collects the static helpers the UI layer shares: preference reads and writes through
 * PersistenceManager, date and number formatting, temp files and image rotation, node-tree
 * building and lookups, role checks, server requests for SVG nodes and uploads, and OAuth token
 * refresh and sign-out through AppAuth. Several methods depend on static caches held here: the
 * user settings node, the size-chart settings node, and the separators and date/time patterns that
 * setSeparators derives from the user settings node. SIZE_UNITS, SIZE_UNITS_LOCALIZED and
 * getUserNumberFormat read those caches. processUserLocaleConfig and processSizeConfig persist the
 * two nodes from server responses, and until the caches are set the getters load them lazily from
 * persistence. Token handling runs from doAuthTokenRefresh into extractAndSaveKeycloakTokenParams,
 * which decodes the token with processSession and saves the session, refresh period and expiry.
 */
package com.melritia.libuic8.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelStore;
import androidx.loader.content.CursorLoader;

import com.melritia.libcentric8.model.AttrMetaInfo;
import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.model.C8Node;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.AlphanumericComparator;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libcentric8.util.IgnoreCaseComp;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.SplashScreenActivity;
import com.melritia.libuic8.fragment.FragmentBase;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentBaseOp;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.keycloak.KeyCloakTokenRefresh;
import com.melritia.libuic8.keycloak.oauth.AuthStateManager;
import com.melritia.libuic8.keycloak.oauth.Configuration;
import com.melritia.libuic8.signin.FragmentSSOLogin;
import com.melritia.libuic8.signin.ISsoListener;
import com.melritia.libuic8.uploadservice.UploadRequest;
import com.melritia.libuic8.uploadservice.UploadService;
import com.luminous.pick.CustomGallery;
import com.luminous.pick.CustomGalleryActivity;
import com.luminous.pick.GalleryAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method of this class is static, so its static fields act as process-wide caches shared by
 * the settings, formatting and session methods; the nested enums and classes reach those same
 * fields.
 */
public class ActivityUtils {
    /**
     * Bounds in seconds on the token refresh period computed in extractAndSaveKeycloakTokenParams.
     * A period at or above BASE_MAX_PERIOD is replaced by BASE_PERIOD rather than by the maximum
     * itself, and a period at or below BASE_MIN_PERIOD is raised to BASE_MIN_PERIOD.
     */
    public static final int BASE_MAX_PERIOD = 600;
    public static final int BASE_MIN_PERIOD = 4;
    public static final int BASE_PERIOD = 300;
    /**
     * Pattern for FORMAT_DECIMAL: optional integer digits and up to fifteen optional fraction
     * digits, so trailing zeros are dropped (2.50 prints as 2.5 and 3.0 as 3). Because the integer
     * part is all '#', a value below one can print without a leading zero.
     */
    public static final String PATTERN_FOR_SET = "####.###############";
    /**
     * Request codes passed to ActivityCompat.requestPermissions. The activity's
     * onRequestPermissionsResult receives them back, which is how it tells the read request from
     * the write or media-images request.
     */
    public static final int REQUEST_READ_EXTERNL_STORAGE = 200;
    public static final int REQUEST_WRITE_EXTERNL_STORAGE = 201;
    /**
     * Identifier given to the UploadRequest that changeSvg870Request builds;
     * UPLOAD_SVG_MIGRATION_ID plays the same role for migrateSvg870Request, so the two upload
     * kinds carry distinct ids.
     */
    public static final String UPLOAD_SVG_ID = "svg.upload.id";

    public static final String UPLOAD_SVG_MIGRATION_ID = "svg.migration.id";
    private static final String TAG = "ActivityUtils";
    static final Object lock = new Object();
    /**
     * Always at least two integer digits and exactly four decimals, so 5.5 formats as 05.5000;
     * myDoubleFormat uses it for the memory log lines.
     */
    static final DecimalFormat f = new DecimalFormat("00.0000");
    /**
     * Cached user locale-settings node. setNodeUserSettings or the lazy load in
     * getNodeUserSettings fills it, and setSeparators derives the separators and date/time
     * patterns from it each time it is replaced.
     */
    static IC8Node nodeUserSettings;
    /**
     * Cached size-chart settings node. getNodeFractionSettings reloads it from PersistenceManager
     * while it is null, and its SCFormatAbsolute and SCFormatToleranceDelta attributes set the
     * decimal counts of the size-chart formats.
     */
    static IC8Node nodeFractionSettings;
    /**
     * setSeparators copies these from the settings node, possibly as null. getLocalFormattedTime
     * and getLocalFormattedDate then fill a null pattern lazily from the resource array at the
     * locale index and keep it for later calls.
     */
    static String timePattern;
    static String datePattern;
    public static Boolean permisionWriteExternalStorage;
    /**
     * Volatile so that a write from stopCaching on another thread is seen by the loop in
     * exifMakeGalleryCache before it handles the next photo.
     */
    public static volatile boolean cacheRunning = false;
    /**
     * Up to two decimals with trailing zeros dropped: 3.14159 gives 3.14 and 2.0 gives 2.
     * getFormattedVal uses it.
     */
    public static final DecimalFormat df = new DecimalFormat("#####.##");
    /**
     * Number format of the default locale. The static block gives it at least one integer digit
     * and three fraction digits, so 1.5 formats as 1.500 with the locale's separators.
     */
    public static final NumberFormat localFormat = NumberFormat.getInstance(Locale.getDefault());
    /**
     * Set in the static block to the same object as localFormat, so any setting changed through
     * one name is seen through the other.
     */
    public static final NumberFormat FORMAT3DECIMAL;
    public static final NumberFormat FORMAT_DECIMAL = new DecimalFormat(PATTERN_FOR_SET);
    /**
     * Grouped, with at most three decimals and no forced zeros. With comma and period as the
     * default locale's symbols, 1234567.5 prints as 1,234,567.5.
     */
    public static final NumberFormat FORMAT3DECIMAL_NO_EMPTY = new DecimalFormat("#,###,###,###.###");
    public static final int[] FORMAT_SIZE_CHART_ABSOLUTE = new int[]{0, 1, 2, 3, 4};
    public static final int[] FORMAT_INCREMENT_VALUE = new int[]{0, 1, 2, 3, 4};
    /**
     * HALF_EVEN is the default rounding for getUserNumberFormat and for the decimal formats in
     * SIZE_UNITS.getDisplayStringNoEmpty. To two places, 2.625 gives 2.62 and 2.375 gives 2.38,
     * because exact halves go to the even digit.
     */
    public static final RoundingMode ROUNDING_MODE_LOCALIZED = RoundingMode.HALF_EVEN;
    public static final int[] FORMAT_TOLERANCE_VALUE_ABSOLUTE = new int[]{0, 1, 2, 3, 4};
    /**
     * setSeparators sets both separators from the user settings node, or from the app locale when
     * the node has no value. SIZE_UNITS parsing and formatting and getUserNumberFormat read them.
     */
    static char decimal_delimeter;
    static char group_delimeter;
    public static final int[] FORMAT_TOLERANCE_VALUE_PERCENT = new int[]{0, 1, 2};
    public static final int[] FORMAT_CALCULATED_TOLERANCE = new int[]{0, 1, 2, 3, 4};
    public static final int[] ACCURACY_IN_16 = new int[]{1, 2, 4, 8};
    /**
     * An SVG document with an empty group and a 600 by 600 viewBox. CREATE_EMTY_SVG_NODE embeds
     * it, XML-escaped, as the Content of each node it creates.
     */
    public static final String SVG_EMPTY="<?xml version=\"1.0\" encoding=\"UTF-8\"?><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" preserveAspectRatio=\"xMinYMin\" xml:space=\"default\" font-family=\"arial\" viewBox=\"0 0 600 600\" version=\"1.1\">   <defs />   <g>   </g></svg>";

    static {
        // A minimum of one integer digit makes 0.5 print as 0.500 rather than .500, and three
        // minimum fraction digits pad 2 to 2.000.
        localFormat.setMinimumIntegerDigits(1);
        localFormat.setMinimumFractionDigits(3);
        FORMAT3DECIMAL = localFormat;
    }

    /**
     * The keyboard is hidden through whichever view currently holds focus. With no focused view
     * the View overload's null check makes this a no-op.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;

        View view = activity.getCurrentFocus();
        hideKeyboard(view);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) App.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen. The
            // SearchView overload passes 0 instead.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboard(SearchView view) {
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) App.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * commit writes synchronously, so a getLastActiveTab call right after sees the value;
     * getLastActiveTab returns 0 when nothing was saved.
     */
    public static void saveLastActiveTab(int tab) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putInt("com.melritia.preferences.libuic8.tab", tab);
        editor.commit();
    }

    public static int getLastActiveTab() {
        return PersistenceManager.getInstance().getPreferences().getInt("com.melritia.preferences.libuic8.tab", 0);
    }

    /**
     * A null node clears the stored bundle. Otherwise the node is put in a Bundle under the same
     * key that the bundle itself is saved under, and getLastSelectedStyleFilter reads it back with
     * that key.
     */
    public static void saveLastSelectedStyleFilter(IC8NodeImage node) {
        if (node == null) {
            PersistenceManager.getInstance().saveBundle("com.melritia.preferences.libuic8.style.node", null);
        } else {
            SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.melritia.preferences.libuic8.style.node", node);
            PersistenceManager.getInstance().saveBundle("com.melritia.preferences.libuic8.style.node", bundle);
            editor.commit();
        }
    }

    /**
     * Returns null when nothing was saved or the last save passed null.
     */
    public static IC8NodeImage getLastSelectedStyleFilter() {
        IC8NodeImage result = null;
        Bundle bundle = PersistenceManager.getInstance().getBundle("com.melritia.preferences.libuic8.style.node");
        if (bundle != null) {
            result = (IC8NodeImage) bundle.getSerializable("com.melritia.preferences.libuic8.style.node");
        }

        return result;
    }

    /**
     * Each node goes into one bundle under its array index as key (0, 1, 2 and so on), stored
     * under the base key plus postfix, so different postfixes keep separate lists. Null or empty
     * input clears that list.
     */
    public static void saveLastSelectedStyleFilterNodes(IC8NodeImage[] nodes, String postfix) {
        String preferenceID = "com.melritia.preferences.libuic8.style.node.array" + postfix;

        if (nodes == null || nodes.length == 0) {
            PersistenceManager.getInstance().saveBundle(preferenceID, null);
        } else {
            SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
            Bundle bundle = new Bundle();
            for (int i = 0; i < nodes.length; i++) {
                bundle.putSerializable(i + "", nodes[i]);
            }

            PersistenceManager.getInstance().saveBundle(preferenceID, bundle);
            editor.commit();
        }
    }

    /**
     * A bundle's key set does not keep insertion order, so the index keys are sorted with
     * AlphanumericComparator and the result array follows that sorted order. Any failure, such as
     * a stored value that is not an IC8NodeImage, is logged and gives null, as does an empty
     * store.
     */
    public static IC8NodeImage[] getLastSelectedStyleFilterNodes(String postfix) {
        IC8NodeImage[] result = null;

        try {
            String preferenceID = "com.melritia.preferences.libuic8.style.node.array" + postfix;

            Bundle bundle = PersistenceManager.getInstance().getBundle(preferenceID);
            if (bundle != null) {
                String[] keyArray = bundle.keySet().toArray(new String[]{});
                final AlphanumericComparator comp = new AlphanumericComparator();
                Arrays.sort(keyArray, comp);

                result = new IC8NodeImage[keyArray.length];
                for (int i = 0; i < keyArray.length; i++) {
                    result[i] = (IC8NodeImage) bundle.getSerializable(keyArray[i]);
                }

            }

        } catch (Throwable e) {
            Log.e(TAG, "Failed to get filter options", e);
        }
        return result;
    }

    /**
     * Linear search by URL, not by identity. Returns the first matching index, or -1 when nothing
     * matches or the node has no URL; array and its entries must be non-null.
     */
    public static int findIndex(IC8Node node, IC8Node[] array) {
        String url = node.getUrl();
        if (url == null) return -1;

        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (url.equals(array[i].getUrl())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Debug dump of the array size and each entry's toString.
     */
    public static void printC8NodeArray(IC8NodeImage[] array) {
        if (array == null) {
            Log.d(TAG, "NULL array");
            return;
        }

        Log.d(TAG, "Array size:" + array.length);
        for (int i = 0; i < array.length; i++) {
            Log.d(TAG, "Array[" + i + "]=" + array[i].toString());
        }
    }

    /**
     * Style list switches for active-only and favorites-only. Both read as off when never saved.
     */
    public static void saveActiveStyleFilter(boolean on) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putBoolean("com.melritia.preferences.libuic8.style.activeonly", on);
        editor.commit();
    }

    public static boolean isActiveStyleFilter() {
        return PersistenceManager.getInstance().getPreferences().getBoolean("com.melritia.preferences.libuic8.style.activeonly", false);
    }

    public static void saveFavStyleFilter(boolean on) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putBoolean("com.melritia.preferences.libuic8.style.favonly", on);
        editor.commit();
    }

    public static boolean isFavStyleFilter() {
        return PersistenceManager.getInstance().getPreferences().getBoolean("com.melritia.preferences.libuic8.style.favonly", false);
    }

    /**
     * Unlike the style switches, isActiveMaterialFilter reads the material active-only switch as
     * on when it was never saved.
     */
    public static void saveActiveMaterialFilter(boolean on) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putBoolean("com.melritia.preferences.libuic8.material.activeonly", on);
        editor.commit();
    }

    public static boolean isActiveMaterialFilter() {
        return PersistenceManager.getInstance().getPreferences().getBoolean("com.melritia.preferences.libuic8.material.activeonly", true);
    }

    /**
     * Stores the installed versionName under the account version key; a failure to read the
     * package info is only printed.
     */
    public static void saveVerion() {
        try {
            String version = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0).versionName;
            SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
            editor.putString("com.melritia.preferences.pref_account_version", version);
            editor.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The size is stored as a string because the readers use getString with that preference key.
     * getQuerySize defaults to 50.
     */
    public static void saveQuerySize(int size) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        String key = App.getApplication().getString(R.string.pref_key_list_query_size);
        editor.putString(key, "" + size);
        editor.commit();
    }

    public static String getQuerySize() {
        String key = App.getApplication().getString(R.string.pref_key_list_query_size);
        return PersistenceManager.getInstance().getPreferences().getString(key, "50");
    }

    /**
     * Falls back to Constants.DEFAULT_LIST_QUERY_SIZE when the stored string is not an integer.
     */
    public static int getQuerySizeInt() {
        String sq = getQuerySize();
        try {
            return Integer.parseInt(sq);
        } catch (Throwable e) {
            return Constants.DEFAULT_LIST_QUERY_SIZE;
        }
    }

    /**
     * Stored as a string. The default -1, and also 0, mean that no explicit language was chosen.
     */
    public static String getLangIndex() {
        String key = App.getApplication().getString(R.string.pref_key_lang);
        return PersistenceManager.getInstance().getPreferences().getString(key, "-1");
    }

    /**
     * The stored index is one-based into langLocaleArray, so index 2 returns array[1]; zero or a
     * negative index returns null. A non-numeric stored value throws NumberFormatException here.
     */
    public static String getLangPrefString() {
        final int langIndex = Integer.parseInt(getLangIndex());
        if (langIndex > 0) {
            final String[] array = App.getApplication().getResources().getStringArray(R.array.langLocaleArray);
            return array[langIndex - 1];
        } else {
            return null;
        }
    }

    public static void setLangIndex(int index) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        String key = App.getApplication().getString(R.string.pref_key_lang);
        editor.putString(key, "" + index);
        editor.commit();
    }

    public static void saveMaxListSize(int size) {
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        String key = App.getApplication().getString(R.string.pref_key_max_list_size);
        editor.putString(key, "" + size);
        editor.commit();
    }

    /**
     * Reads the server URL before every preference is cleared, then writes it back with null
     * credentials so the next login still knows the server. Finally it drops the in-memory HTTP
     * sessions.
     */
    public static void clearCache() {
        final String serverURL=PersistenceManager.getInstance().getServerUrl();
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.clear();
        editor.commit();
        //save Server
        PersistenceManager.getInstance().saveCredentials(null, null, serverURL);
        clearVolleySessions();
    }

    /**
     * Clears both session values held by VolleyHttpClient. The token refresher is stopped only
     * when the current user reports isKeycloak.
     */
    public static void clearVolleySessions() {
        VolleyHttpClient.setSsoSession(null);
        VolleyHttpClient.setKeycloakSession(null);
        if (App.getApplication().getC8user().isKeycloak()) {
            KeyCloakTokenRefresh.getInstance().stop();
        }
    }

    public static String getMaxListSize() {
        String key = App.getApplication().getString(R.string.pref_key_max_list_size);
        return PersistenceManager.getInstance().getPreferences().getString(key, "200");
    }

    /**
     * Unlike getQuerySizeInt there is no fallback here: a non-numeric stored value throws
     * NumberFormatException. The default is 200.
     */
    public static int getMaxListSizeInt() {
        String sq = getMaxListSize();
        return Integer.parseInt(sq);
    }

    /**
     * A quarter of the query size, truncated to an int: the default 50 gives 12.
     */
    public static int getThreshold() {
        return (int) (getQuerySizeInt() * 0.25);
    }

    public static boolean isSaveGallery() {
        final String key = App.getApplication().getString(R.string.pref_key_save_photo);
        return PersistenceManager.getInstance().getPreferences().getBoolean(key, false);
    }

    public static void saveGallery(boolean gallery) {
        String key = App.getApplication().getString(R.string.pref_key_save_photo);
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putBoolean(key, gallery);
        editor.commit();
    }

    public static boolean isDisableUIBlocking() {
        final String key = App.getApplication().getString(R.string.pref_key_disable_ui_blocking);
        return PersistenceManager.getInstance().getPreferences().getBoolean(key, false);
    }

    /**
     * The preference holds a one-based index into imageSizeArray and defaults to image_actual_val.
     * The chosen entry is split on runs of non-digits. When the entry begins with a non-digit,
     * element zero is empty, so elements one and two are its first two numbers, read as width and
     * height.
     */
    public static int[] getPreferredImageSize() {

        final String defaultSize = App.getApplication().getString(R.string.image_actual_val);
        final String key = App.getApplication().getString(R.string.pref_key_image_size);
        String id = PersistenceManager.getInstance().getPreferences().getString(key, null);
        if (id == null) id = defaultSize;
        int wh[] = new int[2];
        final String[] array = App.getApplication().getResources().getStringArray(R.array.imageSizeArray);
        String value = array[Integer.parseInt(id) - 1];
        final String[] split = value.split("\\D+");
        final String width = split[1];
        final String height = split[2];
        wh[0] = Integer.parseInt(width);
        wh[1] = Integer.parseInt(height);

        return wh;
    }

    /**
     * Sets each node's favorite flag from the URLs in the current user's favorites map, but stops
     * at the first node whose flag changed, so later nodes keep their old flag. Returns whether
     * such a change happened; a null favorites map leaves every flag untouched and returns false.
     */
    public static boolean updateFavoriteStatus(List<IC8NodeImage> nodes) {
        boolean modification = false;
        final Map<String, IC8Node> map = App.getApplication().getC8user().getFavorites();
        if (map == null) return false;

        final Set<String> set = App.getApplication().getC8user().getFavorites().keySet();

        for (final IC8NodeImage node : nodes) {
            final boolean orValue = node.isFavorite();
            node.setFavorite(set.contains(node.getUrl()));
            final boolean newValue = node.isFavorite();
            if (orValue != newValue) {
                modification = true;
                //Optimization goes as soon as something changes
                break;
            }
        }

        return modification;
    }

    /**
     * File.createTempFile inserts a generated number between prefix and suffix, so two calls in
     * the same second still get distinct files in the external cache directory. setWritable(true,
     * false) grants write access to every user, not only the owner.
     */
    public static File generateTempFile() throws IOException {
        // Create an image file name
        final File externalCacheDir = App.getApplication().getExternalCacheDir();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        final File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                externalCacheDir /* directory */
        );

        image.setWritable(true, false);
        return image;
    }

    /**
     * PNG counterpart of generateTempFile, with the same naming scheme and permissions.
     */
    public static File generateTempFilePNG() throws IOException {
        // Create an image file name
        final File externalCacheDir = App.getApplication().getExternalCacheDir();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp;
        final File image = File.createTempFile(imageFileName, /* prefix */
                ".png", /* suffix */
                externalCacheDir /* directory */
        );

        image.setWritable(true, false);
        return image;
    }

    /**
     * The timestamp is itself the prefix, with .txt as suffix.
     */
    public static File generateAnyTxtTempFile() throws IOException {
        final File externalCacheDir = App.getApplication().getExternalCacheDir();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final File image = File.createTempFile(timeStamp, ".txt",externalCacheDir );

        image.setWritable(true, false);
        return image;
    }

    /**
     * Decodes the photo and inserts the bitmap into MediaStore as a new image. The gallery copy is
     * therefore a re-encoded image under a fresh JPEG_ title, not the original file. Failures are
     * only logged.
     */
    public static void galleryAddPic(final Context context, final String photoPath) {
        try {
            Log.d(TAG, "=============== Adding picture to gallery");
            final long start = System.currentTimeMillis();

            Bitmap myBitmap = BitmapFactory.decodeFile(photoPath);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + ".jpg";
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), myBitmap, imageFileName, null);

            Log.d(TAG, "====Picture been added to url" + url + " In:" + (System.currentTimeMillis() - start) + " ms");

        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!Failed to save picture from path:" + photoPath, e);
        }

    }

    /**
     * Returns null when the lookup throws. RealPathUtil gives an empty string when the URI is not
     * a document URI or matches no image row.
     */
    public static String uriToFilename(final Context context, final Uri uri) {
        String path = null;

        try {
            path = RealPathUtil.getRealPathFromURI_API19(context, uri);
        } catch (Throwable e) {
            Log.e("TAG", "Fail to pick photo", e);
        }

        return path;
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the system
     * request with REQUEST_READ_EXTERNL_STORAGE, logs the dialog as a popup event and returns
     * false; the result then arrives in the activity's permission callback.
     */
    public static boolean checkAndAskMediaReadPermission(Activity activity) {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNL_STORAGE);
            FirebaseAnalyticsUtils.logPopup("RequestPermissions", App.getApplication().getC8user(), "Dialog", null, null);
            return false;
        }

        return true;
    }

    /**
     * A null or empty name gets the localized NAME_EMPTY text, falling back to the no_name
     * resource.
     */
    public static String getNonEmptyName(final String name) {
        String _name = name;
        if (TextUtils.isEmpty(_name)) {
            _name = LocalizedData.getInstance().getEmptyModuleValuDef("NAME_EMPTY", App.getApplication().getString(R.string.no_name));
        }

        return _name;
    }

    /**
     * Formats elapsed time, not clock time: 3723000 ms gives 01:02:03. Hours are not wrapped at
     * 24, because the pattern has no day field.
     */
    public static String getFormattedTime(long ms) {
        return DurationFormatUtils.formatDuration(ms, "HH:mm:ss");
    }

    /**
     * The pattern comes from langTimeFormatting at the app locale index only while no pattern is
     * cached; it is then kept for later calls, and setSeparators may replace it or reset it to
     * null. The time zone is the one of a calendar for the app locale.
     */
    public static String getLocalFormattedTime(long ms) {
        final Locale locale = App.getApplication().getLocale();
        final Calendar calendar = Calendar.getInstance(locale);
        final TimeZone timeZone = calendar.getTimeZone();

        if (timePattern == null) {
            int index = App.getApplication().getLocaleIndex();
            final String[] array = App.getApplication().getResources().getStringArray(R.array.langTimeFormatting);
            timePattern = array[index];
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(timePattern, locale);
        dateFormat.setTimeZone(timeZone);
        final Date date = new Date(ms);

        return dateFormat.format(date);
    }

    /**
     * Follows the device's 12/24-hour setting through android.text.format.DateFormat, instead of
     * the cached time pattern.
     */
    public static String getLocalFormattedFullTime(long ms) {
        final Locale locale = App.getApplication().getLocale();
        final Calendar calendar = Calendar.getInstance(locale);
        final TimeZone timeZone = calendar.getTimeZone();

        final DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getApplication());
        dateFormat.setTimeZone(timeZone);
        final Date date = new Date(ms);

        return dateFormat.format(date);
    }

    /**
     * Caches the pattern in the same way as getLocalFormattedTime, using langDateFormatting and
     * the datePattern field.
     */
    public static String getLocalFormattedDate(long ms) {
        final Locale locale = App.getApplication().getLocale();
        final Calendar calendar = Calendar.getInstance(locale);
        final TimeZone timeZone = calendar.getTimeZone();

        if (datePattern == null) {
            int index = App.getApplication().getLocaleIndex();
            final String[] array = App.getApplication().getResources().getStringArray(R.array.langDateFormatting);
            datePattern = array[index];
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
        dateFormat.setTimeZone(timeZone);
        final Date date = new Date(ms);

        return dateFormat.format(date);
    }

    /**
     * Returns only the day of the month. The zone object taken from the calendar has its raw
     * offset set to zero before formatting, so the day is computed with no raw offset.
     */
    public static String getLocaleFormattedDay(long ms) {
        final Locale locale = App.getApplication().getLocale();

        final Calendar calendar = Calendar.getInstance(locale);
        final TimeZone timeZone = calendar.getTimeZone();

        timeZone.setRawOffset(0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("d", locale);
        dateFormat.setTimeZone(timeZone);
        final Date date = new Date(ms);

        return dateFormat.format(date);
    }

    /**
     * Date and time are formatted separately, each with its own cached pattern, and joined by one
     * space.
     */
    public static String getLocalFormattedDateTime(long ms) {
        return getLocalFormattedDate(ms) + " " + getLocalFormattedTime(ms);
    }

    public static String getLocalFormattedDateFullTime(long ms) {
        return getLocalFormattedDate(ms) + " " + getLocalFormattedFullTime(ms);
    }

    /**
     * Rotates the file by the orientation reported for the camera index that findActiveCameraID
     * picks. Any error is logged and gives null.
     */
    public static File changeCameraRotate(final String filename) {
        File file = null;
        try {
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            final int active_id = findActiveCameraID();
            Camera.getCameraInfo(active_id, cameraInfo);
            file = rotateImage(filename, cameraInfo.orientation);

        } catch (Throwable e) {
            Log.e(TAG, "!!!!!Problem happened: " + e.getMessage(), e);
        }

        return file;
    }

    /**
     * Delegates to GalleryAdapter with the application context.
     */
    public static File rotateExifImage(final String photoPath, boolean compressImage) {
        return GalleryAdapter.rotateExifImage(photoPath, compressImage, App.getApplication());
    }

    /**
     * The rotated bitmap is written back to the same path as a JPEG at quality 100. An absent or
     * unreadable file or an I/O error gives null.
     */
    public static File rotateImage(final String photoFileName, int degrees) {
        final File file = new File(photoFileName);

        if (!file.exists()) {
            return null;
        }

        try {
            long startTm = System.currentTimeMillis();

            final Bitmap bitmap = BitmapFactory.decodeFile(photoFileName);
            if (bitmap == null) {
                return null;
            }
            final Bitmap newBitmap = rotate(bitmap, degrees);
            Log.d(TAG, "rotate:" + (System.currentTimeMillis() - startTm) + " ms");

            startTm = System.currentTimeMillis();
            // The rotated image is written first to a .tmp sibling, so the original is deleted
            // only after encoding has succeeded. A failed compress removes the temp file and
            // leaves the original untouched.
            final File tmpFile = new File(photoFileName + ".tmp");
            FileOutputStream out = new FileOutputStream(tmpFile);
            boolean written;
            try {
                written = newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            if (!written) {
                tmpFile.delete();
                throw new IOException("Could not encode rotated image");
            }
            // The original is deleted first so that renameTo does not have to replace an existing
            // file.
            if (file.exists()) {
                file.delete();
            }
            final File newFile = new File(photoFileName);
            if (!tmpFile.renameTo(newFile)) {
                throw new IOException("Could not replace image: " + photoFileName);
            }
            newFile.setWritable(true, false);
            Log.d(TAG, "compress and output:" + (System.currentTimeMillis() - startTm) + " ms");

            return newFile;

        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }

        return null;
    }

    /**
     * Rotates about the origin with filtering. Bitmap.createBitmap places the result within the
     * transformed bounds, so a 90-degree turn of a 4000x3000 bitmap gives 3000x4000.
     */
    public static Bitmap rotate(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * Tries to open each camera in turn. A camera whose open throws is taken as in use elsewhere,
     * and its index is returned at once. A camera that opens is released again. Returns -1 when
     * every camera opened.
     */
    public static int findActiveCameraID() {
        int active_id = -1;
        final int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            Camera camera = null;

            try {
                camera = Camera.open(i);
            } catch (Throwable e) {
                Log.d(TAG, "Camera " + i + " is opened");
                camera = null;
            }

            if (camera == null) {
                return i;
            }

            try {
                camera.release();
            } catch (Throwable e) {
                Log.d(TAG, "Camera " + i + " release failed");
            }
        }

        return active_id;
    }

    /**
     * Recursively deletes the app's external Downloads and Pictures directories. Every failure is
     * ignored.
     */
    public static void deleteCache() {
        try {
            final File[] c8Dir = new File[]{App.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), App.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)};
            for (final File file : c8Dir) {
                try {
                    FileUtils.deleteQuietly(file);
                } catch (Throwable e) {
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Returns true when the folder exists already or after mkdirs has run. The catch returns false
     * only if an exception is thrown while creating the folder. A missing server host throws from
     * getC8FilesFolder before the try is reached.
     */
    public static boolean generateTempFolder() {
        final File folder = new File(getC8FilesFolder());
        if (folder.exists() == false) {
            try {
                folder.mkdirs();
                folder.setWritable(true, false);
                return true;

            } catch (Throwable e) {
                Log.e(TAG, "!!!!!!!!!!!!!!! Failed to create temp folder", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Image node whose only content is the localized All label as its name.
     */
    public static IC8NodeImage getEmptyNodeImage() {
        final IC8NodeImage node = new C8NodeImage();
        node.setName(ALL().toString());
        return node;
    }

    /**
     * Centered header text of size 20 in black at 0.87 alpha.
     */
    public static TextView getTextViewHeader(final Context context) {
        final TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(context.getColor(R.color.md_black_1000));
        textView.setAlpha(0.87f);
        textView.setTextSize(20f);
        return textView;
    }

    /**
     * Runs on the caller's thread and rotates and compresses, through GalleryAdapter, up to limit
     * gallery photos. limit is clamped to the range 0 to the photo count. stopCaching ends the
     * loop before the next photo, and the method then returns true.
     */
    public static boolean exifMakeGalleryCache(final AppCompatActivity activity, int limit) {
        boolean aborted = false;

        final ArrayList<CustomGallery> photos = CustomGalleryActivity.getGalleryPhotos(activity);
        if (limit > photos.size()) limit = photos.size();
        final int imageLimit = Math.max(0, limit);

        final Context context = activity.getApplicationContext();
        cacheRunning = true;
        Log.d(TAG, "====================== Start Caching =====================");
        final long start = System.currentTimeMillis();
        for (int i = 0; i < imageLimit; i++) {
            if (!cacheRunning) {
                aborted = true;
                break;
            }

            final CustomGallery gallery = photos.get(i);
            GalleryAdapter.rotateExifImage(gallery.sdcardPath, true, context);
        }

        final double diff = (float) (System.currentTimeMillis() - start) / 1000.0;
        Log.d(TAG, "====================== Finished Caching =====================. Timeout:" + diff + " seconds");

        return aborted;
    }

    public static void stopCaching() {
        cacheRunning = false;
    }

    /**
     * Memory figures in MiB from Runtime. Used memory is total minus free, and available memory is
     * max minus used: with max 256, total 100 and free 40, used is 60 and available is 196.
     */
    public final static double getMemInMbMax() {
        return (double) Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    public final static double getMemInMbTolal() {
        return (double) Runtime.getRuntime().totalMemory() / (1024 * 1024);
    }

    public final static double getMemInMbFree() {
        return (double) Runtime.getRuntime().freeMemory() / (1024 * 1024);
    }

    public final static double getMemInMbUsed() {
        return getMemInMbTolal() - getMemInMbFree();
    }

    public final static double getMemInMbMaxAvail() {
        return getMemInMbMax() - getMemInMbUsed();
    }

    public final static String myDoubleFormat(final double value) {
        return f.format(value);
    }

    /**
     * Appends a percent sign to the four-decimal form, so 12.5 gives 12.5000%.
     */
    public final static String myDoubleFormatPercent(final double value) {
        return myDoubleFormat(value) + "%";

    }

    public final static void printMemStatMb() {
        Log.d(TAG, "========= MB Max:" + myDoubleFormat(getMemInMbMax()) + " Total:" + myDoubleFormat(getMemInMbTolal()) + " Free:" + myDoubleFormat(getMemInMbFree()) + " Used:" + myDoubleFormat(getMemInMbUsed()));
    }

    /**
     * Each figure is a percentage of the heap maximum, so free here is the free part of the
     * current heap measured against the maximum.
     */
    public final static void printMemStatPercent() {

        final double Max = getMemInMbMax();

        final double total = 100 * getMemInMbTolal() / Max;
        final double free = 100 * getMemInMbFree() / Max;
        final double used = 100 * getMemInMbUsed() / Max;

        Log.d(TAG, "=== Percent Total:" + myDoubleFormatPercent(total) + " " + "Free:" + myDoubleFormatPercent(free) + " Used:" + myDoubleFormatPercent(used));
    }

    /**
     * An activity that is not a FragmentActivity is not checked and counts as running. A
     * FragmentActivity counts only in the STARTED or RESUMED state.
     */
    public static boolean isActivityRunning(final Activity activity) {
        if (activity == null) return false;

        if (activity instanceof FragmentActivity) {
            return ((FragmentActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        } else {
            return true;
        }
    }

    public static String getModifiedDate(final long lastUpdated) {
        final Locale locale = App.getApplication().getLocale();
        return getModifiedDate(locale, lastUpdated);
    }

    /**
     * getBestDateTimePattern adapts the skeleton's field order to the given locale. The
     * SimpleDateFormat itself uses the default locale for month and AM/PM text.
     */
    public static String getModifiedDate(final Locale locale, final long lastUpdated) {
        return new SimpleDateFormat(getDateFormat(locale)).format(new Date(lastUpdated));
    }

    public static String getDateFormat(final Locale locale) {
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "MM/dd/yyyy hh:mm:ss aa");
    }

    /**
     * Uses Locale.getDefault, unlike getModifiedDate, which uses the app locale.
     */
    public static String getModifiedDateOnly(final long lastUpdated) {
        final Locale locale = Locale.getDefault();
        return getModifiedDateOnly(locale, lastUpdated);
    }

    public static String getModifiedDateOnly(final Locale locale, final long lastUpdated) {
        return new SimpleDateFormat(getModifiedDateOnly(locale)).format(new Date(lastUpdated));
    }

    public static String getModifiedDateOnly(final Locale locale) {
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "MM-dd-yyyy");
    }

    /**
     * Linear search by URL in the persisted user list. Returns null when the list is missing or no
     * entry matches.
     */
    public static IC8Node findUser(final String url) {
        final ArrayList<IC8Node> list = PersistenceManager.getInstance().getUsers();
        IC8Node result = null;
        if (list == null) return null;

        for (IC8Node entry : list) {
            if (entry.getUrl().equals(url)) {
                result = entry;
                break;
            }
        }

        return result;
    }

    /**
     * Checks only the five-byte header. Null input, or input shorter than five bytes, gives false.
     */
    public static boolean isPdf(final byte[] ba) {
        if (ba != null && ba.length >= 5 && ba[0] == 0x25 && //%
                ba[1] == 0x50 &&  //P
                ba[2] == 0x44 &&  //D
                ba[3] == 0x46 &&  //F
                ba[4] == 0x2D) {  //-
            return true;
        }
        return false;
    }

    /**
     * Reads the whole file into memory only to test its first five bytes. Any read error counts as
     * not a PDF.
     */
    public static boolean isPdf(final File file) {
        if (file == null || !file.exists()) return false;

        try {
            final byte[] ba = FileUtils.readFileToByteArray(file);
            return isPdf(ba);
        } catch (Throwable e) {
            //Nothing to do
        }

        return false;
    }


    /**
     * getServerKeyName makes the key specific to the server, so each server keeps its own start
     * and finish times.
     */
    public static void setUpdateStartTime(long time) {
        try {
            final PersistenceManager manager = PersistenceManager.getInstance();
            SharedPreferences.Editor editor = manager.getPreferences().edit();
            final String key = manager.getServerKeyName("com.melritia.update.start");

            editor.putLong(key, time);
            editor.commit();

        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Failed to save DB setUpdateStartTime", e);
        }
    }

    public static long getUpdateStartTime() {
        final PersistenceManager manager = PersistenceManager.getInstance();
        return manager.getPreferences().getLong(manager.getServerKeyName("com.melritia.update.start"), -1);
    }

    public static void setUpdateFinishTime(long time) {
        try {
            final PersistenceManager manager = PersistenceManager.getInstance();
            SharedPreferences.Editor editor = manager.getPreferences().edit();
            final String key = manager.getServerKeyName("com.melritia.update.finish");
            editor.putLong(key, time);
            editor.commit();

        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Failed to save DB setUpdateFinishTime", e);
        }
    }

    public static long getUpdateFinishTime() {
        final PersistenceManager manager = PersistenceManager.getInstance();
        return manager.getPreferences().getLong(manager.getServerKeyName("com.melritia.update.finish"), -1);
    }

    /**
     * Finished means a finish time was recorded and it is later than the start. With start 100 and
     * finish 50, an update began after the last finish, so the result is false. With no start
     * recorded, the start reads as -1 and any positive finish counts.
     */
    public static boolean isUpdateFinished() {
        final long finishTime = getUpdateFinishTime();

        if (finishTime <= 0) return false;

        return finishTime > getUpdateStartTime();
    }

    /**
     * Duration in ms of the last complete update, or -1 when the finish is not after the start.
     */
    public static long getUpdateTime() {
        final long finish = getUpdateFinishTime();
        final long start = getUpdateStartTime();
        if (finish > start) return finish - start;

        return -1;
    }

    /**
     * Role checks match exact role URL strings in the current user's role collection. When there
     * is no user, every check gives false.
     */
    public static boolean hasRoleReviewView() {
        final C8User user = App.getApplication().getC8user();
        if (user == null) return false;

        return user.getRoles().contains("centric://REFLECTION/INSTANCE/Role/Operations Review Viewer");
    }

    /**
     * Editor rights are also granted by the administrator-user and site-administrator-group
     * entries, as in the other edit and admin checks. hasRoleReviewView accepts only the viewer
     * role.
     */
    public static boolean hasRoleReviewEdit() {
        final C8User user = App.getApplication().getC8user();
        if (user == null) return false;

        return user.getRoles().contains("centric://REFLECTION/INSTANCE/Role/Operations Review Editor") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/User/Administrator") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/Group/SiteAdministrator");
    }

    public static boolean hasRoleReviewAdmin() {
        final C8User user = App.getApplication().getC8user();
        if (user == null) return false;

        return user.getRoles().contains("centric://REFLECTION/INSTANCE/Role/Operations Review Administrator") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/User/Administrator") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/Group/SiteAdministrator");
    }

    /**
     * Creating needs the admin check, while editing accepts the editor or the admin check.
     */
    public static boolean canCreateReview() {
        return hasRoleReviewAdmin();
    }

    public static boolean canEditReview() {
        return hasRoleReviewAdmin() || hasRoleReviewEdit();
    }

    public static boolean hasRoleSampleEdit() {
        final C8User user = App.getApplication().getC8user();
        if (user == null) return false;

        return user.getRoles().contains("centric://REFLECTION/INSTANCE/Role/Sample Editor") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/User/Administrator") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/Group/SiteAdministrator");
    }

    public static boolean hasRoleSampleAdmin() {
        final C8User user = App.getApplication().getC8user();
        if (user == null) return false;

        return user.getRoles().contains("centric://REFLECTION/INSTANCE/Role/Sample Administrator") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/User/Administrator") ||
                user.getRoles().contains("centric://REFLECTION/INSTANCE/Group/SiteAdministrator");
    }

    public static boolean canEditSample() {
        return hasRoleSampleAdmin() || hasRoleSampleEdit();
    }

    public static boolean canCreateSample() {
        return hasRoleSampleAdmin();
    }

    /**
     * Key and value bytes come from getBytes with the platform default charset. The 20-byte
     * HMAC-SHA1 is returned as 40 lowercase hex characters, and any failure is rethrown unchecked.
     */
    public static String hmacSha1(String value, String key) {
        try {

            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            // HEX encode
            Hex encoder = new Hex();
            byte[] hexArray = encoder.encode(rawHmac);
            String result = new String(hexArray, "UTF-8");
            return result;

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the section, subsection, question-group and question children by type and collects
     * every value of each question's Tags attribute. The TreeSet ordered by IgnoreCaseComp gives
     * the sorted list without duplicates. A node of any other type gets an error log and an empty
     * list.
     */
    public static List<String> getTags(final IC8Node node) {
        if (!node.getType().equals("FactoryReview")) {
            Log.e(TAG, "!!!!!!!!!!!Error node type is not FactoryReview but " + node.getType());
            return new ArrayList<String>();
        }

        SortedSet<String> tags = new TreeSet<String>(new IgnoreCaseComp());

        List<IC8Node> sections = node.findChildren("ORQuestionSection");

        for (IC8Node section : sections) {
            List<IC8Node> subSections = section.findChildren("ORQuestionSubsection");

            for (IC8Node subSection : subSections) {
                List<IC8Node> orQuestions = subSection.findChildren("ORQuestion");
                for (IC8Node orQuestion : orQuestions) {
                    List<IC8Node> questions = orQuestion.findChildren("Question");
                    for (IC8Node question : questions) {
                        C8ChangeNodeAttribute attr = question.getChangeAttributes().get("Tags");
                        if (attr != null) {
                            String[] items = attr.getValues();
                            for (String item : items) {
                                tags.add(item);
                            }
                        }
                    }
                }
            }
        }

        return new ArrayList<>(tags);
    }

    /**
     * Returns the nodes of all whose URL is not in old, in the order of all: all A, B, C with old
     * B gives A, C. When old or all is null or empty, all itself is returned, not a copy. Entries
     * of all that share a URL collapse into one, which keeps the first position and the last node.
     */
    public static ArrayList<IC8Node> findAddedNodes(final ArrayList<IC8Node> all, final ArrayList<IC8Node> old) {
        if (old == null || old.size() == 0 || all == null || all.size() == 0) {
            return all;
        }

        LinkedHashMap<String, IC8Node> nodes = new LinkedHashMap<String, IC8Node>(all.size());
        for (final IC8Node node : all) {
            nodes.put(node.getUrl(), node);
        }

        for (final IC8Node node : old) {
            nodes.remove(node.getUrl());
        }

        return new ArrayList<>(nodes.values());
    }

    /**
     * The list is stored as a Serializable in a bundle whose entry key and preference name are
     * both the server-specific key; getAddedFactories must rebuild the same key for both.
     */
    public static void setAddedFactories(final ArrayList<IC8Node> added) {
        Bundle bundle = new Bundle();
        String key = PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.libuic8.added");
        bundle.putSerializable(key, added);
        PersistenceManager.getInstance().saveBundle(PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.libuic8.added"), bundle);

        final int len = added != null ? added.size() : 0;
        Log.d(TAG, "=====Added factories number:" + len);
    }

    /**
     * Returns an empty list when nothing was stored, but null when the stored bundle holds a null
     * list.
     */
    public static ArrayList<IC8Node> getAddedFactories() {
        Bundle bundle = PersistenceManager.getInstance().getBundle(PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.libuic8.added"));
        if (bundle != null) {
            String key = PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.libuic8.added");
            return (ArrayList<IC8Node>) bundle.getSerializable(key);
        } else {
            return new ArrayList<IC8Node>();
        }
    }

    /**
     * Uses the same storage scheme as setAddedFactories, under the templates key.
     */
    public static void setAddedTemplates(final ArrayList<IC8Node> added) {
        Bundle bundle = new Bundle();
        String key = PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.templates_audit.added");
        bundle.putSerializable(key, added);
        PersistenceManager.getInstance().saveBundle(PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.templates_audit.added"), bundle);

        final int len = added != null ? added.size() : 0;
        Log.d(TAG, "=====Added templates number:" + len);
    }

    public static ArrayList<IC8Node> getAddedTemplates() {
        Bundle bundle = PersistenceManager.getInstance().getBundle(PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.templates_audit.added"));
        if (bundle != null) {
            String key = PersistenceManager.getInstance().getServerKeyName("com.melritia.preferences.templates_audit.added");
            return (ArrayList<IC8Node>) bundle.getSerializable(key);
        } else {
            return new ArrayList<IC8Node>();
        }
    }

    /**
     * Removes nodes in place through the iterator, so the list must support removal. Only
     * FactoryReviewTemplate nodes are tested, and one whose Active attribute is missing or not
     * true is removed. Nodes of other types always stay.
     */
    public static void filterInactiveNodes(ArrayList<IC8Node> nodes) {
        final Iterator<IC8Node> iter = nodes.iterator();

        while (iter.hasNext()) {
            final IC8Node node = iter.next();
            if (node.getType().equals("FactoryReviewTemplate")) {
                final boolean active = ActivityUtils.getBoolean(node, "Active", false);
                if (!active) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Looks only in ActionMenuView children directly inside vg. The first ActionMenuItemView with
     * the given id gets an amber background when active, or the primary color otherwise; when
     * nothing matches, nothing changes.
     */
    public static void setupColorMenuItems(ViewGroup vg, int id, boolean isActive) {
        final int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            final View vgChild = vg.getChildAt(i);
            if (vgChild instanceof ActionMenuView) {
                final ActionMenuView actionMenuView = (ActionMenuView) vgChild;
                final int cnt = actionMenuView.getChildCount();
                for (int j = 0; j < cnt; j++) {
                    final View mainChild = actionMenuView.getChildAt(j);
                    if (mainChild instanceof ActionMenuItemView) {
                        final ActionMenuItemView menuItemView = (ActionMenuItemView) mainChild;
                        if (menuItemView.getId() == id) {
                            final int length = menuItemView.getCompoundDrawables().length;
                            menuItemView.setBackgroundColor(App.getApplication().getResources().
                                    getColor(isActive ? R.color.md_amber_600 : R.color.colorPrimary, null));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses df, so at most two decimals with trailing zeros dropped.
     */
    public static String getFormattedVal(double v) {
        return df.format(v);
    }

    /**
     * The path is the external Downloads directory, then the server host, then C8files. A null
     * host throws RuntimeException.
     */
    public static String getC8FilesFolder() {
        return getC8FilesFolder(PersistenceManager.getInstance().getServerHost());
    }

    public static String getC8FilesFolder(final String host) {
        if (host == null) {
            throw new RuntimeException("Server URL is invalid ");
        }

        return App.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + host + File.separator + "C8files";
    }

    public static String getC8OfflineImageFilesFolder() {
        return getC8OfflineImageFilesFolder(PersistenceManager.getInstance().getServerHost());
    }

    /**
     * Sits next to the files folder, inside the same host directory.
     */
    public static String getC8OfflineImageFilesFolder(final String host) {
        if (host == null) {
            throw new RuntimeException("Server URL is invalid " + PersistenceManager.getInstance().getServerUrl());
        }

        return App.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + host + File.separator + "C8OfflineFiles";
    }

    /**
     * One timestamp serves as both the last sync time and the update finish time, so
     * isUpdateFinished turns true once a start was recorded before it.
     */
    public static void onRefreshComplete() {
        PersistenceManager.getInstance().setRefreshed(true);
        final long time = System.currentTimeMillis();
        PersistenceManager.getInstance().setLastSyncTime(time);
        ActivityUtils.setUpdateFinishTime(time);
    }

    /**
     * Because && short-circuits, the offline folder is deleted only when deleting the files folder
     * returned true. The result is true only when both deletions succeeded.
     */
    public static boolean dropFiles() {
        File file1 = new File(ActivityUtils.getC8FilesFolder());
        final boolean result = FileUtils.deleteQuietly(file1);

        File offlineDir = new File(ActivityUtils.getC8OfflineImageFilesFolder());
        return result && FileUtils.deleteQuietly(offlineDir);
    }

    public static boolean dropFiles(final String host) {
        File file1 = new File(ActivityUtils.getC8FilesFolder(host));
        final boolean result = FileUtils.deleteQuietly(file1);

        File offlineDir = new File(ActivityUtils.getC8OfflineImageFilesFolder(host));
        return result && FileUtils.deleteQuietly(offlineDir);
    }

    /**
     * mkdirs creates the host directory together with C8files, so a plain mkdir is enough for the
     * offline folder next to it.
     */
    public static void createFiles() {
        final File dir = new File(ActivityUtils.getC8FilesFolder());
        dir.mkdirs();
        dir.setWritable(true, false);

        File offlineDir = new File(ActivityUtils.getC8OfflineImageFilesFolder());
        offlineDir.mkdir();
        offlineDir.setWritable(true, false);
    }

    public static void createFiles(final String host) {
        final File dir = new File(ActivityUtils.getC8FilesFolder(host));
        dir.mkdirs();
        dir.setWritable(true, false);

        File offlineDir = new File(ActivityUtils.getC8OfflineImageFilesFolder(host));
        offlineDir.mkdir();
        offlineDir.setWritable(true, false);
    }

    /**
     * Parses a favorites response in two passes. The ResultNode entries map each __FavoriteItem__
     * URL to the $URL of its favorite record. The Node entries are then built as C8Node objects
     * and given that record URL through setFavUrl. Returns false after a toast on failure and
     * false when NODES is missing. It also returns false after storing an empty map when
     * ResultNode is empty. Otherwise the new map replaces the user's favorites.
     */
    public static boolean parseFavoriteDeep(final C8Response response) throws JSONException {
        final JSONObject json = response.getJsonObject();
        final C8User user = App.getApplication().getC8user();

        if (json == null || !response.isSuccessed()) {
            String error = response.getErrorString() != null ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            return false;
        }

        final int totalCount = json.optInt("TotalCount");
        final boolean hasMoreResults = json.optBoolean("HasMoreResults");
        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);

        if (json.optJSONObject("NODES") == null) {
            Log.d(TAG, "No favorites in response found");
            return false;
        }

        //Get Favorite Node URLs corresponding node URL
        final JSONObject obj = json.optJSONObject("NODES");
        if (obj == null) {
            Log.d(TAG, "No Favorites in response");
            return true;
        }
        // getJSONArray throws JSONException when NODES holds no ResultNode array, and that
        // exception reaches the caller.
        JSONArray list = json.getJSONObject("NODES").getJSONArray("ResultNode");
        if (list == null || list.length() == 0) {
            user.setFavorites(new LinkedHashMap<String, IC8Node>(0));
            return false;
        }

        final Map<String, String> mapNodes = new LinkedHashMap<String, String>(list.length());
        for (int i = 0, len = list.length(); i < len; i++) {
            final JSONObject favoriteNode = list.getJSONObject(i);
            mapNodes.put(favoriteNode.getString("__FavoriteItem__"), favoriteNode.getString("$URL"));
        }

        //Read favorite Nodes
        final JSONObject nodes = json.optJSONObject("NODES");
        if (nodes == null) {
            Log.d(TAG, "No favorites in response");
            return true;
        }

        final Map<String, IC8Node> newFavorites = new LinkedHashMap<String, IC8Node>(list.length());
        if (json.optJSONObject("NODES") != null) {
            final JSONArray nodeArray = json.getJSONObject("NODES").optJSONArray("Node");
            if (nodeArray != null) {
                for (int i = 0, len = nodeArray.length(); i < len; i++) {
                    final JSONObject node = nodeArray.getJSONObject(i);
                    final IC8Node fav = new C8Node(node);
                    // This is null when the node's URL was not listed as a favorite item.
                    final String favoriteURL = mapNodes.get(fav.getUrl());
                    fav.setFavUrl(favoriteURL);
                    newFavorites.put(fav.getUrl(), fav);
                }
            }
        }

        user.setFavorites(newFavorites);
        return true;
    }

    /**
     * Like saveVerion: stores the installed versionName under the account version key and only
     * prints a failure.
     */
    public static void saveVersion() {
        String version = "";
        try {
            version = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0).versionName;
            SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
            editor.putString("com.melritia.preferences.pref_account_version", version);
            editor.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Localized label of the All filter entry.
     */
    public final static CharSequence ALL() {
        return App.getApplication().getString(R.string.filter_styles_item_all);
    }

    /**
     * Prefers the translated attribute and falls back to the raw one. Returns null when neither
     * exists or when the node or id is null.
     */
    public static String getEnumLocalized(IC8Node node, String attrId) {
        if (node == null || attrId == null) return null;

        if (node.getChangeAttributes() == null) {
            return null;
        }

        C8ChangeNodeAttribute attr = node.getChangeAttributesTranslated().get(attrId);
        if (attr == null) attr = node.getChangeAttributes().get(attrId);
        return attr != null ? attr.getValue() : null;
    }

    /**
     * Null-tolerant single-value read: a null node, id, attribute map or attribute gives null.
     */
    public static String getValue(IC8Node node, String attrId) {
        if (node == null || attrId == null) return null;

        if (node.getChangeAttributes() == null) {
            return null;
        }

        return node.getChangeAttributes().get(attrId) != null ?
                node.getChangeAttributes().get(attrId).getValue() : null;
    }

    /**
     * Tolerates nulls in the same way as getValue, but returns an empty array instead of null.
     */
    public static String[] getValues(IC8Node node, String attrId) {
        if (node == null || attrId == null) return new String[0];

        if (node.getChangeAttributes() == null) {
            return new String[0];
        }

        return node.getChangeAttributes().get(attrId) != null ?
                node.getChangeAttributes().get(attrId).getValues() : new String[0];
    }

    /**
     * Only a value equal to true, ignoring case, is true. A present attribute with any other text
     * gives false, and a missing attribute gives defValue.
     */
    public static boolean getBoolean(IC8Node node, String attrId, final boolean defValue) {
        if (node == null || attrId == null) return defValue;
        if (node.getChangeAttributes() == null) {
            return defValue;
        }

        return node.getChangeAttributes().get(attrId) != null ?
                node.getChangeAttributes().get(attrId).getValue().equalsIgnoreCase("true") : defValue;
    }

    /**
     * When the attribute is absent it is created with type boolean and the text true or false;
     * otherwise the existing value is rewritten. A null node or id throws.
     */
    public static void setBoolean(IC8Node node, String attrId, boolean value) {
        if (node == null || attrId == null) throw new RuntimeException("!!!!!!Error.setBoolean null value");

        final String svalue = "" + value;
        C8ChangeNodeAttribute attr = node.getChangeAttributes().get(attrId);
        if (attr == null) {
            attr = new C8ChangeNodeAttribute(attrId, "boolean", svalue);
            node.putChangeAttribute(attr);

        } else {
            attr.setValue(svalue);
        }
    }

    /**
     * The attribute holds seconds as a long, and the result is in milliseconds, so 120 gives
     * 120000. A missing node, id, attribute or value, or a non-numeric value, is logged and gives
     * 0; the node overload of getLocalFormattedDateTime shows 0 as not set.
     */
    public static long getLongTimeInMs(IC8Node node, String attrId) {
        if (node == null || attrId == null) {
            Log.e(TAG, "!!!!!!!!!!!Error getLongTimeInSecs null params");
            return 0;
        }

        C8ChangeNodeAttribute attr = node.getChangeAttributes().get(attrId);
        if (attr == null) {
            Log.e(TAG, "!!!!!!!!!!!Error getLongTimeInSecs no entry " + attrId + " in node " + node.getUrl());
            return 0;
        }

        final String value = attr.getValue();
        if (value == null) {
            Log.e(TAG, "!!!!!!!!!!!Error getLongTimeInSecs entry " + attrId + " returns null string for node " + node.getUrl());
            return 0;
        }

        long result;
        try {
            result = Long.parseLong(value);
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!Error entry " + attrId + " is not time in node " + node.getUrl());
            return 0;
        }

        return result * 1000L;
    }

    /**
     * Makes the same checks as getLongTimeInMs, and every failure returns 0, so a stored 0 cannot
     * be told apart from an error.
     */
    public static int getInteger(IC8Node node, String attrId) {
        if (node == null || attrId == null) {
            Log.e(TAG, "!!!!!!!!!!!Error getInteger null params");
            return 0;
        }

        C8ChangeNodeAttribute attr = node.getChangeAttributes().get(attrId);
        if (attr == null) {
            Log.e(TAG, "!!!!!!!!!!!Error getInteger no entry " + attrId + " in node " + node.getUrl());
            return 0;
        }

        final String value = attr.getValue();
        if (value == null) {
            Log.e(TAG, "!!!!!!!!!!!Error getInteger entry " + attrId + " returns null string for node " + node.getUrl());
            return 0;
        }

        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!Error getInteger entry " + attrId + " is not integer in node " + node.getUrl());
            return 0;
        }

        return result;
    }

    public static String getLocalFormattedDateTime(IC8Node node, String attrId) {
        final long time = ActivityUtils.getLongTimeInMs(node, attrId);

        if (time == 0) {
            return App.getApplication().getString(R.string.time_not_set);
        }

        return ActivityUtils.getLocalFormattedDateTime(time);
    }

    /**
     * Runs only when parentNode's own type equals nodeChildType. Each map item whose refKey value
     * equals parentNode's URL receives parentNode as a child through putChild.
     */
    public static <NODE extends IC8Node> void addChildByRef(final IC8Node parentNode, final String nodeChildType,
                                                            final Map<String, NODE> nodesMap, final String refKey) {
        if (!parentNode.getType().equals(nodeChildType)) {
            return;
        }

        //Find Child By its Reference
        final Iterator<String> it = nodesMap.keySet().iterator();
        final String parentURL = parentNode.getUrl();

        while (it.hasNext()) {
            final NODE item = nodesMap.get(it.next());
            String ref = ActivityUtils.getValue(item, refKey);
            if (parentURL.equals(ref)) {
                item.putChild(parentNode);
            }
        }
    }

    /**
     * For a node of the given type, each URL in its refMapAttr values is looked up in map and
     * attached as a child. URLs missing from map are logged and skipped, and a missing attribute
     * is logged and adds nothing.
     */
    public static void addChildsByRef(final IC8Node node,
                                      final String type,
                                      final String refMapAttr,
                                      final Map<String, IC8Node> map) {
        if (!node.getType().equals(type)) return;

        final C8ChangeNodeAttribute attr = node.getChangeAttributes().get(refMapAttr);

        if (attr == null) {
            Log.e(TAG, "!!!!!!!!!!!Error no reference map in node " + node.getUrl() + " ket:" + refMapAttr);
            return;
        }

        final String[] urls = attr.getValues();
        for (final String url : urls) {
            IC8Node child = map.get(url);
            if (child != null) {
                node.putChild(child);
            } else {
                Log.e(TAG, "!!!!!!!!!!!Error no child with URL:" + url + " found");
            }
        }
    }

    /**
     * Returns the first node with an equal URL, or null. Each node in the list needs a non-null
     * URL.
     */
    public static IC8Node findNode(final String url, final List<IC8Node> nodes) {
        for (final IC8Node node : nodes) {
            if (node.getUrl().equals(url)) return node;
        }

        return null;
    }

    /**
     * Matches the value of refAttr, not the node's own URL. Nodes whose reference is empty or
     * missing are skipped.
     */
    public static IC8Node findNodeByRef(final String url, final String refAttr, final List<IC8Node> nodes) {
        for (final IC8Node node : nodes) {
            final String ref = ActivityUtils.getValue(node, refAttr);
            if (TextUtils.isEmpty(ref)) continue;
            if (ref.equals(url)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Appends each character of str as its own one-character string.
     */
    public static void fillChars(ArrayList<String> list, String str) {
        final char[] chars = str.toCharArray();
        for (final char c : chars) {
            list.add("" + c);
        }
    }

    /**
     * Splits a display value for character-by-character handling. A fraction with a whole part
     * keeps the fraction together: 1 1/2 gives 1, a space, then 1/2. A lone fraction stays one
     * item. Anything else becomes single characters, so 12.5 gives 1, 2, the period and 5. A slash
     * or blank counts only after the first character.
     */
    public static ArrayList<String> getArrayString(final String value) {
        final ArrayList<String> array = new ArrayList<String>(10);
        final boolean hasSlash = value.indexOf('/') > 0;
        final boolean containBlank = value.indexOf(' ') > 0;

        if (hasSlash) {
            if (containBlank) {
                final String[] split = value.split(" ");
                fillChars(array, split[0]);
                array.add(" ");
                array.add(split[1]);

            } else {
                array.add(value);
            }
        } else {
            fillChars(array, value);
        }

        return array;
    }

    /**
     * Parses decimal, fraction or mixed-number text. The fraction takes the sign of the whole
     * part: 1 1/2 gives 1 + 1 x 0.5 = 1.5, and -1 1/2 gives -1 + (-1) x 0.5 = -1.5. 3/4 gives
     * 0.75. Parse errors propagate as NumberFormatException.
     */
    public static double getDouble(final String s) {
        final boolean hasSlash = s.indexOf('/') > 0;
        final boolean containBlank = s.indexOf(' ') > 0;

        if (hasSlash) {
            if (containBlank) {
                final String[] split = s.split(" ");
                double _int = Double.parseDouble(split[0]);
                double dec = getDoubleFromFraction(split[1]);
                return _int + (int) Math.signum(_int) * dec;
            } else {
                return getDoubleFromFraction(s);
            }
        } else {
            return Double.parseDouble(s);
        }
    }

    /**
     * Numerator over denominator, each trimmed. Text with no slash, or with more than one, returns
     * the first number alone.
     */
    public static double getDoubleFromFraction(String s) {
        final String[] split = s.split("/");
        double num = Double.parseDouble(split[0].trim());
        return split.length == 2 ? num / Double.parseDouble(split[1].trim()) : num;
    }

    /**
     * Concatenates the pieces in order, the inverse of getArrayString.
     */
    public static String getStringVal(ArrayList<String> value) {
        final StringBuffer buffer = new StringBuffer(10);
        for (final String s : value) {
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * densityDpi / 160 is the scale factor, so 10 dp at 480 dpi gives 30 px; pxToDP divides by the
     * same factor.
     */
    public static float dpToPx(float dp, final Context context) {
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return dp * (densityDpi / 160f);
    }

    public static float pxToDP(float px, final Context context) {
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return px * 160f / densityDpi;
    }

    /**
     * Fills the caller's Point with the default display's size.
     */
    public static void getWindowDimensions(Point size) {
        final WindowManager wm = (WindowManager) App.getApplication().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getSize(size);
    }

    /**
     * Replaces every occurrence of the i-th placeholder in C8Constants.TEMPLATE_PARAMS with
     * params[i]. A replacement that fails, for example for a null param or for more params than
     * placeholders, is printed and skipped, and the others still apply.
     */
    public static final String getTemplate(final String template, String... params) {
        String result = template;

        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                try {
                    final String param = params[i];
                    result = result.replace(C8Constants.TEMPLATE_PARAMS[i], param);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Console check of rounding. It prints sample values through the shared FORMAT3DECIMAL under
     * HALF_UP and HALF_EVEN, then a table of inch fractions at four accuracies. The rounding mode
     * and fraction digits it sets stay on that shared format, which is also localFormat.
     */
    public static void main(String[] args) {
        {
            final NumberFormat nf = FORMAT3DECIMAL;
            nf.setMaximumFractionDigits(2);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            System.out.println("HALF_UP FORMAT3DECIMAL");
            System.out.println(nf.format(0.655));
            System.out.println(nf.format(0.656));
            System.out.println(nf.format(2.645));
            System.out.println(nf.format(2.635));
            System.out.println(nf.format(2.625));
            System.out.println(nf.format(2.615));
            System.out.println(nf.format(2.605));

            nf.setRoundingMode(RoundingMode.HALF_EVEN);
            System.out.println("HALF_EVEN FORMAT3DECIMAL");
            System.out.println(nf.format(0.655));
            System.out.println(nf.format(0.656));
            System.out.println(nf.format(2.645));
            System.out.println(nf.format(2.635));
            System.out.println(nf.format(2.625));
            System.out.println(nf.format(2.615));
            System.out.println(nf.format(2.605));

        }

        {
            final NumberFormat nf = FORMAT3DECIMAL;
            nf.setMinimumIntegerDigits(1);
            nf.setMaximumFractionDigits(2);

            nf.setRoundingMode(RoundingMode.HALF_UP);
            System.out.println("HALF_UP");
            System.out.println(nf.format(0.655));
            System.out.println(nf.format(0.656));
            System.out.println(nf.format(2.645));
            System.out.println(nf.format(2.635));
            System.out.println(nf.format(2.625));
            System.out.println(nf.format(2.615));
            System.out.println(nf.format(2.605));

            nf.setRoundingMode(RoundingMode.HALF_EVEN);

            System.out.println("HALF_EVEN");
            System.out.println(nf.format(0.655));
            System.out.println(nf.format(0.656));
            System.out.println(nf.format(2.645));
            System.out.println(nf.format(2.635));
            System.out.println(nf.format(2.625));
            System.out.println(nf.format(2.615));
            System.out.println(nf.format(2.605));
        }

        {
            // Samples 257 centimetre values from -1.27, which INCH_PART turns into -0.5 inch, in
            // steps of 2/256 cm. The table crosses zero and shows the sign handling at each
            // fraction size.
            double space = 2.0;
            int sampleStep = 256;

            double step = space / sampleStep;

            FRACTION fraction = FRACTION.SIXTEEN;
            FRACTION frac2 = FRACTION.EIGHT;
            FRACTION frac4 = FRACTION.FOUR;
            FRACTION frac16 = FRACTION.TWO;

            for (int i = 0; i <= sampleStep; i++) {
                double start = -1.27;
                final double value = start + i * step;
                final String str = SIZE_UNITS.INCH_PART.getDisplayString(value, frac16);
                final String str4 = SIZE_UNITS.INCH_PART.getDisplayString(value, frac4);
                final String str8 = SIZE_UNITS.INCH_PART.getDisplayString(value, frac2);
                final String str16 = SIZE_UNITS.INCH_PART.getDisplayString(value, fraction);
                System.out.println("" + String.format("%3d", i) + ":" + String.format("%.3f", value) + "|" + str + " |" + str4 + " |" + str8 + " |" + str16);
            }

        }
    }

    /**
     * A fragment is active when added, not detached and not being removed. A null fragment is
     * inactive.
     */
    public static boolean isFragmentUIActive(final Fragment fragment) {
        if (fragment == null) return false;

        return fragment.isAdded() &&
                !fragment.isDetached() &&
                !fragment.isRemoving();
    }

    /**
     * Opens the target of a KlassBundle. A fragment class is created with its no-argument
     * constructor and swapped in through openFragmentBundle, and the fragment is returned.
     * Otherwise an activity class is started single-top with the bundle as extras, for a result
     * when a code is set, and the host activity is returned. Returns null when creation fails or
     * when neither class is set. Any pending toast is cancelled first.
     */
    public static Object openKlassBundle(final KlassBundle item, final FragmentActivity activity, int container) {
        final App app = App.getApplication();

        app.cancelToast();

        Class klass = item.getKlass();
        if (klass != null) {
            try {
                final Fragment fragment = (Fragment) klass.newInstance();
                ActivityUtils.openFragmentBundle(item.getBundle(), fragment, activity, container);
                return fragment;
            } catch (Throwable e) {
                Log.e(TAG, "Failed to instantiate class:" + klass.getName(), e);
                return null;
            }
        } else {
            final Class klass1 = item.getKlassActivity();
            if (klass1 != null) {
                Intent intent = new Intent(activity, klass1);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Integer code = item.getCode();
                if (item.getBundle() != null) {
                    intent.putExtras(item.getBundle());
                }

                if (code == null) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivityForResult(intent, code);
                }

                return activity;

            } else {
                Log.e(TAG, "Unable to execute menu ");
                return null;
            }
        }
    }

    /**
     * Replaces the container's content, tags the fragment with its class name and adds the change
     * to the back stack, so Back restores the previous fragment. refreshBaseFragment finds
     * fragments by this tag. The commit runs asynchronously and must come before the activity
     * saves its state.
     */
    public static void openFragmentBundle(final Bundle bundle, final Fragment fragment, final FragmentActivity activity, int container) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();

        fragmentManager.beginTransaction()
                .replace(container, fragment, fragment.getClass().getName())
                .addToBackStack(null)
                .commit();
        Log.d(TAG, "Added new fragment " + fragment.getClass().getSimpleName());
    }

    /**
     * When the class cannot be instantiated, its name is shown as an error.
     */
    public static void openFragment(final FragmentBaseKlassBundle item, final FragmentActivity activity, int container) {
        Log.d(TAG, "Open fragment for menu action:" + item.getFragmentBase().getName());
        try {
            final FragmentBase fragment = (FragmentBase) item.getFragmentBase().newInstance();
            openFragmentBundle(item.getBundle(), fragment, activity, container);

        } catch (Throwable t) {
            App.getApplication().showError(item.getFragmentBase().getName());
        }
    }

    /**
     * Pops every back stack entry, back to the fragments added without the back stack.
     */
    public static void clearBackStack(final FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.
                popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The title is cleared and the action bar's title display is turned off, so only the
     * navigation icon and the home-as-up control show. setSupportActionBar must come before the
     * getSupportActionBar calls, which then return the toolbar's action bar.
     */
    public static void setupMainToolbar(final Toolbar toolbar, int resID, final AppCompatActivity activity) {
        toolbar.setNavigationIcon(resID);
        toolbar.setTitle("");
        toolbar.setTitleTextAppearance(activity, R.style.humberto_toolbar_title);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Same setup as setupMainToolbar, but the given title is set on the toolbar itself; the action
     * bar's own title display stays off.
     */
    public static void setupToolbarAsBackTitle(Toolbar toolbar, final AppCompatActivity activity, String title) {
        toolbar.setTitle(title);
        toolbar.setTitleTextAppearance(activity, R.style.humberto_toolbar_title);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Looks up key:value in the empty-module localized data and returns value itself when no
     * translation exists.
     */
    public static String getLocalizedEnum(final String key, final String value) {
        final String find = key + ":" + value;
        String localized = LocalizedData.getInstance().getEmptyModuleValue(find);
        localized = TextUtils.isEmpty(localized) ? value : localized;
        return localized;
    }

    /**
     * Splits on the first colon: Color:Red looks up Color:Red and falls back to Red. Returns null
     * for null input, or when the colon is missing or comes first.
     */
    public static String getLocalizedEnum(final String value) {
        if (value != null) {
            final int index = value.indexOf(':');
            if (index > 0) {
                final String key = value.substring(0, index);
                final String name = value.substring(index + 1);

                return getLocalizedEnum(key, name);
            }
        }
        return null;
    }

    /**
     * Recreates the fragment's view by detaching and attaching it. A new thread only checks that
     * the activity is running, then posts the work to the UI thread, where fragment transactions
     * must run. The fragment must be registered with its class name as tag, as openFragmentBundle
     * does; otherwise the lookup gives null and the failure is only logged.
     */
    public static void refreshBaseFragment(final FragmentBaseOp fragment) {
        if (fragment == null || fragment.getActivity() == null) return;

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                if (fragment == null || !ActivityUtils.isActivityRunning(fragment.getActivity())) return;

                fragment.getActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                String tag = null;
                                try {
                                    tag = fragment.getClass().getName();
                                    Fragment frg = fragment.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
                                    FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.detach(frg).attach(frg).commit();

                                } catch (Throwable t) {
                                    Log.e(TAG, "!!!!!!!!!Problem refreshFragment " + tag, t);
                                }
                            }
                        }
                );

            }
        };

        final Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * True when the c864OrLater check passes and ContentJson is non-empty. When c867OrLater is
     * also true, Content must be empty as well, so with both checks true and both attributes
     * filled the result is false.
     */
    public static boolean isShowCanvasSnapshot(final IC8Node detail) {
        if (detail == null) return false;

        boolean compatible = C8Util.c864OrLater();
        C8ChangeNodeAttribute attr = detail.getChangeAttributes().get("Content");
        boolean compatible1 = attr != null && !TextUtils.isEmpty(attr.getValue()) ? true : false;
        C8ChangeNodeAttribute attr2 = detail.getChangeAttributes().get("ContentJson");
        boolean compatible2 = attr2 != null && !TextUtils.isEmpty(attr2.getValue()) ? true : false;

        return compatible && compatible2 && (!C8Util.c867OrLater() || !compatible1);
    }

    /*
     * Drop all data in all sources
     *
     * */

    public static void onCmdLogout() {
        // All local data is wiped before the splash activity opens.
        clearData();
        NavigationManager.getInstance().openActivity(SplashScreenActivity.class);
    }

    /**
     * Clears preferences, fragment data and persistence, but keeps the user's name and server URL.
     * The user is read first, because the clearing steps drop it. Afterwards a fresh C8User built
     * from only the name and the server URL is set and saved. Each step's failure is ignored, so
     * later steps still run.
     */
    public static void clearData() {
        final C8User user = App.getApplication().getC8user();
        App.getApplication().setLogging(false);
        try {
            ActivityUtils.clearCache();
        } catch (Throwable t) {
            //Nothing to do
        }

        try {
            App.getApplication().clearFragmentDataAll();
        } catch (Throwable t) {
            //Nothing to do
        }

        try {
            PersistenceManager.getInstance().saveUser(user);
        } catch (Throwable t) {
            //Nothing to do
        }

        try {
            PersistenceManager.getInstance().clearAll();
        } catch (Throwable t) {
            //Nothing to do
        }

        if (user != null) {
            C8User newUser = new C8User(user.getUserName(), null, user.getServerURL());
            App.getApplication().setC8user(newUser);
            PersistenceManager.getInstance().saveUser(newUser);
            App.getApplication().setLogging(false);
        }
    }

    /**
     * The fragment-data flag, false when absent, marks a pending click block. When it is set, the
     * block is lifted and the flag removed.
     */
    public static void checkAndClearBlocking() {
        final boolean blocked = (Boolean) App.getApplication().getFragmentData("OnClickSafeListener.unblock", Boolean.valueOf(false));

        if (blocked) {
            ActivityUtils.clearBlocking();
        }
    }

    public static void clearBlocking() {
        OnClickSafeListener.unblock();
        App.getApplication().clearFragmentDataEntry("OnClickSafeListener.unblock");
    }


    /**
     * Relaunches the app's launcher activity in a new task that replaces the current one. NEW_TASK
     * is required because the start comes from the application context. Any click block is lifted
     * first, so the new UI accepts taps.
     */
    public static void restartApplication(final Activity activity) {
        Log.i(TAG, "restartApplication");
        clearBlocking();
        final Intent mStartActivity = App.getApplication().getBaseContext().getPackageManager().getLaunchIntentForPackage(
                App.getApplication().getBaseContext().getPackageName());

        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        App.getApplication().startActivity(mStartActivity);

        if (activity != null) {
            activity.finish();
        }
    }

    /*
     * Start SSO
     *
     * */

    public static void onNewLogin(final boolean sso) {
        //Clear the SSO session, it changes every login
        VolleyHttpClient.setSsoSession(null);
    }

    /**
     * Clears the SSO session, then shows the SSO login dialog for the server's idp-redirect path.
     * The join leaves exactly one slash whether or not the server URL ends with one. The
     * transaction goes on the back stack under FragmentSSOLogin.TAG.
     */
    public static void openSso(final FragmentActivity activity, final C8User user, final ISsoListener listener) {
        VolleyHttpClient.setSsoSession(null);
        String url = user.getServerURL();
        String fullUrl = url.endsWith("/") ? url + "csi-requesthandler/sso/idp-redirect" : url + "/" + "csi-requesthandler/sso/idp-redirect";
        final FragmentSSOLogin fragmentSSOLogin =
                FragmentSSOLogin.newInstance(fullUrl, listener);

        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        ft.addToBackStack(FragmentSSOLogin.TAG);
        fragmentSSOLogin.show(ft, FragmentSSOLogin.class.getName());
    }

    public static void blockUser(final Activity activity, boolean block) {
        blockUser(block);
    }

    /**
     * Sets or lifts the click block through OnClickSafeListener.
     */
    public static void blockUser(boolean block) {
        if (block) {
            OnClickSafeListener.block();
        } else {
            OnClickSafeListener.unblock();
        }
    }

    /**
     * Builds and posts one NodeProcessor request. It appends to the target node's DataSheetImages,
     * sets Scale and the XML-escaped Content on the SVG node, then flushes. The token defaults to
     * CHANGE_SVG and is returned so the caller can match the callback. Send failures are logged,
     * and the token is returned anyway.
     */
    public static String changeSvg(String requestToken, final C8User user,
                                   final String targetNodeUrl, final String referenceSvgNodeUrl, final String scale,
                                   final String rawSvg, final ICustomCallbackSelectors callback) {
        if (requestToken == null) {
            requestToken = "CHANGE_SVG";
        }

        final Map<String, String> valueMap = new HashMap<String, String>(10);
        valueMap.put("SessionURL", user.getSessionToken());
        valueMap.put("Fmt.AC.Rights", "Current");
        valueMap.put("Fmt.Attr.Info", "Mid");
        valueMap.put("ReturnNodes", "true");
        valueMap.put("Module", "NodeProcessor");
        valueMap.put("Operation", "Execute");
        valueMap.put("OutputJSON", "2");

        //Append to the data sheet images of the target node
        final C8ChangeNode targetNode = new C8ChangeNode(targetNodeUrl);
        targetNode.addNode(new C8ChangeNodeAttributeValueOp("DataSheetImages", "reflist", "Append"));

        //Update scale and content of the SVG node
        final C8ChangeNode svgNode = new C8ChangeNode(referenceSvgNodeUrl);
        svgNode.addNode(new C8ChangeNodeAttribute("Scale", "float", scale));
        final String encodedSvg = C8Util.escapeXMLChars(rawSvg);
        Log.d(TAG, "Encoded SVG=\r\n" + encodedSvg);
        svgNode.addNode(new C8ChangeNodeAttribute("Content", "string", encodedSvg));

        // The single placeholder takes both nodes' XML, target node first.
        final String xml = C8Constants.getTemplate(
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____<FlushChanges/></NODES_OPERATIONS>",
                true, targetNode.toXml() + svgNode.toXml());

        try {
            valueMap.put("UpdatedNodes", xml);
            Log.d(TAG, "xml=\r\n" + xml);

            VolleyHttpClient.getInstance().send(
                    1, // POST
                    requestToken,
                    user.getServerURL(),
                    callback,
                    valueMap, null,
                    null, C8WebService.REQUEST_TOKENS);

        } catch (Throwable t) {
            Log.e(TAG, "changeSvg", t);
        }

        return requestToken;
    }

    /**
     * Returns an UploadRequest that has not been started; the caller starts it with
     * UploadService.startUpload. Only the target node's Content is set, written with toLongXml.
     * The session parameter comes from the app's current user and is named SecurityTokenURL for
     * SSO users and SessionURL otherwise. Retries are disabled, so a failed upload is not resent.
     */
    public static UploadRequest changeSvg870Request(final C8User user,
                                                    final String tempFile, final String targetNodeUrl, final String referenceSvgNodeUrl, final String rawSvg) {

        final C8User c8user = App.getApplication().getC8user();
        String protocolPath = C8WebService.getServerFullUrlPath(c8user);

        UploadRequest request = new UploadRequest(App.getApplication(), UPLOAD_SVG_ID, protocolPath);
        request.addParameter("Module", "NodeProcessor");
        request.addParameter("Report", "false");
        request.addParameter("Fmt.AC.Rights", "Current");
        request.addParameter("Fmt.Attr.Info", "Mid");
        request.addParameter("OutputJSON", "2");
        request.addParameter("Operation", "Execute");
        request.addParameter(c8user.isSso() ? "SecurityTokenURL" : "SessionURL", c8user.getSessionToken());
        request.addParameter("ReturnNodes", "true");

        final C8ChangeNode node = new C8ChangeNode(targetNodeUrl);
        final String encodedSvg = C8Util.escapeXMLChars(rawSvg);
        Log.d(TAG, "Encoded SVG=\r\n" + encodedSvg);
        node.addNode(new C8ChangeNodeAttribute("Content", "string", encodedSvg));

        final String xml = C8Constants.getTemplate(
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____<FlushChanges/></NODES_OPERATIONS>",
                true, node.toLongXml());

        request.addParameter("UpdatedNodes", xml);
        Log.d(TAG, "xml=\r\n" + xml);

        request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Upload Notification", "upload in progress", "upload completed successfully", "upload error", false);
        request.setNotificationClickIntent(null);
        request.setMaxRetries(0);

        return request;
    }

    /**
     * Builds and starts the migration upload. Returns false only when building or starting throws.
     */
    public static boolean setSVGNodeMigrationFromSVGtoJSON(final String url) {
        try {
            final C8User user = App.getApplication().getC8user();
            final UploadRequest request = ActivityUtils.migrateSvg870Request(user, url);
            UploadService.startUpload(request);

        } catch (Exception exc) {
            Log.e("setSVGNodeMigrationFromSVGtoJSON", exc.getLocalizedMessage(), exc);
            return false;
        }

        return true;
    }

    /**
     * Wraps a Migration call for targetNodeUrl in the same NODES_OPERATIONS envelope, ending in
     * FlushChanges, that the SVG updates use. The request uses the same session parameter naming
     * as changeSvg870Request, and retries are off.
     */
    public static UploadRequest migrateSvg870Request(final C8User user, final String targetNodeUrl) {
        final C8User c8user = App.getApplication().getC8user();
        String protocolPath = C8WebService.getServerFullUrlPath(c8user);

        UploadRequest request = new UploadRequest(App.getApplication(), UPLOAD_SVG_MIGRATION_ID, protocolPath);
        request.addParameter("Module", "NodeProcessor");
        request.addParameter("Fmt.AC.Rights", "Current");
        request.addParameter("Fmt.Attr.Info", "Mid");
        request.addParameter("OutputJSON", "2");
        request.addParameter("Operation", "Execute");
        request.addParameter(c8user.isSso() ? "SecurityTokenURL" : "SessionURL", c8user.getSessionToken());
        request.addParameter("ReturnNodes", "true");

        final String migration = C8Constants.getTemplate("<Call Module=\"Migration\" Operation=\"SVGNodeMigrationFromSVGtoJSON\"><Parameter Id=\"URL\" Type=\"ref\" Value=\"____PAR1____\"/></Call>",
                true, targetNodeUrl);

        final String xml = C8Constants.getTemplate(
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____<FlushChanges/></NODES_OPERATIONS>",
                true, migration);

        request.addParameter("UpdatedNodes", xml);
        Log.d(TAG, "xml=\r\n" + xml);

        request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Upload Notification", "upload in progress", "upload completed successfully", "upload error", false);
        request.setNotificationClickIntent(null);
        request.setMaxRetries(0);

        return request;
    }


    /**
     * Posts CREATE_EMTY_SVG_NODE with its six placeholders filled in argument order: url,
     * nodeType, targetNodeUrl, targetAttributeId, svgContent, initialScale. The token defaults to
     * makeEmtySvgNodePage and is returned. Unlike changeSvg, this method does not catch send
     * errors.
     */
    public static String makeEmtySvgNodePage(String mRequestToken, final C8User user,
                                             final String url, final String nodeType, final String targetNodeUrl,
                                             final String targetAttributeId, final String svgContent,
                                             final String initialScale, final ICustomCallbackSelectors callback) {
        if (mRequestToken == null) {
            mRequestToken = "makeEmtySvgNodePage";
        }

        Log.d(TAG, "Make node:" + url + " Author ID:" + user.getUserNodeId() + " createNodeUrl:" + url + " nodeType:" + nodeType + " changeNodeUrl:" + targetNodeUrl + " Attribute ID:" + targetAttributeId);
        final Map<String, String> valueMap = new HashMap<String, String>(10);
        valueMap.put("SessionURL", user.getSessionToken());
        valueMap.put("OutputJSON", "2");
        valueMap.put("Module", "NodeProcessor");
        valueMap.put("Fmt.AC.Rights", "Current");
        valueMap.put("Fmt.Attr.Info", "ValueOnly");
        valueMap.put("Operation", "Execute");
        valueMap.put("ReturnNodes", "true");

        final String xml = C8Constants.getTemplate(CREATE_EMTY_SVG_NODE, true, url, nodeType, targetNodeUrl, targetAttributeId, svgContent, initialScale);
        Log.d(TAG, "xml:\n" + xml);
        valueMap.put("UpdatedNodes", xml);

        VolleyHttpClient.getInstance().send(
                1, // POST
                mRequestToken,
                user.getServerURL(),
                callback,
                valueMap, null,
                null, C8WebService.REQUEST_TOKENS);

        return mRequestToken;
    }

    /**
     * Counts the characters after the first comma or period and ignores a percent sign: 0.000
     * gives 3, 12,5% gives 1 and 5 gives 0.
     */
    public static final int getDecimalsNumber(final String str) {
        final String value = str.replace("%", "");
        final String[] split = value.split("[,.]");
        if(split.length == 1) return 0;
        return split[1].length();
    }

    /**
     * Requests one configuration node by URL through searchNodesByUrls under the token
     * getUserConfigParams, for the current user. The result arrives in callback.
     */
    public static void getUserConfigParams(final ICustomCallbackSelectors callback) {
        final Collection<String> userConfigs = new ArrayList<String>(1);
        userConfigs.add("centric://REFLECTION/INSTANCE/ProductSpecAdmin/null");
        C8WebService.getInstance().searchNodesByUrls("getUserConfigParams",
                App.getApplication().getC8user(),
                userConfigs,
                callback);
    }

    /**
     * Takes the first ResultNode as the size-chart settings and saves it as ProductSpecAdmin,
     * which getNodeFractionSettings loads while its cache is empty. The cached node is not
     * replaced here; setNodeFactionSettings does that. A missing NODES object or ResultNode array
     * throws.
     */
    public static IC8Node processSizeConfig(final C8Response response) throws JSONException {
        final JSONObject json = response.getJsonObject();
        final JSONObject nodes = json.optJSONObject("NODES");
        final JSONArray nodesArray = nodes.optJSONArray("ResultNode");
        final JSONObject setting = nodesArray.getJSONObject(0);
        IC8Node node = AttrMetaInfo.buildFullIC8Node(setting);
        PersistenceManager.getInstance().setProductSpecAdmin(node);
        return node;
    }

    /**
     * Prefers the first Node entry and falls back to the first ResultNode. If neither can be read,
     * null is stored. In every case the result is saved and made the current user settings, which
     * recomputes the separators and patterns.
     */
    public static IC8Node processUserLocaleConfig(final C8Response response) throws JSONException {
        JSONObject setting = null;

        try {
            final JSONObject json = response.getJsonObject();
            final JSONObject nodes = json.optJSONObject("NODES");
            final JSONArray nodesArray = nodes.optJSONArray("Node");
            setting = nodesArray.getJSONObject(0);
        } catch (Throwable t) {
            Log.i(TAG, "=========== No user define locale");
        }

        IC8Node node = null;
        if (setting != null) {
            node = AttrMetaInfo.buildFullIC8Node(setting);
        } else {
            try {
                final JSONObject json = response.getJsonObject();
                final JSONObject nodes = json.optJSONObject("NODES");
                final JSONArray nodesArray = nodes.optJSONArray("ResultNode");
                final JSONObject setting1 = nodesArray.getJSONObject(0);
                node = AttrMetaInfo.buildFullIC8Node(setting1);
            } catch (Throwable t) {
                Log.e(TAG, "=========== No user define locale", t);
            }
        }

        PersistenceManager.getInstance().setUserLocaleSettings(node);
        setNodeUserSettings(node);

        return node;
    }

    /**
     * A null context is dead, and an Activity is dead once finishing or destroyed. Any other
     * context counts as alive.
     */
    public static boolean isContextAlive(final Context context) {
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops the progress indicator first. Then it shows the server's error string when there is
     * one, else text, else the generic unknown-error string.
     */
    public static void onRequestFailure(final IFeedback feedback, final C8ResponseData responseData, String text) {
        if (feedback != null) {
            feedback.setProgressStatus(false);
        }

        final C8Response c8Response = responseData != null ? responseData.c8Response : null;
        if (c8Response != null && c8Response.getErrorString() != null) {
            text = c8Response.getErrorString();
        }
        if (text == null)
            text = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);

        App.getApplication().showError(text);
    }

    /**
     * Treats the literal text null like an empty string. A null reference gives false.
     */
    public static final boolean isEmtyOrNull(final String value) {
        return "null".equals(value) || "".equals(value);
    }

    /**
     * Denominators for inch fractions. Each numeric constant and its _STR twin carry the same
     * pair, such as 2 and 1/2 for TWO and TWO_STR. find matches only the _STR constants and
     * returns null for any other text.
     */
    public static enum FRACTION {
        TWO(2),
        FOUR(4),
        EIGHT(8),
        SIXTEEN(16),
        TWO_STR("1/2"),
        FOUR_STR("1/4"),
        EIGHT_STR("1/8"),
        SIXTEEN_STR("1/16");

        final int fraction;
        final String strFraction;

        private FRACTION(final int fraction) {
            this.fraction = fraction;
            strFraction = "1/" + fraction;
        }

        /**
         * Parses the number after the slash, so 1/16 gives 16.
         */
        private FRACTION(final String strFraction) {
            this.fraction = Integer.parseInt(strFraction.split("/")[1]);
            this.strFraction = strFraction;
        }

        public int getFraction() {
            return fraction;
        }

        public String getFractionStr() {
            return strFraction;
        }

        public static FRACTION find(final String strFraction) {
            if (TWO_STR.getFractionStr().equals(strFraction)) return TWO_STR;
            if (FOUR_STR.getFractionStr().equals(strFraction)) return FOUR_STR;
            if (EIGHT_STR.getFractionStr().equals(strFraction)) return EIGHT_STR;
            if (SIXTEEN_STR.getFractionStr().equals(strFraction)) return SIXTEEN_STR;

            return null;
        }
    }

    /**
     * coef is units per centimetre: 1 for CM, 10 for MM and 0.3937008, which is 1/2.54, for
     * inches. Values are held in centimetres; display multiplies by coef and parsing divides by
     * it. isDigit selects decimal text, and only INCH_PART uses the nearest fraction.
     */
    public static enum SIZE_UNITS {
        CM(1d, true, "CM"),
        MM(10d, true, "MM"),
        INCH_DEC(0.3937008, true, "IN - Decimal"),
        INCH_PART(0.3937008, false, "IN - Fraction");

        private final double coef;
        private final boolean isDigit;
        private final String descr;

        private SIZE_UNITS(double coef, boolean isDigit, final String descr) {
            this.coef = coef;
            this.isDigit = isDigit;
            this.descr = descr;
        }

        public String getDescr() {
            return descr;
        }

        /**
         * Empty text returns def[0], or -999 when no default is given. Decimal units parse with
         * the app-locale number format carrying the user separators and return 0 on a parse error;
         * 25 in MM gives 2.5 cm. INCH_PART parses fraction text with getDouble, so 1 1/2 gives 1.5
         * / 0.3937008, about 3.81 cm, and its parse errors propagate.
         */
        public double getValueCm(final String value, Float... def) {
            if (!TextUtils.isEmpty(value)) {
                if (isDigit) {
                    final DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(App.getApplication().getLocale());
                    final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(ActivityUtils.decimal_delimeter);
                    symbols.setGroupingSeparator(ActivityUtils.group_delimeter);
                    nf.setDecimalFormatSymbols(symbols);
                    try {
                        Number number = nf.parse(value);
                        return number.doubleValue() / coef;
                    } catch (Throwable t) {
                        return 0d;
                    }

                } else {
                    final double val = ActivityUtils.getDouble(value);
                    return val / coef;
                }

            } else {
                return def == null || def.length == 0 ? -999 : def[0].floatValue();
            }
        }

        /**
         * Decimal units use the shared three-decimal format. A negative value that rounds to zero
         * prints as -0.000 with a period separator and is shown as 0.000. INCH_PART shows the
         * nearest fraction.
         */
        public String getDisplayString(final double _value, final FRACTION frac) {
            double value = _value * coef;
            if (isDigit) {
                final String str = ActivityUtils.FORMAT3DECIMAL.format(value);
                return str.equals("-0.000") ? "0.000" : str;

            } else {
                return findClosest(value, frac);
            }
        }

        /**
         * accuracy indexes the formats from getDecimalFormatting, 0 to 4 decimals, and any other
         * value throws. formatFirstDigit restores the leading zero that the '#' patterns leave
         * out.
         */
        public String getDisplayStringNoEmpty(final double _value, final FRACTION frac, int accuracy) {
            double value = _value * coef;
            if (isDigit) {
                final NumberFormat format = getDecimalFormatting(accuracy);
                format.setRoundingMode(ROUNDING_MODE_LOCALIZED);
                final String str = format.format(value);

                return formatFirstDigit(str);

            } else {
                return findClosest(value, frac);
            }
        }

        /**
         * Rebuilds the static FORMAT_DECIMAL_NO_EMPTY_ARRAY on each call, with the user separators
         * laid over app-locale symbols. Index n gives exactly n decimals, zeros kept, with
         * grouping. Because the integer part is all '#', 0.5 at index 1 prints as .5.
         */
        public static NumberFormat getDecimalFormatting(int index) {
            final DecimalFormatSymbols symbols = new DecimalFormatSymbols(App.getApplication().getLocale());
            symbols.setDecimalSeparator(ActivityUtils.decimal_delimeter);
            symbols.setGroupingSeparator(ActivityUtils.group_delimeter);
            FORMAT_DECIMAL_NO_EMPTY_ARRAY = new NumberFormat[]{
                    new DecimalFormat("#,###,###,###", symbols),
                    new DecimalFormat("#,###,###,###.0", symbols),
                    new DecimalFormat("#,###,###,###.00", symbols),
                    new DecimalFormat("#,###,###,###.000", symbols),
                    new DecimalFormat("#,###,###,###.0000", symbols),
            };

            return FORMAT_DECIMAL_NO_EMPTY_ARRAY[index];
        }

        /**
         * Adds the zero that such patterns leave out: .5 becomes 0.5, -,5 becomes -0,5 and -0
         * becomes 0.
         */
        public static final String formatFirstDigit(String str) {
            if (str.equals("-0")) {
                str = "0";

            } else if (str.startsWith(".") || str.startsWith(",")) {
                str = "0" + str;

            } else if (str.startsWith("-.") || str.startsWith("-,")) {
                str = "-0" + str.substring(1);
            }

            return str;
        }

        /**
         * Uses FORMAT_DECIMAL, which drops trailing zeros. Only the exact text -0 is changed to 0.
         */
        public String getDisplayStringNoEmptyDecimal(final double _value, final FRACTION frac) {
            double value = _value * coef;
            if (isDigit) {
                final String str = ActivityUtils.FORMAT_DECIMAL.format(value);
                return str.equals("-0") ? "0" : str;

            } else {
                return findClosest(value, frac);
            }
        }


        /**
         * Gives the nearest-fraction text from findSignedClosest, passed through formatFirstDigit.
         */
        public static String findClosest(double value, final FRACTION fract) {
            return formatFirstDigit(findSignedClosest(value, fract));
        }

        /**
         * Finds the multiple of 1/n nearest to value. It starts from the integer part truncated
         * toward zero and tests dec1 + i/n and dec1 - i/n for i from 1 to n. Only a strictly
         * smaller distance wins, and plus is tested before minus. counter records the winning
         * step. With FOUR and 2.3, dec1 is 2 and 2.25 wins at step 1.
         */
        public static String findSignedClosest(double value, final FRACTION fract) {
            final int dec1 = (int) value;
            final double delta1 = Math.abs(value - dec1);

            final int fraction = fract.getFraction();
            final double step = 1.0d / (double) (fraction);
            double localMin = value;
            double finalDeltaSign = delta1;
            int counter = 0;

            for (int i = 1; i <= fraction; i++) {
                final double add = step * (double) i;
                final double newValPlus = dec1 + add;
                final double deltaPlus = Math.abs(value - newValPlus);
                if (deltaPlus < finalDeltaSign) {
                    finalDeltaSign = deltaPlus;
                    localMin = newValPlus;
                    counter = i;
                }

                final double newValMinus = dec1 - add;
                final double deltaMinus = Math.abs(value - newValMinus);
                if (deltaMinus < finalDeltaSign) {
                    finalDeltaSign = deltaMinus;
                    localMin = newValMinus;
                    counter = i;
                }
            }

            String str = "";
            // Step 0 means the integer part itself is nearest. Step n means a whole unit away in
            // the value's direction: 2.9 with FOUR gives 3, and -0.95 gives -1.
            if (counter == 0) {
                str = dec1 + "";

            } else if (counter == fraction) {
                final int signum = Math.abs(value) < 1e-08 ? 0 : (int) Math.signum(value); //increase dec 3.5 -> 4 0.5->1 -0.5>-1
                final int newInt = dec1 + signum;
                str = newInt + "";

            } else {
                // A minus sign is added only when the integer part cannot carry it: -0.3 with FOUR
                // gives -1/4, while -1.3 gives -1 1/4 with the sign on the -1. 2.3 gives 2 1/4.
                String sign = localMin < 0 && dec1 > -1 ? "-" : "";
                String h = dec1 != 0 ? (dec1 + " ") : "";
                int fr[] = wholeDivide(counter, fraction);

                str = sign + h + fr[0] + "/" + fr[1];
            }

            return str;
        }

        /**
         * Halves both numbers while the numerator is even: 2/4 gives 1/2 and 6/16 gives 3/8. The
         * result is exact because every FRACTION denominator is a power of two, and callers pass
         * only steps 1 to n-1.
         */
        public static int[] wholeDivide(int a, int b) {
            while (a % 2 == 0) {
                a = a / 2;
                b = b / 2;
            }

            int[] res = new int[2];
            res[0] = a;
            res[1] = b;

            return res;
        }
    }

    /**
     * Same units and the same nearest-fraction logic as SIZE_UNITS. Decimal parsing and display
     * instead use the size-chart formats, whose decimal counts come from the settings node.
     */
    public static enum SIZE_UNITS_LOCALIZED {
        CM(1d, true, "CM"),
        MM(10d, true, "MM"),
        INCH_DEC(0.3937008, true, "IN - Decimal"),
        INCH_PART(0.3937008, false, "IN - Fraction");

        private final double coef;
        private final boolean isDigit;
        private final String descr;

        private SIZE_UNITS_LOCALIZED(double coef, boolean isDigit, final String descr) {
            this.coef = coef;
            this.isDigit = isDigit;
            this.descr = descr;
        }

        public String getDescr() {
            return descr;
        }

        /**
         * Decimal units parse with the absolute size-chart format and give 0 on a parse error.
         * Empty text gives def[0], or -999 when no default is given.
         */
        public double getValueCm(final String value, Float... def) {
            if (!TextUtils.isEmpty(value)) {
                if (isDigit) {
                    final DecimalFormat nf = ActivityUtils.getUserNumberFormatSizeChartAbsolute(true, null);
                    try {
                        //by design it is absolute measure
                        Number number = nf.parse(value);
                        return number.doubleValue() / coef;
                    } catch (Throwable t) {
                        return 0d;
                    }
                } else {
                    final double val = ActivityUtils.getDouble(value);
                    return val / coef;
                }

            } else {
                return def == null || def.length == 0 ? -999 : def[0].floatValue();
            }
        }

        /**
         * The tolerance and absolute displays differ only in the format, and so in the number of
         * decimals.
         */
        public String getDisplayStringTolerance(final double value, final FRACTION frac) {
            return getDisplayStringNoEmpty(value, frac, ActivityUtils.getUserNumberFormatSizeChartTolerance(true, null));
        }

        public String getDisplayStringAbsolute(final double value, final FRACTION frac) {
            return getDisplayStringNoEmpty(value, frac, ActivityUtils.getUserNumberFormatSizeChartAbsolute(true, null));
        }

        /**
         * The value is multiplied by coef first, and the given format's digits and rounding then
         * decide the text.
         */
        public String getDisplayStringNoEmpty(final double _value, final FRACTION frac, DecimalFormat format) {
            final double value = _value * coef;
            if (isDigit) {
                return format.format(value);

            } else {
                return findClosest(value, frac);
            }
        }

        /**
         * .5 becomes 0.5, -.5 becomes -0.5 and -0 becomes 0.
         */
        public static final String formatFirstDigit(String str) {
            if (str.equals("-0")) {
                str = "0";

            } else if (str.startsWith(".") || str.startsWith(",")) {
                str = "0" + str;

            } else if (str.startsWith("-.")) {
                str = "-0" + str.substring(1);
            }

            return str;
        }

        public String getDisplayStringNoEmptyDecimal(final double _value, final FRACTION frac) {
            double value = _value * coef;
            if (isDigit) {
                final String str = ActivityUtils.FORMAT_DECIMAL.format(value);
                return str.equals("-0") ? "0" : str;

            } else {
                return findClosest(value, frac);
            }
        }

        public static String findClosest(double value, final FRACTION fract) {
            return formatFirstDigit(findSignedClosest(value, fract));
        }

        /**
         * Same nearest-fraction search as SIZE_UNITS.findSignedClosest: 2.3 with FOUR gives 2 1/4,
         * and -0.3 gives -1/4.
         */
        public static String findSignedClosest(double value, final FRACTION fract) {
            final int dec1 = (int) value;
            final double delta1 = Math.abs(value - dec1);

            final int fraction = fract.getFraction();
            final double step = 1.0d / (double) (fraction);
            double localMin = value;
            double deltaSign = delta1;
            int val = 0;

            for (int i = 1; i <= fraction; i++) {
                final double add = step * (double) i;
                final double plus = dec1 + add;
                final double deltaPlus = Math.abs(value - plus);
                if (deltaPlus < deltaSign) {
                    deltaSign = deltaPlus;
                    localMin = plus;
                    val = i;
                }

                final double minus = dec1 - add;
                final double deltaMinus = Math.abs(value - minus);
                if (deltaMinus < deltaSign) {
                    deltaSign = deltaMinus;
                    localMin = minus;
                    val = i;
                }
            }

            String str;
            if (val == 0) {
                str = dec1 + "";

            } else if (val == fraction) {
                final int signum = Math.abs(value) < 1e-08 ? 0 : (int) Math.signum(value); //increase dec 3.5 -> 4 0.5->1 -0.5>-1
                final int newInt = dec1 + signum;
                str = newInt + "";

            } else {
                String sign = localMin < 0 && dec1 > -1 ? "-" : "";
                String h = dec1 != 0 ? (dec1 + " ") : "";
                int fr[] = wholeDivide(val, fraction);

                str = sign + h + fr[0] + "/" + fr[1];
            }

            return str;
        }

        /**
         * Reduces the fraction by halving both numbers, as SIZE_UNITS.wholeDivide does: 4/16 gives
         * 1/4.
         */
        public static int[] wholeDivide(int a, int b) {
            while (a % 2 == 0) {
                a = a / 2;
                b = b / 2;
            }

            return new int[]{a, b};
        }
    }

    /**
     * Row data for setupPopupMenu. The node supplies the title and isSelected the check state;
     * userData and index are carried for the caller.
     */
    public static class MenuEntryData {
        public IC8Node node;
        public Serializable userData;
        public int index;
        public boolean isSelected;

        public MenuEntryData(final IC8Node node, final Serializable userData, int index, boolean isSelected) {
            this.node = node;
            this.userData = userData;
            this.index = index;
            this.isSelected = isSelected;
        }

        public String getDisplayString() {
            return node != null ? node.getName() : "";
        }
    }

    /**
     * Inflates a template menu whose items carry the ids in Constants.TEMPLATE_ACTIONS. The first
     * entries are made visible, one per MenuEntryData, with their titles and check states taken
     * from it. Entries beyond the number of template ids are dropped.
     */
    public static IconizedMenu setupPopupMenu(final Context context, final View viewAnchor, ArrayList<MenuEntryData> nodes) {
        IconizedMenu popupMenu = new IconizedMenu(context, viewAnchor);
        final Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.menu_popup_checkable_template, menu);

        final int menuEntrys = Math.min(nodes.size(), Constants.TEMPLATE_ACTIONS.length);

        for (int i = 0; i < menuEntrys; i++) {
            MenuItem item = popupMenu.getMenu().findItem(Constants.TEMPLATE_ACTIONS[i]);
            item.setVisible(true);
            final MenuEntryData data = nodes.get(i);
            item.setTitle(data.getDisplayString());
            item.setChecked(data.isSelected);
        }

        return popupMenu;
    }

    /**
     * Builds every Node entry, then adds each node to its parent's child map by the parent URL. A
     * node whose parent is not in the response stays top-level. The returned map is keyed by URL
     * in response order.
     */
    public static Map<String, IC8Node> setupParentChild(final JSONObject json) throws JSONException {
        final Map<String, IC8Node> map = buildAllNodes(json);

        for (final IC8Node node : map.values()) {
            final String parentURL = node.getParent();
            if (TextUtils.isEmpty(parentURL)) continue;

            final IC8Node parent = map.get(parentURL);
            if (parent != null) {
                parent.getAllChild().put(node.getUrl(), node);
            }
        }

        return map;
    }

    /**
     * Nodes are keyed by their $URL, in response order; a repeated URL keeps the later node. A
     * missing Node array gives an empty map.
     */
    public static Map<String, IC8Node> buildAllNodes(final JSONObject json) throws JSONException {
        final JSONArray nodes = json.optJSONArray("Node");
        final int length = nodes != null ? nodes.length() : 0;
        final Map<String, IC8Node> map = new LinkedHashMap<>(length);

        for (int i = 0; i < length; i++) {
            final JSONObject node1 = nodes.getJSONObject(i);
            final IC8Node node = AttrMetaInfo.buildFullIC8Node(node1);
            final String url = node1.optString("$URL");
            map.put(url, node);
        }

        return map;
    }

    /**
     * Attaches as children the nodes that the node's reference attributes point to. List, set,
     * vector and map types are read through all their values, and ref and url through the single
     * value. Self references and URLs absent from map are skipped, and other attribute types are
     * ignored.
     */
    public static void attachChildsToParentByRef(final IC8Node node, final Map<String, IC8Node> map) {
        for (final C8ChangeNodeAttribute attr : node.getChangeAttributes().values()) {
            final String type = attr.getType();
            switch (type) {
                case "refset": //Array of Ref Strings
                case "reflist":
                case "urlset":
                case "urllist":
                case "refvector":
                case "refmap":
                case "urlvector":
                case "urlmap": {
                    final String[] urls = attr.getValues();
                    for (final String url : urls) {
                        final IC8Node ref = map.get(url);
                        if (ref != null && !node.getUrl().equals(ref.getUrl())) {
                            node.putChild(ref);
                            Log.d(TAG, "---attachChildsToParentByRef added node URL:" + ref.getUrl() + " Name:" + ref.getName() + " Type:" + ref.getType() + " By ref type:" + type);
                        }
                    }
                    break;
                }

                case "ref": //Pure reference String
                case "url": { //Pure reference String
                    final String url = attr.getValue();
                    final IC8Node ref = map.get(url);
                    if (ref != null && !node.getUrl().equals(ref.getUrl())) {
                        node.putChild(ref);
                        Log.d(TAG, "---attachChildsToParentByRef added node URL:" + ref.getUrl() + " Name:" + ref.getName() + " Type:" + ref.getType() + " By ref type:" + type);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Searches only the LinearLayout children directly inside the SearchView and returns the first
     * AppCompatTextView found in one, or null.
     */
    public static AppCompatTextView findSearchArea(final SearchView searchView) {
        final int num = searchView.getChildCount();
        for (int i = 0; i < num; i++) {
            final View group = searchView.getChildAt(i);
            if (group != null && group instanceof LinearLayout) {
                final LinearLayout linearLayout = (LinearLayout) group;
                final int numLayout = linearLayout.getChildCount();
                for (int j = 0; j < numLayout; j++) {
                    final View view = linearLayout.getChildAt(j);
                    if (view instanceof AppCompatTextView) {
                        return (AppCompatTextView) view;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replacing the settings node also recomputes the separators and patterns at once.
     */
    public static void setNodeUserSettings(IC8Node _nodeUserSettings) {
        ActivityUtils.nodeUserSettings = _nodeUserSettings;
        setSeparators(nodeUserSettings);
    }

    /**
     * Loads from PersistenceManager on first use and recomputes the separators then. While
     * persistence has no node, every call tries the load again.
     */
    public static IC8Node getNodeUserSettings() {
        if (nodeUserSettings == null) {
            nodeUserSettings = PersistenceManager.getInstance().getUserLocaleSettings();
            setSeparators(nodeUserSettings);
        }

        return nodeUserSettings;
    }

    public static String getDatePattern() {
        return datePattern;
    }

    public static String getTimePattern() {
        return timePattern;
    }

    public static char getGroupDelimeter() {
        return group_delimeter;
    }

    public static char getDecimalDelimeter() {
        return decimal_delimeter;
    }

    /**
     * An attribute that is empty or missing falls back to the locale's separator, and only the
     * first character of a value is used. TimePattern and DatePattern are copied as they are, so a
     * node without them resets both patterns to null and the formatting methods reload them from
     * resources. A null node gives the locale separators and null patterns.
     */
    protected static void setSeparators(final IC8Node node) {
        final Locale locale = App.getApplication().getLocale();
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        final String str_group = getValue(node, "GroupSeparator");
        if (str_group != null) {
            group_delimeter = !TextUtils.isEmpty(str_group) ? str_group.charAt(0) : symbols.getGroupingSeparator();
        } else {
            group_delimeter = symbols.getGroupingSeparator();
        }

        final String str_dec = getValue(node, "DecimalSeparator");
        if (str_dec != null) {
            decimal_delimeter = !TextUtils.isEmpty(str_dec) ? str_dec.charAt(0) : symbols.getDecimalSeparator();
        } else {
            decimal_delimeter = symbols.getDecimalSeparator();
        }

        timePattern = getValue(node, "TimePattern");
        datePattern = getValue(node, "DatePattern");
    }

    /**
     * Sets the cache that getNodeFractionSettings returns; null makes the next read reload from
     * persistence.
     */
    public static void setNodeFactionSettings(final IC8Node node) {
        ActivityUtils.nodeFractionSettings = node;
    }

    public static IC8Node getNodeFractionSettings() {
        if (nodeFractionSettings == null) {
            nodeFractionSettings = PersistenceManager.getInstance().getProductSpecAdmin();
        }

        return nodeFractionSettings;
    }

    /**
     * The decimal count comes from the sample text in SCFormatAbsolute, so 0.00 means two digits.
     */
    public static DecimalFormat getUserNumberFormatSizeChartAbsolute(final boolean groupingUsed, final RoundingMode mode) {
        final int digits = getDecimalsNumber(getValue(getNodeFractionSettings(), "SCFormatAbsolute"));
        return getUserNumberFormat(groupingUsed, mode, digits);
    }

    /**
     * value must use a period, because Double.parseDouble parses it; the output uses the user's
     * separators and decimal count.
     */
    public static String getDecimalSizeChartAbsolute(final String value, final boolean groupingUsed) {
        return ActivityUtils.getUserNumberFormatSizeChartAbsolute(groupingUsed, null).format(Double.parseDouble(value));
    }

    public static DecimalFormat getUserNumberFormatSizeChartTolerance(final boolean groupingUsed, final RoundingMode mode) {
        final int digits = getDecimalsNumber(getValue(getNodeFractionSettings(), "SCFormatToleranceDelta"));
        return getUserNumberFormat(groupingUsed, mode, digits);
    }

    public static String getDecimalSizeChartTolerance(final String value, final boolean groupingUsed) {
        return ActivityUtils.getUserNumberFormatSizeChartTolerance(groupingUsed, null).format(Double.parseDouble(value));
    }

    /**
     * Starts from the app-locale number format with grouping as requested, HALF_EVEN unless mode
     * is given, at most digits decimals (3 when digits is null) and at least one integer digit.
     * The user's separators replace the locale's only when the settings node has Active set to
     * true.
     */
    public static DecimalFormat getUserNumberFormat(final boolean groupingUsed, final RoundingMode mode, final Integer digits) {
        final IC8Node setting = getNodeUserSettings();
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(App.getApplication().getLocale());
        final DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(App.getApplication().getLocale());
        format.setGroupingUsed(groupingUsed);
        format.setRoundingMode(mode != null ? mode : ROUNDING_MODE_LOCALIZED);
        format.setMaximumFractionDigits(digits != null ? digits : 3);
        format.setMinimumIntegerDigits(1);

        if (setting != null && ActivityUtils.getBoolean(setting, "Active", false)) {
            symbols.setGroupingSeparator(group_delimeter);
            symbols.setDecimalSeparator(decimal_delimeter);
        }

        format.setDecimalFormatSymbols(symbols);

        return format;
    }

    /**
     * Depth-first preorder: a matching child is added before its own descendants. A null nodeType
     * matches every type. Every node reached must be a C8Node, otherwise RuntimeException is
     * thrown.
     */
    public static void findChildrenDeep(final IC8Node node, final String nodeType, final ArrayList<IC8Node> result) {
        if (!(node instanceof C8Node)) {
            throw new RuntimeException("Wrong Node. Should be C8Node");
        }

        if (node == null) return;

        final Map<String, IC8Node> children = node.getAllChild();
        final Iterator<String> it = children.keySet().iterator();
        while (it.hasNext()) {
            final IC8Node child = children.get(it.next());
            if (nodeType == null || nodeType.equals(child.getType())) {
                result.add(child);
            }
            if (child != null) {
                findChildrenDeep(child, nodeType, result);
            }
        }
    }

    /**
     * Returns null in every case. Parsing the server response only logs an error when the response
     * is not valid JSON.
     */
    public static String getLangObjectUrl() {
        try {
            final C8User user = App.getApplication().getC8user();
            new JSONObject(user.getServerResponse());

            return null;
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!Error getLangObjectUrl", e);
            return null;
        }
    }

    /**
     * Uses the localized label when there is one, with a resource string as fallback.
     */
    public static String getBlankName() {
        String result = LocalizedData.getInstance().getEmptyModuleValue("FILTER_BLANKS");
        if (result == null) {
            result = App.getApplication().getString(R.string.item_blanks);
        }
        return result;
    }

    public static String getNotBlankName() {
        String result = LocalizedData.getInstance().getEmptyModuleValue("FILTER_NON_BLANKS");
        if (result == null) {
            result = App.getApplication().getString(R.string.item_blanks);
        }
        return result;
    }

    public static String getAllName() {
        String result = LocalizedData.getInstance().getEmptyModuleValue("SelectAll");
        if (result == null) {
            result = App.getApplication().getString(R.string.item_all);
        }
        return result;
    }

    /**
     * NOSENSOR ignores the rotation sensor, and UNSPECIFIED hands the orientation choice back to
     * the system.
     */
    public static final void lockOrientation(final Activity activity, final boolean isLocked) {
        if (activity == null) {
            Log.e(TAG, "!!!!!!!!Error lockOientation. activity is null");
            return;
        }

        if (isLocked) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Starts a background upload of the photo file to the node at url through the SiteAdmin
     * UploadImage operation, with MakeDefault carrying frontPicture. Retries are off, and start
     * failures are only logged.
     */
    public static final void uploadImage(final String backPhotoPath, final String url, boolean frontPicture) {
        final C8User c8user = App.getApplication().getC8user();
        String protocolPath = C8WebService.getServerFullUrlPath(c8user);

        UploadRequest request = new UploadRequest(App.getApplication(), "android_upload", protocolPath);

        request.addImageToUpload(backPhotoPath, "Image");
        request.addParameter(c8user.isSso() ? "SecurityTokenURL" : "SessionURL", c8user.getSessionToken());
        request.addParameter("URL", url);
        request.addParameter("OutputJSON", "2");

        request.addParameter("Module", "SiteAdmin");
        request.addParameter("Operation", "UploadImage");
        //Actually set file name
        request.addParameter("Name", "kuku");
        request.addParameter("MakeDefault", frontPicture + "");

        request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Upload Notification",
                "upload in progress", "upload completed successfully", "upload error", false);

        request.setNotificationClickIntent(null);

        request.setMaxRetries(0);

        try {
            UploadService.startUpload(request);

        } catch (Throwable exc) {
            Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * ViewModelStore.clear calls onCleared on every stored ViewModel and empties the store, so the
     * next request creates fresh instances.
     */
    public static void clearViewModel(final AppCompatActivity fragment) {
        if (fragment == null) return;

        try {
            final ViewModelStore store = fragment.getViewModelStore();
            store.clear();
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error clearViewModel activity", e);
        }

    }

    public static void clearViewModel(final Fragment fragment) {
        if (fragment == null) return;

        try {
            final ViewModelStore store = fragment.getViewModelStore();
            store.clear();
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!Error clearViewModel fragment", e);
        }

    }

    /**
     * SHA-256 of the UTF-8 bytes in standard padded Base64, which is always 44 characters.
     */
    public static String encode256(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hashedBytes = md.digest(text.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.getEncoder().encode(hashedBytes));
    }

    /**
     * Refreshes the OAuth tokens with AppAuth. A refresh request built from the stored AuthState
     * goes to the token endpoint. The response callback disposes of the service and stores the
     * response in AuthStateManager. On success it parses the new access token into session and
     * refresh-period values, then calls onOpOk. A failed exchange, or an exception during setup,
     * calls onOpFailed.
     */
    public static void doAuthTokenRefresh(final IOperationResult callback) {
        Log.d(TAG, "doAuthTokenRefresh");

        try {
            final AuthStateManager authStateManager = AuthStateManager.getInstance(App.getApplication());
            // createTokenRefreshRequest needs a stored refresh token; when it throws, the outer
            // catch reports onOpFailed.
            final TokenRequest tokenRequest = authStateManager.getCurrent().createTokenRefreshRequest();
            final Configuration configuration = Configuration.getInstance(App.getApplication());

            final AppAuthConfiguration appAuthConfiguration = new AppAuthConfiguration.Builder()
                    .setConnectionBuilder(configuration.getConnectionBuilder()).build();
            final AuthorizationService authService = new AuthorizationService(App.getApplication(), appAuthConfiguration);

            final AuthorizationService.TokenResponseCallback tokenResponseCallback = new AuthorizationService.TokenResponseCallback() {

                @Override
                public void onTokenRequestCompleted(TokenResponse response, AuthorizationException exception) {
                    Log.d(TAG, "handleCodeExchangeResponse");
                    // A new service is built for each call, so it is disposed as soon as the
                    // response arrives.
                    authService.dispose();

                    authStateManager.updateAfterTokenResponse(response, exception);
                    if (!authStateManager.getCurrent().isAuthorized()) {
                        final String message = "Authorization Code exchange failed" + ((exception != null) ? exception.error : "");
                        Log.e(TAG, "onTokenRequestCompleted failed.!authStateManager.getCurrent().isAuthorized():" + message);

                        if (callback != null) {
                            callback.onOpFailed(message);
                        }

                    } else {
                        final String token = authStateManager.getCurrent().getAccessToken();
                        extractAndSaveKeycloakTokenParams(token);

                        Log.d(TAG, ">>>>>>After token refresh");
                        logKeyCloakStatus(authStateManager);

                        if (callback != null) {
                            callback.onOpOk(null);
                        }

                        Log.d(TAG, "Token get updated");
                    }
                }

            };

            Log.d(TAG, "<<<<<Before token refresh");
            logKeyCloakStatus(authStateManager);
            performTokenRequest(authStateManager, authService, tokenRequest, tokenResponseCallback);

            Log.d(TAG, "Finished doAuthTokenRefresh");

        } catch (Throwable t) {
            Log.e(TAG, "doAuthStateTest failed:", t);
            if (callback != null) {
                callback.onOpFailed(t.getMessage());
            }
        }
    }

    /**
     * When client authentication cannot be built, the user sees an error and the service is
     * disposed, but the caller's callback is not called.
     */
    private static void performTokenRequest(AuthStateManager authStateManager, AuthorizationService authService,
                                            TokenRequest request, AuthorizationService.TokenResponseCallback tokenResponseCallback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = authStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            App.getApplication().showError("Client authentication method is unsupported");
            authService.dispose();
            return;
        }

        authService.performTokenRequest(request, clientAuthentication, tokenResponseCallback);
    }

    /**
     * Seconds until time, a millisecond timestamp, negative when time is past: now plus 90500 ms
     * gives 90.
     */
    public static long diffNowSeconds(long time) {
        long now = System.currentTimeMillis();
        return (time - now) / 1000;
    }

    /**
     * Creates a one-off AuthorizationService and ends the session with it.
     */
    public static void doKeycloakSignOut() {
        Log.d(TAG, "doKeycloakSignOut");
        final AuthStateManager authStateManager = AuthStateManager.getInstance(App.getApplication());
        final Configuration configuration = Configuration.getInstance(App.getApplication());

        final AppAuthConfiguration appAuthConfiguration = new AppAuthConfiguration.Builder()
                .setConnectionBuilder(configuration.getConnectionBuilder()).build();
        final AuthorizationService authService = new AuthorizationService(App.getApplication(), appAuthConfiguration);

        endSession(authStateManager, authService, configuration);
    }

    /**
     * When the server publishes an end-session endpoint, the logout page is launched from the last
     * active activity with END_SESSION_REQUEST_CODE. In every case the stored state is replaced by
     * a fresh AuthState that keeps the configuration and any registration response. Tokens are
     * therefore dropped locally without waiting for the server.
     */
    public static void endSession(AuthStateManager authStateManager, AuthorizationService authService, Configuration configuration) {
        Log.d(TAG, "endSession()");
        final AuthState currentState = authStateManager.getCurrent();
        final AuthorizationServiceConfiguration config = currentState.getAuthorizationServiceConfiguration();

        if (config.endSessionEndpoint != null) {

            final EndSessionRequest endSessionRequest = new EndSessionRequest.Builder(config)
                    .setIdTokenHint(currentState.getIdToken())
                    .setPostLogoutRedirectUri(configuration.getEndSessionRedirectUri()).build();

            // Passing endSessionRequest to end the keycloak session
            final Intent endSessionIntent = authService.getEndSessionRequestIntent(endSessionRequest);
            final Activity fragmentContext = LifeCycleManager.getInstance().getLastActiveActivity();
            fragmentContext.startActivityForResult(endSessionIntent, Constants.END_SESSION_REQUEST_CODE);

            Log.d(TAG, "endSession started endSessionIntent");
        }

        AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }

        authStateManager.replace(clearedState);
    }

    /**
     * Logs whether a refresh is needed, the client-secret expiry in seconds from now (or never)
     * and the authorization state.
     */
    public static void logKeyCloakStatus(AuthStateManager authStateManager) {
        final AuthState authSate = authStateManager.getCurrent();

        boolean isRefreshNeeded = authSate.getNeedsTokenRefresh();
        Long expiration = authSate.getClientSecretExpirationTime();
        boolean hasSecretExpired = authSate.hasClientSecretExpired();
        boolean isAuthorized = authSate.isAuthorized();

        Log.d(TAG, "loginKeycloak. isRefreshNeeded:" + isRefreshNeeded
                + " Expiration:" + (expiration != null && expiration != 0 ? diffNowSeconds(expiration) + " sec" : "never") + " hasClientSecretExpired():"
                + hasSecretExpired + " isAuthorized():" + isAuthorized);
    }

    /**
     * Codes and tokens are logged only as present or null; the other fields are logged as they
     * are.
     */
    public static void logAuthorizationData(AuthorizationResponse response, AuthorizationException ex) {
        if (response != null) {
            Log.d(TAG, "====================logAuthorizationData Response==============");
            Log.d(TAG, "AuthorizationResponse.state:" + response.state);
            Log.d(TAG, "AuthorizationResponse.tokenType:" + response.tokenType);
            Log.d(TAG, "AuthorizationResponse.authorizationCode:" + (response.authorizationCode != null ? "<hidden>" : null));
            Log.d(TAG, "AuthorizationResponse.accessToken:" + (response.accessToken != null ? "<hidden>" : null));
            Log.d(TAG, "AuthorizationResponse.accessTokenExpirationTime:" + response.accessTokenExpirationTime);
            Log.d(TAG, "AuthorizationResponse.idToken:" + (response.idToken != null ? "<hidden>" : null));
            Log.d(TAG, "AuthorizationResponse.scope:" + response.scope);
            logMap(response.additionalParameters, "  additionalParameter");
            logAuthorizationRequest(response.request);
        } else {
            Log.d(TAG, "AuthorizationResponse is null");
        }

        if (ex != null) {
            Log.d(TAG, "AuthorizationException:" + ex.toJsonString());
        } else {
            Log.d(TAG, "AuthorizationException is null");
        }

    }

    public static void logAuthorizationRequest(AuthorizationRequest request) {
        Log.d(TAG, "====================logAuthorizationRequest==============");
        Log.d(TAG, "--mandatory fields");
        Log.d(TAG, "    AuthorizationRequest.clientId:" + request.clientId);
        Log.d(TAG, "    AuthorizationRequest.responseType:" + request.responseType);
        Log.d(TAG, "    AuthorizationRequest.redirectUri:" + request.redirectUri);
        logMap(request.additionalParameters, "    AuthorizationRequest additionalParameters");
        logAuthorizationConfiguration(request.configuration);

        Log.d(TAG, "--optional fields");
        Log.d(TAG, "    AuthorizationRequest.display:" + request.display);
        Log.d(TAG, "    AuthorizationRequest.loginHint:" + request.loginHint);
        Log.d(TAG, "    AuthorizationRequest.prompt:" + request.prompt);
        Log.d(TAG, "    AuthorizationRequest.uiLocales:" + request.uiLocales);
        Log.d(TAG, "    AuthorizationRequest.scope:" + request.scope);
        Log.d(TAG, "    AuthorizationRequest.state:" + request.state);
        Log.d(TAG, "    AuthorizationRequest.nonce:" + request.nonce);
        Log.d(TAG, "    AuthorizationRequest.codeVerifier:" + (request.codeVerifier != null ? "<hidden>" : null));
        Log.d(TAG, "    AuthorizationRequest.codeVerifierChallenge:" + request.codeVerifierChallenge);
        Log.d(TAG, "    AuthorizationRequest.codeVerifierChallengeMethod:" + request.codeVerifierChallengeMethod);
        Log.d(TAG, "    AuthorizationRequest.responseMode:" + request.responseMode);
        try {
            if (request.claims != null) {
                Log.d(TAG, "    AuthorizationRequest.claims:" + request.claims.toString());
            }else {
                Log.d(TAG, "    AuthorizationRequest.claims is null");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed log AuthorizationRequest.claims", t);
        }

        Log.d(TAG, "    AuthorizationRequest.claimsLocales:" + request.claimsLocales);
    }

    /**
     * Logs the discovery document when there is one, then each endpoint.
     */
    public static void logAuthorizationConfiguration(AuthorizationServiceConfiguration configuration) {
        Log.d(TAG, "====================log AuthorizationRequest.AuthorizationConfiguration==============");
        if (configuration.discoveryDoc != null) {
            AuthorizationServiceDiscovery doc = configuration.discoveryDoc;
            if (doc != null) {
                JSONObject docJson = doc.docJson;
                if (docJson != null) {
                    Log.d(TAG, "    AuthorizationServiceConfiguration.discoveryDoc.docJson:" + docJson.toString());
                } else {
                    Log.d(TAG, "    AuthorizationServiceConfiguration.discoveryDoc.docJson is null");
                }
            } else {
                Log.d(TAG, "    AuthorizationServiceConfiguration.discoveryDoc is null");
            }
        } else {
            Log.d(TAG, "    AuthorizationServiceConfiguration.discoveryDoc is null");
        }

        Log.d(TAG, "    AuthorizationServiceConfiguration.authorizationEndpoint:" + configuration.authorizationEndpoint);
        Log.d(TAG, "    AuthorizationServiceConfiguration.tokenEndpoint:" + configuration.tokenEndpoint);
        Log.d(TAG, "    AuthorizationServiceConfiguration.registrationEndpoint:" + configuration.registrationEndpoint);
        Log.d(TAG, "    AuthorizationServiceConfiguration.endSessionEndpoint:" + configuration.endSessionEndpoint);
    }

    /* Log Map */
    public static void logMap(Map map, final String name) {
        // Logs each key with its value; a null map and an empty map each get their own line.
        Log.d(TAG, "Map " + name);
        if (map != null) {
            if (map.size() == 0) {
                Log.d(TAG, "Map " + name + " is empty");
            } else {
                map.keySet().forEach(key -> {
                    Log.d(TAG, name + ":" + key + "->" + map.get(key));
                });
            }
        } else {
            Log.d(TAG, "Map " + name + " is null");
        }

    }

    /**
     * Splits a JWT into its three dot-separated parts. The header and payload are URL-safe
     * Base64-decoded and returned as JSON objects in that order; the signature part is only
     * counted. Empty input, a part count other than three, or an undecodable part shows an error
     * and returns null.
     */
    public static JSONObject[] processSession(String keyCloakSession) {
        Log.d(TAG, "processSession");
        final JSONObject[] array = new JSONObject[2];
        if (TextUtils.isEmpty(keyCloakSession)) {
            Log.e(TAG, "keyCloakSession is null");
            App.getApplication().showError(R.string.err_keycloak_session_empty);
            return null;
        }

        final String[] parts = keyCloakSession.split("\\.");
        int index = 0;
        try {
            if (parts.length != 3) {
                Log.e(TAG, "keyCloakSession number of items is not 3 but:" + parts.length);
                App.getApplication().showError(R.string.err_keycloak_session_wrong_format);
                return null;
            } else {
                Log.d(TAG, "keyCloakSession has " + parts.length + " items");
            }

            final Base64.Decoder decoder = Base64.getUrlDecoder();
            //Decode only headers and data, ignore signature
            for (int i = 0; i < 2; i++) {
                // index tracks the part being decoded, so the error message names the part that
                // failed.
                index = i;
                final byte[] dec = decoder.decode(parts[i]);
                final String data = new String(dec);
                Log.d(TAG, "Session item " + i + " string decoded:" + data);

                array[i] = new JSONObject(data);
            }

            return array;

        } catch (Throwable t) {
            Log.e(TAG, "Failed decode item " + parts[index], t);
            App.getApplication().showError(App.getApplication().getString(R.string.err_keycloak_session_not_json, parts[index]));
            return null;
        }
    }

    /**
     * Reads exp, iat and auth_time, in seconds, from the token payload and derives the refresh
     * period: exp 1000 with now 700 gives 300. A period of 600 or more becomes BASE_PERIOD (300),
     * and one of 4 or less becomes 4. It then saves the token, period and expiry, sets the HTTP
     * session and stores preferred_username as the user name. A null parse result opens the login
     * activity.
     */
    public static void extractAndSaveKeycloakTokenParams(String keyCloakSession) {
        JSONObject obj1 = null;
        try {
            final JSONObject[] session = processSession(keyCloakSession);

            if (session == null) {
                NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass());
                return;
            }

            obj1 = session[1];
            long exp = obj1.getLong("exp");
            long iat = obj1.getLong("iat");
            long auth_time = obj1.getLong("auth_time");

            long diffExpIat = exp - iat;
            long diffExpAuth = exp - auth_time;

            final long finishTm = System.currentTimeMillis();
            final long mytime = finishTm / 1000l;
            long mydiff = exp - mytime;

            // For an expired token the period falls back to the token's lifetime, exp minus iat,
            // or exp minus auth_time when that lifetime is under one second.
            int period = (mydiff > 0) ? (int) mydiff : (int) ((diffExpIat < 1) ? diffExpAuth : diffExpIat);
            if (mydiff > 0) {
                Log.d(TAG, "period selected as mydiff:" + mydiff);
            } else {
                Log.d(TAG, "period selected from diffExpIat or diffExpAuth");
            }

            if (BASE_MAX_PERIOD <= period) {
                period = BASE_PERIOD;
                Log.d(TAG, "   BASE_PERIOD period >= " + BASE_MAX_PERIOD + " selecting maximum:" + period);

            } else if (period <= BASE_MIN_PERIOD) {
                period = BASE_MIN_PERIOD;
                Log.d(TAG, "BASE_MIN_PERIOD period <= " + BASE_MIN_PERIOD + " selecting minimum:" + period);
            }

            String userName = obj1.optString("preferred_username");
            Log.d(TAG, "Keycloak token expires:" + getModifiedDate(exp * 1000l) + " period:" + period
                    + " mytime:" + mytime + " current time:" + getModifiedDate(mytime * 1000l) + " mydiff:" + mydiff + " exp:" + exp + " iat:" + iat + " auth_time:" + auth_time + " diffExpIat:" + diffExpIat
                    + " diffExpAuth:" + diffExpAuth + "userName:" + userName);

            PersistenceManager.getInstance().setKeycloakSessionToken(keyCloakSession);
            VolleyHttpClient.setKeycloakSession(keyCloakSession);

            PersistenceManager.getInstance().setKeycloakSessionTokenPeriod(period);
            PersistenceManager.getInstance().setKeycloakSessionTokenExpiration(exp);

            final String serverURL = App.getApplication().getC8user().getServerURL();
            PersistenceManager.getInstance().saveCredentials(userName, null, serverURL);
            App.getApplication().getC8user().setUserName(userName);
            return;

        } catch (Throwable t) {
            //Nothing to do
        }

        // Reached when a claim is missing or saving throws. The error text includes the payload,
        // and onKeyCloakError may send the user to login.
        Log.e(TAG, "Failed to process keycloak session");
        onKeyCloakError(App.getApplication().getString(R.string.err_keycloak_session_no_expiration, obj1.toString()));
    }

    /**
     * Sends the user to login only when offline mode is unsupported; otherwise the error is only
     * logged.
     */
    public static void onKeyCloakError(String err) {
        Log.e(TAG, "onKeyCloakError Error:" + err);

        if (!App.getApplication().isOfflineSupported()) {
            NavigationManager.getInstance().openActivity(App.getApplication().getLoginKlass());
        }
    }

    /**
     * On API 33 and later only READ_MEDIA_IMAGES is checked. Earlier versions need both
     * external-storage read and write.
     */
    public static boolean isPermissionGranted(Activity activity) {
        final boolean T_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

        int writePermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int readMediaImagesPermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);

        return T_PERMISSION ? readMediaImagesPermissionCheck == PackageManager.PERMISSION_GRANTED :
                writePermissionCheck == PackageManager.PERMISSION_GRANTED && readPermissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks for the
     * permissions that fit the API level with REQUEST_WRITE_EXTERNL_STORAGE and returns false, and
     * the answer comes to the permission callback.
     */
    public static boolean checkAndAskMediaWritePermission(Activity activity) {
        final boolean T_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        if (isPermissionGranted(activity) == true) {
            Log.d(TAG, "checkAndAskMediaWritePermission. Permission granted already");
            return true;
        }

        Log.d(TAG, "================checkAndAskMediaWritePermission. Open Permission grant dialog");

        ActivityCompat.requestPermissions(activity, !T_PERMISSION ?
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_WRITE_EXTERNL_STORAGE);

        return false;
    }

    /**
     * Reads a boolean from the manifest's application meta-data, keyed by the filter_reset string.
     * Missing meta-data or any error gives false.
     */
    public static boolean getFilterResetMeta() {
        final Context context = VolleyHttpClient.getContext();
        boolean result = false;

        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                result = applicationInfo.metaData.getBoolean(context.getString(R.string.filter_reset));
            }

        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!Error  Failed get getFilterResetMeta Serialization version from metadata", e);
        }

        return result;
    }

    /**
     * Forgets the SSO token, cookie and session held in memory, and also clears the given
     * WebView's stored data.
     */
    public static void clearSso(final WebView view) {
        App.getApplication().getC8user().setSessionToken(null);
        VolleyHttpClient.setSsoCookie(null);
        VolleyHttpClient.setSsoSession(null);

        if (view != null) {
            clearWebViewData(view);
        }
    }

    /**
     * WebStorage and CookieManager are process-wide, so their data and cookies are cleared for
     * every WebView in the app; flush writes the cookie removal to disk. The other calls clear
     * only v.
     */
    public static void clearWebViewData(WebView v) {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        v.clearCache(true);
        v.clearFormData();
        v.clearHistory();
        v.clearSslPreferences();
    }

    /**
     * Every id must exist in menu, because findItem's result is used directly.
     */
    public static void setMenuItemsVisibility(final Menu menu, boolean visible, int ids[]) {
        if (menu == null) {
            Log.e(TAG, "setMenuItemsVisibility menu is null");
            return;
        }

        if (ids == null) {
            Log.e(TAG, "setMenuItemsVisibility ids is null");
            return;
        }


        for (int id : ids) {
            menu.findItem(id).setVisible(visible);
        }
    }

    /**
     * The last size index means actual size, so the original path is returned. Otherwise the image
     * is scaled to the preferred size and written as a PNG temp file in the default temp
     * directory. A write failure returns the original path.
     */
    public static String getScaledImage(final String path) {
        int actualValue = App.getApplication().getResources().getStringArray(R.array.imageSizeArray).length;
        String defaultSize = App.getApplication().getString(R.string.image_actual_val);
        final String key = App.getApplication().getString(R.string.pref_key_image_size);
        String id = PersistenceManager.getInstance().getPreferences().getString(key, null);
        if (id == null)
            id = defaultSize;
        int idVal = Integer.parseInt(id);
        if (idVal == actualValue)
            return path;
        int[] wh = ActivityUtils.getPreferredImageSize();
        Bitmap baseBit = BitmapFactory.decodeFile(path);
        // Only wh[0] is used, and it bounds the longer side. For example, with wh = {1024, 768} a
        // 4000x3000 image becomes 1024x768 and a 3000x4000 image becomes 768x1024.
        float whRatio = (float) baseBit.getWidth() / baseBit.getHeight();
        int w;
        int h;
        boolean isLandScape = whRatio > 1.0f;
        if (isLandScape == true) {
            w = wh[0];
            h = (int) (w / whRatio);
        } else {
            h = wh[0];
            w = (int) (h * whRatio);
        }
        Bitmap b = Bitmap.createScaledBitmap(baseBit, w, h, true);
        try {
            File out = File.createTempFile("image", ".png");
            out.setWritable(true, false);
            OutputStream os = new FileOutputStream(out);

            b.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            return out.getAbsolutePath();
        } catch (Throwable e) {
            Log.e(TAG, "Failed scale image", e);
        }
        return path;
    }

    /**
     * ErrorAdmin wins when it is non-empty, otherwise Error is used. optString returns an empty
     * string for a missing key, so the result is never null.
     */
    public static String getResponseErrorString(final JSONObject json) {
        if (json == null) return "";

        String error = json.optString("Error");
        String errorAdmin = json.optString("ErrorAdmin");

        return !TextUtils.isEmpty(errorAdmin) ? errorAdmin : error != null ? error : "";
    }

    /**
     * Map-typed Tags attributes add their keys, and other types add their values.
     */
    public static void fillTagsName(final IC8Node node, Set<String> set) {
        final C8ChangeNodeAttribute attr = node.getChangeAttributes().get("Tags");
        if (attr != null) {
            final String type = attr.getType();
            if (!attr.getType().contains("map")) {
                final List<String> tags = Arrays.asList(attr.getValues());
                set.addAll(tags);
            } else {
                //String type map, key-value
                final String[] array = attr.getKeys();
                final List<String> tags = Arrays.asList(array);
                set.addAll(tags);
            }

        }
    }

    /**
     * Returns false when the check throws.
     */
    public static boolean isProductVersionExists() {
        boolean exists = false;
        try {
            exists = PersistenceManager.getInstance().isExists("com.melritia.product.version");
        } catch (Throwable t) {
            //Nothing to do
        }
        return exists;
    }

    /**
     * Drops everything from the first underscore, so en_US gives en. Text with no underscore, or
     * starting with one, is returned unchanged.
     */
    public static String removeCountry(final String locale) {
        if (locale == null) return null;

        final int index = locale.indexOf("_");
        return index > 0 ? locale.substring(0, index) : locale;
    }

    public static String getNameOrEmpty(final String name) {
        return name == null ? "" : name;
    }

    /**
     * Resolves content URIs to file paths through the MediaStore DATA column.
     */
    public static class RealPathUtil {

        /**
         * For a document URI, the part of the document id after the colon (123 in image:123) is
         * matched against the MediaStore image _ID, and the DATA column of the first row is
         * returned. Non-document URIs and ids with no matching row give an empty string.
         */
        public static String getRealPathFromURI_API19(Context context, Uri uri) {
            String filePath = "";
            Log.d(TAG, "URI:" + uri.getPath());

            // Will return "image:x*"
            String wholeID = "";
            if (DocumentsContract.isDocumentUri(context, uri)) {
                wholeID = DocumentsContract.getDocumentId(uri);
                Log.d(TAG, "wholeID:" + wholeID);

                String[] splits = wholeID.split(":");
                if (splits.length == 2) {
                    wholeID = splits[1];
                }

                // which image properties are we querying
                String[] projection = {MediaStore.Images.Media.DATA};

                String sel = MediaStore.Images.Media._ID + "=?";

                Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, sel, new String[]{wholeID}, null);

                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }

                cursor.close();
            }

            return filePath;
        }

        /**
         * loadInBackground runs the query on the calling thread. Returns null when the query gives
         * no cursor.
         */
        public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
            String[] proj = {MediaStore.Images.Media.DATA};
            String result = null;

            CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
            Cursor cursor = cursorLoader.loadInBackground();

            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
                cursor.close();
            }

            return result;
        }

        /**
         * Queries the URI itself and reads DATA from the first row.
         */
        public static String getRealPathFromURI_BelowAPI11(final Context context, final Uri contentUri) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            final String result = cursor.getString(column_index);
            cursor.close();
            return result;
        }
    }

    /**
     * Template filled positionally by C8Constants.getTemplate. ____PAR1____ appears three times:
     * as the URL of the created node, as the reference appended to the ____PAR4____ refvector of
     * node ____PAR3____, and as the node validated before FlushChanges. The empty SVG is escaped
     * once, when the class loads.
     */
    public static final String CREATE_EMTY_SVG_NODE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>" +
            "<CreateNode URL=\"____PAR1____\" Type=\"____PAR2____\">" +
            "<ChangeAttribute Id=\"Node Name\" Type=\"string\">____PAR5____</ChangeAttribute>" +
            "<ChangeAttribute Id=\"SplitPct\" Type=\"double\">0.99</ChangeAttribute>" +
            "<ChangeAttribute Id=\"____PAR6____\" Type=\"double\">1.0</ChangeAttribute>" +
            "<ChangeAttribute Id=\"Content\" Type=\"string\" Value=\"" + C8Util.escapeXMLChars(SVG_EMPTY) + "\" />" +
            "</CreateNode>" +
            "<ChangeNode URL=\"____PAR3____\">" +
            "<ChangeAttribute Id=\"____PAR4____\" Type=\"refvector\" ValueOp=\"Append\">" +
            "<ref>____PAR1____</ref>" +
            "</ChangeAttribute></ChangeNode>" +
            "<ValidateNode URL=\"____PAR1____\" WithAttributes=\"true\" />" +
            "<FlushChanges/>" +
            "</NODES_OPERATIONS>";

    /**
     * Each call to SIZE_UNITS.getDecimalFormatting refills this array; it is null until the first
     * call.
     */
    public static NumberFormat[] FORMAT_DECIMAL_NO_EMPTY_ARRAY = null;

}
