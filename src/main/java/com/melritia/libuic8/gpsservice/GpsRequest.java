package com.melritia.libuic8.gpsservice;

import android.content.Context;
import android.content.Intent;

/**
 * Holds the parameters passed to GeolocationService.startGeolocation.
 */
public class GpsRequest {

    private final Context context;
    private final String gpsId;
    private GpsNotificationConfig notificationConfig;
    private int maxRetries;

    /**
     * Creates a new GPS object to perform a background GPS task.
     *
     * @param context The application context
     * @param gpsId   The GPS request id, also used to identify status broadcasts
     */
    public GpsRequest(Context context, String gpsId) {
        this.context = context;
        this.gpsId = gpsId;
        this.notificationConfig = new GpsNotificationConfig();
        // 0 retries means exactly one attempt.
        this.maxRetries = 0;
    }

    /**
     * Sets the GPS progress Notification style.
     *
     * @param iconResourceId    the Android drawable resource ID that should be used as the GPS's progress notification icon. Required to display progress notifications.
     * @param title             notification title
     * @param message           progress notification message
     * @param completed         success completed message (when {@param autoClearOnSuccess} is true, this message is ignored)
     * @param error             error notification message
     * @param autoClearOnSuccess whether notification should be hidden or not on success
     */
    public void setNotificationConfig(
            int iconResourceId,
            String title, String message, String completed, String error,
            boolean autoClearOnSuccess) {
        // Replaces the whole config, so a click intent set earlier is dropped; set the click
        // intent after this call.
        notificationConfig = new GpsNotificationConfig(
                iconResourceId, title, message, completed, error, autoClearOnSuccess);
    }

    protected String getGpsId() {
        return gpsId;
    }

    protected GpsNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Set the intent that should be called when a user taps a notification.
     * Can be used to open a specific activity and show upload status or error messages, for example.
     *
     * @param intent the intent
     */
    public final void setNotificationClickIntent(Intent intent) {
        notificationConfig.setClickIntent(intent);
    }

    /**
     * Gets the max number of retries to attempt for background gps requests.
     *
     * @return the max number of retries
     */
    public final int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Sets the max number of retries to attempt for background gps requests
     *
     * @param maxRetries the max number of retries
     */
    public final void setMaxRetries(int maxRetries) {
        // must always be PositiveOrZero
        if (maxRetries < 0) {
            // Negative values are clamped to 0, which still allows one attempt.
            this.maxRetries = 0;
        } else {
            this.maxRetries = maxRetries;
        }
    }
}
