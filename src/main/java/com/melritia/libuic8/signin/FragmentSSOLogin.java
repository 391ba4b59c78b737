package com.melritia.libuic8.signin;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.net.MalformedURLException;
import java.net.URL;

public class FragmentSSOLogin extends DialogFragment {

    /**
     * Used both as the log tag and as the screen name in analytics events.
     */
    public static String TAG = FragmentSSOLogin.class.getSimpleName();

    public static final String KEY_URL = FragmentSSOLogin.class.getName() + ".url";

    public static final String KEY_LISTENER = FragmentSSOLogin.class.getName() + ".sso.listener";

    /**
     * Navigations whose scheme starts with this are intercepted instead of loaded, and
     * onPageFinished ignores such pages.
     */
    public static final String SCHEME_SOURCE = "source";

    /**
     * Passed to C8WebService.stopRequests in onPause.
     */
    private static String TAG_REQUEST = FragmentSSOLogin.class.getName();

    private static final String div = "div id='edit'";

    /**
     * Cookie name whose value becomes the session token; it is first found by substring in the
     * whole cookie header, then by prefix in each part.
     */
    public static final String SESSION_COOKIE="SecurityTokenURL";

    /**
     * Set in onCreateView; onFinish and the back handler remove its client so later page events
     * are not handled here.
     */
    transient WebView webView;

    String serverUrl;

    /**
     * Read back from the arguments in onCreateView and set to null after the first finished or
     * cancelled callback. A null value makes later callbacks no-ops and makes onPageFinished hide
     * the page.
     */
    transient ISsoListener ssoListener;

    SmoothProgressBar mGoogleNow;

    /**
     * Elapsed-realtime milliseconds taken in onResume, used for the time-on-screen value in
     * onPause.
     */
    private double mStartTime;
    /**
     * True only once a session cookie has been stored; onFinish uses it to choose between finished
     * and cancelled, and onPause ends the flow while it is still false.
     */
    boolean isFinished = false;

    /**
     * Both values go into the arguments bundle, where onCreateView reads them back, so the
     * listener must be serializable.
     */
    public static FragmentSSOLogin newInstance(String url, ISsoListener ssoListener) {
        FragmentSSOLogin me = new FragmentSSOLogin();

        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putSerializable(KEY_LISTENER, ssoListener);
        me.setArguments(args);

        return me;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyPreferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Remote WebView debugging is enabled only for debuggable builds.
        if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        View view = inflater.inflate(R.layout.sso, container, false);

        Bundle bundle = getArguments();
        serverUrl = bundle.getString(KEY_URL);
        ssoListener = (ISsoListener) bundle.getSerializable(KEY_LISTENER);

        mGoogleNow = (SmoothProgressBar) view.findViewById(R.id.google_now);

        webView = (WebView) view.findViewById(R.id.comment_web_view);
        // Reset for each new view, so an earlier success does not carry over.
        isFinished = false;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl().getScheme().startsWith(SCHEME_SOURCE)) {
                    try {
                        String uriString = request.getUrl().toString();
                        // The unhandled-exception text, or both "Internal" and "Error", in the
                        // encoded HTML is treated as SSO not being configured.
                        if (uriString.contains(App.getApplication().getString(R.string.unhandled_exception)) ||
                                uriString.contains("Internal") && uriString.contains("Error")) {
                            onSsoNotConfigured();
                        } else {
                            Log.i(TAG, "uriString in shouldOverrideUrlLoading:" + uriString);
                            // A login form in the page HTML is treated as a deactivated user; any
                            // other page is only logged.
                            if (uriString.contains("LoginForm")) {
                                onDeactivatedUser();
                            }
                        }
                    } catch (Throwable t) {
                        // A failure while inspecting is logged, and the URL is still consumed.
                        Log.e("example", "failed to decode source", t);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Holds the lock for the whole check, so page results are handled one at a time.
                synchronized (lock) {
                    // A null listener means the flow has already ended, so the page is hidden and
                    // not inspected.
                    if (ssoListener == null) {
                        webView.setVisibility(View.INVISIBLE);
                        return;
                    }

                    if (url.startsWith(SCHEME_SOURCE)) {
                        return;
                    }

                    // The parsed URL is used only for debug logging; a malformed URL is printed
                    // and skipped.
                    URL u = null;
                    try {
                        u = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (u != null) {
                        Log.d(TAG, "Ref " + u.getRef());
                        Log.d(TAG, "Host " + u.getHost());
                        Log.d(TAG, "Authority " + u.getAuthority());
                    }

                    // Cookie header for this URL, for example "a=1; SecurityTokenURL=xyz", or
                    // empty when none is set.
                    String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
                    Log.d(TAG, "Cookies present: " + !TextUtils.isEmpty(cookie));
                    if (!TextUtils.isEmpty(cookie)) {
                        // Case-insensitive check for an access_token cookie, used below to treat a
                        // missing session as a deactivated user.
                        boolean hasToken = cookie.toLowerCase().indexOf("access_token") >= 0;

                        if (cookie.indexOf(SESSION_COOKIE) >= 0) {
                            if (ssoListener == null) {
                                return;
                            }

                            String session = null;
                            // Example: "a=1; SecurityTokenURL=\"ab=c\"" splits into "a=1" and
                            // "SecurityTokenURL=\"ab=c\"", and the second part yields "\"ab=c\"".
                            // If several parts match, the last one wins.
                            String[] parts = cookie.split(";");
                            for (String part : parts) {
                                part = part.trim();
                                if (part.startsWith(SESSION_COOKIE)) {
                                    String[] ka = part.split("=", 2);
                                    // A missing or empty value is treated as a deactivated user;
                                    // any '=' within the value is kept.
                                    if (ka.length != 2 || TextUtils.isEmpty(ka[1].trim())) {
                                        onDeactivatedUser();
                                        return;
                                    }

                                    session = ka[1].trim();
                                }
                            }

                            // The name appeared only inside another part. This counts as a
                            // deactivated user only when an access token is present; otherwise the
                            // page is left as it is.
                            if (session == null) {
                                if (hasToken) {
                                    onDeactivatedUser();
                                }
                                return;
                            }

                            // Strips one pair of surrounding double quotes, so "\"ab=c\"" becomes
                            // "ab=c".
                            if (session.startsWith("\"") && session.endsWith("\""))
                                session = session.substring(1, session.length() - 1);
                            Log.d(TAG, "Session received");

                            // The same session goes to the current user, to the HTTP client
                            // together with the full cookie string, and to persistence along with
                            // the user's server URL.
                            C8User user = App.getApplication().getC8user();
                            user.setSessionToken(session);

                            VolleyHttpClient.setSsoSession(session);
                            VolleyHttpClient.setSsoCookie(cookie);
                            PersistenceManager.getInstance().saveCredentials(null, null, user.getServerURL());
                            PersistenceManager.getInstance().saveSsoSessionCookie(cookie);

                            // Set before onFinish so that it reports success and so that onPause
                            // does not end the flow a second time.
                            isFinished = true;
                            onFinish();
                        } else if (hasToken) {
                            onDeactivatedUser();
                        }
                    } else {
                        // No cookies yet: reload the page's HTML through the source scheme so it can be inspected
                        webView.loadUrl("javascript:this.document.location.href = 'source://' + encodeURI(document.documentElement.outerHTML);");
                    }
                }
            }

        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);

        return view;
    }

    /**
     * Monitor used by onPageFinished; each fragment instance has its own.
     */
    Object lock = new Object();

    /**
     * Shows the empty-session error, calls ActivityUtils.clearSso on the WebView and ends the
     * flow. isFinished is cleared so onFinish reports cancellation.
     */
    void onDeactivatedUser() {
        App.getApplication().showPopupError(getActivity(), R.string.error_empty_sso_session);
        isFinished = false;
        ActivityUtils.clearSso(webView);
        onFinish();
    }

    /**
     * Same path as onDeactivatedUser, but with the no-SSO error message.
     */
    void onSsoNotConfigured() {
        App.getApplication().showPopupError(getActivity(), R.string.error_no_sso);
        ActivityUtils.clearSso(webView);
        isFinished = false;
        onFinish();
    }

    /**
     * Dismisses the dialog, then makes at most one listener callback chosen by isFinished and
     * drops the listener. A repeated call makes no callback because the listener is already null.
     */
    void onFinish() {
        dismiss();

        if (ssoListener != null) {
            if (isFinished) {
                ssoListener.onSsoFinished();
            } else {
                ssoListener.onSsoCancelled();
            }

            ssoListener = null;
        }

        // Removing the client stops the overrides above from running for any later page loads.
        webView.setWebViewClient(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create our dialog object
        Dialog dialog = new Dialog(getActivity(), this.getTheme()) {
            // Back reports cancellation directly, with ActivityUtils.clearData, and does not go
            // through onFinish.
            @Override
            public void onBackPressed() {
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "NavBack");
                FragmentSSOLogin.this.dismiss();
                if (ssoListener != null) {
                    ActivityUtils.clearData();
                    ssoListener.onSsoCancelled();
                    ssoListener = null;
                }
                webView.setWebViewClient(null);
            }

        };
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the timer that onPause reads.
        mStartTime = SystemClock.elapsedRealtime();
        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Enter", 0);
        // Sizing the dialog also starts the URL load, so each resume loads serverUrl again.
        setDialogPosition();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Report time
        double dt = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
        // dt is in seconds: for example, resumed at 12000 ms and paused at 15500 ms gives 3.5.
        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Exit", dt);
        mStartTime = 0;

        // Cancel requests
        C8WebService.getInstance().stopRequests(TAG_REQUEST);

        // Leaving the screen before a session was stored ends the flow, which reports cancellation
        // if the listener is still set.
        if (!isFinished) {
            onFinish();
        }
    }

    /**
     * Stretches the dialog window to the full display size at the top-left origin, then requests a
     * layout pass and loads serverUrl on the UI thread.
     */
    private void setDialogPosition() {

        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        d.getSize(point);
        int width = point.x;
        int height = point.y;

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = width;
        windowParams.height = height;

        window.setAttributes(windowParams);

        // When the activity is not running, the URL is not loaded.
        if (ActivityUtils.isActivityRunning(getActivity()))
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getView().requestLayout();
                    openSSOLogin(serverUrl);
                }
            });
    }

    /**
     * A load failure is only logged, and the dialog stays open.
     */
    private void openSSOLogin(String url) {
        try {
            webView.loadUrl(url);

        } catch (Throwable t) {
            Log.e(TAG, "Failed open WebView", t);
        }
    }

    /**
     * Does nothing before onCreateView has found the progress bar.
     */
    public void setProgressStatus(boolean running) {
        int visibility = running ? View.VISIBLE : View.INVISIBLE;
        if (mGoogleNow != null) {
            mGoogleNow.setVisibility(visibility);
        }
    }

}
