package com.melritia.libuic8.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.FragmentComments;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.google.android.material.navigation.NavigationView;
import com.luminous.pick.CustomGalleryActivity;
import java.io.File;
import java.util.ArrayList;

/**
 * Editor screen for an SVG page: manages toolbar menus, colour and text pickers, comments, and the
 * image sources (camera, gallery, image picker) that are gated behind the media write permission.
 */
public class SvgEditorActivity extends AppCompatActivity  implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {
    public enum CREATE_FORM {
        CURVE,
        LINE,
        GROUP,
        UNGROUP,
    }
    /**
     * Returns true only when the current create form was cancelled here. A null form, CURVE or
     * LINE returns false. Cancelling GROUP also undoes the grouping after switching the action
     * off, while UNGROUP only switches its action off.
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
    /**
     * The popup is anchored to the toolbar view with this id, or to the comment button when that
     * view is not found.
     */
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
            // matchRatio's result is passed to getItem, so it must be a menu position rather than
            // a menu item id.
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
    /**
     * Lookup order is top toolbar, toolbar1, bottom toolbar, then the comment button, so a popup
     * still has an anchor when the requested view is not shown.
     */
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
    /**
     * The first match wins, searching menu_2, menu1, then menuBottom. Returns null when no menu
     * holds the id or the menus are not created yet.
     */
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
     * Everything is hidden and every operation is set to the semi state first, then only the items
     * for the clicked type are restored. With nothing clicked and no image action mode, the
     * toolbar stays in that reset state.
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

        // The image check comes first, so image action mode wins over a clicked group. Group
        // selection restores only level, flip and rotate. Any other non-null object, including
        // paths and shapes, restores the non-image operations.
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
     * Passing no lists means every SVG menu item. Null lists and null items are skipped.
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
     * Unlike makeMenuItemsVisible, passing no lists does nothing. The semi state is sent to
     * setupColorMenu as 0, and the full state as 1.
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
    void setupFontSizeMenuPopup()
    {
        // indexFontSize must be a valid index into FONT_SIZES_TITLE. The same size is shown on the
        // toolbar item and as "label:size" in the navigation drawer.
        String size = getString(FONT_SIZES_TITLE[indexFontSize]);
        MenuItem item = menuItemFontSize;
        if (item != null)
            item.setTitle(size);
        item = mNavigationView.getMenu().findItem(R.id.action_svg_font_size_popup);
        if (item != null)
            item.setTitle(getString(R.string.svg_font_size_popup)+":"+size);

    }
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
        Log.d("SvgEditorActivity","Edit line color");
        C8ColorDialog.OnColorSelectedListener dlgListener = new C8ColorDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean fromPalette, int colorValue) {
                // Only palette picks are applied. The hex string has no leading zeros, so
                // 0xFFFF0000 gives "#ffff0000" but 0x00FF0000 gives "#ff0000". A transparent
                // colour maps to index 0, and any other colour is looked up with getColorIndex.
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
        // The key names must match those C8ColorDialog reads. Keep their spelling as it is.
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
        // Any open comments dialog is dismissed first so two are never stacked. Adding to the back
        // stack lets Back close it.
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
        // All three branches follow one permission pattern. The flag is set to false, and the
        // matching load flag records which action to resume. If permission is not granted yet, the
        // method returns, and onResume runs the action after onRequestPermissionsResult sets the
        // flag to true.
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
        // The load flag and the permission flag are cleared before the background work, so a later
        // resume does not start the gallery a second time.
        loadGallery = false;
        setProgressStatus(true);

        showMessage(getString(R.string.wait_caching));
        Runnable caching = new Runnable() {
            @Override
            public void run() {

                // Cache building runs on a minimum-priority thread. The picker is launched only
                // when exifMakeGalleryCache returns false, and that launch goes through
                // runOnUiThread because it touches UI and the result launcher.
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

    /**
     * A null value means no permission request is pending. False means a request was made or
     * denied, and true means it was granted.
     */
    Boolean permisionWriteExternalStorage = null;
    boolean loadCamera = false;
    boolean loadImages = false;
    boolean loadGallery = false;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("SvgEditorActivity","==========onRequestPermissionsResult. requestCode:" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // write external storage request
            case 201 : {
                Log.d("SvgEditorActivity","==========REQUEST_WRITE_EXTERNL_STORAGE. grantResults.length:" + grantResults.length);
                // An empty result array, which happens when the request is cancelled, is treated
                // as denied.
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
        // The flags are cleared first, so a later onResume cannot start the camera again.
        loadCamera = false;
        permisionWriteExternalStorage = null;

        try {
            // If the temp file cannot be created, the failure is only logged and nothing is
            // launched.
            imagePath = ActivityUtils.generateTempFile();
        } catch (Throwable ex){
            Log.e("SvgEditorActivity","Failed to generate temp file",ex);
            return;
        }

        String packageName = getApplication().getPackageName();
        Intent cameraPickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match the FileProvider declared for this package. The grant flags let
        // the camera app write the photo into imagePath.
        Uri photoURI = FileProvider.getUriForFile(this, packageName + ".fileprovider",imagePath);


        cameraPickIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraPickIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        cameraPictureResultLauncher.launch(cameraPickIntent);
    }

    @Override
    protected void onResume() {
        Log.i("SvgEditorActivity","onResume");
        super.onResume();
        // Without a node image the editor cannot work, so the app is restarted before any receiver
        // is registered.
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
            // With a granted result pending, the gallery takes priority over the image picker, and
            // the camera is the fallback when neither flag is set.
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
        // The load flags are cleared on every resume, so a grant only takes effect on the first
        // resume after the permission result.
        loadCamera = false;
        loadImages = false;
        loadGallery = false;

    }

    public boolean isHorizontalView(){
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        // A square display counts as not horizontal.
        return size.x > size.y;
    }

    int indexColorLine;
    int indexColorFill;
    int indexColorText;
    int indexFontSize;
    int indexTextAlign;


    private NavigationView mNavigationView;
    private Toolbar toolbar;
    private Toolbar toolbar1;
    private Toolbar toolbarBottom;

    Menu menuBottom;
    Menu menu_2;
    Menu menu1;

    MenuItem menuItemFontSize;
    MenuItem menuItemTextAlign;
    MenuItem menuItemLevel;
    MenuItem menuItemRotate;
    MenuItem menuItemFlip;
    CREATE_FORM createForm;
    MenuItem[] svgMenuItemAll;
    MenuItem[] svgMenuItemShape;
    MenuItem[] svgMenuItemsPath;
    MenuItem[] svgMenuItemText;
    MenuItem[] svgMenuItemImage;
    MenuItem[] svgMenuItemGroup;
    MenuItem[] svgOpAll;
    MenuItem[] svgOpNonImage;
    MenuItem[] svgOpImage;
    public static final int[] TEXT_ALIGN_ICONS;
    public static final int[] FONT_SIZES_TITLE;
    /**
     * -1 means no image action mode. Values of 0 or more make setupToolbar show the image items
     * even when nothing is clicked.
     */
    int selected_mode_image_action_index = -1;
    String[] comments;
    FragmentComments frComments;
    ActivityResultLauncher <Intent> cameraPictureResultLauncher;
    File imagePath;
    ActivityResultLauncher<Intent> galleryPictureResultLauncher;

    ArrayList<IC8NodeImage> selectedImageNodes;
    C8NodeTypeDataSheetPage pageNode;

    IC8NodeImage nodeImage;
}
