/*
 * Settings screen for account details, version info, language, photo saving, image size and UI
 * blocking, shown by a preference fragment that calls back into the hosting activity. Picking a
 * language starts a chain: setSummary calls onChangeLang, which either asks for confirmation and
 * re-logs in first (offline support) or goes straight to onChangeLangOK. onChangeLangOK sends the
 * profile request. Its result comes back through the view model's LiveData to onSetLangOK, which
 * sets the locale, may re-login once more, then restarts the app and ends the process. The static
 * prefs and screenSizes are filled in onCreate and read by the fragment. setupSetLangViewModel
 * must run before any request, because onChangeLangOK hands that view model to the repository.
 */
package com.melritia.libuic8.activity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.melritia.libcentric8.connectivity.NetworkConnectionStatus;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.localization.Localization;
import com.melritia.libuic8.register.NetworkRepositoryChangeUserProfile;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelUserProfileSetLang;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.Constants;
import com.melritia.libuic8.util.LifeCycleManager;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.ReLogin;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsActivity extends AppCompatActivity implements IFeedback {
    private final static String TAG = "SettingsActivity";
    /**
     * Passed as the request tag to setFieldLang.
     */
    private final static String TAG_REQUEST = "SettingsActivity";
    ViewModelHttpResponse httpSetLangResponseViewModel;

    /**
     * Shared with the fragment through static access; replaced by a new fragment on every
     * onCreate, including recreation.
     */
    static Preferences prefs;
    /**
     * Display labels for the image size preference, indexed by the stored 1-based value minus one.
     */
    static String[] screenSizes;
    protected SmoothProgressBar mGoogleNow;

    /**
     * Rides along with the profile request and comes back as c8Response.userData, where
     * onSetLangOK casts it to read back both lang and country, since only lang is sent.
     */
    class LangRequestInfo implements IRequestInfo {
        String lang;
        String country;

        public LangRequestInfo(String lang, String country) {
            this.lang = lang;
            this.country = country;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated, so the views are created under the current locale
        // setting.
        LifeCycleManager.getInstance().updateLocale();

        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarDetail);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mGoogleNow = (SmoothProgressBar) findViewById(R.id.google_now);
        // The localized lookup is given R.string.label_settings as its default text.
        String toolBarTitleText = LocalizedData.getInstance().
                getGroupValueDef("ClassConfiguration", "Attr", "Settings", App.getApplication().getString(R.string.label_settings));
        title.setText(toolBarTitleText);
        // The custom toolbar_title view shows the title, so the built-in title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        prefs = new Preferences();
        // Loaded before the fragment transaction; setSummary reads it when filling the image size
        // summary.
        screenSizes = App.getApplication().getResources().getStringArray(R.array.imageSizeArray);
        // commit() is asynchronous, so the fragment's onCreatePreferences, and with it the first
        // setSummary calls, run after onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment,
                prefs
        ).commit();
        // Must precede any language change, because onChangeLangOK passes
        // httpSetLangResponseViewModel to the repository.
        setupSetLangViewModel();
        C8Util.initMetadataMap(App.getApplication().getString(R.string.metadata_size_chart));
    }

    /**
     * true shows the progress bar and blocks clicks through OnClickSafeListener; false hides it
     * (INVISIBLE keeps its layout space) and unblocks. onOptionsItemSelected checks the same block
     * flag.
     */
    @Override
    public void setProgressStatus(boolean value) {
        int visible = View.VISIBLE;
        if (!value) {
            visible = View.INVISIBLE;
        }

        if (mGoogleNow != null) {
            mGoogleNow.setVisibility(visible);
        }

        OnClickSafeListener.setBlock(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While blocked, for example during a language request, every menu tap including Up is
        // consumed, with a busy toast and a logged popup event.
        if (OnClickSafeListener.isBlocked()) {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null,
                    App.getApplication().getResources().getString(R.string.warning_busy));

            return true;
        }

        int id = item.getItemId();
        // The id's resource entry name becomes the analytics event name, e.g. "home" for the Up
        // button.
        String eventName = getResources().getResourceEntryName(id);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), eventName);

        if (id == R.id.action_settings) {
            return true;
        }

        // Up goes through onBackPressed so that the NavBack event is logged too; it then still
        // falls through to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Success responses go to onSetLangOK(C8ResponseData); error responses go to
     * ActivityUtils.onRequestFailure. Both observers are tied to this activity's lifecycle.
     */
    void setupSetLangViewModel() {
        httpSetLangResponseViewModel = new ViewModelProvider(this).get(ViewModelUserProfileSetLang.class);
        httpSetLangResponseViewModel.getHttpLiveData().
                observe(this, new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(@Nullable C8ResponseData c8Response) {
                        SettingsActivity.this.onSetLangOK(c8Response);
                    }
                });

        httpSetLangResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(@Nullable C8ResponseData c8Response) {
                Log.e(TAG, "!!!!!!!!!Error Change user language failed failed");
                ActivityUtils.onRequestFailure(SettingsActivity.this, c8Response, null);
            }
        });
    }

    protected void onChangeLang(String lang, String country) {
        // With no connection nothing is sent and an error popup is shown.
        if (!NetworkConnectionStatus.getInstance().isConnected()) {
            String msg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_NO_INTERNET_CONNECTION);
            App.getApplication().showPopupError(this, msg);

            return;
        }

        // With offline support the user must confirm a restart, and the session is re-logged in
        // with the new language before the profile request; otherwise the request goes out at
        // once.
        if (App.getApplication().isOfflineSupported()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_custom);
            builder.setMessage(R.string.warning_restart).setCancelable(false).setTitle(R.string.warning_reminder_title).
                    setPositiveButton(R.string.confirm_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The new pair goes in as langToSet/countryToSet, which makes the
                            // re-login success path call onChangeLangOK.
                            doLanguageSettings(lang, country, null, null);
                        }
                    }).
                    setNegativeButton(R.string.confirm_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            onChangeLangOK(lang, country);
        }
    }

    /**
     * Progress is switched on before sending; it is switched off in onSetLangOK(String, String) or
     * in the re-login failure handler.
     */
    protected void onChangeLangOK(String lang, String country) {
        Log.d(TAG, "onChangeLangOK");
        LangRequestInfo c8Info;
        c8Info = new LangRequestInfo(lang, country);
        // The LangRequestInfo given to the repository is what the response later returns as
        // userData.
        NetworkRepositoryChangeUserProfile rep = new NetworkRepositoryChangeUserProfile(c8Info);
        rep.setC8ResponseLiveData(httpSetLangResponseViewModel);
        setProgressStatus(true);
        // Only lang is sent to the user details URL; country travels in c8Info.
        rep.setFieldLang(lang, App.getApplication().getC8user().getUserDetailsUrl(), TAG_REQUEST);
    }

    /**
     * Second half of the change: applies the Android locale, saves the user locale and refreshes
     * the drawer strings, then finishes through either a restart re-login or a direct restart.
     */
    protected void onSetLangOK(C8ResponseData c8Response) {
        Log.i(TAG, "onSetLangOK(C8ResponseData c8Response)");
        // The cast relies on the response carrying the LangRequestInfo created in onChangeLangOK.
        LangRequestInfo userData = (LangRequestInfo) c8Response.userData;
        // Android Locale
        Localization.getInstance().setLocale(this, userData.lang, userData.country, null);
        App.getApplication().saveUserLocale(userData.lang);

        // update static data
        Constants.updateDrawerStrings();

        if (App.getApplication().isOfflineSupported()) {
            // Passing null as langToSet selects the restart branch in doLanguageSettings.
            doLanguageSettings(null, null, userData.lang, userData.country);
        } else {
            onSetLangOK(userData.lang, userData.country);
        }
    }

    /**
     * Final step: clears progress, records the locale on the user, applies and initializes the app
     * locale, marks persisted data as not refreshed, then restarts.
     */
    protected void onSetLangOK(String lang, String country) {
        Log.i(TAG, "onSetLangOK(String lang, String country). lang:" + lang + " country:" + country);
        setProgressStatus(false);
        App.getApplication().getC8user().setUserLocale(lang);
        App.getApplication().changeLocale(this, lang, country);
        App.getApplication().initLocale();
        PersistenceManager.getInstance().setRefreshed(false);

        ActivityUtils.restartApplication(this);
        // Ends the process, so nothing after restartApplication runs here and static state is
        // rebuilt when the app starts again.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        String eventName = "NavBack";
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), eventName);
        super.onBackPressed();
    }

    /**
     * Runs in one of two modes, chosen by which pair is non-null. Before the request: ("fr", "FR",
     * null, null) re-logs in and then calls onChangeLangOK("fr", "FR"). After the response: (null,
     * null, "fr", "FR") re-logs in and then calls onSetLangOK("fr", "FR"), which restarts the app.
     */
    void doLanguageSettings(final String langToSet, final String countryToSet,
                            final String langToSetPrev, final String countryToSetPrev) {
        Log.d(TAG, "=====================doLanguageSettings." +
                "langToSet:" + langToSet +
                " countryToSet:" + countryToSet +
                " langToSetPrev:" + langToSetPrev +
                " countryToSetPrev:" + countryToSetPrev
        );
        // Persisted data is marked as not refreshed before the re-login starts.
        PersistenceManager.getInstance().setRefreshed(false);
        ReLogin reLogin = new ReLogin(new ReLogin.ILoginListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "=====================doLanguageSettings onSuccess()." +
                        "langToSet:" + langToSet +
                        " countryToSet:" + countryToSet +
                        " langToSetPrev:" + langToSetPrev +
                        " countryToSetPrev:" + countryToSetPrev
                );
                if (langToSet != null) {
                    // The next step runs from a Handler post 10 ms later, not inside the login
                    // callback. The no-argument Handler binds to the calling thread's Looper.
                    new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                Log.d(TAG, "=====================doLanguageSettings onSuccess()." +
                                        "langToSet != null"
                                );
                                onChangeLangOK(langToSet, countryToSet);
                            }
                        },
                        10);
                } else {
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Log.d(TAG, "=====================doLanguageSettings onSuccess()." +
                                            "langToSet == null. Restart"
                                    );
                                    onSetLangOK(langToSetPrev, countryToSetPrev);
                                }
                            },
                            10);
                }
            }

            @Override
            public void onFailure(String error) {
                // Progress is cleared on every failure, so the user is never left blocked.
                setProgressStatus(false);
                // This one server error code gets a specific popup and a logout; any other error
                // text is shown as it is.
                if (error.equals("SRV_ERR_SiteAdmin_UNHANDLED_EXCEPTION")) {
                    App.getApplication().showPopupError(SettingsActivity.this, R.string.warning_repeat_language_cmd);
                    ActivityUtils.onCmdLogout();
                } else {
                    App.getApplication().showPopupError(SettingsActivity.this, error);
                }
            }
        });
        // Hands the requested pair to the login, which is null in restart mode.
        reLogin.setNewLocalization(langToSet, countryToSet, true);
        // The login path follows the user's account type: SSO is checked first, then Keycloak, and
        // the server login is the fallback.
        if (App.getApplication().getC8user().isSso()) {
            reLogin.loginThroughSso(App.getApplication().getC8user());
        } else if (App.getApplication().getC8user().isKeycloak()) {
            reLogin.loginThroughKeycloak(App.getApplication().getC8user());
        } else {
            reLogin.loginThroughServer(App.getApplication().getC8user());
        }
    }

    /**
     * Preference screen; each key listed in KEY_ARRAY_RES gets an initial summary and a change
     * listener that route through setSummary.
     */
    public static class Preferences extends PreferenceFragmentCompat  {
        /**
         * Iterated in this order by onCreatePreferences; setSummary branches for keys not listed
         * here are not reached from that loop.
         */
        static final int[] KEY_ARRAY_RES = {
                R.string.pref_key_url,
                R.string.pref_key_username,
                R.string.pref_key_user_roles,
                R.string.pref_key_version,
                R.string.pref_key_version_code,
                R.string.pref_key_c8_version,
                R.string.pref_key_lang,
                R.string.pref_key_save_photo,
                R.string.pref_key_image_size,
                R.string.pref_key_disable_ui_blocking
        };
        private final static String TAG = "LocationFragment";
        SettingsActivity activity;

        /**
         * Returns 0 if the package lookup fails. It needs activity, which is set in
         * onCreatePreferences.
         */
        public int getVersionCode() {
            int v = 0;
            try {
                v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Failed get version number", e);
            }
            return v;
        }

        /**
         * Falls back to "1.0" if the package lookup fails.
         */
        public String getVersion() {
            String v = "1.0";
            try {
                v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Failed get version", e);
            }
            return v;
        }

        /**
         * obj == null means the initial fill, which uses stored or computed values; a non-null obj
         * is a new value from the change listener. Side effects for language, UI blocking and
         * photo saving run only for a non-null obj.
         */
        void setSummary(int keyRes, Object obj) {
            String key = App.getApplication().getString(keyRes);
            Preference connectionPref = findPreference(key);
            if (keyRes == R.string.pref_key_image_size) {
                // Set summary to be the user-description for the selected value
                String res = obj == null ?
                        PersistenceManager.getInstance().getPreferences().getString(key, "3")
                        : obj.toString();
                // Stored values are 1-based: the default "3" gives index 2, the third entry of
                // screenSizes.
                int qsize = Integer.parseInt(res) - 1;
                String summary = screenSizes[qsize];
                connectionPref.setSummary(summary);
            } else if (keyRes == R.string.pref_key_lang) {
                int index;
                if (obj==null) {
                    // getLocaleIndex is 0-based here; a negative index leaves the summary unset
                    // and does nothing else.
                    index = App.getApplication().getLocaleIndex();
                    if (index < 0) {
                        return;
                    }
                } else {
                    // A new value "2" gives index 1, which selects the second entry of langArray,
                    // langCountryArray and langLocaleArray, so these arrays must stay parallel.
                    index = Integer.valueOf((obj.toString())) - 1;
                }
                String[] langArray = App.getApplication().getResources().getStringArray(R.array.langArray);
                String lang = langArray[index];
                String[] langCountryArray = App.getApplication().getResources().getStringArray(R.array.langCountryArray);
                String country = langCountryArray[index];

                connectionPref.setSummary(lang);
                // Stored back as 1-based, matching the list values.
                ActivityUtils.setLangIndex(index + 1);

                // Only a change made by the user switches the language; the initial fill just
                // shows the name.
                if (obj != null) {
                    String[] locales = App.getApplication().getResources().getStringArray(R.array.langLocaleArray);
                    String locale = locales[index];

                    // The langLocaleArray entry is passed as lang and the langCountryArray entry
                    // as country.
                    activity.onChangeLang(locale, country);  // live switching
                }
            } else if (keyRes == R.string.pref_key_username) {
                String userName = obj != null ? obj.toString() : PersistenceManager.getInstance().getUserName();
                connectionPref.setSummary(userName);
            } else if (keyRes == R.string.pref_key_user_roles) {
                // The roles preference is used as a display list; the change listener rejects
                // selections.
                ListPreference listReview = (ListPreference) connectionPref;

                String value = LocalizedData.getInstance().getEmptyModuleValuDef("PlayedSecurityRoles", App.getApplication().getString(R.string.label_security_roles));
                (listReview).setTitle(value);
                String[] rolesOriginal = PersistenceManager.getInstance().getUserRoles().toArray(new String[0]);
                int length = rolesOriginal.length;
                Log.d(TAG, "============Roles number:" + length);
                ArrayList<String> processedRoles = new ArrayList<String>(length);
                for (int i = 0; i < length; i++) {
                    // Each stored role is a path, and only its last segment is kept: "x/y/Admin"
                    // becomes "Admin". Entries with no "/" are dropped, as are "AllUsers" and
                    // names starting with "_".
                    String[] screenBasedUrl = rolesOriginal[i].split("/");
                    if (screenBasedUrl.length > 1) {
                        String role = screenBasedUrl[screenBasedUrl.length - 1];
                        if (!role.equals("AllUsers") && !role.startsWith("_")) {
                            processedRoles.add(role);
                        }
                    }
                }

                // sort processedRoles
                Collections.sort(processedRoles, String.CASE_INSENSITIVE_ORDER);
                String[] roles = processedRoles.toArray(new String[0]);
                String[] values = new String[roles.length];
                for (int i = 0; i < roles.length; i++) {
                    // Entry values are "1" to "n" in sorted order, and the summary shows n, the
                    // role count.
                    values[i] = "" + (i + 1);
                }

                connectionPref.setSummary("" + (roles.length));
                listReview.setEntryValues(values); // store # of values as string
                listReview.setEntries(roles); // displayed texts
                listReview.setDefaultValue(values);
            } else if (keyRes == R.string.pref_key_url) {
                String url = obj != null ? obj.toString() : PersistenceManager.getInstance().getPreferences().getString(key, "");
                connectionPref.setSummary(url);
            } else if (keyRes == R.string.pref_key_version) {
                String version = obj != null ? obj.toString() : "" + getVersion();
                connectionPref.setSummary(version);
            } else if (keyRes == R.string.pref_key_version_code) {
                String versionCode = obj != null ? obj.toString() : "" + getVersionCode();
                connectionPref.setSummary(versionCode);
            } else if (keyRes == R.string.pref_key_c8_version) {
                String c8Version = obj != null ? obj.toString() : C8Util.getProductRelease();
                connectionPref.setSummary(c8Version);
            } else if (keyRes == R.string.pref_key_list_query_size) {
                String listQuerySize = obj != null ? obj.toString() : PersistenceManager.getInstance().getPreferences().getString(key, "50");
                connectionPref.setSummary(listQuerySize);
            } else if (keyRes == R.string.pref_key_max_list_size) {
                String maxListSize = obj != null ? obj.toString() : PersistenceManager.getInstance().getPreferences().getString(key, "200");
                connectionPref.setSummary(maxListSize);
            } else if (keyRes == R.string.pref_key_disable_ui_blocking) {
                // Only a new value acts; the initial fill leaves the current blocking mode alone.
                // The listener always passes a String, such as "true", which parseBoolean handles.
                if (obj != null) {
                    Boolean enabled = Boolean.FALSE;
                    if (obj instanceof String) {
                        enabled = Boolean.parseBoolean((String)obj);
                    } else if (obj instanceof Boolean) {
                        enabled = (Boolean) obj;
                    }
                    if (enabled.booleanValue()) {
                        OnClickSafeListener.disableUIBlocking();
                    } else {
                        OnClickSafeListener.enableUIBlocking();
                    }
                }
            } else if (keyRes == R.string.pref_key_save_photo) {
                if (obj != null) {
                    Boolean enabled = Boolean.FALSE;
                    if (obj instanceof String) {
                        enabled = Boolean.parseBoolean((String)obj);
                    } else if (obj instanceof Boolean) {
                        enabled = (Boolean) obj;
                    }
                    // A value that is neither a String nor a Boolean counts as false.
                    ActivityUtils.saveGallery(enabled);
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Log.d(TAG, "onCreatePreferences");
            // The cast assumes this fragment is always hosted by SettingsActivity.
            activity = (SettingsActivity) getActivity();
            // Every findPreference below assumes preferences.xml defines that key; a missing key
            // would give null.
            addPreferencesFromResource(R.xml.preferences);
            String category = App.getApplication().getString(R.string.pref_header_account);

            PreferenceCategory cat = (PreferenceCategory) findPreference(App.getApplication().getString(R.string.pref_key_account));
            cat.setTitle(category);

            // Each title comes from localized data, with a string resource as its default text.
            String part1 = "ViewConfigurationHost";
            String part2 = App.getApplication().getString(R.string.pref_account_host);
            String hostTitle = LocalizedData.getInstance().getEmptyModuleValuDef(part1, part2);
            Preference pref = findPreference(App.getApplication().getString(R.string.pref_key_url));
            pref.setTitle(hostTitle);

            part1 = "User";
            part2 = "UserID";
            String part3 = App.getApplication().getString(R.string.label_user_login);
            String loginTitle = LocalizedData.getInstance().getGroupValueDef(part1, "Attr", part2, part3);
            pref = findPreference(App.getApplication().getString(R.string.pref_key_username));
            pref.setTitle(loginTitle);

            part1 = "PlayedSecurityRoles";
            part2 = App.getApplication().getString(R.string.label_security_roles);
            String securityRolesTitle = LocalizedData.getInstance().getEmptyModuleValuDef(part1, part2);
            pref = findPreference(App.getApplication().getString(R.string.pref_key_user_roles));
            pref.setTitle(securityRolesTitle);

            pref = findPreference(App.getApplication().getString(R.string.pref_key_lang));
            part1 = "Language";
            part2 = App.getApplication().getString(R.string.pref_language);
            String langTitle = LocalizedData.getInstance().getGroupValueDef(part1, "Name", part2);
            pref.setTitle(langTitle);
            // The default value is 1-based, matching the language list values.
            pref.setDefaultValue(App.getApplication().getLocaleIndex() + 1);

            part1 = "ProductVersion";
            part2 = App.getApplication().getString(R.string.pref_account_version);
            String version = LocalizedData.getInstance().getEmptyModuleValuDef(part1, part2);
            // Splits at the first colon: "Version: x" gives the title "Version". If there is no
            // colon, or it is at position 0, the three version titles keep their XML text.
            int pos = version.indexOf(':');
            if (pos > 0) {
                pref = findPreference(App.getApplication().getString(R.string.pref_key_version));
                String title = version.substring(0, pos);
                pref.setTitle(title);
                part1 = "ColorDataSheet";
                part2 = App.getApplication().getString(R.string.label_code);
                String part1Version = LocalizedData.getInstance().getGroupValueDef(part1, "Attr", "Code", part2);
                pref = findPreference(App.getApplication().getString(R.string.pref_key_version_code));
                pref.setTitle(title + " " + part1Version);

                pref = findPreference(App.getApplication().getString(R.string.pref_key_c8_version));
                pref.setTitle("C8 " + title);
            }

            part1 = "Upload";
            part2 = App.getApplication().getString(R.string.label_upload);
            // Used only as the prefix of the image size title below.
            String uploadTitle = LocalizedData.getInstance().getEmptyModuleValuDef(part1, part2);


            part1 = "ViewPreferences_ImageSize";
            part2 = App.getApplication().getString(R.string.label_image_size);
            String imageSizeTitle = LocalizedData.getInstance().getEmptyModuleValuDef(part1, part2);
            pref = findPreference(App.getApplication().getString(R.string.pref_key_image_size));
            pref.setTitle(uploadTitle + " " + imageSizeTitle);


            // Each preference first gets its current summary, then a listener that reuses
            // setSummary with the new value.
            for (int keyRes : KEY_ARRAY_RES) {
                String key = App.getApplication().getString(keyRes);
                Preference connectionPref = getPreferenceManager().findPreference(key);
                setSummary(keyRes, null);
                connectionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is turned into a String, so a switch's Boolean arrives as
                        // "true" or "false".
                        setSummary(keyRes, newValue.toString());
                        // Returning false for roles rejects the choice, so that list never
                        // persists a selection; every other key stores its new value.
                        return keyRes != R.string.pref_key_user_roles;
                    }
                });
            }
        }
    }
}
