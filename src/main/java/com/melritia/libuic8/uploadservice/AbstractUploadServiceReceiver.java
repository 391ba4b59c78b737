package com.melritia.libuic8.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the UploadService status broadcasts of this app and dispatches them to onProgress,
 * onError and onCompleted, which subclasses override. Callbacks run on the main thread.
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

    /**
     * Some hosts register in both onStart and onResume and unregister once, so registration is
     * kept to one at a time.
     */
    private boolean registered;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !UploadService.getActionBroadcast(context).equals(intent.getAction()))
            return;

        final String uploadId = intent.getStringExtra(UploadService.UPLOAD_ID);

        switch (intent.getIntExtra(UploadService.STATUS, 0)) {
            case UploadService.STATUS_ERROR:
                onError(uploadId, (Throwable) intent.getSerializableExtra(UploadService.ERROR_EXCEPTION));
                break;

            case UploadService.STATUS_COMPLETED:
                onCompleted(uploadId,
                        intent.getIntExtra(UploadService.SERVER_RESPONSE_CODE, 0),
                        intent.getStringExtra(UploadService.SERVER_RESPONSE_MESSAGE));
                break;

            case UploadService.STATUS_IN_PROGRESS:
                onProgress(uploadId, intent.getIntExtra(UploadService.PROGRESS, 0));
                break;

            default:
                break;
        }
    }

    public void register(final Context context) {
        if (registered)
            return;
        final IntentFilter intentFilter = new IntentFilter(UploadService.getActionBroadcast(context));
        // From API 33 a receiver of app broadcasts must say whether it is exported. The service's
        // broadcasts come from this app, so it is not.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
        registered = true;
    }

    public void unregister(final Context context) {
        if (!registered)
            return;
        context.unregisterReceiver(this);
        registered = false;
    }

    /**
     * Called when the upload progress changes.
     *
     * @param uploadId unique ID of the upload request
     * @param progress value from 1 to 100
     */
    public void onProgress(final String uploadId, final int progress) {
    }

    /**
     * Called when an error other than a failed connection happens during the upload, after the
     * last retry.
     *
     * @param uploadId  unique ID of the upload request
     * @param exception exception that caused the error
     */
    public void onError(final String uploadId, final Throwable exception) {
    }

    /**
     * Called when the server replied, whatever the HTTP code, or when no reply came after the
     * last retry (connection failed).
     *
     * @param uploadId              unique ID of the upload request
     * @param serverResponseCode    status code returned by the server, -1 when no reply came
     * @param serverResponseMessage body of the server's reply, or the error text when no reply came
     */
    public void onCompleted(final String uploadId, final int serverResponseCode, final String serverResponseMessage) {
    }
}
