package com.melritia.libuic8.activity;
import androidx.appcompat.app.AppCompatActivity;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the lookup tables for the editor menus. Arrays in the same group are parallel, so entry i
 * of one belongs with entry i of the others, and adding or reordering an entry in one means doing
 * the same in the rest.
 */
public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {

    /**
     * key string for the upload id associated with the snapshot.
     */
    private final String SNAPSHOT_UPLOAD_ID = "snapshot.upload.id";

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
     * Parallel to MODE_ICONS and MODE_TOOLS, so MODE_TOOLS[i] is the tool chosen by
     * MODE_ACTIONS[i].
     */
    public static final int[] MODE_ACTIONS = new int[]{
            R.id.action_svg_rotate,
            R.id.action_svg_scale,
            R.id.action_svg_move,
            R.id.action_svg_anchor_delete,
            R.id.action_svg_anchor_move
    };
    public static final int[] MODE_ICONS = new int[]{
            R.drawable.ic_rotate_left_white_24dp,
            R.drawable.ic_aspect_ratio_white_24dp,
            R.drawable.ic_open_with_white_24dp,
            R.drawable.delete_anchor,
            R.drawable.add_anchor
    };
    public static final StickerItem.TOOL[] MODE_TOOLS = new StickerItem.TOOL[]{
            StickerItem.TOOL.TOOL_ROTATE,
            StickerItem.TOOL.TOOL_SCALE,
            StickerItem.TOOL.TOOL_MOVE,
            StickerItem.TOOL.TOOL_ANCHOR_DELETE,
            StickerItem.TOOL.TOOL_ANCHOR_MOVE
    };

    /**
     * Parallel to MODE_IMAGE_ICONS.
     */
    public static final int[] MODE_IMAGE_ACTIONS = new int[]{
            R.id.action_svg_image_crop,
            R.id.action_svg_image_uncrop
    };
    public static final int[] MODE_IMAGE_ICONS = new int[]{
            R.drawable.ic_crop_white_24dp,
            R.drawable.ic_undo_white_24dp
    };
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
     * Maps a stored marker code to its position in MARKER_ACTIONS and MARKER_ICONS. Values run
     * from 1 to 9 and none is 0, so the "no marker" entry is never returned here. LinkedHashMap
     * iterates in put order (0, 1, 10, 2, ...), not numeric order.
     */
    public static final Map<Integer, Integer> HASH_MARKER_STYLE_INDEX = new LinkedHashMap<>(MARKER_ACTIONS.length);
    static {
        HASH_MARKER_STYLE_INDEX.put(0 , 2);
        HASH_MARKER_STYLE_INDEX.put(1 , 1);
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
     * Maps a line width to its position in LINE_WIDTH_ACTIONS and LINE_WIDTH_ICONS, always width
     * minus 1. For example, width 3 gives index 2, which is menu_line_3px. A width outside 1 to 5
     * returns null.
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
     * Maps a dash pattern string to its position in DASH_ACTIONS. Keys are compared as exact
     * strings, so "3,6" matches and "3, 6" returns null.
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
     * Maps a point size to its position in FONT_SIZE_ACTIONS and FONT_SIZES_TITLE. Sizes are not
     * contiguous above 12: for example, 24 gives 9, while 13 or 15 return null.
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
     * Parallel to TEXT_ALIGN_ACTIONS, in left, center, right order.
     */
    public static final int[] TEXT_ALIGN_ICONS = new int[]{
            R.drawable.ic_format_align_left_white_24dp,
            R.drawable.ic_format_align_center_white_24dp,
            R.drawable.ic_format_align_right_white_24dp
    };
    /**
     * Keys are SVG text-anchor values. The values are positions in TEXT_ALIGN_ACTIONS and
     * TEXT_ALIGN_ICONS, so "start" is left, "middle" is center and "end" is right.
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
     * Parallel to TEXT_APPEARANCE_ACTIONS: bold, italic, underline.
     */
    public static final int[] TEXT_APPEARANCE_ICONS = new int[]{
            R.drawable.ic_format_bold_white_24dp,
            R.drawable.ic_format_italic_white_24dp,
            R.drawable.ic_format_underlined_white_24dp
    };

    // COLOR
    public static final Map<String, Integer> HASH_COLOR = new LinkedHashMap<>(100);

    /**
     * 标记样式 key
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

}
