/*
 * Carries the icon, the texts, the auto-clear flag and an optional click intent of a location
 * notification across a Parcel. writeToParcel writes the fields in a fixed order, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 * getPendingIntent turns the click intent, when one was set, into a PendingIntent that opens an
 * activity.
 */
package com.melritia.libuic8.gpsservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Notification texts, icon and click intent of a GpsRequest. It travels to GeolocationService as
 * a Parcelable extra.
 */
public class GpsNotificationConfig implements Parcelable {

    private final int iconResourceID;
    private final String title;
    private final String message;
    private final String completed;
    private final String error;
    private final boolean autoClearOnSuccess;
    /**
     * This is the only field that is not final: it is null until setClickIntent is called.
     */
    private Intent clickIntent;

    public GpsNotificationConfig() {
        // The defaults are the platform's my-location icon, empty texts and auto-clear on success.
        this(android.R.drawable.ic_menu_mylocation, "", "", "", "", true);
    }

    public GpsNotificationConfig(int iconResourceID, String title, String message,
                                 String completed, String error, boolean autoClearOnSuccess) {
        this.iconResourceID = iconResourceID;
        this.title = title;
        this.message = message;
        this.completed = completed;
        this.error = error;
        this.autoClearOnSuccess = autoClearOnSuccess;
    }

    public int getIconResourceID() {
        return iconResourceID;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCompleted() {
        return completed;
    }

    public String getError() {
        return error;
    }

    public boolean isAutoClearOnSuccess() {
        return autoClearOnSuccess;
    }

    public void setClickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
    }

    /**
     * Without a click intent there is none, and tapping the notification does nothing.
     */
    public PendingIntent getPendingIntent(Context context) {
        if (clickIntent == null) {
            return null;
        }
        // With request code 1 and FLAG_UPDATE_CURRENT, a later call with a matching intent updates
        // the existing PendingIntent instead of creating another, and FLAG_IMMUTABLE stops the
        // receiver from filling it in.
        return PendingIntent.getActivity(context, 1, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(iconResourceID);
        parcel.writeString(title);
        parcel.writeString(message);
        parcel.writeString(completed);
        parcel.writeString(error);
        // The boolean travels as one byte, 1 for true and 0 for false, and the reader treats only
        // 1 as true.
        parcel.writeByte((byte) (autoClearOnSuccess ? 1 : 0));
        parcel.writeParcelable(clickIntent, flags);
    }

    /**
     * Each read must follow writeToParcel's order exactly, because swapping two readString calls
     * would silently swap the texts.
     */
    private GpsNotificationConfig(Parcel in) {
        iconResourceID = in.readInt();
        title = in.readString();
        message = in.readString();
        completed = in.readString();
        error = in.readString();
        autoClearOnSuccess = in.readByte() == 1;
        clickIntent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Creator<GpsNotificationConfig> CREATOR = new Creator<GpsNotificationConfig>() {
        @Override
        public GpsNotificationConfig createFromParcel(Parcel in) {
            return new GpsNotificationConfig(in);
        }

        @Override
        public GpsNotificationConfig[] newArray(int size) {
            return new GpsNotificationConfig[size];
        }
    };
}
