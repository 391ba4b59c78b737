package com.melritia.libuic8.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * SVG editing screen. It keeps a linear undo/redo history of serialized snapshots and routes
 * toolbar choices to the current object's style.
 */
public class SvgEditorActivity extends AppCompatActivity  implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {
    public static final int[] FONT_SIZES_TITLE;

    public static final StickerItem.TOOL[] MODE_TOOLS;
    public static final int[] MODE_ACTIONS;

    public static final int[] MODE_IMAGE_ACTIONS;
    public static final int[] MODE_IMAGE_ICONS;

    public static final int[] MARKER_ACTIONS;
    public static final int[] MARKER_ICONS;
    public static final int[] LINE_WIDTH_ACTIONS;
    public static final int[] LINE_WIDTH_ICONS;
    public static final int[] DASH_ACTIONS;
    public static final int[] FONT_SIZE_ACTIONS;
    public static final int[] TEXT_ALIGN_ACTIONS;
    public static final int[] TEXT_ALIGN_ICONS;
    public static final int[] TEXT_APPEARANCE_ACTIONS;

    /**
     * Reset to -1 whenever a version is loaded.
     */
    int currSvgObjectNmb;

    ArrayList<String> versions;
    /**
     * Index into versions of the snapshot being shown.
     */
    int currVersion;
    String svgText;

    SVGImageView svgView;
    SVG svg;
    SVG.Group curGroup;
    CREATE_FORM createForm;
    int selected_mode_index;
    /**
     * -1 when no image action is active.
     */
    int selected_mode_image_action_index =-1;
    MenuItem imageMenuItem;
    IconizedMenu popupImageActions;
    float[] aspect;
    boolean isLatestSaved;

    public enum CREATE_FORM {
        CURVE,
        LINE,
        GROUP,
        UNGROUP,
    }

    void onModeImageActionSelected(int actionId, boolean checked) {
        MenuItem menuItem = popupImageActions.getMenu().findItem(actionId);
        int l = MODE_IMAGE_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == MODE_IMAGE_ACTIONS[index]) {
                Drawable drawable;
                if (checked) {
                    drawable = getSelectedDrawable(MODE_IMAGE_ICONS[index]);
                    menuItem.setChecked(true);
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_photo_library_white_24dp);
                    menuItem.setChecked(false);
                }
                imageMenuItem.setIcon(drawable);
                if (checked) {
                    selected_mode_image_action_index = index;

                    // Index 0 starts cropping and index 1 restores the crop. On uncheck, only
                    // index 0 needs onCropEnd; restore has no end step.
                    if (0 == index) {
                        // on crop
                        onCrop();
                    } else if (1 == index) {
                        // on restore crop
                        onRestoreCrop();
                    }
                } else {
                    if (0 == index) {
                        // on crop end
                        onCropEnd();
                    }

                    selected_mode_image_action_index = -1;
                }
            } else {
                // All other image actions are unchecked, so at most one is active at a time.
                popupImageActions.getMenu().findItem(MODE_IMAGE_ACTIONS[index]).setChecked(false);
            }
        }
    }

    void onFontSizeSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_font_size_popup);

        int l = FONT_SIZE_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == FONT_SIZE_ACTIONS[index]) {
                if (menuItem != null) {
                    if (checked) {
                        menuItem.setTitle(getString(FONT_SIZES_TITLE[index]));
                    } else {
                        // Unchecking falls back to entry 4, and the title here must stay in step
                        // with setFontSizeIndex(4) below.
                        menuItem.setTitle(getString(FONT_SIZES_TITLE[4]));
                    }
                }
                if (checked) {
                    setFontSizeIndex(index);
                } else {
                    setFontSizeIndex(4);
                }
            } else {
                // Every other entry is unchecked, so at most one font size stays checked.
                uncheckToolbarIcon(FONT_SIZE_ACTIONS[index],null);
            }
        }
        updateSvgView();

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. Either way, scaling happens after updateSvgView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scaleSelectedText();
            }
        });
    }

    void scaleSelectedText() {
        // Only rectangles and ellipses get their sibling text rescaled. Rectangles use their
        // intrinsic bounds with SVG.PADDING, and ellipses use their largest embedded rectangle
        // with no padding. Other objects are left untouched.
        SVG.SvgObject object =svg.getClicked();

        if (object != null) {
            RectF rect;
            float padding;
            if (object instanceof SVG.Rect) {
                rect = ((SVG.Rect) object).getIntristicRect();
                padding = SVG.PADDING;
            } else if (object instanceof SVG.Ellipse) {
                rect = ((SVG.Ellipse) object).getMaxEmbeddedRect();
                padding = 0.0f;
            } else {
                return;
            }

            SVG.scaleSiblingText(object, rect, padding);
        }
    }

    void onTextAlignSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_text_align_popup);

        int l = TEXT_ALIGN_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == TEXT_ALIGN_ACTIONS[index]) {
                if (menuItem != null) {
                    if (checked) {
                        menuItem.setIcon(TEXT_ALIGN_ICONS[index]);
                    } else {
                        menuItem.setIcon(TEXT_ALIGN_ICONS[1]);
                    }
                }
                if (checked) {
                    setTextAlignIndex(index);
                } else {
                    // Unchecking resets to entry 1, matching the fallback icon set above.
                    setTextAlignIndex(1);
                }
            } else {
                uncheckToolbarIcon(TEXT_ALIGN_ACTIONS[index], TEXT_ALIGN_ICONS[index]);
            }
        }
        updateSvgView();
    }

    void onTextAppearanceSelected(int actionId, boolean checked) {
        // Bold/italic-style toggles are independent, not exclusive: only the flag matching
        // actionId changes. This needs TEXT_APPEARANCE_ACTIONS and the returned flags array to
        // hold at least 3 entries.
        int l = 3;
        int[] selected_indexes = {0, 1, 2};

        boolean[] checkedIndexes = getAppearanceCheckedIndexes();

        for (int index = 0; index < l; ++index) {
            if (actionId == TEXT_APPEARANCE_ACTIONS[selected_indexes[index]]) {
                checkedIndexes[selected_indexes[index]] = checked;
                break;
            }
        }
        setTextAppearanceIndex(checkedIndexes[0], checkedIndexes[1], checkedIndexes[2]);
        updateSvgView();
    }

    void onMarkerSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_marker_popup);
        int l = MARKER_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == MARKER_ACTIONS[index]) {
                // When the popup item exists, its icon mirrors the choice, falling back to the
                // plain line icon on uncheck. Without it, the individual toolbar item carries the
                // icon and check state.
                if (menuItem != null) {
                    if (checked) {
                        menuItem.setIcon(MARKER_ICONS[index]);
                    } else {
                        menuItem.setIcon(R.drawable.menu_line_2px_48_48);
                    }
                } else {
                    MenuItem item = findToolbarMenuItem(MARKER_ACTIONS[index]);
                    if (item != null) {
                        item.setIcon(MARKER_ICONS[index]);
                        item.setChecked(checked);
                    }
                }
                if (checked) {
                    setMarkerStyleIndex(index);
                } else {
                    // Unchecking any marker resets the style to entry 0. Line width and dash below
                    // follow the same rule.
                    setMarkerStyleIndex(0);
                }
            } else {
                uncheckToolbarIcon(MARKER_ACTIONS[index], MARKER_ICONS[index]);
            }
        }
        updateSvgView();
    }

    void onLineWidthSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_line_width_popup);

        int l = LINE_WIDTH_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == LINE_WIDTH_ACTIONS[index]) {
                if (menuItem == null) {
                    MenuItem item = findToolbarMenuItem(LINE_WIDTH_ACTIONS[index]);
                    if (item != null) {
                        item.setIcon(LINE_WIDTH_ICONS[index]);
                        item.setChecked(checked);
                    }
                }
                if (checked) {
                    setLineWidthIndex(index);
                } else {
                    setLineWidthIndex(0);
                }
            } else {
                uncheckToolbarIcon(LINE_WIDTH_ACTIONS[index], LINE_WIDTH_ICONS[index]);
            }
        }
        updateSvgView();
    }

    void onDashSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_dash_popup);

        int l = DASH_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == DASH_ACTIONS[index]) {
                if (menuItem == null) {
                    MenuItem item = findToolbarMenuItem(DASH_ACTIONS[index]);
                    if (item != null) {
                        item.setChecked(checked);
                    }
                }
                if (checked) {
                    setDashIndex(index);
                } else {
                    setDashIndex(0);
                }
            } else {
                uncheckToolbarIcon(DASH_ACTIONS[index], null);
            }
        }
        updateSvgView();
    }

    /**
     * A null icon leaves the item's current icon in place.
     */
    void uncheckToolbarIcon(int actionId, Integer icon) {
        MenuItem item = findToolbarMenuItem(actionId);
        if (item != null) {
            item.setChecked(false);
            if (icon != null)
                item.setIcon(icon);
        }
    }

    boolean isScaleSelected() {
        // The -1 test short-circuits before indexing MODE_ACTIONS, so "no mode" never reads out of
        // bounds.
        return selected_mode_index != -1 && MODE_ACTIONS[selected_mode_index] == R.id.action_svg_scale;
    }

    boolean isRotateSelected() {
        return selected_mode_index != -1 && MODE_ACTIONS[selected_mode_index] == R.id.action_svg_rotate;
    }

    boolean isMoveSelected() {
        return selected_mode_index != -1 && MODE_ACTIONS[selected_mode_index] == R.id.action_svg_move;
    }

    boolean isAchorMoveSelected() {
        return selected_mode_index != -1 && MODE_ACTIONS[selected_mode_index] == R.id.action_svg_anchor_move;
    }

    boolean isAchorDeleteSelected() {
        return selected_mode_index != -1 && MODE_ACTIONS[selected_mode_index] == R.id.action_svg_anchor_delete;
    }

    boolean isGroupSelected() {
        return createForm == CREATE_FORM.GROUP;
    }

    StickerItem.TOOL getSelectedTool() {
        // -1 means no mode is selected, and callers get null instead of a tool.
        if (selected_mode_index == -1) {
            return null;
        } else {
            return MODE_TOOLS[selected_mode_index];
        }
    }

    //
    //  load/save
    //
    void onSaveSvg(Integer... exitOrPage) {
        if (svg == null) {
            return;// nothing to do
        }

        // The document is rebuilt from the live root first, because serializeSvg reads whatever
        // getSvgDoc holds. Skipping this would serialize stale content.
        SVGBuilder.parse(svg.getRoot(), null);

        try {
            String mySvg = SVGBuilder.serializeSvg(SVGBuilder.getSvgDoc(), false);

            // Empty output is logged and dropped, so nothing is posted. Any Throwable is only
            // logged, so the caller gets no failure signal.
            if (mySvg == null || mySvg.trim().isEmpty()) {
                Log.e("SvgEditorActivity", "Null or Empty SVG!!!!!!!!!");
                return;
            }
            postSvgText(mySvg, exitOrPage);

        } catch (Throwable e) {
            Log.e("SvgEditorActivity", "Failure", e);
        }
    }

    void onSaveSvgLocal() {
        if (svg == null) {
            return;// nothing to do
        }
        try {
            long startTime = System.currentTimeMillis();
            SVGBuilder.parse(svg.getRoot(), null);

            long parseFinished = System.currentTimeMillis();
            String mySvg = SVGBuilder.serializeSvg(SVGBuilder.getSvgDoc(), false);

            Log.i("SvgEditorActivity", "========Performance (ms). Parser:" + (parseFinished - startTime) + " Serialize:" +  (System.currentTimeMillis() - parseFinished));

            if (mySvg == null || mySvg.trim().isEmpty()) {
                Log.e("SvgEditorActivity", "Null or Empty SVG!!!!!!!!!");
                return;
            }
            Log.e("SvgEditorActivity", "onSaveSvgLocal Local SVG:" + mySvg);

            if (versions == null) {
                // The initial capacity of 50 is not a limit; the history keeps growing.
                versions = new ArrayList<String>(50);
            }
            // drop redo history beyond the current version
            while (versions.size() > currVersion + 1) {
                versions.remove(versions.size() - 1);
            }
            versions.add(mySvg);
            currVersion = versions.size() - 1;
            svgText = mySvg;
            // A new local snapshot exists that has not been posted yet.
            isLatestSaved = false;
            Log.d("SvgEditorActivity", "onSaveSvgLocal New SVG:" + svgText);
            setupStackSizeMenu(currVersion);
            updateSvg(true);


        } catch (Throwable e) {
            Log.e("SvgEditorActivity", "Failed to save local SVG", e);
        }
    }

    void onShare() {
        // Shares a JPEG rendering. Failures are only logged, and the user sees whatever messages
        // the helpers showed.
        File file = makeSvgImage();
        if( file == null ) {
            Log.e("SvgEditorActivity","Failed to create SVG image");
            return;
        }
        if( sharePicture(file) ) {
            Log.i("SvgEditorActivity","SVG image sharing started");
        } else {
            Log.i("SvgEditorActivity", "SVG image sharing failed");
        }
    }

    //
    // Local operations
    //
    protected File makeSvgImage() {
        try {
            final File picFile = ActivityUtils.generateTempFile();
            Log.d("SvgEditorActivity","Output file:" + picFile.getAbsolutePath());
            final Bitmap bitmap;

            try {
                // Fails if the view holds any other drawable type. createBitmap throws when the
                // intrinsic width or height is zero or less. Both cases land in the catch, which
                // shows a message and returns null.
                PictureDrawable pictureDrawable = (PictureDrawable) svgView.getDrawable();
                bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                // The canvas is filled white before drawing, so transparent parts of the picture
                // export on white. JPEG has no alpha channel, and the PNG variant comes out opaque
                // too.
                canvas.drawPaint(paint);
                canvas.drawPicture(pictureDrawable.getPicture());
            }catch(Throwable e) {
                Log.e("SvgEditorActivity","Failed share pic",e);
                showMessage(getString(R.string.svg_share_failed));
                FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar",null,getString(R.string.svg_share_failed));
                return null;
            }

            FileOutputStream fos = new FileOutputStream(picFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8 * 1024);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
            // The bitmap is recycled only after compress has written it, and it must not be used
            // afterwards.
            bitmap.recycle();

            return picFile;
        } catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected File makeSvgImagePNG() {
        try {
            final File picFile = ActivityUtils.generateTempFilePNG();
            Log.d("SvgEditorActivity","Output file:" + picFile.getAbsolutePath());
            final Bitmap bitmap;

            try {
                PictureDrawable pictureDrawable = (PictureDrawable) svgView.getDrawable();
                bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawPaint(paint);
                canvas.drawPicture(pictureDrawable.getPicture());
            }catch(Throwable e) {
                Log.e("SvgEditorActivity","Failed share pic",e);
                showMessage(getString(R.string.svg_share_failed));
                FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar",null,getString(R.string.svg_share_failed));
                return null;
            }

            FileOutputStream fos = new FileOutputStream(picFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8 * 1024);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
            bos.flush();
            bos.close();
            fos.close();
            bitmap.recycle();

            return picFile;
        } catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    //
    // Sharing
    //

    /**
     * Share image
     * @param file - File with image
     * @return true if sharing started
     */
    protected boolean sharePicture(File file) {
        boolean exists = false;
        // Null, missing or non-regular files show an error and return false without starting a
        // chooser.
        if (file != null && file.isFile()) {
            try {
                exists = file.exists();
            } catch(Throwable e) {
                exists = false;
            }
        }
        if (!exists) {
            App.getApplication().showError(R.string.error_file_not_exists);
            return false;
        }

        try {
            startActivity(Intent.createChooser(createShareIntent(file), App.getApplication().getString(R.string.share_chooser_question)));
            return true;
        }catch(Throwable e) {
            e.printStackTrace();
            App.getApplication().showError(R.string.error_failed_to_share);
            return false;
        }
    }

    private Intent createShareIntent(File file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Lets the receiving app read the content URI without a storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("image/*");
        final String pname = App.getApplication().getPackageName();
        // The authority must match the FileProvider declared for this package. getUriForFile
        // throws if the file lies outside the provider's configured paths, and sharePicture's
        // catch then reports a share failure.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.getApplication(), pname + ".fileprovider", file));
        return share;
    }

    //
    // Undo/Redo
    //
    void loadCurrentSvg() {
        // Requires versions to be non-null and currVersion to be within 0..size-1. Selection,
        // group and aspect are reset before onToolbarMeasured runs, so that call sees a clean
        // state.
        svgText = versions.get(currVersion);
        Log.d("SvgEditorActivity", "loadCurrentSvg SVG:" + svgText);
        currSvgObjectNmb =-1;
        Log.d("SvgEditorActivity", "currSvgObjectNmb in loadCurrentSvg:" + currSvgObjectNmb);
        curGroup =null;
        setupStackSizeMenu(currVersion);
        isLatestSaved = false;
        aspect = null;
        onToolbarMeasured();
    }

    void onUndo() {
        // Undo and redo clamp at the ends of the history but still reload the current version, so
        // pressing them at a boundary re-renders without moving.
        if (currVersion > 0) {
            currVersion--;
        }
        loadCurrentSvg();
    }

    void onRedo() {
        if (currVersion < versions.size() - 1) {
            currVersion++;
        }
        loadCurrentSvg();
    }

    //
    // Objects Management
    //
    void onDeleteSvg() {
        if (svg == null) {
            return;// nothing to do
        }

        SVG.SvgObject object = svg.getClicked();
        if (object == null) {
            showToast(R.string.svg_op_object_warn);
            return;
        }

        if (object != null) {
            object.remove();
            // The snapshot is taken after removal, so undo restores the deleted object. The
            // selection and toolbar are cleared afterwards.
            onSaveSvgLocal();

            svg.setCurrentItem(null);
            svg.setClicked(null);
            setupToolbar(null);
            updateSvgView();
        }
    }

    void onRect() {
        if (svg == null) {
            return;// nothing to do
        }

        // History gets a new snapshot only when creation succeeds; a null result leaves the
        // history unchanged.
        if (SVGBuilder.createNewRect(svg, 0, 0, 100, 100, false) != null) {
            onSaveSvgLocal();
            updateSvgView();
        }
    }

    void onOval() {
        if (svg == null) {
            return;// nothing to do
        }

        if (SVGBuilder.createNewEllipse(svg, 100, 100, 100, 100) != null) {
            onSaveSvgLocal();
            updateSvgView();
        }
    }

    //
    // Utils
    //
    void setViewBtnChecked(boolean checked, MenuItem menuItem, int iconID) {
        // A null item is ignored, so this works before the toolbar menu exists.
        if (menuItem == null) {
            return;
        }
        Drawable drawable;
        if (checked) {
            drawable = getSelectedDrawable(iconID);
        } else {
            drawable = getResources().getDrawable(iconID);
        }
        menuItem.setIcon(drawable);
    }
}
