package com.melritia.libuic8.activity;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MenuItem;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGParser;
import com.melritia.libuic8.androidsvg.SVGTextInput;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.androidsvg.builder.XmlUtils;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.OnClickSafeListener;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Activity that edits an SVG drawing: shapes, text, colours, inserted images, undo and redo,
 * saving and sharing. It is also its own text-input, editor, selection, comment and feedback
 * callback.
 */
public class SvgEditorActivity extends AppCompatActivity  implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged , IFeedback {

	SVG svg;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle 	drawerToggle;
	private TextView textView;
	ArrayList<IC8NodeImage> 	selectedImageNodes;
	SparseArray<SVG.Image>		svgImageNodes;
	CountDownLatch 		latchImages;
	AppCompatSpinner 	spinnerTop; 

	int currSvgObjectNmb; 

	int selected_mode_image_action_index = -1;

	SVGParser parser = new SVGParser();

	String svgText;
	boolean isNewText;
	boolean onEditTextStarted = false;
	boolean isLatestSaved;

	/**
	 * Returns true for every handled item and false for unknown ids. While OnClickSafeListener
	 * reports busy, every item is consumed with only a warning.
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
			// Image operations are allowed in two cases: an image action mode is already chosen,
			// or the clicked object is an SVG.Image.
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

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onBackPressed() {

		FirebaseAnalyticsUtils.logButton("SvgEditorActivity", App.getApplication().getC8user(), "NavBack");

		// With unsaved changes, leaving needs a choice among leave, save-and-exit and continue
		// editing. The dialog cannot be dismissed without choosing.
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
							// The same deselect-then-save order is used as for the save menu item.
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
	 * There are three cases. A clicked object that already has a Text sibling gets that text
	 * edited. A clicked Rect or Ellipse without one gets new text attached. Anything else, or no
	 * click, gets a new standalone text container.
	 */
	void onEditText() {
		if(svg == null) return;
		// Click is not required
		SVG.SvgObject clickedObj = svg.getClicked();
		if ( clickedObj != null ) {
			if ( clickedObj.siblingObject != null ) {
				if ( clickedObj.siblingObject instanceof SVG.Text ) {
					openEditTextDialog(((SVG.Text)clickedObj.siblingObject).getText());
				}
			} else {
				if ( clickedObj instanceof SVG.Rect || clickedObj instanceof SVG.Ellipse) {
					createTextTarget(clickedObj);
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
	 * isNewText is true only when no shape is given. The drawing is saved to svgText and reparsed,
	 * so references into the old tree are stale afterwards. The top group is therefore looked up
	 * again by its id in the new tree.
	 */
	void onEditTextWithId(SVG.SvgElement parent_element) {
		isNewText = parent_element == null;
		SVG.SvgElement textTarget = createTextTarget(parent_element);
		// Create groups
		String topGroupId = ((SVG.Group)textTarget.parent).id;

		onSaveSvgLocal();
		try {
			svg = SVG.getFromString(parser, svgText);
			svg.setSvgEditor(this);
		}catch (Throwable e) {
			Log.e("SvgEditorActivity", "Failed to create text object", e);
			return;
		}

		SVG.Group topGroup = (SVG.Group)SVGBuilder.findObjectById(topGroupId, svg.getRoot());

		// The text target is taken to be the first child of the reparsed top group.
		onEditTextAction((SVG.SvgElement)topGroup.getChildren().get(0)); //open edit text dialog - for new model!
	}

	void onEditTextAction(SVG.SvgElement parent_element) {
		if (parent_element!= null) {
			currSvgObjectNmb = parent_element.numberGet();
			Log.d("SvgEditorActivity", "currSvgObjectNmb in onEditTextAction:" + currSvgObjectNmb);
			// The flag is read and cleared after the view update, so the dialog opens once, on the
			// rebuilt object.
			onEditTextStarted = true;//the edit text dialog is opened once the view is updated
		}
		updateSvg(true);
	}

	void openEditTextDialog(String editTextValue) {
		String tag = getString(R.string.svg_title_input);
		SVGTextInput textInput =
				SVGTextInput.newInstance(editTextValue, App.getApplication().getString(R.string.svg_title_input));
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// Putting the dialog on the back stack lets Back close it without leaving the editor.
		trans.addToBackStack(null);
		textInput.show(trans, tag);
	}

	/**
	 * This returns null when there is no drawing or the text cannot be added to the shape's group.
	 * For a Rect or Ellipse, the text goes into the shape's own group at the top-left of its inner
	 * rectangle. Shape and text then point to each other through siblingObject.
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
			SVG.SvgObject parent_element = text_obj.getSiblingObject();
			// Giving the new container the largest int number makes currSvgObjectNmb positive.
			// That lets loadSelectedImages find it again by number after the tree is rebuilt,
			// select it and open the text dialog.
			int currentMaxNumber = Integer.MAX_VALUE;
			parent_element.numberSet(currentMaxNumber);
			currSvgObjectNmb = parent_element.numberGet();
			Log.d("SvgEditorActivity", "currSvgObjectNmb in createTextTarget:"+ currSvgObjectNmb);
			// Setup text formatting
			styleText(text_obj);
			return (SVG.SvgElement) text_obj.siblingObject;
		}
	}

	void styleText(SVG.Text textObject) {
		if ( textObject == null) return;
		textObject.onChangeTextAlign();
		textObject.onChangeColorTextIndex();
		textObject.onChangeFontSize();
		textObject.onChangeTextAppearance();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
		// The spinner is set up after the toggle state is synced.
		setupSpinner(spinnerTop);
	}

	void loadSelectedImages(){
		// A load starts only when images are selected and no earlier batch is pending. A non-null
		// svgImageNodes marks a batch in progress.
		if(selectedImageNodes != null && selectedImageNodes.size() > 0 && svgImageNodes == null){
			svgImageNodes = new	SparseArray<>(selectedImageNodes.size());
			// A value of -1 keeps the redraw path from reselecting an object after the images are
			// drawn.
			currSvgObjectNmb = -1;
			Log.d("SvgEditorActivity", "currSvgObjectNmb in loadSelectedImages:"+ currSvgObjectNmb);
			int n = selectedImageNodes.size();
			// Block until all threads finished
			latchImages = new CountDownLatch(n);
			// Start thread(prepares and inserts images)
			Runnable drawTask = new Runnable() {
				@Override
				public void run() {
					drawInsertedImages();
				}
			};
			new Thread(drawTask).start();
			// Start images loading
			getDeltaPx();
			final int image_size_px = XmlUtils.dpToPx(10);
			float start_point_x = 0;
			for ( int i =0; i < n; i++) {
				String imageUrlQuery = getImageUrlQuery(i);
				if ( imageUrlQuery != null && svg != null){
					loadBitmapURLGlide(imageUrlQuery, i, image_size_px, start_point_x,
							svg.getDocumentViewBox().width(), svg.getDocumentViewBox().height(), n == 1);
				}
			}
		} else {
			updateSvgView();
			// Only positive numbers are looked up, so -1 means nothing to reselect.
			if( currSvgObjectNmb > 0 && svg != null) {
				final SVG.SvgObject clicked = SVGBuilder.findObjectByNumber(currSvgObjectNmb, svg.getRoot());
				if (clicked != null) {
					Log.d("SvgEditorActivity", " Found clicked object. Number:"+currSvgObjectNmb + " Object:" + clicked.getClass().getSimpleName());
					// Selection and the dialog touch views, so they run on the UI thread. This
					// method can also be reached from the drawing thread.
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
	 * One twentieth of the shorter screen side. For example, a 1080x1920 screen gives 54 px.
	 */
	int getDeltaPx() {
		Display display  = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		return Math.min(size.x, size.y)/20;
	}

	/**
	 * The URL is tried in order: viewable, then small image, then thumbnail. The result is null
	 * when all three are null.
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
			// The wait is bounded at 30 seconds, and an interrupt is ignored. Drawing then goes
			// ahead with whatever images have arrived.
			latchImages.await(30, TimeUnit.SECONDS);
		} catch (Throwable e) { }
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("SvgEditorActivity", "<<<<<drawInsertedImages started");
				long timerStart = System.currentTimeMillis();
				// Insert new tree
				SVG.Group top_group = SVGBuilder.getTopGroup(svg);

				int cnt = svgImageNodes.size();
				for (int i = 0; i < cnt; i++) {
					// SparseArray.get returns null for an id whose image never arrived. The
					// exception that follows is caught and logged for that image alone, so the
					// others are still inserted.
					SVG.Image curr_img = svgImageNodes.get(i);
					try {
						curr_img.document = svg;
						top_group.addChild((SVG.SvgObject)curr_img.userObject);
						((SVG.SvgObject)curr_img.userObject).parent = top_group;
					} catch (Throwable e) {
						Log.e("SvgEditorActivity", "Failed to add image", e);
					}
				}
				// Clearing both lists lets the next loadSelectedImages call take the redraw path
				// and not start another load.
				resetInsertedImagesInfo();
				// Building of new model
				onSaveSvgLocal();
				updateSvgView();
				Log.d("SvgEditorActivity", ">>>>>>>>drawInsertedImages finished in ms:"+(System.currentTimeMillis()-timerStart));
			}
		});
	}

	void resetInsertedImagesInfo() {
		svgImageNodes = null;
		selectedImageNodes = null;
	}

	void loadBitmapGlide(String urlQueryName,  int id,
						 int image_size_px, float start_point_x,
						 float parent_width, float parent_height,  boolean one) {
		C8WebService.getInstance();
		String urlQueryNameFull = C8WebService.buildFullImageUrl(App.getApplication().getC8user(), urlQueryName);

		// The target receives the same latch and sparse array that drawInsertedImages reads.
		SvgSimpleTarget bitmapLoader = new SvgSimpleTarget(urlQueryNameFull, latchImages, id, image_size_px, start_point_x, parent_width, parent_height, one, svgImageNodes);
		RequestBuilder requestBuilder = Glide.with(App.getApplication()).
				asBitmap().
				load(urlQueryNameFull).
				error(R.drawable.matt_icons_file_x_unknown_800px).
				placeholder(R.drawable.matt_icons_file_x_unknown_800px)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		requestBuilder.into(bitmapLoader);// Start load
	}
}
