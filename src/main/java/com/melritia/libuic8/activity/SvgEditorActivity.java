/*
 * Edits one page of a review's datasheet as an SVG drawing on the screen. The page comes from the
 * server, or from a copy kept in preferences while changes are unsaved. updateSvg parses svgText
 * into the svg tree that svgView draws. Touch events and menu items change that tree.
 * onSaveSvgLocal serializes it back into svgText and appends it to versions, which is the undo and
 * redo history indexed by currVersion. Saving posts the text through the upload service or an HTTP
 * view model, and then uploads a PNG snapshot of the view. The loading flag set by
 * setProgressStatus gates the touch, drawer and menu handlers while any of these steps runs.
 */
package com.melritia.libuic8.activity;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luminous.pick.CustomGalleryActivity;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.C8NodeTypeComment;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.C8NodeTypeUser;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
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
import com.melritia.libuic8.androidsvg.SVGParser;
import com.melritia.libuic8.androidsvg.SVGTextInput;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.androidsvg.builder.XmlUtils;
import com.melritia.libuic8.fragment.FragmentComments;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositorySVG;
import com.melritia.libuic8.register.RequestInfoWrapper;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSVGChange;
import com.melritia.libuic8.register.ViewModelSVGSearch;
import com.melritia.libuic8.uploadservice.AbstractUploadServiceReceiver;
import com.melritia.libuic8.uploadservice.UploadRequest;
import com.melritia.libuic8.uploadservice.UploadService;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.DlgChooseItem;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.LifeCycleManager;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for viewing and editing an SVG page.
 * <p>
 * Activity responsible for SVG editing.
 * <p>
 * Activity that edits an SVG drawing: shapes, text, colours, inserted images, undo and redo,
 * saving and sharing. It is also its own text-input, editor, selection, comment and feedback
 * callback.
 * <p>
 * The main editing activity with controls around
 *  - ITextInput - input text received
 *  - ISelectedItem - current item selected, user uses it for action arounds the menu
 *  - ISvgEditor - access to methods to change items
 *  - IFeedback - action result
 * <p>
 * Holds the lookup tables for the editor menus. Arrays in the same group are parallel, so entry i
 * of one belongs with entry i of the others, and adding or reordering an entry in one means doing
 * the same in the rest.
 * <p>
 * Activity hosting the SVG editor. Its options-menu handler is the single dispatch point for every
 * toolbar and popup item, so popup items land here as well as top-level ones.
 * <p>
 * SVG editor activity: popup menus, toolbar action checks, group and
 * aspect ratio handling.
 * <p>
 * SVG editing screen. It keeps a linear undo/redo history of serialized snapshots and routes
 * toolbar choices to the current object's style.
 * <p>
 * Editor screen for an SVG page: manages toolbar menus, colour and text pickers, comments, and the
 * image sources (camera, gallery, image picker) that are gated behind the media write permission.
 */
public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor,
        ISelectedItem, ICommentChanged, IFeedback {

    /**
     * Current creation or operation form. While it is GROUP, the menu handler refuses every item
     * except back, the group-operations popup and the group action itself.
     * <p>
     * Known CREATE_FORM values
     * <p>
     * Form created by touching the SVG view: curve, line, group or ungroup
     */
    public enum CREATE_FORM {
        /**
         * CURVE and LINE make onSelectCreateForm start a new path pair at the touch point, and
         * onUp sets createForm back to null when that stroke ends. GROUP and UNGROUP make touches
         * pick objects to add to a group or to dissolve one.
         */
        CURVE,
        LINE,
        GROUP,
        UNGROUP
    }

    /**
     * Listener to update scaled text
     * <p>
     * Redraws the base and editable layers when text scaling is finished
     */
    class TextScaleListener {
        // Redraws the base layer with the editable layer on top once text scaling is done
        /**
         * Scaling finished
         * <p>
         * The base layer is built once and reused, while the editable layer is rebuilt on every
         * call. The base is drawn first, so it lies beneath the editable layer.
         */
        void onScaleFinished() {
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise, so this method can be called from any thread.
            SvgEditorActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The base layer is fetched only while base is null and is then reused. To
                    // show a changed base, base must be set back to null first.
                    // The base drawable is built once per input session and reused on every scale.
                    // onInputFinished resets it to null, so the next session builds it again.
                    if (SvgEditorActivity.this.base == null) {
                        SvgEditorActivity.this.base = SvgEditorActivity.this.svg.getBaseDrawable();
                    }
                    PictureDrawable editableDrawable = SvgEditorActivity.this.svg.getEditableDrawable();
                    Drawable[] drawables = {SvgEditorActivity.this.base, editableDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(drawables);
                    SvgEditorActivity.this.svgView.setImageDrawable(layerDrawable);
                }
            });
        }
    }

    /**
     * A plain holder of an icon resource, a title and an action id.
     * DrawerItemCustomAdapter.getView reads it to draw one drawer row.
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
     * Buffer size for the BufferedOutputStream in makeSvgImage and makeSvgImagePNG.
     */
    public static final int BUFFER_SIZE = 8192;
    /**
     * Request code that onActivityResult checks for an image-selection result carrying the
     * returned nodes.
     */
    private static final int CODE_IMAGE_SELECT = 1000;
    /**
     * Equal to the positions of crop and uncrop in MODE_IMAGE_ACTIONS, which is the range that
     * selected_mode_image_action_index takes when it is not -1.
     */
    public static final int IMAGE_TOOL_CROP_INDEX = 0;
    public static final int IMAGE_TOOL_UNCROP_INDEX = 1;
    /**
     * Request codes for the gallery and camera results that onActivityResult handles.
     */
    public static final int RESULT_CODE_GALLERY = 101;
    public static final int RESULT_CODE_PHOTO = 100;
    /**
     * Hold the same text that getSvgTextSmall and getSvgTextViewable swap in the SVG string.
     */
    private static final String SMALL_IMAGE = "Attribute=SmallImage";
    private static final String TAG = "SvgEditorActivity";
    public static final int TRANSPARENT = 0;
    private static final String VIEWABLE = "Attribute=Viewable";
    /**
     * Tag sent with every search and change request made here. onPause passes it to
     * NetworkRepository.disableSearch so that these requests are turned off together.
     */
    private static final String TAG_REQUEST = SvgEditorActivity.class.getName();
    /**
     * Prefixing keys with the class name keeps them apart from other classes' keys. For example,
     * KEY_SVG is "com.melritia.libuic8.activity.SvgEditorActivity.svg".
     */
    private static final String KEY_IMAGE_DIR = SvgEditorActivity.class.getName() + ".key";
    /**
     * Bundle keys read back in onCreate: the current SVG text, the saved flag and the comment
     * array.
     */
    private static final String KEY_SVG = SvgEditorActivity.class.getName() + ".svg";
    private static final String KEY_SVG_SAVED = SvgEditorActivity.class.getName() + ".svg.saved";
    private static final String KEY_COMMENTS = SvgEditorActivity.class.getName() + ".comments";
    private static int count = 100000;

    // font size
    public static final int[] FONT_SIZES_TITLE = new int[]{
            R.string.svg_text_font_8,
            R.string.svg_text_font_9,
            R.string.svg_text_font_10,
            R.string.svg_text_font_11,
            R.string.svg_text_font_12,
            R.string.svg_text_font_14,
            R.string.svg_text_font_16,
            R.string.svg_text_font_18,
            R.string.svg_text_font_20,
            R.string.svg_text_font_24,
            R.string.svg_text_font_28,
            R.string.svg_text_font_32,
            R.string.svg_text_font_36,
            R.string.svg_text_font_40,
            R.string.svg_text_font_44,
            R.string.svg_text_font_48
    };

    /**
     * MODE_ACTIONS, MODE_ICONS, MODE_TOOLS and MODE_ICONS_SELECTED (built in setSelectedModeItems)
     * are parallel. selected_mode_index picks one entry across all four, for example 1 means
     * scale.
     */
    public static final int[] MODE_ACTIONS = new int[]{
            R.id.action_svg_rotate,
            R.id.action_svg_scale,
            R.id.action_svg_move,
            R.id.action_svg_anchor_delete,
            R.id.action_svg_anchor_move
    };
    /**
     * Unselected icons. uncheckToolbarIcon and onModeSelected put one back when its mode is
     * switched off.
     */
    public static final int[] MODE_ICONS = new int[]{
            R.drawable.ic_rotate_left_white_24dp,
            R.drawable.ic_aspect_ratio_white_24dp,
            R.drawable.ic_open_with_white_24dp,
            R.drawable.delete_anchor,
            R.drawable.add_anchor
    };

    /**
     * Actions to define function of draw
     */
    public static final StickerItem.TOOL[] MODE_TOOLS = new StickerItem.TOOL[]{
            StickerItem.TOOL.TOOL_ROTATE,
            StickerItem.TOOL.TOOL_SCALE,
            StickerItem.TOOL.TOOL_MOVE,
            StickerItem.TOOL.TOOL_ANCHOR_DELETE,
            StickerItem.TOOL.TOOL_ANCHOR_MOVE
    };

    /**
     * Crop at index 0 and uncrop at index 1. onOpenPopupImageActions checks the item at
     * selected_mode_image_action_index.
     */
    public static final int[] MODE_IMAGE_ACTIONS = new int[]{
            R.id.action_svg_image_crop,
            R.id.action_svg_image_uncrop
    };
    /**
     * Base icons for the image actions. getSelectedDrawable adds a border under the checked one.
     */
    public static final int[] MODE_IMAGE_ICONS = new int[]{
            R.drawable.ic_crop_white_24dp,
            R.drawable.ic_undo_white_24dp
    };
    /**
     * Holds only the crop tool, at the position of IMAGE_TOOL_CROP_INDEX, which
     * getCurrentImageTool reads.
     */
    public static final StickerItem.IMAGE_TOOL[] IMAGE_ACTION_TOOLS = new StickerItem.IMAGE_TOOL[]{
            StickerItem.IMAGE_TOOL.IMAGE_TOOL_CROP
    };

    // MARKER
    public static final int[] MARKER_ACTIONS = new int[]{
            R.id.action_svg_marker_no,
            R.id.action_svg_marker_0_end,
            R.id.action_svg_marker_0_start,
            R.id.action_svg_marker_0_both,
            R.id.action_svg_marker_1_end,
            R.id.action_svg_marker_1_start,
            R.id.action_svg_marker_1_both,
            R.id.action_svg_marker_2_end,
            R.id.action_svg_marker_2_start,
            R.id.action_svg_marker_2_both
    };
    /**
     * Parallel to MARKER_ACTIONS. Index 0 is the plain line shown when no marker is set.
     * <p>
     * Icons indexed by the marker style index, read without a bounds check in setupMenu.
     */
    public static final int[] MARKER_ICONS = new int[]{
            R.drawable.menu_line_2px_48_48,
            R.drawable.menu_marker_0_end_48_48,
            R.drawable.menu_marker_0_start_48_48,
            R.drawable.menu_marker_0_both_48_48,
            R.drawable.menu_marker_1_end_48_48,
            R.drawable.menu_marker_1_start_48_48,
            R.drawable.menu_marker_1_both_48_48,
            R.drawable.menu_marker_2_end_48_48,
            R.drawable.menu_marker_2_start_48_48,
            R.drawable.menu_marker_2_both_48_48
    };
    /**
     * Maps the arrow code built by getMarkerIndex to a position in MARKER_ACTIONS and
     * MARKER_ICONS. A one-digit key is a single arrow digit from getIndex. A two-digit key is
     * end*10+start when both arrows are set.
     */
    public static final Map<Integer, Integer> HASH_MARKER_STYLE_INDEX = new LinkedHashMap<>(MARKER_ACTIONS.length);
    static {
        HASH_MARKER_STYLE_INDEX.put(0 , 2);
        HASH_MARKER_STYLE_INDEX.put(1 , 1);
        // Example: an end arrow with digit 1 and a start arrow with digit 0 give 1*10+0 = 10,
        // which selects index 3. End 3 with start 2 gives 32, which selects index 6.
        HASH_MARKER_STYLE_INDEX.put(10 , 3);
        HASH_MARKER_STYLE_INDEX.put(2 , 5);
        HASH_MARKER_STYLE_INDEX.put(3 , 4);
        HASH_MARKER_STYLE_INDEX.put(32 , 6);
        HASH_MARKER_STYLE_INDEX.put(4 , 8);
        HASH_MARKER_STYLE_INDEX.put(5 , 7);
        HASH_MARKER_STYLE_INDEX.put(54 , 9);
    }

    // LINE_WIDTH
    public static final int[] LINE_WIDTH_ACTIONS = new int[]{
            R.id.action_svg_line_width_1,
            R.id.action_svg_line_width_2,
            R.id.action_svg_line_width_3,
            R.id.action_svg_line_width_4,
            R.id.action_svg_line_width_5
    };
    public static final int[] LINE_WIDTH_ICONS = new int[]{
            R.drawable.menu_line_1px_48_48,
            R.drawable.menu_line_2px_48_48,
            R.drawable.menu_line_3px_48_48,
            R.drawable.menu_line_4px_48_48,
            R.drawable.menu_line_5px_48_48
    };
    /**
     * Maps a stroke width of 1 to 5 to its position in LINE_WIDTH_ACTIONS and LINE_WIDTH_ICONS.
     * getLineWidthIndex(int) returns null for any other width, such as 6.
     */
    public static final Map<Integer, Integer> HASH_LINE_WIDTH_INDEX = new LinkedHashMap<>(LINE_WIDTH_ACTIONS.length);
    static {
        HASH_LINE_WIDTH_INDEX.put(1 , 0);
        HASH_LINE_WIDTH_INDEX.put(2 , 1);
        HASH_LINE_WIDTH_INDEX.put(3 , 2);
        HASH_LINE_WIDTH_INDEX.put(4 , 3);
        HASH_LINE_WIDTH_INDEX.put(5 , 4);
    }

    // DASH STYLE
    public static final int[] DASH_ACTIONS = new int[]{
            R.id.action_svg_dash_no_dash,
            R.id.action_svg_dash_3,
            R.id.action_svg_dash_3_6,
            R.id.action_svg_dash_6,
            R.id.action_svg_dash_12_6,
            R.id.action_svg_dash_18_6_6_6,
            R.id.action_svg_dash_18_9
    };
    /**
     * Keyed by the exact stroke-dasharray text. A value written differently, such as "3, 6" with a
     * space, finds no key, and getDashIndex returns null. Insertion order follows DASH_ACTIONS.
     */
    public static final Map<String, Integer> HASH_DASH_STYLE_INDEX = new LinkedHashMap<>(DASH_ACTIONS.length);
    static {
        HASH_DASH_STYLE_INDEX.put("0" , 0);
        HASH_DASH_STYLE_INDEX.put("3" , 1);
        HASH_DASH_STYLE_INDEX.put("3,6" , 2);
        HASH_DASH_STYLE_INDEX.put("6" , 3);
        HASH_DASH_STYLE_INDEX.put("12,6" , 4);
        HASH_DASH_STYLE_INDEX.put("18,6,6,6" , 5);
        HASH_DASH_STYLE_INDEX.put("18,9" , 6);
    }

    // FONT SIZE
    public static final int[] FONT_SIZE_ACTIONS = new int[]{
            R.id.action_svg_text_font_8,
            R.id.action_svg_text_font_9,
            R.id.action_svg_text_font_10,
            R.id.action_svg_text_font_11,
            R.id.action_svg_text_font_12,
            R.id.action_svg_text_font_14,
            R.id.action_svg_text_font_16,
            R.id.action_svg_text_font_18,
            R.id.action_svg_text_font_20,
            R.id.action_svg_text_font_24,
            R.id.action_svg_text_font_28,
            R.id.action_svg_text_font_32,
            R.id.action_svg_text_font_36,
            R.id.action_svg_text_font_40,
            R.id.action_svg_text_font_44,
            R.id.action_svg_text_font_48

    };
    /**
     * Maps a point size to its position in FONT_SIZE_ACTIONS and FONT_SIZES_TITLE. For example 24
     * gives 9, and sizes missing from the table, such as 13, give null.
     */
    public static final Map<Integer, Integer> HASH_FONT_SIZE_INDEX = new LinkedHashMap<>(FONT_SIZE_ACTIONS.length);
    static {
        HASH_FONT_SIZE_INDEX.put(8 , 0);
        HASH_FONT_SIZE_INDEX.put(9 , 1);
        HASH_FONT_SIZE_INDEX.put(10 , 2);
        HASH_FONT_SIZE_INDEX.put(11 , 3);
        HASH_FONT_SIZE_INDEX.put(12 , 4);
        HASH_FONT_SIZE_INDEX.put(14 , 5);
        HASH_FONT_SIZE_INDEX.put(16 , 6);
        HASH_FONT_SIZE_INDEX.put(18 , 7);
        HASH_FONT_SIZE_INDEX.put(20 , 8);
        HASH_FONT_SIZE_INDEX.put(24 , 9);
        HASH_FONT_SIZE_INDEX.put(28 , 10);
        HASH_FONT_SIZE_INDEX.put(32 , 11);
        HASH_FONT_SIZE_INDEX.put(36 , 12);
        HASH_FONT_SIZE_INDEX.put(40 , 13);
        HASH_FONT_SIZE_INDEX.put(44 , 14);
        HASH_FONT_SIZE_INDEX.put(48 , 15);
    }

    // TEXT ALIGN
    public static final int[] TEXT_ALIGN_ACTIONS = new int[]{
            R.id.action_svg_text_align_left,
            R.id.action_svg_text_align_center,
            R.id.action_svg_text_align_right
    };
    /**
     * Parallel to TEXT_ALIGN_ACTIONS. Index 1 is the default that onTextAlignSelected and
     * getTextAlignIndex fall back to.
     */
    public static final int[] TEXT_ALIGN_ICONS = new int[]{
            R.drawable.ic_format_align_left_white_24dp,
            R.drawable.ic_format_align_center_white_24dp,
            R.drawable.ic_format_align_right_white_24dp
    };
    /**
     * Maps the SVG text-anchor values start, middle and end to the positions 0, 1 and 2 of the
     * align tables.
     */
    public static final Map<String, Integer> HASH_TEXT_ALIGN_INDEX = new LinkedHashMap<>(TEXT_ALIGN_ACTIONS.length);
    static {
        HASH_TEXT_ALIGN_INDEX.put("start", 0);
        HASH_TEXT_ALIGN_INDEX.put("middle", 1);
        HASH_TEXT_ALIGN_INDEX.put("end", 2);
    }

    // APPEARANCE
    public static final int[] TEXT_APPEARANCE_ACTIONS = new int[]{
            R.id.action_svg_text_style_bold,
            R.id.action_svg_text_style_italic,
            R.id.action_svg_text_style_underline
    };
    /**
     * Parallel to TEXT_APPEARANCE_ACTIONS: bold, italic and underline, in the bit order used by
     * getTextAppearanceIndex.
     */
    public static final int[] TEXT_APPEARANCE_ICONS = new int[]{
            R.drawable.ic_format_bold_white_24dp,
            R.drawable.ic_format_italic_white_24dp,
            R.drawable.ic_format_underlined_white_24dp
    };

    // COLOR
    /**
     * Map of color indexes, keyed by '#' followed by the hex color value
     */
    public static final Map<String, Integer> HASH_COLOR = new LinkedHashMap<>(100);

    /**
     * 标记样式 key
     * <p>
     * Keys to preferences to store menu values for action and pickers
     */
    public static final String KEY_MENU_MARKER_STYLE_INDEX = SvgEditorActivity.class.getName() + "style_menu_marker";
    /**
     * 线条宽度 key
     */
    public static final String KEY_MENU_LINE_WIDTH_INDEX = SvgEditorActivity.class.getName() + "line_width";

    /**
     * 虚线 key
     */
    public static final String KEY_MENU_DASH_INDEX = SvgEditorActivity.class.getName() + "dash";

    /**
     * 线条颜色 key
     * <p>
     * Preference keys holding the last chosen palette or appearance index for new objects.
     */
    public static final String KEY_MENU_COLOR_LINE_INDEX = SvgEditorActivity.class.getName() + "color_line";

    /**
     * 填充颜色 key
     */
    public static final String KEY_MENU_COLOR_FILL_INDEX = SvgEditorActivity.class.getName() + "color_fill";

    /**
     * 文本颜色 key
     */
    public static final String KEY_MENU_COLOR_TEXT_INDEX = SvgEditorActivity.class.getName() + "color_text";

    /**
     * 字体大小 key
     */
    public static final String KEY_MENU_FONT_SIZE_INDEX = SvgEditorActivity.class.getName() + "font_size";

    /**
     * 文本对齐 key
     */
    public static final String KEY_MENU_TEXT_ALIGN_INDEX = SvgEditorActivity.class.getName() + "text_align";

    /**
     * 文本外表 key
     */
    public static final String KEY_MENU_TEXT_APPEARANCE_INDEX = SvgEditorActivity.class.getName() + "text_appearance";

    // ----------------------------------- Members
    private Drawable[] IMAGE_ACTION_ICONS_SELECTED;
    int IMAGE_HEIGHT;
    int IMAGE_WIDTH;
    /**
     * Built by setSelectedModeItems in MODE_ICONS order: rotate, scale, move, anchor delete,
     * anchor move.
     */
    private Drawable[] MODE_ICONS_SELECTED;

    /// <summary>
    /// The source aspect ratio (width,height)
    /// </summary>
    float[] aspect;
    /**
     * Aspect-ratio popup. onToolbarMeasured and setMenuAspectRatio read its item titles, so they
     * run only while it is non-null, that is after initMenus or the aspect menu action has built
     * it.
     */
    IconizedMenu aspectMenu;


    /**
     * Base drawable with scaled text so far
     */
    Drawable base;
    /**
     * Result launchers registered in registerLifeCycleCallbacks, for the image picker, the camera
     * and the gallery.
     */
    ActivityResultLauncher<Intent> c8ImageSelectActivityResultLauncher;
    ActivityResultLauncher<Intent> cameraPictureResultLauncher;
    /**
     * Comment markup strings from the last search response. They are handed to FragmentComments
     * and kept across restarts under KEY_COMMENTS.
     */
    String[] comments;

    // Defines the selected mode (if user wants to draw a line, curve)
    CREATE_FORM createForm;
    /**
     * Keeps the group being built, otherwise keeps null
     */
    SVG.Group curGroup;

    /**
     * Inner group the grouped objects are moved into
     */
    SVG.Group curGroupTranslate;

    /**
     * Index of the current SVG object; set to -1 after a level change.
     * <p>
     * Reset to -1 whenever a version is loaded.
     * <p>
     * Keeps the number of the current selected object
     * <p>
     * Object number passed to the parser
     */
    int currSvgObjectNmb;

    /**
     * Index of the current version in versions.
     * <p>
     * Index into versions of the snapshot being shown.
     * <p>
     * Current version of svg drawings
     */
    int currVersion;
    ObjectDrawerItem[] drawerItem;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds the varargs given to onSaveSvg. When the save completes, onSetSvgFinsished calls
     * goBack if there is one value and opens page exitOrPage[1] if there are two. A null or empty
     * array causes no navigation.
     */
    Integer[] exitOrPage;
    MenuItem flipActionItem;
    /**
     * Comments dialog now shown, if any. commentStopped sets it to null again.
     */
    FragmentComments frComments;
    ActivityResultLauncher<Intent> galleryPictureResultLauncher;
    /**
     * Toolbar item whose icon shows which group action is active. onGroupActionSelected and
     * onGroupDelete swap the icon.
     */
    MenuItem groupActionItem;

    //menu_popup_group_actions
    IconizedMenu groupMenu;
    /**
     * Search results reach onSearchSVGOk, and change results reach onChangeSVGOk or
     * onChangeSVGFailed, through these view models' LiveData.
     */
    ViewModelHttpResponse httpChangeSVGResponseViewModel;
    ViewModelHttpResponse httpSearchSVGResponseViewModel;
    /**
     * Image-operations toolbar item. removeCropping, restoreImageactionBtn and
     * onModeImageActionSelected reset its icon without a null check, so initMenus must have run
     * first.
     */
    MenuItem imageMenuItem;
    // File with the last image being edited
    File imagePath; //for camera
    /**
     * Selected Fill color for drawings
     */
    int indexColorFill;
    /**
     * Selected Line color for drawings
     * <p>
     * Palette index, not an RGB value; 0 means no line color.
     */
    int indexColorLine; //index of centric color (line, non group)
    /**
     * Selected Text color for drawings
     */
    int indexColorText;
    /**
     * Selected index scale for text
     */
    int indexFontSize;
    /**
     * Selected marker index for lines(mode)
     */
    int indexMarkerStyle = 0;
    /**
     * Selected index of text align
     */
    int indexTextAlign;
    /**
     * Selected index text appearance
     */
    int indexTextAppearance;

    // Is the latest SVG saved
    /// whether the latest svg version is saved
    boolean isLatestSaved;
    boolean isNewText;
    /**
     * Set by the font, align and appearance menu items. layoutListener clears it on the next
     * relayout of textView, then removes itself and saves a version.
     */
    boolean isTextOperation;
    /**
     * Counted down once for each image target in SvgSimpleTarget, whether the load succeeds or
     * fails. drawInsertedImages waits on it for up to 30 seconds.
     */
    CountDownLatch latchImages;
    MenuItem levelActionItem;
    List<C8NodeTypeComment> listComments;
    List<C8NodeTypeUser> listUsers;
    private DrawerLayout mDrawerLayout;
    /**
     * Progress bar that setProgressStatus shows while loading and hides afterwards.
     */
    SmoothProgressBar mGoogleNow;
    private NavigationView mNavigationView;
    SwipeRefreshLayout mRefresh;
    /**
     * Menus of the action bar, toolbar1 and the bottom toolbar. findToolbarMenuItem searches them
     * in that order and returns the first match.
     */
    Menu menu_2;
    Menu menu1;
    Menu menuBottom;
    /**
     * Number bitmaps for the font-size menu, built once by initTextSizeBitmaps. recycle() frees
     * them on onStop and sets this to null, so the next onResume builds them again.
     */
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
    /**
     * Image node taken from the App fragment store. If it is null, onCreate and onResume restart
     * the application instead of showing the editor.
     */
    IC8NodeImage nodeImage;
    /**
     * Page chosen in onCreate by svgCurrent among the review's pages. Its URL keys the locally
     * saved copy and every server request.
     */
    C8NodeTypeDataSheetPage pageNode;
    /**
     * Image-actions popup. onModeImageActionSelected looks up the clicked item in it, so the popup
     * must still be set when that method runs.
     */
    IconizedMenu popupImageActions;
    /** Review where doc is attached **/
    IC8Node reviewNode;
    MenuItem rotateActionItem;

    /**
     * Listener to update scaling
     */
    TextScaleListener scaleListener;
    /**
     * Screen size read in onCreate. onToolbarMeasured fits the drawing into it.
     */
    int screenHeight;
    int screenWidth;
    Drawable selectedAnchorDeleteIcon;
    Drawable selectedAnchorMoveIcon;
    /**
     * Image nodes returned by uploads in the current batch. They become selectedImageNodes once
     * expectedCount reaches zero.
     */
    ArrayList<IC8NodeImage> selectedGalleryImages;
    /**
     * Images waiting to be placed into the drawing. loadSelectedImages starts inserting them, and
     * resetInsertedImagesInfo sets this to null once they are in.
     */
    ArrayList<IC8NodeImage> selectedImageNodes;
    Drawable selectedMoveIcon;
    Drawable selectedRotateIcon;
    Drawable selectedScaleIcon;

    //current editing operation
    int selected_mode_index;
    /**
     * setupSpinner and setupStackSizeMenu skip all their work while their spinner is null.
     */
    AppCompatSpinner spinnerTop;
    AppCompatSpinner spinnerVersion;

    /**
     * Selected scale index for lines (mode)
     */
    int styleStrokeWidthIndex = 0;

    /**
     * The edited SVG document
     */
    SVG svg;
    /** Number of pages of the document. **/
    int svgCounter;
    /**
     * Zero-based page index from the intent, or -1. onCreate sets it to 0 when the review has
     * pages and none was given.
     */
    int svgCurrent;
    /**
     * Loaded image nodes keyed by load index. While it is non-null an insertion is running, and
     * loadSelectedImages does not start another one.
     */
    SparseArray<SVG.Image> svgImageNodes;
    MenuItem svgMenuCancel;
    MenuItem svgMenuDone;
    /**
     * Item groups built in initMenus. setupToolbar hides all of svgMenuItemAll, then shows the
     * group that matches the type of the clicked object.
     */
    MenuItem[] svgMenuItemAll;
    MenuItem[] svgMenuItemCancel;

    //done cancel
    MenuItem[] svgMenuItemDoneCancel;
    MenuItem[] svgMenuItemGroup;
    MenuItem[] svgMenuItemImage;
    MenuItem[] svgMenuItemShape;
    MenuItem[] svgMenuItemText;
    MenuItem[] svgMenuItemsPath;
    /**
     * Operation items that makeMainToolbarMenuItemsSemi dims or brightens as the selection
     * changes.
     */
    MenuItem[] svgOpAll;        //list of all operations
    MenuItem[] svgOpImage;      //list of image operations
    MenuItem[] svgOpNonImage;   //list of non image operations
    // Current SVG being displayed
    String svgText;
    SVGImageView svgView;
    //for line and curve
    SVG.Path tempPath;
    SVG.Path tempPathSibling;
    /**
     * TextView used to lay out text for scaling. layoutListener reacts to each relayout of it.
     */
    private TextView textView;
    private Toolbar toolbar;
    private Toolbar toolbar1;
    private Toolbar toolbarBottom;
    /**
     * Height of the bottom toolbar, measured once after layout. onToolbarMeasured waits until both
     * this and viewTopPx are non-zero.
     */
    int toolbarBottomHeight;
    String[] user;

    /// <summary>
    /// History of the svg texts
    /// </summary>
    ArrayList<String> versions;
    /**
     * Screen y of the top of svgView. It sets how much height is left for the drawing.
     */
    int viewTopPx;
    int viewWidthPx;
    /**
     * Both selection indices start at -1, which lies outside every array index.
     * <p>
     * -1 means no action is selected.
     * <p>
     * Current image custom action status
     * -1 : No image selected
     * 0  : Crop and transform image
     * 1  : Dispose image from svg
     * <p>
     * -1 means no image action is pending.
     * <p>
     * -1 when no image action is active.
     * <p>
     * -1 means no image action, and removeCropping acts only at 0.
     * <p>
     * Selected image action index
     * <p>
     * -1 means no image action mode. Values of 0 or more make setupToolbar show the image items
     * even when nothing is clicked.
     */
    int selected_mode_image_action_index = -1;
    /**
     * Reset to -1 in onCreate together with the other selection indices.
     */
    int selected_group_action_index = -1;
    /**
     * handleUI always uses the main looper. handler uses the looper of the thread that first calls
     * initHandle.
     */
    Handler handleUI = null;
    private Handler handler = null;
    /**
     * updateSvg replaces it with a fresh parser on each parse. onEditTextWithId reuses whichever
     * parser is current.
     */
    SVGParser parser = new SVGParser();

    /**
     * Changed only through setProgressStatus. The touch listener, the drawer and
     * onOptionsItemSelected refuse input while it is true.
     */
    boolean loading = false;
    /**
     * Selected dash array index for lines (mode)
     */
    int styleStrokeDashArrayIndex = 0;
    //default color indexes used when nothing is persisted yet
    int INDEX_COLOR_LINE = 60;
    /**
     * Fill defaults to palette index 1, and line and text to index 60. Index 0 means no colour to
     * setupColorMenu and getCentricColorVal.
     */
    int INDEX_COLOR_FILL = 1;
    int INDEX_COLOR_TEXT = 60;

    /**
     * Boxed Boolean, so it can be null as well as true or false; null is its starting value.
     * <p>
     * A null value means no permission request is pending. False means a request was made or
     * denied, and true means it was granted.
     */
    Boolean permisionWriteExternalStorage = null;
    /**
     * Set to false in onCreate when the first revision's State is APPROVED. The touch listener,
     * the toolbar menus and the drawer's editing groups are then left out.
     */
    boolean isEditable = true;

    /**
     * A swipe reloads the page from the server, then posts stopRefreshing on handler.
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefreshTriggered();
            initHandle();
            handler.post(stopRefreshing);
        }
    };

    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {}
    };

    /**
     * Set by onEditTextAction. loadSelectedImages consumes it to open the text dialog once the
     * reparsed object is selected again.
     */
    boolean onEditTextStarted = false;
    int counter = 0;

    /**
     * Registered in onResume and unregistered in onPause. It routes results by upload ID:
     * "svg.upload.id" is the SVG save, "snapshot.upload.id" the picture, "svg.migration.id" the
     * migration, and any other ID an image started by upload().
     */
    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            Log.i("UploadServiceReceiver", "The progress of the upload with ID " + uploadId + " is: " + progress);
        }

        @Override
        public void onError(String uploadId, Throwable exception) {
            Log.e("UploadServiceReceiver", "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage(), exception);
            App.getApplication().showError("Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage());
            // Every upload ID other than the SVG, snapshot and migration IDs takes the image
            // branch.
            if (uploadId.equals("svg.upload.id")) {
                SvgEditorActivity.this.setProgressStatus(false);
                SvgEditorActivity.this.onChangeSVGFailed(null);
            } else if (!uploadId.equals("snapshot.upload.id") && !uploadId.equals("svg.migration.id")) {
                // one of the image uploads failed
                SvgEditorActivity.this.expectedCount--;
                // Lowering the count before the call lets the batch still finish. For example,
                // with 3 images expected and one failing, 2 remain, and the last success reaches
                // zero.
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
            // Only SVG and image uploads clear the progress here. The snapshot and migration
            // handlers clear it themselves.
            if (!uploadId.equals("snapshot.upload.id") && !uploadId.equals("svg.migration.id")) {
                SvgEditorActivity.this.setProgressStatus(false);
                if (uploadId.equals("svg.upload.id")) {
                    // A negative response code is treated as a failed save.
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
                    // On success, parseUploadResponse lowers the count for each returned node and
                    // then calls onUploadImageFinished itself.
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
                SvgEditorActivity.this.onSnapShotFinished(serverResponseCode, serverResponseMessage);
            } else if (uploadId.equals("svg.migration.id")) {
                SvgEditorActivity.this.onMigrationFinished(serverResponseCode, serverResponseMessage);
            }
        }
    };

    /**
     * Image uploads still awaited in the current batch, or -1 when no batch is open.
     * onUploadImageFinished finishes the batch when this is 0 or less.
     */
    int expectedCount = -1;
    /**
     * Touch origin of the gesture. touchDown is updated by onMove to each new point, so each move
     * works with the change since the last event. Both start at Float.MAX_VALUE before any touch.
     */
    float[] touchDownStart = {Float.MAX_VALUE, Float.MAX_VALUE};
    float[] touchDown = {Float.MAX_VALUE, Float.MAX_VALUE};

    /**
     * Routes raw touches to onSelect, onMove, onUp and onCancel. It returns true in every case so
     * svgView receives no further handling.
     */
    View.OnTouchListener svgTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // ignore touches while an operation is running
            if (SvgEditorActivity.this.loading) {
                SvgEditorActivity.this.showMessage(SvgEditorActivity.this.getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
                FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null,
                        SvgEditorActivity.this.getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
                return true;
            }
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            // ACTION_MASK removes the pointer-index bits, so secondary-pointer events become
            // ACTION_POINTER_DOWN or ACTION_POINTER_UP, match no case, and are ignored.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Selection runs first, then both origin arrays are set to the down point for
                    // the moves that follow.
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
            return true;
        }
    };

    /**
     * Added by startTreeObserver or onInputStarted. Each relayout of textView rescales the clicked
     * object's text to fit. A one-shot style operation (isTextOperation) also removes the
     * listener, saves a version and redraws.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Log.d("SvgEditorActivity", "setupTextView. onGlobalLayout. TextView changed");
            SVG.SvgObject clicked = SvgEditorActivity.this.svg.getClicked();
            if (clicked != null) {
                SvgEditorActivity.this.printDebugTextView();
                clicked.scaleText(SvgEditorActivity.this.textView);
                if (SvgEditorActivity.this.scaleListener != null) {
                    SvgEditorActivity.this.scaleListener.onScaleFinished();
                }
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

    // ---------------------------------------------------------------
    
    /**
     * Used to synchronize methods that change the SVG hierarchy and install/clear the current SVG item.
     */
    Object lock = new Object();
    boolean loadCamera = false;
    boolean loadImages = false;
    boolean loadGallery = false;

    /**
     * key string for the upload id associated with the snapshot.
     */
    private final String SNAPSHOT_UPLOAD_ID = "snapshot.upload.id";

	/**
	 * Starts the editor. It restarts the app when the node or the login is missing, picks the page
	 * and the edit permission from the review, restores saved state, then wires the touch
	 * listener, the toolbars, the drawer and the two view models.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SvgEditorActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.svg_humberto);
		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		selectedImageNodes = null;

		selected_mode_index = -1;
		selected_mode_image_action_index = -1;
		selected_group_action_index = -1;
		
		// The node comes through the App fragment store, not the intent, because openPageNow and
		// onSelectImage put it there.
		nodeImage = (IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
		
		boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();


		if (nodeImage == null || !isLoggedIn) {
			Log.e("SvgEditorActivity", "!!!!!!!!!!!!Error nodeImage is null");
			ActivityUtils.restartApplication(this);
			return;
		}
		reviewNode = (IC8Node)App.getApplication().getFragmentData("com.melritia.libuic8.selected.review");
		// -1 when the intent carries no page, for example on the first open.
		svgCurrent = getIntent().getIntExtra("com.melritia.libuic8.selected.page", -1);
		// Images handed in by the intent. When this is non-null, onResume calls updateSvg(true),
		// and the images are inserted after parsing.
		selectedImageNodes = (ArrayList<IC8NodeImage>) getIntent().getSerializableExtra("com.melritia.libuic8.returned_nodes");
		setSelectedModeItems();

		// Revisions are looked for under one child type first, then under the other if there are
		// none.
		List<IC8Node> reviews = reviewNode.findChildren("ReviewStyleRevision");
		if (reviews == null || reviews.isEmpty())
			reviews = reviewNode.findChildren("SizeChartReviewRevision");
		if (reviews != null && reviews.size() > 0) {
			IC8Node review = reviews.get(0);
			// The State value is upper-cased first, so "approved" in any case makes the page
			// read-only.
			isEditable = !"APPROVED".equals( review.getChangeAttributes().get("State").getValue().toUpperCase());
			C8ChangeNodeAttribute pages = review.getChangeAttributes().get("Pages");
			List<IC8Node> pns = review.findChildren("DataSheetPage");
			String[] ps = pages.getValues();
			List<IC8Node> sparsePns = new ArrayList<>(pns.size());
			// Orders the pages by the review's Pages attribute, matching each URL against the
			// DataSheetPage children. Example: Pages [u2, u1] with children [u1, u2, u3] gives
			// [u2, u1], and u3 is left out.
			for (String p : ps) {
				for (IC8Node pn : pns) {
					if (pn.getUrl().equals(p)) {
						sparsePns.add(pn);
						break;
					}
				}
			}

			svgCounter = sparsePns.size();
			// With pages present and no page requested, the first page opens.
			if (svgCounter > 0 && svgCurrent < 0) svgCurrent = 0;
			// pageNode stays null when svgCurrent is outside the page list.
			if (svgCurrent >= 0 && svgCounter > svgCurrent) pageNode = (C8NodeTypeDataSheetPage)sparsePns.get(svgCurrent);
		}


		// Starts from the locally saved unsaved copy, if there is one. A restored bundle replaces
		// it below.
		svgText = getSavedSvg();
		
		if (savedInstanceState != null) {
			imagePath = (File) savedInstanceState.getSerializable(KEY_IMAGE_DIR);

			setSvgText(savedInstanceState.getString(KEY_SVG, null));
			isLatestSaved = savedInstanceState.getBoolean(KEY_SVG_SAVED, false);

			versions = (ArrayList<String>)savedInstanceState.getSerializable("com.melritia.libuic8.svg_versions");
			currVersion = savedInstanceState.getInt("com.melritia.libuic8.svg_version_number", 0);
			currSvgObjectNmb = savedInstanceState.getInt("com.melritia.libuic8.svg_current_selection", 0);
			android.util.Log.d("SvgEditorActivity", "currSvgObjectNmb in onCreate:"+currSvgObjectNmb);
			comments = savedInstanceState.getStringArray(KEY_COMMENTS);

		}else {
			// On a fresh start the document counts as saved only when no local copy exists for
			// this page.
			isLatestSaved = (getSavedSvg() == null);
		}		
		android.util.Log.d("SvgEditorActivity", "isLatestSaved:"+isLatestSaved+" SVG:"+svgText+" Unsaved SVG is:"+(getSavedSvg() != null));
		
		textView = (TextView) findViewById(R.id.textview);

		svgView = (SVGImageView) findViewById(R.id.svg);
		if (isEditable)
			svgView.setOnTouchListener(svgTouchListener);
		mRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		if (mRefresh != null) {
			mRefresh.setOnRefreshListener(refreshListener);
			mRefresh.setColorSchemeResources(R.color.md_blue_500,
					R.color.md_green_500, R.color.md_orange_A100,
					R.color.md_red_A100);			
		}
		mGoogleNow = (SmoothProgressBar) findViewById(R.id.google_now);

		setTitle(R.string.empty);	

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView) findViewById(R.id.navdrawer);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);
		}	

		// Setup Bottom toolbar
		toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);
		// The bottom and top menus are inflated only when the page is editable, so a read-only
		// page shows empty toolbars.
		if (isEditable)
			toolbarBottom.inflateMenu(R.menu.menu_svg_toolbar_bottom_humberto);

		// Toolbar menu clicks go through a click-safe listener that forwards to onOptionsItemSelected
		OnClickSafeListener clicksSafeListener = new OnClickSafeListener();
		// Clicks on both toolbars go through the click-safe listener to the same
		// onOptionsItemSelected dispatcher.
		clicksSafeListener.setRunnable(new Runnable() {
			@Override
			public void run() {
				onOptionsItemSelected(clicksSafeListener.getMenuItem());
			}
		});
		toolbarBottom.setOnMenuItemClickListener(clicksSafeListener);

		// Setup Top toolbar
		toolbar1 = (Toolbar) findViewById(R.id.toolbar_1);
		if (isEditable)
			toolbar1.inflateMenu(R.menu.menu_svg_toolbar_1_humberto);

		toolbar1.setOnMenuItemClickListener(clicksSafeListener);

		// Waits in two steps: first for the bottom toolbar's height, then for svgView's position
		// on the screen. Each listener removes itself so it runs once. onToolbarMeasured runs only
		// when both values are known.
		ViewTreeObserver vto = toolbarBottom.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final ViewTreeObserver obs = toolbarBottom.getViewTreeObserver();
					obs.removeOnGlobalLayoutListener(this);
					toolbarBottomHeight =  toolbarBottom.getHeight();
					ViewTreeObserver svgVto = svgView.getViewTreeObserver();
					if (svgVto.isAlive()) {
						svgVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								svgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								//Get the top of the view to calculate touch position
								int[] pos = new int[2]; 
								svgView.getLocationOnScreen(pos);
								viewTopPx = pos[1];
								onToolbarMeasured();
							}
						});
					}
				}
			});
		}

		// While loading, opening the drawer only shows the wait message and skips setupMenu.
		// Otherwise setupMenu refreshes the drawer items before the drawer is drawn.
		drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
				R.string.empty, R.string.empty) {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (loading) {
					showMessage(getString(R.string.svg_wait_until_op_finished));
					FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null, App.getApplication().getResources().getString(R.string.svg_wait_until_op_finished));
				} else {
					super.onDrawerOpened(drawerView);
					setupMenu();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mNavigationView.invalidate();
						}
					});
				}				
			}
		};
		mDrawerLayout.addDrawerListener(drawerToggle);
		mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Drawer items go to the same dispatcher as the toolbar items, and the drawer
				// closes whatever the result.
				boolean run = onOptionsItemSelected(menuItem); 
				mDrawerLayout.closeDrawers();
				return run;
			}
		});
		// On a read-only page the editing groups and the save item are removed from the drawer.
		if (!isEditable) {
			Menu m = mNavigationView.getMenu();
			m.removeItem(R.id.group_operations);
			m.removeItem(R.id.group_shape);
			m.removeItem(R.id.group_shape_colors);
			m.removeItem(R.id.group_style_text);
			m.removeItem(R.id.action_svg_save);
		}

		listComments = new ArrayList<C8NodeTypeComment>(10);
		listUsers = new ArrayList<C8NodeTypeUser>(10);
		Configuration config = getResources().getConfiguration();
		boolean isLanscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;		

		// isEditGroup is static and outlives this instance, so each new editor starts out of
		// group-edit mode.
		SVGBuilder.isEditGroup = false;
		android.util.Log.d("SvgEditorActivity", "Is landscape:"+isLanscape+" Screen W:"+width+" H:"+height);

		setupSearchSVGViewModel();
		setupChangeSVGViewModel();
	}

	/**
	 * Registers the activity result launchers on every start, replacing the ones from the previous
	 * start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Register the activity result launchers
		registerLifeCycleCallbacks();
	}

	/**
	 * Creates the three launchers. Each treats a non-OK result as cancelled: it clears the
	 * progress and shows a toast.
	 */
	void registerLifeCycleCallbacks (){
		/*Activity to find C8 images*/
		c8ImageSelectActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						Log.i("SvgEditorActivity", "C8 images choosen");
						if(result.getResultCode() != Activity.RESULT_OK){
							setProgressStatus(false);
							Log.i("SvgEditorActivity", "C8 Image operation failed or cancelled");
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
							return;
						}
						Intent data = result.getData();

						// Only stores the chosen nodes. Insertion happens in the next onResume,
						// which calls updateSvg(true) while selectedImageNodes is non-null.
						selectedImageNodes = (ArrayList<IC8NodeImage>) data.getSerializableExtra("com.melritia.libuic8.returned_nodes");
						if (selectedImageNodes!=null){
							for (IC8NodeImage io : selectedImageNodes) {
								Log.d("SvgEditorActivity","Adding image from " + io.toString());
							}
						}
					}
				});
		/*Activity to take pictures*/
		cameraPictureResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						Log.i("SvgEditorActivity", "Photo choosen");
						if(result.getResultCode() != Activity.RESULT_OK){
							setProgressStatus(false);
							Log.i("SvgEditorActivity", "Photo Operation failed or cancelled");
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
							return;
						}
						// imagePath is the output file that loadCamera handed to the camera. The
						// rotation step must succeed, otherwise nothing is uploaded.
						String absolutePath = null;
						if(imagePath != null){
							Log.i("SvgEditorActivity", "========Picture taken");
							setProgressStatus(true);
							absolutePath = imagePath.getAbsolutePath();
							long beforT = System.currentTimeMillis();
							File f  = ActivityUtils.rotateExifImage(absolutePath,false);
							if(f==null) {
								setProgressStatus(false);
								Log.e("SvgEditorActivity", "Fail to convert Exif file");
								return;
							}
							Log.i("SvgEditorActivity", "========Exif rotation time:"+(System.currentTimeMillis()-beforT) + " ms");
						}
						if(absolutePath != null){
							// The upload uses imagePath's own path after the rotation step. The
							// batch size is then set to 1, so the single upload result closes the
							// batch.
							upload(absolutePath,false);
							if (!absolutePath.trim().isEmpty()&&ActivityUtils.isSaveGallery())
								ActivityUtils.galleryAddPic(SvgEditorActivity.this, absolutePath);
							resetSelectedGalleryImages(1);
						}else {
							setProgressStatus(false);
							Log.e("SvgEditorActivity", "Fail to process photo. absolutePath is null");
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
							return;
						}
					}
				});
		/* Activity to use pictures from gallery */
		galleryPictureResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						Log.i("SvgEditorActivity", "Gallery choosen");
						if(result.getResultCode() != Activity.RESULT_OK){
							setProgressStatus(false);
							Log.i("SvgEditorActivity", "Gallery Operation failed or cancelled");
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
							return;
						}
						Intent data = result.getData();
						if(data==null) {
							setProgressStatus(false);
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
							return;
						}
						
						String[] absolutePaths = data.getStringArrayExtra("all_path");
						// The batch size is set to the number of paths before any upload starts,
						// so each result counts against it.
						resetSelectedGalleryImages(absolutePaths != null ? absolutePaths.length : 0);
						if(absolutePaths!=null&&absolutePaths.length>0) {
							setProgressStatus(true);
							for(String absolutePath:absolutePaths) {
								Log.d("SvgEditorActivity", "==========Image path:" + absolutePath);
								File f  = ActivityUtils.rotateExifImage(absolutePath,false);
								if(f==null) {
									Log.e("SvgEditorActivity", "Fail to convert Exif file ");
									// A path that fails rotation counts as finished, so the batch
									// can still reach zero.
									expectedCount--;
									onUploadImageFinished();
								}else {
									upload(f.getAbsolutePath(),false);
								}
							}
						}else {
							setProgressStatus(false);
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
						}
					}
				});
	}

   /**
    * Observes the search view model. Success goes to onSearchSVGOk and an error to
    * onRequestFailure. Both clear the view model afterwards.
    */
   void setupSearchSVGViewModel(){
       httpSearchSVGResponseViewModel =  new ViewModelProvider(this).
               get(ViewModelSVGSearch.class);
       httpSearchSVGResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
        	   
        	   onSearchSVGOk(c8ResponseData);
        	   ActivityUtils.clearViewModel(SvgEditorActivity.this);

           }});
       httpSearchSVGResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
               Log.e("SvgEditorActivity", "!!!!!!!!!Error Search SVG failed");
               ActivityUtils.onRequestFailure(SvgEditorActivity.this, c8ResponseData, null);
               ActivityUtils.clearViewModel(SvgEditorActivity.this);

           }});
   }
   /**
    * Handles a page search. The two flags from queryCurrSvg are read back as exit (open the
    * comments afterwards) and changePages (skip the SVG and refresh only the comments). The SVG
    * text is, in order of preference, the local copy, the server Content, or a blank 600 by 600
    * document.
    */
   protected void onSearchSVGOk(C8ResponseData c8ResponseData)
   {
	  
	   try {
		   C8Response c8Response =c8ResponseData.c8Response;
		   boolean[] bvals=((RequestInfoWrapper)c8ResponseData.userData).boolValArray;
		   boolean exit=bvals[0];
		   boolean changePages=bvals[1];
		   JSONObject jsonObject = c8Response.getJsonObject();
	       // A failed or empty response shows the server's error text or a generic one. The
	       // progress is still cleared in finally.
	       if (!(jsonObject != null && c8Response.isSuccessed()))
	       {
	    	   String errMsg;
	       	if (c8Response.getErrorString()!=null)
	           	errMsg=c8Response.getErrorString();
	           else
	           	errMsg=App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
	       	Toast.makeText(App.getApplication(), errMsg, Toast.LENGTH_LONG).show();
	       	Log.e("SvgEditorActivity", errMsg);
	       }
	       else
	       {
		       JSONObject nodesJson=jsonObject.optJSONObject("NODES");
		       // A response without NODES or ResultNode counts as an empty page.
		       if(nodesJson==null)
		       {
		    	   onEmptyResponse();
		    	   return;
		       }
		       JSONArray nps=nodesJson.optJSONArray("ResultNode");
		       if(nps==null)
		       {
		    	   onEmptyResponse();
		    	   return;
		       }
		       int len= nps.length();	 
		       
	           // Each result node passes through onSvgText, so every node appends one version.
	           for(int i=0;i<len;i++)
	           {
	        	   JSONObject j=nps.getJSONObject(i);
	        	   // commentAdded sends changePages as true, so only the comments are refreshed
	        	   // and the drawing is left as it is.
	        	   if(!changePages)
	        	   {
	        		   String text=getSavedSvg();
		        	   if(text==null)
		        		   text=j.optString("Content");
		        	   
		        	   if(text==null || text.trim().isEmpty())
		        		   text="<?xml version=\"1.0\" encoding=\"UTF-8\"?><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" preserveAspectRatio=\"xMinYMin\" xml:space=\"default\" font-family=\"arial\" viewBox=\"0 0 600 600\" version=\"1.1\">   <defs />   <g>   </g></svg>";
		        	   onSvgText(text);
		        	   
	        	   }
	           		JSONArray jc=j.optJSONArray("Comments");
                    if(jc!=null )
                    {
                        /*  "Comments": [
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment1</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment2</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment3</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment4</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment5</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment6</text>"
	            */
                    	Log.d("SvgEditorActivity", jc.length()+" Comments found here");
                        int commentCount = jc.length();
                        // The comment array is replaced only when the response has a Comments
                        // list. Otherwise the old one is kept.
                        comments=new String[commentCount];
                        for(int jj=0;jj< commentCount;jj++){
                               comments[jj]=jc.optString(jj);
                        			Log.d("SvgEditorActivity", "Comment#"+jj+":"+comments[jj]);
                        }
                    }
                    else
                    	Log.d("SvgEditorActivity", " No Comments found here");
	           }
	           // Opens the comments dialog when the caller asked for it, as commentAdded does.
	           if(exit)
	        	   openComments();
	       }
		   
	   } 
	   catch (Throwable t)
	   {
		Log.e("SvgEditorActivity", "!!!!!!!!!!Error Fail to process SVG search results", t);
	   }
	   finally
	   {
		   setProgressStatus(false);
	   }
   }
   /**
    * Observes the change view model: success goes to onChangeSVGOk and failure to
    * onChangeSVGFailed, and both clear the view model.
    */
   protected void setupChangeSVGViewModel(){

	   httpChangeSVGResponseViewModel =  new ViewModelProvider(this).
               get(ViewModelSVGChange.class);
	   httpChangeSVGResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
        	   
        	   onChangeSVGOk(c8ResponseData);
        	   ActivityUtils.clearViewModel(SvgEditorActivity.this);

           }});
	   httpChangeSVGResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
        	   onChangeSVGFailed(c8ResponseData);
        	   ActivityUtils.clearViewModel(SvgEditorActivity.this);
           }});
   }
   /**
    * Finishes a save. Null data comes from the upload-receiver path and counts as success. From
    * the HTTP path, the text sent is taken back as svgText. A picture upload then follows if one
    * can start. Otherwise the save finishes at once.
    */
   protected void onChangeSVGOk(C8ResponseData c8ResponseData)
   {
	   C8Response response = c8ResponseData!=null ? c8ResponseData.c8Response : null;
       if (response == null || response.isSuccessed())
       {
    	   Log.d("SvgEditorActivity", "Success");
    	   if(c8ResponseData!=null)
    		   setSvgText(((RequestInfoWrapper)c8ResponseData.userData).stringVal);
    	   if(!makeAndAttachSVGPicture())
    	   {
    		   onSetSvgFinsished();
    	   }
    	   else
           {
               App.getApplication().showMsg(R.string.svg_wait_thumnail);
               FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast",
                       null, App.getApplication().getResources().getString(R.string.svg_wait_thumnail));
           }
       }
       else
       {
    	   setProgressStatus(false);
    	   // A failed save clears exitOrPage, so no navigation is waiting when the user retries.
    	   exitOrPage=null;
           
           String msg=null;
           try
           {
               // Builds the error text: "HTTP returned null" if there is no data string, otherwise
               // the JSON object or array printed with an indent of 2, and otherwise the raw
               // string.
               msg=response!=null ? response.getDataString() : null;
               if(msg==null)
                   msg="HTTP returned null";
               else if (response.getJsonObject() != null)
                   msg= response.getJsonObject().toString(2);
               else if (response.getJsonArray() != null)
                   msg= response.getJsonArray().toString(2);

               Log.e("SvgEditorActivity", "Failed to set new SVG:"+msg);
    	       App.getApplication().showPopupError(this, msg);
           }
           catch (Throwable t)
           {
               Log.e("SvgEditorActivity", "!!!!!!!!!Error process error in response", t);
           }
       }
   }

     /**
      * Clears any waiting navigation and hands the failure to ActivityUtils.onRequestFailure.
      */
     protected void onChangeSVGFailed(C8ResponseData c8ResponseData)
   {
	   Log.e("SvgEditorActivity", "!!!!!!!!!Error Save SVG failed");
	   exitOrPage=null;
       ActivityUtils.onRequestFailure(this, c8ResponseData,null);
   }

	/**
	 * Placeholder bitmap that SvgSimpleTarget.onLoadFailed uses when an image cannot be loaded.
	 */
	public static Bitmap generateUnknownBitmap()
	{
       Resources res=App.getApplication().getResources();
       return BitmapFactory.decodeResource(res,
               R.drawable.matt_icons_file_x_unknown_800px);
   }
/**
 * Fits the drawing to the screen. Example: a screen of 1080x1920, top 300, toolbar 150 and a
 * 600x600 aspect give scale = min(1060/600, 1460/600) = 1.767, so 1060x1060. The result goes into
 * the static SVG.DEFAULT_PICTURE size. Then the text is parsed, or fetched when there is none.
 */
void onToolbarMeasured()
{	
		// Measurement runs through two layout listeners, so this returns until both values have
		// arrived.
		if(toolbarBottomHeight==0 ||viewTopPx==0) return;//wait another measure event
		int toolbarHeight=toolbarBottomHeight;
		
		// The aspect is computed once. loadCurrentSvg and onAspectRatioSelected reset it so it is
		// measured again.
		if(aspect==null) aspect=calculateSvgSize();
		if(aspectMenu!=null)
		{
			int match=matchRatio(aspectMenu.getMenu());
			Log.d("SvgEditorActivity", "Menu item:"+aspectMenu.getMenu().getItem(match).getTitle().toString());
			setMenuAspectRatio(match);
			
		}
		Log.d("SvgEditorActivity", "SVG width:"+aspect[0]+" height:"+aspect[1]);
		
		float scale=Math.min((float)(screenWidth-20)/aspect[0], 
				(float)(screenHeight-viewTopPx- toolbarHeight-10)/aspect[1]);
		
		Log.i("SvgEditorActivity", "Display scale:"+scale);
		int h=(int)(aspect[1]*scale);
		int w= (int)(aspect[0]*scale);
		SVG.DEFAULT_PICTURE_WIDTH = w;
		SVG.DEFAULT_PICTURE_HEIGHT = h;
		
		Log.d("SvgEditorActivity", "SVG calculated width:"+SVG.DEFAULT_PICTURE_WIDTH+" height:"+SVG.DEFAULT_PICTURE_HEIGHT);
		Runtime.getRuntime().gc();
		
		// No text yet means nothing has been loaded, so the page is fetched from the server.
		if(svgText !=null)
		{
			updateSvg(false);
		}
		else
		{
			//trigger refresh
			onSwipeRefreshTriggered();
		}
	
	}

	/**
	 * Returns the viewBox width and height of the current text, parsed with a throwaway parser.
	 * The text is the local copy, then svgText, then pageNode's Content, then a blank template.
	 * When there is no page content or the parse fails, it returns the static default picture
	 * size.
	 */
	float[] calculateSvgSize()
	{
		float[] ret={SVG.DEFAULT_PICTURE_WIDTH, SVG.DEFAULT_PICTURE_HEIGHT};
		String text=getSavedSvg();
	    if(text==null)
	    	text=svgText;
	    if(text==null || text.trim().isEmpty())
	    {
	    	if(pageNode==null || pageNode.getChangeAttributes()==null ||
	    			pageNode.getChangeAttributes().get("Content")==null)
	    		return ret;
	    	// The server content is converted to the SmallImage form, as setSvgText does, before
	    	// it is measured.
	    	text=getSvgTextSmall(pageNode.getChangeAttributes().get("Content").getValue());
	    	if(text==null || text.isEmpty())
	        	text="<?xml version=\"1.0\" encoding=\"UTF-8\"?><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" preserveAspectRatio=\"xMinYMin\" xml:space=\"default\" font-family=\"arial\" viewBox=\"0 0 600 600\" version=\"1.1\">   <defs />   <g>   </g></svg>";
	    	
	    }
		
		Log.d("SvgEditorActivity", "<<<<<<<<<<<<<Start measuring SVG size");
		long st=System.currentTimeMillis();
		SVGParser p=new SVGParser();
	    try
	    {
			SVG svg=SVG.getFromString(p, text); 
			RectF rect=svg.getDocumentViewBox();
			Log.d("SvgEditorActivity", ">>>>>>>>>Finished measuring SVG size in ms:"+(System.currentTimeMillis()-st));
			return new float[]{rect.width(), rect.height()};
		}
		catch (Throwable t)
		{
			Log.e("SvgEditorActivity", "Failed to parse SVG",t);
		}
	    
		return ret;
		
	}

	/**
	 * A full reload: no comments dialog, and the SVG is replaced.
	 */
	void onSwipeRefreshTriggered()
	{
		queryCurrSvg(false,false);
	}

	/**
	 * The single switch for the busy state. It stores loading, shows or hides the progress bar,
	 * and blocks or unblocks every OnClickSafeListener through the static setBlock.
	 */
	@Override
	public void setProgressStatus(boolean loading)
	{
		Log.d("SvgEditorActivity", "======== Is loading:"+loading);
		this.loading=loading;
		int v=loading? View.VISIBLE: View.INVISIBLE;
		if(mGoogleNow!=null)
		{	
			mGoogleNow.setVisibility(v);
		}
		// The refresh indicator is stopped only on the way to idle.
		if(mRefresh!=null && !loading)
		{
			initHandle();
			handler.post(stopRefreshing);
		}
		OnClickSafeListener.setBlock(loading);
	}
 
    
	/**
	 * Keeps the action-bar menu for findToolbarMenuItem. A read-only page inflates nothing into
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("SvgEditorActivity", "onCreateOptionsMenu");
		menu_2=menu;
		if(isEditable){
			getMenuInflater().inflate(R.menu.menu_svg_toolbar_humberto, menu);
			}
		return true;
		
	}
	/**
	 * initMenus runs each time the menu is prepared, so the cached item references follow the
	 * menus as they are now.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(isEditable)
			initMenus();
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Fills the version spinner with one-based entries, one for each entry in versions, and
	 * selects currVersion. Example: 3 versions with currVersion 2 gives entries 1 to 3 with the
	 * third selected. The argument is not read.
	 */
	void setupStackSizeMenu(int versionCount)
	{
		if(spinnerVersion==null) 
		{
			Log.e("SvgEditorActivity", "No version control");
			return;
		}
		
		
			spinnerVersion.setPrompt(App.getApplication().getString(R.string.svg_version_number,currVersion+1));
			ArrayAdapter<String> ad =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for(int ii=0; ii<versions.size(); ii++)
			{
				ad.add(App.getApplication().getString(R.string.svg_version_number,(ii+1))); 
			}
			spinnerVersion.setAdapter(ad);
			
			spinnerVersion.setSelection(currVersion);
			spinnerVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int selectedItemPosition, long id)
				{ 

					
					// setSelection fires this listener too. The check stops the version being
					// reloaded when the selection already equals currVersion.
					if(selectedItemPosition!= currVersion)
					{
						onOpenVersion(selectedItemPosition);
					}
					
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
				
			});
		
		

	}
	/**
	 * Fills the page spinner with entries 1 to svgCounter and selects svgCurrent. Choosing another
	 * page goes through onOpenPage, which may ask about unsaved changes first.
	 */
	void setupSpinner(AppCompatSpinner spinner)
	{
		if(svgCounter<=0 || spinner==null) 
		{
			Log.e("SvgEditorActivity", "No pages");
			return;
		}
		
		
			spinner.setPrompt(App.getApplication().getString(R.string.svg_pages));
			ArrayAdapter<String> ad =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for(int ii=0; ii<svgCounter; ii++)
			{
				ad.add(App.getApplication().getString(R.string.svg_page_number,(ii+1))); 
			}
			spinner.setAdapter(ad);
			spinner.setSelection(svgCurrent);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int selectedItemPosition, long id)
				{ 

					
					if(selectedItemPosition!= svgCurrent)
					{
						onOpenPage(selectedItemPosition);
					}
					
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
				
			});
		
		

	}

    /**
     * Single dispatcher for toolbar, drawer and popup items. In order, it refuses input while
     * loading or blocked, refuses everything but three items in group mode, and lets the drawer
     * toggle take the home button. It then matches item groups, then doAction, then level items
     * with ids from 1001.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (loading) {
            showMessage(getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null, getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
            return true;
        }
        // Other OnClickSafeListener users can also set the block, so it is checked apart from
        // loading.
        if (OnClickSafeListener.isBlocked()) {
            Log.e("SvgEditorActivity", "System busy");
            App.getApplication().showMsg(com.melritia.libuic8.R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(com.melritia.libuic8.R.string.warning_busy));
            return true;
        }
        if (createForm == CREATE_FORM.GROUP
                && item.getItemId() != com.melritia.libuic8.R.id.action_svg_back
                && item.getItemId() != com.melritia.libuic8.R.id.action_svg_group_opertions_popup
                && item.getItemId() != com.melritia.libuic8.R.id.action_svg_group) {
            Snackbar.make(getWindow().getDecorView(), com.melritia.libuic8.R.string.svg_finish_group_operation, Snackbar.LENGTH_LONG).show();
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null, getString(com.melritia.libuic8.R.string.svg_finish_group_operation));
            return true;
        }
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        SVG.SvgObject clicked = svg.getClicked();
        // The state the item will have after this click, the inverse of its current checked state.
        boolean checked = !item.isChecked();

        int itemId = item.getItemId();
        FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), null, getResources().getResourceEntryName(itemId), String.valueOf(checked));

        if (itemId == com.melritia.libuic8.R.id.action_aspect_40 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_50 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_60 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_70 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_80 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_90 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_100 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_109 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_125 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_150 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_175 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_200 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_300 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_400 ||
            itemId == com.melritia.libuic8.R.id.action_aspect_500) {
            onAspectRatioSelected(item, aspectMenu);
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_aspect_ratio) {
            // The aspect popup is rebuilt, then shown with the closest ratio checked.
            aspectMenu = setupAspectPopupMenu(com.melritia.libuic8.R.id.action_svg_aspect_ratio, true);
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_scale ||
            itemId == com.melritia.libuic8.R.id.action_svg_rotate ||
            itemId == com.melritia.libuic8.R.id.action_svg_move ||
            itemId == com.melritia.libuic8.R.id.action_svg_anchor_delete ||
            itemId == com.melritia.libuic8.R.id.action_svg_anchor_move) {
            onModeSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_image_crop ||
            itemId == com.melritia.libuic8.R.id.action_svg_image_uncrop) {
            onModeImageActionSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_group ||
            itemId == com.melritia.libuic8.R.id.action_svg_ungroup ||
            itemId == com.melritia.libuic8.R.id.action_svg_group_edit_object) {
            onGroupActionSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_rotate_90_left ||
            itemId == com.melritia.libuic8.R.id.action_svg_rotate_90_right) {
            onRotate90(item.getItemId() == com.melritia.libuic8.R.id.action_svg_rotate_90_left);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_flip_horizontally ||
            itemId == com.melritia.libuic8.R.id.action_svg_flip_vertically) {
            onFlip(item.getItemId() == com.melritia.libuic8.R.id.action_svg_flip_horizontally);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.svg_flip_bottom ||
            itemId == com.melritia.libuic8.R.id.svg_flip_front) {
            onFlipLevel(item.getItemId() == com.melritia.libuic8.R.id.svg_flip_front);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.svg_flip_down ||
            itemId == com.melritia.libuic8.R.id.svg_flip_up) {
            onUpDown(item.getItemId() == com.melritia.libuic8.R.id.svg_flip_up);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_marker_no ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_0_end ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_0_start ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_0_both ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_1_end ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_1_start ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_1_both ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_2_end ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_2_start ||
            itemId == com.melritia.libuic8.R.id.action_svg_marker_2_both) {
            onMarkerSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_line_width_1 ||
            itemId == com.melritia.libuic8.R.id.action_svg_line_width_2 ||
            itemId == com.melritia.libuic8.R.id.action_svg_line_width_3 ||
            itemId == com.melritia.libuic8.R.id.action_svg_line_width_4 ||
            itemId == com.melritia.libuic8.R.id.action_svg_line_width_5) {
            onLineWidthSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_dash_no_dash ||
            itemId == com.melritia.libuic8.R.id.action_svg_dash_3 ||
            itemId == com.melritia.libuic8.R.id.action_svg_dash_3_6 ||
            itemId == com.melritia.libuic8.R.id.action_svg_dash_6 ||
            itemId == com.melritia.libuic8.R.id.action_svg_dash_12_6 ||
            itemId == com.melritia.libuic8.R.id.action_svg_dash_18_6_6_6 ||
            itemId == com.melritia.libuic8.R.id.action_svg_dash_18_9) {
            onDashSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_text_font_8 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_9 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_10 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_11 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_12 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_14 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_16 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_18 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_20 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_24 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_28 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_32 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_36 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_40 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_44 ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_font_48) {
            // Text style items start the tree observer first, so the relayout they cause rescales
            // the text and saves a version.
            isTextOperation = true;
            startTreeObserver();
            onFontSizeSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_text_align_left ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_align_center ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_align_right) {
            isTextOperation = true;
            startTreeObserver();
            onTextAlignSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_text_style_bold ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_style_italic ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_style_underline) {
            isTextOperation = true;
            startTreeObserver();
            onTextAppearanceSelected(item.getItemId(), checked);
            return true;

        } else if (itemId ==  com.melritia.libuic8.R.id.action_svg_mode_popup) {
            Log.i("SvgEditorActivity", "Popup Edit Mode");
            onOpenPopupMode(item);
            return true;
        } else if (itemId ==  com.melritia.libuic8.R.id.action_svg_marker_popup) {
            Log.i("SvgEditorActivity", "Popup Edit Marker");
            onOpenPopupMarker(item);
            return true;
        } else if (itemId ==  com.melritia.libuic8.R.id.action_svg_line_width_popup) {
            Log.i("SvgEditorActivity", "Popup Edit Line Marker");
            onOpenPopupLineWidth(item);
            return true;
        } else if (itemId ==  com.melritia.libuic8.R.id.action_svg_dash_popup) {
            Log.i("SvgEditorActivity", "Popup Edit dash");
            onOpenPopupDash(item);
            return true;
        } else if (itemId ==  com.melritia.libuic8.R.id.action_svg_font_size_popup) {
            onOpenPopupFontSize(item);
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_text_align_popup) {
            onOpenPopupTextAlign(item);
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_svg_text_appearance_popup) {
            onOpenPopupTextAppearance(item);
            return true;
        } else if (itemId ==  com.melritia.libuic8.R.id.svg_image_operations_popup) {
            Log.i("SvgEditorActivity", "SVG cmd image popup");
            openImageOperationsMenu();
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_rotate_popup) {
            Log.i("SvgEditorActivity", "SVG cmd rotate popup");
            if (svg.getClicked() != null) {
                onOpenPopupActions(com.melritia.libuic8.R.id.action_svg_rotate_popup, com.melritia.libuic8.R.menu.menu_popup_rotate, true);
            } else {
                showToast(com.melritia.libuic8.R.string.svg_op_object_warn);
            }
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_flip_rotate) {
            Log.i("SvgEditorActivity", "SVG cmd flip rotate popup");
            if (clicked != null) {
                onOpenPopupActions(com.melritia.libuic8.R.id.action_svg_flip_rotate, com.melritia.libuic8.R.menu.menu_popup_flip, true);
            } else {
                showToast(com.melritia.libuic8.R.string.svg_op_object_warn);
            }
            return true;
        }  else if(itemId ==  com.melritia.libuic8.R.id.action_svg_group_opertions_popup) {
            Log.i("SvgEditorActivity", "SVG cmd group operations popup");
            // Replaces groupMenu with the popup now shown. onGroupActionSelected later reads its
            // items.
            groupMenu = onOpenPopupActions(com.melritia.libuic8.R.id.action_svg_group_opertions_popup, com.melritia.libuic8.R.menu.menu_popup_group_actions, false);
            groupMenu.show();
            return true;
        }  else if(itemId ==  com.melritia.libuic8.R.id.action_svg_send_popup) {
            Log.i("SvgEditorActivity", "SVG cmd change level popup");
            if (clicked != null)openLevelChangeMenu(com.melritia.libuic8.R.id.action_svg_send_popup );
            else showToast(com.melritia.libuic8.R.string.svg_op_object_warn);
            return true;
        } else if (doAction(item)){
            return true;

        } else if (item.getItemId() >= 1001){
            // Level-change menu items use ids starting at 1001
            int level = item.getItemId()-1001;

            Log.d("SvgEditorActivity", "Level " + level);
            if (level >= 0 ) {
                SVGBuilder.sendToLevel(svg, svg.getClicked(), level);
                currSvgObjectNmb = -1;
                Log.d("SvgEditorActivity", "currSvgObjectNmb in currSvgObjectNmb = -1");
                onSaveSvgLocal();
                updateSvgView();
            }


        }
        // Items matched by no branch go to the framework handler.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Second-level dispatcher for plain commands. It returns true when it handled the item and
	 * false for ids it does not know, so onOptionsItemSelected goes on to the level check.
	 */
	@SuppressWarnings("ConstantConditions")
	boolean doAction(MenuItem item) {
		if ( OnClickSafeListener.isBlocked() ) {
			Log.e("SvgEditorActivity", "System busy");
			App.getApplication().showMsg(R.string.warning_busy);
			FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast",
					null, App.getApplication().getResources().getString(R.string.warning_busy));
			return true;
		}
		int id = item.getItemId();
		// Activate Navigation Drawer
		if (id == android.R.id.home) {
			mDrawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		if (id == R.id.action_svg_back) {
			Log.d("SvgEditorActivity", "SVG cmd back");
			onBackPressed();
			return true;
		}
		if (id == R.id.action_svg_image) {
			Log.i("SvgEditorActivity", "SVG cmd image");
			onSelectImage();
			return true;
		}
		if (id == R.id.action_svg_save) {
			Log.i("SvgEditorActivity", "SVG cmd save");
			// The selection is cleared first, so the document is serialized with nothing selected.
			selectClickedObject(null, null, false);
			onSaveSvg();
			return true;
		}
		if (id == R.id.action_svg_delete) {
			Log.i("SvgEditorActivity", "SVG cmd delete");
			onDeleteSvg();
			return true;
		}
		// Refresh
		if (id == R.id.action_svg_refresh) {
			Log.i("SvgEditorActivity", "SVG cmd refresh");
			onCmdRefresh();
			return true;
		}
		// Undo
		if (id == R.id.action_svg_undo) {
			Log.i("SvgEditorActivity", "SVG cmd undo");
			onUndo();
			return true;
		}
		// Redo
		if (id == R.id.action_svg_redo) {
			Log.i("SvgEditorActivity", "SVG cmd redo");
			onRedo();
			return true;
		}
		// Share
		if (id == R.id.action_svg_share) {
			Log.i("SvgEditorActivity", "SVG cmd share");
			onShare();
			return true;
		}
		// Rect
		if (id == R.id.action_svg_rect) {
			Log.i("SvgEditorActivity", "SVG cmd rect");
			onRect();
			return true;
		}
		// Oval
		if (id == R.id.action_svg_oval) {
			Log.i("SvgEditorActivity", "SVG cmd oval");
			onOval();
			return true;
		}
		// Line
		if (id == R.id.action_svg_line) {
			Log.i("SvgEditorActivity", "SVG cmd line");
			onLine();
			return true;
		}
		// Curve
		if (id == R.id.action_svg_curve) {
			Log.i("SvgEditorActivity", "SVG cmd curve");
			onCurve();
			return true;
		}
		// Edit text
		if (id == R.id.action_svg_text_edit) {
			clearShadowText();
			onEditText();
			return true;
		}
		// Line color
		if (id == R.id.action_svg_line_color) {
			onColorLineEdit();
			return true;
		}
		// Fill color
		if (id == R.id.action_svg_fill_color) {
			onColorFillEdit();
			return true;
		}
		// Text color
		if ( id == R.id.action_svg_text_color) {
			onColorTextEdit();
			return true;
		}
		// change level
		if ( id == R.id.action_svg_send ) {
			openLevelChangeMenu(id);
			return true;
		}
		// image source menu
		if(id == R.id.action_svg_image_source_camera ||
				id == R.id.action_svg_image_source_gallery ||
				id == R.id.action_svg_image_source_server_pictures){
			// The image-source items are matched by title in onItemSelected, so their titles must
			// equal the strings compared there.
			onItemSelected(item.getTitle().toString());
			return true;
		}
		// comment menu
		if( id == R.id.svg_comment){
			openComments();
			return true;
		}
		// popup menu with image actions
		if( id == R.id.svg_image_operations ){
			SVG.SvgObject obj = svg.getClicked();
			// The image-actions popup opens while an image action is active or while the clicked
			// object is an image.
			if( selected_mode_image_action_index >=0 ||
					(obj != null && obj instanceof SVG.Image)) {
				onOpenPopupImageActions();
			} else {
				showToast(R.string.svg_op_image_warn);
			}
			return true;
		}
        return false;
	}

	/**
	 * With unsaved changes, asks what to do. Leave drops the local copy. Save and exit passes -1,
	 * so exitOrPage has one value and onSetSvgFinsished calls goBack after the save. Continue
	 * closes the dialog.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onBackPressed() {

		FirebaseAnalyticsUtils.logButton("SvgEditorActivity", App.getApplication().getC8user(), "NavBack");

		if ( !isLatestSaved ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_custom);
			builder
					.setMessage(R.string.svg_unsaved_changes)
					.setCancelable(false)
					.setTitle(R.string.svg_unsaved_changes_title)
					.setIcon(R.drawable.ic_exclamation)
					.setPositiveButton(R.string.leave_page, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), "Dialog",
									getResources().getResourceEntryName(R.string.leave_page), getString(R.string.svg_unsaved_changes_title));

							resetSavedSvg();
							goBack();
						}
					})
					.setNeutralButton(R.string.svg_save_and_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), "Dialog",
									getResources().getResourceEntryName(R.string.svg_save_and_exit), getString(R.string.svg_unsaved_changes_title));
							dialog.cancel();
							selectClickedObject(null, null, false);
							onSaveSvg(-1);
						}
					})
					.setNegativeButton(R.string.action_continue_editing, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							FirebaseAnalyticsUtils.logClick("SvgEditorActivity", App.getApplication().getC8user(), "Dialog",
									getResources().getResourceEntryName(R.string.action_continue_editing), getString(R.string.svg_unsaved_changes_title));
							dialog.cancel();
						}
					});

			// create alert dialog
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			resetSavedSvg();
			goBack();
		}
	}

	public void goBack() {
		FirebaseAnalyticsUtils.logButton("SvgEditorActivity", App.getApplication().getC8user(), "NavBack");

		finish();
	}

	/**
	 * Chooses what to edit. A shape that already has sibling text opens that text. A rect or
	 * ellipse without text gets new text inside it. Any other object, or no selection, gets a new
	 * free text container.
	 */
	void onEditText() {
		if(svg == null) return;
		// Click is not required
		SVG.SvgObject clickedObj = svg.getClicked();
		if ( clickedObj != null ) {
			// A sibling that is not text leads to no action.
			if ( clickedObj.siblingObject != null ) {
				if ( clickedObj.siblingObject instanceof SVG.Text ) {
					openEditTextDialog(((SVG.Text)clickedObj.siblingObject).getText());
				}
			} else {
				if ( clickedObj instanceof SVG.Rect || clickedObj instanceof SVG.Ellipse) {
					onEditTextWithId((SVG.SvgElement) clickedObj);
				} else {
					onEditTextWithId(null);
				}
			}
		} else {
			onEditTextWithId(null);
		}
	}

	void clearShadowText() {
		if(textView != null) {
			textView.setText("");
		}
	}

	/**
	 * Builds the text target, saves and reparses, then finds the target again in the new tree by
	 * its top group's id. The reparse replaces every object, so references from the old tree no
	 * longer point into the shown document.
	 */
	void onEditTextWithId(SVG.SvgElement parent_element) {
		isNewText = parent_element == null;
		SVG.SvgElement textTarget = createTextTarget(parent_element);
		// Create groups
		String topGroupId = ((SVG.Group)textTarget.parent).id;

		// onSaveSvgLocal itself ends in updateSvg(true), and the line below parses svgText once
		// more into svg.
		onSaveSvgLocal();
		try {
			svg = SVG.getFromString(parser, svgText);
			svg.setSvgEditor(this);
		}catch (Throwable e) {
			Log.e("SvgEditorActivity", "Failed to create text object", e);
			return;
		}

		SVG.Group topGroup = (SVG.Group)SVGBuilder.findObjectById(topGroupId, svg.getRoot());

		// The first child of the top group is taken as the element whose text is edited.
		onEditTextAction((SVG.SvgElement)topGroup.getChildren().get(0)); //open edit text dialog - for new model!
	}

	/**
	 * Records the element's number so that the next parse can select it again. loadSelectedImages
	 * then opens the text dialog because onEditTextStarted is set.
	 */
	void onEditTextAction(SVG.SvgElement parent_element) {
		if (parent_element!= null) {
			currSvgObjectNmb = parent_element.numberGet();
			Log.d("SvgEditorActivity", "currSvgObjectNmb in onEditTextAction:" + currSvgObjectNmb);
			onEditTextStarted = true;//the edit text dialog is opened once the view is updated
		}
		updateSvg(true);
	}

	/**
	 * Shows the text dialog on the back stack, so Back closes the dialog before the editor.
	 */
	void openEditTextDialog(String editTextValue) {
		String tag = getString(R.string.svg_title_input);
		SVGTextInput textInput =
				SVGTextInput.newInstance(editTextValue, App.getApplication().getString(R.string.svg_title_input));
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.addToBackStack(null);
		textInput.show(trans, tag);
	}

	/**
	 * For a rect, the text starts at the top-left of its intrinsic rect, and for an ellipse at the
	 * top-left of its largest embedded rect. Shape and text are linked both ways as siblings, and
	 * the shape is returned. Otherwise a new container is built, and the container is returned.
	 */
	SVG.SvgElement createTextTarget(SVG.SvgObject target) {
		if ( svg == null ) return null;
		SVG.Group parentContainer;
		if ( target != null && ( target instanceof SVG.Rect || target instanceof SVG.Ellipse) ) {
			RectF dst_rect;
			if ( target instanceof SVG.Rect) {
				SVG.Rect rect = (SVG.Rect) target;
				dst_rect = rect.getIntristicRect();

			} else {
				SVG.Ellipse ellipse = (SVG.Ellipse) target;
				dst_rect = ellipse.getMaxEmbeddedRect();
			}
			// Create text and set it to parent container
			SVG.Text text_obj = SVGBuilder.createTextObject(svg, dst_rect.left, dst_rect.top);
			// A failure to attach the text to the shape's parent returns null, and
			// onEditTextWithId cannot continue.
			try {
				parentContainer = (SVG.Group)target.parent;
				parentContainer.addChild(text_obj);
			} catch (Throwable e) {
				Log.e("SvgEditorActivity", "Fail to add text",e);
				return null;
			}
			// Set parent obj for text
			text_obj.parent = target.parent;
			target.siblingObject = text_obj;
			text_obj.siblingObject = target;
			// Setup container text formatting
			styleText(text_obj);
			return (SVG.SvgElement) target;
		} else {
			// Create container with text inside
			SVG.Text text_obj = SVGBuilder.createTextObject(svg, true);
			// The new container gets Integer.MAX_VALUE as its number, and currSvgObjectNmb copies
			// it. updateSvg hands that number to the parser.
			SVG.SvgObject parent_element = text_obj.getSiblingObject();
			int currentMaxNumber = Integer.MAX_VALUE;
			parent_element.numberSet(currentMaxNumber);
			currSvgObjectNmb = parent_element.numberGet();
			Log.d("SvgEditorActivity", "currSvgObjectNmb in createTextTarget:"+ currSvgObjectNmb);
			// Setup text formatting
			styleText(text_obj);
			return (SVG.SvgElement) text_obj.siblingObject;
		}
	}

	/**
	 * Applies the editor's current alignment, colour, size and appearance to new text, in that
	 * order.
	 */
	void styleText(SVG.Text textObject) {
		if ( textObject == null) return;
		textObject.onChangeTextAlign();
		textObject.onChangeColorTextIndex();
		textObject.onChangeFontSize();
		textObject.onChangeTextAppearance();
	}

	/**
	 * The drawer toggle is synced after state restore, then the page spinner is filled.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
		setupSpinner(spinnerTop);
	}

	/**
	 * Inserts pending images, or redraws and restores the selection. With images pending and none
	 * being inserted, a background thread waits on the latch while Glide loads each image.
	 * Otherwise the view is redrawn, and the object numbered currSvgObjectNmb is selected again,
	 * opening the text dialog if flagged.
	 */
	void loadSelectedImages(){
		if(selectedImageNodes != null && selectedImageNodes.size() > 0 && svgImageNodes == null){
			svgImageNodes = new	SparseArray<>(selectedImageNodes.size());
			currSvgObjectNmb = -1;
			Log.d("SvgEditorActivity", "currSvgObjectNmb in loadSelectedImages:"+ currSvgObjectNmb);
			int n = selectedImageNodes.size();
			// Block until all threads finished
			latchImages = new CountDownLatch(n);
			// Start thread(prepares and inserts images)
			Runnable drawTask = new Runnable() {
				// The waiting thread starts before the loads, so the latch exists when the targets
				// count it down.
				@Override
				public void run() {
					drawInsertedImages();
				}
			};
			new Thread(drawTask).start();
			// Start images loading
			final int image_size_px = XmlUtils.dpToPx(10);
			// Spacing between inserted images, so that image i is offset by i times this value.
			float start_point_x = getDeltaPx();
			for ( int i =0; i < n; i++) {
				String imageUrlQuery = getImageUrlQuery(i);
				if ( imageUrlQuery != null && svg != null){
					// The parameter names of loadBitmapURLGlide differ, but by position they are
					// SvgSimpleTarget's border, delta, maxWidth, maxHeight and isMax. A single
					// image (n == 1) may use the whole viewBox.
					loadBitmapURLGlide(imageUrlQuery, i, image_size_px, start_point_x,
							svg.getDocumentViewBox().width(), svg.getDocumentViewBox().height(), n == 1);
				}
			}
		} else {
			updateSvgView();
			// Numbers of 0 or less, including the -1 reset, restore no selection.
			if( currSvgObjectNmb > 0 && svg != null) {
				final SVG.SvgObject clicked = SVGBuilder.findObjectByNumber(currSvgObjectNmb, svg.getRoot());
				if (clicked != null) {
					Log.d("SvgEditorActivity", " Found clicked object. Number:"+currSvgObjectNmb + " Object:" + clicked.getClass().getSimpleName());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							selectClickedObject(clicked , null, true);

							if (clicked.siblingObject != null && clicked.siblingObject instanceof SVG.Text && onEditTextStarted)  {
								openEditTextDialog(((SVG.Text)clicked.siblingObject).getText());
								onEditTextStarted = false;
							}
						}
					});
				}
			}
		}
	}

	/**
	 * One twentieth of the shorter screen side. For example, a 1080x1920 display gives 54 pixels.
	 */
	int getDeltaPx() {
		Display display  = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		return Math.min(size.x, size.y)/20;
	}

	/**
	 * Prefers the Viewable URL, then SmallImage, then Thumbnail.
	 */
	String getImageUrl(int id) {
		C8Images images = selectedImageNodes.get(id).getThumbnailUrl();
		String url = images.getViewable();
		if ( url == null ) {
			url = images.getSmallImage();
			if ( url == null )
				url = images.getThumbnail();
		}
		return url;
	}

	String getImageUrlQuery(int id) {
        return C8Util.getImageUrlQuery(selectedImageNodes.get(id));
	}

	// Runs on a background thread: waits for the image loads to count down the latch,
	// then inserts the images on the UI thread, rebuilds the SVG and displays it.
	void drawInsertedImages() {
		if ( svgImageNodes == null ) {
			Log.i("SvgEditorActivity", "drawInsertedImages: No Images");
			return;
		}
		// Wait for all load images threads
		try {
			// Stops waiting after 30 seconds even if some loads are not done. Those images are
			// missing from svgImageNodes when the UI block runs, and interruption is ignored.
			latchImages.await(30, TimeUnit.SECONDS);
		} catch (Throwable e) { }
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("SvgEditorActivity", "<<<<<drawInsertedImages started");
				long timerStart = System.currentTimeMillis();
				// Insert new tree
				SVG.Group top_group = SVGBuilder.getTopGroup(svg);

				// SvgSimpleTarget stores each image under its load index, and this loop reads keys
				// 0 up to the number of entries.
				int cnt = svgImageNodes.size();
				for (int i = 0; i < cnt; i++) {
					SVG.Image curr_img = svgImageNodes.get(i);
					try {
						curr_img.document = svg;
						// userObject holds the translate group built around the image, so the
						// whole group chain, not the bare image, is added to the top group.
						top_group.addChild((SVG.SvgObject)curr_img.userObject);
						((SVG.SvgObject)curr_img.userObject).parent = top_group;
					} catch (Throwable e) {
						Log.e("SvgEditorActivity", "Failed to add image", e);
					}
				}
				// Clearing both lists lets the next loadSelectedImages take the redraw branch
				// instead of inserting again.
				resetInsertedImagesInfo();
				// Building of new model
				onSaveSvgLocal();
				updateSvgView();
				Log.d("SvgEditorActivity", ">>>>>>>>drawInsertedImages finished in ms:"+(System.currentTimeMillis()-timerStart));
			}
		});
	}

	/**
	 * Ends an insertion. With both lists null, loadSelectedImages and onResume see nothing
	 * pending.
	 */
	void resetInsertedImagesInfo() {
		svgImageNodes = null;
		selectedImageNodes = null;
	}

	/**
	 * Builds the full URL from a query name and loads it into a SvgSimpleTarget. A failed load
	 * shows the placeholder and still counts down the latch.
	 */
	void loadBitmapGlide(String urlQueryName,  int id,
						 int image_size_px, float start_point_x,
						 float parent_width, float parent_height,  boolean one) {
		C8WebService.getInstance();
		String urlQueryNameFull = C8WebService.buildFullImageUrl(App.getApplication().getC8user(), urlQueryName);

		SvgSimpleTarget bitmapLoader = new SvgSimpleTarget(urlQueryNameFull, latchImages, id, image_size_px, start_point_x, parent_width, parent_height, one, svgImageNodes);
		RequestBuilder requestBuilder = Glide.with(App.getApplication()).
				asBitmap().
				load(urlQueryNameFull).
				error(R.drawable.matt_icons_file_x_unknown_800px).
				placeholder(R.drawable.matt_icons_file_x_unknown_800px)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		requestBuilder.into(bitmapLoader);// Start load
	}

    /**
     * A positive count opens a batch with that many uploads awaited. Zero or less closes it and
     * sets expectedCount to -1.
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
     * Ignored when no batch is open. Otherwise it collects the node and lowers the count by one.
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
        // When the count reaches zero, the collected nodes become selectedImageNodes, and
        // updateSvg(true) leads to their insertion. Otherwise the number left is shown. Example:
        // with 2 uploads, the first result leaves 1 and shows it, and the second reaches 0 and
        // inserts both.
        if (expectedCount <= 0) {
            setProgressStatus(false);
            selectedImageNodes = selectedGalleryImages;
            // Resetting replaces selectedGalleryImages with null. The list already handed to
            // selectedImageNodes stays as it is.
            resetSelectedGalleryImages(-1);
            updateSvg(true);
        }else{
            App.getApplication().showMsg(App.getApplication().getString(R.string.upload_images_left,expectedCount));
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast", null,
                    App.getApplication().getResources().getString(R.string.upload_images_left));
        }
    }

    /**
     * Builds the full URL with buildFullImageUrlByURL and loads it into a SvgSimpleTarget, as
     * loadBitmapGlide does.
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
        uploadReceiver.unregister(this);
        ActivityUtils.stopCaching();
    }
    @Override
    protected void onStop() {
        Log.i("SvgEditorActivity","onStop");
        super.onStop();

        recycle();
    }

    @Override
    protected void onDestroy() {
        Log.d("SvgEditorActivity","onDestroy");
        super.onDestroy();
    }

    /**
     * Recycles each font-size bitmap, then sets the array to null so initTextSizeBitmaps builds a
     * new set. A failure partway is logged, and the array is still set to null.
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

    /**
     * Opens another page when the index is below svgCounter. With unsaved changes it asks first.
     * Discard drops the local copy and opens the page. Save and open passes (-1, page), so
     * onSetSvgFinsished opens the page after saving. Cancel keeps editing.
     */
    void onOpenPage(final int page){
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
     * Starts a new editor for the page, passing the node and review through the App store and the
     * page index in the intent, then finishes this one.
     */
    void openPageNow(int page){
        if (this.svg!= null) {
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
    /**
     * Shows the chosen history entry by reloading it as the current version.
     */
    void onOpenVersion(int version){
        this.currVersion = version;
        loadCurrentSvg();
    }
    /** Get the last version of the selected datasheet page **/
    void queryCurrSvg(boolean isOpen, boolean isReload){
        // Requests the page's latest content. The two flags travel in the request's user data to
        // onSearchSVGOk, where they become exit and changePages.
        setProgressStatus(true);
        NetworkRepositorySVG request = new NetworkRepositorySVG();
        request.setC8ResponseLiveData(httpSearchSVGResponseViewModel);
        request.setUserData(new RequestInfoWrapper(new boolean[]{isOpen,isReload}));
        request.searchNodeByUrl(TAG_REQUEST, new String[]{pageNode.getUrl()});
    }
    /**
     * Set editing svg.
     * @param svgText current latest svg.
     */
    void onSvgText(String svgText){
        // Appends the text as the newest version and makes it current, then measures and parses
        // it. onToolbarMeasured returns early before the toolbar is measured, and the updateSvg
        // call after it parses the text in that case.
        setSvgText(svgText);

        if (this.versions == null)
            this.versions = new ArrayList<>(50);

        //do this first, not to override from current element
        isLatestSaved = getSavedSvg() == null;//document is saved.

        this.versions.add(this.svgText);

        currVersion = this.versions.size() -1;
        setupStackSizeMenu(currVersion);
        onToolbarMeasured();

        updateSvg(false);
    }
    /**
     * Leaves no drawing, marks the page saved, drops the comments and shows a red warning.
     */
    void onEmptyResponse() {
        svgText = null;

        isLatestSaved = true;
        comments = null;

        Snackbar warnSnackbar = Snackbar.make(svgView, R.string.svg_empty_response, Snackbar.LENGTH_SHORT);
        final TextView tv = warnSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setTextColor(Color.RED);
        warnSnackbar.show();
    }
    /**
     * Opens the image picker. Its result arrives in the c8ImageSelect launcher, which stores the
     * chosen nodes for insertion.
     */
    void onSelectImage(){
        loadImages = false;
        permisionWriteExternalStorage = null;
        generateTempFolder();
        if (imagePath != null) {
            Runtime.getRuntime().gc();
            Intent intent;
            intent = new Intent(this, ImageSelectActivity.class);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            c8ImageSelectActivityResultLauncher.launch(intent);
        }
        else
            Log.e("SvgEditorActivity","Failed to create temp folder for selected images");
    }
    /**
     * Shows a chooser of gallery, photo and cancel. The chosen title comes back to onItemSelected.
     */
    void onCamera(){
        final DlgChooseItem dlg = new DlgChooseItem();
        Bundle bundle = new Bundle();
        ArrayList<String> menuItem = new ArrayList<>(3);
        menuItem.add(App.getApplication().getString(R.string.choose_item_gallery));
        menuItem.add(App.getApplication().getString(R.string.choose_item_photo));
        menuItem.add(App.getApplication().getString(R.string.choose_item_cancel));
        bundle.putStringArrayList("com.melritia.libuic8.util.arraylist", menuItem);
        bundle.putString("com.melritia.libuic8.util.title", App.getApplication().getString(R.string.choose_item_title_photo));
        dlg.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        dlg.show(ft, "choose_photo");
    }
    /**
     * Uploads one image file to the review node as an Image, under the upload ID "android_upload".
     * The result comes back to uploadReceiver. The progress is turned on before the null-path
     * check.
     */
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

        // Users with single sign-on send the token as SecurityTokenURL, and others send it as
        // SessionURL.
        request.addParameter(user.isSso() ? "SecurityTokenURL" : "SessionURL", user.getSessionToken());
        request.addParameter("URL",reviewNode.getUrl());
        request.addParameter("OutputJSON","2");
        request.addParameter("Module","SiteAdmin");
        request.addParameter("Operation","MultiFilePublish");
        request.addParameter("NewNodeTypes","Image");
        request.addParameter("FormFileFieldName","FL");

        // The attribute is Images when the review has one, and DataSheetImages otherwise.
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
     * Reads an image upload reply. A status other than Successful lowers the count by one.
     * Otherwise each returned node is collected, and each one lowers the count. The finally block
     * calls onUploadImageFinished once per reply, even when parsing throws.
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



    /**
     * The border is layered under the icon, so the icon's transparent parts show the border.
     */
    Drawable getSelectedDrawable(int resId) {

        // prepare drawables and add them to the layer drawable
        final Drawable draw = ContextCompat.getDrawable(App.getApplication(), resId);
        final Drawable border = ContextCompat.getDrawable(App.getApplication(), R.drawable.checked_border);

        //!IMPORTANT the draw order is important because of the transparent background of the image
        return new LayerDrawable(new Drawable[]{border, draw});
    }


    /**
     * Draws the number in white on a w by h bitmap. Points become pixels at 96/72, so 12 points is
     * 16 pixels. The baseline is at h/2 + textpixels/2 with integer division, so for h = 72 and 12
     * that is 42.
     */
    public BitmapDrawable writeOnDrawable(int textpixels, int w, int h) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(getResources().getDisplayMetrics(), w, h, conf); // this creates a MUTABLE bitmap
        android.graphics.Paint paint = new android.graphics.Paint();

        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize((float) (textpixels * 96.0 / 72f));
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);

        canvas.drawText("" + textpixels, 0, bmp.getHeight() / 2 + textpixels / 2, paint);

        return new BitmapDrawable(this.getResources(), bmp);
    }

    /**
     * Builds the bitmaps once, one per entry of SVGBuilder.FONT_SIZES, each 96x72.
     */
    void initTextSizeBitmaps() {
        if (menuFontSizeBitmaps != null) return;

        menuFontSizeBitmaps = new BitmapDrawable[SVGBuilder.FONT_SIZES.length];
        for (int i = 0; i < SVGBuilder.FONT_SIZES.length; i++) {
            menuFontSizeBitmaps[i] = writeOnDrawable(SVGBuilder.FONT_SIZES[i], 96, 72);
        }
    }

    /**
     * Shows the aspect popup with the active mode's item checked when one is active. Clicks go to
     * onOptionsItemSelected.
     */
    void onOpenPopupRatio(MenuItem menu_ratio) {
        View anchor = getAnchorView(menu_ratio.getItemId());
        IconizedMenu popup = new IconizedMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_popup_aspect_ratio, popup.getMenu());
        if (selected_mode_index != -1) popup.getMenu().findItem(MODE_ACTIONS[selected_mode_index]).setChecked(true);
        popup.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
        popup.show();
    }

    /** Index of the menu item whose aspect ratio is closest to the current one, or -1. **/
    int matchRatio(Menu menu) {
        // Picks the item whose percent title is closest to width*100/height. Example: 600x400
        // gives 150, so "150%" wins with a difference of 0. Titles without % are skipped, the
        // difference is truncated to an int, and on a tie the first item wins.
        int iSize = menu.size();
        final float ratio = aspect[0] * 100 / aspect[1];
        int min_index = -1;
        int min_diff = Integer.MAX_VALUE;
        for (int i = 0; i < iSize; ++i) {
            Integer r = getAspectRation(menu.getItem(i).getTitle().toString());

            if (r == null) continue;
            int new_diff = (int) Math.abs(r - ratio);
            if (new_diff < min_diff) {
                min_index = i;
                min_diff = new_diff;
            }
        }
        return min_index;
    }

    /**
     * Shows the edit-mode popup with the active mode checked. Clicks return to the dispatcher.
     */
    void onOpenPopupMode(MenuItem menu_ratio) {
        View anchor = getAnchorView(menu_ratio.getItemId());
        IconizedMenu popup = new IconizedMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_popup_mode, popup.getMenu());
        if (selected_mode_index != -1) popup.getMenu().findItem(MODE_ACTIONS[selected_mode_index]).setChecked(true);
        popup.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
        popup.show();
    }
    /**
     * Shows the crop and uncrop popup. While crop is active, the crop item's title changes to the
     * finish text. Each click is checked by checkActionCompatibility before dispatch, and a
     * rejected click resets the image action index.
     */
    void onOpenPopupImageActions(){
        View anchor = getAnchorView(R.id.svg_image_operations);
        popupImageActions = new IconizedMenu(this, anchor);
        popupImageActions.getMenuInflater().inflate(R.menu.menu_popup_image_actions, popupImageActions.getMenu());
        int message;
        if (selected_mode_image_action_index != -1) {
            popupImageActions.getMenu().findItem(MODE_IMAGE_ACTIONS[selected_mode_image_action_index]).setChecked(true);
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
                    // Set to null only after the dispatch, because onModeImageActionSelected reads
                    // the popup's items during it.
                    popupImageActions = null;
                } else {
                    selected_mode_image_action_index = -1;
                }
            }
        });
        popupImageActions.setOnMenuItemClickListener(clickSafeListener);
        popupImageActions.show();
    }

  /**
   * Builds a popup from menuRes at the anchor. The group items are pre-checked from createForm or
   * isEditGroup, with ungroup and group taking precedence. Otherwise all three are unchecked. It
   * is shown only when show is true.
   */
  IconizedMenu onOpenPopupActions(int anchorId, int menuRes, boolean show){
    View anchorView=getAnchorView(anchorId);

    IconizedMenu menu=new IconizedMenu(this, anchorView);

    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(menuRes, menu.getMenu());

    if(createForm==CREATE_FORM.UNGROUP){
      if(menu.getMenu().findItem(R.id.action_svg_ungroup)!=null){
        menu.getMenu().findItem(R.id.action_svg_ungroup).setChecked(true);
      }
    }
    else if(createForm==CREATE_FORM.GROUP){
      if(menu.getMenu().findItem(R.id.action_svg_group)!=null)
        menu.getMenu().findItem(R.id.action_svg_group).setChecked(true);

    }
    else if(SVGBuilder.isEditGroup){
      if(menu.getMenu().findItem(R.id.action_svg_group_edit_object)!=null)
        menu.getMenu().findItem(R.id.action_svg_group_edit_object).setChecked(true);
    }
    else{
      if(menu.getMenu().findItem(R.id.action_svg_group)!=null)
        menu.getMenu().findItem(R.id.action_svg_group).setChecked(false);
      if(menu.getMenu().findItem(R.id.action_svg_ungroup)!=null)
        menu.getMenu().findItem(R.id.action_svg_ungroup).setChecked(false);
      if(menu.getMenu().findItem(R.id.action_svg_group_edit_object)!=null)
        menu.getMenu().findItem(R.id.action_svg_group_edit_object).setChecked(false);
    }
    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());

    if(show)
      menu.show();

    return menu;
  }
  /**
   * Shows the level menu at the anchor only when an object is clicked. Otherwise it shows a hint.
   */
  void openLevelChangeMenu(int id){
    if(svg.getClicked()==null){
      showToast(R.string.svg_op_object_warn);
      return;
    }

    View anchorView=getAnchorView(id);
    IconizedMenu menu=new IconizedMenu(this, anchorView);
    int sendPopupId= R.menu.menu_popup_send;
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(sendPopupId, menu.getMenu());
    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());

    menu.show();

  }
  /**
   * The one-element array lets the runnable refer to the listener that is being built, so it can
   * read the item that listener received.
   */
  OnClickSafeListener getOptionsItemSelectedClickListener(){
    final OnClickSafeListener[] listener = new OnClickSafeListener[1];
    listener [0] = new OnClickSafeListener();
    listener [0].setRunnable(new Runnable() {
      @Override
      public void run() {
        onOptionsItemSelected(listener[0].getMenuItem());
      }
    });

    return listener[0];
  }

  /**
   * Shows the image-source popup anchored at the comment button.
   */
  void openImageOperationsMenu(){
    IconizedMenu menu=new IconizedMenu(this, getAnchorView());
    int imageSourcePopupId= R.menu.menu_popup_image_source;
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(imageSourcePopupId, menu.getMenu());
    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());

    menu.show();
  }

  /**
   * Crop needs a clicked image without a clip path, or a clip rect. Uncrop is refused when nothing
   * is clicked, or when the clicked image has no clip path. Since && binds tighter than ||, the
   * uncrop test reads null OR (image AND no clip). A rejection resets the index and shows a hint.
   */
  boolean checkActionCompatibility(MenuItem item) {
    SVG.SvgObject selectedObj=svg.getClicked();
    int id= item.getItemId();
    FirebaseAnalyticsUtils.logButton("SvgEditorActivity", App.getApplication().getC8user(),
        getResources().getResourceEntryName(id));
    if(id==R.id.action_svg_image_crop ) {
      if(selectedObj==null
      || !(selectedObj instanceof SVG.Image )&& !(selectedObj instanceof SVG.Rect.RectClip)){
        selected_mode_image_action_index=-1;
        showToast(R.string.svg_image_crop_message_select);
        return false;
      }
      if(selectedObj instanceof SVG.Image){
        if(((SVG.Image) selectedObj).baseStyle.clipPath!=null){
          selected_mode_image_action_index=-1;
          showToast(R.string.svg_image_crop_message_select_remove);
          return false;
        }
      }
    }
    if(id==R.id.action_svg_image_uncrop){
      if(selectedObj==null
          || selectedObj instanceof SVG.Image
      && ((SVG.Image)selectedObj).baseStyle.clipPath==null){

        selected_mode_image_action_index=-1;
        showToast(R.string.svg_image_crop_message_remove);
        return false;
      }
    }
    return true;

  }

  void onOpenPopupMarker(MenuItem itemClicked) {
    // Each style popup anchors at its own bottom toolbar item, or at redo when that item is not on
    // the bottom toolbar.
    View anchor=toolbarBottom.findViewById(R.id.action_svg_marker_popup);
    if(anchor==null)
      anchor=toolbarBottom.findViewById(R.id.action_svg_redo);
    IconizedMenu menu=new IconizedMenu(this, anchor);
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(R.menu.menu_popup_marker, menu.getMenu());
    if(menu.getMenu().findItem(MARKER_ACTIONS[indexMarkerStyle])!=null)
      menu.getMenu().findItem(MARKER_ACTIONS[indexMarkerStyle]).setChecked(true);

    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }

  void onOpenPopupFontSize(MenuItem itemClicked) {
    View anchor = toolbarBottom.findViewById(R.id.action_svg_font_size_popup);
    if (anchor == null)
      anchor = toolbarBottom.findViewById(R.id.action_svg_redo);
    IconizedMenu menu = new IconizedMenu(this, anchor);
    MenuInflater menuInflater = menu.getMenuInflater();
    menuInflater.inflate(R.menu.menu_popup_font_size, menu.getMenu());
    if (menu.getMenu().findItem(FONT_SIZE_ACTIONS[indexFontSize]) != null)
      menu.getMenu().findItem(FONT_SIZE_ACTIONS[indexFontSize]).setChecked(true);

    int childnum = menu.getMenu().size();
    for (int i = 0;i < childnum; i++) {
      menu.getMenu().getItem(i);
    }

    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }

  void onOpenPopupTextAlign(MenuItem itemClicked) {
    View anchor=toolbarBottom.findViewById(R.id.action_svg_text_align_popup);
    if(anchor==null)
      anchor=toolbarBottom.findViewById(R.id.action_svg_redo);
    IconizedMenu menu=new IconizedMenu(this, anchor);
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(R.menu.menu_popup_text_align, menu.getMenu());
    if(menu.getMenu().findItem(TEXT_ALIGN_ACTIONS[indexTextAlign])!=null)
      menu.getMenu().findItem(TEXT_ALIGN_ACTIONS[indexTextAlign]).setChecked(true);

    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }

  void onOpenPopupTextAppearance(MenuItem itemClicked) {
    View anchor=toolbarBottom.findViewById(R.id.action_svg_svg_text_appearance_popup);
    if(anchor==null)
      anchor=toolbarBottom.findViewById(R.id.action_svg_redo);
    IconizedMenu menu=new IconizedMenu(this, anchor);
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(R.menu.menu_popup_text_appearance, menu.getMenu());
    Menu mn=menu.getMenu();

    // The three appearance items are checked on their own by position: 0 is bold, 1 italic, 2
    // underline.
    boolean[] checks=getAppearanceCheckedIndexes();
    mn.getItem(0).setChecked(checks[0]);
    mn.getItem(1).setChecked(checks[1]);
    mn.getItem(2).setChecked(checks[2]);
    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }
  void onOpenPopupLineWidth(MenuItem itemClicked) {
    View anchor=toolbarBottom.findViewById(R.id.action_svg_line_width_popup);
    if(anchor==null)
      anchor=toolbarBottom.findViewById(R.id.action_svg_redo);
    IconizedMenu menu=new IconizedMenu(this, anchor);
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(R.menu.menu_popup_line_width, menu.getMenu());
    menu.getMenu().findItem(LINE_WIDTH_ACTIONS[styleStrokeWidthIndex]).setChecked(true);

    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }
  void onOpenPopupDash(MenuItem itemClicked) {
    View anchor=toolbarBottom.findViewById(R.id.action_svg_dash_popup);
    if(anchor==null)
      anchor=toolbarBottom.findViewById(R.id.action_svg_redo);
    IconizedMenu menu=new IconizedMenu(this, anchor);
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(R.menu.menu_popup_dash, menu.getMenu());
    menu.getMenu().findItem(DASH_ACTIONS[styleStrokeDashArrayIndex]).setChecked(true);

    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }

  /**
   * Picks the text from the state before the click. An unchecked item is about to be selected, so
   * it gets the selected message.
   */
  void showToast(MenuItem actionItem){
    int msgId=!actionItem.isChecked()?
        R.string.svg_mode_action_selected: R.string.svg_mode_action_unselected;
    Snackbar.make(svgView, getString(msgId)+actionItem.getTitle(), Snackbar.LENGTH_SHORT).show();
  }
  void showToast(int msgId){
    Snackbar.make(svgView, msgId, Snackbar.LENGTH_SHORT).show();
  }

  /**
   * Decodes SVG font-weight, font-style and text-decoration values into bold, italic and underline
   * flags by exact match.
   */
  public static boolean[] getAppearanceCheckedIndexes(String weight, String style, String decoration){
    return new boolean[]{weight.equals("bold"), style.equals("italic"), decoration.equals("underline")};
  }

  /**
   * Sets the viewBox width to six times the percent, with the height unchanged. For example "150%"
   * gives a width of 900. It then stores the new aspect, saves a version and fits the drawing
   * again.
   */
  void onAspectRatioSelected(MenuItem item, IconizedMenu anchor){
    item.setChecked(true);

    Integer aspRatio=getAspectRation(item.getTitle().toString());
    if(aspRatio==null)
      return;//error
    svg.getRoot().viewBox.width=aspRatio*6;
    aspect=new float[]{svg.getRoot().viewBox.width, svg.getRoot().viewBox.height};
    onSaveSvgLocal();
    onToolbarMeasured();

  }

  /**
   * Shows the chosen ratio in the drawer's aspect item title.
   */
  void setMenuAspectRatio(int selectedItemIndex){
    Log.d("SvgEditorActivity", "Menu item:"+aspectMenu.getMenu().getItem(selectedItemIndex).getTitle().toString());
    mNavigationView.getMenu().findItem(R.id.action_svg_aspect_ratio)
        .setTitle(getString(R.string.svg_aspect_ratio,
            aspectMenu.getMenu().getItem(selectedItemIndex).getTitle()));
  }

  /**
   * Parses titles like "125%" into 125. A title without % gives null silently, and an unparsable
   * number gives null with a log entry.
   */
  Integer getAspectRation(String aspStr){
    if(!aspStr.endsWith("%"))
      return null;
    Integer res = null;
    try{
      res = Integer.parseInt(aspStr.substring(0, aspStr.length()-1));
    }catch (Throwable e){
      Log.e("SvgEditorActivity", "!!!!!!!!!!!!!Error. Wrong Aspect Ratio string:"+aspStr);
    }
    return res;

  }
  /**
   * Builds the bordered mode icons in MODE_ACTIONS order.
   */
  void setSelectedModeItems(){
    selectedScaleIcon = getSelectedDrawable( R.drawable.ic_aspect_ratio_white_24dp);
    selectedRotateIcon = getSelectedDrawable(R.drawable.ic_rotate_left_white_24dp);
    selectedMoveIcon = getSelectedDrawable( R.drawable.ic_open_with_white_24dp);
    selectedAnchorMoveIcon = getSelectedDrawable( R.drawable.add_anchor);
    selectedAnchorDeleteIcon = getSelectedDrawable( R.drawable.delete_anchor);

    MODE_ICONS_SELECTED=new Drawable[]{ selectedRotateIcon,
        selectedScaleIcon,  selectedMoveIcon, selectedAnchorDeleteIcon, selectedAnchorMoveIcon

    };
  }
  /**
   * For the chosen mode, it sets the icon on the mode popup item if that exists, or else on the
   * mode's own item. It also updates selected_mode_index and the current sticker. Every other mode
   * is unchecked. Turning a mode off also clears the sticker's tool and the edit status.
   */
  void onModeSelected(int actionId, boolean selected) {
    MenuItem actionMenuItem=findToolbarMenuItem(R.id.action_svg_mode_popup); //if !=null-used as activity button
    for(int i=0;i<MODE_ACTIONS.length;i++){
      int actionRec=MODE_ACTIONS[i];
      if(actionId==actionRec){
        if(actionMenuItem!=null){
          if(selected){
            actionMenuItem.setIcon(MODE_ICONS_SELECTED[i]);
          }
          else {
            actionMenuItem.setIcon(R.drawable.ic_group_work_white_24dp);
          }
        }
        else{
          MenuItem actionItem=findToolbarMenuItem(MODE_ACTIONS[i]);
          if(actionItem!=null){
            if(selected) {
              actionItem.setIcon(MODE_ICONS_SELECTED[i]);
              actionItem.setChecked(true);
            }
            else {
              actionItem.setChecked(false);
              actionItem.setIcon(MODE_ICONS[i]);
            }
          }
        }

        if(selected)
          selected_mode_index =i;
        else{
          selected_mode_index =-1;
        }
        if(svg.getCurrentItem()!=null) {
          svg.getCurrentItem().setModeSelected( selected);
          if(!selected) {
            svg.getCurrentItem().setSelectedTool(null);

            //last selected curve|line
            svg.setEditStatus(null);
          }
        }
      }
      else {                            //cancel others
        actionRec=MODE_ACTIONS[i];
        uncheckToolbarIcon(actionRec, MODE_ICONS[i]);
      }
    }
    updateSvgView();
  }
  /**
   * Toggles a group action from groupMenu, which must be non-null. Group enters GROUP mode and
   * shows done and cancel. Ungroup dissolves the clicked object's group at once, or waits for a
   * touch. Edit object toggles isEditGroup. Any other id throws.
   */
  void onGroupActionSelected(int actionId, boolean selected) {
    curGroup=null;
    SVG.SvgObject curObj=svg.getClicked();
    MenuItem item=groupMenu.getMenu().findItem(actionId);
    int icon = 0;
    Integer msgId=null;
    Drawable d=null;
    if(actionId==R.id.action_svg_group) {
      icon = R.drawable.menu_group_48_48;
      msgId=selected?R.string.svg_group_select:null;
      makeMenuItemsVisible(selected, svgMenuItemDoneCancel);
    } else if(actionId==R.id.action_svg_ungroup) {
      icon = R.drawable.menu_ungroup_48_48;
      makeMenuItemsVisible(selected, svgMenuItemCancel);
    } else if(actionId==R.id.action_svg_group_edit_object) {
      icon = R.drawable.menu_group_edit_48_48;
      if(selected) {
        SVGBuilder.isEditGroup =true;
      }
      else{
        SVGBuilder.isEditGroup =false;
      }

    } else{
      throw new RuntimeException("Unsupported group action");
    }
    // The checked item's icon gets a border, and unchecking puts the generic group-operations icon
    // back.
    if(selected){
      item.setChecked(true);
      d=getSelectedDrawable(icon);
    }
    else {
      item.setChecked(false);
      d=getResources().getDrawable(R.drawable.menu_group_operations_48_48);
    }
    //update menu item icon
    if(groupActionItem!=null)
      groupActionItem.setIcon(d);

    if(msgId!=null)
      showToast(msgId);

    try {
      if (selected) {
        if (actionId == R.id.action_svg_group) {
          createForm = CREATE_FORM.GROUP;
          groupMenu.getMenu().findItem(R.id.action_svg_ungroup).setChecked(false);
        } else if (actionId == R.id.action_svg_ungroup) {
          groupMenu.getMenu().findItem(R.id.action_svg_group).setChecked(false);
          if (curObj != null && curObj.isInGroup()) {
            // An object already in a group is ungrouped at once, without waiting for a touch.
            onGroupDelete(curObj);
          } else {
            createForm = CREATE_FORM.UNGROUP;
            showToast(R.string.svg_ungroup_select);
          }
        }
      } else {
        // Leaving any group action ends the mode and stores the result as a new version.
        createForm = null;
        curGroup = null;
        onSaveSvgLocal();
      }
    }catch (Throwable e){
      showWrongDataMsg(e);
    }


  }
  void showWrongDataMsg(Throwable e){
    Toast.makeText(this, getString(R.string.svg_wrong_data)+" "+e.getMessage(), Toast.LENGTH_LONG).show();
  }

    void onModeImageActionSelected(int actionId, boolean checked) {
        // Checks the chosen image action and unchecks the others in the popup. Checking crop
        // starts cropping, and checking uncrop removes the crop. Unchecking crop commits the crop
        // through onCropEnd.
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
                popupImageActions.getMenu().findItem(MODE_IMAGE_ACTIONS[index]).setChecked(false);
            }
        }
    }

    /**
     * The chosen size, or 12 points (index 4) when unchecked, becomes the current index and is
     * applied to the clicked text. The text is then rescaled into its shape on the UI thread.
     */
    void onFontSizeSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_font_size_popup);

        int l = FONT_SIZE_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == FONT_SIZE_ACTIONS[index]) {
                if (menuItem != null) {
                    if (checked) {
                        menuItem.setTitle(getString(FONT_SIZES_TITLE[index]));
                    } else {
                        menuItem.setTitle(getString(FONT_SIZES_TITLE[4]));
                    }
                }
                if (checked) {
                    setFontSizeIndex(index);
                } else {
                    setFontSizeIndex(4);
                }
            } else {
                uncheckToolbarIcon(FONT_SIZE_ACTIONS[index],null);
            }
        }
        updateSvgView();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scaleSelectedText();
            }
        });
    }

    /**
     * Rescales the clicked shape's sibling text. Rects use their intrinsic rect with SVG.PADDING,
     * ellipses use their largest embedded rect with no padding, and other objects are left alone.
     */
    void scaleSelectedText() {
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

    /**
     * Applies the chosen alignment, or centre (index 1) when unchecked, and updates the popup
     * icon.
     */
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
                    setTextAlignIndex(1);
                }
            } else {
                uncheckToolbarIcon(TEXT_ALIGN_ACTIONS[index], TEXT_ALIGN_ICONS[index]);
            }
        }
        updateSvgView();
    }

    /**
     * Starts from the current flags, changes only the touched one and recombines them. Example:
     * bold alone is 1, and checking italic then gives 11.
     */
    void onTextAppearanceSelected(int actionId, boolean checked) {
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

    /**
     * Applies the chosen marker, or index 0 when unchecked, and sets the icon on the marker popup
     * item, or on the item itself when there is no popup.
     */
    void onMarkerSelected(int actionId, boolean checked) {
        MenuItem menuItem = findToolbarMenuItem(R.id.action_svg_marker_popup);
        int l = MARKER_ACTIONS.length;
        for (int index = 0; index < l; ++index) {
            if (actionId == MARKER_ACTIONS[index]) {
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
                    setMarkerStyleIndex(0);
                }
            } else {
                uncheckToolbarIcon(MARKER_ACTIONS[index], MARKER_ICONS[index]);
            }
        }
        updateSvgView();
    }

    /**
     * Applies the chosen width, or index 0 when unchecked.
     */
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

    /**
     * Applies the chosen dash pattern, or index 0 when unchecked.
     */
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
     * Unchecks the item if it is found. A null icon leaves the icon as it is.
     */
    void uncheckToolbarIcon(int actionId, Integer icon) {
        MenuItem item = findToolbarMenuItem(actionId);
        if (item != null) {
            item.setChecked(false);
            if (icon != null)
                item.setIcon(icon);
        }
    }

    /**
     * Each predicate compares the active mode against one action id, and is false while no mode is
     * active.
     */
    boolean isScaleSelected() {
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

    /**
     * Same result as getCurrentTool: the tool of the active mode, or null.
     */
    StickerItem.TOOL getSelectedTool() {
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
        // Serializes the tree and posts it to the server, passing the navigation request on.
        // Unlike onSaveSvgLocal, it adds no version.
        if (svg == null) {
            return;// nothing to do
        }

        // The tree is parsed into the builder before getSvgDoc is read, in the same order as
        // onSaveSvgLocal.
        SVGBuilder.parse(svg.getRoot(), null);

        try {
            String mySvg = SVGBuilder.serializeSvg(SVGBuilder.getSvgDoc(), false);

            if (mySvg == null || mySvg.trim().isEmpty()) {
                Log.e("SvgEditorActivity", "Null or Empty SVG!!!!!!!!!");
                return;
            }
            postSvgText(mySvg, exitOrPage);

        } catch (Throwable e) {
            Log.e("SvgEditorActivity", "Failure", e);
        }
    }

    /**
     * Serializes the tree as a new version. Redo entries past currVersion are dropped first.
     * Example: [v0, v1, v2] at currVersion 1 becomes [v0, v1, new] at 2. The page is marked
     * unsaved, and updateSvg(true) reparses the text and stores it as the local copy.
     */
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
                versions = new ArrayList<String>(50);
            }
            // drop redo history beyond the current version
            while (versions.size() > currVersion + 1) {
                versions.remove(versions.size() - 1);
            }
            versions.add(mySvg);
            currVersion = versions.size() - 1;
            svgText = mySvg;
            isLatestSaved = false;
            Log.d("SvgEditorActivity", "onSaveSvgLocal New SVG:" + svgText);
            setupStackSizeMenu(currVersion);
            updateSvg(true);


        } catch (Throwable e) {
            Log.e("SvgEditorActivity", "Failed to save local SVG", e);
        }
    }

    /**
     * Renders the view to a JPEG file and offers it to a share chooser.
     */
    void onShare() {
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
        // Draws the shown picture onto white and writes it as a JPEG at quality 100. While a
        // LayerDrawable is shown, during a drag, the cast fails, and the method shows a message
        // and returns null.
        try {
            final File picFile = ActivityUtils.generateTempFile();
            Log.d("SvgEditorActivity","Output file:" + picFile.getAbsolutePath());
            final Bitmap bitmap;

            try {
                PictureDrawable pictureDrawable = (PictureDrawable) svgView.getDrawable();
                bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                // The white fill goes under the picture, so transparent parts come out white in
                // the JPEG.
                canvas.drawPaint(paint);
                canvas.drawPicture(pictureDrawable.getPicture());
            }catch(Throwable e) {
                Log.e("SvgEditorActivity","Failed share pic",e);
                showMessage(getString(R.string.svg_share_failed));
                FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar",null,getString(R.string.svg_share_failed));
                return null;
            }

            FileOutputStream fos = new FileOutputStream(picFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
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

    protected File makeSvgImagePNG() {
        // Same as makeSvgImage, but writes a PNG. makeAndAttachSVGPicture uses it for the
        // snapshot.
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
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);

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
        // Starts the chooser only for an existing regular file. Otherwise it shows an error and
        // returns false.
        boolean exists = false;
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
        // The URI authority is the package name plus ".fileprovider", which must match the
        // provider the app declares.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("image/*");
        final String pname = App.getApplication().getPackageName();
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.getApplication(), pname + ".fileprovider", file));
        return share;
    }

    //
    // Undo/Redo
    //
    void loadCurrentSvg() {
        // Shows versions[currVersion]. It clears the selection and the group being built, marks
        // the page unsaved and resets the aspect, so onToolbarMeasured measures and parses again.
        // Parsing with false leaves the local copy as it is.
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
        // At the oldest version nothing is stepped back, and that version is reloaded.
        if (versions == null) return;
        if (currVersion > 0) {
            currVersion--;
        }
        loadCurrentSvg();
    }

    void onRedo() {
        // At the newest version nothing is stepped forward, and that version is reloaded.
        if (versions == null) return;
        if (currVersion < versions.size() - 1) {
            currVersion++;
        }
        loadCurrentSvg();
    }

    //
    // Objects Management
    //
    void onDeleteSvg() {
        // Removes the clicked object, saves a version and clears the selection and the toolbar.
        // With nothing clicked it only shows a hint.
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
            onSaveSvgLocal();

            svg.setCurrentItem(null);
            svg.setClicked(null);
            setupToolbar(null);
            updateSvgView();
        }
    }

    /**
     * Adds a 100 by 100 rectangle at the origin and saves a version if it was created.
     */
    void onRect() {
        if (svg == null) {
            return;// nothing to do
        }

        if (SVGBuilder.createNewRect(svg, 0, 0, 100, 100, false) != null) {
            onSaveSvgLocal();
            updateSvgView();
        }
    }

    /**
     * Adds an ellipse and saves a version if it was created.
     */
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
        // A checked item gets the bordered icon, and an unchecked one gets the plain icon.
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

    /**
     * Enters line mode. The next touch-down starts a path, and onUp leaves the mode.
     */
    void onLine()
    {
        createForm = CREATE_FORM.LINE;
        setViewBtnChecked(true, menuItemLine, R.drawable.ic_mode_edit_white_24dp);
    }

    void onCurve()
    {
        createForm = CREATE_FORM.CURVE;
        setViewBtnChecked(true, menuItemCurve, R.drawable.ic_gesture_white_24dp);
    }

    void onCrop()
    {
        SVG.Rect.RectClip rectClip = SVGBuilder.createNewRectClip(this.svg, null, null, this.svg.getClicked());
        updateSvgViewAndTouch(rectClip);
        showToast(R.string.svg_image_crop_message_edit);
    }

    /**
     * Finds the image from the clicked object: the image itself, or, for a clip rect, the first
     * child of its grandparent group. It removes the crop, saves and resets the image button.
     */
    void onRestoreCrop()
    {
        SVG.SvgObject svgObject = svg.getClicked();
        SVG.Image image = null;
        if(svgObject instanceof SVG.Image)
        {
            image = (SVG.Image) svgObject;
        }else if(svgObject instanceof SVG.Rect.RectClip)
        {
            SVG.Group svgGroup = (SVG.Group) ((SVG.SvgObject) svgObject.parent).parent;
            image = (SVG.Image) svgGroup.getChildren().get(0);
        }
        image.removeCrop();
        onSaveSvgLocal();
        updateSvgView();
        restoreImageactionBtn();
    }

    /**
     * Left turns by -90 degrees and right by 90, around the object's rotation centre, then saves a
     * version.
     */
    void onRotate90(boolean isLeft)
    {
        SVG.SvgObject clickedSvgObject = svg.getClicked();
        if(clickedSvgObject==null)
        {
            showToast(R.string.svg_image_rotate_select);
            return;
        }
        float centerPoint[] = clickedSvgObject.getRotationCenter();
        Log.d("SvgEditorActivity", " Rotate center. X:"+centerPoint[0]+" Y:"+centerPoint[1]);
        clickedSvgObject.rotate(isLeft?-90.0:90.0, centerPoint);
        onSaveSvgLocal();
        updateSvgView();
    }

    /**
     * Called with true for the horizontal-flip item. Flips the clicked object, then saves a
     * version.
     */
    void onFlip(boolean isVertical)
    {
        SVG.SvgObject clickedSvgObject = svg.getClicked();
        if(clickedSvgObject==null)
        {
            showToast(R.string.svg_image_flip_select);
            return;
        }
        clickedSvgObject.flip(isVertical);
        onSaveSvgLocal();
        updateSvgView();
    }

    /**
     * Front moves the object to the last level, SVGBuilder.getNumberOfLevels minus 1, and back
     * moves it to level 0. The selection number is reset, because the move changes object order.
     */
    void onFlipLevel(boolean isTop)
    {
        SVG.SvgObject clickedSvgObject = svg.getClicked();
        if(clickedSvgObject==null)
        {
            showToast(R.string.svg_image_flip_level_select);
            return;
        }
        int level  = 0;
        if(isTop)
        {
            level = SVGBuilder.getNumberOfLevels(svg.getRoot())-1;
        }
        SVGBuilder.sendToLevel(svg, clickedSvgObject, level);

        //change current index
        currSvgObjectNmb = -1;
        Log.d("SvgEditorActivity", "currSvgObjectNmb in onFlipLevel:"+currSvgObjectNmb);


        onSaveSvgLocal();
        updateSvgView();
    }

    /**
     * Moves one level up or down. A move past either end is ignored. Example: with 3 levels, level
     * 2 moved up becomes 3, which is above 2, so nothing happens.
     */
    void onUpDown(boolean isUp)
    {
        SVG.SvgObject clickedSvgObject = svg.getClicked();
        if(clickedSvgObject==null)
        {
            return;
        }

        int level = SVGBuilder.getLevel(svg, clickedSvgObject);
        if(isUp)
        {
            level++;
        }else
        {
            level--;
        }

        if(level<0 || level>(SVGBuilder.getNumberOfLevels(svg.getRoot())-1) )
        {
            return;
        }

        SVGBuilder.sendToLevel(svg, clickedSvgObject, level);

        //change current index
        currSvgObjectNmb = -1;
        Log.d("SvgEditorActivity", "currSvgObjectNmb in onUpDown:"+currSvgObjectNmb);

        onSaveSvgLocal();
        updateSvgView();
    }

    void restoreImageactionBtn()
    {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_photo_library_white_24dp);
        imageMenuItem.setIcon(drawable);
    }

    /**
     * Redraws on the UI thread. For a clip rect it maps the rect's centre through its matrix into
     * view coordinates and sends a synthetic touch there after 200 ms.
     */
    public void updateSvgViewAndTouch(final SVG.Rect.RectClip rectClip)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                svgView.setSVG(svg);

                if(rectClip == null)
                {
                    return;
                }

                RectF cropRect = new RectF (rectClip.getIntristicRect());
                Matrix matrix = new Matrix(rectClip.matrix);
                float pts[] = new float[2];
                pts[0] = cropRect.centerX();
                pts[1] = cropRect.centerY();
                matrix.mapPoints(pts);

                doTouch(pts[0], pts[1], 200);
            }
        });

    }
    /**
     * Creates the main-looper handler on first use.
     */
    void initHandleUI()
    {
        if(handleUI == null || handleUI.getLooper()==null)
        {
            handleUI = new Handler(Looper.getMainLooper());
        }
    }
    /**
     * new Handler() binds to the calling thread's looper, so the first caller decides which thread
     * runs posted work.
     */
    void initHandle()
    {
        if(handler == null || handler.getLooper()==null)
        {
            handler = new Handler();
        }
    }

    /**
     *
     * @param xValue in view coordinate
     * @param yValue  in view coordinate
     * @param milliseconds delay before the touch
     */
    void doTouch(final float xValue, final float yValue, int milliseconds)
    {
        // Waits the given time on the main looper, then queues the touch.
        initHandleUI();
        handleUI.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                SvgEditorActivity.this.doTouch(xValue, yValue);

            }
        }, milliseconds);
    }

    void doTouch(final float xValue, final float yValue)
    {
        // Dispatches only an ACTION_DOWN, with the event time 100 ms after the down time. The
        // touch listener therefore runs onSelect, and no up event follows.
        initHandleUI();
        handleUI.post( new Runnable()
        {
            @Override
            public void run()
            {
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;

                MotionEvent downEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        xValue,
                        yValue,
                        0
                );
                svgView.dispatchTouchEvent(downEvent);
            }
        } );
    }

    void onCropEnd()
    {
        saveCropping();
        svgView.setStickerItem(null);
        if(svgView.getSvgObject()!=null)
        {
            svgView.getSvgObject().isEdit = false;
        }
        svgView.setSvgObject(null);
        svg.setClicked(null);
        base = null;
        onSaveSvgLocal();
        updateSvgView();
    }

    void postSvgText(String svgText, Integer ...exitOrPage)
    {
        this.exitOrPage = exitOrPage;

        setProgressStatus(true);
        if (C8Util.c867OrLater())
        {
            try
            {
                C8User user = App.getApplication().getC8user();
                UploadService.startUpload(ActivityUtils.changeSvg870Request(user, reviewNode.getUrl(), pageNode.getUrl(),
                        (aspect[0]/aspect[1])+"", getSvgTextViewable(svgText)));

            } catch (Exception exc)
            {
                Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
            }
        }else
        {
            //call http
            NetworkRepositorySVG svgRep = new NetworkRepositorySVG();
            svgRep.setC8ResponseLiveData(httpChangeSVGResponseViewModel);
            RequestInfoWrapper requestInfoWrapper = new RequestInfoWrapper(svgText);
            svgRep.setUserData(requestInfoWrapper);
            svgRep.changeSvg(TAG_REQUEST, reviewNode.getUrl(), pageNode.getUrl(), (aspect[0]/aspect[1])+"", getSvgTextViewable(svgText));
        }
    }

    public void onSetSvgFinsished()
    {
        isLatestSaved = true;
        setProgressStatus(false);
        resetSavedSvg();
        if(exitOrPage != null && exitOrPage.length>0)
        {
            if(exitOrPage.length<=1)
            {
                goBack();
            }else
            {
                openPageNow(exitOrPage[1]);
            }
            exitOrPage = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        Log.d("SvgEditorActivity", "onActivityResult");

        if (resultCode != Activity.RESULT_OK)
        {
            setProgressStatus(false);

            Log.i("SvgEditorActivity", "Operation failed or cancelled");
            return;
        }

        if( (requestCode == CODE_IMAGE_SELECT) && (returnIntent != null) )
        {
            selectedImageNodes = (ArrayList<IC8NodeImage>) returnIntent.getSerializableExtra("com.melritia.libuic8.returned_nodes");
            if(selectedImageNodes!=null)
            {
                for (IC8NodeImage node : selectedImageNodes)
                {
                    Log.d("SvgEditorActivity", "Adding image from " + node.toString());
                }
            }
        }else if(requestCode == RESULT_CODE_PHOTO )
        {
            String filePath = null;
            if(imagePath != null)
            {
                Log.i("SvgEditorActivity", "========Picture taken");
                setProgressStatus(true);
                filePath = imagePath.getAbsolutePath();

                long start = System.currentTimeMillis();
                File file = ActivityUtils.rotateExifImage(filePath, false);
                if(file == null )
                {
                    Log.e("SvgEditorActivity", "Fail to convert Exif file");
                    return;
                }
                Log.i("SvgEditorActivity", "========Exif rotation time:"+(System.currentTimeMillis() - start)+" ms");
            }
            // A null path reaches upload, which reports the error for a missing file.
            upload(filePath, false);

            if(filePath != null && !filePath.trim().isEmpty() && ActivityUtils.isSaveGallery())
            {
                ActivityUtils.galleryAddPic(this, filePath);
            }

            //reset gallery data
            resetSelectedGalleryImages(1);
        }else if(requestCode == RESULT_CODE_GALLERY)
        {
            Log.i("SvgEditorActivity", "Gallery choosen");
            if(returnIntent == null)
            {
                setProgressStatus(false);
                Toast.makeText(this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
                return;
            }
            String [] filePaths = returnIntent.getStringArrayExtra("all_path");
            resetSelectedGalleryImages(filePaths != null ? filePaths.length : 0);


            if(filePaths != null && filePaths.length>0)
            {
                setProgressStatus(true);
                for(String path:filePaths)
                {
                    Log.d("SvgEditorActivity", "==========Image path:"+path);
                    File file = ActivityUtils.rotateExifImage(path, false);
                    if(file == null )
                    {
                        Log.e("SvgEditorActivity", "Fail to convert Exif file ");
                    }else
                    {
                        upload(file.getAbsolutePath(), false);
                    }
                }
            }else
            {
                setProgressStatus(false);
            }
        }
    }

    private void generateTempFolder()
    {
        imagePath = new File(Environment.getExternalStorageDirectory() + File.separator + "temp_image_selection");
        if (!imagePath.exists())
        {
            try{
             imagePath.mkdirs();
             imagePath.setWritable(true, false);
         } catch (Throwable t){}
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        SVGBuilder.isEditGroup = false;

        Log.d("SvgEditorActivity", "On restore");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(KEY_IMAGE_DIR, this.imagePath);

        outState.putString(KEY_SVG, this.svgText);
        outState.putBoolean(KEY_SVG_SAVED, isLatestSaved);
        if(this.selectedImageNodes!=null)
        {
            outState.putSerializable("com.melritia.libuic8.returned_nodes", this.selectedImageNodes);
        }
        //versions and current index
        outState.putSerializable("com.melritia.libuic8.svg_versions", this.versions);
        outState.putInt("com.melritia.libuic8.svg_version_number", this.currVersion);
        outState.putInt("com.melritia.libuic8.svg_current_selection", this.currSvgObjectNmb);

        //comment
        outState.putStringArray(KEY_COMMENTS, this.comments);

        super.onSaveInstanceState(outState);
    }


    void onMove(float x, float y, float[] startCoordinate)
    {
        if(svg == null)
        {
            return;
        }
        if ( (createForm == CREATE_FORM.GROUP ) ||  (createForm == CREATE_FORM.UNGROUP ) )
        {
            return;
        }

        Log.d("SvgEditorActivity", "Move to  X:"+x+" Y:"+y+" Start X:"+startCoordinate[0]+" Y:"+startCoordinate[1]+" Status:"+svg.getEditStatus().name()+ " CREATE_FORM:"+(this.createForm==null?"no":this.createForm.name()));

        // The group modes returned above, so a non-null createForm here is LINE or CURVE.
        if(  ((x!=startCoordinate[0])||(y!=startCoordinate[1])) &&  (this.createForm != null) )
        {
            if(tempPath!=null)
            {
                try
                {
                    SVG.Group group = SVGBuilder.createNewGroup(svg);
                    group.id = SVGBuilder.getUniqueId();
                    SVGBuilder.setTempPathToSVG(group, tempPath);
                    SVGBuilder.setTempPathToSVG(group, tempPathSibling);

                    svgView.setSvgObject(tempPath);
                    svg.setClicked(tempPath);

                    if(base == null )
                    {
                        base = svg.getBaseDrawable();
                    }
                } catch (Throwable t)
                {
                    Log.e("SvgEditorActivity", "Failed to add path", t);
                    return;
                }
            }

            // Set to null after the first insertion, so later moves only extend the path.
            tempPath = null;
            tempPathSibling = null;
            
            onFormCreate(x, y, startCoordinate);
            PictureDrawable longPic = svg.getEditableDrawable();
            Drawable[] darray = { base, longPic };
            LayerDrawable layers = new LayerDrawable(darray);
            svgView.setImageDrawable(layers);
        }



        SVG.SvgObject svgObject = svg.getClicked();
        if(svgObject == null)
        {
            return ;
        }
        if(svg.getCurrentItem()!=null && ((x!=startCoordinate[0])||(y!=startCoordinate[1])))
        {
            svgObject.isEdit = true;
            svgView.setSvgObject(svgObject);
            svgView.setStickerItem(svg.getCurrentItem());

            if(svgView.getSvgObject()!=null && svgView.getSvgObject() instanceof SVG.Path)
            {
                SVG.Path path = (SVG.Path) svg.getClicked();
                // A path with no touched anchor picks its touched part from the current point.
                if(path.touchedAnchor<0)
                {
                    path.reSelectInternal(x,y);
                }
            }


            if(base == null )
            {
                base = svg.getBaseDrawable();
            }
            SVG.EDIT_STATUS editStatus = svg.getEditStatus();
            // A null, idle or move status shifts the object.
            if(editStatus == null || editStatus == SVG.EDIT_STATUS.STATUS_IDLE || editStatus == SVG.EDIT_STATUS.STATUS_MOVE)
            {
                onShift(x, y, startCoordinate);
            }else if(editStatus == SVG.EDIT_STATUS.STATUS_ROTATE)
            {
                onRotate(x, y, startCoordinate);
            }else if(editStatus == SVG.EDIT_STATUS.STATUS_SCALE)
            {
                onScale(x, y, startCoordinate);
            }

            PictureDrawable longPic = svg.getEditableDrawable();
            Drawable[] darray = { base, longPic };
            LayerDrawable layers = new LayerDrawable(darray);
            svgView.setImageDrawable(layers);
        }

        // The origin follows the finger, so each move uses the change since the last event.
        // Example: down at (100,100), move to (110,105) shifts by (10,5), then (115,105) shifts by
        // (5,0).
        startCoordinate[0] = x;
        startCoordinate[1] = y;
    }

    void startTreeObserver()
    {
        if(textView.getTag(R.layout.svg_humberto)==null)
        {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            textView.setTag(R.layout.svg_humberto, new Integer(7));
        }
    }

    void stopTreeObserver()
    {
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        textView.setTag(R.layout.svg_humberto, null);
    }

    void onFormCreate(float x, float y, float[] startCoordinate)
    {
        float px = x - startCoordinate[0];
        float py = y - startCoordinate[1];
        svgView.getSvgObject().createObject(x, y, px, py);
    }

    void onCreatingObject(float x, float y, float[] startCoordinate)
    {
        Log.d("SvgEditorActivity", "Creating " + svgView.getSvgObject().toString());
        svgView.getSvgObject().addMovingPoint(x, y);
    }

    void onShift(float x, float y, float[] startCoordinate)
    {
        //shift clicked one.
        float px = x - startCoordinate[0];
        float py = y - startCoordinate[1];

        svgView.getSvgObject().shift(px, py);
    }

    void onRotate(float x, float y, float[] startCoordinate)
    {
        svgView.getSvgObject().rotate(startCoordinate[0], startCoordinate[1], x, y);
    }

    void onScale(float moveX, float moveY, float[] startCoordinate)
    {
        StickerItem.KNOB knob = svgView.getStickerItem().getSelectedKnob();
        if(knob  == null)
        {
            Log.d("SvgEditorActivity", "No selected knob");
            return;
        }
        if(svgView.getSvgObject().siblingObject!=null && svgView.getSvgObject().siblingObject instanceof SVG.Text)
        {
            startTreeObserver();
        }
        svgView.getSvgObject().scale(startCoordinate[0], startCoordinate[1], moveX, moveY, knob);
    }

    // ----------------------------------- Touch handling

    void onUp(float x, float y) {
        // Ends a touch. It stops the text observer, leaves the group modes alone, and finishes the
        // edited object. The rotate and scale tools keep their status for the next drag. Anchor
        // delete runs at the up point. A clip edit keeps its sticker, and anything else saves a
        // version. Line or curve mode ends here.
        Log.d("SvgEditorActivity", "------------------------onUp in  X:" + x + " Y:" + y + " Status:" + svg.getEditStatus().name());

        stopTreeObserver();

        if (createForm == SvgEditorActivity.CREATE_FORM.GROUP || createForm == SvgEditorActivity.CREATE_FORM.UNGROUP) {
            return;
        }

        if (svgView.getSvgObject() != null) {
            final SVG.SvgObject object = svgView.getSvgObject();
            object.isEdit = false;
            base = null;

            // When ACTION_UP we set edit status to IDLE
            // Exceptions for scale and rotate because the must continue dragging the items.
            SVG.EDIT_STATUS status = SVG.EDIT_STATUS.STATUS_IDLE;

            if (isRotateSelected()) {
                status = SVG.EDIT_STATUS.STATUS_ROTATE;
            } else if (isScaleSelected()) {
                status = SVG.EDIT_STATUS.STATUS_SCALE;
            }
            svg.setEditStatus(status);
            if (isAchorDeleteSelected())
                object.deleteSelectedInternal(x, y);

            // Prepare Object to create new curve,line...
            object.onEditFinished(createForm);
            if (!object.isClipEditting()) {
                Log.d("SvgEditorActivity", "onUp");
                svgView.setStickerItem(null);
                onSaveSvgLocal();
            } else {
                Log.d("SvgEditorActivity", "onUp Clipping mode");
                // Keep the object selected while clipping
                StickerItem sticker = new StickerItem(this);
                sticker.init(object, svgView, false);
                // Save/Replace current Sticker in SVG object. Must be before setStickerItem
                svg.setCurrentItem(sticker);
                svgView.setStickerItem(sticker);
                svg.setCurrentItem(sticker);
                svgView.setSVG(svg);
            }
        }
        // Once the line or curve is drawn, the drawing mode is switched off
        if (createForm == CREATE_FORM.CURVE || createForm == CREATE_FORM.LINE) {
            createForm = null;
            setViewBtnChecked(false, menuItemLine, R.drawable.ic_mode_edit_white_24dp);
            setViewBtnChecked(false, menuItemCurve, R.drawable.ic_gesture_white_24dp);
        }
    }


    /**
     * Only logs. A cancelled gesture leaves the object where the last move put it.
     */
    void onCancel(float x, float y) {
        Log.d("SvgEditorActivity", "Cancel in  X:" + x + " Y:" + y);
    }

    /**
     * No create mode means selection and editing, and any create mode goes to onSelectCreateForm.
     */
    void onSelect(float x, float y) {
        Log.d("SvgEditorActivity", "-------------- onSelect Touch X:" + x + " Y:" + y);
        if (createForm == null) {
            onSelectEdit(x, y);
        } else {
            onSelectCreateForm(x, y);
        }
    }

    /**
     * Add path to the given place (x,y), or group/ungroup the touched object
     */
    void onSelectCreateForm(float x, float y) {

        // In line or curve mode, starts a path and its sibling at the point. In group modes, adds
        // the touched object to the group or dissolves its group, or warns when nothing is there.
        Log.d("SvgEditorActivity", "-------------- onSelectCreateForm Touch X:" + x + " Y:" + y + " createForm:" + createForm.name());

        // Nothing to do without a loaded SVG
        if (svg == null) {
            return;
        }
        svg.setEditStatus(SVG.EDIT_STATUS.STATUS_CREATE);

        if (createForm == SvgEditorActivity.CREATE_FORM.LINE || createForm == SvgEditorActivity.CREATE_FORM.CURVE) {

            // Add new Path to the SVG document by touching the SVG ViewPort
            tempPath = SVGBuilder.createPath(svg, x, y);
            tempPath.isLine = createForm == SvgEditorActivity.CREATE_FORM.LINE;
            tempPathSibling = SVGBuilder.createSiblingPath(svg, tempPath, x, y);
            tempPathSibling.isLine = createForm == SvgEditorActivity.CREATE_FORM.LINE;
        } else {

            // --- Find the touched object to group or ungroup
            final SVG.SvgObject intersection = SVGBuilder.find(new float[]{x, y}, svg.getRoot());
            if (intersection != null) {
                if (createForm == CREATE_FORM.GROUP) {
                    onGroupAddObject(intersection);
                } else if (createForm == CREATE_FORM.UNGROUP) {
                    onGroupDelete(intersection);
                }
            } else
                Snackbar.make(getWindow().getDecorView(), R.string.svg_operation_warning, Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * @param object selected object to be added to the group
     */
    void onGroupAddObject(SVG.SvgObject object) {
        // An object already in another group brings its whole grouping group in. The first object
        // creates the chain curGroup, child with identity transform, child, then
        // curGroupTranslate, which holds the objects. After each move, the chain is re-centred and
        // the group is selected with the group tool.
        SVG.SvgObject obj = object;
        // --- Check if out of group
        if (object.isInGroup()) {
            final SVG.Group groupingGroup = object.getGroupingGroup();
            // Reads as (curGroup set AND a different id) OR curGroup null, so only the group being
            // built keeps its own members apart.
            if (curGroup != null && !curGroup.id.equals(groupingGroup.id) || curGroup == null) {
                Log.d("SvgEditorActivity", "Adding Group " + groupingGroup.id + " to a new group");
                obj = groupingGroup;
            }
        }

        // --- Create head group
        if (this.curGroup == null) {
            try {
                // Internal group for operation with objects
                this.curGroup = SVGBuilder.createNewGroupingGroup(svg);
                final SVG.Group group = SVGBuilder.createChildGroup(this.curGroup);
                // Two more nested child groups; the innermost one holds the grouped objects
                group.transform = new Matrix();
                this.curGroupTranslate = SVGBuilder.createChildGroup(SVGBuilder.createChildGroup(group));

            } catch (Throwable e) {
                Log.e("SvgEditorActivity", "Failed to create new group", e);
                return;
            }
        }
        this.curGroupTranslate.moveObject(obj);

        float[] trans = getGroupTranslate(this.curGroup);
        applyTranslate(this.curGroup, trans);

        // Create StickerItem and mark the group with dotted rectangle from the StickerItem
        StickerItem sticker = new StickerItem(this);
        sticker.setSelectedTool(StickerItem.TOOL.TOOL_GROUP);
        sticker.init(this.curGroup, svgView, false);
        svg.setClicked(this.curGroup);
        svg.setCurrentItem(sticker);
        svgView.setSvgObject(this.curGroup);

        // Selects the group
        selectObject(this.curGroup);

        Log.d("SvgEditorActivity", "==========Finished adding object to the group=============");
    }

    /**
     * Maps the group's centre through the inverse of its parent's prev matrix into the parent's
     * coordinates. Example: a parent matrix scaling by 2 maps the centre (200,100) to (100,50).
     */
    static float[] getGroupTranslate(final SVG.Group group) {
        final RectF intristicRect = group.getIntristicRect();

        float cx = intristicRect.centerX();
        float cy = intristicRect.centerY();


        // 1. Take the matrix of the parent canvas
        // 2. Calculate inverse matrix
        // 3. Map the center into the coordinate space of the parent group
        Matrix canvasMatrix = new Matrix(((SVG.Group) group.parent).prev);
        Matrix inverseMatrix = new Matrix();
        canvasMatrix.invert(inverseMatrix);

        // Center of the group to be translated
        final float[] pointToTranslate = {intristicRect.centerX(), intristicRect.centerY()};

        inverseMatrix.mapPoints(pointToTranslate);
        return pointToTranslate;
    }

    /**
     * Moves the outer group to the point and the innermost group back by the same amount. The
     * drawing stays in place, and the group's origin sits at its centre. Example: (100,50) gives
     * +100,+50 outside and -100,-50 inside.
     */
    static void applyTranslate(final SVG.Group grouingGroup, float[] pointToTranslate) {

        // The grouping group is translated to the point
        grouingGroup.transform = new Matrix();
        grouingGroup.transform.postTranslate(pointToTranslate[0], pointToTranslate[1]);

        // The group that holds the CHILDREN
        final SVG.Group groupToMove = grouingGroup.getChildGroup().getChildGroup().getChildGroup();
        // The children are translated back by the same amount
        groupToMove.transform = new Matrix();
        groupToMove.transform.postTranslate(-pointToTranslate[0], -pointToTranslate[1]);
    }

    /**
     * Makes the object the clicked one with a fresh sticker, which gets the group tool in group
     * mode. It then redraws and shows the toolbar for its type.
     */
    void selectObject(SVG.SvgObject object) {

        // Create StickerItem and mark the object with dotted rectangle from the StickerItem
        StickerItem sticker = new StickerItem(this);
        sticker.init(object, svgView, false);

        if (isGroupSelected()) {
            sticker.setSelectedTool(StickerItem.TOOL.TOOL_GROUP);
        }

        svg.setClicked(object);
        svg.setCurrentItem(sticker);
        svgView.setSvgObject(object);
        object.isSelected = true;

        updateSvgView();

        setupToolbar(object);
    }

    /**
     * Takes the clicked object or, if none, the touched object's grouping group. A group flagged
     * as grouping is dissolved, the mode ends and a version is saved. Otherwise a hint asks for a
     * grouped object.
     */
    void onGroupDelete(SVG.SvgObject object) {
        Log.d("SvgEditorActivity", " Delete group hosting object " + object.getClass().getName());
        // Pick up the previously selected group

        SVG.SvgObject clicked = svg.getClicked();
        if (clicked == null && object != null) {
            // Else take the grouping group of the touched object
            clicked = object.getGroupingGroup();
        }

        // Pick up the group
        if (clicked != null && clicked instanceof SVG.Group) {
            final SVG.Group group = (SVG.Group) clicked;

            if (group.group) {
                // Remove grouping and uncheck the ungroup menu item
                group.removeGrouping();
                createForm = null;
                groupMenu.getMenu().findItem(R.id.action_svg_ungroup).setChecked(false);
                if (groupActionItem != null)
                    groupActionItem.setIcon(this.getResources().getDrawable(R.drawable.menu_group_operations_48_48));

                // Hide the cancel menu items
                makeMenuItemsVisible(false, svgMenuItemCancel);

                // Update the changed SVG to local cache
                onSaveSvgLocal();
                updateSvgView();
                return;

            }
        }
        showToast(R.string.svg_ungroup_select);
    }

    /**
     * Finds the object to select. A touch inside the visible sticker keeps the current object.
     * Otherwise the tree is searched, and a grouped object stands for its group unless groups are
     * being edited. A knob under the touch keeps the previous object. The result goes to
     * selectClickedObject, and its number is remembered.
     */
    void onSelectEdit(float x, float y) {
        Log.d("SvgEditorActivity", "-------------- onSelectEdit Touch X:" + x + " Y:" + y);

        if (svg == null) {
            return;
        }

        SVG.SvgObject clicked;
        boolean sticker_in_bounds;

        boolean is_sticker_visible = isMoveSelected() || isAchorMoveSelected() || isAchorDeleteSelected();

        if (is_sticker_visible && svg.getCurrentItem() != null && svg.getCurrentItem().isInBounds(x, y)) {
            // Sticker item is clicked
            // IN this case clicked is not changed
            clicked = svg.getClicked();
            clicked.reSelectInternal(x, y);
            clicked.isSelected = true;

            // Make sure the StickerItem is mapped to the user selected object
            svgView.setSvgObject(clicked);
        } else {

            // So old object should be deselected
            if (svg.getClicked() != null)
                svg.getClicked().isSelected = false;

            // In this case we search SVG tree hierarchy
            clicked = SVGBuilder.find(new float[]{x, y}, svg.getRoot());
            if (clicked != null) {
                final SVG.SvgObject groupingGroup = clicked.getGroupingGroup();

                // If the selected object belongs to a group, and the group is not being edited, select the group
                if (groupingGroup != null && !SVGBuilder.isEditGroup) {
                    clicked = groupingGroup;
                }
                clicked.isSelected = true;
                Log.d("SvgEditorActivity", "=======Selected Object:" + clicked.getClass().getName());
            } else {
                Log.d("SvgEditorActivity", "======= No selected Object found");
            }

            // Leaving clip editing removes the cropping
            if ((clicked == null || !clicked.isClipEditting())) {
                // Leaving a clip edit removes the pending crop and saves a version if anything was
                // removed.
                if (removeCropping())
                    onSaveSvgLocal();
            }
        }

        SVG.EDIT_STATUS status = SVG.EDIT_STATUS.STATUS_IDLE;

        boolean is_anchor_action = isAchorMoveSelected() || isAchorDeleteSelected();
        StickerItem.KNOB knob = null;

        // If anchor action is not selected, thus we have to provide knobs (such as scaling rotation knobs)
        if (svg.getCurrentItem() != null && !is_anchor_action) {
            // Knobs are looked for only outside the anchor modes, because those modes use the
            // touch for anchors.
            knob = svg.getCurrentItem().getKnobSelected(x, y);

            if (knob == null
                    && isScaleSelected()
                    && (clicked != null && clicked == svg.getCurrentItem().getSvgObject() || clicked == null && knob != null)
                    ) {
                // Then select the closest knob if scale is selected
                knob = svg.getCurrentItem().findClosestKnob(x, y);
            }
            svg.getCurrentItem().setSelectedKnob(knob);
        }

        // If knob is selected keep the previously clicked object
        if (knob != null) {
            // A held knob keeps the previously clicked object even when the touch lies over
            // another one.
            clicked = svg.getClicked();
        }

        sticker_in_bounds = clicked != null && svg.getCurrentItem() != null && currSvgObjectNmb == clicked.numberGet()
                && svg.getCurrentItem().isInBounds(x, y);

        selectClickedObject(clicked, knob, sticker_in_bounds);

        // Remember the number of the selected object
        if (clicked != null) {
            // Recorded so the next touch can tell whether the same object was touched again.
            currSvgObjectNmb = clicked.numberGet();
            Log.d("SvgEditorActivity", "Selected object number:" + currSvgObjectNmb + " Clicked:" + clicked.getClass().getSimpleName());
        }
    }

    boolean removeCropping() {
        // Acts only while crop is active (index 0). It removes every clip rect from the tree, ends
        // the crop mode and resets the image button. It returns whether anything was removed.
        if (selected_mode_image_action_index != 0) return false;
        boolean cleaned = SVGBuilder.cleanClipRect(svg.getRoot());
        selected_mode_image_action_index = -1;
        imageMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_photo_library_white_24dp));
        return cleaned;
    }

    void saveCropping() {
        // Writes the edited clip rects into the tree of the shown document.
        SVGBuilder.saveClipRect(svg.getRoot(), svg);
    }

    /**
     * Installs a selection under the lock. A knob gives rotate or scale on the existing sticker. A
     * new object gets a new sticker with move status. The same object keeps its sticker only when
     * touched inside it. A null object clears everything. The active tool then overrides the
     * status, and the menus and the view are refreshed.
     */
    void selectClickedObject(SVG.SvgObject clicked, StickerItem.KNOB knob, boolean sticker_in_bounds) {
        Log.d("SvgEditorActivity", "selectClickedObject called");


        if (svg == null) {
            Log.e("SvgEditorActivity", "!!!!!!!!!!!!!!!!!! Error in selectClickedObject svg is null");
            return;
        }

        // Synchronized with other changes of the SVG hierarchy and the current item
        synchronized (lock) {
            try {
                SVG.EDIT_STATUS status;
                StickerItem sticker = null;

                // A knob of the sticker is touched
                if (knob != null) {
                    Log.d("SvgEditorActivity", "selectClickedObject knob != null");

                    StickerItem.TOOL tool = null;
                    if (knob == StickerItem.KNOB.KNOB_RIGHT_TOP || knob == StickerItem.KNOB.KNOB_LEFT_BOTTOM) {
                        Log.d("SvgEditorActivity", "selectClickedObject knob RIGHT_TOP or LEFT_BOTTOM");
                        status = SVG.EDIT_STATUS.STATUS_ROTATE;
                        tool = StickerItem.TOOL.TOOL_ROTATE;
                    } else if (knob == StickerItem.KNOB.KNOB_LEFT_TOP || knob == StickerItem.KNOB.KNOB_RIGHT_BOTTOM) {
                        Log.d("SvgEditorActivity", "selectClickedObject knob LEFT_TOP or RIGHT_BOTTOM");
                        status = SVG.EDIT_STATUS.STATUS_SCALE;
                        tool = StickerItem.TOOL.TOOL_SCALE;
                    } else {
                        status = SVG.EDIT_STATUS.STATUS_IDLE;
                    }

                    sticker = svg.getCurrentItem();
                    Log.d("SvgEditorActivity", " knob:" + knob.name());

                } else if (clicked != null) {
                    Log.d("SvgEditorActivity", "selectClickedObject knob is null. clicked != null");

                    StickerItem.TOOL tool = null;
                    status = SVG.EDIT_STATUS.STATUS_IDLE;

                    // The same object touched again keeps its sticker only inside the sticker's
                    // bounds, and with the move tool that becomes a move.
                    if (svg.getCurrentItem() != null && currSvgObjectNmb == clicked.numberGet()) {
                        if (sticker_in_bounds) {
                            sticker = svg.getCurrentItem();
                            if (knob == StickerItem.KNOB.KNOB_RIGHT_TOP || knob == StickerItem.KNOB.KNOB_LEFT_BOTTOM) {
                                status = SVG.EDIT_STATUS.STATUS_ROTATE;
                                tool = StickerItem.TOOL.TOOL_ROTATE;
                            } else if (knob == StickerItem.KNOB.KNOB_LEFT_TOP || knob == StickerItem.KNOB.KNOB_RIGHT_BOTTOM) {
                                status = SVG.EDIT_STATUS.STATUS_SCALE;
                                tool = StickerItem.TOOL.TOOL_SCALE;
                            } else {
                                if (isMoveSelected()) {
                                    status = SVG.EDIT_STATUS.STATUS_MOVE;
                                    tool = StickerItem.TOOL.TOOL_MOVE;
                                }
                            }
                        } else {
                            sticker = null;
                        }
                        Log.d("SvgEditorActivity", "Is in bounds:" + sticker_in_bounds + " knob:" + (knob != null ? knob.name() : "No knob selected"));
                    } else {
                        Log.d("SvgEditorActivity", "selectClickedObject knob is null. clicked != null svg.getCurrentItem() != null:" + svg.getCurrentItem() + " this.currSvgObjectNmb:" + currSvgObjectNmb + " clicked.numberGet():" + clicked.numberGet());

                        // We select new object
                        status = SVG.EDIT_STATUS.STATUS_MOVE;

                        // Create StickerItem and mark the object with dotted rectangle from the StickerItem
                        sticker = new StickerItem(this);

                        // A sticker is prepared only for objects that have a path.
                        if (clicked.getPath() == null) {
                            Log.e("SvgEditorActivity", "!!!!!!!!!!!!!Object has null path." + clicked.toString());
                        } else {
                            Log.d("SvgEditorActivity", "selectClickedObject currentItem.init");
                            sticker = sticker.init(clicked, svgView, selected_mode_index != -1);

                            Log.d("SvgEditorActivity", "svg.setCurrentItem(currentItem)");
                            // Set and initialize the sticker item.
                            svg.setCurrentItem(sticker);
                        }
                    }

                    // Keep the object selected, otherwise deselect it
                    if (sticker_in_bounds || knob != null || (status != null && status != SVG.EDIT_STATUS.STATUS_IDLE)) {
                        // A newly selected object has move status and stays selected. The same
                        // object touched outside its sticker, with no knob and no move tool, is
                        // deselected.
                        currSvgObjectNmb = clicked.numberGet();
                        Log.d("SvgEditorActivity", "=====currSvgObjectNmb Selected object number:" + currSvgObjectNmb + " Clicked:" + clicked.getClass().getSimpleName());
                    } else {
                        Log.d("SvgEditorActivity", "Deselect object");
                        currSvgObjectNmb = -1;
                        Log.d("SvgEditorActivity", "currSvgObjectNmb in Deselect object:" + currSvgObjectNmb);
                        status = SVG.EDIT_STATUS.STATUS_IDLE;
                        svgView.setSvgObject(null);
                        sticker = null;
                    }

                } else {
                    // Deselect all
                    Log.d("SvgEditorActivity", "Object not found or unsupported");
                    status = SVG.EDIT_STATUS.STATUS_IDLE;

                    currSvgObjectNmb = -1;
                    Log.d("SvgEditorActivity", "currSvgObjectNmb in Object not found or unsupported object:" + currSvgObjectNmb);

                    svgView.setSvgObject(null);
                    sticker = null;
                }

                // Install the current item and the clicked object
                Log.d("SvgEditorActivity", "selectClickedObject svg.setCurrentItem");
                svg.setCurrentItem(sticker);
                Log.d("SvgEditorActivity", "selectClickedObject svg.setClicked");
                svg.setClicked(clicked);
                setupToolbar(clicked);

                // The selected tool overrides the status
                if (isRotateSelected()) {
                    // The chosen mode decides the status whatever was touched, so a rotate mode
                    // rotates even on a plain body tap.
                    status = SVG.EDIT_STATUS.STATUS_ROTATE;
                } else if (isScaleSelected()) {
                    status = SVG.EDIT_STATUS.STATUS_SCALE;
                } else if (isMoveSelected()) {
                    status = SVG.EDIT_STATUS.STATUS_MOVE;
                }

                Log.d("SvgEditorActivity", "selectClickedObject svg.setEditStatus");

                // Anyway set the new status before drawing
                svg.setEditStatus(status);

                // Set the selected tool on the current item
                if (sticker != null) {
                    Log.d("SvgEditorActivity", "selectClickedObject currentItem != null");
                    StickerItem.TOOL tool = null;

                    if (isRotateSelected()) {
                        tool = StickerItem.TOOL.TOOL_ROTATE;
                    } else if (isScaleSelected()) {
                        tool = StickerItem.TOOL.TOOL_SCALE;
                    } else if (isMoveSelected()) {
                        tool = StickerItem.TOOL.TOOL_MOVE;
                    } else if (isGroupSelected()) {
                        tool = StickerItem.TOOL.TOOL_GROUP;
                    }

                    Log.d("SvgEditorActivity", "selectClickedObject currentItem.setSelectedTool");
                    sticker.setSelectedTool(tool);
                }

                // Setup menu items
                Log.d("SvgEditorActivity", "selectClickedObject setupMenu()");
                setupMenu();

                Log.d("SvgEditorActivity", "selectClickedObject updateSvgView()");
                updateSvgView();

                Log.d("SvgEditorActivity", "selectClickedObject prettyPrintSvg()");
                prettyPrintSvg();
            } catch (Throwable e) {
                Log.e("SvgEditorActivity", "!!!!!!!!!!!!!!Error in selectClickedObject", e);
            }
        }
    }

    /**
     * Counts pending asynchronous parser events and finishes loading when all are done
     * <p>
     * Counts pending asynchronous parser events; when none are left, hides the progress
     * and loads the selected images.
     */
    class AsyncParserListener implements IAsyncParserListener {
        /**
         * The parser adds one per asynchronous step and removes one when that step ends. updateSvg
         * handles the case where nothing was added during parsing.
         */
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

        @Override
        public void onDec() {
            count.getAndDecrement();
            // Checked after each decrement, so the step that brings the count to zero ends the
            // progress and starts image loading.
            if (count.get() <= 0) {
                //all preprocessing events finished
                //Run it on UI
                if (svg != null) {
                    SvgEditorActivity.this.runOnUiThread(new Runnable() {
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
     * DEBUG only
     */
    void printDebugTextView() {
        final String TOUCH_TAG = "SvgEditorActivity";

        Log.d(TOUCH_TAG, "setupTextView---------------");
        Log.d(TOUCH_TAG, "setupTextView. Font:" + SVGBuilder.FONT_SIZES[indexFontSize] + "pt" +
                " Text Size:" + textView.getTextSize() + "Px Box Width:" + textView.getLayout().getWidth() + " Height:" + textView.getLayout().getHeight());
        int lineCount = textView.getLayout().getLineCount();
        int lineStart = 0;
        String text = textView.getText().toString();
        for (int i = 0; i < lineCount; i++) {
            float width = textView.getLayout().getLineWidth(i);
            int lineEnd = textView.getLayout().getLineEnd(i);
            Log.d(TOUCH_TAG, "setupTextView. Line:" + i + " Width:" + width + " Text:" + text.substring(lineStart, lineEnd) + "-----");
            lineStart = lineEnd;
        }
    }

    /**
     * Re-evaluate the text position and re-scale the object
     */
    @Override
    public void setInputText(CharSequence text) {
        // Scales the new text into the clicked object. An ellipse uses its largest embedded rect
        // with no padding, and any other object its intrinsic rect with SVG.PADDING.
        if (svg == null) {
            return;
        }
        try {
            SVG.SvgObject svgO = svg.getClicked();
            if (svgO == null) {
                Log.e("SvgEditorActivity", "!!!!!!!!!!!Error. clicked SVG.SvgObject is null");
                return;
            }
            svgO.document.setTextView(textView);
            svgO.isEdit = true;
            RectF rect;
            float padding;
            if (svgO instanceof SVG.Ellipse) {
                SVG.Ellipse ell = (SVG.Ellipse) svgO;
                rect = ell.getMaxEmbeddedRect();
                padding = 0;
            } else {
                rect = svgO.getIntristicRect();
                padding = SVG.PADDING;

            }
            //Now set new text to clicked object
            SVG.scaleSiblingText(svgO, rect, padding, text.toString());
            Log.d("SvgEditorActivity", "setInputText:" + text);
        } catch (Throwable t) {
            Log.e("SvgEditorActivity", "Failed process text input", t);
        }
    }

    /**
     * Callback to detect if on layout is completed
     * It will allow to make calculation / re-evaluation locally
     */
    @Override
    public void onInputStarted() {
        // Watches textView's layout while the dialog is open, and creates the scale listener that
        // draws base and editable layers.
        if (svg == null) {
            return;
        }
        //Add listener for size change
        textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        SVG.SvgObject svgO = svg.getClicked();
        if (svgO != null) {
            svgO.document.setTextView(textView);
        }
        scaleListener = new TextScaleListener();
        Log.i("SvgEditorActivity", "Text input started");
    }

    /**
     * Callback when text input finished
     *
     * @param isCancelled true if cancel was clicked
     */
    @Override
    public void onInputFinished(boolean isCancelled) {
        // Stops watching, and drops the cached base layer and the scale listener. Cancelling a new
        // text undoes the version made when the text was created. Any other cancel keeps the tree
        // as it is, and a commit saves a version.
        if (svg == null) {
            return;
        }
        //Remove listener in such case!
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        SVG.SvgObject svgO = svg.getClicked();
        if (svgO == null) {
            Log.e("SvgEditorActivity", "!!!!!!!!!!!Error. clicked SVG.SvgObject is null");
            return;
        }
        svgO.isEdit = false;
        base = null;
        scaleListener = null;
        Log.i("SvgEditorActivity", "Text input finished. isCancelled:" + isCancelled);
        if (isCancelled) {
            if (isNewText) {
                isNewText = false;
                //remove such text on cancel(new text case only)
                onUndo();
            }
        } else {
            onSaveSvgLocal();
        }
    }

    @Override
    public StickerItem.TOOL getCurrentTool() {
        if (selected_mode_index < 0) {
            return null;
        }
        return MODE_TOOLS[selected_mode_index];
    }

    @Override
    public StickerItem.IMAGE_TOOL getCurrentImageTool() {
        if (selected_mode_image_action_index < 0) {
            return null;
        }
        return IMAGE_ACTION_TOOLS[selected_mode_image_action_index];
    }

    @Override
    public Integer getLineWidthIndex(int currIndex) {
        return HASH_LINE_WIDTH_INDEX.get(currIndex);
    }

    /**
     * Get marker index combined from arrow #1 and arrow #2
     *
     * @param markId1 -arrow#1 index
     * @param markId2 -arrow#2 index
     * @return 1-2 combined marker index (if both null -> none marker)
     */
    @Override
    public Integer getMarkerIndex(String markId1, String markId2) {
        Integer arrStart = getIndex(markId1);
        Integer arrEnd = getIndex(markId2);
        Integer markerIndex = null;
        if (arrStart == null) {
            if (arrEnd != null) {
                markerIndex = HASH_MARKER_STYLE_INDEX.get(arrEnd);
            }
        } else {
            if (arrEnd == null) {
                if (arrStart != null) {
                    markerIndex = HASH_MARKER_STYLE_INDEX.get(arrStart);
                }
            } else {
                // Example: end digit 3 and start digit 2 give 32, which maps to index 6. A pair
                // missing from the table gives null.
                int index = arrEnd * 10 + arrStart;
                markerIndex = HASH_MARKER_STYLE_INDEX.get(index);
            }
        }
        return markerIndex;
    }

    @Override
    public Integer getDashIndex(String dashArr) {
        return HASH_DASH_STYLE_INDEX.get(dashArr);
    }

    @Override
    public int getCurrDashArrayIndex() {
        return styleStrokeDashArrayIndex;
    }

    @Override
    public int getCurrMarkerIndex() {
        return indexMarkerStyle;
    }

    @Override
    public int getCurrLineWidthIndex() {
        return styleStrokeWidthIndex;
    }

    @Override
    public Integer getColorIndex(String centricColor) {
        // Lowercases the colour and looks it up. The keys come from Integer.toHexString of ARGB
        // values, so opaque red is "#ffff0000" with eight digits, and "#ff0000" finds no entry.
        if (centricColor == null) {
            return null;
        }
        centricColor = centricColor.toLowerCase();
        initColorHash();
        return HASH_COLOR.get(centricColor);
    }

    @Override
    public int getCurrColorLineIndex() {
        return indexColorLine;
    }

    @Override
    public int getCurrColorFillIndex() {
        return indexColorFill;
    }

    @Override
    public int getCurrColorTextIndex() {
        return indexColorText;
    }

    /**
     * Get centric color (if applicable)
     *
     * @param colorValue positive integer value for possible centric color
     * @return null or Centric color (#abcdef)
     */
    @Override
    public String getCentricColor(int colorValue) {
        // Returns the key at that position in palette order. Out-of-range values give null.
        String strColor = null;
        initColorHash();

        if (colorValue >= 0 && colorValue < HASH_COLOR.size()) {
            String keys[] = HASH_COLOR.keySet().toArray(new String[0]);
            strColor = keys[colorValue];
        }
        return strColor;
    }

    @Override
    public Integer getTextSizeIndex(int val) {
        return HASH_FONT_SIZE_INDEX.get(val);
    }

    @Override
    public int getCurrTextSizeIndex() {
        return indexFontSize;
    }

    @Override
    public int getCurrTextAlignIndex() {
        return indexTextAlign;
    }

    @Override
    public Integer getTextAlignIndex(String centricAlign) {
        return HASH_TEXT_ALIGN_INDEX.get(centricAlign);
    }

    @Override
    public void updateSvgView() {
        // Redraws on the UI thread under the same lock as selectClickedObject. When called from
        // another thread it returns before the drawing is done.
        SvgEditorActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Log.d("SvgEditorActivity", "<<<<updateSvgView started");
                    long time = System.currentTimeMillis();
                    svgView.setSVG(svg);
                    Log.d("SvgEditorActivity", ">>>>>updateSvgView finished in ms:" + (System.currentTimeMillis() - time));
                }
            }
        });
        Log.d("SvgEditorActivity", "Called updateSvgView");
    }

    @Override
    public int getCurrTextAppearanceIndex() {
        return indexTextAppearance;
    }

    @Override
    public final int getTextAppearanceIndex(String weight, String style, String decoration) {
        boolean opts[] = getAppearanceCheckedIndexes(weight, style, decoration);
        return getTextAppearanceIndex(opts[0], opts[1], opts[2]);
    }

    @Override
    public boolean[] getAppearanceCheckedIndexes() {
        return getAppearanceCheckedIndexes(indexTextAppearance);
    }

    /**
     * To initialize(get index) of text appearance
     *
     * @param textAppearanceIndex combined text appearance index
     * @return {isBold, isItalic, isUnderline}
     */
    public boolean[] getAppearanceCheckedIndexes(int textAppearanceIndex) {
        // Example: 111 gives true, true, true, and 10 gives false, true, false.
        return new boolean[]{textAppearanceIndex % 10 > 0, textAppearanceIndex % 100 >= 10, textAppearanceIndex >= 100};
    }

    @Override
    public void showMessage(String msg) {
        if (LifeCycleManager.getInstance().isActivityRunning(this)) {
            Snackbar.make(svgView, msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Update SVG
     *
     * @param saveSvg true to store the parsed svg as saved
     */
    public void updateSvg(boolean saveSvg) {
        // Parses svgText with a fresh parser into svg and attaches the text view and the editor.
        // With saveSvg set, it stores the text as the local copy. If no asynchronous step is
        // pending, it clears the progress and goes on to loadSelectedImages. On a parse failure
        // svg keeps its previous tree, and the steps below run on that tree.
        if (svgText == null || svgText.trim().isEmpty()) {
            Log.i("SvgEditorActivity", "updateSvg. No SVG");
            return;
        }
        //Free memory before parsing
        System.gc();
        // The version spinner is refreshed before each parse.
        setupStackSizeMenu(currVersion);
        parser = new SVGParser();
        Log.d("SvgEditorActivity", "Parser started with number:" + currSvgObjectNmb);
        // The selection number goes to the parser so the reparsed tree can mark that object.
        parser.currSvgObjectNmb = currSvgObjectNmb;
        AsyncParserListener listener = new AsyncParserListener();
        parser.parserListener = listener;
        // Progress stays on until the listener counts down to zero, or until the check below finds
        // nothing pending.
        setProgressStatus(true);
        try {
            Log.i("SvgEditorActivity", "updateSvg. SVG text to parse:" + svgText);
            svg = SVG.getFromString(parser, svgText);
            svg.setTextView(textView);
            svg.setSvgEditor(this);
        } catch (Throwable th) {
            Log.e("SvgEditorActivity", "Failed to parse SVG", th);
            showWrongDataMsg(th);
        }
        if (svg == null) {
            return;
        }

        if (saveSvg) {
            setSavedSvg();
        }
        if (listener.getAsyncCounter() == 0) {
            //all preprocessing events finished
            //Run it on UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressStatus(false);
                    loadSelectedImages();
                }
            });
        }
        setupToolbar(svg.getClicked());
    }

    /**
     * Get color as integer
     *
     * @param centricColor centric color to convert to val
     * @return - color integer
     */
    public int getCentricColorVal(int centricColor) {
        // Palette index to ARGB. Index 0 and out-of-range values give translucent white
        // 0x40ffffff, and other indices parse their key.
        int colorVal = 0x40ffffff;
        String strColor;
        initColorHash();

        if (centricColor >= 0 && centricColor < HASH_COLOR.size()) {
            String keys[] = HASH_COLOR.keySet().toArray(new String[0]);
            strColor = keys[centricColor];
            if (centricColor > 0) {
                colorVal = Color.parseColor(strColor);
            }
        }
        return colorVal;
    }

    /**
     * Fills the static map once from the palette array, with key "#" plus lowercase hex and the
     * array position as value.
     */
    void initColorHash() {
        if (HASH_COLOR.size() == 0) {
            TypedArray typedArray = getResources().obtainTypedArray(com.melritia.libuic8.R.array.c8_svg);
            int N = typedArray.length();
            for (int i = 0; i < N; i++) {
                int color = typedArray.getColor(i, 0);
                String strColor = Integer.toHexString(color);
                HASH_COLOR.put("#" + strColor, i);
            }
            typedArray.recycle();
        }
    }

    /**
     * Get index of marker arrow1 or arrow2
     *
     * @param markId arrow ID to resolve index from
     * @return index of marker arrow position(1 or 2) in combining index
     */
    Integer getIndex(String markId) {
        // Accepts only ids of 11 characters that start with A, and returns the digit at position
        // 1. For example "A3" followed by nine characters gives 3. Anything else gives null.
        if (markId != null && markId.startsWith("A") && markId.length() == 11) {
            String zeroIndex = markId.substring(1, 2);
            try {
                return Integer.parseInt(zeroIndex);
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Set index of marker arrow 1-2
     *
     * @param idx index of arrow1-2
     */
    void setMarkerStyleIndex(int idx) {
        // Stores the index in preferences and applies it to the clicked object, if there is one.
        if (svg == null) {
            return;
        }
        indexMarkerStyle = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_MARKER_STYLE_INDEX, indexMarkerStyle);
        edit.commit();
        if (svgO != null) {
            svgO.onChangeMarker();
        }
    }

    /**
     * Set index of font size
     *
     * @param idx index of scale
     */
    void setFontSizeIndex(int idx) {
        // Stores the index in preferences and applies it to the clicked object, if there is one.
        if (svg == null) {
            return;
        }
        indexFontSize = idx;
        //And save to preferences
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_FONT_SIZE_INDEX, indexFontSize);
        edit.commit();

        SVG.SvgObject svgO = svg.getClicked();
        if (svgO != null) {
            svgO.onChangeFontSize();
        }
    }

    /**
     * Get font size index
     *
     * @return font index (starting 0)
     */
    Integer getFontSizeIndex() {
        // The clicked object's own index wins. Otherwise the stored index is used, or 4 (12
        // points) when none is stored.
        Integer idx = null;
        if (svg != null && svg.getClicked() != null && svg.getClicked().getFontSizeIndex() != null) {
            idx = svg.getClicked().getFontSizeIndex();
        }
        return idx != null ? idx : PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_FONT_SIZE_INDEX, 4);
    }

    /**
     * Set index of align menu
     *
     * @param idx index of align
     */
    void setTextAlignIndex(int idx) {
        // Stores the index in preferences and applies it to the clicked object, if there is one.
        if (svg == null) {
            return;
        }
        indexTextAlign = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_TEXT_ALIGN_INDEX, indexTextAlign);
        edit.commit();
        if (svgO != null) {
            svgO.onChangeTextAlign();
        }
    }

    /**
     * Get index of text align
     *
     * @return index of element
     */
    Integer getTextAlignIndex() {
        // The clicked object's own index wins. Otherwise the stored index is used, or 1 (centre)
        // when none is stored.
        Integer idx = null;
        if (svg != null && svg.getClicked() != null && svg.getClicked().getTextAlignIndex() != null) {
            idx = svg.getClicked().getTextAlignIndex();
        }
        return idx != null ? idx : PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_TEXT_ALIGN_INDEX, 1);
    }

    /**
     * Set index of text item text appearance like bold,italic,underlined
     */
    void setTextAppearanceIndex(boolean isBold, boolean isItalic, boolean isUnderline) {
        // The combined code is always kept in indexTextAppearance. It is written to preferences
        // only when nothing is clicked, and otherwise applied to the clicked object.
        if (svg == null) {
            return;
        }
        indexTextAppearance = getTextAppearanceIndex(isBold, isItalic, isUnderline);
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        if (svgO == null) {
            SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(KEY_MENU_TEXT_APPEARANCE_INDEX, indexTextAppearance);
            edit.commit();
        } else {
            svgO.onChangeTextAppearance();
        }
    }

    /**
     * get text item appearance
     *
     * @return {isBold, isItalic, isUnderline}
     */
    boolean[] getTextAppearanceIndex() {
        // The clicked object's flags win. Otherwise the stored code is decoded, or 0, meaning
        // plain, when none is stored.
        boolean idx[] = null;
        if (svg != null && svg.getClicked() != null && svg.getClicked().getTextAppearance() != null) {
            idx = svg.getClicked().getTextAppearance();
        }
        return idx != null ? idx : getAppearanceCheckedIndexes(PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_TEXT_APPEARANCE_INDEX, 0));
    }

    Integer getMarkerStyleIndex() {
        // The clicked object's index may be null, and setupMenu turns null into 0.
        if (svg != null && svg.getClicked() != null) {
            return svg.getClicked().getMarkerIndex();
        }
        return PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_MARKER_STYLE_INDEX, 0);
    }

    /**
     * Set index of line width style
     *
     * @param idx index of line width
     */
    void setLineWidthIndex(int idx) {
        // Stores the index in preferences and applies it to the clicked object, if there is one.
        if (svg == null) {
            return;
        }
        styleStrokeWidthIndex = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_LINE_WIDTH_INDEX, styleStrokeWidthIndex);
        edit.commit();
        if (svgO != null) {
            svgO.onChangeLineWidth();
        }
    }


    Integer getLineWidthIndex() {
        if (svg != null && svg.getClicked() != null) {
            return svg.getClicked().getLineWidthIndex();
        }
        return PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_LINE_WIDTH_INDEX, 0);
    }

    /**
     * Set index of line dash style
     *
     * @param idx index of line dash
     */
    void setDashIndex(int idx) {
        // Like setTextAppearanceIndex, this writes preferences only when nothing is clicked, and
        // otherwise restyles the clicked object.
        if (svg == null) {
            return;
        }
        styleStrokeDashArrayIndex = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        if (svgO == null) {
            SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(KEY_MENU_DASH_INDEX, styleStrokeDashArrayIndex);
            edit.commit();
        } else {
            svgO.onChangeDash();
        }

    }

    Integer getDashIndex() {
        if (svg != null && svg.getClicked() != null) {
            return svg.getClicked().getDashStyleIndex();
        }
        return PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_DASH_INDEX, 0);
    }

    /**
     * Takes a palette index despite the parameter name. It stores it, and for a clicked object it
     * restyles the object and saves a version.
     */
    void setColorLineIndex(int rgbColor) {
        if (svg == null) return;
        indexColorLine = rgbColor;
        SVG.SvgObject so = svg.getClicked();

        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(KEY_MENU_COLOR_LINE_INDEX, rgbColor);
        ed.commit();
        if (so != null) {
            so.onChangeColorLineIndex();
            onSaveSvgLocal();
        }
    }

    Integer getColorLineIndex() {
        // The clicked object's index wins, and otherwise the stored index or its default of 60 is
        // used.
        if (svg != null && svg.getClicked() != null)
            return svg.getClicked().getColorLineIndex();
        return getColorLineIndexPersistent();
    }

    Integer getColorLineIndexPersistent() {
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        return sp.getInt(KEY_MENU_COLOR_LINE_INDEX, INDEX_COLOR_LINE);
    }

    void setColorFillIndex(int rgbColor) {
        if (svg == null) return;
        indexColorFill = rgbColor;
        SVG.SvgObject so = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(KEY_MENU_COLOR_FILL_INDEX, rgbColor);
        ed.commit();
        if (so != null) {
            so.onChangeColorFillIndex();
            onSaveSvgLocal();
        }
    }

    Integer getColorFillIndex() {
        if (svg != null && svg.getClicked() != null)
            return svg.getClicked().getColorFillIndex();
        return getColorFillIndexPersistent();
    }

    Integer getColorFillIndexPersistent() {
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        return sp.getInt(KEY_MENU_COLOR_FILL_INDEX, INDEX_COLOR_FILL);
    }

    void setColorTextIndex(int rgbColor) {
        if (svg == null) return;
        indexColorText = rgbColor;
        SVG.SvgObject so = svg.getClicked();

        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(KEY_MENU_COLOR_TEXT_INDEX, rgbColor);
        ed.commit();
        if (so != null) {
            so.onChangeColorTextIndex();
            onSaveSvgLocal();
        }
    }

    Integer getColorTextIndex() {
        if (svg != null && svg.getClicked() != null)
            return svg.getClicked().getColorTextIndex();
        return getColorTextIndexPersistent();
    }

    Integer getColorTextIndexPersistent() {
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        return sp.getInt(KEY_MENU_COLOR_TEXT_INDEX, INDEX_COLOR_TEXT);
    }


    /**
     * Index 0 becomes colour 0, which setupColorMenuItems turns into a pale translucent tint.
     * Other indices are parsed from the palette key.
     */
    void setupColorMenu(ViewGroup toolbar, int cettricColorIndex, int id) {
        int rgb = 0;
        if (cettricColorIndex == 0)
            rgb = 0;
        else
            rgb = Color.parseColor(getCentricColor(cettricColorIndex));

        setupColorMenuItems(toolbar, id, rgb);
    }

    void setupColorMenu(int cettricColorIndex, int id) {
        // Same as the overload, but applied to the item on both the bottom toolbar and the drawer.
        int rgb = 0;
        if (cettricColorIndex == 0)
            rgb = 0;
        else
            rgb = Color.parseColor(getCentricColor(cettricColorIndex));

        setupColorMenuItems(toolbarBottom, id, rgb);
        setupColorMenuItems(mNavigationView, id, rgb);
    }

    void setupColorMenuItems(final ViewGroup viewGroup, int itemId, int colorx) {
        // Finds the ActionMenuItemView with the id inside the group's ActionMenuViews, and tints
        // its compound drawables by MULTIPLY. The tint is posted, so it applies after the view's
        // next layout pass. The search stops at the first match, and the group is invalidated
        // afterwards in every case.
        try {
            int countButtons = viewGroup.getChildCount();
            for (int p = 0; p < countButtons; p++) {
                boolean stop = false;
                View v = viewGroup.getChildAt(p);
                if (!(v instanceof ActionMenuView)) continue;
                ActionMenuView av = (ActionMenuView) v;
                int countItems = av.getChildCount();
                for (int i = 0; i < countItems; i++) {
                    View vi = av.getChildAt(i);
                    if (!(vi instanceof ActionMenuItemView)) continue;
                    final ActionMenuItemView itemView = (ActionMenuItemView) vi;
                    if (itemView.getId() != itemId) continue;
                    Drawable[] result = itemView.getCompoundDrawables();
                    final int length = result.length;
                    //no color: semi-transparent white tint
                    if (colorx == 0)
                        colorx = 0x60FFFFFF;
                    // The same filter object is shared by every drawable of the item.
                    final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colorx, PorterDuff.Mode.MULTIPLY);

                    for (int j = 0; j < length; j++) {
                        final int finalJ = j;
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                Drawable leftDrawable = itemView.getCompoundDrawables()[finalJ];
                                if (leftDrawable != null) {
                                    leftDrawable.setColorFilter(colorFilter);
                                }
                            }
                        });
                    }
                    stop = true;
                    break;
                }
                if (stop)
                    break;
            }
        } catch (Throwable t1) {
            Log.e("SvgEditorActivity", "!!!!!!!!!!!!!! Error setupColorMenuItems", t1);

        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.invalidate();
                        }
                    });
                }
            });
        }
    }

    /**
     * Refreshes the editor's style indices from the clicked object, or from preferences when
     * nothing is clicked, and updates the menu icons, titles and colour tints. A clicked element
     * without a stroke or fill gets line or fill index 0.
     */
    void setupMenu() {
        SVG.SvgObject so = null;
        if (svg != null)
            so = svg.getClicked();

        {
            {
                Integer indexMarkerStyle = getMarkerStyleIndex();
                if (indexMarkerStyle == null)
                    indexMarkerStyle = 0;
                SvgEditorActivity.this.indexMarkerStyle = indexMarkerStyle;
                if (menuItemMarkerPopup != null)
                    menuItemMarkerPopup.setIcon(SvgEditorActivity.MARKER_ICONS[indexMarkerStyle]);
            }

            {
                Integer index = getFontSizeIndex();
                if (index == null)
                    index = 4;
                indexFontSize = index;
                setupFontSizeMenuPopup();
            }

            {
                Integer index = getTextAlignIndex();
                if (index == null)
                    index = 1;
                indexTextAlign = index;
                setupTextAlignMenuPopup();
            }
            boolean[] indexAppearance = getTextAppearanceIndex();
            Integer appearanceIndex;
            if (indexAppearance == null) {
                SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
                appearanceIndex = sp.getInt(KEY_MENU_TEXT_APPEARANCE_INDEX, 0);
            } else
                appearanceIndex = getTextAppearanceIndex(indexAppearance[0], indexAppearance[1], indexAppearance[2]);
            indexTextAppearance = appearanceIndex;


            {
                Integer index = getLineWidthIndex();
                if (index == null)
                    index = 0;
                styleStrokeWidthIndex = index;
            }
            {
                Integer index = getDashIndex();
                if (index == null)
                    index = 0;
                styleStrokeDashArrayIndex = index;
            }
            Integer index = getColorLineIndex();

            //line settings
            if (so != null && so instanceof SVG.GraphicsElement) {
                SVG.GraphicsElement ge = (SVG.GraphicsElement) so;
                if (ge.baseStyle.stroke == null)
                    indexColorLine = 0;
                else if (index == null)
                    indexColorLine = getColorLineIndexPersistent();
                else
                    indexColorLine = index;
            } else if (index == null)
                indexColorLine = getColorLineIndexPersistent();
            else
                indexColorLine = index;

            setupColorMenu(indexColorLine, R.id.action_svg_line_color);

        }

        {
            Integer index = getColorFillIndex();
            if (so != null && so instanceof SVG.GraphicsElement) {
                SVG.GraphicsElement ge = (SVG.GraphicsElement) so;
                if (ge.baseStyle.fill == null)
                    indexColorFill = 0;
                else if (index == null)
                    indexColorFill = getColorFillIndexPersistent();
                else
                    indexColorFill = index;
            } else if (index == null)
                indexColorFill = getColorFillIndexPersistent();
            else
                indexColorFill = index;

            setupColorMenu(indexColorFill, R.id.action_svg_fill_color);
        }

        {
            Integer index = getColorTextIndex();
            if (index == null)
                index = getColorTextIndexPersistent();
            indexColorText = index;
            setupColorMenu(indexColorText, R.id.action_svg_text_color);
        }

        // Tints the redo item with the colour of palette index 1.
        setupColorMenu(1, R.id.action_svg_redo);
    }

    /**
     * Looks up the item references in the three menus and builds the item groups that setupToolbar
     * and makeMainToolbarMenuItemsSemi use. Items absent from all three menus stay null, and the
     * users of these groups skip null entries.
     */
    void initMenus() {
        toolbar.setTitleMargin(0, 0, 0, 0);
        toolbar.setPadding(0, 0, 0, 0);

        toolbar1.setTitleMargin(0, 0, 0, 0);
        toolbar1.setPadding(0, 0, 0, 0);
        toolbar1.setNavigationIcon(null);
        toolbarBottom.setTitleMargin(0, 0, 0, 0);
        toolbarBottom.setPadding(0, 0, 0, 0);
        toolbarBottom.setNavigationIcon(null);

        menu_2 = toolbar.getMenu();
        menu1 = toolbar1.getMenu();

        menuBottom = toolbarBottom.getMenu();

        groupActionItem = findToolbarMenuItem(R.id.action_svg_group_opertions_popup);
        groupMenu = setupOperationsPopupMenu(R.menu.menu_popup_group_actions, R.id.action_svg_group_opertions_popup);
        aspectMenu = setupAspectPopupMenu(R.id.action_svg_aspect_ratio, false);
        rotateActionItem = findToolbarMenuItem(R.id.action_svg_rotate_popup);
        flipActionItem = findToolbarMenuItem(R.id.action_svg_flip_rotate);
        levelActionItem = findToolbarMenuItem(R.id.action_svg_send_popup);
        imageMenuItem = findToolbarMenuItem(R.id.svg_image_operations);
        menuItemLine = findToolbarMenuItem(R.id.action_svg_line);
        menuItemCurve = findToolbarMenuItem(R.id.action_svg_curve);
        menuItemDelete = findToolbarMenuItem(R.id.action_svg_delete);
        menuItemTextColor = findToolbarMenuItem(R.id.action_svg_text_color);
        menuItemFillColor = findToolbarMenuItem(R.id.action_svg_fill_color);
        menuItemLineColor = findToolbarMenuItem(R.id.action_svg_line_color);
        menuItemFontSize = findToolbarMenuItem(R.id.action_svg_font_size_popup);
        menuItemTextAlign = findToolbarMenuItem(R.id.action_svg_text_align_popup);
        menuItemTextAppearancePopup = findToolbarMenuItem(R.id.action_svg_svg_text_appearance_popup);
        menuItemLineWidthPopup = findToolbarMenuItem(R.id.action_svg_line_width_popup);
        menuItemDashhPopup = findToolbarMenuItem(R.id.action_svg_dash_popup);
        menuItemMarkerPopup = findToolbarMenuItem(R.id.action_svg_marker_popup);

        svgMenuItemAll = new MenuItem[]
                {
                        menuItemDelete
                        , menuItemTextColor
                        , menuItemFillColor
                        , menuItemLineColor
                        , menuItemFontSize
                        , menuItemTextAlign
                        , menuItemTextAppearancePopup
                        , menuItemLineWidthPopup
                        , menuItemDashhPopup
                        , menuItemMarkerPopup
                };
        svgMenuItemsPath = new MenuItem[]
                {
                        menuItemDelete
                        , menuItemLineColor
                        , menuItemLineWidthPopup
                        , menuItemDashhPopup
                        , menuItemMarkerPopup
                };
        svgMenuItemText = new MenuItem[]
                {
                        menuItemDelete
                        , menuItemTextColor
                        , menuItemFontSize
                        , menuItemTextAlign
                        , menuItemTextAppearancePopup
                };
        svgMenuItemShape = new MenuItem[]
                {
                        menuItemDelete
                        , menuItemFillColor
                        , menuItemLineColor
                        , menuItemLineWidthPopup
                        , menuItemDashhPopup
                };
        svgMenuItemImage = new MenuItem[]
                {
                        menuItemDelete
                };

        menuItemCropImage = findToolbarMenuItem(R.id.svg_image_operations);
        menuItemLevel = findToolbarMenuItem(R.id.action_svg_send_popup);
        menuItemFlip = findToolbarMenuItem(R.id.action_svg_flip_rotate);
        menuItemRotate = findToolbarMenuItem(R.id.action_svg_rotate_popup);

        svgMenuItemGroup = new MenuItem[]
                {
                        menuItemDelete
                };

        svgMenuDone = findToolbarMenuItem(R.id.action_svg_done);
        svgMenuCancel = findToolbarMenuItem(R.id.action_svg_cancel);

        svgMenuItemDoneCancel = new MenuItem[]
                {
                        svgMenuDone
                        , svgMenuCancel
                };
        svgMenuItemCancel = new MenuItem[]
                {
                        svgMenuCancel
                };

        if (svgMenuDone != null)
            svgMenuDone.setOnMenuItemClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    onDone();
                }
            }));
        if (svgMenuCancel != null)
            svgMenuCancel.setOnMenuItemClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    onCancel();
                }
            }));

        svgOpImage = new MenuItem[]
                {
                        menuItemCropImage
                };
        svgOpNonImage = new MenuItem[]
                {
                        menuItemLevel
                        , menuItemFlip
                        , menuItemRotate
                };

        svgOpAll = new MenuItem[]
                {
                        menuItemCropImage
                        , menuItemLevel
                        , menuItemFlip
                        , menuItemRotate
                };
    }

    /**
     * Only GROUP mode can be ended this way, and ending it saves the group as a new version.
     */
    boolean onDone() {
        Log.d("SvgEditorActivity", "onDone clicked");

        if (createForm != null && createForm == CREATE_FORM.GROUP)
            onGroupActionSelected(R.id.action_svg_group, false);
        else {
            return false;
        }
        return true;
    }

    /**
     * Cancelling a group first saves the grouped tree as a version, then onUndo steps back to the
     * version before it. The group stays reachable by redo. Cancelling ungroup just leaves the
     * mode.
     */
    boolean onCancel() {
        Log.d("SvgEditorActivity","onCancel clicked");
        if (createForm == null)
            return false;
        switch (createForm) {
            case GROUP:
                onGroupActionSelected(R.id.action_svg_group,false);
                onUndo();
                return true;
            case UNGROUP:
                onGroupActionSelected(R.id.action_svg_ungroup,false);
                return true;
        }

        return false;
    }
    IconizedMenu setupOperationsPopupMenu(int menuResId, int anchorViewId)
    {
        IconizedMenu popupMenu = new IconizedMenu(this, getAnchorView(anchorViewId));
        popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
        return popupMenu;
    }

    IconizedMenu setupAspectPopupMenu(int anchorViewId, boolean showMenu)
    {
        IconizedMenu popupMenu = new IconizedMenu(this, getAnchorView(anchorViewId));
        popupMenu.getMenuInflater().inflate(R.menu.menu_popup_aspect_ratio, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
        if (showMenu) {
            int itemId = matchRatio(popupMenu.getMenu());
            popupMenu.getMenu().getItem(itemId).setChecked(true);
            popupMenu.show();
        }
        return popupMenu;
    }
    View getAnchorView()
    {
        return toolbar1.findViewById(R.id.svg_comment);
    }
    View getAnchorView(int viewId)
    {
        View view = toolbar.findViewById(viewId);
        if (view == null)
            view = toolbar1.findViewById(viewId);
        if (view == null)
            view = toolbarBottom.findViewById(viewId);
        if (view == null)
            view = toolbar1.findViewById(R.id.svg_comment);
        return view;
    }
    MenuItem findToolbarMenuItem(int viewId)
    {
        MenuItem item = null;
        if (menu_2 != null)
            item = menu_2.findItem(viewId);
        if (item == null && menu1 != null)
            item = menu1.findItem(viewId);
        if (item == null && menuBottom != null)
            item = menuBottom.findItem(viewId);
        return item;
    }

    /**
     * Hides every style item and dims every operation, then shows what fits the clicked type. A
     * path gets the line items. A rect or ellipse gets the shape and text items. An image, or an
     * active image action, brightens all operations. A group gets delete with level, flip and
     * rotate, and other objects get the non-image operations.
     */
    void setupToolbar(SVG.SvgObject clicked) {
        Log.d("SvgEditorActivity","setupToolbar makeMenuItemsVisible(false, svgMenuItemAll)");
        makeMenuItemsVisible(false, svgMenuItemAll);
        Log.d("SvgEditorActivity","setupToolbar makeMainToolbarMenuItemsSemi(true, svgOpAll)");
        makeMainToolbarMenuItemsSemi(true,svgOpAll);
        if (clicked == null && selected_mode_image_action_index < 0) {
            Log.d("SvgEditorActivity","setupToolbar clicked == null && selected_mode_image_action_index < 0");
            return;
        }

        if (clicked instanceof SVG.Path) {
            Log.d("SvgEditorActivity","setupToolbar SVG.Path");
            makeMenuItemsVisible(true, svgMenuItemsPath);
        }
        else if (clicked instanceof SVG.Rect || clicked instanceof  SVG.Ellipse) {
            Log.d("SvgEditorActivity","setupToolbar clicked instanceof SVG.Rect || clicked instanceof  SVG.Ellipse");
            makeMenuItemsVisible(true, svgMenuItemShape, svgMenuItemText);
        }
        else if (clicked instanceof SVG.Image||selected_mode_image_action_index >= 0) {
            Log.d("SvgEditorActivity","setupToolbar clicked instanceof SVG.Image || selected_mode_image_action_index >= 0");
            makeMenuItemsVisible(true, svgMenuItemImage);
            }

        if (clicked instanceof SVG.Image||selected_mode_image_action_index >= 0) {
            Log.d("SvgEditorActivity","setupToolbar clicked instanceof SVG.Image || selected_mode_image_action_index >= 0");
            makeMainToolbarMenuItemsSemi(false,svgOpImage, svgOpNonImage);
        }
        else if (clicked instanceof SVG.Group){
            Log.d("SvgEditorActivity","setupToolbar clicked instanceof SVG.Group");
            makeMenuItemsVisible(true,svgMenuItemGroup);
            Log.d("SvgEditorActivity","setupToolbar makeMainToolbarMenuItemsSemi clicked instanceof SVG.Group");
            makeMainToolbarMenuItemsSemi(false, new MenuItem[]{menuItemLevel,menuItemFlip,menuItemRotate});

        }
        else if(clicked != null){
            Log.d("SvgEditorActivity","setupToolbar clicked != null makeMainToolbarMenuItemsSemi(false, svgOpNonImage)");
            makeMainToolbarMenuItemsSemi(false, svgOpNonImage);
        }
    }

    /**
     * With no group given, svgMenuItemAll is used. Null groups and null items are skipped.
     */
    void makeMenuItemsVisible(boolean visible, MenuItem[]... items) {
        if (items == null||items.length == 0)
            items = new MenuItem[][] {svgMenuItemAll};
        for(MenuItem[]  list : items) {
            if (list == null)
                continue;
            for(MenuItem item : list) {
                if (item != null)
                    item.setVisible(visible);
            }
        }

    }
    /**
     * Dimmed items get tint index 0 and normal ones palette index 1. Only the action-bar toolbar
     * is searched.
     */
    void makeMainToolbarMenuItemsSemi(boolean bSemi, MenuItem[]... items) {
        if (items == null||items.length == 0)
            return;
        for(MenuItem[]  list : items) {
            if (list == null)
                continue;
            for(MenuItem item : list) {
                if (item != null){
                    setupColorMenu(toolbar,bSemi?0:1,item.getItemId());
                }
            }
        }
    }
    /**
     * Shows the current size as the toolbar title, and as "label:size" in the drawer.
     */
    void setupFontSizeMenuPopup()
    {
        String size = getString(FONT_SIZES_TITLE[indexFontSize]);
        MenuItem item = menuItemFontSize;
        if (item != null)
            item.setTitle(size);
        item = mNavigationView.getMenu().findItem(R.id.action_svg_font_size_popup);
        if (item != null)
            item.setTitle(getString(R.string.svg_font_size_popup)+":"+size);

    }
    /**
     * Shows the current alignment icon on both the toolbar and drawer items.
     */
    void setupTextAlignMenuPopup()
    {
        MenuItem item = menuItemTextAlign;
        if (item != null)
            item.setIcon(TEXT_ALIGN_ICONS[indexTextAlign]);
        item = mNavigationView.getMenu().findItem(R.id.action_svg_text_align_popup);
        if (item != null)
            item.setIcon(TEXT_ALIGN_ICONS[indexTextAlign]);

    }



    void onColorLineEdit() {
        // Opens the palette at the current line colour. A pick is turned into "#" plus lowercase
        // hex, eight digits for opaque colours, and looked up. A transparent pick maps to index 0.
        // Non-palette picks are ignored.
        Log.d("SvgEditorActivity","Edit line color");
        C8ColorDialog.OnColorSelectedListener dlgListener = new C8ColorDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean fromPalette, int colorValue) {
                if (fromPalette) {
                    String color = "#"+Integer.toHexString(colorValue).toLowerCase();
                    Integer index = SVGBuilder.isTransparent(color) ? Integer.valueOf(0) : getColorIndex(color);
                    setColorLineIndex(index);
                    setupColorMenu(indexColorLine,R.id.action_svg_line_color);
                }
            }
        };
        openColorDlg(dlgListener,getCentricColorVal(indexColorLine), R.string.svg_title_select_color_line);
    }
    void onColorFillEdit() {
        // Same as onColorLineEdit for the fill colour.
        Log.d("SvgEditorActivity","Edit fill color");
        C8ColorDialog.OnColorSelectedListener dlgListener = new C8ColorDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean fromPalette, int colorValue) {
                if (fromPalette) {
                    String color = "#"+Integer.toHexString(colorValue).toLowerCase();
                    Integer index = SVGBuilder.isTransparent(color) ? Integer.valueOf(0) : getColorIndex(color);
                    setColorFillIndex(index);
                    setupColorMenu(indexColorFill,R.id.action_svg_fill_color);
                }
            }
        };
        openColorDlg(dlgListener, getCentricColorVal(indexColorFill), R.string.svg_title_select_color_fill);
    }
    void onColorTextEdit() {
        // Same as onColorLineEdit for the text colour.
        Log.d("SvgEditorActivity","Edit text color");
        C8ColorDialog.OnColorSelectedListener dlgListener = new C8ColorDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean fromPalette, int colorValue) {
                if (fromPalette) {
                    String color = "#"+Integer.toHexString(colorValue).toLowerCase();
                    Integer index = SVGBuilder.isTransparent(color) ? Integer.valueOf(0) : getColorIndex(color);
                    setColorTextIndex(index);
                    setupColorMenu(indexColorText,R.id.action_svg_text_color);
                }
            }
        };
        openColorDlg(dlgListener, getCentricColorVal(indexColorText), R.string.svg_title_select_color_text);
    }

    private void openColorDlg(C8ColorDialog.OnColorSelectedListener dlgListener,
                              int centricColor,
                              int titleResParam) {
        C8ColorDialog dlgColor = new C8ColorDialog();
        dlgColor.setStyle(0, R.style.alert_custom);
        Bundle args = new Bundle();
        args.putString("title", getString(titleResParam));
        args.putIntArray("colors", getResources().getIntArray(R.array.c8_svg));
        args.putInt("selected_color", centricColor);
        args.putInt("origina_selected_color", centricColor);
        args.putBoolean("should_dismiss_on_color_selected", false);
        args.putInt("border_width", 2);
        dlgColor.setArguments(args);
        dlgColor.setOnColorSelectedListener(dlgListener);
        dlgColor.show(getSupportFragmentManager(), "SVG Editor Color Picker");
    }


    private void openComments(){
        // Closes any open comments dialog before showing a new one with the current comments.
        if (frComments != null){
            frComments.dismiss();
        }
        frComments = FragmentComments.newInstance(comments,pageNode);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        frComments.show(transaction, FragmentComments.class.getName());
    }

    @Override
    public void onItemSelected(String menuItem) {
        if (menuItem.equals(App.getApplication().getString(R.string.choose_item_photo))) {
            try {
                loadCamera = true;
                permisionWriteExternalStorage = false;
                boolean perm = ActivityUtils.checkAndAskMediaWritePermission(this);
                if (permisionWriteExternalStorage == false && perm == false)
                    return;
                loadCamera();
                permisionWriteExternalStorage = null;
            } catch (Throwable ex) {
                String msg = App.getApplication().getString(R.string.detail_image_fail_photo);
                Log.e("SvgEditorActivity", msg, ex);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else if (menuItem.equals(App.getApplication().getString(R.string.choose_item_gallery))) {
            loadGallery = true;
            permisionWriteExternalStorage = false;
            boolean perm = ActivityUtils.checkAndAskMediaWritePermission(this);
            if (permisionWriteExternalStorage == false && perm == false)
                return;
            startGalleryViewer();
        }
        else if (menuItem.equals(App.getApplication().getString(R.string.svg_image))) {
            try {
                loadImages = true;
                permisionWriteExternalStorage = false;
                boolean perm = ActivityUtils.checkAndAskMediaWritePermission(this);
                if (permisionWriteExternalStorage == false && perm == false)
                    return;
                onSelectImage();
                permisionWriteExternalStorage = null;
            } catch (Throwable ex) {
                String msg = App.getApplication().getString(R.string.detail_image_fail_photo);
                Log.e("SvgEditorActivity", msg, ex);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
    void startGalleryViewer(){
        // Builds the gallery cache on a low-priority thread. When exifMakeGalleryCache returns
        // false, it opens the multi-pick gallery on the UI thread, and its result reaches
        // galleryPictureResultLauncher.
        loadGallery = false;
        setProgressStatus(true);

        showMessage(getString(R.string.wait_caching));
        Runnable caching = new Runnable() {
            @Override
            public void run() {

                if (!ActivityUtils.exifMakeGalleryCache(SvgEditorActivity.this,30)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Runtime. getRuntime(). gc();
                            App.getApplication().showMsg( R.string.wait_caching);
                            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), Toast.class.getSimpleName(), null,
                                    App.getApplication().getResources().getString(R.string.wait_caching));
                            setProgressStatus(true);
                            Intent photoPick = new Intent(SvgEditorActivity.this, CustomGalleryActivity.class);
                            photoPick.setAction("luminous.ACTION_MULTIPLE_PICK");
                            galleryPictureResultLauncher.launch(photoPick);


                        }
                    });


                }
            }
        };
        Thread t = new Thread(caching,"caching");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        permisionWriteExternalStorage = null;

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("SvgEditorActivity","==========onRequestPermissionsResult. requestCode:" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // write external storage request
            case ActivityUtils.REQUEST_WRITE_EXTERNL_STORAGE : {
                Log.d("SvgEditorActivity","==========REQUEST_WRITE_EXTERNL_STORAGE. grantResults.length:" + grantResults.length);
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permisionWriteExternalStorage = true;



                } else {
                    permisionWriteExternalStorage = false;


                }
            }
            break;
        }
    }
    void loadCamera(){
        // Creates a temp file and hands its FileProvider URI to the camera as the output.
        // cameraPictureResultLauncher then reads the photo from imagePath.
        loadCamera = false;
        permisionWriteExternalStorage = null;

        try {
            imagePath = ActivityUtils.generateTempFile();
        } catch (Throwable ex){
            Log.e("SvgEditorActivity","Failed to generate temp file",ex);
            return;
        }

        String packageName = getApplication().getPackageName();
        Intent cameraPickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI = FileProvider.getUriForFile(this, packageName + ".fileprovider",imagePath);


        cameraPickIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraPickIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        cameraPictureResultLauncher.launch(cameraPickIntent);
    }

    @Override
    protected void onResume() {
        Log.i("SvgEditorActivity","onResume");
        super.onResume();
        if (nodeImage == null) {
            Log.e("SvgEditorActivity","!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;

        }
        uploadReceiver.register(this);
        initTextSizeBitmaps();
        setupMenu();
        if (selectedImageNodes != null) {
            System.gc();
            updateSvg(true);
        }
        else {
            Log.d("SvgEditorActivity","--------------onResume permissions." +
                    "  permisionWriteExternalStorage:"+permisionWriteExternalStorage);
            if (permisionWriteExternalStorage != null
                    && permisionWriteExternalStorage ) {
                Log.d("SvgEditorActivity","-------------Load camera");
                if(loadGallery){
                    startGalleryViewer();
                }
                else if (loadImages){

                    onSelectImage();
                }
                   else{
                    loadCamera();
                }


                permisionWriteExternalStorage = null;
            }
            permisionWriteExternalStorage = null;

        }
        loadCamera = false;
        loadImages = false;
        loadGallery = false;

    }

    /**
     * True when the display is wider than it is tall.
     */
    public boolean isHorizontalView(){
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        return size.x > size.y;
    }

    public class Action {
        /**
         * Same action text that startGalleryViewer sets on the gallery intent.
         */
        public final static String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
        public final static String ACTION_PICK = "luminous.ACTION_PICK";
    }

    /**
     * Inflates a fresh row for each position and fills its icon and title from the
     * ObjectDrawerItem.
     */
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
        queryCurrSvg(true, true);
    }

    @Override
    public void commentStopped() {
        frComments = null;
    }

    /**
     * Reloads at once only when the page is saved and has no local copy. Otherwise it asks first,
     * and confirming drops the local copy before the reload.
     */
    void onCmdRefresh() {
        boolean wasLatestSaved = isLatestSaved;
        String saved = getSavedSvg();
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
        // The current text, in SmallImage form as setSvgText stored it.
        return svgText;
    }

    protected void setSvgText(String svgText) {
        // Stores the text in SmallImage form, or null.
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
        // replaceAll takes a regular expression, and none of these characters is special in one.
        // Example: "Attribute=SmallImage&x" becomes "Attribute=Viewable&x".
        return (smallSet != null)?(smallSet.replaceAll("Attribute=SmallImage","Attribute=Viewable")):(smallSet);
    }

    /**
     * Replaces Attribute=Viewable references with Attribute=SmallImage
     * @param viewableSet
     * @return
     */
    public String getSvgTextSmall(String viewableSet) {
        // The inverse of getSvgTextViewable, used for text that is kept and shown on the device.
        return (viewableSet != null)?(viewableSet.replaceAll("Attribute=Viewable","Attribute=SmallImage")):(viewableSet);
    }

    public String getSavedSvg() {
        // The copy is kept per page, under a key that getServerKeyName builds from the page URL.
        String key = getSvgSavedCurrentKey();
        return PersistenceManager.getInstance().getPreferences().getString(key, null);
    }

    public void setSavedSvg() {
        String key = getSvgSavedCurrentKey();
        SharedPreferences.Editor editor = PersistenceManager.getInstance().getPreferences().edit();
        editor.putString(key, svgText);
        editor.commit();
    }

    public void resetSavedSvg() {
        String key = getSvgSavedCurrentKey();
        PersistenceManager.getInstance().getPreferences().edit().remove(key).commit();
    }

    protected String getSvgSavedCurrentKey() {
        // Needs pageNode, so every use of the local copy needs a page.
        String url = pageNode.getUrl();
        return PersistenceManager.getInstance().getServerKeyName(url);
    }

    /**
     * Makes a PNG image of the SVG and uploads it, the way depending on the server version
     * @return
     */
    protected boolean makeAndAttachSVGPicture() {

        // When c867OrLater() is true, it sends the PNG with uploadSnapshot. Otherwise, when
        // c864OrLater() is true, it uses uploadImageByReference. Both use the ID
        // "snapshot.upload.id" and the page's Snapshot attribute. It returns false when no upload
        // started, and the caller then finishes the save at once.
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

        // Same request as uploadSnapshot, but the file field is "uploadedfiles[]". It returns
        // whether the upload service accepted the request.
        setProgressStatus(true);

        C8User c8user = App.getApplication().getC8user();
        String serverUrl = C8WebService.getServerFullUrlPath(c8user);

        UploadRequest request = new UploadRequest(App.getApplication(), uploadID, serverUrl);
        request.addImageToUpload(filePath, "uploadedfiles[]");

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
     *
     * @param filePath
     * @param uploadID
     * @param nodeUrl
     * @param nodeAttrId
     * @return false if failed to start upload
     */
    public boolean uploadSnapshot(String filePath, String uploadID, String nodeUrl, String nodeAttrId) {

        // Publishes the file to the node attribute with the field "FL". It returns whether the
        // upload service accepted the request.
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
        // Handles the snapshot reply. When c867OrLater() is true, success starts the migration,
        // whose reply comes back as "svg.migration.id" to onMigrationFinished. Otherwise success
        // finishes the save. Any failure also finishes the save through onSnapshotFailed, so a
        // missing snapshot does not keep the page unsaved.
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

    /**
     * A failed migration still completes the save.
     */
    protected void onMigrationFailed() {
        onSetSvgFinsished();
    }

    protected void onMigrationFinished(int status, String response) {
        // Completes the save on a reply with status Successful, and on any failure through
        // onMigrationFailed.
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
                onMigrationFailed();
            }
        }
    }

    /**
     * A failed snapshot still completes the save.
     */
    protected void onSnapshotFailed() {
        onSetSvgFinsished();
    }

    public boolean isImagesInReviewStyle() {
        // Decides which attribute the uploaded images are attached to in upload().
        return reviewNode.getChangeAttributes().get("Images")!=null;
    }

    /**
     * The first flag adds 1, the second 10 and the third 100. For example (true, false, true)
     * gives 101, which getAppearanceCheckedIndexes(int) decodes back.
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

    /**
     * Has an empty body. selectClickedObject calls it after each selection.
     */
    void prettyPrintSvg() {

    }

    /**
     * Glide target that turns a loaded bitmap into an image node wrapped in translate, scale and
     * rotate groups. It stores the node under its index and counts down the latch on success and
     * on failure.
     */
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
            // The target size is the static picture size at the time of construction.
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
         * Scales the image to at most 0.8. A single image fits the viewBox minus the border on
         * both sides, and several images fit half of it. Example: a 1080x720 bitmap with maxWidth
         * and maxHeight 540 gives min(0.8, 0.5, 0.75) = 0.5. The translate puts the centre at
         * border + delta*index + width*scale/2.
         */
        private void buildImageNodes(Bitmap bitmap) {
            // Build image node
            try {
                SVG.Image imgNode = new SVG.Image();
                imgNode.bitmap = bitmap;

                float maxWidth = this.maxWidth - 2*this.border;
                float maxHeight = this.maxHeight - 2*this.border;

                imgNode.width = new SVG.Length(bitmap.getWidth());
                imgNode.height = new SVG.Length(bitmap.getHeight());
                // The href keeps the decoded form of the URL.
                imgNode.href = URLDecoder.decode(fullUrl, StandardCharsets.UTF_8.name());

                float scale;

                if (isMax) {
                    scale = Math.min(0.8f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
                } else {
                    scale = Math.min(0.8f, Math.min(this.maxWidth/2 / bitmap.getWidth(), this.maxHeight/2 / bitmap.getHeight()));
                }

                // The image is centred on its own origin, so the scale and rotate groups act about
                // its centre.
                imgNode.x = new SVG.Length(-bitmap.getWidth()/2);
                imgNode.y = new SVG.Length(-bitmap.getHeight()/2);

                imgNode.preserveAspectRatio = PreserveAspectRatio.START;

                // Build the chain translate group -> scale group -> rotate group -> image
                SVG.GroupWebImageTranslate group = new SVG.GroupWebImageTranslate();
                group.id = SVGBuilder.getUniqueId();
                group.setTranslate(this.border + this.delta* index +bitmap.getWidth()*scale/2, this.border + this
                        .delta* index+ bitmap.getHeight()*scale/2);

                SVG.GroupWebImageScale groupScale = new SVG.GroupWebImageScale();
                groupScale.setScale(scale);

                SVG.GroupWebImageRotate groupRotate = new SVG.GroupWebImageRotate();
                // Rotation starts at 0 degrees about (delta*index, delta*index).
                groupRotate.setRotate(0, this.delta * index, this.delta * index);

                imgNode.parent = groupRotate;
                groupRotate.addChild(imgNode);

                groupScale.setRotateGroup(groupRotate);
                groupRotate.parent = groupScale;

                group.setScaleGroup(groupScale);
                groupScale.parent = group;

                imgNode.userObject = group;

                svgImageNodes.put(index, imgNode);
            } catch (Throwable th) {
                Log.e(SvgEditorActivity.class.getSimpleName(), "Failed insert images", th);
            }

        }

    }
}
