/*
 * Sets up the application process at startup and then acts as a shared hub for screens. onCreate
 * configures the HTTP client, picks the app locale, registers the lifecycle receiver, rebuilds the
 * current user from persisted values and restores saved fragment data. After that, screens call in
 * to choose or save a language, pass data between fragments through the persistence object, and
 * show toasts and error or notice dialogs on the last active activity. The same instance runs
 * login and license checks, with a flag that blocks a second login while one is in progress. One
 * lock guards the toast fields and the time of the last toast, and subclasses supply the main
 * class and the Keycloak client ID.
 */
package com.melritia.libuic8;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melritia.libcentric8.connectivity.NetworkConnectionStatus;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.IPersistanceSerializable;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.activity.IFragmentTab;
import com.melritia.libuic8.activity.SplashScreenActivity;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.keycloak.KeycloakLoginActivity;
import com.melritia.libuic8.localization.Extensions;
import com.melritia.libuic8.localization.Localization;
import com.melritia.libuic8.localization.PreferenceLocalStore;
import com.melritia.libuic8.signin.License;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ErrorListener;
import com.melritia.libuic8.util.LifeCycleManager;
import com.melritia.libuic8.util.Logo;
import com.melritia.libuic8.util.NavigationManager;
import com.melritia.libuic8.util.OperationResultDefault;
import com.melritia.libuic8.util.ReLogin;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class App extends Application {
    /**
     * Log tag, and also the name of the private SharedPreferences file that holds the crash flag.
     */
    public static final String TAG = "CentricApp";
    /**
     * Process-wide instance returned by getApplication; it holds only what setApplication stored.
     */
    private static App app;
    private Map<String, IC8NodeImage> mapSeasons;
    /**
     * Passed to VolleyHttpClient.setTimeout at startup.
     */
    private static final int TIMEOUT = 40000;


    /**
     * Maps each language code in langLocaleArray to a Locale built with the country at the same
     * index in langCountryArray. A LinkedHashMap keeps array order, so the loop in saveUserLocale
     * can turn a match into a position.
     */
    private HashMap<String,Locale> mapLocale;
    /**
     * Chosen language code; null means nothing has been chosen, and getLang then reports "en".
     */
    private String lang;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;

    LifeCycleManager lifeCycleManager;
    C8User c8user;
    IC8Node factoryNode;
    /**
     * Backing store that every fragment data method delegates to; it is created and restored near
     * the end of onCreate, so those methods need onCreate to have finished.
     */
    IPersistanceSerializable dataPersistence;
    private static final String KEY_APP_CRASHED = "KEY_APP_CRASHED";

    /**
     * Current toasts; they are read and replaced only while holding lock, and cancelToast resets
     * both to null.
     */
    Toast toastOk;
    Toast toastErr;

    /**
     * Time in milliseconds when onCreate started.
     */
    long startTime;


    /**
     * Objects kept only in memory, outside dataPersistence; the synchronized wrapper allows calls
     * from any thread.
     */
    Map<String,Object> mapSpecialObjects = Collections.synchronizedMap(new HashMap<String,Object>(10));


    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Time of the most recent toast, in milliseconds; showMsg uses it with PERIOD to drop toasts
     * that come too close together.
     */
    long lastShown = 0;
    /**
     * Monitor for the toast fields and lastShown. Java monitors are reentrant, so showMsg can call
     * cancelToast and showToast while already holding it.
     */
    Object lock = new Object();
    static final long PERIOD = 500;
    /**
     * Main-looper handler used to post toasts; cleaOnInvisible sets it to null and recreateHandler
     * builds it again when needed.
     */
    Handler handler = null;

    /**
     * Guard for login: true from the moment login starts until ReLogin reports success or failure,
     * or until changeLocale resets it.
     */
    protected boolean isLogging = false;

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate started");
        // The HTTP client is configured first, with context, login activity class and timeout, so
        // later startup steps that may send requests find it ready.
        VolleyHttpClient.setContext(this);
        VolleyHttpClient.setLoginKlass(getLoginKlass());
        VolleyHttpClient.setTimeout(TIMEOUT);
        // When the serialization version has changed, stored data is cleared before createUser and
        // restorePersistance read it back.
        if ( C8Util.isSerializationVersionChanged()){
            Log.i(TAG,"onCreate isSerializationVersionChanged is true ->ActivityUtils.clearData(");
            ActivityUtils.clearData();
        }

        // Runs before super.onCreate, so a crash flag left by the last run sends the user to the
        // splash screen straight away.
        restartAfterCrash();
        startTime = System.currentTimeMillis();
        Log.i(TAG,"===Application starting...===" + " Debug Mode is " + isDebugMode());

        super.onCreate();

        createFirebaseAnalytics();
        // initLocale fills mapLocale and reads the saved language into lang. Both are needed by
        // the locale choice below.
        initLocale();

        Locale current=Extensions.getLocaleCompat(this.getResources().getConfiguration());
        Log.d(TAG,"lang:" + lang + " getLocaleCompat(getResources().getConfiguration()) Locale current:" + current.toString());
        String localeStr=null;
        // The saved preference wins; with no preference the system language is used.
        if (lang==null){
            localeStr=current.getLanguage();
        }
        else{
            localeStr=lang;
        }

        // A known language takes the country from langCountryArray. For example, if the arrays
        // pair "de" with "DE" and the system locale is de_AT, appLocale becomes de_DE. An unknown
        // language keeps the system country.
        if ( mapLocale.get(localeStr)!=null ){
            current= mapLocale.get(localeStr);
        }

        Locale appLocale = new Locale(localeStr,current.getCountry());
        Log.d(TAG,"appLocale:" + appLocale.toString());

        // Localization must be initialised with this store before setLocale, or the chosen locale
        // could not be saved.
        PreferenceLocalStore store = new PreferenceLocalStore(this, appLocale);
        Log.d(TAG, " PreferenceLocalStore. Language:" + store.getLocale().getLanguage());
	    Localization.init(this, store); // this needs to be called to be able to save locale.
	    Localization.getInstance().setLocale(this, appLocale.getLanguage(), appLocale.getCountry(), null); // this automatically applies the locale for resources.
        Log.d(TAG,  " Localization Locale:" + Localization.getInstance().getLocale());


        // Obtained through an overridable method, so a subclass can supply its own receiver. It is
        // then registered for screen on and off broadcasts.
        lifeCycleManager = getLifeCycleManagerInstance();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        this.registerReceiver(lifeCycleManager, filter);
        // Starts listening for changes in network connectivity.
        NetworkConnectionStatus netStatus=NetworkConnectionStatus.getInstance();
        netStatus.startBroadcastReceiver();

        Logo.getInstance();
        // createUser runs after initLocale, so the user branch of initLocale finds c8user still
        // null during startup.
        createUser();
        Log.d(TAG, "initPrefs()");
        initPrefs();

        // The persistence object is created and restored last, after the user exists.
        dataPersistence= IPersistanceSerializable.PersistenceFactory.getPersistanceSerializable();
        Log.d(TAG, "dataPersistence.restorePersistance()");
        dataPersistence.restorePersistance();


        registerAppFirebaseStats();
    }

    /**
     * Every failure is caught and logged, so either Firebase field can stay null. The two getters
     * call this method again when their field is null.
     */
    public void createFirebaseAnalytics(){
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.this);
            FirebaseAnalyticsUtils.setContext(App.this);
            firebaseAnalyticsUtils=FirebaseAnalyticsUtils.getInstance();
        }
        catch (Throwable t){
            Log.e(TAG,"Problem to initialize Google analytics",t);
        }
    }

    // If the previous run crashed, reset the flag and start again from the splash screen
    public void restartAfterCrash(){
        // The flag lives in the private preferences file named TAG and is cleared before the
        // restart, so a true value causes only one restart. FLAG_ACTIVITY_NEW_TASK is required
        // because the start is made from an application context and not from an activity.
        if ( getSharedPreferences(TAG, MODE_PRIVATE).getBoolean(KEY_APP_CRASHED, false) ){
            getSharedPreferences(TAG, MODE_PRIVATE).edit().putBoolean(KEY_APP_CRASHED, false).apply();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * True when the installed package is marked debuggable in its ApplicationInfo flags.
     */
    public boolean isDebugMode()
    {
        return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0);
    }



    /**
     * Takes the language from the user profile only when no language preference has been stored; a
     * stored preference always wins.
     */
    public void setProfileLocaleLang(String langCntry){
        if ( ActivityUtils.getLangPrefString()!=null ){
            return;
        }
        // langCountryArray is not consulted here. The normalised code must match an entry of
        // langLocaleArray exactly, or lang stays as it was.
        String[] langs=getResources().getStringArray(R.array.langLocaleArray);
        String langTemp=Localization.verifyLanguage(langCntry);
        for ( String lang1 : langs ){
            if ( lang1.equals(langTemp)){
                lang=lang1;
                Log.i(TAG,"==========Profile language:" + lang);
                return;
            }
        }
        Log.i(TAG,"==========Profile language locale:" + langTemp + " not supported" );

    }


    /**
     * Rebuilds mapLocale from the two parallel resource arrays, then reloads lang from the saved
     * preference. The arrays must be the same length, or countries[i] goes out of range.
     */
    public void initLocale(){
        // The unqualified getApplication() resolves to the static App.getApplication(), so this
        // needs setApplication to have been called first.
        String[] langs=getApplication().getResources().getStringArray(R.array.langLocaleArray);
        String[] countries=getApplication().getResources().getStringArray(R.array.langCountryArray);
        int count=langs.length;
        mapLocale=new LinkedHashMap<String,Locale>(count);
        for ( int i=0 ; i < count; i++ ){
            String lang = langs[i];
            String country = countries[i];
            mapLocale.put(lang,new Locale(lang,country));
        }

        lang=ActivityUtils.getLangPrefString();
        Log.d(TAG,"-------------Pref language:" + lang);
           // Copies the saved preference into the user and saves the user, but only when a user
           // already exists.
           if ( lang!=null && c8user!=null ) {
               c8user.setUserLocale(lang);
               PersistenceManager.getInstance().saveUser(c8user);
           }

    }


    /**
     * Applies the new locale through Localization, stores it on the user, and clears the login
     * guard. The language is lowercased before both calls; cntry is passed unchanged.
     */
    public void changeLocale(Activity act,String langCd,String cntry){
        Log.i(TAG,"App changeLocale. language:" + langCd + " country:" + cntry);


        Localization.getInstance().setLocale(this,langCd.toLowerCase(),cntry,null);
        saveUserLocale(langCd.toLowerCase());

        setLogging(false);


    }

    /**
     * Saves langClient as the user's locale, then finds its position in mapLocale to store the
     * preference index. The match compares against langClient exactly as passed, so callers must
     * pass a lowercase code, as changeLocale does.
     */
    public void saveUserLocale(String langClient){
        Log.d(TAG,"saveUserLocale. language:" + langClient);
            C8User currentUser=getC8user();
            currentUser.setUserLocale(langClient);
            PersistenceManager.getInstance().saveUser(currentUser);

            int count=0;
            boolean found=false;
            // count ends at the zero-based position of the first entry with a matching language.
            // The language preference is updated only when a match is found.
            for ( String locKey : mapLocale.keySet() ){
                Locale locale= mapLocale.get(locKey);
                if ( locale.getLanguage().toLowerCase().equals(langClient) ){
                    found=true;
                    break;
                }
                ++count;
            }
            if ( found ) {
                Log.d(TAG, "saveUserLocale. Index:" + count + " Language:" + langClient);
                // The stored index is one-based. A match at the third entry gives count 2, so 3 is
                // stored. getLocaleIndex returns a zero-based value.
                ActivityUtils.setLangIndex(count + 1);
                lang=langClient.toLowerCase();
            } else {
                Log.e(TAG, "!!!!!!!!!!Error saveUserLocale. Index not found for language:" + langClient);
            }
    }

    /**
     * Zero-based position of getLang() in langLocaleArray, or -1 when it is not there. Because
     * getLang() never returns null, an unset language is looked up as "en".
     */
    public int getLocaleIndex(){
        String lang=getLang();
        String[] langs=getResources().getStringArray(R.array.langLocaleArray);
        for ( int i=0 ; i < langs.length; i++ ){
            String lang2=langs[i];
            if ( lang2.equals(lang) ){
                return i;
            }
        }
        return -1;
    }


    /**
     * Raw value, which is null when no language is chosen. getLang applies the "en" default.
     */
    public String  getLangProperty(){
        return lang;
    }


    public String getLang(){
        if ( lang==null ){
            return "en";
        }

        return lang;
    }

    /**
     * Can return null when lang is not a key of mapLocale, including the "en" default when "en" is
     * not in langLocaleArray.
     */
    public Locale getLocale(){
        String langC=getLang();
        return mapLocale.get(langC);
    }





    /**
     * Normalises pLang, then returns the normalised language of its mapped Locale, or "en" when it
     * has no entry in mapLocale.
     */
    public String verifyLang(String pLang){
        pLang=Localization.verifyLanguage(pLang);
        Locale locale= mapLocale.get(pLang);
        if ( locale==null ){
            return "en";
        }
        return Localization.verifyLanguage(locale.getLanguage());
    }


    /**
     * Runs at startup after createUser and before the persistence object is restored.
     */
    public void initPrefs(){
        ActivityUtils.saveVersion();
    }

    /**
     * Rebuilds the current user from persisted values. With no saved server URL the user is empty,
     * and none of the other saved fields are read.
     */
    public void createUser(){
        Log.d(TAG," createUser()");
        String  url=PersistenceManager.getInstance().getServerUrl();
        if ( url==null ){
            c8user=new C8User(null,null,null);
            Log.d(TAG," createUser() url is null");
        }
        else{
            Log.d(TAG," createUser() url is not null");
            String sso_session_token=PersistenceManager.getInstance().getSsoSessionToken();
            String sso_session_cookie=PersistenceManager.getInstance().getSsoSessionCookie();
            String userName=PersistenceManager.getInstance().getUserName();
            String pwd=PersistenceManager.getInstance().getPassword();
            boolean isSso=PersistenceManager.getInstance().isSso();
            boolean isKeycloak=PersistenceManager.getInstance().isKeycloak();

            // The user is built from the saved name, password and URL, then gets its roles,
            // locale, detail URLs, node ID and SSO and Keycloak flags.
            c8user=new C8User(userName,pwd,url);
            Set<String> userRoles=PersistenceManager.getInstance().getUserRoles();

            Log.d(TAG," createUser() number of user roles:" + (userRoles!=null?userRoles.size():0));

            c8user.setRoles(userRoles);
            String lang=PersistenceManager.getInstance().getUserLocale();

            Log.d(TAG," createUser() userLocale:" + lang);
            c8user.setUserLocale(lang);
            String userDetUrl=PersistenceManager.getInstance().getUserDetailsUrl();
            Log.d(TAG," createUser() userDetailsUrl:" + userDetUrl);
            c8user.setUserDetailsUrl(userDetUrl);
            String userNodeId=PersistenceManager.getInstance().getUserNodeId();
            Log.d(TAG," createUser() userNodeId:" + userNodeId);
            c8user.setUserNodeId(userNodeId);
            String userPrefUrl=PersistenceManager.getInstance().getUserPreferencesUrl();
            Log.d(TAG," createUser() userPreferencesUrl:" + userPrefUrl);
            c8user.setUserPreferncesUrl(userPrefUrl);
            Log.d(TAG," createUser() isSso:" + isSso);
            c8user.setSso(isSso);
            Log.d(TAG," createUser() isKeykloak:" + isKeycloak);
            c8user.setKeycloak(isKeycloak);
            // A saved SSO session token also pushes the saved session cookie into the HTTP client,
            // so requests carry the restored session.
            if ( sso_session_token!=null ){
                Log.d(TAG," createUser() ssoSessionToken != null");
                c8user.setSessionToken(sso_session_token);
                VolleyHttpClient.setSsoCookie(sso_session_cookie);
            }
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        processConfigurationChanged(newConfig);
    }


    private void processConfigurationChanged(Configuration newConfig){
        Log.i(TAG, "Configuration changed to " + newConfig.toString());
    }

    /**
     * Logs the trim level. At every level it drops pending toast posts and logs the fragment data
     * keys; the level checks only choose which message to log.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG,"===TRIM_MEMORY Level:" + level);
        super.onTrimMemory(level);


        if ( level ==  TRIM_MEMORY_UI_HIDDEN ){ // app goes to back
            Log.i(TAG,"===TRIM_MEMORY_UI_HIDDEN App is not visible anymore===");

        }
        else if ( level == TRIM_MEMORY_RUNNING_LOW ){
            Log.i(TAG,"===TRIM_MEMORY_RUNNING_LOW App ===");

        }
        else if ( level ==  TRIM_MEMORY_BACKGROUND ){
            Log.i(TAG,"===TRIM_MEMORY_BACKGROUND App ===");

        }
        else if ( level ==  TRIM_MEMORY_COMPLETE ){
            Log.i(TAG,"===TRIM_MEMORY_COMPLETE App ===");

        }
        else if ( level ==  TRIM_MEMORY_MODERATE ){
            Log.i(TAG,"===TRIM_MEMORY_MODERATE App ===");

        }

        cleaOnInvisible();

        printFragmentDataStats();

    }

    /**
     * Removes every pending post from the toast handler and sets the handler to null. Failures are
     * logged, not thrown. The next toast builds a new handler through recreateHandler.
     */
    public void cleaOnInvisible(){
        try {
            Log.i(TAG,"=========================== cleaOnInvisible ====================");
            if ( handler!=null ){
                handler.removeCallbacksAndMessages(null);
            }
            handler=null;
        }
        catch (Throwable tr){
            Log.e(TAG,"Problems on cleaOnInvisible",tr);
        }
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG,"============ onLowMemory ========");
        super.onLowMemory();
    }


    public static App getApplication()
    {
        return app;
    }

    public static void setApplication(App app) {
        App.app = app;
    }

    public C8User getC8user()
    {
        return c8user;
    }

    public void setC8user(C8User c8user)
    {
        this.c8user = c8user;

    }


    /**
     * Reacts only to a real tab change inside an activity that implements IFragmentTab. It records
     * the new tab, drops the stored image entry, notifies the old fragment and then the new one,
     * and saves the new tab as the last active tab.
     */
    public void onTabChanged(int oldTab,int newTab){
        if ( oldTab == newTab ){
            return;
        }

    // The activity is read once and used for every step that follows.
    Activity ac=LifeCycleManager.getInstance().getLastActiveActivity();
    boolean isFr=false;
    if ( ac!=null ){
        isFr= ac instanceof IFragmentTab;
    }
        if ( isFr==false ){
            return;
        }

    Log.d(TAG,"Notify position changed to:" + newTab + " oldTab:" + oldTab );
    TabFragment.setCurrentTab(newTab);
    // The image entry is cleared on every real tab switch, so it does not carry over into the next
    // tab.
    clearFragmentDataEntry("com.melritia.libuic8.intent.image");

    // A negative oldTab, such as -1 on the first selection, skips notifying an old fragment; only
    // the new one is told.
    if ( oldTab>=0 ) {

                if ( ac!=null && ac instanceof IFragmentTab )
                {
                    TabFragment fr=((IFragmentTab)ac).getFragment(oldTab);
                    if ( fr!=null ){
                        try {
                            Log.d(TAG,"Notify old fragment " + oldTab);
                            fr.onTabChanged(newTab);
                        }
                        catch (Throwable tr) {
                            Log.e(TAG, "Failed notify old tab", tr);
                        }
                    }
                    else{
                        Log.e(TAG,"!!!!!! Can't find old fragment to notify");
                    }
                }
            }
            // Each notification sits in its own try block, so a failing fragment does not stop the
            // tab from being saved. Entering the new tab is also logged as a screen view in
            // Firebase.
            if ( ac!=null && ((IFragmentTab)ac).getFragment( newTab )!=null ) {
                try {
                    Log.d(TAG,"Notify new fragment " + newTab);
                    ((IFragmentTab) ac).getFragment(newTab).onTabChanged(newTab);
                    FirebaseAnalyticsUtils.logScreen(((IFragmentTab) ac).getFragment(newTab).getTitle(), getC8user(), "Enter", 0.0);
                }
                catch (Throwable tr) {
                    Log.e(TAG, "Failed notify new tab", tr);
                }
            }
            else{
                Log.e(TAG,"!!!!!! Can't find new fragment to notify");
            }

            ActivityUtils.saveLastActiveTab(newTab);

    }

    /**
     * Stores a Serializable value in the persistence object under key.
     */
    public void addFragmentData(String key,Serializable bundle)
    {
        dataPersistence.addFragmentData(key,bundle);

    }
    /**
     * Stores a Bundle as a Base64 string of its marshalled Parcel, because a Bundle is not
     * Serializable. If marshalling fails, the error is logged and null is stored under the key.
     */
    public void addFragmentData(String key,Bundle bundle)
    {
        // The Parcel comes from a pool and is recycled in finally, on both success and failure.
        Parcel parcel=Parcel.obtain();
        String bunStr=null;
        try {
            bundle.writeToParcel(parcel, 0);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            IOUtils.write(parcel.marshall(), byteArrayOutputStream);
            byteArrayOutputStream.flush();

            byte[] ret=byteArrayOutputStream.toByteArray();
            bunStr= Base64.encodeToString(ret, Base64.DEFAULT);

        }
        catch (Throwable tr){
            Log.e(TAG, tr.toString(), tr);
        }
        finally {
            parcel.recycle();
        }
        addFragmentData(key,bunStr);
    }


    /**
     * Reverses addFragmentData(String, Bundle): it decodes the Base64 string, unmarshals it into a
     * Parcel, rewinds the Parcel and reads the Bundle back. It returns null when the key is
     * missing or holds a value that is not a String.
     */
    public Bundle getFragmentDataBundle(String key)
    {
        String bunStr=null;
        try {
            bunStr = (String) getFragmentData(key);
        }
        catch (Throwable tr){
            Log.e(TAG,"!!!!!!!!!!!!!Error getFragmentDataBundle",tr);
            return null;
        }
        Bundle ret=null;
        if ( bunStr!=null ){
            Parcel parcel=Parcel.obtain();
            try {
                byte[] bb= Base64.decode(bunStr, Base64.DEFAULT);
                parcel.unmarshall(bb, 0, bb.length);
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // to 0 before readBundle.
                parcel.setDataPosition(0);
                // App's class loader is passed so that custom Parcelable or Serializable values
                // inside the Bundle can be rebuilt.
                ret=parcel.readBundle(this.getClass().getClassLoader());
            }
            finally {
                parcel.recycle();
            }
        }
        return ret;
    }

    public Serializable getFragmentData(String key)
    {
       return dataPersistence.getFragmentData(key);

    }


    /**
     * Returns defaultData in place of a missing entry, as decided by the persistence object.
     */
    public Serializable getFragmentData(String key,Serializable defaultData)
    {
        return dataPersistence.getFragmentData(key,defaultData);

    }

    public Serializable getFragmentDataAndRemove(String key)
    {
        return dataPersistence.getFragmentDataAndRemove(key);

    }

    public Object getFragmentDataObjectAndRemove(String key)
    {
        return dataPersistence.getFragmentDataObjectAndRemove(key);
    }



    /**
     * Removes an entry stored through addFragmentData. Entries stored through
     * addFragmentDataObject are cleared by clearFragmentDataObjectEntry.
     */
    public void clearFragmentDataEntry(String key)
    {
        dataPersistence.clearFragmentDataEntry(key);

    }

    public void clearFragmentDataObjectEntry(String key)
    {
        dataPersistence.clearFragmentDataObjectEntry(key);
    }



    public void clearFragmentDataAll()
    {
        dataPersistence.clearFragmentDataAll();

    }


    /**
     * Object entries are a separate family, read back with getFragmentDataObject and removed with
     * clearFragmentDataObjectEntry.
     */
    public void addFragmentDataObject(String key,Object data)
    {
       dataPersistence.addFragmentDataObject(key,data);
    }



    /**
     * Unlike addFragmentData(String, Bundle), the Bundle is stored as an object without being
     * marshalled. addFragmentDataObjectBundle does the same.
     */
    public void addFragmentDataObject(String key,Bundle bundle)
    {
        dataPersistence.addFragmentDataObject(key,bundle);
    }

    public void addFragmentDataObjectBundle(String key,Bundle bundle)
    {
        dataPersistence.addFragmentDataObject(key,bundle);
    }

    /**
     * Special objects stay in memory only and are logged with their value on every put and get.
     */
    public void addSpecialObject(String key,Object data){
        Log.d(TAG,"addSpecialObject. Key:" + key + " Data:" + data);
        mapSpecialObjects.put(key,data);
    }

    public Object getSpecialObject(String key){
        Object  ret=mapSpecialObjects.get(key);
        Log.d(TAG,"getSpecialObject. Key:" + key + " Data:" + ret);
        return ret;
    }



    /**
     * Throws ClassCastException when the entry under key is not a Bundle.
     */
    public Bundle getFragmentDataObjectBundle(String key)
    {
        return (Bundle) getFragmentDataObject(key);

    }

    public Object getFragmentDataObject(String key)
    {
        return dataPersistence.getFragmentDataObject(key);
    }


    /**
     * Logs the number of stored fragment data keys and each key; it runs on every trim-memory
     * call.
     */
    public void printFragmentDataStats(){
        Log.i(TAG,"================ FragmentDataStats ========");
        Set<String> set=dataPersistence.getKeySet();
        if ( set!=null ) {
            Log.i(TAG, " Number of entries:" + set.size());
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                Log.i(TAG, " Key:" + iter.next());
            }
        }
        else{
            Log.i(TAG,"!!!!!!!!!!!Error dataPersistence set is null!!!");
        }
    }



    public void showMsg(int resId) {
        showMsg(getString(resId));

    }

    /**
     * Throttled short toast. A message is dropped while the app is not in the foreground or when
     * it arrives within PERIOD of the last toast. With a toast at 1000 ms, one at 1300 ms is
     * dropped and one at 1500 ms is shown.
     */
    public void showMsg(String message) {
        synchronized (lock)
        {
            if ( System.currentTimeMillis() < lastShown+PERIOD ){
                Log.d(TAG,"========Toast OK returned." + message);
                return;
            }
            if ( lifeCycleManager.isAppInForeground()==false ){
                return;
            }
            // The timestamp is set before posting, so a second call made before the post runs is
            // also throttled.
            lastShown = System.currentTimeMillis();
            cancelToast();
            toastOk= Toast.makeText(this, message, Toast.LENGTH_SHORT);
            Log.d(TAG,"========Toast OK " + message);
            showToast(toastOk);
        }
    }


    /**
     * Shows the response's error text, or the server_error string when the response is null or its
     * text is empty.
     */
    public void showError(C8Response res){
        showError((res!=null && !TextUtils.isEmpty(res.getErrorString())?res.getErrorString():getString(R.string.server_error)));
    }


    /**
     * The error overloads that take an ID or a String open a dialog through showPopupError and do
     * not show a toast.
     */
    public void showError(int messageId) {
        showPopupError(getString(messageId));
    }



    /**
     * Cancels each toast only while its view is showing, then always sets both references to null,
     * so the next toast starts from a clean state.
     */
    public void cancelToast(){
        synchronized (lock) {
            Log.i(TAG,"----------------- cancelToast -------------");
            try {
                if (toastOk != null) {
                    if (toastOk.getView() != null) {
                        if (toastOk.getView().isShown()) {
                            try {
                                toastOk.cancel();
                            } catch (Throwable tr) {
                                Log.e(TAG, "Failed cancel toast", tr);
                            }
                        }

                    }
                }

                if (toastErr != null) {
                    if (toastErr.getView() != null) {
                        if (toastErr.getView().isShown()) {
                            try {
                                toastErr.cancel();
                            } catch (Throwable tr) {
                                Log.e(TAG, "Failed cancel toast error", tr);
                            }
                        }

                    }
                }
            }
            catch (Throwable tr){
                Log.e(TAG,"!!!!!!!!!Error cancelToast",tr);
            }
            toastOk=null;
            toastErr=null;
        }
    }

    public void showError(String message) {
        showPopupError(message);
    }

    /**
     * Long, centered error toast. It is not held back by PERIOD, but it sets lastShown, so a
     * showMsg within 500 ms afterwards is dropped.
     */
    public void showToastError(String message){

        synchronized (lock) {
            try {
                if ( lifeCycleManager.isAppInForeground()==false ){
                    Log.d(TAG,"!!!!!Error showError app is not in foreground");
                    return;
                }
                recreateHandler();

                cancelToast();
                lastShown = System.currentTimeMillis();
                toastErr = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toastErr.setGravity(Gravity.CENTER, 0, 0);
                View view = toastErr.getView();
                // getView can return null, for example for text toasts on newer Android versions.
                // In that case the red background and text size are skipped and the plain toast is
                // shown.
                if (view != null) {
                    view.setBackgroundResource(R.drawable.rounded_red_rect);
                    TextView text = (TextView) view.findViewById(android.R.id.message);


                    text.setTextSize(this.getResources().getDimensionPixelSize(R.dimen.toast_heignt));
                }
                Log.d(TAG, "========Toast Error " + message);
                showToast(toastErr);
            }
            catch (Throwable tr){
                // On any failure both toast references are set to null, and nothing is shown.
                toastOk=null;
                toastErr=null;
            }
        }

    }


    public void showPopupError(final Activity act, int messageId) {
        showPopupError(act,getString(messageId));
    }

    /**
     * Logs the error to Firebase, then shows a cancel-only error dialog on act's UI thread.
     * Nothing is shown when act is not running. Failures are logged or printed, never thrown.
     */
    public void showPopupError(final Activity act,final String error) {
        Log.e(TAG,"showPopupError:" + error);
        FirebaseAnalyticsUtils.logError(TAG,getC8user(),error);
        try {
            if ( !ActivityUtils.isActivityRunning(act) ){
                return;
            }

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(act, R.style.alert_error)
                                .setTitle(R.string.empty)
                                .setMessage(error)
                                .setNegativeButton(R.string.action_cancel, null)
                                .show();
                    }
                    catch (Throwable tr){
                        tr.printStackTrace();
                    }
                }
            });
        }
        catch (Throwable t){
            Log.e(TAG,"!!!!!!!!!!!!Error",t);
        }

    }


    /**
     * Same dialog as the activity overload, but shown on the last active activity, and only while
     * LifeCycleManager reports the app as running.
     */
    public void showPopupError(final String error) {
        Log.e(TAG,"showPopupError 1:" + error);
        FirebaseAnalyticsUtils.logError(TAG,getC8user(),error);
        try
        {
            if (LifeCycleManager.getInstance().isAppRunning() ) {
                LifeCycleManager.getInstance().getLastActiveActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The last active activity is read again when the dialog is built, so
                            // it can differ from the activity whose UI thread ran the post.
                            new AlertDialog.Builder(LifeCycleManager.getInstance().getLastActiveActivity(), R.style.alert_error)
                                    .setTitle(R.string.empty)
                                    .setMessage(error)
                                    .setNegativeButton(R.string.action_cancel, null)
                                    .show();
                        }
                        catch (Throwable tr){
                            tr.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!!!Error ", t);
        }
    }


    public void showPopupNotice(Activity act,int noticeId, int headerId,int btnTextId) {
        showPopupNotice(act,getString(noticeId),getString(headerId),getString(btnTextId));
    }


    /**
     * Despite its name, noticeId is the message text. A null header becomes an empty title, and a
     * null btnText becomes the action_done string.
     */
    public void showPopupNotice(final Activity act,final String noticeId,final String header,final String btnText) {
        Log.e(TAG,"showPopupNotice:" + noticeId);

        try {

            if ( !ActivityUtils.isActivityRunning(act) ){
                return;
            }

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(act, R.style.alert_error)
                                .setTitle((header==null?"":header))
                                .setMessage(noticeId)
                                .setNegativeButton((btnText==null?getString(R.string.action_done):btnText), null)
                                .show();
                    }
                    catch (Throwable tr){
                        tr.printStackTrace();
                    }
                }
            });
        }
        catch (Throwable t){
            Log.e(TAG,"!!!!!!!!!!!!Error showPopupNotice 1",t);
        }

    }


    /**
     * Resolves the three string resources through the static instance, then shows the notice on
     * the last active activity.
     */
    public void showPopupNotice(int noticeId, int headerId,int btnTextId) {
        showPopupNotice(App.getApplication().getString(noticeId),App.getApplication().getString(headerId),App.getApplication().getString(btnTextId));
    }

    public void showPopupNotice(final String noticeId,final String header,final String btnText) {
        Log.e(TAG,"noticeId 1:" + noticeId);
        try
        {
            if (LifeCycleManager.getInstance().isAppRunning() ) {
                LifeCycleManager.getInstance().getLastActiveActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new AlertDialog.Builder(LifeCycleManager.getInstance().getLastActiveActivity(), R.style.alert_error)
                                    .setTitle((header==null?"":header))
                                    .setMessage(noticeId)
                                    .setNegativeButton((btnText==null?getString(R.string.action_done):btnText), null)
                                    .show();
                        }
                        catch (Throwable tr){
                            tr.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.e(TAG, "!!!!!!!!!!!!Error showPopupNotice 2", t);
        }
    }






    /**
     * Posts the toast to the main-looper handler and shows nothing while the app is in the
     * background. If the handler or its thread is unusable, the handler is rebuilt and this toast
     * is dropped.
     */
    private void showToast(final Toast toast) {
        synchronized (lock) {
            try {

                if ( lifeCycleManager.isAppInForeground()==false ){
                    Log.d(TAG,"!!!!!Error showToast app is not in foreground");
                    return;
                }
                recreateHandler();
                if ( handler!=null && handler.getLooper()!=null && handler.getLooper().getThread()!=null && handler.getLooper().getThread().isAlive() ){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the post runs, lastShown is set again to the real show time, so
                            // the throttle window starts from when the toast appears.
                            synchronized (lock) {
                                lastShown = System.currentTimeMillis();
                            }
                            Log.d(TAG, "=====Toast show");
                            try {
                                // The app state and the handler are checked again inside the post,
                                // because either may change between posting and running.
                                if ( LifeCycleManager.getInstance().isAppRunning() ) {
                                    if ( handler!=null && handler.getLooper()!=null && handler.getLooper().getThread()!=null && handler.getLooper().getThread().isAlive() ) {
                                        toast.show();
                                    }
                                }
                            }
                            catch (Throwable tr){
                                Log.e(TAG, "------------- Failed show toast", tr);
                            }
                        }
                    });
                }
                else {
                    recreateHandler();
                }

            } catch (Throwable tr) {
                recreateHandler();
            }
        }
    }


    /**
     * Creates a main-looper handler when none exists or its looper thread is no longer alive.
     * Errors are logged and leave handler as it was.
     */
    public void recreateHandler(){
        try {
            if ( handler==null || handler.getLooper().getThread().isAlive()==false ) {
                handler = new Handler(Looper.getMainLooper());
                Log.i(TAG, "============ Toast handler recreated=======");
            }
        }
        catch (Throwable tr){
            Log.e(TAG, "!!!!!!!!!!!Error Can't create Handler");
        }

    }



    public IC8Node getFactoryNode() {
        return factoryNode;
    }

    public void setFactoryNode(IC8Node factoryNode) {
        this.factoryNode = factoryNode;
    }



    /**
     * Subclasses must override this; the base version always throws.
     */
    public Class getMainClass(){
        throw new RuntimeException("Implement your own App class in derivided class");
    }





    public Map<String, IC8NodeImage> getMapSeasons() {
        return mapSeasons;
    }

    public void setMapSeasons(Map<String, IC8NodeImage> mapSeasons) {
        this.mapSeasons = mapSeasons;
    }


    public boolean isLogging()
    {
        return isLogging;

    }

    /**
     * Sets the flag that makes login ignore further calls.
     */
    public void  setLogging(final boolean how)
    {
        this.isLogging=how;
        Log.d(TAG,"Set setLogging setLogging to " + this.isLogging);

    }


    /**
     * Starts a login unless one is already running. It sets the guard, shows a start toast, saves
     * the user and hands it to ReLogin. Both ReLogin callbacks clear the guard. Success goes on to
     * the license check only when klass is not null, and failure goes to onLoginError.
     */
    public void login(final C8User c8user,final Class klass,final ErrorListener errorListener)
    {
        if ( isLogging() ) {
            Log.d(TAG, "Already doing log in");
            return;
        }
        setLogging(true);

        Log.d(TAG,  "App." + App.getApplication().getString(R.string.notify_msg_login_start));
        App.getApplication().showMsg(R.string.notify_msg_login_start);

        PersistenceManager.getInstance().saveUser(c8user);
        ReLogin reLogin = new ReLogin(new ReLogin.ILoginListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Re-logging successfull");
                App.this.setLogging(false);
                if ( klass!=null ) {
                    App.this.checkLicenseAndContinue(c8user,klass,errorListener);
                }
            }

            @Override
            public void onFailure(String error) {
                App.this.setLogging(false);
                App.this.onLoginError(error,errorListener);
            }
        });

        // isLoginSameUser returns true unless a subclass overrides it.
        reLogin.login(c8user,App.getApplication().isLoginSameUser());


    }

    public void onLoginError(String error,final ErrorListener errorListener)
    {
        Log.e(TAG, getString(R.string.login_failed,error));
        Activity act=LifeCycleManager.getInstance().getLastActiveActivity();
        // If no activity is active, or the active one is not the login class,
        // the getLoginKlass activity is opened. The listener is called only
        // when the login screen is already showing.
        if (  act!=null ? !act.getClass().equals(App.getApplication().getLoginKlass()):true ){
            // The login activity is opened with the start-login flag set to false.
            Bundle bundle=new Bundle();
            bundle.putBoolean("com.melritia.preferences.libuic8.start.login", false);
            NavigationManager.getInstance().openActivity(getLoginKlass(),bundle);
        }
        else{
            if ( errorListener != null ){
                errorListener.onError(error);
            }
        }
    }


    /**
     * Checks the license against the user's server URL without blocking. On success it opens
     * klass, and on failure it takes the same path as a failed login.
     */
    public void checkLicenseAndContinue(final C8User c8user,final Class klass,final ErrorListener errorListener)
    {
        new License().checkLicenseAsync(new OperationResultDefault() {

            @Override
            public void onOpOk(IRequestInfo res) {
                Log.e(TAG,"App.License checked");
                NavigationManager.getInstance().openActivity(klass);
            }

            @Override
            public void onOpFailed(String error) {
                App.this.onLoginError(error,errorListener);

            }
        },c8user.getServerURL());
    }


    /**
     * Tries to create the helper again when it is null. It can still return null if Firebase setup
     * fails.
     */
    public FirebaseAnalyticsUtils getFirebaseAnalyticsUtils(){
        if ( firebaseAnalyticsUtils==null ){
            createFirebaseAnalytics();
        }
        return firebaseAnalyticsUtils;
    }

    public FirebaseAnalytics getFirebaseAnalytics(){
        if ( mFirebaseAnalytics==null ){
            createFirebaseAnalytics();
        }
        return mFirebaseAnalytics;
    }


    /**
     * Based on the HTTP client's SSO session, not on the user's stored SSO flag.
     */
    public boolean isSsoUser(){
        return VolleyHttpClient.getSsoSession()!=null ;

    }

    public String getApplicationName() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Returns the label from the package manager, or an empty string when the package info
        // cannot be found.
        final String appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
        return appName;
    }

    /**
     * Only logs here, and it is called last in onCreate; subclasses can override it to register
     * statistics.
     */
    public void registerAppFirebaseStats(){
        Log.i(TAG,"================registerAppFirebaseStats=========");
    }

    /**
     * Subclasses that use Keycloak login must override this, since the base version always throws.
     */
    public String getKeycloakClientId(){
        throw new RuntimeException("keycloak client ID not defined");
    }

    /**
     * The redirect URI and the end-session URI both default to the centric8 scheme followed by the
     * package name.
     */
    public String getKeycloakRedirectUri(){
        return "centric8://" + getPackageName();
    }
    public String getKeycloakEndSessionRedirectUri(){
        return "centric8://" + getPackageName();
    }
    /**
     * The activity class given to the HTTP client at startup and opened by onLoginError.
     */
    public Class<? extends Activity>  getLoginKlass(){
        return KeycloakLoginActivity.class;
    }

    public LifeCycleManager getLifeCycleManagerInstance(){
        return LifeCycleManager.getInstance();
    }

    public LifeCycleManager getCurLifeCycleManage(){
        return lifeCycleManager;
    }

    /**
     * Empty by default, while the scope below asks for openid, email and profile.
     */
    public String getDiscoveryUri() {
        return "";
    }
    public String getKeycloakAuthorizationScope(){
        return "openid email profile";
    }

    public boolean isLoginSameUser(){
        return true;
    }

    /**
     * False by default; subclasses override it to report offline support.
     */
    public boolean isOfflineSupported() { return false; }

}
