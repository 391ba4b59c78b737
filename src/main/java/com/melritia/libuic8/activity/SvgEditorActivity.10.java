package com.melritia.libuic8.activity;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.register.NetworkRepositorySVG;
import com.melritia.libuic8.register.RequestInfoWrapper;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.uploadservice.UploadService;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import java.io.File;
import java.util.ArrayList;

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback
{
    private static final String TAG_REQUEST = SvgEditorActivity.class.getClass().getName();

    private static final String KEY_IMAGE_DIR = SvgEditorActivity.class.getName() + ".key";
    private static final String KEY_SVG = SvgEditorActivity.class.getName() + ".svg";
    private static final String KEY_SVG_SAVED = SvgEditorActivity.class.getName() + ".svg.saved";
    private static final String KEY_COMMENTS = SvgEditorActivity.class.getName() + ".comments";


    public enum CREATE_FORM
    {
        CURVE, LINE, GROUP, UNGROUP,
    }


    MenuItem menuItemLine;
    MenuItem menuItemCurve;
    MenuItem imageMenuItem;

    CREATE_FORM createForm;
    //for line and curve
    SVG.Path tempPath;
    SVG.Path tempPathSibling;

    SVGImageView svgView;

    File imagePath; //for camera
    IC8Node reviewNode;
    C8NodeTypeDataSheetPage pageNode;
    float[] aspect;

    ArrayList<IC8NodeImage> selectedImageNodes;

    private TextView textView;
    Drawable base;
    String svgText;
    int currSvgObjectNmb;

    SVG svg;
    boolean isLatestSaved;

    ArrayList<String> versions;
    int currVersion;

    ViewModelHttpResponse httpChangeSVGResponseViewModel;

    String[] comments;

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

    void onRestoreCrop()
    {
        SVG.SvgObject svgObject = svg.getClicked();
        SVG.Image image = null;
        if(svgObject instanceof SVG.Image)
        {
            image = (SVG.Image) svgObject;
        }else if(svgObject instanceof SVG.Rect.RectClip)
        {
            // A RectClip's parent's parent is the group whose first child is the cropped image.
            // The clicked object must be an Image or a RectClip, or image stays null.
            SVG.Group svgGroup = (SVG.Group) ((SVG.SvgObject) svgObject.parent).parent;
            image = (SVG.Image) svgGroup.getChildren().get(0);
        }
        image.removeCrop();
        onSaveSvgLocal();
        updateSvgView();
        restoreImageactionBtn();
    }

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
        // Left is -90 degrees and right is +90, both around the object's own rotation centre.
        clickedSvgObject.rotate(isLeft?-90.0:90.0, centerPoint);
        onSaveSvgLocal();
        updateSvgView();
    }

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
            // Top is the last level (count - 1) and bottom is level 0.
            level = SVGBuilder.getNumberOfLevels(svg.getRoot())-1;
        }
        SVGBuilder.sendToLevel(svg, clickedSvgObject, level);

        //change current index
        currSvgObjectNmb = -1;
        Log.d("SvgEditorActivity", "currSvgObjectNmb in onFlipLevel:"+currSvgObjectNmb);


        onSaveSvgLocal();
        updateSvgView();
    }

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

        // Moves past either end are ignored. With 3 levels, only 0..2 are valid, so going up from
        // 2 does nothing.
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

                // Maps the centre of the new clip through its matrix into view coordinates, then
                // sends a touch there so the view picks the clip up for editing.
                RectF cropRect = new RectF (rectClip.getIntristicRect());
                Matrix matrix = new Matrix(rectClip.matrix);
                float pts[] = new float[2];
                pts[0] = cropRect.centerX();
                pts[1] = cropRect.centerY();
                matrix.mapPoints(pts);

                // The 200 ms delay is counted from setSVG, posted on the main looper.
                doTouch(pts[0], pts[1], 200);
            }
        });

    }

    Handler handleUI = null;
    void initHandleUI()
    {
        // Bound to the main looper, so synthetic touches always run on the UI thread whatever
        // thread calls doTouch.
        if(handleUI == null || handleUI.getLooper()==null)
        {
            handleUI = new Handler(Looper.getMainLooper());
        }
    }

    private Handler handler = null;
    void initHandle()
    {
        // new Handler() binds to the calling thread's looper and throws if that thread has none.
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
        initHandleUI();
        handleUI.post( new Runnable()
        {
            @Override
            public void run()
            {
                // The event time is 100 ms after the down time. Only ACTION_DOWN is dispatched and
                // no ACTION_UP follows.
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

    /**
     * Clearing base makes the next edit capture a fresh base drawable that includes the committed
     * crop.
     */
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


    Integer[] exitOrPage;

    /**
     * Sends the edited SVG to the server. exitOrPage decides what happens once the save completes:
     * empty means stay here, one value means go back, and two or more mean open page
     * exitOrPage[1]. For example, (text, 0) goes back and (text, 0, 3) opens page 3. Element 0 is
     * never read.
     */
    void postSvgText(String svgText, Integer ...exitOrPage)
    {
        this.exitOrPage = exitOrPage;

        setProgressStatus(true);
        // When c867OrLater() is true the change goes through UploadService. Otherwise it goes
        // through NetworkRepositorySVG, which reports to httpChangeSVGResponseViewModel.
        if (C8Util.c867OrLater())
        {
            try
            {
                C8User user = App.getApplication().getC8user();
                // The aspect ratio is sent as a float string, e.g. 4/3 gives "1.3333334". This is
                // float division, so aspect[1] of 0 yields "Infinity" or "NaN" instead of
                // throwing.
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
        // Cleared after use so a later save without arguments does not repeat the exit or page
        // jump.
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

        // A cancelled or failed result only hides the progress indicator. None of the
        // request-specific handling runs.
        if (resultCode != Activity.RESULT_OK)
        {
            setProgressStatus(false);

            Log.i("SvgEditorActivity", "Operation failed or cancelled");
            return;
        }

        // The request codes are 1000 for returned image nodes, 100 for the camera and 101 for the
        // gallery.
        if( (requestCode == 1000) && (returnIntent != null) )
        {
            selectedImageNodes = (ArrayList<IC8NodeImage>) returnIntent.getSerializableExtra("com.melritia.libuic8.returned_nodes");
            if(selectedImageNodes!=null)
            {
                for (IC8NodeImage node : selectedImageNodes)
                {
                    Log.d("SvgEditorActivity", "Adding image from " + node.toString());
                }
            }
        }else if(requestCode == 100 )
        {
            String filePath = null;
            if(imagePath != null)
            {
                Log.i("SvgEditorActivity", "========Picture taken");
                setProgressStatus(true);
                filePath = imagePath.getAbsolutePath();

                long start = System.currentTimeMillis();
                // Applies the Exif rotation before upload. A null result stops handling of this
                // picture.
                File file = ActivityUtils.rotateExifImage(filePath, false);
                if(file == null )
                {
                    Log.e("SvgEditorActivity", "Fail to convert Exif file");
                    return;
                }
                Log.i("SvgEditorActivity", "========Exif rotation time:"+(System.currentTimeMillis() - start)+" ms");
            }
            upload(filePath, false);

            if(filePath != null && !filePath.trim().isEmpty() && ActivityUtils.isSaveGallery())
            {
                ActivityUtils.galleryAddPic(this, filePath);
            }

            //reset gallery data
            resetSelectedGalleryImages(1);
        }else if(requestCode == 101)
        {
            Log.i("SvgEditorActivity", "Gallery choosen");
            if(returnIntent == null)
            {
                setProgressStatus(false);
                Toast.makeText(this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
                return;
            }
            String [] filePaths = returnIntent.getStringArrayExtra("all_path");
            // Resets the gallery selection to the number of returned paths, or 0 when none came
            // back.
            resetSelectedGalleryImages(filePaths != null ? filePaths.length : 0);


            if(filePaths != null && filePaths.length>0)
            {
                setProgressStatus(true);
                // Paths whose Exif conversion fails are skipped, and the rest are still uploaded.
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
        // Creates the camera folder under external storage. setWritable(true, false) grants write
        // access to everyone. Any failure is swallowed.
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
        // isEditGroup is static, so it outlives the activity instance and is reset here to leave
        // group editing on recreation.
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
            // Stored under the same key that onActivityResult reads from the returned intent.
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


    /**
     * startCoordinate is overwritten at the end, so each call works on the delta since the
     * previous event. For example, start (10,10) and move (15,12) shift by (5,2), and start then
     * becomes (15,12).
     */
    void onMove(float x, float y, float[] startCoordinate)
    {
        if(svg == null)
        {
            return;
        }
        // Moves are ignored while grouping or ungrouping.
        if ( (createForm == CREATE_FORM.GROUP ) ||  (createForm == CREATE_FORM.UNGROUP ) )
        {
            return;
        }

        Log.d("SvgEditorActivity", "Move to  X:"+x+" Y:"+y+" Start X:"+startCoordinate[0]+" Y:"+startCoordinate[1]+" Status:"+svg.getEditStatus().name()+ " CREATE_FORM:"+(this.createForm==null?"no":this.createForm.name()));

        // A line or curve is only created once the pointer has really moved.
        if(  ((x!=startCoordinate[0])||(y!=startCoordinate[1])) &&  (this.createForm != null) )
        {
            // On the first real move, the pending path and its sibling are wrapped in a new group
            // and made the clicked object. Nulling them afterwards makes this happen only once.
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
                    // On failure startCoordinate is not updated, so the next move keeps the old
                    // start.
                    return;
                }
            }

            tempPath = null;
            tempPathSibling = null;
            
            onFormCreate(x, y, startCoordinate);
            PictureDrawable longPic = svg.getEditableDrawable();
            // The base layer is captured once per edit and reused. Only the editable layer is
            // redrawn on each move.
            Drawable[] darray = { base, longPic };
            LayerDrawable layers = new LayerDrawable(darray);
            svgView.setImageDrawable(layers);
        }



        SVG.SvgObject svgObject = svg.getClicked();
        if(svgObject == null)
        {
            return ;
        }
        // Edits the selection only when there is a current item and the pointer moved.
        if(svg.getCurrentItem()!=null && ((x!=startCoordinate[0])||(y!=startCoordinate[1])))
        {
            svgObject.isEdit = true;
            svgView.setSvgObject(svgObject);
            svgView.setStickerItem(svg.getCurrentItem());

            if(svgView.getSvgObject()!=null && svgView.getSvgObject() instanceof SVG.Path)
            {
                SVG.Path path = (SVG.Path) svg.getClicked();
                // A negative touchedAnchor means no anchor is held, so the path reselects at the
                // pointer.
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
            // A null, idle or move status all fall back to shifting.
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

        startCoordinate[0] = x;
        startCoordinate[1] = y;
    }

    void startTreeObserver()
    {
        // The tag marks that the listener is attached, so repeated scale moves add it only once.
        // Any non-null value works as the marker.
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
        // Scaling needs a selected knob on the sticker item. Without one the move is ignored.
        StickerItem.KNOB knob = svgView.getStickerItem().getSelectedKnob();
        if(knob  == null)
        {
            Log.d("SvgEditorActivity", "No selected knob");
            return;
        }
        // Scaling an object with a Text sibling starts the layout listener on textView.
        if(svgView.getSvgObject().siblingObject!=null && svgView.getSvgObject().siblingObject instanceof SVG.Text)
        {
            startTreeObserver();
        }
        svgView.getSvgObject().scale(startCoordinate[0], startCoordinate[1], moveX, moveY, knob);
    }
}
