package com.melritia.libuic8.activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.melritia.libcentric8.model.C8NodeTypeComment;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.C8NodeTypeUser;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.SVGParser;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.FragmentComments;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.uploadservice.AbstractUploadServiceReceiver;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.google.android.material.navigation.NavigationView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor,
        ISelectedItem, ICommentChanged, IFeedback {

    public enum CREATE_FORM {
        CURVE,
        LINE,
        GROUP,
        UNGROUP
    }

    class TextScaleListener {
        // Redraws the base layer with the editable layer on top once text scaling is done
        void onScaleFinished() {
            // setImageDrawable must run on the UI thread. runOnUiThread executes at once when the
            // caller is already on it, and otherwise queues the work.
            SvgEditorActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The base layer is fetched only while base is null and is then reused. To
                    // show a changed base, base must be set back to null first.
                    if (SvgEditorActivity.this.base == null) {
                        SvgEditorActivity.this.base = SvgEditorActivity.this.svg.getBaseDrawable();
                    }
                    PictureDrawable editableDrawable = SvgEditorActivity.this.svg.getEditableDrawable();
                    // Layer order matters: the base is drawn first and the editable layer on top
                    // of it.
                    Drawable[] drawables = {SvgEditorActivity.this.base, editableDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(drawables);
                    SvgEditorActivity.this.svgView.setImageDrawable(layerDrawable);
                }
            });
        }
    }

    /**
     * Plain holder for one drawer entry, with public mutable fields set once by the constructor.
     */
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

    /**
     * 8192 bytes, i.e. 8 KiB.
     */
    public static final int BUFFER_SIZE = 8192;
    private static final int CODE_IMAGE_SELECT = 1000;
    public static final int IMAGE_TOOL_CROP_INDEX = 0;
    public static final int IMAGE_TOOL_UNCROP_INDEX = 1;
    public static final int RESULT_CODE_GALLERY = 101;
    public static final int RESULT_CODE_PHOTO = 100;
    private static final String SMALL_IMAGE = "Attribute=SmallImage";
    private static final String TAG = "SvgEditorActivity";
    /**
     * As an ARGB color int, 0 has alpha 0 and is fully transparent.
     */
    public static final int TRANSPARENT = 0;
    private static final String VIEWABLE = "Attribute=Viewable";
    private static final String TAG_REQUEST = SvgEditorActivity.class.getClass().getName();
    /**
     * Prefixing keys with the class name keeps them apart from other classes' keys. For example,
     * KEY_SVG is "com.melritia.libuic8.activity.SvgEditorActivity.svg".
     */
    private static final String KEY_IMAGE_DIR = SvgEditorActivity.class.getName() + ".key";
    private static final String KEY_SVG = SvgEditorActivity.class.getName() + ".svg";
    private static final String KEY_SVG_SAVED = SvgEditorActivity.class.getName() + ".svg.saved";
    private static final String KEY_COMMENTS = SvgEditorActivity.class.getName() + ".comments";
    private static int count = 100000;
    public static final int[] FONT_SIZES_TITLE;
    public static final int[] MODE_ACTIONS;
    public static final int[] MODE_ICONS;
    public static final StickerItem.TOOL[] MODE_TOOLS;
    public static final int[] MODE_IMAGE_ACTIONS;
    public static final int[] MODE_IMAGE_ICONS;
    public static final StickerItem.IMAGE_TOOL[] IMAGE_ACTION_TOOLS;
    public static final int[] MARKER_ACTIONS;
    public static final int[] MARKER_ICONS;
    public static final Map<Integer, Integer> HASH_MARKER_STYLE_INDEX;
    public static final int[] LINE_WIDTH_ACTIONS;
    public static final int[] LINE_WIDTH_ICONS;
    public static final Map<Integer, Integer> HASH_LINE_WIDTH_INDEX;
    public static final int[] DASH_ACTIONS;
    public static final Map<String, Integer> HASH_DASH_STYLE_INDEX;
    public static final int[] FONT_SIZE_ACTIONS;
    public static final Map<Integer, Integer> HASH_FONT_SIZE_INDEX;
    public static final int[] TEXT_ALIGN_ACTIONS;
    public static final int[] TEXT_ALIGN_ICONS;
    public static final Map<String, Integer> HASH_TEXT_ALIGN_INDEX;
    public static final int[] TEXT_APPEARANCE_ACTIONS;
    public static final int[] TEXT_APPEARANCE_ICONS;
    public static final Map<String, Integer> HASH_COLOR;
    public static final String KEY_MENU_MARKER_STYLE_INDEX;
    public static final String KEY_MENU_LINE_WIDTH_INDEX;
    public static final String KEY_MENU_DASH_INDEX;
    public static final String KEY_MENU_COLOR_LINE_INDEX;
    public static final String KEY_MENU_COLOR_FILL_INDEX;
    public static final String KEY_MENU_COLOR_TEXT_INDEX;
    public static final String KEY_MENU_FONT_SIZE_INDEX;
    public static final String KEY_MENU_TEXT_ALIGN_INDEX;
    public static final String KEY_MENU_TEXT_APPEARANCE_INDEX;
    private Drawable[] IMAGE_ACTION_ICONS_SELECTED;
    int IMAGE_HEIGHT;
    int IMAGE_WIDTH;
    private Drawable[] MODE_ICONS_SELECTED;
    float[] aspect;
    IconizedMenu aspectMenu;
    Drawable base;
    ActivityResultLauncher<Intent> c8ImageSelectActivityResultLauncher;
    ActivityResultLauncher<Intent> cameraPictureResultLauncher;
    String[] comments;
    CREATE_FORM createForm;
    SVG.Group curGroup;
    SVG.Group curGroupTranslate;
    int currSvgObjectNmb;
    int currVersion;
    ObjectDrawerItem[] drawerItem;
    private ActionBarDrawerToggle drawerToggle;
    Integer[] exitOrPage;
    MenuItem flipActionItem;
    FragmentComments frComments;
    ActivityResultLauncher<Intent> galleryPictureResultLauncher;
    MenuItem groupActionItem;
    IconizedMenu groupMenu;
    ViewModelHttpResponse httpChangeSVGResponseViewModel;
    ViewModelHttpResponse httpSearchSVGResponseViewModel;
    MenuItem imageMenuItem;
    File imagePath;
    int indexColorFill;
    int indexColorLine;
    int indexColorText;
    int indexFontSize;
    int indexMarkerStyle;
    int indexTextAlign;
    int indexTextAppearance;
    boolean isLatestSaved;
    boolean isNewText;
    boolean isTextOperation;
    CountDownLatch latchImages;
    MenuItem levelActionItem;
    List<C8NodeTypeComment> listComments;
    List<C8NodeTypeUser> listUsers;
    private DrawerLayout mDrawerLayout;
    SmoothProgressBar mGoogleNow;
    private NavigationView mNavigationView;
    SwipeRefreshLayout mRefresh;
    Menu menu_2;
    Menu menu1;
    Menu menuBottom;
    BitmapDrawable[] menuFontSizeBitmaps;
    MenuItem menuItemCropImage;
    MenuItem menuItemCurve;
    MenuItem menuItemDashhPopup;
    MenuItem menuItemDelete;
    MenuItem menuItemFillColor;
    MenuItem menuItemFlip;
    MenuItem menuItemFontSize;
    MenuItem menuItemLevel;
    MenuItem menuItemLine;
    MenuItem menuItemLineColor;
    MenuItem menuItemLineWidthPopup;
    MenuItem menuItemMarkerPopup;
    MenuItem menuItemRotate;
    MenuItem menuItemTextAlign;
    MenuItem menuItemTextAppearancePopup;
    MenuItem menuItemTextColor;
    IC8NodeImage nodeImage;
    C8NodeTypeDataSheetPage pageNode;
    IconizedMenu popupImageActions;
    IC8Node reviewNode;
    MenuItem rotateActionItem;
    TextScaleListener scaleListener;
    int screenHeight;
    int screenWidth;
    Drawable selectedAnchorDeleteIcon;
    Drawable selectedAnchorMoveIcon;
    ArrayList<IC8NodeImage> selectedGalleryImages;
    ArrayList<IC8NodeImage> selectedImageNodes;
    Drawable selectedMoveIcon;
    Drawable selectedRotateIcon;
    Drawable selectedScaleIcon;
    int selected_mode_index;
    AppCompatSpinner spinnerTop;
    AppCompatSpinner spinnerVersion;
    int styleStrokeWidthIndex;
    SVG svg;
    int svgCounter;
    int svgCurrent;
    SparseArray<SVG.Image> svgImageNodes;
    MenuItem svgMenuCancel;
    MenuItem svgMenuDone;
    MenuItem[] svgMenuItemAll;
    MenuItem[] svgMenuItemCancel;
    MenuItem[] svgMenuItemDoneCancel;
    MenuItem[] svgMenuItemGroup;
    MenuItem[] svgMenuItemImage;
    MenuItem[] svgMenuItemShape;
    MenuItem[] svgMenuItemText;
    MenuItem[] svgMenuItemsPath;
    MenuItem[] svgOpAll;
    MenuItem[] svgOpImage;
    MenuItem[] svgOpNonImage;
    String svgText;
    SVGImageView svgView;
    SVG.Path tempPath;
    SVG.Path tempPathSibling;
    private TextView textView;
    private Toolbar toolbar;
    private Toolbar toolbar1;
    private Toolbar toolbarBottom;
    int toolbarBottomHeight;
    String[] user;
    ArrayList<String> versions;
    int viewTopPx;
    int viewWidthPx;
    /**
     * Both selection indices start at -1, which lies outside every array index.
     */
    int selected_mode_image_action_index = -1;
    int selected_group_action_index = -1;
    Handler handleUI = null;
    private Handler handler = null;
    SVGParser parser = new SVGParser();
    boolean loading = false;
    int styleStrokeDashArrayIndex = 0;
    int INDEX_COLOR_LINE = 60;
    int INDEX_COLOR_FILL = 1;
    int INDEX_COLOR_TEXT = 60;
    /**
     * Boxed Boolean, so it can be null as well as true or false; null is its starting value.
     */
    Boolean permisionWriteExternalStorage = null;
    boolean isEditable = true;

    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefreshTriggered();
            // initHandle runs before handler.post because handler starts out null.
            initHandle();
            handler.post(stopRefreshing);
        }
    };

    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {}
    };

    boolean onEditTextStarted = false;
    int counter = 0;

    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            Log.i("UploadServiceReceiver", "The progress of the upload with ID " + uploadId + " is: " + progress);
        }

        @Override
        public void onError(String uploadId, Throwable exception) {
            Log.e("UploadServiceReceiver", "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage(), exception);
            App.getApplication().showError("Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage());
            // Every upload ID other than the snapshot and migration IDs takes this branch, the SVG
            // upload ID included.
            if (!uploadId.equals("snapshot.upload.id") && !uploadId.equals("svg.migration.id")) {
                // one of the image uploads failed
                SvgEditorActivity.this.expectedCount--;
                SvgEditorActivity.this.onUploadImageFinished();
            } else if (uploadId.equals("snapshot.upload.id")) {
                SvgEditorActivity.this.onSnapshotFailed();
            } else if (uploadId.equals("svg.migration.id")) {
                SvgEditorActivity.this.onMigrationFailed();
            }
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            Log.i("UploadServiceReceiver",
                    "Upload with ID " + uploadId + " has been completed with HTTP " + serverResponseCode + ". Response from server: " + serverResponseMessage);
            if (!uploadId.equals("snapshot.upload.id") && !uploadId.equals("svg.migration.id")) {
                // The progress indicator is turned off only for SVG and image uploads; snapshot
                // and migration completions skip this call.
                SvgEditorActivity.this.setProgressStatus(false);
                if (uploadId.equals("svg.upload.id")) {
                    // Only a negative response code counts as failure; any non-negative code,
                    // whatever its HTTP meaning, takes the success path.
                    if (serverResponseCode < 0) {
                        SvgEditorActivity.this.onChangeSVGFailed(null);
                    } else {
                        SvgEditorActivity.this.onChangeSVGOk(null);
                    }
                } else {
                    // image upload
                    if (serverResponseCode < 0) {
                        SvgEditorActivity.this.expectedCount--;
                        SvgEditorActivity.this.onUploadImageFinished();
                        Toast.makeText(App.getApplication(), serverResponseMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(serverResponseMessage);
                        SvgEditorActivity.this.parseUploadResponse(object);
                    } catch (Throwable e) {
                        Log.e("UploadServiceReceiver", "!!!!!!!!!Error onCompleted", e);
                        SvgEditorActivity.this.expectedCount--;
                        SvgEditorActivity.this.onUploadImageFinished();
                    }
                }
            } else if (uploadId.equals("snapshot.upload.id")) {
                // Snapshot and migration completions are forwarded with the raw code and message,
                // with no negative-code check made here.
                SvgEditorActivity.this.onSnapShotFinished(serverResponseCode, serverResponseMessage);
            } else if (uploadId.equals("svg.migration.id")) {
                SvgEditorActivity.this.onMigrationFinished(serverResponseCode, serverResponseMessage);
            }
        }
    };

    /**
     * Starts at -1, below any real count. Each failed, rejected or unparsable image upload
     * decrements it.
     */
    int expectedCount = -1;
    /**
     * Both points hold Float.MAX_VALUE until the first ACTION_DOWN writes the touch position into
     * them. Only touchDown is handed to onMove; touchDownStart is not passed there.
     */
    float[] touchDownStart = {Float.MAX_VALUE, Float.MAX_VALUE};
    float[] touchDown = {Float.MAX_VALUE, Float.MAX_VALUE};

    View.OnTouchListener svgTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // ignore touches while an operation is running
            if (SvgEditorActivity.this.loading) {
                SvgEditorActivity.this.showMessage(SvgEditorActivity.this.getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
                FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null,
                        SvgEditorActivity.this.getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
                // Consuming the event keeps the gesture away from the editor. The message and
                // analytics entry repeat for every event that arrives while loading, moves
                // included.
                return true;
            }
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            // Masking drops the pointer index bits. Secondary-pointer actions such as
            // ACTION_POINTER_DOWN then match no case and are ignored.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // onSelect runs before the touch-down arrays are updated, so during that call
                    // they still hold the previous gesture's points, or Float.MAX_VALUE before the
                    // first touch.
                    SvgEditorActivity.this.onSelect(x, y);
                    SvgEditorActivity.this.touchDownStart[0] = x;
                    SvgEditorActivity.this.touchDown[0] = x;
                    SvgEditorActivity.this.touchDownStart[1] = y;
                    SvgEditorActivity.this.touchDown[1] = y;
                    break;
                case MotionEvent.ACTION_UP:
                    SvgEditorActivity.this.onUp(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    SvgEditorActivity.this.onMove(x, y, SvgEditorActivity.this.touchDown);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    SvgEditorActivity.this.onCancel(x, y);
                    break;
            }
            // Returning true for every event, ACTION_DOWN included, keeps this view receiving the
            // rest of the gesture.
            return true;
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Log.d("SvgEditorActivity", "setupTextView. onGlobalLayout. TextView changed");
            SVG.SvgObject clicked = SvgEditorActivity.this.svg.getClicked();
            if (clicked != null) {
                SvgEditorActivity.this.printDebugTextView();
                // This rescale runs on every layout pass while an object is selected, not only
                // after text edits.
                clicked.scaleText(SvgEditorActivity.this.textView);
                if (SvgEditorActivity.this.scaleListener != null) {
                    SvgEditorActivity.this.scaleListener.onScaleFinished();
                }
                // Clearing the flag first means the local save and view update run once per text
                // operation. Later layout passes only rescale the text.
                if (SvgEditorActivity.this.isTextOperation) {
                    SvgEditorActivity.this.isTextOperation = false;
                    SvgEditorActivity.this.stopTreeObserver();
                    SvgEditorActivity.this.onSaveSvgLocal();
                    SvgEditorActivity.this.updateSvgView();
                }
            } else {
                Log.d("SvgEditorActivity", "setupTextView--------------- TextView changed but no selected object");
            }
        }
    };

    Object lock = new Object();
    boolean loadCamera = false;
    boolean loadImages = false;
    boolean loadGallery = false;
    private final String SNAPSHOT_UPLOAD_ID;
}
