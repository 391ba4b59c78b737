package com.melritia.libuic8.activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.google.android.material.snackbar.Snackbar;

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {


    /**
     * Form created by touching the SVG view: curve, line, group or ungroup
     */
    public enum CREATE_FORM {
        CURVE,
        LINE,
        GROUP,
        UNGROUP,
    }
    // ----------------------------------- Members

    Drawable base;

    // Defines the selected mode (if user wants to draw a line, curve)
    CREATE_FORM createForm;

    /**
     * The edited SVG document
     */
    SVG svg;
    SVGImageView svgView;

    IconizedMenu groupMenu;
    /**
     * Keeps the group being built, otherwise keeps null
     */
    SVG.Group curGroup;
    MenuItem groupActionItem;
    /**
     * -1 makes new stickers initialize with false as their last argument.
     */
    int selected_mode_index;
    /**
     * -1 means no image action, and removeCropping acts only at 0.
     */
    int selected_mode_image_action_index = -1;
    MenuItem imageMenuItem;
    MenuItem[] svgMenuItemCancel;
    /**
     * Keeps the number of the current selected object
     */
    int currSvgObjectNmb;

    /**
     * Inner group the grouped objects are moved into
     */
    SVG.Group curGroupTranslate;
    SVG.Path tempPath, tempPathSibling;
    MenuItem menuItemLine;
    MenuItem menuItemCurve;

    // ---------------------------------------------------------------

    /**
     * Used to synchronize methods that change the SVG hierarchy and install/clear the current SVG item.
     */
    Object lock = new Object();

    // ----------------------------------- Touch handling

    void onUp(float x, float y) {
        Log.d("SvgEditorActivity", "------------------------onUp in  X:" + x + " Y:" + y + " Status:" + svg.getEditStatus().name());

        stopTreeObserver();

        // In group and ungroup modes all work happens on touch-down, so the release is ignored.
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

            // Rotate and scale keep their status after release so that the next drag continues
            // with the same tool.
            if (isRotateSelected()) {
                status = SVG.EDIT_STATUS.STATUS_ROTATE;
            } else if (isScaleSelected()) {
                status = SVG.EDIT_STATUS.STATUS_SCALE;
            }
            svg.setEditStatus(status);
            // The anchor under the release point is removed after the status has been set.
            if (isAchorDeleteSelected())
                object.deleteSelectedInternal(x, y);

            // Prepare Object to create new curve,line...
            object.onEditFinished(createForm);
            // Outside clip editing the sticker is cleared and the change is saved. During clip
            // editing a fresh sticker keeps the object framed.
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


    void onCancel(float x, float y) {
        Log.d("SvgEditorActivity", "Cancel in  X:" + x + " Y:" + y);
    }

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

        Log.d("SvgEditorActivity", "-------------- onSelectCreateForm Touch X:" + x + " Y:" + y + " createForm:" + createForm.name());

        // Nothing to do without a loaded SVG
        if (svg == null) {
            return;
        }
        // The status is set to create before any path is added to the document.
        svg.setEditStatus(SVG.EDIT_STATUS.STATUS_CREATE);

        if (createForm == SvgEditorActivity.CREATE_FORM.LINE || createForm == SvgEditorActivity.CREATE_FORM.CURVE) {

            // Add new Path to the SVG document by touching the SVG ViewPort
            tempPath = SVGBuilder.createPath(svg, x, y);
            tempPath.isLine = createForm == SvgEditorActivity.CREATE_FORM.LINE;
            // The sibling path starts at the same touch point and uses the same line-or-curve flag
            // as tempPath.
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
        SVG.SvgObject obj = object;
        // --- Check if out of group
        if (object.isInGroup()) {
            final SVG.Group groupingGroup = object.getGroupingGroup();
            // This reads as (curGroup set and a different group) or no curGroup. An object that
            // belongs to another group is replaced by that whole group, while an object already
            // inside curGroup is moved on its own.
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
                // Three groups are nested under curGroup and curGroupTranslate is the innermost
                // one. applyTranslate reaches it through exactly three getChildGroup calls, so
                // this depth must stay in step with that method.
                this.curGroupTranslate = SVGBuilder.createChildGroup(SVGBuilder.createChildGroup(group));

            } catch (Throwable e) {
                Log.e("SvgEditorActivity", "Failed to create new group", e);
                // If creation fails, the object is not moved and nothing is selected.
                return;
            }
        }
        this.curGroupTranslate.moveObject(obj);

        // The intrinsic rect changes with every added object, so the center offset is recomputed
        // after each move.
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

    static float[] getGroupTranslate(final SVG.Group group) {
        final RectF intristicRect = group.getIntristicRect();

        float cx = intristicRect.centerX();
        float cy = intristicRect.centerY();


        // 1. Take the matrix of the parent canvas
        // 2. Calculate inverse matrix
        // 3. Map the center into the coordinate space of the parent group
        Matrix canvasMatrix = new Matrix(((SVG.Group) group.parent).prev);
        Matrix inverseMatrix = new Matrix();
        // If the parent matrix cannot be inverted, invert returns false and leaves inverseMatrix
        // as identity, so the unmapped center is returned.
        canvasMatrix.invert(inverseMatrix);

        // Center of the group to be translated
        final float[] pointToTranslate = {intristicRect.centerX(), intristicRect.centerY()};

        // The center is mapped back into the parent's space. For example, if the parent's prev
        // matrix scales by 2, a center of (200, 100) becomes (100, 50).
        inverseMatrix.mapPoints(pointToTranslate);
        return pointToTranslate;
    }

    static void applyTranslate(final SVG.Group grouingGroup, float[] pointToTranslate) {

        // The grouping group is translated to the point
        grouingGroup.transform = new Matrix();
        // Any earlier transform on the grouping group is replaced, not combined, so this is
        // recomputed from scratch each time an object is added.
        grouingGroup.transform.postTranslate(pointToTranslate[0], pointToTranslate[1]);

        // The group that holds the CHILDREN
        final SVG.Group groupToMove = grouingGroup.getChildGroup().getChildGroup().getChildGroup();
        // The children are translated back by the same amount
        groupToMove.transform = new Matrix();
        // The children get the opposite offset, so their drawn position does not change as long as
        // the groups in between carry no other transform. For example, a center of (100, 50) gives
        // +100,+50 on the outer group and -100,-50 on the inner one.
        groupToMove.transform.postTranslate(-pointToTranslate[0], -pointToTranslate[1]);
    }

    void selectObject(SVG.SvgObject object) {

        // Create StickerItem and mark the object with dotted rectangle from the StickerItem
        StickerItem sticker = new StickerItem(this);
        sticker.init(object, svgView, false);

        // With the group tool active, the sticker is drawn in group style.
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

    void onGroupDelete(SVG.SvgObject object) {
        Log.d("SvgEditorActivity", " Delete group hosting object " + object.getClass().getName());
        // Pick up the previously selected group

        SVG.SvgObject clicked = svg.getClicked();
        // A previously clicked object takes precedence over the touched one. If it is not a
        // grouping group, only the hint is shown.
        if (clicked == null && object != null) {
            // Else take the grouping group of the touched object
            clicked = object.getGroupingGroup();
        }

        // Pick up the group
        if (clicked != null && clicked instanceof SVG.Group) {
            final SVG.Group group = (SVG.Group) clicked;

            // Only groups flagged as a grouping can be ungrouped. Any other group falls through to
            // the hint.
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
            // This relies on a clicked object being set whenever a current item exists.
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
                if (removeCropping())
                    onSaveSvgLocal();
            }
        }

        SVG.EDIT_STATUS status = SVG.EDIT_STATUS.STATUS_IDLE;

        boolean is_anchor_action = isAchorMoveSelected() || isAchorDeleteSelected();
        StickerItem.KNOB knob = null;

        // If anchor action is not selected, thus we have to provide knobs (such as scaling rotation knobs)
        if (svg.getCurrentItem() != null && !is_anchor_action) {
            knob = svg.getCurrentItem().getKnobSelected(x, y);

            // The closest knob is used as a fallback only with the scale tool, and only when the
            // touched object is the one the sticker already frames.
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
            clicked = svg.getClicked();
        }

        // A touch counts as inside the sticker only when it hits the same object that was selected
        // by the previous touch.
        sticker_in_bounds = clicked != null && svg.getCurrentItem() != null && currSvgObjectNmb == clicked.numberGet()
                && svg.getCurrentItem().isInBounds(x, y);

        selectClickedObject(clicked, knob, sticker_in_bounds);

        // Remember the number of the selected object
        if (clicked != null) {
            // This runs after selectClickedObject, so that method compares against the number from
            // the previous touch.
            currSvgObjectNmb = clicked.numberGet();
            Log.d("SvgEditorActivity", "Selected object number:" + currSvgObjectNmb + " Clicked:" + clicked.getClass().getSimpleName());
        }
    }

    boolean removeCropping() {
        // Only image action index 0 triggers the clean. The index is then reset to -1, so a second
        // call does nothing.
        if (selected_mode_image_action_index != 0) return false;
        boolean cleaned = SVGBuilder.cleanClipRect(svg.getRoot());
        selected_mode_image_action_index = -1;
        imageMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_photo_library_white_24dp));
        return cleaned;
    }

    void saveCropping() {
        SVGBuilder.saveClipRect(svg.getRoot(), svg);
    }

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
                    // Diagonal knobs are split by role: right-top and left-bottom rotate, while
                    // left-top and right-bottom scale.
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

                    // The existing sticker is reused only when it belongs to the object selected
                    // by the last touch, which is compared by object number.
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

                        if (clicked.getPath() == null) {
                            Log.e("SvgEditorActivity", "!!!!!!!!!!!!!Object has null path." + clicked.toString());
                        } else {
                            Log.d("SvgEditorActivity", "selectClickedObject currentItem.init");
                            // The last argument is true unless selected_mode_index is -1.
                            sticker = sticker.init(clicked, svgView, selected_mode_index != -1);

                            Log.d("SvgEditorActivity", "svg.setCurrentItem(currentItem)");
                            // Set and initialize the sticker item.
                            svg.setCurrentItem(sticker);
                        }
                    }

                    // Keep the object selected, otherwise deselect it
                    if (sticker_in_bounds || knob != null || (status != null && status != SVG.EDIT_STATUS.STATUS_IDLE)) {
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

                    // The tool order matches the status order above, with group checked last.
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

}
