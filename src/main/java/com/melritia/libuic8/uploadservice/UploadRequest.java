package com.melritia.libuic8.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Holds the parameters of a multipart/form-data upload passed to UploadService.startUpload: the
 * target URL, the files and form fields to send, the notification texts and the retry count.
 */
public class UploadRequest {

    // Package-private: UploadService.startUpload reads the fields directly.
    final Context context;
    final String uploadId;
    final String url;

    // One entry per file, at the same index in each list.
    final ArrayList<String> filePaths = new ArrayList<>();
    final ArrayList<String> fileParameterNames = new ArrayList<>();
    final ArrayList<String> fileNames = new ArrayList<>();
    final ArrayList<String> fileContentTypes = new ArrayList<>();

    // Form fields in the order they were added. A name may repeat.
    final ArrayList<String> parameterNames = new ArrayList<>();
    final ArrayList<String> parameterValues = new ArrayList<>();

    int notificationIconResourceId = android.R.drawable.ic_menu_upload;
    String notificationTitle = "";
    String notificationMessage = "";
    String notificationCompleted = "";
    String notificationError = "";
    boolean notificationAutoClearOnSuccess = true;
    Intent notificationClickIntent;

    int maxRetries;

    /**
     * Creates a new upload request.
     *
     * @param context  The application context
     * @param uploadId The upload id, also used to identify status broadcasts
     * @param url      The server URL the multipart POST is sent to
     */
    public UploadRequest(Context context, String uploadId, String url) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
        // 0 retries means exactly one attempt.
        this.maxRetries = 0;
    }

    /**
     * Adds a file part.
     *
     * @param path          absolute path of the local file
     * @param parameterName form field name of the part
     * @param fileName      file name sent to the server
     * @param contentType   content type declared for the part
     */
    public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        filePaths.add(path);
        fileParameterNames.add(parameterName);
        fileNames.add(fileName);
        fileContentTypes.add(contentType);
    }

    /**
     * Adds an image part under the local file's own name. The content type is guessed from the
     * extension, image/jpeg when unknown.
     *
     * @param path          absolute path of the local image
     * @param parameterName form field name of the part
     */
    public void addImageToUpload(String path, String parameterName) {
        final String fileName = new File(path).getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "image/jpeg";
        }
        addFileToUpload(path, parameterName, fileName, contentType);
    }

    /**
     * Adds a form field.
     */
    public void addParameter(String name, String value) {
        parameterNames.add(name);
        parameterValues.add(value);
    }

    /**
     * Sets the upload progress Notification style.
     *
     * @param iconResourceId     the Android drawable resource ID of the notification icon
     * @param title              notification title
     * @param message            progress notification message
     * @param completed          success message (ignored when {@param autoClearOnSuccess} is true)
     * @param error              error notification message
     * @param autoClearOnSuccess whether the notification is removed on success
     */
    public void setNotificationConfig(int iconResourceId, String title, String message,
                                      String completed, String error, boolean autoClearOnSuccess) {
        notificationIconResourceId = iconResourceId;
        notificationTitle = title;
        notificationMessage = message;
        notificationCompleted = completed;
        notificationError = error;
        notificationAutoClearOnSuccess = autoClearOnSuccess;
    }

    /**
     * Set the intent that is started when the user taps the notification. Null means none.
     */
    public void setNotificationClickIntent(Intent intent) {
        notificationClickIntent = intent;
    }

    /**
     * Sets the max number of retries after a failed attempt.
     */
    public void setMaxRetries(int maxRetries) {
        // Negative values are clamped to 0, which still allows one attempt.
        this.maxRetries = Math.max(maxRetries, 0);
    }
}
