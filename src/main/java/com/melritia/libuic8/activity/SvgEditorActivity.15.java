package com.melritia.libuic8.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.IAsyncParserListener;
import com.melritia.libuic8.androidsvg.PreserveAspectRatio;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.FragmentComments;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.uploadservice.UploadRequest;
import com.melritia.libuic8.uploadservice.UploadService;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

/**
 * Activity responsible for SVG editing.
 */

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {

    public class Action {
        public final static String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
        public final static String ACTION_PICK = "luminous.ACTION_PICK";
    }

    public enum CREATE_FORM {CURVE, LINE, GROUP, UNGROUP};

    SVG svg;

    FragmentComments frComments;

    Drawable base;

    public static class ObjectDrawerItem {

        public int icon;
        public String name;
        public int actionId;

        public ObjectDrawerItem(int icon, String name, int actionId) {
            this.icon = icon;
            this.name = name;
            this.actionId = actionId;
        }

    }

    SVGImageView svgView;

    public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
        Context mContext;
        int layoutResourceId;
        ObjectDrawerItem data[] = null;

        public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = getLayoutInflater().inflate(layoutResourceId, parent, false);
            ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.imageViewIcon);
            TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);
            ObjectDrawerItem folder = data[position];
            imageViewIcon.setImageResource(folder.icon);
            textViewName.setText(folder.name);
            return listItem;
        }

    }

    C8NodeTypeDataSheetPage pageNode;

    IC8Node reviewNode;

    boolean isLatestSaved;

    String svgText;

    CountDownLatch latchImages;

    SparseArray<SVG.Image> svgImageNodes;

    @Override
    public void commentChanged() {
        if (frComments != null) {
            frComments.openComments();
        }
    }

    @Override
    public void commentAdded() {
        if (frComments != null) {
            frComments.dismiss();
        }
        // After the comments dialog is closed, the current SVG is queried again.
        queryCurrSvg(true, true);
    }

    @Override
    public void commentStopped() {
        // Clearing the reference makes later comment callbacks skip the dialog calls.
        frComments = null;
    }

    void onCmdRefresh() {
        boolean wasLatestSaved = isLatestSaved;
        String saved = getSavedSvg();
        // A direct refresh happens only when the latest state was saved and no local copy is
        // stored. Otherwise the user must confirm losing the edits.
        if (wasLatestSaved && saved == null) {
            onSwipeRefreshTriggered();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_custom);
            builder.setMessage(R.string.svg_loss)
                    .setCancelable(false)
                    .setTitle(R.string.svg_loss_title)
                    .setPositiveButton(R.string.confirm_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FirebaseAnalyticsUtils.logClick(SvgEditorActivity.class.getSimpleName(), App
                                    .getApplication().getC8user(), "Dialog", getResources().getResourceEntryName
                                            (R.string.confirm_positive), getString(R.string
                                            .svg_loss_title));
                            // The stored copy is removed before refreshing, so it does not survive
                            // the user's choice to discard it.
                            resetSavedSvg();

                            onSwipeRefreshTriggered();
                        }
                    })
                    .setNegativeButton(R.string.confirm_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FirebaseAnalyticsUtils.logClick(SvgEditorActivity.class.getSimpleName(), App
                                    .getApplication().getC8user(), "Dialog", getResources().getResourceEntryName
                                            (R.string.confirm_negative), getString(R.string
                                            .svg_loss_title));
                            dialog.cancel();
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     *
     * @return current SVG text
     */
    protected String getSvgText() {
        return svgText;
    }

    /**
     * The text is always held in its SmallImage form, and null clears it.
     */
    protected void setSvgText(String svgText) {
        if (svgText == null) {
            this.svgText = null;
        } else {
            this.svgText = getSvgTextSmall(svgText);
        }
        Log.d(SvgEditorActivity.class.getSimpleName(), "=======Setting SVG text:\n" + this.svgText);
    }

    /**
     * Replaces Attribute=SmallImage references with Attribute=Viewable
     * @param smallSet
     * @return
     */
    public String getSvgTextViewable(String smallSet) {
        // The pattern contains no regex metacharacters, so it matches literally. Null is returned
        // unchanged.
        return (smallSet != null)?(smallSet.replaceAll("Attribute=SmallImage","Attribute=Viewable")):(smallSet);
    }

    /**
     * Replaces Attribute=Viewable references with Attribute=SmallImage
     * @param viewableSet
     * @return
     */
    public String getSvgTextSmall(String viewableSet) {
        return (viewableSet != null)?(viewableSet.replaceAll("Attribute=Viewable","Attribute=SmallImage")):(viewableSet);
    }

    public String getSavedSvg() {
        String key = getSvgSavedCurrentKey();
        return PersistenceManager.getInstance().getPreferences().getString(key, null);
    }

    public void setSavedSvg() {
        String key = getSvgSavedCurrentKey();
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putString(key, svgText);
        // commit writes synchronously, so the copy is stored before this method returns.
        editor.commit();
    }

    public void resetSavedSvg() {
        String key = getSvgSavedCurrentKey();
        PersistenceManager.getInstance().getPreferences().edit().remove(key).commit();
    }

    /**
     * The key is derived from the page URL, so each page has its own stored copy. pageNode must be
     * set before any save, read or reset.
     */
    protected String getSvgSavedCurrentKey() {
        String url = pageNode.getUrl();
        return PersistenceManager.getInstance().getServerKeyName(url);
    }

    /**
     * Makes a PNG image of the SVG and uploads it, the way depending on the server version
     * @return
     */
    protected boolean makeAndAttachSVGPicture() {

        boolean upload = false;
        boolean c864 = C8Util.c864OrLater();
        boolean c867 = C8Util.c867OrLater();
        if (c867) {
            File file = makeSvgImagePNG();
            if (file == null) {
                Log.e(SvgEditorActivity.class.getSimpleName(), "Failed to create SVG image");
            } else {
                upload = uploadSnapshot(file.getAbsolutePath(), "snapshot.upload.id", pageNode.getUrl(), "Snapshot");
            }
        } else if (c864) {
            File file = makeSvgImagePNG();
            if (file == null) {
                Log.e(SvgEditorActivity.class.getSimpleName(), "Failed to create SVG image");
            } else {
                upload = uploadImageByReference(file.getAbsolutePath(), "snapshot.upload.id", pageNode.getUrl(), "Snapshot");
            }
        }
        return upload;
    }

    /**
     *
     * @param filePath
     * @param uploadID
     * @param nodeUrl
     * @param nodeAttrId
     * @return true if the upload was started
     */
    public boolean uploadImageByReference(String filePath, String uploadID, String nodeUrl, String nodeAttrId) {

        setProgressStatus(true);

        C8User c8user = App.getApplication().getC8user();
        String serverUrl = C8WebService.getServerFullUrlPath(c8user);

        UploadRequest request = new UploadRequest(App.getApplication(), uploadID, serverUrl);
        request.addImageToUpload(filePath, "uploadedfiles[]");

        // SSO users send their session token under SecurityTokenURL, and all other users under
        // SessionURL.
        String key = (c8user.isSso()) ? ("SecurityTokenURL") : ("SessionURL");
        String token = c8user.getSessionToken();
        request.addParameter(key, token);
        request.addParameter("URL", nodeUrl);
        request.addParameter("OutputJSON", "2");
        request.addParameter("Module", "SiteAdmin");
        request.addParameter("Operation", "MultiFilePublish");
        request.addParameter("NewNodeTypes", "Image");
        request.addParameter("FormFileFieldName", "uploadedfiles[]");
        request.addParameter("NewNodeAttrId", nodeAttrId);

        request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Upload Notification",
                "upload in progress", "upload completed successfully", "upload error", false);

        request.setNotificationClickIntent(null);
        // With zero retries, a failed upload reaches the completion callback once and is not
        // resent.
        request.setMaxRetries(0);

        boolean res;
        try {
            UploadService.startUpload(request);
            res = true;
        } catch (Throwable th) {
            Log.e("AndroidUploadService", th.getLocalizedMessage(), th);
            res = false;
        }
        // Progress stays visible while the upload runs and is hidden in the finish callback. It is
        // hidden here only when starting the upload threw.
        if (res) {
            setProgressStatus(true);
        } else {
            setProgressStatus(false);
        }

        return res;
    }

    /**
     *
     * @param filePath
     * @param uploadID
     * @param nodeUrl
     * @param nodeAttrId
     * @return false if failed to start upload
     */
    public boolean uploadSnapshot(String filePath, String uploadID, String nodeUrl, String nodeAttrId) {

        setProgressStatus(true);

        C8User c8user = App.getApplication().getC8user();
        String serverUrl = C8WebService.getServerFullUrlPath(c8user);

        UploadRequest request = new UploadRequest(App.getApplication(), uploadID, serverUrl);
        request.addImageToUpload(filePath, "FL");

        String key = (c8user.isSso()) ? ("SecurityTokenURL") : ("SessionURL");
        String token = c8user.getSessionToken();
        request.addParameter(key, token);
        request.addParameter("URL", nodeUrl);
        request.addParameter("OutputJSON", "2");
        request.addParameter("Module", "SiteAdmin");
        request.addParameter("Operation", "MultiFilePublish");
        request.addParameter("NewNodeTypes", "Image");
        request.addParameter("FormFileFieldName", "FL");
        request.addParameter("NewNodeAttrId", nodeAttrId);

        request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Upload Notification",
                "upload in progress", "upload completed successfully", "upload error", false);

        request.setNotificationClickIntent(null);
        request.setMaxRetries(0);

        boolean res;
        try {
            UploadService.startUpload(request);
            res = true;
        } catch (Throwable th) {
            Log.e("AndroidUploadService", th.getLocalizedMessage(), th);
            res = false;
        }
        if (res) {
            setProgressStatus(true);
        } else {
            setProgressStatus(false);
        }

        return res;
    }

    /**
     * Callback for uploadSnapshot request
     * @param status
     * @param response
     */
    protected void onSnapShotFinished(int status, String response) {
        setProgressStatus(false);
        if (status < 0) {
            App.getApplication().showError(response);
            onSnapshotFailed();
        } else {
            try {
                JSONObject jObj = new JSONObject(response);
                String res = jObj.optString("Status").toString();
                if (!res.equalsIgnoreCase("Successful")) {
                    App.getApplication().showPopupError(this, R.string.error_fail_upload_thumbnail);
                    onSnapshotFailed();
                } else {
                    // Convert to JSON when image is uploaded
                    if (C8Util.c867OrLater()) {
                        boolean res2 = ActivityUtils.setSVGNodeMigrationFromSVGtoJSON(pageNode.getUrl());
                        if (!res2) {
                            Log.e(SvgEditorActivity.class.getSimpleName(), "!!!!!!!!!!!!!!Error. Failed to " +
                                    "setSVGNodeMigrationFromSVGtoJSON");
                            onSnapshotFailed();
                        }
                    } else {
                        Log.d(SvgEditorActivity.class.getSimpleName(), "=================Snapshot finished");
                        onSetSvgFinsished();
                    }
                }
            } catch (Throwable th) {
                Log.e(SvgEditorActivity.class.getSimpleName(), "!!!!!!!!!Error onCompleted", th);
                onSnapshotFailed();
            }
        }
    }

    protected void onMigrationFailed() {
        onSetSvgFinsished();
    }

    protected void onMigrationFinished(int status, String response) {
        setProgressStatus(false);
        if (status < 0) {
            App.getApplication().showError(response);
            onMigrationFailed();
        } else {
            try {
                JSONObject jObj = new JSONObject(response);
                String res = jObj.optString("Status").toString();
                if (!res.equalsIgnoreCase("Successful")) {
                    App.getApplication().showPopupError(this, R.string.error_fail_upload_thumbnail);
                    onMigrationFailed();
                } else {
                    onSetSvgFinsished();
                }
            } catch (Throwable th) {
                Log.e(SvgEditorActivity.class.getSimpleName(), "!!!!!!!!!Error onCompleted", th);
            }
        }
    }

    protected void onSnapshotFailed() {
        onSetSvgFinsished();
    }

    public boolean isImagesInReviewStyle() {
        // This is true only when reviewNode has a change attribute named "Images". reviewNode must
        // not be null.
        return (C8ChangeNodeAttribute) reviewNode.getChangeAttributes().get("Images")!=null;
    }

    /**
     * Each flag sets its own decimal digit: insert sets the ones, delete the tens and redline the
     * hundreds. For example, insert with redline gives 101, and all three give 111. The range is 0
     * to 111.
     */
    public final int getTextAppearanceIndex(boolean insert, boolean delete, boolean redline) {
        int style;
        if (insert) {
            style=1;
        } else {
            style=0;
        }
        if (delete) {
            style = style + 10;
        }
        if (redline) {
            style = style + 100;
        }
        return style;
    }

    void prettyPrintSvg() {

    }

    static class SvgSimpleTarget extends SimpleTarget<Bitmap> {

        final String fullUrl;

        final CountDownLatch latchImages;

        final int index;

        final int border;

        final float delta;

        final float maxWidth;
        final float maxHeight;

        final SparseArray<SVG.Image> svgImageNodes;

        final boolean isMax;

        public SvgSimpleTarget(String fullUrl, CountDownLatch latchImages, int index, int border, float delta, float
                maxWidth, float maxHeight, boolean isMax, SparseArray<SVG.Image> svgImageNodes) {
            // The Glide target requests the default SVG picture size.
            super(SVG.DEFAULT_PICTURE_WIDTH, SVG.DEFAULT_PICTURE_HEIGHT);
            this.fullUrl=fullUrl;
            this.latchImages=latchImages;
            this.index = index;
            this.border = border;
            this.delta = delta;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.isMax = isMax;
            this.svgImageNodes = svgImageNodes;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
            Log.e(SvgEditorActivity.class.getSimpleName(),"----------SvgSimpleTarget. image loaded:"+fullUrl);

            buildImageNodes(bitmap);

            // The latch is counted down only after the node is stored, so a waiter that wakes sees
            // this index filled. It is counted down on success and on failure alike, so a waiter
            // is never left one count short.
            if (latchImages!=null) {
                latchImages.countDown();
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            // Build default node
            buildImageNodes(generateUnknownBitmap());

            Log.e(SvgEditorActivity.class.getSimpleName(),"!!!!!!!SvgSimpleTarget.Failed load image:"+fullUrl);
            if (latchImages!=null) {
                latchImages.countDown();
            }
        }

        /**
         * Any exception while building, including from URL decoding, is logged and swallowed. The
         * slot then stays empty, but the latch is still counted down by the caller.
         */
        private void buildImageNodes(Bitmap bitmap) {
            // Build image node
            try {
                SVG.Image imgNode = new SVG.Image();
                imgNode.bitmap = bitmap;

                // These locals shadow the fields and are reduced by the border on both sides. The
                // non-max branch below reads the unreduced fields through this.
                float maxWidth = this.maxWidth - 2*this.border;
                float maxHeight = this.maxHeight - 2*this.border;

                imgNode.width = new SVG.Length(bitmap.getWidth());
                imgNode.height = new SVG.Length(bitmap.getHeight());
                imgNode.href = URLDecoder.decode(fullUrl, StandardCharsets.UTF_8.name());

                float scale;

                if (isMax) {
                    // With isMax, the image fits inside the area less a border on each side.
                    // Otherwise it fits half of the full area, border ignored. Both cases are
                    // capped at 0.8. For example, with a 1000x800 area, border 10 and a 2000x1000
                    // bitmap, isMax gives min(980/2000, 780/1000) = 0.49 and the other case gives
                    // min(500/2000, 400/1000) = 0.25. A 100x100 bitmap gets 0.8 either way.
                    scale = Math.min(0.8f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
                } else {
                    scale = Math.min(0.8f, Math.min(this.maxWidth/2 / bitmap.getWidth(), this.maxHeight/2 / bitmap.getHeight()));
                }

                // Centring the image on the origin makes the scale and rotate groups act about its
                // centre. The division is integer division, so a 401-pixel width gives -200.
                imgNode.x = new SVG.Length(-bitmap.getWidth()/2);
                imgNode.y = new SVG.Length(-bitmap.getHeight()/2);

                imgNode.preserveAspectRatio = PreserveAspectRatio.START;

                // Build the chain translate group -> scale group -> rotate group -> image
                SVG.GroupWebImageTranslate group = new SVG.GroupWebImageTranslate();
                group.id = SVGBuilder.getUniqueId();
                // The image sits centred on the origin, so the scaled half-size is added to put
                // its top-left corner at border + delta * index. For example, with border 10,
                // delta 20, index 2, a 400x200 bitmap and scale 0.5, the translate is (10 + 40 +
                // 100, 10 + 40 + 50) = (150, 100). Each later index is offset diagonally by delta.
                group.setTranslate(this.border + this.delta* index +bitmap.getWidth()*scale/2, this.border + this
                        .delta* index+ bitmap.getHeight()*scale/2);

                SVG.GroupWebImageScale groupScale = new SVG.GroupWebImageScale();
                groupScale.setScale(scale);

                SVG.GroupWebImageRotate groupRotate = new SVG.GroupWebImageRotate();
                groupRotate.setRotate(0, this.delta * index, this.delta * index);

                // Parent and child links are set in both directions at every level of the chain.
                imgNode.parent = groupRotate;
                groupRotate.addChild(imgNode);

                groupScale.setRotateGroup(groupRotate);
                groupRotate.parent = groupScale;

                group.setScaleGroup(groupScale);
                groupScale.parent = group;

                // The image keeps a link to the outermost translate group, so the whole group
                // chain can be reached from the image node.
                imgNode.userObject = group;

                // Results are stored by index, so images that finish loading in any order keep
                // their own slot. A failed load still fills its slot with the placeholder built in
                // onLoadFailed.
                svgImageNodes.put(index, imgNode);
            } catch (Throwable th) {
                Log.e(SvgEditorActivity.class.getSimpleName(), "Failed insert images", th);
            }

        }

    }

    /**
     * Counts pending asynchronous parser events; when none are left, hides the progress
     * and loads the selected images.
     */
    class AsyncParserListener implements IAsyncParserListener {

        AtomicInteger count = new AtomicInteger(0);

        @Override
        public int getAsyncCounter() {
            return count.get();
        }

        @Override
        public void onInc() {
            count.getAndIncrement();
        }

        @Override
        public void addEvents(int events) {
            count.getAndAdd(events);
        }

        /**
         * Progress is hidden and images are loaded once the pending count drops to zero or below.
         * Both steps run on the UI thread and are skipped while svg is null.
         */
        @Override
        public void onDec() {
            count.getAndDecrement();
            if (count.get()<=0) {
                if (svg != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressStatus(false);
                            loadSelectedImages();
                        }
                    });
                }
            }
        }
    }

    /**
     * Redraws the base and editable layers when text scaling is finished
     */
    class TextScaleListener {

        /**
         * The base layer is built once and reused, while the editable layer is rebuilt on every
         * call. The base is drawn first, so it lies beneath the editable layer.
         */
        void onScaleFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (base == null) {
                        base = svg.getBaseDrawable();
                    }
                    PictureDrawable drawable = svg.getEditableDrawable();
                    Drawable[] layers = new Drawable[2];
                    layers[0] = base;
                    layers[1] = drawable;
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    svgView.setImageDrawable(layerDrawable);
                }
            });
        }
    }

}
