/*
 * Static helpers for the library: opening HTTP connections, XML escaping and search-string
 * building, image query URLs, date and time formatting, reading manifest meta-data into
 * PersistenceManager, localizing views through LocalizedData, checking the server's product
 * release against version thresholds, and building launch intents and message bundles. Most
 * methods that need a Context take it from VolleyHttpClient.getContext(), so that context must be
 * set before they are called. Every version check parses the release string from
 * getProductRelease(), which reads the product version node held by PersistenceManager. Each check
 * returns false when that string is absent or malformed.
 */
package com.melritia.libcentric8.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class C8Util {
    private static final String TAG = "C8Util";

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance
     * reached through getInstance().
     */
    private static C8Util ourInstance = new C8Util();

    public static C8Util getInstance() {
        return ourInstance;
    }

    private C8Util() {
    }

    /**
     * Creates a connection object for the URL without connecting it. Any failure, including a null
     * URL, is swallowed and returns null, so callers must check the result.
     */
    public HttpURLConnection openConnection(URL url) {
        HttpURLConnection urlConnection = null;

        try {

            Log.v("LibCentric8", "Protocol test" + url.getProtocol());

            // The protocol match is a substring test, so any protocol name containing "https" is
            // cast to HttpsURLConnection.
            if (url.getProtocol().contains("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
        } catch (Exception e) {
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * When no selector is passed, a default listener is built whose callbacks report failures to
     * the given INextURL. The message is the response's error string, or a localized unknown-error
     * text when that is null; a successful response with a JSON body triggers no call.
     */
    void nextUrl(final INextURL listener, ICustomCallbackSelectors... listeners) {
        ICustomCallbackSelectors selectors;
        if (listeners != null && listeners.length > 0) {
            selectors = listeners[0];
        }
        else {
            selectors = new DefaultHttpResponseListener() {
                @Override
                public void requestDidFinishWithResponse(C8Response response) {
                    // A finished request still counts as failed when it has no JSON body or the
                    // response is not marked successful.
                    if (response.getJsonObject() == null || !response.isSuccessed()) {
                        String error = null;
                        if (response.getErrorString() != null) {
                            error = response.getErrorString();
                        } else {
                            error = VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                        }
                        Log.e(TAG, error);

                        listener.onNextUrlFailed(error);
                    }
                }

                @Override
                public void requestDidFailWithError(C8Response response) {
                    String error = null;
                    if (response.getErrorString() != null) {
                        error = response.getErrorString();
                    } else {
                        error = VolleyHttpClient.getContext().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                    }
                    Log.e(TAG, error);

                    listener.onNextUrlFailed(error);
                }
            };
        }
    }

    /**
     * Replaces "&amp;" last so each entity is unescaped only once: "&amp;lt;" becomes "&lt;", not
     * "<".
     */
    public static String unescapeXMLChars(final String str) {
        return str.replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Replaces "&" first so the ampersands of the entities added afterwards are not escaped again:
     * "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    public static String escapeXMLChars(final String str) {
        return str.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The order matters: XML escaping first, then backslashes doubled, then "%" and "$" prefixed
     * with a backslash, so those added backslashes are not doubled. Example: "a%b\c" becomes
     * "a\%b\\c", and "a&b" becomes "a&amp;b".
     */
    public static String getC8SearchStr(String nameVal) {
        nameVal = escapeXMLChars(nameVal);
        nameVal = nameVal.replace("\\", "\\\\");
        nameVal = nameVal.replace("%", "\\%");
        nameVal = nameVal.replace("$", "\\$");
        return nameVal;
    }

    public static String getImageUrlQuery(final IC8NodeImage imageNode) {
        String nodeUrl = imageNode.getUrl();
        // Rewrites the "cf:" scheme to "centric:", then URL-encodes the whole value so it can sit
        // in the query parameter, e.g. "cf:x y" becomes "centric%3Ax+y".
        String url = nodeUrl.replace("cf:", "centric:");
        try {
            url = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
        } catch (Throwable e) {
            // If encoding fails, the unencoded value goes into the query as is.
            Log.e(TAG, "!!!!!!!!!!!! Encode failed for " + url, e);
        }
        Log.d(TAG, "Encoded Image URL:" + url);
        String queryFormat = "/csi-requesthandler/RequestHandler?URL=" + url
                + "&Attribute=SmallImage&Module=Publisher&Operation=GetFromNode&OutputJSON=1";
        return queryFormat;
    }

    /**
     * The argument is milliseconds since the epoch (Calendar.setTimeInMillis), formatted in the
     * device's default time zone, e.g. 0 gives "01/01/1970" in UTC.
     */
    public static String getDateFromUnix(long longUnix) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longUnix);
        return DateFormat.format("MM/dd/yyyy", cal).toString();
    }

    /**
     * Same conversion as getDateFromUnix on a 24-hour clock, e.g. 0 gives "00:00:00" in UTC.
     */
    public static String getTimeFromUnix(long longUnix) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longUnix);
        return DateFormat.format("HH:mm:ss", cal).toString();
    }

    /**
     * Only a non-empty value other than the bare "centric:" prefix, in any case, counts as an
     * existing URL; "CENTRIC:" alone returns false.
     */
    public static boolean isUrlExists(String url) {
        boolean bExist = false;
        if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("centric:")) {
            bExist = true;
        }
        return bExist;
    }

    /**
     * Reads the boolean manifest meta-data entry named by key and stores it as a feature flag. An
     * absent entry, missing meta-data or a lookup failure stores false. It then also refreshes the
     * stored serialization version from the manifest.
     */
    public static void initMetadataMap(String key) {
        boolean featureActive = false;
        Context context = VolleyHttpClient.getContext();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            featureActive = applicationInfo.metaData.getBoolean(key);

        } catch (Throwable t) {
            Log.e(TAG, "Failed to load meta-data size chart", t);
        }
        PersistenceManager.getInstance().setFeatureActive(key, featureActive);
        C8Util.saveSerializationVersion();
    }

    public static void saveSerializationVersion() {
        PersistenceManager.getInstance().setSerializationVersion(getSerializationMeta());
    }

    /**
     * Returns the integer manifest meta-data stored under the key given by the serialization
     * string resource. It returns 0 when the meta-data or the entry is absent or the lookup fails.
     */
    public static int getSerializationMeta() {
        int serializationVersion = 0;
        Context context = VolleyHttpClient.getContext();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                serializationVersion = applicationInfo.metaData.getInt(context.getString(R.string.serialization));
            }
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!Error  Failed get getSerializationMeta Serialization version from metadata", t);
        }
        return serializationVersion;
    }

    /**
     * With no stored server URL this returns false without reading the manifest. Otherwise any
     * difference between the stored and manifest versions, up or down, counts as a change, e.g.
     * stored 3 and manifest 2 gives true.
     */
    public static boolean isSerializationVersionChanged() {
        if (PersistenceManager.getInstance().getServerUrl() == null) {
            return false;
        }
        boolean changed = false;
        int serializationVersion = PersistenceManager.getInstance().getSerializationVersion();
        int manifestVersion = C8Util.getSerializationMeta();
        Log.d(TAG, "isSerializationVersionChanged. serializationVersion:" + serializationVersion + " manifestVersion:" + manifestVersion);
        if (manifestVersion != serializationVersion) {
            changed = true;
        }
        return changed;
    }

    /**
     * Looks the key up in the group named by the empty string in the localization data.
     */
    public static void localizeFromC8EmptyModule(TextView textView, String key) {
        String val = LocalizedData.getInstance().getEmptyModuleValue(key);
        C8Util.setTextNotEmpty(textView, val);
    }

    /**
     * This lookup may be redirected by LocalizedData's version-dependent model mapping, e.g.
     * Style/Attr/Active reads BaseProduct/Attr/Active on release 7.3 or later.
     */
    public static void localizeFromC8Module(TextView textView, String module, String group, String key) {
        String val = LocalizedData.getInstance().getGroupValue(module, group, key);
        C8Util.setTextNotEmpty(textView, val);
    }

    /**
     * The group-and-key lookup strips a surrounding "${...}" wrapper and any characters outside
     * the Basic Multilingual Plane before the text is set.
     */
    public static void localizeFromC8(TextView textView, String group, String key) {
        String val = LocalizedData.getInstance().getGroupValue(group, key);
        C8Util.setTextNotEmpty(textView, val);
    }

    /**
     * Null or empty values leave the view's current text in place, so text set in the layout
     * remains as a fallback for missing translations.
     */
    public static void setTextNotEmpty(TextView textView, String val) {
        if (!TextUtils.isEmpty(val)) {
            textView.setText(val);
        }
    }

    public static void localizeHintFromC8EmptyModule(TextView textView, String key) {
        String val = LocalizedData.getInstance().getEmptyModuleValue(key);
        C8Util.setTextHintNotEmpty(textView, val);
    }

    public static void localizeHintFromC8Module(TextView textView, String module, String group, String key) {
        String val = LocalizedData.getInstance().getGroupValue(module, group, key);
        C8Util.setTextHintNotEmpty(textView, val);
    }

    public static void localizeHintFromC8(TextView textView, String group, String key) {
        String val = LocalizedData.getInstance().getGroupValue(group, key);
        C8Util.setTextHintNotEmpty(textView, val);
    }

    /**
     * Same rule as setTextNotEmpty, applied to the hint.
     */
    public static void setTextHintNotEmpty(TextView textView, String val) {
        if (!TextUtils.isEmpty(val)) {
            textView.setHint(val);
        }
    }

    /**
     * Each guard logs and returns without touching the menu; only a non-empty title and an item
     * found by id change anything.
     */
    public static void updateMenuTitles(Menu menu, int menuItemId, String c8Locale) {
        if (menu == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error updateMenuTitles. Menu is null");
            return;
        }
        if (c8Locale == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error updateMenuTitles. c8Locale is null");
            return;
        }
        if (c8Locale.length() == 0) {
            Log.e(TAG, "!!!!!!!!!!!!Warning updateMenuTitles. c8Locale is empty");
            return;
        }
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error updateMenuTitles. menuItem is null. Menu size:" + menu.size());
            return;
        }
        menuItem.setTitle(c8Locale);
    }

    /**
     * Returns null when PersistenceManager holds no product version node. Any exception while
     * reading the ProductRelease attribute is logged and also yields null.
     */
    public static String getProductRelease() {
        String productRelease = null;
        final IC8Node manifestNode = PersistenceManager.getInstance().getProductVersion();
        if (manifestNode != null) {
            try {
                C8ChangeNodeAttribute versionAttr = manifestNode.getChangeAttributes().get("ProductRelease");
                productRelease = versionAttr.getValue();
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error no attribute ProductRelease " + manifestNode.getType());
            }
        }

        return productRelease;
    }

    /**
     * Only the first two dot-separated parts are parsed; a release with fewer parts or non-numeric
     * parts throws inside the try and yields false. Any major of 7 or more passes, and major 6
     * passes from minor 7: "6.7" and "7.0" are true, "6.5" is false.
     */
    public static boolean c867OrLater() {
        boolean equalOrLater = false;
        String productRelease = C8Util.getProductRelease();
        if (productRelease != null) {
            try {
                String[] vals = productRelease.split("\\.");
                int major = Integer.parseInt(vals[0]);
                int minor = Integer.parseInt(vals[1]);
                if (major >= 7 || (major >= 6 && minor >= 7)) {
                    equalOrLater = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error c867OrLater. problem in product release version:" + productRelease, t);
            }
        }
        return equalOrLater;
    }

    /**
     * Same parsing as c867OrLater with the 6.x threshold at minor 4: "6.4" is true, "6.3" is
     * false.
     */
    public static boolean c864OrLater() {
        boolean equalOrLater = false;
        String productRelease = C8Util.getProductRelease();
        if (productRelease != null) {
            try {
                String[] vals = productRelease.split("\\.");
                int major = Integer.parseInt(vals[0]);
                int minor = Integer.parseInt(vals[1]);
                if (major >= 7 || (major >= 6 && minor >= 4)) {
                    equalOrLater = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error c864OrLater. problem in product release version:" + productRelease, t);
            }
        }
        return equalOrLater;
    }

    /**
     * Any major of 8 or more passes, but within major 7 only minors of 3 and up do: "7.3" and
     * "8.0" are true, "7.2" is false. Minors compare as numbers, so "7.10" is true.
     */
    public static boolean c873orLater() {
        boolean equalOrLater = false;
        String productRelease = C8Util.getProductRelease();
        if (productRelease != null) {
            try {
                String[] vals = productRelease.split("\\.");
                int major = Integer.parseInt(vals[0]);
                int minor = Integer.parseInt(vals[1]);
                if ((major >= 7 && minor >= 3) || major >= 8) {
                    equalOrLater = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error c873orLater. problem in product release version:" + productRelease, t);
            }
        }
        return equalOrLater;
    }

    /**
     * Same shape as c873orLater with the threshold at minor 8: "7.8" is true, "7.7" is false.
     */
    public static boolean c878orLater() {
        boolean equalOrLater = false;
        String productRelease = C8Util.getProductRelease();
        if (productRelease != null) {
            try {
                String[] vals = productRelease.split("\\.");
                int major = Integer.parseInt(vals[0]);
                int minor = Integer.parseInt(vals[1]);
                if ((major >= 7 && minor >= 8) || major >= 8) {
                    equalOrLater = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error c878orLater. problem in product release version:" + productRelease, t);
            }
        }
        return equalOrLater;
    }

    /**
     * Same shape as c873orLater with the threshold at minor 2: "7.2" is true, "7.1" is false.
     */
    public static boolean c872orLater() {
        boolean equalOrLater = false;
        String productRelease = C8Util.getProductRelease();
        if (productRelease != null) {
            try {
                String[] vals = productRelease.split("\\.");
                int major = Integer.parseInt(vals[0]);
                int minor = Integer.parseInt(vals[1]);
                if ((major >= 7 && minor >= 2) || major >= 8) {
                    equalOrLater = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error c872orLater. problem in product release version:" + productRelease, t);
            }
        }
        return equalOrLater;
    }

    /**
     * General form: a higher major always passes, and an equal major needs a minor of at least
     * iMinor. With (7, 3), "8.0" and "7.3" pass while "7.2" and "6.9" fail; a missing or
     * unparsable release returns false.
     */
    public static boolean c8isEqualOrLater(int iMajor, int iMinor) {
        boolean equalOrLater = false;
        String productRelease = C8Util.getProductRelease();
        if (productRelease != null) {
            try {
                String[] vals = productRelease.split("\\.");
                int major = Integer.parseInt(vals[0]);
                int minor = Integer.parseInt(vals[1]);
                if (major > iMajor) {
                    return true;
                }
                if (major == iMajor && minor >= iMinor) {
                    return true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "!!!!!!!!!Error c8isEqualOrLater. problem in product release version" + productRelease, t);
            }
        }
        return equalOrLater;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context. Combined with
     * FLAG_ACTIVITY_CLEAR_TASK, the existing task is cleared so the new activity becomes its root.
     * A null context or class only logs and returns.
     */
    public static void openActivityClearTasksFromAppContext(Context context, Class<? extends Activity> activity, Bundle extras) {
        Log.i(TAG, "openActivity");
        if (context == null || activity == null) {
            Log.i(TAG, "openActivity. Null activity");
            return;
        }
        Intent i = new Intent(context, activity);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        if (extras != null) {
            i.putExtras(extras);
        }
        context.startActivity(i);
    }

    /**
     * Resolved through VolleyHttpClient's stored context, which must be set before this is called.
     */
    public static String getSessionErrorString() {
        Context context = VolleyHttpClient.getContext();
        return context.getString(R.string.svr_error_admin);
    }

    public static Bundle getSessionErrorBundleShowToast() {
        String msg = C8Util.getSessionErrorString();
        return C8Util.getBundleShowToast(msg);
    }

    /**
     * A null message gives an empty bundle with no "key.show.toast" entry.
     */
    public static Bundle getBundleShowToast(String msg) {
        Bundle bundle = new Bundle();
        if (msg != null) {
            bundle.putString("key.show.toast", msg);
        }
        return bundle;
    }

    /**
     * Same as getBundleShowToast, but the message is stored under "key.show.popup.error".
     */
    public static Bundle getBundleShowPopupErr(String msg) {
        Bundle bundle = new Bundle();
        if (msg != null) {
            bundle.putString("key.show.popup.error", msg);
        }
        return bundle;
    }

}
