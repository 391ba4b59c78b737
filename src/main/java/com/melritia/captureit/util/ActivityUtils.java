/*
 * Static helpers shared by the app's screens. Most of them read or write a single preference value
 * through PersistenceManager: each saver commits synchronously, and each getter supplies a default
 * when nothing is stored. Favorites are handled in two steps. parseFavoriteDeep turns a server
 * response into a URL-keyed map on the current user, and updateFavoriteStatus then marks a list of
 * image nodes against that map, so it must run after parsing. The image helpers create temp JPEGs,
 * rotate a file in place through a temporary copy and add pictures to the media store. The
 * remaining helpers format dates and times for the device locale, clean file names and pull an
 * error message out of a server response.
 */
package com.melritia.captureit.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.appcompat.app.AppCompatActivity;

import com.melritia.captureit.R;
import com.melritia.libcentric8.model.AttrMetaInfo;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.luminous.pick.GalleryAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils {
	
	private static String TAG = ActivityUtils.class.getSimpleName();
	/**
	 * Volatile, so a write on one thread is seen by reads on other threads without further
	 * locking.
	 */
	public static volatile boolean cacheRunning;
	/**
	 * A Boolean object rather than a primitive, so besides true and false it can hold null, which
	 * is its starting value.
	 */
	public static Boolean permisionWriteExternalStorage = null;
	/**
	 * Shared monitor object; it is package-private, so other classes in this package can
	 * synchronize on it.
	 */
	static final Object lock = new Object();

	/*
	 * Hide keyboard
	 * @param aActivity
	 */
	public static void hideKeyboard(Activity aActivity) {
		if (aActivity == null)
			return;
		// The keyboard is closed through the focused view's window token, so when no view has
		// focus the call does nothing.
		View v = aActivity.getCurrentFocus();
	    if (v != null) {
	        InputMethodManager inputManager = (InputMethodManager) aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}

    /**
     * Remember last selected  tab position
     * @param position
     */
    public static void saveLastActiveTab(int position){
        // commit writes synchronously and blocks until the value is stored, so a read right
        // afterwards sees the new tab.
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        edit.putInt(Constants.SHARED_LAST_TAB, position);
        edit.commit();
    }

    /**
     * Return last active tab
     * @return
     */
    public static int getLastActiveTab(){
        // Falls back to TAB_STYLES (0) when no tab has been saved yet.
        int lastActiveTab = PersistenceManager.getInstance().getPreferences().getInt(Constants.SHARED_LAST_TAB, Constants.TAB_STYLES);
        return lastActiveTab;
    }

    /**
     * Used to reset selected style filter
     * @param selectedNode 
     */
    public static void saveLastSelectedStyleFilter(IC8NodeImage selectedNode){
    	// A null node clears the stored filter by saving a null bundle under the same key.
    	if (selectedNode == null) {
        	PersistenceManager.getInstance().saveBundle(Constants.SHARED_STYLE_SELECTED_NODE, null);
    	} else  { //Save Selected node
	        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
	        Bundle bundle = new Bundle();
	        // Inside the bundle, the node sits under the same key as the bundle itself, which is
	        // how getLastSelectedStyleFilter and getNodeImage read it back.
	        bundle.putSerializable(Constants.SHARED_STYLE_SELECTED_NODE, selectedNode);
	        PersistenceManager.getInstance().saveBundle(Constants.SHARED_STYLE_SELECTED_NODE, bundle);
	        edit.commit();
    	}
    }

    /**
     * Used to get last style filter
     * @return
     */
    public static IC8NodeImage getLastSelectedStyleFilter(){
    	IC8NodeImage node = null;
    	
    	// Returns null when nothing was saved or the filter was cleared.
    	Bundle bundle = PersistenceManager.getInstance().getBundle(Constants.SHARED_STYLE_SELECTED_NODE);
    	if (bundle != null) {
    		node  = (IC8NodeImage) bundle.getSerializable(Constants.SHARED_STYLE_SELECTED_NODE);
    	}
    	return node;
    }

	/**
	 * Used to get image filter by key
	 * 
	 * @param key
	 * @return
	 */
	public static IC8NodeImage getNodeImage(String key) {
		IC8NodeImage node = null;

		// Expects a bundle saved the way saveLastSelectedStyleFilter saves one, with the entry
		// under the same key as the bundle; a missing bundle gives null.
		Bundle bundle = PersistenceManager.getInstance().getBundle(key);
		if (bundle != null) {
			node = (IC8NodeImage) bundle.getSerializable(key);
		}
		return node;
	}

    /**
     * Used to save flag of style filter - checked/unchecked button
     * @param active
     */
    public static void saveActiveStyleFilter(boolean active){
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        edit.putBoolean(Constants.SHARED_STYLE_ACTIVE_ONLY, active);
        edit.commit();
    }

    /**
     * Used to get flag of style filter
     * @return
     */
    public static boolean isActiveStyleFilter(){
        // Defaults to true, so the active-only style filter is on until the user turns it off.
        boolean isActive = PersistenceManager.getInstance().getPreferences().getBoolean(Constants.SHARED_STYLE_ACTIVE_ONLY, true);
        return isActive;
    }

    /**
     * Used to save flag of search filter - active only selection
     * @param active
     */
    public static void saveActiveFilterSearch(boolean active){
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        edit.putBoolean(Constants.SHARED_SEARCH_ACTIVE_ONLY, active);
        edit.commit();
    }

    /**
    * Used to get flag of search filter - active only selection
    * @return
    */
    public static boolean isActiveFilterSearch(){
        // Also true when never saved.
        boolean isActive = PersistenceManager.getInstance().getPreferences().getBoolean(Constants.SHARED_SEARCH_ACTIVE_ONLY,true);
        return isActive;
    }

    /**
     * Used to save flag of favorite filter - active only selection
     * @param active
     */
    public static void saveActiveFilterFavorites(boolean active){
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        edit.putBoolean(Constants.SHARED_FAVORITES_ACTIVE_ONLY, active);
        edit.commit();
    }

    /**
     * Used to get flag of favorite filter - active only selection
     * @return
     */
    public static boolean isActiveFilterFavorites(){
        // Also true when never saved.
        boolean isActive = PersistenceManager.getInstance().getPreferences().getBoolean(Constants.SHARED_FAVORITES_ACTIVE_ONLY,true);
        return isActive;
    }


	/**
	 * Used to save flag of material filter - active only selection
	 * @param active
	 */
	public static void saveActiveMaterialFilter(boolean active){
		Editor edit = PersistenceManager.getInstance().getPreferences().edit();
		edit.putBoolean(Constants.SHARED_MATERIAL_ACTIVE_ONLY, active);
		edit.commit();
	}

	/**
	 * Used to get flag of material filter - active only selection
	 * @return
	 */
	public static boolean isActiveMaterialFilter(){
		// Also true when never saved.
		boolean isActive = PersistenceManager.getInstance().getPreferences().getBoolean(Constants.SHARED_MATERIAL_ACTIVE_ONLY,true);
		return isActive;
	}

    /**
     * Used to save Application Version in Preferences
     */
    public static void saveVerion(){
        // Any failure, including a package lookup error, is caught and printed, so nothing is
        // saved and the caller is not told.
        try {
            String version = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0).versionName;
            Editor edit = PersistenceManager.getInstance().getPreferences().edit();
            // Stored under a literal key rather than one from Constants.
            edit.putString("com.melritia.preferences.pref_account_version", version);
            edit.commit();
        } catch(Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Size of list request. Default 100
     * @param size
     */
    public static void saveQuerySize(int size){
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        // Saved as a string, which getQuerySize reads back and getQuerySizeInt parses; for example
        // 50 is stored as "50".
        edit.putString(Constants.SHARED_LIST_QUERY_SIZE, ""+size);
        edit.commit();
    }

    public static String getQuerySize(){
        // The default is "100", built from DEFAULT_LIST_QUERY_SIZE.
        return PersistenceManager.getInstance().getPreferences().getString(Constants.SHARED_LIST_QUERY_SIZE, ""+ Constants.DEFAULT_LIST_QUERY_SIZE);
    }

    public static int getQuerySizeInt(){
        // Integer.parseInt throws NumberFormatException if the stored string is not a whole
        // number.
        return Integer.parseInt(getQuerySize());
    }

    /**
     * Save paging query size. Default 200
     * @param size
     */
    public static void saveMaxListSize(int size){
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        // Stored as a string, the same way saveQuerySize stores its value.
        edit.putString(Constants.SHARED_MAX_LIST_SIZE, ""+size);
        edit.commit();
    }

    /**
     * Clear all data except user name and server url
     */
    public static void clearCache(){
        // Volley sessions are cleared first, before the preferences are wiped.
        com.melritia.libuic8.util.ActivityUtils.clearVolleySessions();
        C8User user = App.getApplication().getC8user();
        // The user name is captured before the preferences are cleared so that it can be written
        // back afterwards; with no current user it stays null.
        String guid = user != null ? user.getUserName() : null;
        if (user !=null) {
            // The in-memory user keeps its name but loses its session token, its password and both
            // sign-on flags.
            user.setSessionToken(null);
            user.setSso(false);
            user.setKeycloak(false);
            user.setPassword(null);
        }
        // The server URL must be read before edit.clear(), because clearing removes it from the
        // preferences.
        String url = PersistenceManager.getInstance().getServerUrl();
        Editor edit = PersistenceManager.getInstance().getPreferences().edit();
        edit.clear();
        edit.commit();
        // Writes back only the user name and server URL; the password is written as null.
        PersistenceManager.getInstance().saveCredentials(guid, null, url);


        //======Java WebView Cleanup
        WebStorage.getInstance().deleteAllData();
        // Cookies are removed along with web storage, and flush persists the removal.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Return paging query size. Default 200
     * @return
     */
    public static String getMaxListSize(){
        // The default is "200", built from DEFAULT_MAX_LIST_SIZE.
        return PersistenceManager.getInstance().getPreferences().getString(Constants.SHARED_MAX_LIST_SIZE, ""+Constants.DEFAULT_MAX_LIST_SIZE);
    }

    public static int getMaxListSizeInt(){
        return Integer.parseInt(getMaxListSize());
    }

    /**
     * Return number of items for additional request
     * Default 25 % from getQuerySizeInt()
     * @return
     */
    public static int getThreshold(){
        // The cast truncates: a query size of 100 gives 25, and 10 gives 2, since 2.5 is rounded
        // down.
        return (int)(getQuerySizeInt() * .25);
    }

    /**
     * Parses the favorites response and stores the favorites in the current user
     * @param favResult
     * @return
     * @throws JSONException
     */
    public static boolean parseFavoriteDeep(C8Response favResult) throws JSONException {
        JSONObject jsonObjFav = favResult.getJsonObject();
        C8User user = App.getApplication().getC8user();
        // If the JSON object is null or the response is not successful, the else branch shows the
        // error and returns false.
        if (jsonObjFav != null && favResult.isSuccessed()){
            int totalCount = jsonObjFav.optInt("TotalCount");
            boolean hasMoreResults = jsonObjFav.optBoolean("HasMoreResults");
            Log.d(TAG, "===TotalCount:"+ totalCount + " HasMore:"+ hasMoreResults);
            JSONObject jsonObjFavNodes = jsonObjFav.optJSONObject("NODES");

            // A response without NODES counts as success and leaves the user's current favorites
            // unchanged.
            if (jsonObjFavNodes == null) {
                Log.d(TAG, "No Favorites in response");
                return true;
            }

            // getJSONObject and getJSONArray throw JSONException when an entry is missing, and
            // that exception reaches the caller.
            JSONArray arrayResultNodesFav = jsonObjFav.getJSONObject("NODES").getJSONArray("ResultNode");
            // An empty result list replaces the user's favorites with an empty map and returns
            // false.
            if (arrayResultNodesFav == null || arrayResultNodesFav.length() == 0) {
                Log.d(TAG, "==============No Favorites for user found. arrayResultNodesFav == null || arrayResultNodesFav.length() == 0");
                user.setFavorites(new LinkedHashMap<>(0));
                return false;
            }
            
            // Keys are the __FavoriteItem__ values and values are the $URL values; if a key
            // repeats, the last $URL wins.
            Map<String,String> urlToFavUrl = new LinkedHashMap<>(arrayResultNodesFav.length());
            for (int i = 0, size = arrayResultNodesFav.length(); i < size; i++) {
                JSONObject aFavItem = arrayResultNodesFav.getJSONObject(i);
                String favUrl = aFavItem.getString("__FavoriteItem__");
                String url = aFavItem.getString("$URL");
                urlToFavUrl.put(favUrl, url);
            }
                
            JSONArray nodesFav = jsonObjFav.getJSONObject("NODES").getJSONArray("Node");
            Map<String, IC8Node> favorites = new LinkedHashMap<>(nodesFav.length());
            for (int i = 0, size = nodesFav.length(); i < size; i++) {
                JSONObject aNode = nodesFav.getJSONObject(i);
                IC8Node fav = AttrMetaInfo.buildFullIC8Node(aNode);
                // The node's URL is looked up among those keys; when it is not a key, the favorite
                // URL is set to null.
                fav.setFavUrl(urlToFavUrl.get(fav.getUrl())); 
                // Favorites are keyed by node URL, so a repeated URL keeps the later node in the
                // first one's insertion position.
                favorites.put(fav.getUrl(), fav);
                Log.d(TAG, "Discovered Favorite.Type:"+ fav.getType() + " Name:"+ fav.getName());
            }
            // Replaces the user's favorites as a whole rather than merging with the old map.
            user.setFavorites(favorites);
        } else {
            App.getApplication().showError(favResult.getErrorString());
            return false;
        }
        return true;
    }

    /**
     * @param list
     * @return true if changes made
     */
    public static boolean updateFavoriteStatus(List<IC8NodeImage> list) {
        boolean changesMade = false;
        Map<String, IC8Node> favorites = App.getApplication().getC8user().getFavorites();
        // When no favorites are loaded, no image is touched and false is returned.
        if(favorites == null)
            return changesMade;
        Set<String> urls = App.getApplication().getC8user().getFavorites().keySet();
        for (IC8NodeImage img : list) {
            boolean old = img.isFavorite();
            // Each image's flag is overwritten with whether its URL is a key in the favorites map.
            img.setFavorite(urls.contains(img.getUrl()));
            // Combined with OR, so a single changed image makes the result true: flags [false,
            // true] becoming [true, true] return true.
            changesMade |= old != img.isFavorite();
        }
        return changesMade;
    }

    public static File generateTempFile() throws IOException {
            // Uses the app's external cache directory; if that is null, File.createTempFile falls
            // back to the system temp directory.
            File storageDir = App.getApplication().getExternalCacheDir();
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // createTempFile inserts a generated unique part between the "JPEG_yyyyMMdd_HHmmss"
            // prefix and the .jpg suffix.
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            // Passing false for owner-only makes the file writable by everyone, not only by the
            // app's own user.
            image.setWritable(true, false);
            return image;
    }

    public static File rotateExifImage(String imgPath, boolean before){
        // Delegates to the gallery adapter's EXIF rotation, passing the application context.
        return GalleryAdapter.rotateExifImage(imgPath, before, App.getApplication());
    }

    /**
     *  Rotate image
     * @param imgPath
     * @param degrees  90 180 270
     * @return
     */
    public static File rotateImage(String imgPath, int degrees){
        File f = new File(imgPath);
        // Returns null for a missing file; a file that BitmapFactory cannot decode also returns
        // null just below.
        if (!f.exists()) {
            return null;
        }
        try {
            long startTime = System.currentTimeMillis();
            Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            if (bmp == null) {
                return null;
            }
            bmp = rotate(bmp, degrees);
            Log.d(TAG, "rotate:"+ (System.currentTimeMillis()-startTime) + " ms");
            long outputTime = System.currentTimeMillis();
            // The rotated image goes to a sibling file first (photo.jpg becomes photo.jpg.tmp), so
            // the original stays in place while encoding runs.
            File tmp = new File(imgPath + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            boolean written;
            try {
                // JPEG at quality 100; compress reports failure through its return value, and the
                // finally block closes the stream even if an exception is thrown.
                written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            // A failed encode deletes the temp file and raises an IOException, which makes the
            // method return null.
            if (!written) {
                tmp.delete();
                throw new IOException("Could not encode rotated image");
            }
            if (f.exists()) {
            	// The old file is deleted only after the rotated bitmap has been written in full.
            	f.delete();
            }
            f = new File(imgPath);
            // renameTo moves the temp file onto the original path; a failed rename becomes an
            // IOException and a null result.
            if (!tmp.renameTo(f)) {
                throw new IOException("Could not replace image: " + imgPath);
            }
            // Made writable by everyone, just as generateTempFile does for new files.
            f.setWritable(true, false);
            Log.d(TAG, "compress and output:"+ (System.currentTimeMillis()-outputTime) + " ms");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
            f = null;
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            f = null;
        }
        return f;
    }
    
    /**
     * Rotate the image and return the new one
     * @param bitmap
     * @param degrees
     * @return
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();

        // postRotate turns the image about the origin, and createBitmap fits the output to the
        // rotated bounds, so 90 degrees turns a 400x300 bitmap into 300x400.
        mtx.postRotate(degrees);

        // Passing true for filter smooths the resampled pixels; a new bitmap is returned and the
        // input bitmap is left to the caller.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Save to Gallery  image from full filePath
     * @param ctx
     * @param filePath
     */
    public static void galleryAddPic(Context ctx, String filePath) {
        try {
            // Add the image to the system gallery
            Log.d(TAG, "=============== Adding picture to gallery");
            long startTime = System.currentTimeMillis();
            // Decoding loads the whole image into memory; if decoding fails the bitmap is null,
            // and any exception or error below is caught and logged instead of thrown.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // File name format: JPEG_yyyyMMdd_HHmmss.jpg
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String name = "JPEG_" + timeStamp + ".jpg";
            // insertImage uses name as the title and returns the new content URL, or null if the
            // insert did not succeed.
            String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, name, null);
            Log.d(TAG, "====Picture been added to url" + url + " In:"+ (System.currentTimeMillis()-startTime) + " ms");
        } catch (Throwable e) {
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!Failed to save picture from path:"+ filePath, e);
        }

    }

    /**
     * Prepare correct name, can be empty
     * @param name
     * @return
     */
    public static String getNonEmptyName(String name) {
        // Null and empty names both get a localized placeholder, which falls back to the app's
        // no_name string.
        if (TextUtils.isEmpty(name)) {
            return LocalizedData.getInstance().getEmptyModuleValuDef("NAME_EMPTY",App.getApplication().getString(R.string.no_name));
        } else {
            return name;
        }
    }


    public static boolean exifMakeGalleryCache(final AppCompatActivity activity, final int listSize){
        // Delegates to the library helper of the same name.
        return com.melritia.libuic8.util.ActivityUtils.exifMakeGalleryCache(activity, listSize);
    }

    /**
     * Returns time in local format from milliseconds
     * @param mills
     * @return
     */
    public static String getLocalFormattedTime(long mills){
        // Formats with the default time zone and the device's 12- or 24-hour setting, which
        // getTimeFormat reads through the context.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(App.getApplication());
        formatter.setTimeZone(tz);
        return formatter.format(mills);
    }

    public static String getLocalFormattedDateTime2(long mills){
        // Joins the date-only text and the time text with a single hyphen.
        return getModifiedDateOnly(mills) + "-" + getLocalFormattedTime(mills);
    }
	
	public static String getModifiedDate(long modifiedDate) {
		// Uses the default locale.
		return getModifiedDate(Locale.getDefault(), modifiedDate);
	}
	
	public static String getModifiedDate(Locale locale, long modifiedDate) {
		// The pattern comes from getDateFormat, so the field order follows the given locale.
		String format = getDateFormat(locale);
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date date = new Date(modifiedDate);
		return df.format(date);
	}
	
	public static String getDateFormat(Locale locale) {
		// getBestDateTimePattern treats the argument as a skeleton: it keeps the fields but
		// reorders them and picks separators suited to the locale.
		return android.text.format.DateFormat.getBestDateTimePattern(locale, "MM/dd/yyyy hh:mm:ss aa");
	}
	
	
	public static String getModifiedDateOnly(long modifiedDate) {
		return getModifiedDateOnly(Locale.getDefault(), modifiedDate);
	}
	
	public static String getModifiedDateOnly(Locale locale, long modifiedDate) {
		String format = getModifiedDateOnly(locale);
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date date = new Date(modifiedDate);
		return df.format(date);
	}
	
	public static String getModifiedDateOnly(Locale locale) {
		// Same skeleton approach, with only month, day and year.
		return android.text.format.DateFormat.getBestDateTimePattern(locale, "MM-dd-yyyy");
	}
	
	public static String sanitizeFilename(String inputName) {
	     // Every character other than an ASCII letter, digit, hyphen, underscore or dot becomes a
	     // hyphen, so "my photo#1.jpg" becomes "my-photo-1.jpg".
	     String filename = inputName.replaceAll("[^a-zA-Z0-9-_\\.]", "-"); 
	     // The result is cut to at most 127 characters; shorter names pass through unchanged.
	     return filename.substring(0,Math.min(127, filename.length()));
	}
	
	public static boolean isActivityRunning(Activity activity) {
		// The && chain stops at the first null, so the later calls cannot throw; the result is
		// true only when the root view is shown.
		boolean isRunning = activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null &&
				activity.getWindow().getDecorView().getRootView() != null &&
				activity.getWindow().getDecorView().getRootView().isShown();
		
		return isRunning;
		
	}


	 public static String getResponseError(JSONObject jsonResponse) {
		// optString returns an empty string for a missing field, so none of these values is null.
		String status = jsonResponse.optString("Status");
		String errorServer = jsonResponse.optString("Error");
		String errorAdmin = jsonResponse.optString("ErrorAdmin");
		// The admin error is appended after "\n,": Error "Bad" with ErrorAdmin "Detail" gives
		// "Bad\n,Detail"; with only ErrorAdmin set, the text starts with "\n,".
		if (!TextUtils.isEmpty(errorAdmin))  errorServer += "\n," + errorAdmin;

		String error = null;
		// Only a Status of Failed, matched case-insensitively, yields an error; any other status
		// returns null.
		if (status.equalsIgnoreCase("Failed")) {
			//Server send errors
			if (TextUtils.isEmpty(errorServer)) {
				// When both error fields are empty, the library's generic server-error string is
				// used instead.
				error = VolleyHttpClient.getContext().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_SERVER_ERROR);	
			} else {
				error = errorServer;
			}
		}
		
		return error;
	}




}
