package com.melritia.libuic8.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositorySVG;
import com.melritia.libuic8.register.RequestInfoWrapper;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.uploadservice.UploadRequest;
import com.melritia.libuic8.uploadservice.UploadService;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.DlgChooseItem;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {
    public static final int[] MODE_ACTIONS;

    public static final int[] MODE_IMAGE_ACTIONS;

    private static final String TAG_REQUEST = SvgEditorActivity.class.getClass().getName();

    //current editing operation
    int selected_mode_index;
    /**
     * Current image custom action status
     * -1 : No image selected
     * 0  : Crop and transform image
     * 1  : Dispose image from svg
     *
     * **/
    int selected_mode_image_action_index = -1;

    C8NodeTypeDataSheetPage pageNode;
    IC8NodeImage nodeImage;
    /** Review where doc is attached **/
    IC8Node reviewNode;

    /// <summary>
    /// The source aspect ratio (width,height)
    /// </summary>
    float  [] aspect;

    /// whether the latest svg version is saved
    boolean isLatestSaved;
    String[] comments;
    boolean loadImages = false;

    SVGImageView svgView;
    SVG svg;

    ViewModelHttpResponse httpSearchSVGResponseViewModel;

    /// <summary>
    /// History of the svg texts
    /// </summary>
    ArrayList<String> versions;
    SparseArray<SVG.Image> svgImageNodes;
    String svgText;

    BitmapDrawable[] menuFontSizeBitmaps;

    ActivityResultLauncher<Intent> c8ImageSelectActivityResultLauncher;

    /** Index of the current version in versions. **/
    int currVersion;
    /** Number of pages of the document. **/
    int svgCounter;
    ArrayList<IC8NodeImage> selectedImageNodes;

    CountDownLatch latchImages;

    int expectedCount = -1;
    ArrayList<IC8NodeImage> selectedGalleryImages;

    Boolean permisionWriteExternalStorage = null;

    File imagePath;

    /**
     * A positive count starts a new batch with an empty list. Zero or a negative count ends
     * collection and stores -1.
     */
    void resetSelectedGalleryImages(int expectedCount){
        if (expectedCount > 0) {
            selectedGalleryImages = new ArrayList<>(expectedCount);
            this.expectedCount = expectedCount;
        }else {
            selectedGalleryImages = null;
            this.expectedCount = -1;
        }
    }
    /**
     * This is a no-op when no batch is active. Otherwise each added image lowers the remaining
     * count by one.
     */
    void addSelectedNodeImage(IC8NodeImage nodeImage){
        if (selectedGalleryImages != null)
        {
            selectedGalleryImages.add(nodeImage);
            expectedCount -= 1;
        }
    }
    /**
     * Called after the upload of an selected image finished.
     */
    void onUploadImageFinished(){
        // The batch is done once expectedCount is zero or below. The collected list becomes
        // selectedImageNodes and collection is switched off before updateSvg, so late responses
        // are ignored by addSelectedNodeImage.
        if (expectedCount <= 0) {
            setProgressStatus(false);
            selectedImageNodes = selectedGalleryImages;
            resetSelectedGalleryImages(-1);
            updateSvg(true);
        }else{
            App.getApplication().showMsg(App.getApplication().getString(R.string.upload_images_left,expectedCount));
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast", null,
                    App.getApplication().getResources().getString(R.string.upload_images_left));
        }
    }

    /**
     * The placeholder and error drawables are the same, so a failed load shows the same icon as a
     * pending one.
     */
    void loadBitmapURLGlide(String url, int imageKey, int layer, float left, float top, float scale, boolean isFlip) {
        C8WebService.getInstance();
        final C8User c8user = App.getApplication().getC8user();
        String urlImage = C8WebService.buildFullImageUrlByURL(c8user,url);

        SvgSimpleTarget svgSimpleTarget =  new SvgSimpleTarget(urlImage, latchImages,
                imageKey, layer, left, top, scale, isFlip, svgImageNodes);

        // build glide request
        Glide.with(App.getApplication())
                .asBitmap()
                .load(urlImage)
                .error(R.drawable.matt_icons_file_x_unknown_800px)
                .placeholder(R.drawable.matt_icons_file_x_unknown_800px)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(svgSimpleTarget);
    }

    @Override
    protected void onPause() {
        Log.d("SvgEditorActivity","On Pause");
        super.onPause();
        //disable search otherwise when will come resume the return cancelled requests.
        NetworkRepository.disableSearch(TAG_REQUEST);
        // The upload receiver is registered only while the activity is resumed.
        uploadReceiver.unregister(this);
        ActivityUtils.stopCaching();
    }
    @Override
    protected void onStop() {
        Log.i("SvgEditorActivity","onStop");
        super.onStop();

        // The font-size bitmaps are released on every stop and rebuilt on demand.
        recycle();
    }

    @Override
    protected void onDestroy() {
        Log.d("SvgEditorActivity","onDestroy");
        super.onDestroy();
    }

    /**
     * Recycled bitmaps cannot be drawn again, so the array is dropped even if recycling stops
     * partway. That also forces initTextSizeBitmaps to recreate it.
     */
    void recycle(){
        Log.i("SvgEditorActivity","recycle");
        Log.i("SvgEditorActivity","recycle menuFontSizeBitmaps");
        if (menuFontSizeBitmaps != null) {
            try {
                for (BitmapDrawable it:menuFontSizeBitmaps) {
                    it.getBitmap().recycle();
                }
            }catch (Throwable t){
                Log.e("SvgEditorActivity","Don't finish complete menuFontSizeBitmaps recycle:"+t.getMessage(),t);
            }
            menuFontSizeBitmaps = null;
        }

    }

    void onOpenPage(final int page){
        // Pages are indexed from 0 and must be below svgCounter. Other values are only logged.
        if (svgCounter > page) {
            if (!isLatestSaved) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.alert_custom);
                alert.setMessage(R.string.svg_unsaved_changes_page)
                        .setCancelable(false)
                        .setTitle(R.string.svg_unsaved_changes_title)
                        .setPositiveButton(R.string.confirm_positive,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), "Dialog",
                                                SvgEditorActivity.this.getResources().getResourceEntryName(R.string.confirm_positive),
                                                SvgEditorActivity.this.getString(R.string.svg_unsaved_changes_title));
                                        //don't save svg canvas
                                        resetSavedSvg();
                                        //open page
                                        openPageNow(page);
                                    }
                                })
                        .setNeutralButton(R.string.svg_save_and_open,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), "Dialog",
                                                SvgEditorActivity.this.getResources().getResourceEntryName(R.string.svg_save_and_open),
                                                SvgEditorActivity.this.getString(R.string.svg_unsaved_changes_title));
                                        dialog.cancel();

                                        selectClickedObject(null, null, false);
                                        // -1 together with page asks the save to open that page
                                        // when it finishes, instead of opening it now.
                                        onSaveSvg(-1, page);//open page after save
                                    }
                                })
                        .setNegativeButton(R.string.confirm_negative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), "Dialog",
                                        SvgEditorActivity.this.getResources().getResourceEntryName(R.string.confirm_negative),
                                        SvgEditorActivity.this.getString(R.string.svg_unsaved_changes_title));
                                dialog.cancel();
                            }
                        });
                AlertDialog alertD = alert.create();
                alertD.show();
            } else {
                openPageNow(page);
            }
        }else{
            Log.e("SvgEditorActivity","Wrong page "+page+" All:"+svgCounter);
        }
    }

    /**
     * Switching page restarts this activity. The node and review go through the application's
     * fragment data and the page through an extra, then this instance finishes.
     */
    void openPageNow(int page){
        if (this.svg!= null) {
            // Clears the current item before leaving.
            this.svg.setCurrentItem(null);
        }
        final Intent intent;
        intent = new Intent(this, SvgEditorActivity.class);
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
        App.getApplication().addFragmentData("com.melritia.libuic8.selected.review", reviewNode);
        intent.putExtra("com.melritia.libuic8.selected.page", page);
        startActivity(intent);
        finish();
    }
    void onOpenVersion(int version){
        // This is not range-checked against versions.
        this.currVersion = version;
        loadCurrentSvg();
    }
    /** Get the last version of the selected datasheet page **/
    void queryCurrSvg(boolean isOpen, boolean isReload){
        setProgressStatus(true);
        NetworkRepositorySVG request = new NetworkRepositorySVG();
        request.setC8ResponseLiveData(httpSearchSVGResponseViewModel);
        // The order of the two flags in the user data is {isOpen, isReload}, and the response
        // handler reads them in that order.
        request.setUserData(new RequestInfoWrapper(new boolean[]{isOpen,isReload}));
        // The request is tagged with TAG_REQUEST so that onPause can disable it.
        request.searchNodeByUrl(TAG_REQUEST, new String[]{pageNode.getUrl()});
    }
    /**
     * Set editing svg.
     * @param svgText current latest svg.
     */
    void onSvgText(String svgText){
        setSvgText(svgText);

        // The list is created on first use. 50 is only its initial capacity, not a limit.
        if (this.versions == null)
            this.versions = new ArrayList<>(50);

        //do this first, not to override from current element
        isLatestSaved = getSavedSvg() == null;//document is saved.

        // Every received text is appended as a new version, and currVersion always points to the
        // newest one.
        this.versions.add(this.svgText);

        currVersion = this.versions.size() -1;
        setupStackSizeMenu(currVersion);
        onToolbarMeasured();

        updateSvg(false);
    }
    void onEmptyResponse() {
        svgText = null;

        // An empty response counts as saved, so no unsaved-changes prompt follows.
        isLatestSaved = true;
        comments = null;

        Snackbar warnSnackbar = Snackbar.make(svgView, R.string.svg_empty_response, Snackbar.LENGTH_SHORT);
        // Looks up the Material snackbar text view by its library id in order to colour it red.
        final TextView tv = warnSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setTextColor(Color.RED);
        warnSnackbar.show();
    }
    void onSelectImage(){
        loadImages = false;
        permisionWriteExternalStorage = null;
        generateTempFolder();
        // The picker is launched only when the temp folder exists.
        if (imagePath != null) {
            Runtime.getRuntime().gc();
            Intent intent;
            intent = new Intent(this, ImageSelectActivity.class);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The image node is handed over through the application, not the intent.
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            c8ImageSelectActivityResultLauncher.launch(intent);
        }
        else
            Log.e("SvgEditorActivity","Failed to create temp folder for selected images");
    }
    void onCamera(){
        final DlgChooseItem dlg = new DlgChooseItem();
        Bundle bundle = new Bundle();
        // The order gallery, photo, cancel defines the index the dialog reports back.
        ArrayList<String> menuItem = new ArrayList<>(3);
        menuItem.add(App.getApplication().getString(R.string.choose_item_gallery));
        menuItem.add(App.getApplication().getString(R.string.choose_item_photo));
        menuItem.add(App.getApplication().getString(R.string.choose_item_cancel));
        bundle.putStringArrayList("com.melritia.libuic8.util.arraylist", menuItem);
        bundle.putString("com.melritia.libuic8.util.title", App.getApplication().getString(R.string.choose_item_title_photo));
        dlg.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added to the back stack so Back dismisses the dialog.
        ft.addToBackStack(null);
        dlg.show(ft, "choose_photo");
    }
    public void upload(String url, boolean isResource) {
        setProgressStatus(true);
        // Create a new upload request
        final C8User user = App.getApplication().getC8user();
        final String serverFullUrlPath = C8WebService.getServerFullUrlPath(user);
        final UploadRequest request = new UploadRequest(App.getApplication(), "android_upload",
                serverFullUrlPath);

        if (url == null)
        {
            App.getApplication().showError(R.string.error_failed_scale_image);
            return;
        }

        request.addImageToUpload(url, "FL");

        // SSO users send their token as SecurityTokenURL, all others as SessionURL.
        request.addParameter(user.isSso() ? "SecurityTokenURL" : "SessionURL", user.getSessionToken());
        request.addParameter("URL",reviewNode.getUrl());
        request.addParameter("OutputJSON","2");
        request.addParameter("Module","SiteAdmin");
        request.addParameter("Operation","MultiFilePublish");
        request.addParameter("NewNodeTypes","Image");
        request.addParameter("FormFileFieldName","FL");

        // The new image is attached to Images or DataSheetImages depending on
        // isImagesInReviewStyle.
        request.addParameter("NewNodeAttrId", isImagesInReviewStyle() ? "Images" : "DataSheetImages");

        // Configure the notification
        request.setNotificationConfig(android.R.drawable.ic_menu_upload,
                "Upload Notification",
                "upload in progress",
                "upload completed successfully",
                "upload error",
                false /* AutoClear */);

        request.setNotificationClickIntent(null);
        // Set the maximum number of automatic upload retries on error
        request.setMaxRetries(0);
        // Start upload service and display the notification

        try {
            setProgressStatus(true);
            UploadService.startUpload(request);
        } catch (Throwable exc) {
            Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Every path ends in onUploadImageFinished through the finally block, including JSON
     * exceptions, which still propagate. A status other than "Successful" (any case, or "" when
     * Status is absent) adds no image but still lowers expectedCount by one, so the batch can
     * finish with fewer images than were chosen.
     */
    void parseUploadResponse(JSONObject response) throws JSONException{
        try {
            String status = response.optString("Status").toString();

            if (!status.equalsIgnoreCase("Successful"))
            {
                expectedCount -= 1;
                App.getApplication().showPopupError(this, R.string.detail_image_fail_upload);
                return;
            }

            JSONObject node = response.getJSONObject("NODES");
            JSONArray arrayNodes = node.getJSONArray("ResultNode");
            int len = arrayNodes.length();
            // Each ResultNode is one image and lowers expectedCount by one, so a response carrying
            // two nodes counts as two finished uploads.
            for(int i=0;i<len;++i) {
                JSONObject jsonObject = arrayNodes.getJSONObject(i);
                C8NodeImage imageNode = new C8NodeImage(jsonObject);
                if (selectedGalleryImages != null)
                    addSelectedNodeImage(imageNode);
            }
        }finally{
            onUploadImageFinished();
        }
    }



    Drawable getSelectedDrawable(int resId) {

        // prepare drawables and add them to the layer drawable
        final Drawable draw = ContextCompat.getDrawable(App.getApplication(), resId);
        // The border is first in the array, so it is drawn beneath the icon.
        final Drawable border = ContextCompat.getDrawable(App.getApplication(), R.drawable.checked_border);

        //!IMPORTANT the draw order is important because of the transparent background of the image
        return new LayerDrawable(new Drawable[]{border, draw});
    }


    public BitmapDrawable writeOnDrawable(int textpixels, int w, int h) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(getResources().getDisplayMetrics(), w, h, conf); // this creates a MUTABLE bitmap
        android.graphics.Paint paint = new android.graphics.Paint();

        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Scales the point size by 96/72, e.g. 12 gives a 16 px text size.
        paint.setTextSize((float) (textpixels * 96.0 / 72f));
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);

        // The baseline is h / 2 + textpixels / 2 in integer division, e.g. 36 + 6 = 42 for size 12
        // on a 72 px bitmap. The number is drawn in white on a transparent background.
        canvas.drawText("" + textpixels, 0, bmp.getHeight() / 2 + textpixels / 2, paint);

        return new BitmapDrawable(this.getResources(), bmp);
    }

    void initTextSizeBitmaps() {
        // The bitmaps are built only once per recycle cycle. recycle() sets the array to null so
        // they are rebuilt here.
        if (menuFontSizeBitmaps != null) return;

        // There is one 96x72 bitmap per FONT_SIZES entry, in the same order, so an index into
        // FONT_SIZES selects its icon.
        menuFontSizeBitmaps = new BitmapDrawable[SVGBuilder.FONT_SIZES.length];
        for (int i = 0; i < SVGBuilder.FONT_SIZES.length; i++) {
            menuFontSizeBitmaps[i] = writeOnDrawable(SVGBuilder.FONT_SIZES[i], 96, 72);
        }
    }

    IconizedMenu popupImageActions;

    void onOpenPopupRatio(MenuItem menu_ratio) {
        View anchor = getAnchorView(menu_ratio.getItemId());
        IconizedMenu popup = new IconizedMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_popup_aspect_ratio, popup.getMenu());
        // -1 means no mode is selected, and nothing is checked.
        if (selected_mode_index != -1) popup.getMenu().findItem(MODE_ACTIONS[selected_mode_index]).setChecked(true);
        // Popup clicks go through the same listener as the options menu.
        popup.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
        popup.show();
    }

    /** Index of the menu item whose aspect ratio is closest to the current one, or -1. **/
    int matchRatio(Menu menu) {
        int iSize = menu.size();
        // ratio is width * 100 / height, e.g. 4:3 gives 133.33. Each difference is cast to int, so
        // items less than 1 apart tie, and the strict < keeps the first. If aspect[1] is 0 with a
        // positive width, every difference casts to Integer.MAX_VALUE and -1 is returned.
        final float ratio = aspect[0] * 100 / aspect[1];
        int min_index = -1;
        int min_diff = Integer.MAX_VALUE;
        for (int i = 0; i < iSize; ++i) {
            Integer r = getAspectRation(menu.getItem(i).getTitle().toString());

            // Titles that getAspectRation cannot turn into a number are skipped.
            if (r == null) continue;
            int new_diff = (int) Math.abs(r - ratio);
            if (new_diff < min_diff) {
                min_index = i;
                min_diff = new_diff;
            }
        }
        return min_index;
    }

    void onOpenPopupMode(MenuItem menu_ratio) {
        View anchor = getAnchorView(menu_ratio.getItemId());
        IconizedMenu popup = new IconizedMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_popup_mode, popup.getMenu());
        if (selected_mode_index != -1) popup.getMenu().findItem(MODE_ACTIONS[selected_mode_index]).setChecked(true);
        popup.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
        popup.show();
    }
    void onOpenPopupImageActions(){
        View anchor = getAnchorView(R.id.svg_image_operations);
        // The popup is kept in a field, and the field is cleared once an action has been handled.
        popupImageActions = new IconizedMenu(this, anchor);
        popupImageActions.getMenuInflater().inflate(R.menu.menu_popup_image_actions, popupImageActions.getMenu());
        int message;
        if (selected_mode_image_action_index != -1) {
            popupImageActions.getMenu().findItem(MODE_IMAGE_ACTIONS[selected_mode_image_action_index]).setChecked(true);
            // Index 0 means a crop is in progress, so the first item offers to finish it.
            // Otherwise it offers to start one.
            if (selected_mode_image_action_index == 0)
                message = R.string.svg_image_crop_finish;
            else
                message = R.string.svg_image_crop;
        }
        else message = R.string.svg_image_crop;
        popupImageActions.getMenu().findItem(MODE_IMAGE_ACTIONS[0]).setTitle(message);
        final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
        clickSafeListener.setRunnable(new Runnable() {
            @Override
            public void run() {
                if (checkActionCompatibility(clickSafeListener.getMenuItem())) {
                    onOptionsItemSelected(clickSafeListener.getMenuItem());
                    popupImageActions = null;
                } else {
                    // An incompatible action leaves no image action selected.
                    selected_mode_image_action_index = -1;
                }
            }
        });
        popupImageActions.setOnMenuItemClickListener(clickSafeListener);
        popupImageActions.show();
    }
}
