package com.melritia.libuic8.activity;
import android.util.Log;
import android.view.MenuItem;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.snackbar.Snackbar;

/**
 * Activity hosting the SVG editor. Its options-menu handler is the single dispatch point for every
 * toolbar and popup item, so popup items land here as well as top-level ones.
 */
public class SvgEditorActivity
        extends AppCompatActivity
        implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {

    /**
     * Current creation or operation form. While it is GROUP, the menu handler refuses every item
     * except back, the group-operations popup and the group action itself.
     */
    public enum CREATE_FORM {
        CURVE,
        LINE,
        GROUP,
        UNGROUP
    };

    IconizedMenu aspectMenu;
    IconizedMenu groupMenu;

    /**
     * While true, every menu item is refused with a snackbar, so no edit can start until the
     * running operation ends.
     */
    boolean loading = false;

    boolean isTextOperation;

    CREATE_FORM createForm;
    SVG svg;
    /**
     * Index of the current SVG object; set to -1 after a level change.
     */
    int currSvgObjectNmb;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Guards run in a fixed order before any dispatch: loading, then the global click block, then
     * the group-mode restriction, then the drawer toggle. Because the drawer toggle comes after
     * the guards, the navigation button is also refused while loading or in group mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (loading) {
            showMessage(getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null, getString(com.melritia.libuic8.R.string.svg_wait_until_op_finished));
            return true;
        }
        if (OnClickSafeListener.isBlocked()) {
            Log.e("SvgEditorActivity", "System busy");
            App.getApplication().showMsg(com.melritia.libuic8.R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(com.melritia.libuic8.R.string.warning_busy));
            return true;
        }
        // Only the items that can finish or continue a group operation get through here; anything
        // else shows a hint and is consumed.
        if (createForm == CREATE_FORM.GROUP
                && item.getItemId() != com.melritia.libuic8.R.id.action_svg_back
                && item.getItemId() != com.melritia.libuic8.R.id.action_svg_group_opertions_popup
                && item.getItemId() != com.melritia.libuic8.R.id.action_svg_group) {
            Snackbar.make(getWindow().getDecorView(), com.melritia.libuic8.R.string.svg_finish_group_operation, Snackbar.LENGTH_LONG).show();
            FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Snackbar", null, getString(com.melritia.libuic8.R.string.svg_finish_group_operation));
            return true;
        }
        // The drawer toggle gets the item before the editor, so its home item is never treated as
        // an editor command.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Taken once, before dispatch, so the handlers below that use it see the object selected
        // at the moment of the click.
        SVG.SvgObject clicked = svg.getClicked();
        // The requested state is the inverse of the item's current checked state: a checked item
        // that is tapped asks to be turned off.
        boolean checked = !item.isChecked();

        int itemId = item.getItemId();
        // The click is logged before dispatch with the requested state. It is therefore recorded
        // even when the chosen handler does nothing.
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
            // The aspect items belong to the popup built under action_svg_aspect_ratio. That popup
            // is kept in aspectMenu so this handler can reach it.
            onAspectRatioSelected(item, aspectMenu);
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_aspect_ratio) {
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
            // Text items set the flag and start the tree observer before applying the change. The
            // change then happens with both already in place.
            isTextOperation = true;
            startTreeObserver();
            onFontSizeSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_text_align_left ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_align_center ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_align_right) {
            // Same order as the font-size branch: flag, observer, then the change.
            isTextOperation = true;
            startTreeObserver();
            onTextAlignSelected(item.getItemId(), checked);
            return true;

        } else if (itemId == com.melritia.libuic8.R.id.action_svg_text_style_bold ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_style_italic ||
            itemId == com.melritia.libuic8.R.id.action_svg_text_style_underline) {
            // Same order as the font-size branch: flag, observer, then the change.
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
            // Rotation needs a selected object. Without one the popup is not opened and a warning
            // is shown instead.
            if (svg.getClicked() != null) {
                onOpenPopupActions(com.melritia.libuic8.R.id.action_svg_rotate_popup, com.melritia.libuic8.R.menu.menu_popup_rotate, true);
            } else {
                showToast(com.melritia.libuic8.R.string.svg_op_object_warn);
            }
            return true;
        } else if (itemId == com.melritia.libuic8.R.id.action_svg_flip_rotate) {
            Log.i("SvgEditorActivity", "SVG cmd flip rotate popup");
            // Flip needs a selected object, checked against the selection captured at the start.
            if (clicked != null) {
                onOpenPopupActions(com.melritia.libuic8.R.id.action_svg_flip_rotate, com.melritia.libuic8.R.menu.menu_popup_flip, true);
            } else {
                showToast(com.melritia.libuic8.R.string.svg_op_object_warn);
            }
            return true;
        }  else if(itemId ==  com.melritia.libuic8.R.id.action_svg_group_opertions_popup) {
            Log.i("SvgEditorActivity", "SVG cmd group operations popup");
            // The popup is built with false and shown explicitly here. The instance is kept in
            // groupMenu.
            groupMenu = onOpenPopupActions(com.melritia.libuic8.R.id.action_svg_group_opertions_popup, com.melritia.libuic8.R.menu.menu_popup_group_actions, false);
            groupMenu.show();
            return true;
        }  else if(itemId ==  com.melritia.libuic8.R.id.action_svg_send_popup) {
            Log.i("SvgEditorActivity", "SVG cmd change level popup");
            // Level changes need a selected object.
            if (clicked != null)openLevelChangeMenu(com.melritia.libuic8.R.id.action_svg_send_popup );
            else showToast(com.melritia.libuic8.R.string.svg_op_object_warn);
            return true;
        } else if (doAction(item)){
            return true;

        } else if (item.getItemId() >= 1001){
            // Level-change menu items use ids starting at 1001
            int level = item.getItemId()-1001;

            // The level is the item id minus 1001. For example, id 1003 gives level 2.
            Log.d("SvgEditorActivity", "Level " + level);
            if (level >= 0 ) {
                // Moves the selected object to that level, then clears the current object index.
                // The result is saved locally before the view is redrawn, so the redraw shows the
                // saved state.
                SVGBuilder.sendToLevel(svg, svg.getClicked(), level);
                currSvgObjectNmb = -1;
                Log.d("SvgEditorActivity", "currSvgObjectNmb in currSvgObjectNmb = -1");
                onSaveSvgLocal();
                updateSvgView();
            }


        }
        // Every branch that handles an item returns true earlier. This line is reached only by
        // items that no branch returns for.
        return super.onOptionsItemSelected(item);
    }

}
