/*
 * Builds and sends Firebase Analytics events. Each static log method fills a new Bundle with the
 * app version, a timestamp, the company (a server URL) and event-specific values, and most also
 * add a screen name, then logs the bundle with the app label as the event name. Screen class names
 * and button identifiers go through two static lookup tables that turn them into report names,
 * with an "UNKNOWN_SCREEN:" or "UNKNOWN_BUTTON:" prefix when no entry matches. setContext must run
 * before any static log method, because it sets the shared FirebaseAnalytics instance, the version
 * fields and the event name they all read. Message and error texts are cut to 100 characters
 * before logging.
 */
package com.melritia.libcentric8.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.StringDef;

import com.melritia.libcentric8.model.C8User;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All state and every method that sends data is static, so callers use the class directly; the
 * single instance from getInstance is needed only for the instance methods.
 */
public class FirebaseAnalyticsUtils {
    private static final String TAG = "FirebaseAnalyticsUtils";

    /**
     * Value in the screen table that marks a screen whose logScreen events are dropped;
     * bundleScreen compares the looked-up name against it.
     */
    public static final String  FB_IGNORE_EVENT         ="IGNORE";
    /**
     * Written in place of the company when the user has no server URL yet, and in place of the
     * screen when the screen is null.
     */
    public static final String  FB_NOT_YET_KNOWN        ="NOT YET KNOWN";
    /**
     * Prefix for screen names missing from FBAnalyticsScreen; getScreen appends ':' and the raw
     * name, so "Foo" is reported as "UNKNOWN_SCREEN:Foo".
     */
    public static final String  FB_UNKNOWN_SCREEN       ="UNKNOWN_SCREEN";
    /**
     * Value for a null button, and prefix for buttons missing from FBAnalyticsButton, for example
     * "UNKNOWN_BUTTON:xyz".
     */
    public static final String  FB_UNKNOWN_BUTTON       ="UNKNOWN_BUTTON";

    // Events
    private static final String FB_C8_OPERATION =   "c8Op";
    /**
     * Labels used only inside the text that logHttpEvent builds for the param key, not as bundle
     * keys themselves.
     */
    private static final String FB_C8_MODULE    =   "c8Mod";

    /**
     * Bundle keys shared by the log methods; every event carries event_time, version_code and
     * company, and the other keys appear only for the methods that set them.
     */
    private static final String FB_EVENT_EVENT_TIME     ="event_time";
    /**
     * Despite the key name, both bundleServer overloads store a server URL or a plain string under
     * this key.
     */
    private static final String FB_EVENT_COMPANY        ="company";
    private static final String FB_EVENT_VERSION_CODE   ="version_code";
    private static final String FB_EVENT_SCREEN         ="screen";
    private static final String FB_EVENT_BUTTON         ="button";
    private static final String FB_EVENT_CLICK          ="click";
    private static final String FB_EVENT_POPUP          ="popup";
    /**
     * Free-form slot: logScreen puts the status here, logMessage the event name, logPopup the
     * message and logHttpEvent the summary of the request.
     */
    private static final String FB_EVENT_PARAM          ="param";
    /**
     * Carries logScreen's count or truncated message and error text, so its values are limited to
     * 100 characters when they come from truncate.
     */
    private static final String FB_EVENT_MESSAGE        ="message";
    private static final String FB_EVENT_HTTP           ="http";

    /**
     * Lint-only list of the popup kinds; with SOURCE retention the annotation disappears after
     * compiling and only restricts parameters that carry it.
     */
    @StringDef({FB_POPUP_SNACKBAR,FB_POPUP_TOAST,FB_POPUP_DIALOG, FB_POPUP_INFO, FB_POPUP_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NAMES_POPUPS {}
    public static final String FB_POPUP_INFO        ="Information";
    public static final String FB_POPUP_ERROR       ="Error";
    public static final String FB_POPUP_DIALOG      ="Dialog";
    public static final String FB_POPUP_SNACKBAR    ="Snackbar";
    public static final String FB_POPUP_TOAST       ="Toast";

    /**
     * Public label with no use in this class; callers pass it in themselves as a status or message
     * value.
     */
    public static final String  FB_LOGIN_FAILURE        ="Login Failure";


    @Retention(RetentionPolicy.SOURCE)
    public @interface IMAGE_EVENT_TYPE {}
    public static final String FB_EVENT_PHOTO_TAKEN                 = "event_photo_taken";
    public static final String FB_EVENT_PHOTO_GALLERY_TAKEN         = "event_photo_gallery_taken";
    public static final String FB_EVENT_MYUPLOAD_TAKEN              = "event_myupload_taken";
    public static final String FB_EVENT_MYUPLOAD_PHOTO_ADDED        = "event_myupload_photo_added";
    public static final String FB_EVENT_MYUPLOAD_GALLERY_ADDED      = "event_myupload_gallery_added";

    @Retention(RetentionPolicy.SOURCE)
    public @interface NAMES_CUSTOM_EVENTS {}

    public static final String  FB_LOGOUT_CONFIRM       = "Log Out";

    @Retention(RetentionPolicy.SOURCE)
    public @interface NAMES_ACTION_GROUP {}

    /**
     * Lint-only list of the status labels that callers pass as the status or param argument of the
     * log methods where this annotation is applied.
     */
    @StringDef({FB_NAV_BACK, FB_TABLE, FB_SEARCH,FB_FILTER, FB_FAVORITES, FB_EXIT,  FB_BACK, FB_ALL, FB_BATCH,FB_BLANKS_NO, FB_ACTIVE, FB_ENTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NAMES_SCREEN_STATUS {}
    public static final String  FB_EXIT         ="Exit";
    public static final String  FB_ACTIVE       ="Active";
    public static final String  FB_ALL          ="All";
    public static final String  FB_BATCH        ="Batch Selected";
    public static final String  FB_BACK         = "Back";
    public static final String  FB_BLANKS_NO    = "No Blanks";
    public static final String  FB_ENTER        ="Enter";
    public static final String  FB_SEARCH       ="Search";
    public static final String  FB_FAVORITES    ="Favorites";
    public static final String  FB_FILTER       ="Filter";
    public static final String  FB_TABLE        ="Table Clicked";

    /**
     * Also a key and a value in the button table, so passing it as a button is reported unchanged
     * as "NavBack".
     */
    public static final String  FB_NAV_BACK       ="NavBack";

    @StringDef({FB_EVENT_HTTP})
    @Retention(RetentionPolicy.SOURCE)
    public   @interface NAMES_HTTP {}
        /**
         * Names written into logHttpEvent's summary text, so "method" and "status" appear as
         * "method=..." and "status=..." inside one param string.
         */
        private static final String FB_HTTP_METHOD     ="method";
        private static final String FB_HTTP_STATUS     ="status";
        private static final String FB_RESPONSE_TIME   ="time";
        private static final String FB_RESPONSE_LENGTH ="length";
        private static final String FB_RESPONSE_ERROR  ="message";


    /**
     * Shared by all static log methods; null until setContext runs, and any log call before that
     * fails when it dereferences it.
     */
    private static FirebaseAnalytics    mFirebaseAnalytics;
    private static FirebaseAnalyticsUtils   firebaseAnalyticsUtils;
    /**
     * Event name for every logged event: the app label with spaces turned into underscores, set by
     * setContext.
     */
    private static  String appName;
    /**
     * Both version fields stay at their defaults (0 and null) if setContext never ran or the
     * package lookup failed, and bundleVersion then writes "null(0)".
     */
    private static int  versionCode;
    private static String versionName;

    /**
     * Must be called once before logging; calling it again reloads the Firebase instance and the
     * version and label values from the given Context.
     */
    public static void setContext (Context c ) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(c);
        try {
            // Reads the package info of the running app itself, so the lookup only fails in
            // unusual cases; on failure the exception is printed and the version and label fields
            // keep their previous values.
            versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            versionName =  c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            // Replacing spaces turns a label such as "My App" into the event name "My_App",
            // because the label is used as the event name directly.
            appName = c.getApplicationInfo().loadLabel(c.getPackageManager()).toString().replace(" ","_");
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace();}
    }

    /**
     * Lazily creates one instance on the first call and returns that same object on later calls;
     * it has no fields of its own, since all state is static.
     */
    public static FirebaseAnalyticsUtils getInstance(){
        if (firebaseAnalyticsUtils==null ) {
            firebaseAnalyticsUtils =  new FirebaseAnalyticsUtils();
        }
        return firebaseAnalyticsUtils;
    }

    /**
     * Writes version_code as versionName + "(" + versionCode + ")", e.g. name "2.1" and code 21
     * give "2.1(21)", plus the current local time as event_time.
     */
    public static void bundleVersion (Bundle bundle) {
        bundle.putString(FB_EVENT_VERSION_CODE,versionName+"("+ versionCode+")");
        Date date = new Date();
        // Pattern gives year-month-day hours:minutes:seconds.milliseconds in the device's default
        // locale and time zone; a new formatter per call means no formatter instance is shared
        // between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS" , Locale.getDefault());
        bundle.putString(FB_EVENT_EVENT_TIME, dateFormat.format(date));
    }


    /**
     * c8User is dereferenced without a check, so callers must pass a non-null user; a null server
     * URL becomes "NOT YET KNOWN".
     */
    public static void bundleServer (Bundle bundle, C8User c8User) {
        String company = c8User.getServerURL();
        if (company == null) {
            bundle.putString(FB_EVENT_COMPANY, FB_NOT_YET_KNOWN);
        } else {
            bundle.putString(FB_EVENT_COMPANY, company);
        }
    }
    /**
     * Same rule as the C8User overload for callers that hold only the URL string; logHttpEvent
     * uses this form.
     */
    public static void bundleServer (Bundle bundle, String company) {
        if (company == null) {
            bundle.putString(FB_EVENT_COMPANY, FB_NOT_YET_KNOWN);
        } else {
            bundle.putString(FB_EVENT_COMPANY, company);
        }
    }

    /**
     * Returns false only when the table maps the screen to "IGNORE", and then leaves the screen
     * key unset; a null screen yields "NOT YET KNOWN" and true, and an unmapped one
     * "UNKNOWN_SCREEN:name" and true.
     */
    public static boolean bundleScreen (Bundle bundle, String screen) {
        if (screen== null) {
            bundle.putString(FB_EVENT_SCREEN, FB_NOT_YET_KNOWN);
            return true;
        } else {
            // getScreen never returns null, so the equals call below cannot fail; e.g.
            // "FragmentEmpty" looks up "IGNORE", while "FragmentSearch" looks up "Search".
            String name = FBAnalyticsScreen.getScreen(screen);
            if (name.equals(FB_IGNORE_EVENT)) {
                return false;
            } else {
                bundle.putString(FB_EVENT_SCREEN, name);
                return true;
            }
        }
    }

    /**
     * clickType is the bundle key to fill, "button" for logButton and "click" for logClick; e.g.
     * "action_search" is stored as "Search" and a null button as "UNKNOWN_BUTTON".
     */
    public static void bundleButtonClick (Bundle bundle, String clickType, String c8Button) {
        if (c8Button== null) {
            bundle.putString(clickType, FB_UNKNOWN_BUTTON);
        } else {
            bundle.putString(clickType, FBAnalyticsButton.getButton(c8Button));
        }
    }

    /**
     * Uses the class's simple name as the screen key, so a class named Login is looked up as
     * "Login" in the screen table.
     */
    public static void logScreen(Class c, C8User c8User, String status, double n) {
        logScreen(c.getSimpleName(), c8User, status, n);
    }

    /**
     * The only logger that honours bundleScreen's result: for an ignored screen the bundle is
     * built and then dropped without being sent.
     */
    public static void logScreen(String screen, C8User c8User, String status, double n) {
        Bundle b = new Bundle();
        bundleVersion(b);
        bundleServer(b, c8User);
        boolean logEvent = bundleScreen(b, screen);
        // status is stored as given, so a null status still adds the param key with a null value.
        b.putString(FB_EVENT_PARAM,status);
        // Only positive counts are logged; e.g. n = 3 stores "3.0" under message, while 0 or a
        // negative value leaves the key out.
        if (n>0){
            b.putString(FB_EVENT_MESSAGE, String.valueOf(n));
        }
        if (logEvent) {
            mFirebaseAnalytics.logEvent(appName, b);
        }
    }

    /**
     * Simple-name form of logButton; the class's simple name becomes the screen key.
     */
    public static void logButton(Class c, C8User c8User, String button) {
        logButton(c.getSimpleName(), c8User, button);
    }

    /**
     * bundleScreen's result is ignored here, so clicks on a screen mapped to "IGNORE" are still
     * sent, just without a screen key.
     */
    public static void logButton(String screen, C8User c8User, String button) {
        Bundle b = new Bundle();
        bundleVersion(b);
        bundleServer(b, c8User);
        bundleScreen(b, screen);
        bundleButtonClick(b, FB_EVENT_BUTTON,button);
        mFirebaseAnalytics.logEvent(appName, b);
    }

    /**
     * Simple-name form of logClick; the class's simple name becomes the screen key.
     */
    public static void logClick(Class c, C8User c8User, String popupAction, String button, String param) {
        logClick(c.getSimpleName(), c8User, popupAction, button, param);
    }
    /**
     * Records a choice made in a popup: popupAction goes raw under popup, the button is mapped
     * into the click key and param is stored unchanged.
     */
    public static void logClick(String screen, C8User c8User, String popupAction, String button, String param) {
        Bundle b = new Bundle();
        bundleVersion(b);
        bundleServer(b, c8User);
        bundleScreen(b, screen);
        b.putString(FB_EVENT_POPUP, popupAction);
        bundleButtonClick(b, FB_EVENT_CLICK,button);
        b.putString(FB_EVENT_PARAM, param);
        mFirebaseAnalytics.logEvent(appName, b);
    }

    /**
     * Simple-name form of logMessage; the class's simple name becomes the screen key.
     */
    public static void logMessage(Class c, C8User c8User, String eventName, String message) {
        logMessage(c.getSimpleName(), c8User,  eventName, message);
    }
    /**
     * eventName goes raw under param and the message is cut to 100 characters; a null message is
     * stored as a null value, since truncate returns null unchanged.
     */
    public static void logMessage(String screen, C8User c8User, String eventName, String message) {
        Bundle b = new Bundle();
        bundleVersion(b);
        bundleServer(b, c8User);
        bundleScreen(b, screen);
        b.putString(FB_EVENT_PARAM,eventName);
        b.putString(FB_EVENT_MESSAGE,truncate(message));
        mFirebaseAnalytics.logEvent(appName, b);
    }

    /**
     * Simple-name form of logPopup; the class's simple name becomes the screen key.
     */
    public static void logPopup(Class c, C8User c8User, String popupAction, String message, String error){
            logPopup(c.getSimpleName(), c8User,popupAction, message, error);
        }
        /**
         * Records a popup that was shown: popupAction (one of the popup kinds) under popup, the
         * message under param and the error, truncated, under message.
         */
        public static void logPopup(String screen, C8User c8User, String popupAction, String message, String error){
        Bundle b = new Bundle();
        bundleVersion(b);
        bundleServer(b, c8User);
        bundleScreen(b, screen);
            b.putString(FB_EVENT_POPUP, popupAction);
        b.putString(FB_EVENT_PARAM, message);
        b.putString(FB_EVENT_MESSAGE,truncate(error));
        mFirebaseAnalytics.logEvent(appName, b);
    }

    /**
     * Simple-name form of logError; the class's simple name becomes the screen key.
     */
    public static void logError(Class c, C8User c8User, String error) {
        logError(c.getSimpleName(), c8User,error);
    }

    /**
     * With a null error the event is still sent, but it carries only version, time, company and
     * screen, with no popup or message keys.
     */
    public static void logError(String screen, C8User c8User, String error) {
        Bundle b = new Bundle();
        bundleVersion(b);
        bundleServer(b, c8User);
        bundleScreen(b, screen);
        if (error != null) {
            // Tags the event with the "Error" popup kind, the same tag logHttpEvent uses for
            // failed requests.
            b.putString(FB_EVENT_POPUP, FB_POPUP_ERROR);
            b.putString(FB_EVENT_MESSAGE,truncate(error));
        }
        mFirebaseAnalytics.logEvent(appName, b);
    }

    /**
     * Adds no screen key; all request details go into one param string, e.g. "method=1,
     * status=200, c8Op=X, c8Mod=Y, time=350, length=1024", and a null status prints as
     * "status=null".
     */
    public static void logHttpEvent (int method, Integer status, String company, String c8Op, String c8Mod, long time, int length, String error) {
        Bundle b = new Bundle();
        bundleVersion(b);
        // Company comes from the caller as a string, because this method takes no C8User; null
        // becomes "NOT YET KNOWN".
        bundleServer(b, company);
        // Key and value are both "http", which marks the event as a request record.
        b.putString(FB_EVENT_HTTP,FB_EVENT_HTTP);
        b.putString(FB_EVENT_PARAM,
                FB_HTTP_METHOD+"="+method+", "+
                FB_HTTP_STATUS+"="+status+", "+
                FB_C8_OPERATION+"="+c8Op+", "+
                FB_C8_MODULE   +"="+c8Mod+", "+
                FB_RESPONSE_TIME+"="+time+", "+
                FB_RESPONSE_LENGTH+"="+length);
        // Failed requests get the same "Error" popup tag and truncated message as logError, so
        // both can be filtered together.
        if (error != null) {
            b.putString(FB_EVENT_POPUP, FB_POPUP_ERROR);
            b.putString(FB_EVENT_MESSAGE,truncate(error));
        }
        mFirebaseAnalytics.logEvent(appName, b);
    }

    public void logImageEvent(@IMAGE_EVENT_TYPE String eventType) {
    }

    public void logUploadSuccessEvent(String componentId) {
    }

    public void logUploadErrorEvent(String componentId, String fileId) {
    }

    // Limits text to 100 characters, ending with "..." when cut
    public static String truncate( String text) {
        // Null passes through, so callers can hand possibly-null text to putString without
        // checking.
        if (text== null) {
            return text;
        }
        // Texts over 100 characters keep 97 and gain "...", giving exactly 100; e.g. 150
        // characters become 97 + 3 = 100, while a 100-character text is returned as is.
        if (text.length() > 100) {
            return text.substring(0,97)+"...";
        }
        return text;
    }

    /**
     * Static table from a screen's class simple name, or another string a caller passes, to the
     * name shown in reports; several keys map to one name so related screens are counted together.
     */
    public static class FBAnalyticsScreen {
        private static Map<String, String> screenName;
        static {
            // Filled once when the class loads; the initial capacity of 10 only sizes the map at
            // first, and it grows as entries are added.
            screenName = new HashMap<>(10);
            screenName.put("ActivityUtils","AppUtils");
            screenName.put("App","AppActivity");
            screenName.put("CustomGalleryActivity","Gallery");
            screenName.put("DetailActivity","DetailActivity");
            // The only entry whose value is "IGNORE", so logScreen drops events for this screen.
            screenName.put("FragmentEmpty","IGNORE");
            screenName.put("FragmentFactoryMain","FactoryList");
            screenName.put("FragmentSearch","Search");
            // License, Login and ReLogin share the report name "Login", so their events are
            // counted as one screen.
            screenName.put("License","Login");
            screenName.put("Login","Login");
            screenName.put("ReLogin","Login");
            screenName.put("ReLoginSSO","LoginSSO");
            screenName.put("RequestPermissions","RequestPermissions");
            screenName.put("SettingsActivity","Settings");
            screenName.put("SplashScreenActivity","Splash");
            screenName.put("ViewPagerDetailActivity","ViewPagerDetailActivity");

            screenName.put("DlgChooseItem","ImageSource");
            screenName.put("Favorites","Favorites");
            screenName.put("FragmentFavorites","Favorites");
            screenName.put("FragmentImageItemUploadsOnly","MyUpload");
            screenName.put("FragmentSecurityGroups","Materials");
            screenName.put("FragmentStyles","Styles");
            screenName.put("MainDrawer","NavDrawer");
            screenName.put("MaterialActivity","Materials");
            screenName.put("Materials","Materials");
            screenName.put("Search","Search");
            screenName.put("Styles","Styles");
            screenName.put("Unknown","Unknown");
            // A fully qualified key matches only callers that pass this exact string; the Class
            // overloads pass simple names, which never contain dots.
            screenName.put("com.melritia.captureit.fragment.TabFragmentList","ItemList");

            screenName.put("AssignDefectActivity","AssignDefect");
            screenName.put("FactoryDetailActivity","FactoryDetails");
            screenName.put("FactoryDocumentActivity","Documents");
            screenName.put("FactoryReviewActivity","Review");
            screenName.put("FragmentCommentEditor","Comment Editor");
            screenName.put("FragmentContacts","Contacts");
            screenName.put("FragmentCreateFactory","CreateFactory");
            screenName.put("FragmentDetailedI..s","ImageDetails");
            screenName.put("FragmentDetailedImagesFA","ImageDetails");
            screenName.put("FragmentDocumentDetails","DocumentDetails");
            screenName.put("FragmentFactoryMenu","Menu");
            screenName.put("FragmentReviewConclusion","ReviewConclusion");
            screenName.put("FragmentReviewDetails","ReviewDetails");
            screenName.put("FragmentReviewPDF","PDF");
            screenName.put("FragmentSuppliers","Suppliers");
            screenName.put("FrgmntReviewConclusion","ReviewConclusion");
            screenName.put("LoginFA","Login");
            screenName.put("Main","LandingScreen");
            screenName.put("QuestionImageDetails","ImageDetails");
            screenName.put("RAFactoriesMain","FactoryList");
            screenName.put("RecycleAdapterQuestions","Questions");
            screenName.put("SplashScreenActivityFA","Splash");

            screenName.put("C8ColorDialog","Color");
            screenName.put("ColorActivity","ColorDialog");
            screenName.put("DocRevisions","StyleDocumentRevisions");
            screenName.put("FChartReviewsPages","StyleReviewCanvas");
            screenName.put("FDetailedImages","StyleImages");
            screenName.put("FSizeChartReviews","EditSizeChartReview");
            screenName.put("FSizeChartsDetails","EditSizeChartDetail");
            screenName.put("FStyleReviewsList","StyleReviewsList");
            screenName.put("FStylesStructured","StyleTabs");

            screenName.put("FragmentAddSample","AddSample");
            screenName.put("FragmentChartReviewPages","EditSizeChartReview");
            screenName.put("FragmentComments","Comments");
            screenName.put("FragmentCommentsEditor","CommentsEditor");
            screenName.put("FragmentDetailedImages","StyleImages");
            screenName.put("FragmentDocRevisions","StyleDocumentRevisions");
            screenName.put("FragmentDocuments","Documents");

            screenName.put("FragmentImageFilter","ImageFilter");
            screenName.put("FragmentImageFilterTags","ImageFilterTags");
            screenName.put("FragmentImageItem","ImageItem");
            screenName.put("FragmentProperties","Properties");
            screenName.put("FragmentReviews","Reviews");
            screenName.put("FragmentReviewsPages","StyleReviewPages");
            screenName.put("FragmentRevisionDetails","RevisionDetails");
            screenName.put("FragmentSSOLogin","LoginSSO");
            screenName.put("FragmentSamples","StyleSamples");
            screenName.put("FragmentSeasonScreen","SeasonScreen");
            screenName.put("FragmentSelectImageMenu","ImageSelect");
            screenName.put("FragmentSelectImageMenuType","ImageSelect");
            screenName.put("FragmentSizeCharts","SizeChartReviews");
            screenName.put("FragmentSizeChartsDetails","SizeChartReviews");

            screenName.put("FragmentStyleDetailMenuHumberto","StyleDetails");
            screenName.put("FragmentStyleDocuments","Documents");
            screenName.put("FragmentStyleImages","StyleImages");
            screenName.put("FragmentStyleProperties","StyleProperties");
            screenName.put("FragmentStyleSamples","StyleSamples");
            screenName.put("FragmentStylesStructured","SeasonList");

            screenName.put("ImageSelectActivity","ImageSelect");

            screenName.put("LoginSSO","LoginSSO");
            screenName.put("MainStructuredActDrawer","NavDrawer");
            screenName.put("MainStructuredActivity","LandingScreen");
            screenName.put("MainStructuredSeasonAct","SeasonScreen");
            screenName.put("MainStructuredSeasonActivity","SeasonScreen");

            screenName.put("RecycleAdaptMenuDoc","StyleDocuments");
            screenName.put("RecycleAdaptMenuReview","ImageSelectMenu");
            screenName.put("RecycleAdapterTabMenu","StyleReviewCanvas");
            screenName.put("SVGTextInput","CanvasTextInput");

            screenName.put("Settings","Settings");
            screenName.put("SizeChartDetails...","EditSizeChartReview");
            screenName.put("SizeChartDetailsActivity","EditSizeChartReview");
            screenName.put("StyleDetailActivity","StyleTabs");
            screenName.put("StyleDetailsHumberto","StyleTabs");
            screenName.put("StyleImageDetail...","ImageDetail");
            screenName.put("StylesFilterActivity","StyleFilter");
            screenName.put("SvgEditorActivity","Canvas");
            screenName.put("TabFragmentList","TabList");
            screenName.put("ViewPagerActivity","ViewPagerActivity");
            screenName.put("ViewSvgPagerActivity","CanvasDetail");


        }

        /**
         * Looks the key up twice; e.g. "Settings" returns "Settings", and a missing key "Foo"
         * returns "UNKNOWN_SCREEN:Foo", since a char appended to a String is added as text.
         */
        public static String getScreen (String screen) {
            return screenName.get(screen) == null?
                    FB_UNKNOWN_SCREEN +':'+screen :
                    screenName.get(screen);
        }

        /**
         * Lets callers register or override entries at runtime; a later call for the same key
         * replaces the earlier name, and a name of "IGNORE" makes logScreen drop that screen.
         */
        public static void addScreenName(String screenClass, String screen) {
            if (screenName==null) {
                screenName = new HashMap<> (10);
            }
            screenName.put(screenClass, screen);
        }

        /**
         * Registers under the class's simple name, the same key that the Class overloads of the
         * log methods look up.
         */
        public static void addScreenName(Class c, String screen) {
            addScreenName(c.getSimpleName(), screen);
        }
    }

    /**
     * Static table from a button or menu identifier, or a label, to the name written under the
     * button or click key; different identifiers such as "cancel", "filter_cancel" and
     * "svg_button_cancel" all report "Cancel".
     */
    public static class FBAnalyticsButton {
        private static Map<String, String> buttonName;
        static {
            // Filled once when the class loads, like the screen table; the capacity of 10 is only
            // a starting size.
            buttonName = new HashMap<>(10);
            buttonName.put("Active", "Active");
            buttonName.put("action_all_1", "Active");
            buttonName.put("action_camera", "Camera");
            buttonName.put("action_favorite", "Favorites");
            buttonName.put("action_filter", "Filter");
            buttonName.put("action_logout", "Logout");
            buttonName.put("action_materials", "Materials");
            buttonName.put("action_refresh", "Refresh");
            buttonName.put("action_search", "Search");
            buttonName.put("action_settings", "Settings");
            buttonName.put("action_style", "Style");
            buttonName.put("action_svg_aspect_ratio", "Aspect Ratio");
            buttonName.put("action_svg_curve", "Curve");
            buttonName.put("action_svg_fill_color", "Fill Color");
            buttonName.put("action_svg_flip_horizontally", "Flip Horizontally");
            buttonName.put("action_svg_flip_vertically", "Flip Vertically");
            buttonName.put("action_svg_font_size_popup", "Font Size");
            buttonName.put("action_svg_image", "Image");
            buttonName.put("action_svg_image_cancel", "Cancel");
            buttonName.put("action_svg_image_refresh", "Refresh");
            buttonName.put("action_svg_image_save", "Save");
            buttonName.put("action_svg_image_source_camera", "New Photo");
            buttonName.put("action_svg_image_source_gallery", "Use Gallery");
            buttonName.put("action_svg_line", "Line");
            buttonName.put("action_svg_line_color", "Line Color");
            buttonName.put("action_svg_oval", "Oval");
            buttonName.put("action_svg_rect", "Rectangle");
            buttonName.put("action_svg_refresh", "Refresh");
            buttonName.put("action_svg_rotate_90_left", "Rotate 90 Left");
            buttonName.put("action_svg_rotate_90_right", "Rotate 90 Right");
            buttonName.put("action_svg_send", "Send");
            buttonName.put("action_svg_svg_text_appearance_popup", "Text Appearance");
            buttonName.put("action_svg_text_align_popup", "Align");
            buttonName.put("action_svg_text_color", "Text Color");
            buttonName.put("action_svg_text_edit", "Text Edit");
            buttonName.put("action_uploads", "Uploads");
            buttonName.put("cancel", "Cancel");
            buttonName.put("delete", "Delete");
            buttonName.put("edit", "Edit");
            // The "home" identifier is reported as "Back", so it counts together with the "Back"
            // entry below.
            buttonName.put("home", "Back");
            buttonName.put("login_submit", "Login");
            buttonName.put("sso_login_submit", "SSO Login");
            buttonName.put("Back", "Back");
            buttonName.put("NavBack", "NavBack");
            buttonName.put("Cancel", "Cancel");
            buttonName.put("New Photo", "New Photo");
            buttonName.put("Use Gallery", "Use Gallery");
            buttonName.put("action_color", "Color");
            buttonName.put("fab", "FloatingActionButton");
            buttonName.put("filter_styles_btn_cancel", "Cancel");
            buttonName.put("filter_styles_btn_done", "Done");
            buttonName.put("filter_styles_btn_no_filter", "No Filter");
            buttonName.put("FrgmntReviewConclusion1000","Reviewer Signature");
            buttonName.put("FrgmntReviewConclusion1001"," Contact Signature");
            buttonName.put("RecycleAdapterDocuments","Document Selected");
            buttonName.put("RecycleAdapterQuestionsEdit","Question Edit");
            buttonName.put("RecycleAdapterQuestionsFlag","Question Flag");
            buttonName.put("RecycleAdapterQuestionsImage","Question Image");
            buttonName.put("RecycleAdapterQuestionsInfo","Question Info");
            buttonName.put("RecycleAdapterQuestionsRadioNA","Question NA");
            buttonName.put("RecycleAdapterQuestionsRadioNo","Question No");
            buttonName.put("RecycleAdapterQuestionsRadioYes","Question Yes");
            buttonName.put("RecycleAdapterQuestionsResponse","Question Response");
            buttonName.put("RecycleAdapterReviews","Review Selected");

            buttonName.put("action_conclusion", "Conclusion");
            buttonName.put("action_create_review", "Create Review");
            buttonName.put("action_filter_flagged", "Filter Flagged");
            buttonName.put("action_filter_tags", "Filter Tags");
            buttonName.put("action_filter_unanswered", "Filter Unanswered");
            buttonName.put("action_pdf", "PDF");
            buttonName.put("action_show_changes_pending", "Show Changes Pending");
            buttonName.put("action_show_selected", "Show Selected");
            buttonName.put("action_submit", "Submit");
            buttonName.put("action_summary", "Summary");
            buttonName.put("filter_changes_pending", "Changes Pending Filter");
            buttonName.put("filter_show_selected", "Selected Factories Filter");
            buttonName.put("ok", "OK");
            buttonName.put("review_date", "Date");
            buttonName.put("review_delete_button_cancel", "Cancel");
            buttonName.put("review_delete_button_ok", "Delete");
            buttonName.put("sectionDirectionEvent","Review Event");
            buttonName.put("sectionDirectionManager","Manager");
            buttonName.put("sectionDirectionQuarter","Quarter");
            buttonName.put("sectionDirectionReviwer","Reviewer");
            buttonName.put("sectionDirectionTemplate","Template");
            buttonName.put("sectionDirectionYear","Fiscal Year");

            buttonName.put("Color Specification","Color Specification");
            buttonName.put("Colored Material","Colored Material");
            buttonName.put("Colorway","Colorway");
            // The key is the literal text "FB_TABLE", not the value of the FB_TABLE constant, so
            // only a caller passing that exact text gets "Table Clicked".
            buttonName.put("FB_TABLE","Table Clicked");
            buttonName.put("FChartReviewsPages","Canvas Item");
            buttonName.put("FSizeChartsDetails","Review Item");
            // The numbered keys are separate entries, so "FSizeChartsDetails0" through
            // "FSizeChartsDetails3" each need an exact match; the unnumbered key gives "Review
            // Item".
            buttonName.put("FSizeChartsDetails0","CM");
            buttonName.put("FSizeChartsDetails1","MM");
            buttonName.put("FSizeChartsDetails2","IN - Decimal");
            buttonName.put("FSizeChartsDetails3","IN - Fraction");
            buttonName.put("Favorites", "Favorites");
            buttonName.put("Filter", "Filter");
            buttonName.put("FragmentReviewsPages", "Style Review");
            buttonName.put("FragmentSearchItem", "Season Item");
            buttonName.put("FragmentSizeCharts", "Review Item");
            buttonName.put("Item","Item");
            buttonName.put("Library","Library");
            buttonName.put("Marketing Images","Marketing Images");
            buttonName.put("Material", "Material");
            buttonName.put("My Uploads","My Uploads");
            buttonName.put("RecycleAdaptMenuDoc","Document Item");
            buttonName.put("RecycleAdaptMenuReview","Style Review Item");
            buttonName.put("Search", "Search");
            buttonName.put("Settings", "Settings");
            buttonName.put("Site","Site");
            buttonName.put("Style", "Style");
            buttonName.put("Tech Images","Tech Images");
            buttonName.put("Theme","Theme");
            buttonName.put("Types","Types");

            buttonName.put("action_actions","Actions");
            buttonName.put("action_add","Add");
            buttonName.put("action_aspect_100","Aspect Ratio 100");
            buttonName.put("action_aspect_109","Aspect Ratio 109");
            buttonName.put("action_aspect_125","Aspect Ratio 125");
            buttonName.put("action_aspect_150","Aspect Ratio 150");
            buttonName.put("action_aspect_175","Aspect Ratio 175");
            buttonName.put("action_aspect_200","Aspect Ratio 200");
            buttonName.put("action_aspect_300","Aspect Ratio 300");
            buttonName.put("action_aspect_40","Aspect Ratio 40");
            buttonName.put("action_aspect_400","Aspect Ratio 400");
            buttonName.put("action_aspect_50","Aspect Ratio 50");
            buttonName.put("action_aspect_500","Aspect Ratio 500");
            buttonName.put("action_aspect_60","Aspect Ratio 60");
            buttonName.put("action_aspect_70","Aspect Ratio 70");
            buttonName.put("action_aspect_80","Aspect Ratio 80");
            buttonName.put("action_aspect_90","Aspect Ratio 90");
            buttonName.put("action_continue_editing","Continue Editing");
            buttonName.put("action_copy","Copy");
            buttonName.put("action_delete","Delete");
            buttonName.put("action_edit_pic","Edit");
            buttonName.put("action_filter_image","Filter");
            buttonName.put("action_reviews","Reviews");
            buttonName.put("action_revisions","Revisions");
            buttonName.put("action_svg_anchor_delete","Anchor Delete");
            buttonName.put("action_svg_anchor_move","Anchor Move");
            buttonName.put("action_svg_back","Back");
            buttonName.put("action_svg_camera","Camera");
            buttonName.put("action_svg_dash_12_6","Dash 12-6");
            buttonName.put("action_svg_dash_18_6_6_6","Dash 18-6-6-6");
            buttonName.put("action_svg_dash_18_9","Dash 18-9");
            buttonName.put("action_svg_dash_3","Dash 3");
            buttonName.put("action_svg_dash_3_6","Dash 3-6");
            buttonName.put("action_svg_dash_6","Dash 6");
            buttonName.put("action_svg_dash_no_dash","No Dash");
            buttonName.put("action_svg_dash_popup","Dash");
            buttonName.put("action_svg_delete","Delete");
            buttonName.put("action_svg_flip_rotate","Rotate");
            buttonName.put("action_svg_group","Group");
            buttonName.put("action_svg_group_edit_object","Group Edit");
            buttonName.put("action_svg_group_opertions_popup","Group Operations");
            buttonName.put("action_svg_image_crop","Crop");
            buttonName.put("action_svg_image_source_server_pictures","Server Images");
            buttonName.put("action_svg_image_uncrop","Uncrop");
            buttonName.put("action_svg_line_width_1","Line Width 1px");
            buttonName.put("action_svg_line_width_2","Line Width 2px");
            buttonName.put("action_svg_line_width_3","Line Width 3px");
            buttonName.put("action_svg_line_width_4","Line Width 4px");
            buttonName.put("action_svg_line_width_5","Line Width 5px");
            buttonName.put("action_svg_line_width_popup","Line Width");
            buttonName.put("action_svg_marker_0_both","Both Arrow 0");
            buttonName.put("action_svg_marker_0_end","Right Arrow 0");
            buttonName.put("action_svg_marker_0_start","Left Arrow 0");
            buttonName.put("action_svg_marker_1_both","Both Arrow 1");
            buttonName.put("action_svg_marker_1_end","Right Arrow 1");
            buttonName.put("action_svg_marker_1_start","Left Arrow 1");
            buttonName.put("action_svg_marker_2_both","Both Arrow 2");
            buttonName.put("action_svg_marker_2_end","Right Arrow 2");
            buttonName.put("action_svg_marker_2_start","Left Arrow 2");
            buttonName.put("action_svg_marker_no","No Arrow");
            buttonName.put("action_svg_marker_popup","Arrow");
            buttonName.put("action_svg_mode_popup","Mode");
            buttonName.put("action_svg_move","Move");
            buttonName.put("action_svg_redo","Redo");
            buttonName.put("action_svg_rotate","Rotate");
            buttonName.put("action_svg_rotate_popup","Rotate");
            buttonName.put("action_svg_save","Save");
            buttonName.put("action_svg_scale","Scale");
            buttonName.put("action_svg_send_popup","Send");
            buttonName.put("action_svg_share","Share");
            buttonName.put("action_svg_text_align_center","Align Center");
            buttonName.put("action_svg_text_align_left","Align Left");
            buttonName.put("action_svg_text_align_right","Align Right");
            buttonName.put("action_svg_text_font_10","Font 10");
            buttonName.put("action_svg_text_font_11","Font 11");
            buttonName.put("action_svg_text_font_12","Font 12");
            buttonName.put("action_svg_text_font_14","Font 14");
            buttonName.put("action_svg_text_font_16","Font 16");
            buttonName.put("action_svg_text_font_18","Font 18");
            buttonName.put("action_svg_text_font_20","Font 20");
            buttonName.put("action_svg_text_font_24","Font 24");
            buttonName.put("action_svg_text_font_28","Font 28");
            buttonName.put("action_svg_text_font_32","Font 32");
            buttonName.put("action_svg_text_font_36","Font 36");
            buttonName.put("action_svg_text_font_40","Font 40");
            buttonName.put("action_svg_text_font_44","Font 44");
            buttonName.put("action_svg_text_font_48","Font 48");
            buttonName.put("action_svg_text_font_8","Font 8");
            buttonName.put("action_svg_text_font_9","Font 9");
            buttonName.put("action_svg_text_style_bold","Bold");
            buttonName.put("action_svg_text_style_italic","Italic");
            buttonName.put("action_svg_text_style_underline","Underline");
            buttonName.put("action_svg_undo","Undo");
            buttonName.put("action_svg_ungroup","Un-Group");
            buttonName.put("card_view","Sample");
            buttonName.put("confirm_negative","No");
            buttonName.put("confirm_positive","Yes");
            buttonName.put("filter_cancel","Cancel");
            buttonName.put("filter_select","Select");
            buttonName.put("leave_page","Exit");
            buttonName.put("svg_button_cancel","Cancel");
            buttonName.put("svg_button_ok","OK");
            buttonName.put("svg_comment","Comment");
            buttonName.put("svg_flip_bottom","Flip Bottom");
            buttonName.put("svg_flip_down","Flip Down");
            buttonName.put("svg_flip_front","Flip Front");
            buttonName.put("svg_flip_up","Flip Up");
            buttonName.put("svg_image_operations","Image Operations");
            buttonName.put("svg_image_operations_popup","Image Operations");
            buttonName.put("svg_save_and_exit","Save and Exit");
        }

        /**
         * Same lookup rule as getScreen: a known key returns its name, e.g. "action_refresh" gives
         * "Refresh", and an unknown "xyz" gives "UNKNOWN_BUTTON:xyz".
         */
        public static String getButton (String button) {
            return buttonName.get(button) == null?
                    FB_UNKNOWN_BUTTON+':'+button :
                    buttonName.get(button);
        }

        /**
         * Adds or overrides an entry at runtime; the last call for a key wins, and the change
         * affects every later logButton and logClick that passes that key.
         */
        public static void addButtonName(String button, String name) {
            if (buttonName==null) {
                buttonName = new HashMap<> (10);
            }
            buttonName.put(button, name);
        }
    }
}
