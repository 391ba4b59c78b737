/*
 * Queues upload requests as intents and, on the IntentService worker thread, sends each one as a
 * multipart/form-data POST whose body length is known in advance, retrying failed attempts with a
 * growing pause. startUpload checks the request and packs it into extras under PARAM_ keys;
 * onHandleIntent reads them back, shows the notification and calls handleFileUpload once per
 * attempt. handleFileUpload sizes every part before writing parameters, files and trailer,
 * publishing progress as whole percentages. The reply, whatever its HTTP code, becomes a
 * completion broadcast. The uploadId and lastPublishedProgress fields and the single notification
 * builder are per-request state, which works because IntentService handles one intent at a time.
 */
package com.melritia.libuic8.uploadservice;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * IntentService that sends one UploadRequest at a time as a multipart/form-data POST on its
 * worker thread, showing a progress notification. Failed attempts are retried up to the request's
 * max retries. Progress, completion (HTTP code and body, or -1 and the error text when no reply
 * came) and other errors are broadcast on getActionBroadcast() and received by
 * AbstractUploadServiceReceiver.
 * It must be declared in the manifest as com.melritia.libuic8.uploadservice.UploadService.
 */
public class UploadService extends IntentService {

    /**
     * Passed to IntentService, which uses it to name its worker thread.
     */
    private static final String SERVICE_NAME = UploadService.class.getName();

    /**
     * Appended to the app's package name by getActionUpload and getActionBroadcast.
     */
    private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";
    private static final String BROADCAST_ACTION_SUFFIX = ".uploadservice.broadcast.status";

    /**
     * Values of the STATUS extra. An attempt that got no reply at all is still sent as
     * STATUS_COMPLETED with code -1, not as STATUS_ERROR.
     */
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;

    /**
     * Keys of the extras in the status broadcasts that receivers read.
     */
    public static final String UPLOAD_ID = "id";
    public static final String STATUS = "status";
    public static final String PROGRESS = "progress";
    public static final String ERROR_EXCEPTION = "errorException";
    public static final String SERVER_RESPONSE_CODE = "serverResponseCode";
    public static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";

    /**
     * Keys shared by startUpload, which writes the extras, and onHandleIntent and its helpers,
     * which read them back.
     */
    protected static final String PARAM_ID = "id";
    protected static final String PARAM_URL = "url";
    protected static final String PARAM_FILE_PATHS = "filePaths";
    protected static final String PARAM_FILE_PARAMETER_NAMES = "fileParameterNames";
    protected static final String PARAM_FILE_NAMES = "fileNames";
    protected static final String PARAM_FILE_CONTENT_TYPES = "fileContentTypes";
    protected static final String PARAM_PARAMETER_NAMES = "parameterNames";
    protected static final String PARAM_PARAMETER_VALUES = "parameterValues";
    protected static final String PARAM_NOTIFICATION_ICON = "notificationIcon";
    protected static final String PARAM_NOTIFICATION_TITLE = "notificationTitle";
    protected static final String PARAM_NOTIFICATION_MESSAGE = "notificationMessage";
    protected static final String PARAM_NOTIFICATION_COMPLETED = "notificationCompleted";
    protected static final String PARAM_NOTIFICATION_ERROR = "notificationError";
    protected static final String PARAM_NOTIFICATION_AUTO_CLEAR = "notificationAutoClear";
    protected static final String PARAM_NOTIFICATION_CLICK_INTENT = "notificationClickIntent";
    protected static final String PARAM_MAX_RETRIES = "maxRetries";

    /**
     * Multipart headers, boundaries and part endings use CRLF line breaks.
     */
    private static final String NEW_LINE = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Notification id of the upload notification. Progress, completion and error replace each
     * other under it.
     */
    private static final int UPLOAD_NOTIFICATION_ID = 7777;

    private static final String TAG = "UploadService";

    /**
     * The builder gets this id on every API level, but the channel itself is created only from API
     * 26.
     */
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.melritia.uploadservice";

    /**
     * One builder is reused for every update, so each later call changes only some fields while
     * the title and icon set in createNotification stay.
     */
    private NotificationCompat.Builder notification;
    private NotificationManager notificationManager;

    /**
     * Set at the start of each onHandleIntent. It is read by newBroadcast and the log lines, so
     * every broadcast carries the current upload's id.
     */
    private String uploadId;
    /**
     * Reset before each attempt, so a retry publishes progress again from the start.
     */
    private int lastPublishedProgress;

    /**
     * The actions live in the app's package space, so two apps built on this library never see
     * each other's uploads.
     */
    public static String getActionUpload(Context context) {
        return context.getPackageName() + ACTION_UPLOAD_SUFFIX;
    }

    public static String getActionBroadcast(Context context) {
        return context.getPackageName() + BROADCAST_ACTION_SUFFIX;
    }

    /**
     * Starts the upload in the background. Request values travel as extras under PARAM_ keys,
     * which onHandleIntent reads back.
     *
     * @throws IllegalArgumentException when the request is null
     * @throws MalformedURLException    when the URL is not an http or https URL
     */
    public static void startUpload(UploadRequest request) throws IllegalArgumentException, MalformedURLException {
        if (null == request) {
            throw new IllegalArgumentException("Can't pass an empty task!");
        }
        // The URL constructor throws MalformedURLException itself for bad syntax or an unknown
        // protocol, before the protocol check runs.
        final String protocol = new URL(request.url).getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("Only http and https URLs are supported: " + request.url);
        }

        // The explicit class plus the upload action make onHandleIntent accept the intent.
        final Intent intent = new Intent(request.context, UploadService.class);
        intent.setAction(getActionUpload(request.context));
        intent.putExtra(PARAM_ID, request.uploadId);
        intent.putExtra(PARAM_URL, request.url);
        // handleFileUpload pairs these lists by index: file paths with their parameter names,
        // names and content types, and parameter names with values. Each list in a group must
        // therefore be at least as long as its first list.
        intent.putStringArrayListExtra(PARAM_FILE_PATHS, request.filePaths);
        intent.putStringArrayListExtra(PARAM_FILE_PARAMETER_NAMES, request.fileParameterNames);
        intent.putStringArrayListExtra(PARAM_FILE_NAMES, request.fileNames);
        intent.putStringArrayListExtra(PARAM_FILE_CONTENT_TYPES, request.fileContentTypes);
        intent.putStringArrayListExtra(PARAM_PARAMETER_NAMES, request.parameterNames);
        intent.putStringArrayListExtra(PARAM_PARAMETER_VALUES, request.parameterValues);
        intent.putExtra(PARAM_NOTIFICATION_ICON, request.notificationIconResourceId);
        intent.putExtra(PARAM_NOTIFICATION_TITLE, request.notificationTitle);
        intent.putExtra(PARAM_NOTIFICATION_MESSAGE, request.notificationMessage);
        intent.putExtra(PARAM_NOTIFICATION_COMPLETED, request.notificationCompleted);
        intent.putExtra(PARAM_NOTIFICATION_ERROR, request.notificationError);
        intent.putExtra(PARAM_NOTIFICATION_AUTO_CLEAR, request.notificationAutoClearOnSuccess);
        intent.putExtra(PARAM_NOTIFICATION_CLICK_INTENT, request.notificationClickIntent);
        intent.putExtra(PARAM_MAX_RETRIES, request.maxRetries);
        // Returns at once. IntentService queues the intents and handles them one after another in
        // order.
        request.context.startService(intent);
    }

    public UploadService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Creating a channel whose id already exists does not add a second channel.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE,
                            "Upload Service",
                            NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Built once per service instance and shared by every notification update.
        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents not built by startUpload are ignored.
        if (null == intent || !getActionUpload(this).equals(intent.getAction()))
            return;

        uploadId = intent.getStringExtra(PARAM_ID);
        // A missing extra defaults to 0, which means a single attempt.
        final int maxRetries = intent.getIntExtra(PARAM_MAX_RETRIES, 0);

        // Shown once, before all attempts, so a retry does not reset the text or the tap action.
        createNotification(intent);

        // number of attempts made so far
        int attempt = 0;
        // starts at 1 second, then x10 per attempt to a maximum of 10 minutes waiting between attempts
        int wait = 1000;

        // Up to maxRetries + 1 attempts.
        while (attempt <= maxRetries) {
            // With maxRetries = 2, attempts 1 and 2 fail and pause 1 s, then 10 s. When attempt 3
            // fails, 3 <= 2 is false, so the failure is broadcast and the loop ends.
            attempt++;
            lastPublishedProgress = 0;
            try {
                handleFileUpload(intent);
                // handleFileUpload has already broadcast the completion, even for a 4xx or 5xx
                // reply, so a server error reply is never retried.
                return;
            } catch (Throwable e) {
                // Any Throwable, not only an IOException, counts as a failed attempt and is
                // retried while attempts remain.
                if (attempt <= maxRetries) {
                    Log.w(TAG, "Error in upload " + uploadId + " on attempt " + attempt
                            + ". Waiting " + (wait / 1000) + "s before next attempt", e);
                    // The worker thread blocks here, so uploads queued behind this one wait too.
                    SystemClock.sleep(wait);
                    // Pauses grow 1 s, 10 s, 100 s, then 1,000,000 ms is capped to 600,000, so the
                    // fourth pause and every later one last 10 minutes.
                    wait = Math.min(wait * 10, 600000);
                } else if (e instanceof IOException) {
                    // No reply, so no HTTP status: receivers take a negative code and the text to show.
                    broadcastFailed(intent, e);
                } else {
                    // A failure on the last attempt that is not an IOException arrives as
                    // STATUS_ERROR carrying the exception.
                    broadcastError(intent, e);
                }
            }
        }
    }

    /**
     * Sends the multipart POST and broadcasts the server's reply, whatever its HTTP code.
     * Form fields go first, then the files.
     */
    private void handleFileUpload(Intent intent) throws IOException {
        // Each attempt gets a fresh boundary. The same string goes into the Content-Type header
        // below.
        final String boundary = "----AndroidUploadService" + System.currentTimeMillis();
        // "--boundary" plus CRLF opens each part. The trailer adds "--" after the boundary to
        // close the body.
        final byte[] boundaryBytes = (TWO_HYPHENS + boundary + NEW_LINE).getBytes(StandardCharsets.UTF_8);
        final byte[] trailerBytes = (TWO_HYPHENS + boundary + TWO_HYPHENS + NEW_LINE).getBytes(StandardCharsets.UTF_8);
        // Ends a file part after its raw bytes. Parameter parts carry their closing CRLF inside
        // their own bytes.
        final byte[] newLineBytes = NEW_LINE.getBytes(StandardCharsets.UTF_8);

        final ArrayList<String> parameterNames = intent.getStringArrayListExtra(PARAM_PARAMETER_NAMES);
        final ArrayList<String> parameterValues = intent.getStringArrayListExtra(PARAM_PARAMETER_VALUES);
        final ArrayList<String> filePaths = intent.getStringArrayListExtra(PARAM_FILE_PATHS);
        final ArrayList<String> fileParameterNames = intent.getStringArrayListExtra(PARAM_FILE_PARAMETER_NAMES);
        final ArrayList<String> fileNames = intent.getStringArrayListExtra(PARAM_FILE_NAMES);
        final ArrayList<String> fileContentTypes = intent.getStringArrayListExtra(PARAM_FILE_CONTENT_TYPES);

        // Every part header is built up front, so the body length is known for fixed-length
        // streaming and progress.
        final byte[][] parameterParts = new byte[parameterNames.size()][];
        // The trailer is the only fixed piece of the body, so the total starts from its length.
        long totalBytes = trailerBytes.length;
        for (int i = 0; i < parameterParts.length; i++) {
            parameterParts[i] = ("Content-Disposition: form-data; name=\"" + parameterNames.get(i) + "\""
                    + NEW_LINE + NEW_LINE + parameterValues.get(i) + NEW_LINE).getBytes(StandardCharsets.UTF_8);
            // Lengths are counted from the UTF-8 bytes, not the characters, so non-ASCII names and
            // values are sized correctly.
            totalBytes += boundaryBytes.length + parameterParts[i].length;
        }
        final byte[][] fileHeaders = new byte[filePaths.size()][];
        for (int i = 0; i < fileHeaders.length; i++) {
            fileHeaders[i] = ("Content-Disposition: form-data; name=\"" + fileParameterNames.get(i)
                    + "\"; filename=\"" + fileNames.get(i) + "\"" + NEW_LINE
                    + "Content-Type: " + fileContentTypes.get(i) + NEW_LINE + NEW_LINE).getBytes(StandardCharsets.UTF_8);
            // A 10,000-byte file adds the boundary, its header, 10,000 and 2 for the CRLF.
            // File.length() gives 0 for a missing file, and the FileInputStream below then throws
            // FileNotFoundException, which is an IOException.
            totalBytes += boundaryBytes.length + fileHeaders[i].length
                    + new File(filePaths.get(i)).length() + newLineBytes.length;
        }

        // startUpload admits only http and https URLs, so the connection is an HttpURLConnection.
        final HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra(PARAM_URL)).openConnection();
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The body is streamed without being buffered, and the stream must receive exactly
            // totalBytes. Every length summed above must therefore match what is written below.
            conn.setFixedLengthStreamingMode(totalBytes);

            long uploadedBytes = 0;
            final OutputStream out = conn.getOutputStream();
            try {
                for (byte[] part : parameterParts) {
                    out.write(boundaryBytes);
                    out.write(part);
                    // uploadedBytes adds up the same pieces as totalBytes, so after the trailer it
                    // equals totalBytes.
                    uploadedBytes += boundaryBytes.length + part.length;
                }
                // One buffer serves every file.
                final byte[] buffer = new byte[BUFFER_SIZE];
                for (int i = 0; i < fileHeaders.length; i++) {
                    out.write(boundaryBytes);
                    out.write(fileHeaders[i]);
                    uploadedBytes += boundaryBytes.length + fileHeaders[i].length;
                    final InputStream in = new FileInputStream(filePaths.get(i));
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            uploadedBytes += read;
                            // Called for every chunk of up to 4096 bytes. broadcastProgress
                            // filters these calls down to whole-percent increases, so there are at
                            // most 100 updates.
                            broadcastProgress(uploadedBytes, totalBytes);
                        }
                    } finally {
                        in.close();
                    }
                    out.write(newLineBytes);
                    uploadedBytes += newLineBytes.length;
                }
                out.write(trailerBytes);
                uploadedBytes += trailerBytes.length;
                // A body with no files never reports progress in the loop. This call takes it to
                // 100%, since uploadedBytes now equals totalBytes.
                broadcastProgress(uploadedBytes, totalBytes);
            } finally {
                // Closing ends the request body, which must be done before the response is read.
                out.close();
            }

            // Blocks until the server's status line arrives.
            final int serverResponseCode = conn.getResponseCode();
            // Error replies (4xx/5xx) come from the error stream, which may be absent.
            final InputStream responseStream = (serverResponseCode / 100 == 2)
                    ? conn.getInputStream() : conn.getErrorStream();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            final String serverResponseMessage = (responseStream == null) ? "" : readStream(responseStream);
            broadcastCompleted(intent, serverResponseCode, serverResponseMessage);
        } finally {
            // Runs on success and on failure alike, releasing the connection before any retry.
            conn.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory and always closes it.
     */
    private static String readStream(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private Intent newBroadcast(int status) {
        // Limited to this app's package, so only its own receivers get it.
        final Intent localIntent = new Intent(getActionBroadcast(this));
        // A broadcast limited to one package is delivered only to receivers in that app.
        localIntent.setPackage(getPackageName());
        localIntent.putExtra(UPLOAD_ID, uploadId);
        localIntent.putExtra(STATUS, status);
        return localIntent;
    }

    /**
     * Broadcast the upload progress, only when the percentage grows, as it reduces reporting cost.
     */
    private void broadcastProgress(long current, long total) {
        // Integer percent: 2,048 of 8,192 bytes gives 25. totalBytes always includes the trailer,
        // so the divisor is never zero.
        final int progress = (int) (current * 100 / total);
        // lastPublishedProgress starts at 0, so 0% is never published and a drop or repeat is
        // skipped.
        if (progress <= lastPublishedProgress) {
            return;
        }
        lastPublishedProgress = progress;
        // The notification and the broadcast share this threshold.
        updateNotificationProgress(progress);

        final Intent localIntent = newBroadcast(STATUS_IN_PROGRESS);
        localIntent.putExtra(PROGRESS, progress);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast the server's reply.
     *
     * @param serverResponseCode    HTTP status code
     * @param serverResponseMessage response body
     */
    private void broadcastCompleted(Intent intent, int serverResponseCode, String serverResponseMessage) {
        // Updates the notification before telling receivers.
        updateNotificationCompleted(intent);

        final Intent localIntent = newBroadcast(STATUS_COMPLETED);
        localIntent.putExtra(SERVER_RESPONSE_CODE, serverResponseCode);
        localIntent.putExtra(SERVER_RESPONSE_MESSAGE, serverResponseMessage);
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast a completion with code -1 and the error text when the last attempt got no reply.
     */
    private void broadcastFailed(Intent intent, Throwable exception) {
        Log.e(TAG, "Upload " + uploadId + " got no reply", exception);
        updateNotificationError(intent);

        final Intent localIntent = newBroadcast(STATUS_COMPLETED);
        // No HTTP status exists when no reply came, so -1 marks the failure.
        localIntent.putExtra(SERVER_RESPONSE_CODE, -1);
        // getLocalizedMessage can be null. toString then gives at least the exception's class
        // name.
        localIntent.putExtra(SERVER_RESPONSE_MESSAGE, exception.getLocalizedMessage() == null
                ? exception.toString() : exception.getLocalizedMessage());
        sendBroadcast(localIntent);
    }

    /**
     * Broadcast the error of the last attempt.
     */
    private void broadcastError(Intent intent, Throwable exception) {
        Log.e(TAG, "Upload " + uploadId + " failed", exception);
        updateNotificationError(intent);

        final Intent localIntent = newBroadcast(STATUS_ERROR);
        // Passed as a Serializable extra.
        localIntent.putExtra(ERROR_EXCEPTION, exception);
        sendBroadcast(localIntent);
    }

    /**
     * Without a click intent there is none, and tapping the notification does nothing.
     */
    private PendingIntent getPendingIntent(Intent intent) {
        final Intent clickIntent = intent.getParcelableExtra(PARAM_NOTIFICATION_CLICK_INTENT);
        if (clickIntent == null) {
            return null;
        }
        // From API 31 a PendingIntent needs a mutability flag. FLAG_UPDATE_CURRENT makes a later
        // upload with an equal click intent replace the extras of the earlier one.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(this, 0, clickIntent, flags);
    }

    /**
     * Shows the ongoing notification, with indeterminate progress until the first percentage is
     * published.
     */
    private void createNotification(Intent intent) {
        // A null pending intent leaves the notification with no tap action.
        notification.setContentTitle(intent.getStringExtra(PARAM_NOTIFICATION_TITLE))
                .setContentText(intent.getStringExtra(PARAM_NOTIFICATION_MESSAGE))
                .setContentIntent(getPendingIntent(intent))
                .setSmallIcon(intent.getIntExtra(PARAM_NOTIFICATION_ICON, android.R.drawable.ic_menu_upload))
                .setProgress(100, 0, true)
                .setOngoing(true);

        // Later progress, completion and error updates reuse this id, so they replace this
        // notification.
        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    private void updateNotificationProgress(int progress) {
        // The bar runs from 0 to 100, matching the percentages from broadcastProgress.
        notification.setProgress(100, progress, false);
        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    /**
     * With auto clear the notification is removed, otherwise it shows the completed message.
     */
    private void updateNotificationCompleted(Intent intent) {
        // A missing extra counts as auto clear.
        if (intent.getBooleanExtra(PARAM_NOTIFICATION_AUTO_CLEAR, true)) {
            notificationManager.cancel(UPLOAD_NOTIFICATION_ID);
            return;
        }
        notification.setContentText(intent.getStringExtra(PARAM_NOTIFICATION_COMPLETED))
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }

    private void updateNotificationError(Intent intent) {
        // The error text replaces the upload message, the bar is removed and the notification
        // becomes dismissible.
        notification.setContentText(intent.getStringExtra(PARAM_NOTIFICATION_ERROR))
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification.build());
    }
}
