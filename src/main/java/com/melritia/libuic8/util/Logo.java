package com.melritia.libuic8.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

/**
 * This class provides a blank notification in notification bar just to notify the app is running.
 * App also marks C8 logo to be displayed in the notification bar for the sake of letting user know
 * the app is running
 */
public class Logo implements IAppListener
{

    private static Logo me;
    /**
     * Notification id used when posting the logo.
     */
    private static final int NOTIFICATION_EX = 1;
    private NotificationManager mNotifyMgr;
    private Notification notification;


    public static Logo getInstance()
    {
        if (me == null)
        {
            me = new Logo();
        }
        return me;
    }

    private Logo()
    {
        init();
    }

    private void init()
    {
        LifeCycleManager lm = LifeCycleManager.getInstance();
        lm.addListener(this);
    }

    private void buildNotification()
    {
        App app = App.getApplication();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.logostatus)
                .setContentTitle("");

        Intent myIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(app,
                0, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);
        notification = builder.build();
        // Ongoing notification that cannot be cleared by the user
        notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
        mNotifyMgr = (NotificationManager) App.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Just to make sure not create logo in notification bar if it has been already done
     */
    public void createLogo()
    {
        // Nothing is posted while a notification is built; stopLogo clears it so the next call
        // posts again.
        if (notification == null || mNotifyMgr == null)
        {
            buildNotification();
            mNotifyMgr.notify(NOTIFICATION_EX, notification);
        }
    }

    public void stopLogo()
    {
        if (mNotifyMgr != null)
        {
            // cancelAll removes every notification of this app, not only the logo.
            mNotifyMgr.cancelAll();
            notification = null;
        }
    }

    /**
     * On App running, create the logo notification. Else remove it
     * @param isAppRunning whether the app is in foreground
     * @param isScreenOn whether the screen is on
     */
    @Override
    public void onAppStateChanged(boolean isAppRunning, boolean isScreenOn)
    {
        // Only the foreground state decides; the screen state is ignored.
        if (isAppRunning)
        {
            createLogo();
        }
        else
        {
            stopLogo();
        }
    }
}
