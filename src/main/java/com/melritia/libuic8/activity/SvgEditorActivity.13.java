package com.melritia.libuic8.activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.navigation.NavigationView;

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {

    /**
     * Preference keys holding the last chosen palette or appearance index for new objects.
     */
    public static final String KEY_MENU_COLOR_LINE_INDEX;
    public static final String KEY_MENU_COLOR_FILL_INDEX;
    public static final String KEY_MENU_COLOR_TEXT_INDEX;
    public static final String KEY_MENU_TEXT_APPEARANCE_INDEX;
    /**
     * Palette index, not an RGB value; 0 means no line color.
     */
    int indexColorLine; //index of centric color (line, non group)
    /**
     * Icons indexed by the marker style index, read without a bounds check in setupMenu.
     */
    public static final int[] MARKER_ICONS;
    Menu menu1;
    Menu menuBottom;
    Menu menu_2;
    MenuItem groupActionItem;
    MenuItem levelActionItem;
    MenuItem imageMenuItem;
    MenuItem rotateActionItem;
    MenuItem flipActionItem;
    IconizedMenu aspectMenu;

    //menu_popup_group_actions
    IconizedMenu groupMenu;

    MenuItem menuItemLine;
    MenuItem menuItemCurve;

    MenuItem menuItemDelete;
    MenuItem menuItemTextColor;
    MenuItem menuItemFillColor;
    MenuItem menuItemLineColor;

    MenuItem menuItemFontSize;
    MenuItem menuItemTextAlign;
    MenuItem menuItemTextAppearancePopup;

    MenuItem menuItemLineWidthPopup;
    MenuItem menuItemDashhPopup;
    MenuItem menuItemMarkerPopup;

    MenuItem menuItemCropImage;
    MenuItem menuItemFlip;
    MenuItem menuItemRotate;
    MenuItem menuItemLevel;

    //done cancel
    MenuItem[] svgMenuItemDoneCancel;
    MenuItem[] svgMenuItemCancel;

    MenuItem[] svgMenuItemAll;
    MenuItem[] svgMenuItemsPath;
    MenuItem[] svgMenuItemText;
    MenuItem[] svgMenuItemShape;
    MenuItem[] svgMenuItemImage;
    MenuItem[] svgMenuItemGroup;

    MenuItem[] svgOpAll;        //list of all operations
    MenuItem[] svgOpImage;      //list of image operations
    MenuItem[] svgOpNonImage;   //list of non image operations

    public enum CREATE_FORM {CURVE, LINE, GROUP, UNGROUP}

    CREATE_FORM createForm;
    MenuItem svgMenuDone;
    MenuItem svgMenuCancel;
    int indexFontSize;
    int indexMarkerStyle;
    int indexTextAppearance;
    int indexTextAlign;
    int indexColorFill;
    int indexColorText;
    int styleStrokeWidthIndex;
    int styleStrokeDashArrayIndex = 0;
    //default color indexes used when nothing is persisted yet
    int INDEX_COLOR_LINE = 60;
    int INDEX_COLOR_FILL = 1;
    int INDEX_COLOR_TEXT = 60;

    SVG svg;
    private Toolbar toolbar;
    private Toolbar toolbar1;
    private Toolbar toolbarBottom;
    private NavigationView mNavigationView;

    /**
     * The value is stored as a palette index despite the parameter name. It is committed
     * synchronously as the new default even with nothing selected. Only when an object is clicked
     * is that object updated and the drawing saved locally. Without an svg nothing is stored.
     */
    void setColorLineIndex(int rgbColor) {
        if (svg == null) return;
        indexColorLine = rgbColor;
        SVG.SvgObject so = svg.getClicked();

        SharedPreferences em = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor ed = em.edit();
        ed.putInt(KEY_MENU_COLOR_LINE_INDEX, rgbColor);
        ed.commit();
        if (so != null) {
            so.onChangeColorLineIndex();
            onSaveSvgLocal();
        }
    }

    /**
     * The clicked object's own index takes precedence over the persisted default and may be null.
     * setupMenu handles that null.
     */
    Integer getColorLineIndex() {
        if (svg != null && svg.getClicked() != null)
            return svg.getClicked().getColorLineIndex();
        return getColorLineIndexPersistent();
    }

    /**
     * Falls back to INDEX_COLOR_LINE (60) when nothing has been stored yet.
     */
    Integer getColorLineIndexPersistent() {
        SharedPreferences em = PersistenceManager.getInstance().getPreferences();
        return em.getInt(KEY_MENU_COLOR_LINE_INDEX, INDEX_COLOR_LINE);
    }

    void setColorFillIndex(int rgbColor) {
        if (svg == null) return;
        indexColorFill = rgbColor;
        SVG.SvgObject so = svg.getClicked();
        SharedPreferences em = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor ed = em.edit();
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

    /**
     * Falls back to INDEX_COLOR_FILL (1) when nothing has been stored yet.
     */
    Integer getColorFillIndexPersistent() {
        SharedPreferences em = PersistenceManager.getInstance().getPreferences();
        return em.getInt(KEY_MENU_COLOR_FILL_INDEX, INDEX_COLOR_FILL);
    }

    void setColorTextIndex(int rgbColor) {
        if (svg == null) return;
        indexColorText = rgbColor;
        SVG.SvgObject so = svg.getClicked();

        SharedPreferences em = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor ed = em.edit();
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

    /**
     * Falls back to INDEX_COLOR_TEXT (60) when nothing has been stored yet.
     */
    Integer getColorTextIndexPersistent() {
        SharedPreferences em = PersistenceManager.getInstance().getPreferences();
        return em.getInt(KEY_MENU_COLOR_TEXT_INDEX, INDEX_COLOR_TEXT);
    }


    /**
     * Index 0 means no color and skips the palette lookup. Any other index must map to a string
     * Color.parseColor accepts, since it is parsed before the guarded tinting code.
     */
    void setupColorMenu(ViewGroup toolbar, int cettricColorIndex, int id) {
        int rgb = 0;
        if (cettricColorIndex == 0)
            rgb = 0;
        else
            rgb = Color.parseColor(getCentricColor(cettricColorIndex));

        setupColorMenuItems(toolbar, id, rgb);
    }

    /**
     * The same item id can live in the bottom toolbar or the navigation view, so both are tinted.
     */
    void setupColorMenu(int cettricColorIndex, int id) {
        int rgb = 0;
        if (cettricColorIndex == 0)
            rgb = 0;
        else
            rgb = Color.parseColor(getCentricColor(cettricColorIndex));

        setupColorMenuItems(toolbarBottom, id, rgb);
        setupColorMenuItems(mNavigationView, id, rgb);
    }

    /**
     * Tints the compound drawables of the first ActionMenuItemView with the given id found inside
     * any ActionMenuView child of viewGroup, then stops searching. A colorx of 0 stands for "no
     * color". Any failure is only logged, and the view group is still invalidated afterwards.
     */
    void setupColorMenuItems(final ViewGroup viewGroup, int itemId, int colorx) {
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
                    // MULTIPLY keeps the icon shape and scales its channels by colorx. With the
                    // 0x60FFFFFF fallback the icon keeps its hue and comes out partly transparent.
                    final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colorx, PorterDuff.Mode.MULTIPLY);

                    for (int j = 0; j < length; j++) {
                        final int finalJ = j;
                        // The tint is posted rather than applied now so it runs after pending
                        // layout, once the item view has its drawables.
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The drawables are re-read when the posted task runs, so a
                                // drawable swapped in before then is the one tinted. Every slot j
                                // is covered, not only the left one, and empty slots are skipped.
                                Drawable leftDrawable = itemView.getCompoundDrawables()[finalJ];
                                if (leftDrawable != null) {
                                    leftDrawable.setColorFilter(colorFilter);
                                }
                            }
                        });
                    }
                    // Ids are expected to be unique across the toolbar, so the search ends at the
                    // first match, including the outer loop.
                    stop = true;
                    break;
                }
                if (stop)
                    break;
            }
        } catch (Throwable t1) {
            Log.e("SvgEditorActivity", "!!!!!!!!!!!!!! Error setupColorMenuItems", t1);

        } finally {
            // Runs even after a failure. It is posted again so the redraw is queued after the tint
            // tasks posted above.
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
     * Syncs every style popup and color icon with the selected object, or with persisted defaults
     * when nothing is selected. A null from a getter falls back to marker 0, font size 4, text
     * align 1, line width 0 and dash 0.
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
            // With no three-flag appearance available, the last persisted appearance index is
            // used, defaulting to 0.
            if (indexAppearance == null) {
                SharedPreferences em = PersistenceManager.getInstance().getPreferences();
                appearanceIndex = em.getInt(KEY_MENU_TEXT_APPEARANCE_INDEX, 0);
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
                // Same rule for fill: a null fill forces index 0 regardless of the stored default.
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

        // Redo is always tinted with color index 1, independent of the selection.
        setupColorMenu(1, R.id.action_svg_redo);
    }

    /**
     * Must run after the three toolbars are assigned and inflated. Any item not found stays null,
     * and the groupings below may hold null entries.
     */
    void initMenus() {
        toolbar.setTitleMargin(0, 0, 0, 0);
        toolbar.setPadding(0, 0, 0, 0);

        toolbar1.setTitleMargin(0, 0, 0, 0);
        toolbar1.setPadding(0, 0, 0, 0);
        // Only the secondary and bottom toolbars drop their navigation icon; the main toolbar
        // keeps its own.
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

        // These look up the same ids as imageMenuItem, levelActionItem, flipActionItem and
        // rotateActionItem above.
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

        // Listeners are attached only when the item exists in the inflated menus.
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

        // Must stay the union of svgOpImage and svgOpNonImage.
        svgOpAll = new MenuItem[]
                {
                        menuItemCropImage
                        , menuItemLevel
                        , menuItemFlip
                        , menuItemRotate
                };
    }

    /**
     * Only a pending GROUP creation is completed here and reported as handled. Any other state
     * returns false with no effect.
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
}
