package com.melritia.libuic8.activity;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

/**
 * SVG editor activity: popup menus, toolbar action checks, group and
 * aspect ratio handling.
 */
public class SvgEditorActivity extends AppCompatActivity implements ITextInput,
    ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {

  /** Known CREATE_FORM values */
  public enum CREATE_FORM{ CURVE, LINE, GROUP, UNGROUP};

  SVG svg;
  IconizedMenu groupMenu, aspectMenu;

  /**
   * Holds the viewBox width and height after an aspect ratio is chosen.
   */
  float[] aspect;
  private Toolbar toolbarBottom;

  public static final int[] MODE_ACTIONS;
  public static final int[] MODE_ICONS;
  private Drawable[] MODE_ICONS_SELECTED;
  Drawable selectedRotateIcon, selectedScaleIcon, selectedMoveIcon,
      selectedAnchorMoveIcon, selectedAnchorDeleteIcon;
  private NavigationView mNavigationView;

  int selected_mode_index;
  /**
   * -1 means no image action is pending.
   */
  int selected_mode_image_action_index=-1;

  CREATE_FORM createForm;
  SVGImageView svgView;
  public static final int[] MARKER_ACTIONS;
  int indexMarkerStyle;
  int styleStrokeWidthIndex;
  public static final int[] LINE_WIDTH_ACTIONS;
  public static final int[] DASH_ACTIONS;
  public static final int[] FONT_SIZE_ACTIONS;
  public static final int[] TEXT_ALIGN_ACTIONS;
  int indexFontSize;
  int indexTextAlign;
  int styleStrokeDashArrayIndex=0;

  MenuItem groupActionItem;
  SVG.Group curGroup;
  MenuItem[] svgMenuItemCancel;
  MenuItem[] svgMenuItemDoneCancel;

  IconizedMenu onOpenPopupActions(int anchorId, int menuRes, boolean show){
    View anchorView=getAnchorView(anchorId);

    IconizedMenu menu=new IconizedMenu(this, anchorView);

    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(menuRes, menu.getMenu());

    // Checked state follows the current form, first match wins: UNGROUP, then GROUP, then
    // SVGBuilder.isEditGroup. With none of them set, all three group items are unchecked.
    if(createForm==CREATE_FORM.UNGROUP){
      // Each lookup is null-checked because the inflated menuRes may not contain that item.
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
  void openLevelChangeMenu(int id){
    // A level change needs a clicked object. Without one only a warning is shown.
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
  OnClickSafeListener getOptionsItemSelectedClickListener(){
    // A one-element array lets the Runnable reach the listener built in the same method. The
    // Runnable reads the clicked item back from the listener and routes it to
    // onOptionsItemSelected.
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

  void openImageOperationsMenu(){
    IconizedMenu menu=new IconizedMenu(this, getAnchorView());
    int imageSourcePopupId= R.menu.menu_popup_image_source;
    MenuInflater menuInflater=menu.getMenuInflater();
    menuInflater.inflate(imageSourcePopupId, menu.getMenu());
    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());

    menu.show();
  }

  /**
   * Logs every press first, then vetoes crop or uncrop when the clicked object can't take it. On a
   * veto it resets selected_mode_image_action_index to -1 and shows the reason.
   */
  boolean checkActionCompatibility(MenuItem item) {
    SVG.SvgObject selectedObj=svg.getClicked();
    int id= item.getItemId();
    FirebaseAnalyticsUtils.logButton("SvgEditorActivity", App.getApplication().getC8user(),
        getResources().getResourceEntryName(id));
    if(id==R.id.action_svg_image_crop ) {
      // Crop needs an Image or a RectClip to be clicked. Any other object, or nothing, is
      // rejected.
      if(selectedObj==null
      || !(selectedObj instanceof SVG.Image )&& !(selectedObj instanceof SVG.Rect.RectClip)){
        selected_mode_image_action_index=-1;
        showToast(R.string.svg_image_crop_message_select);
        return false;
      }
      // An Image that already has a clipPath can't be cropped again until it is uncropped.
      if(selectedObj instanceof SVG.Image){
        if(((SVG.Image) selectedObj).baseStyle.clipPath!=null){
          selected_mode_image_action_index=-1;
          showToast(R.string.svg_image_crop_message_select_remove);
          return false;
        }
      }
    }
    // Uncrop is rejected with nothing clicked, or with an Image that has no clipPath. Other object
    // types pass through.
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
    // Falls back to the redo button as anchor when the toolbar has no dedicated popup button.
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

    // Items 0 to 2 of the text appearance menu must be bold, italic and underline, in that order.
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
    // styleStrokeWidthIndex must be a valid index of LINE_WIDTH_ACTIONS whose item exists in this
    // menu. findItem is not null-checked here.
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
    // styleStrokeDashArrayIndex must be a valid index of DASH_ACTIONS whose item exists in this
    // menu.
    menu.getMenu().findItem(DASH_ACTIONS[styleStrokeDashArrayIndex]).setChecked(true);

    menu.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());
    menu.show();

  }

  /**
   * The message reflects the state before the toggle. An item not yet checked reports "selected",
   * followed by its title.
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
   * Results follow the menu order bold, italic, underline. Comparisons are exact and
   * case-sensitive, and a null argument throws.
   */
  public static boolean[] getAppearanceCheckedIndexes(String weight, String style, String decoration){
    return new boolean[]{weight.equals("bold"), style.equals("italic"), decoration.equals("underline")};
  }

  /**
   * The item is checked even when its title can't be parsed. A title such as "150%" sets the
   * viewBox width to 150*6 = 900 and leaves the height unchanged. The new width and height are
   * kept in aspect, then the drawing is saved and laid out again.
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
   * selectedItemIndex must be within aspectMenu, and the drawer must contain the aspect ratio
   * item.
   */
  void setMenuAspectRatio(int selectedItemIndex){
    Log.d("SvgEditorActivity", "Menu item:"+aspectMenu.getMenu().getItem(selectedItemIndex).getTitle().toString());
    mNavigationView.getMenu().findItem(R.id.action_svg_aspect_ratio)
        .setTitle(getString(R.string.svg_aspect_ratio,
            aspectMenu.getMenu().getItem(selectedItemIndex).getTitle()));
  }

  /**
   * Only titles ending in "%" are accepted. "75%" gives 75. A bare "%" or a non-numeric prefix is
   * logged and gives null.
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
  void setSelectedModeItems(){
    selectedScaleIcon = getSelectedDrawable( R.drawable.ic_aspect_ratio_white_24dp);
    selectedRotateIcon = getSelectedDrawable(R.drawable.ic_rotate_left_white_24dp);
    selectedMoveIcon = getSelectedDrawable( R.drawable.ic_open_with_white_24dp);
    selectedAnchorMoveIcon = getSelectedDrawable( R.drawable.add_anchor);
    selectedAnchorDeleteIcon = getSelectedDrawable( R.drawable.delete_anchor);

    // Entry i is shown for MODE_ACTIONS[i] in onModeSelected, so this order must match
    // MODE_ACTIONS: rotate, scale, move, anchor delete, anchor move.
    MODE_ICONS_SELECTED=new Drawable[]{ selectedRotateIcon,
        selectedScaleIcon,  selectedMoveIcon, selectedAnchorDeleteIcon, selectedAnchorMoveIcon

    };
  }
  /**
   * Applies the mode toggle to the toolbar and unchecks every other mode. With the mode popup
   * button present, that single button shows the selected mode's icon. Otherwise each mode item
   * carries its own icon and check state.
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

        // selected_mode_index is the position in MODE_ACTIONS, or -1 when no mode is active.
        if(selected)
          selected_mode_index =i;
        else{
          selected_mode_index =-1;
        }
        if(svg.getCurrentItem()!=null) {
          svg.getCurrentItem().setModeSelected( selected);
          // Deselecting also clears the item's tool and the edit status, so no curve or line stays
          // in edit.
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
   * curGroup is cleared on every call. An id other than the three group actions throws before any
   * menu or icon changes.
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
      // Group shows both Done and Cancel, while ungroup shows Cancel only.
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
          // If the clicked object already belongs to a group, ungroup acts on it at once.
          // Otherwise UNGROUP mode waits for the user to pick an object.
          if (curObj != null && curObj.isInGroup()) {
            onGroupDelete(curObj);
          } else {
            createForm = CREATE_FORM.UNGROUP;
            showToast(R.string.svg_ungroup_select);
          }
        }
      } else {
        // Deselecting any group action leaves create mode and saves the drawing. The edit-object
        // action only toggles SVGBuilder.isEditGroup and never sets createForm.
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
}
