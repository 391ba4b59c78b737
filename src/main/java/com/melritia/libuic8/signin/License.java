package com.melritia.libuic8.signin;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.OperationResultDefault;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * Checks that the server licenses this app for mobile access. The server publishes its mobile
 * permissions as a property list, C8WebService.buildLicenseUrl(serverUrl)
 * (<server>/WebAccess/ios/C8MobilePermissions.plist). The app is licensed when that list holds
 * its package name as a key set to true. Anything else refuses the login.
 */
public class License {
    private static final String TAG = "License";

    /**
     * The answer comes back on the main thread: onOpOk(null) when the app is licensed, otherwise
     * onOpFailed with the text to show.
     */
    public void checkLicenseAsync(final OperationResultDefault result, final String serverUrl) {
        new LicenseTask(result, serverUrl).execute();
    }

    /**
     * Returns null when the app is licensed, otherwise the reason it is not.
     */
    static String checkLicense(String serverUrl) {
        String url = C8WebService.buildLicenseUrl(serverUrl);
        Log.d(TAG, "checkLicense. URL:" + url);
        HttpURLConnection con = null;
        try {
            con = C8Util.getInstance().openConnection(new URL(url));
            if (con == null) {
                throw new IOException("Cannot open " + url);
            }
            con.setConnectTimeout(VolleyHttpClient.getTimeout());
            con.setReadTimeout(VolleyHttpClient.getTimeout());
            int responseCode = con.getResponseCode();
            Log.d(TAG, "checkLicense. Response code:" + responseCode);
            // No licence file on the server (404), or access to it refused, means no licence.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_PERMISSIONS);
            }
            InputStream in = con.getInputStream();
            try {
                if (isLicensed(in, App.getApplication().getPackageName())) {
                    return null;
                }
                return App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_PERMISSIONS);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "!!!!!!!!!Error checkLicense. Server not reached", e);
            return App.getApplication().getString(R.string.license_failed);
        } catch (Throwable t) {
            // A file that is not a property list cannot grant anything.
            Log.e(TAG, "!!!!!!!!!Error checkLicense. Licence file not readable", t);
            return App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERRROR_VALIDATING);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Walks the property list: each <key> is followed by its value element, and the key named
     * after the package must have the value <true/>.
     */
    static boolean isLicensed(InputStream in, String packageName) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        String key = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("key".equals(tag)) {
                key = parser.nextText().trim();
            } else {
                if (packageName.equals(key)) {
                    return "true".equals(tag);
                }
                key = null;
            }
        }
        return false;
    }

    static class LicenseTask extends AsyncTask<Void, Void, String> {
        private final OperationResultDefault result;
        private final String serverUrl;

        LicenseTask(OperationResultDefault result, String serverUrl) {
            this.result = result;
            this.serverUrl = serverUrl;
        }

        @Override
        protected String doInBackground(Void... params) {
            return checkLicense(serverUrl);
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                Log.i(TAG, "Licence granted");
                result.onOpOk(null);
            } else {
                Log.e(TAG, "Licence refused:" + error);
                result.onOpFailed(error);
            }
        }
    }
}
