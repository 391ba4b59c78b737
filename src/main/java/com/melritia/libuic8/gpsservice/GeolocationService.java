/*
 * An IntentService that finds the device's newest known location and reports it by broadcast.
 * startGeolocation packs a GpsRequest into an intent, and onHandleIntent on the worker thread
 * acquires a partial wake lock, shows a foreground notification, checks connectivity and then
 * tries handleGpsLocation up to maxRetries + 1 times, with growing waits between failures. The
 * completion and error broadcasts both update the notification and release the wake lock.
 * stopGeolocation sets a shared volatile flag that the retry loop checks, and both broadcast
 * actions are built from the NAMESPACE prefix, so senders and receivers must read the same value.
 */
package com.melritia.libuic8.gpsservice;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melritia.libcentric8.R;

import java.io.IOException;

public class GeolocationService extends IntentService {

    /**
     * The class name is passed to IntentService as the name of its worker thread.
     */
    private static final String SERVICE_NAME = GeolocationService.class.getName();

    private static final String ACTION_GPS_SUFFIX = ".gpsservice.action.findgeolocation";
    private static final String BROADCAST_ACTION_SUFFIX = ".gpsservice.broadcast.status";

    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;

    public static final String STATUS = "status";
    public static final String PROGRESS = "progress";
    public static final String ERROR_EXCEPTION = "errorException";
    public static final String GEO_SERVICE_ERROR_MESSAGE = "geoServiceErrorMessage";
    public static final String GPS_ID = "id";
    public static final String LOCATION = "location";

    protected static final String PARAM_ID = "id";
    protected static final String PARAM_NOTIFICATION_CONFIG = "notificationConfig";
    protected static final String PARAM_MAX_RETRIES = "maxRetries";

    /**
     * Public and mutable: the action getters read it on each call, so a change affects only
     * intents and filters built after it.
     */
    public static String NAMESPACE = "com.melritia.libuic8";

    /**
     * Notification id for the ongoing upload notification.
     */
    private static final int UPLOAD_NOTIFICATION_ID = 6666;
    /**
     * Final results are posted under a second id, apart from the ongoing foreground notification.
     */
    private static final int UPLOAD_NOTIFICATION_ID_DONE = UPLOAD_NOTIFICATION_ID + 1;

    private static final String TAG = "GeolocationService";
    private static final String TAG_WAKELOCK = "libuic8:" + GeolocationService.class.getName();

    public static final String NOTIFICATION_CHANNEL_ID_SERVICE =
            "com.melritia.gpsservice";

    /**
     * The lock to prevent this service from getting killed.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationCompat.Builder notification;
    private NotificationManager notificationManager;
    private GpsNotificationConfig notificationConfig;

    /**
     * Volatile because stopGeolocation runs on another thread than the worker in onHandleIntent;
     * static so stopping needs no service instance.
     */
    private static volatile boolean shouldContinue = true;

    /**
     * The last published percent, reset to 0 for every intent.
     */
    private int lastPublishedProgress;
    ConnectivityManager cm;

    public static String getActionGps() {
        return NAMESPACE + ACTION_GPS_SUFFIX;
    }

    public static String getActionBroadcast() {
        return NAMESPACE + BROADCAST_ACTION_SUFFIX;
    }

    public static void startGeolocation(GpsRequest request) throws IllegalArgumentException {
        if (null == request) {
            throw new IllegalArgumentException("Can't pass an empty task!");
        }

        final Intent intent = new Intent(request.getContext(), GeolocationService.class);
        intent.setAction(getActionGps());
        // The config travels as a Parcelable extra and is read back with getParcelableExtra in
        // onHandleIntent.
        intent.putExtra(PARAM_NOTIFICATION_CONFIG, request.getNotificationConfig());
        intent.putExtra(PARAM_ID, request.getGpsId());
        intent.putExtra(PARAM_MAX_RETRIES, request.getMaxRetries());
        request.getContext().startService(intent);
    }

    public static void stopGeolocation() {
        // Only the flag is set: a lookup in progress runs on, and the retry loop sees the change
        // at its next check.
        shouldContinue = false;
    }

    public GeolocationService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Any failure to create the channel is only logged; the builder below still uses the
            // channel id.
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE,
                            "Geolocation Service",
                            NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Throwable err) {
            Log.e(TAG, "!!!!!!!!!!!Error failed to create notification channel");
        }

        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created once per service and acquired without a timeout for each intent; the broadcast
        // methods release it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKELOCK);

        cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network counts only when one is active, available and connected.
        return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;

        final String action = intent.getAction();
        // Intents with any other action are ignored.
        if (!getActionGps().equals(action))
            return;

        notificationConfig = intent.getParcelableExtra(PARAM_NOTIFICATION_CONFIG);

        final String gpsId = intent.getStringExtra(PARAM_ID);
        // Without the extra, maxRetries is 0 and exactly one attempt is made.
        final int maxRetries = intent.getIntExtra(PARAM_MAX_RETRIES, 0);

        lastPublishedProgress = 0;

        // Clearing the flag first keeps an earlier stop from cancelling this request.
        shouldContinue = true;
        wakeLock.acquire();
        // Must follow the read of notificationConfig, which createNotification uses.
        createNotification();

        // Without a connection an error is broadcast and no lookup is tried.
        if (!isConnected()) {
            broadcastError(gpsId, new Throwable(getString(R.string.C8_WEBSERVICE_ERROR_NO_CONNECTION)));
            return;
        }

        // number of attempts made so far
        int attempt = 0;
        // starts at 1 second, then x10 per attempt to a maximum of 10 minutes waiting between attempts
        int wait = 1000;

        // With maxRetries 2, attempt 1 fails and waits 1 s, attempt 2 fails and waits 10 s,
        // attempt 3 fails, takes the else branch and broadcasts the error, and the loop ends
        // because 3 > 2.
        while (attempt <= maxRetries && shouldContinue) {
            attempt++;
            try {
                handleGpsLocation(gpsId);
                return;
            } catch (Throwable e) {
                if (maxRetries >= attempt && shouldContinue) {

                    Log.w(this.getClass().getName(), "Error in gpsId " + gpsId + " on attempt "
                            + attempt + ". Waiting " + (wait / 1000) + "s before next attempt", e);

                    SystemClock.sleep(wait);
                    if (!shouldContinue) {
                        // A stop during the wait reports the last error; the loop then ends on the
                        // cleared flag.
                        broadcastError(gpsId, e);
                    }
                    // x10 per attempt
                    wait *= 10;
                    // to the max of 10 minutes at a time
                    wait = (wait > 600000) ? 600000 : wait;
                } else {
                    broadcastError(gpsId, e);
                }
            }
        }
    }

    /**
     * Handles a gps location request and broadcasts its completion with the location: the newest
     * fix the location manager holds from its enabled providers. Without one it throws, so the
     * request is retried and then reported as an error.
     */
    private void handleGpsLocation(String gpsId) throws IOException {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // getProviders(true) lists only enabled providers, and only their cached fixes are
        // compared by time; no new fix is requested.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            // The exception reaches the retry loop in onHandleIntent, which waits and tries again.
            throw new IOException("No location available");
        }

        try {
            // If this broadcast throws, a second completion is sent with no location and an error
            // message, which switches the notification to the error form.
            broadcastCompleted(gpsId, location, null);
        } catch (Throwable err) {
            Log.d(TAG, "Fail to upload files", err);
            broadcastCompleted(gpsId, null, getResources().getString(com.melritia.libuic8.R.string.detail_fail_upload_picture));
        }
    }

    /**
     * Broadcast the given upload progress.
     *
     * @param gpsId   id of the gps request
     * @param current current progress
     * @param total   total progress
     */
    private void broadcastProgress(String gpsId, long current, long total) {
        // only broadcast/notify on on percentages as it reduces reporting cost
        int progress = (int) (current * 100 / total);
        // Progress is a whole percent by integer division, 37 of 200 giving 18, and values not
        // above the last published one are dropped, so each percent is reported once.
        if (progress <= lastPublishedProgress) {
            return;
        }
        lastPublishedProgress = progress;
        updateNotificationProgress(progress);

        final Intent localIntent = new Intent(getActionBroadcast());
        localIntent.putExtra(GPS_ID, gpsId);
        localIntent.putExtra(STATUS, STATUS_IN_PROGRESS);
        localIntent.putExtra(PROGRESS, progress);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast the given upload complete .
     *
     * @param gpsId    id of the gps request
     * @param location the location found, under LOCATION
     * @param errorMsg if non-null, an error happened, otherwise there was no error.
     */
    private void broadcastCompleted(String gpsId, Location location, String errorMsg) {
        if (errorMsg == null)
            updateNotificationCompleted();
        else
            updateNotificationError();


        final Intent localIntent = new Intent(getActionBroadcast());
        // The completion broadcast is limited to this app's package.
        localIntent.setPackage(getPackageName());
        localIntent.putExtra(GPS_ID, gpsId);
        localIntent.putExtra(STATUS, STATUS_COMPLETED);
        localIntent.putExtra(LOCATION, location);
        // An empty string rather than null is sent when there is no error.
        localIntent.putExtra(GEO_SERVICE_ERROR_MESSAGE, errorMsg == null ? "" : errorMsg);
        sendBroadcast(localIntent);
        // Ends the acquire done in onHandleIntent for this intent.
        wakeLock.release();
    }

    /**
     * Broadcast the given error
     *
     * @param gpsId     id of the gps request
     * @param exception the error that happened
     */
    private void broadcastError(String gpsId, Throwable exception) {

        updateNotificationError();

        final Intent localIntent = new Intent();
        localIntent.setAction(getActionBroadcast());
        localIntent.putExtra(GPS_ID, gpsId);
        localIntent.putExtra(STATUS, STATUS_ERROR);
        // The Throwable is sent as a Serializable extra.
        localIntent.putExtra(ERROR_EXCEPTION, exception);
        sendBroadcast(localIntent);
        wakeLock.release();
    }

    /**
     * Creates the notification in the status bar, and starts the service
     * in the foreground so it will not get killed.
     */
    private void createNotification() {

        notification.setContentTitle(notificationConfig.getTitle())
                .setContentText(notificationConfig.getMessage())
                .setContentIntent(notificationConfig.getPendingIntent(this))
                .setSmallIcon(notificationConfig.getIconResourceID())
                .setProgress(100, 0, true)
                .setOngoing(true);

        // The progress bar is indeterminate until a percentage is known, and running in the
        // foreground keeps the service alive during the lookup.
        startForeground(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    /**
     * Used to update the on-going notification with the given progress.
     *
     * @param progress the progress in percent
     */
    private void updateNotificationProgress(int progress) {

        notification.setContentTitle(notificationConfig.getTitle())
                .setContentText(notificationConfig.getMessage())
                .setContentIntent(notificationConfig.getPendingIntent(this))
                .setSmallIcon(notificationConfig.getIconResourceID())
                .setProgress(100, progress, false)
                .setOngoing(true);

        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    /**
     * Used to update the on-going notification with the given completed task.
     */
    private void updateNotificationCompleted() {
        // With auto-clear the ongoing notification is removed and nothing else is shown; without
        // it the notification stays and a completed one is posted.
        stopForeground(notificationConfig.isAutoClearOnSuccess());

        if (!notificationConfig.isAutoClearOnSuccess()) {

            notification.setContentTitle(notificationConfig.getTitle())
                    .setContentText(notificationConfig.getCompleted())
                    .setContentIntent(notificationConfig.getPendingIntent(this))
                    .setSmallIcon(notificationConfig.getIconResourceID())
                    .setProgress(0, 0, false)
                    .setOngoing(false);

            notificationManager.notify(UPLOAD_NOTIFICATION_ID_DONE, notification.build());
        }
    }

    /**
     * Used to update the on-going notification with an error.
     */
    private void updateNotificationError() {
        // The ongoing notification is kept, and a non-ongoing error notification is posted under
        // the second id.
        stopForeground(false);

        notification.setContentTitle(notificationConfig.getTitle())
                .setContentText(notificationConfig.getError())
                .setContentIntent(notificationConfig.getPendingIntent(this))
                .setSmallIcon(notificationConfig.getIconResourceID())
                .setProgress(0, 0, false)
                .setOngoing(false);

        notificationManager.notify(UPLOAD_NOTIFICATION_ID_DONE, notification.build());
    }
}
