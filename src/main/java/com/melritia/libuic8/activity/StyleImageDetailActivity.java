/*
 * Shows the images of one style node in a grid, lets a user with admin rights select and delete
 * images, and adds new images from the camera, the gallery or an image-select screen by uploading
 * them to the node. The node arrives through the application's fragment-data store under an intent
 * key, and is put back under a key before back navigation, state saving and opening the color or
 * pager screen. onCreate builds the toolbar, grid and edit buttons and then runs a QueryByXML
 * search whose first result replaces nodeImage. New pictures pass through onActivityResult into
 * processImageInsert, which uploads a file and appends a temporary local C8Images entry; the
 * upload receiver, registered between onResume and onPause, later updates or removes that entry.
 * Two progress schemes share one bar: setProgressStatus for the search, which also blocks
 * OnClickSafeListener, and the counter in setProgress for uploads and deletes.
 */
package com.melritia.libuic8.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.uploadservice.AbstractUploadServiceReceiver;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IUploadStyleImage lets BitmapLoadSimpleTarget hand a downloaded bitmap file back to
 * upload() through the interface instead of the concrete activity.
 */
public class StyleImageDetailActivity extends AppCompatActivity implements IUploadStyleImage {
	private static final String TAG = "StyleImageDetail...";
	/**
	 * Tag attached to the search request, so that stopHttpRequests can cancel requests sent under
	 * this tag through C8WebService.
	 */
	String TAG_REQUEST = getClass().getName();

	/**
	 * The query matches nodes whose Type is Style and whose URL equals the placeholder;
	 * getSearchXml replaces the placeholder with the current node's URL before sending.
	 */
	public static final String SEARCH_STYLE_NODE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Node Parameter=\"URL\" Op=\"EQ\" Value=\"____PAR1____\" /></AND></QUERY>";

	/**
	 * Bundle key for imagePath, the file the camera writes into, so that a photo result arriving
	 * after recreation can still find its file.
	 */
	private static final String KEY_IMAGE_DIR = StyleImageDetailActivity.class.getName() + ".key";

	private static int count = 100000;

	GridViewAdapter adapter;
	private GridView gridView;

	private Toolbar toolbar;

	// This property will be true only if isHideColor was specified in the intent.
	public static boolean isHideColor = false;

	/**
	 * Request code for ImageSelectActivity; its result carries a list of chosen image nodes rather
	 * than a file or a content Uri.
	 */
	private static final int CODE_IMAGE_SELECT = 1000;
	/**
	 * Set by loadCamera as the camera output target and set back to null after processImageInsert
	 * has used it.
	 */
	File imagePath;
	File imagePathFolder;

	Menu menu;

	private SmoothProgressBar mGoogleNow;
	IC8NodeImage nodeImage;


	/**
	 * Nodes returned by ImageSelectActivity; each is inserted as a local entry by URL, then
	 * downloaded through Glide and uploaded.
	 */
	ArrayList<IC8NodeImage> selectedImageNodes;

	View editPanel;
	Button btnEdit;
	Button btnDelete;
	Button btnCancel;

	SwipeRefreshLayout mRefresh;

	/**
	 * nodeImage is parked in the application's fragment-data store rather than the bundle; only
	 * the camera file path goes into the bundle, as a Serializable File.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Let's keep data outside scope of savedInstanceState for now, clean up later.
		App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
		outState.putSerializable(KEY_IMAGE_DIR, imagePath);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// Reads the same key that onSaveInstanceState and onBackPressed write, so the restored
			// node is the last one stored by any screen using that key.
			nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
			imagePath = (File) savedInstanceState.getSerializable(KEY_IMAGE_DIR);
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

		Intent intent = getIntent();

		// Both branches read nodeImage from the fragment-data key; the hide-color flag defaults to
		// false when the extra is absent, and getBooleanExtra also gives false when there are no
		// extras.
		if (intent.getExtras() == null) {
			nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
			isHideColor = intent.getBooleanExtra("com.melritia.libuic8.bundle.hidecolor", false);
		} else {
			nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
			isHideColor = intent.getExtras().getBoolean("com.melritia.libuic8.bundle.hidecolor", false);
		}

		if (savedInstanceState != null) {
			imagePath = (File) savedInstanceState.getSerializable(KEY_IMAGE_DIR);
		}

		// Without the node image or a logged in user there is nothing to show, so the app is restarted.
		boolean isloggedId = PersistenceManager.getInstance().isLoggedIn();

		// Returning here leaves the toolbar, grid and buttons unset; onResume checks nodeImage
		// again before touching anything.
		if (nodeImage == null || !isloggedId) {
			Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");

			ActivityUtils.restartApplication(this);
			return;
		}

        toolbar = (Toolbar) findViewById(R.id.toolbarDetail);
        setSupportActionBar(toolbar);
        // The default title is hidden below by setDisplayShowTitleEnabled(false), so the visible
        // name comes from the custom toolbar_title TextView, filled through getNonEmptyName.
        toolbar.setTitle(nodeImage.getName());
		toolbar.setSubtitle(ActivityUtils.getNameOrEmpty(nodeImage.getCode()));

		TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		String title = ActivityUtils.getNonEmptyName(nodeImage.getName());
		toolbarTitle.setText(title);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);

		mRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

		if (null != mRefresh) {
			mRefresh.setOnRefreshListener(refreshListener);
			mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500, R.color.md_orange_A100, R.color.md_red_A100);
		}

		mGoogleNow = (SmoothProgressBar) findViewById(R.id.google_now);
		// With the counter at 0 this decrement is clamped back to 0, so the call only hides the
		// bar at start.
		setProgress(false);

        // The column count comes from an integer resource, so it can differ with resource
        // qualifiers such as screen size.
        int gridSpan = App.getApplication().getResources().getInteger(R.integer.grid_span);

        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setNumColumns(gridSpan);

        adapter = new GridViewAdapter(this);
        gridView.setAdapter(adapter);

		editPanel = findViewById(R.id.edit_panel);

		// Edit and Delete are usable only when the node grants admin rights; Cancel keeps whatever
		// state the layout gives it.
		boolean isEnableEdit = nodeImage.hasRightsAdmin();
		btnEdit = (Button) findViewById(R.id.edit);
		btnEdit.setEnabled(isEnableEdit);
		btnEdit.setOnClickListener(new OnClickSafeListener(new Runnable() {
			public void run() {
				setIsEditing(true);
			}
		}));

		btnCancel = (Button) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new OnClickSafeListener(new Runnable() {
			public void run() {
				setIsEditing(false);
			}
		}));

		btnDelete = (Button) findViewById(R.id.delete);
		btnDelete.setEnabled(isEnableEdit); // TODO: Only enable if selected items.

		btnDelete.setOnClickListener(new OnClickSafeListener(new Runnable() {
			public void run() {
				deleteSelected();
			}
		}));
		// Starts a fresh server search right away; until the response arrives the grid shows the
		// images already held by the node passed in.
		onSwipeRefreshTriggered();

		ActivityUtils.hideKeyboard(this);
	}

	boolean isEditing() {
		return isEditing;
	}

	/**
	 * Leaving edit mode clears the selection flag of every image, so the next edit session starts
	 * with nothing selected; notifyDataSetChanged redraws the checkboxes, whose visibility depends
	 * on isEditing.
	 */
	void setIsEditing(boolean isEdit) {
		isEditing = isEdit;
		btnEdit.setEnabled(!isEdit);
		btnCancel.setEnabled(isEdit);

		if (!isEdit) {
			btnEdit.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.GONE);

			C8Images[] images = nodeImage.getImages();

			for (C8Images img : images) {
				img.setIsSelected(false);
			}
		} else { // we are editing
			btnEdit.setVisibility(View.GONE);
			btnDelete.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		editPanel.requestLayout();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_detail, menu);

		// isHideColor is static, so its value is shared by every instance and reset from the
		// intent in each onCreate before the menu is built.
		MenuItem colorItem = menu.findItem(R.id.action_color);
		if (colorItem != null) {
			colorItem.setVisible(!isHideColor);
		}
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Shows the image-source popup anchored at the camera action; its item clicks go through
	 * getOptionsItemSelectedClickListener into onOptionsItemSelected, so popup and action bar
	 * share one handler.
	 */
	void openImageOperationsMenu(View anchor) {
		IconizedMenu popup = new IconizedMenu(StyleImageDetailActivity.this, anchor);

		//inflating menu from xml resource

		int resMenu = R.menu.menu_popup_for_activity_image_source;
		popup.getMenuInflater().inflate(resMenu, popup.getMenu());

		// Add the listener for the menu items when they are clicked.
		popup.setOnMenuItemClickListener(getOptionsItemSelectedClickListener());

		//displaying the popup
		popup.show();
	}

	/**
	 * The listener stores the clicked MenuItem, and the runnable reads it back with getMenuItem to
	 * forward it to onOptionsItemSelected.
	 */
	OnClickSafeListener getOptionsItemSelectedClickListener() {
		final OnClickSafeListener clickSafeListener = new OnClickSafeListener();

		clickSafeListener.setRunnable(new Runnable() {

			@Override
			public void run() {
				StyleImageDetailActivity.this.onOptionsItemSelected(clickSafeListener.getMenuItem());
			}
		});
		return clickSafeListener;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

		if (OnClickSafeListener.isBlocked()) {
			// While clicks are blocked, for example during a search since setProgressStatus(true)
			// sets the block, every item including Home is swallowed with a busy message and
			// logged as a popup.
			Log.e(TAG, "System busy");
			App.getApplication().showMsg(R.string.warning_busy);
			FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(),
					 "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
			return true;
		}
        int id = item.getItemId();
		// getResourceEntryName gives the item's resource name for the analytics event.
		FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(),
				getResources().getResourceEntryName(id));

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_camera) {
			openImageOperationsMenu(toolbar.findViewById(R.id.action_camera));

			return true;
		} else if (id == android.R.id.home) {
			FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(),
					"Back");
			onBackPressed();
		} else if (id == R.id.action_svg_image_source_camera) {
			// The flag is set to false and the pending action recorded; if
			// checkAndAskMediaWritePermission returns true the camera opens now, otherwise the
			// dialog answer lands in onRequestPermissionsResult and onResume starts the recorded
			// action.
			try {
				permisionWriteExternalStorage = false;
				loadCamera = true;

				boolean success = ActivityUtils.checkAndAskMediaWritePermission(this);

				if (permisionWriteExternalStorage || success) {
					loadCamera();
					// Set to null so the pending-action check in onResume, which needs a true
					// value, does not fire.
					permisionWriteExternalStorage = null;
				}
			} catch (Throwable t) {
				String msg = App.getApplication().getString(R.string.detail_image_fail_photo);
				FirebaseAnalyticsUtils.logError(TAG, App.getApplication().getC8user(),
						msg);
				Log.e(TAG, msg, t);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.action_svg_image_source_gallery) {
			permisionWriteExternalStorage = false;
			loadGallery = true;

			boolean success = ActivityUtils.checkAndAskMediaWritePermission(this);

			// Same pattern as the camera: the gallery opens now when permission is already held,
			// or later from onResume with loadGallery still set.
			if (permisionWriteExternalStorage || success) {
				startGalleryViewer();
			}
		} else if (id == R.id.action_svg_image) {
			permisionWriteExternalStorage = false;
			loadImages = true;

			boolean success = ActivityUtils.checkAndAskMediaWritePermission(this);

			if (permisionWriteExternalStorage || success) {
				onSelectImage();
			}
		} else if (id == R.id.action_color) {
			// The color screen receives the node through the fragment-data key rather than through
			// intent extras.
			Intent intent = new Intent(this, ColorActivity.class);
			App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_refresh) {
			onRefresh();
			return true;
		}

        // Home, camera, gallery and image-select items fall through to here after their work,
        // since only some branches return true.
        return super.onOptionsItemSelected(item);
    }

	void onRefresh() {
		onSwipeRefreshTriggered();
	}


	/**
	 * Cancelling first means an older search response cannot arrive after this one and overwrite
	 * nodeImage with stale data.
	 */
	void onSwipeRefreshTriggered() {
		// As soon as the user triggered a fetch (whether it's swipe down or click "Fetch data" button)
		// we should stop current job, free up the server, and start our own job.

		// Important - first stop all async, before starting _this_ one!!!!!!
		stopHttpRequests();
		setProgressStatus(true);
		search();

	}

	public void stopHttpRequests() {
		C8WebService.getInstance().stopRequests(TAG_REQUEST);
		loading = false;
	}

	boolean loading = false;


	/**
	 * Unlike setProgress this is a plain on/off switch with no counting; both methods set the
	 * visibility of the same mGoogleNow bar.
	 */
	public void setProgressStatus(boolean visible) {

		loading = visible;

		int resultGooglePlayProgress = visible ? View.VISIBLE : View.GONE;

		if (mGoogleNow != null) {
			mGoogleNow.setVisibility(resultGooglePlayProgress);
		}
		if (mRefresh != null) {
			if (!visible) {
				// Only hiding is handled here; the swipe spinner is shown by SwipeRefreshLayout's
				// own gesture.
				handler.post(stopRefreshing); // Makes it more smooth instead of removing it outside threads safe directly.
			}
		}
		// Blocks OnClickSafeListener-guarded clicks for as long as a search is running;
		// onOptionsItemSelected checks this block.
		OnClickSafeListener.setBlock(visible);
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Puts the possibly updated node back under the shared key so the calling screen can read the
	 * new image list, then returns RESULT_OK with an empty intent.
	 */
	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
		setResult(Activity.RESULT_OK, resultIntent);

		FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(),
				"NavBack");

		finish();
	}

	private final Runnable stopRefreshing = new Runnable() {
		@Override
		public void run() {
			try {
				// mRefresh is only null-checked before posting, so the call is wrapped in case the
				// view is gone by the time the runnable runs.
				mRefresh.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The swipe spinner is stopped right after the search starts, leaving the mGoogleNow bar as
	 * the only progress indicator.
	 */
	final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			onSwipeRefreshTriggered();
			handler.post(stopRefreshing);
		}
	};

	/**
	 * The flag is cleared here, so onResume will not start the image selector again.
	 */
	void onSelectImage() {
		loadImages = false;
		generateTempFolder();
		if (imagePathFolder != null) {
			Intent i = new Intent(this, ImageSelectActivity.class);
			startActivityForResult(i, CODE_IMAGE_SELECT);
		} else {
			Log.e(TAG, "Failed to create temp folder for selected images");
		}
	}

	private void generateTempFolder() {
		// The folder sits on external storage; mkdirs does not throw when creation fails, it
		// returns false, and that result is not checked.
		imagePathFolder = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "temp_image_selection");

		if (!imagePathFolder.exists()) {
			try {
				imagePathFolder.mkdirs();
				// setWritable(true, false) grants write permission to all users, not only the
				// owner.
				imagePathFolder.setWritable(true, false);
			} catch (Throwable t) {
				Log.e(TAG, "!!!!!!!!!!!!!!! Failed to create temp folder", t);
			}
		}
	}


	/**
	 * Every call reads nodeImage's current image array, so replacing nodeImage or its images and
	 * calling notifyDataSetChanged is all a refresh needs; getItem and getItemId return
	 * placeholders and only getView matters for display.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private Context context;

		private final int length = 32;

		public GridViewAdapter(Context contxt) {
			this.context = contxt;
		}

		@Override
		public int getCount() {
			Log.d(TAG, "Number of images to show:" + nodeImage.getImages().length);
			return nodeImage.getImages().length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Standard holder pattern: inflate and cache child views when no recycled view is
			// given, otherwise reuse the holder stored in the tag.
			ViewHolder holder = null;
			View view = arg1;
			final C8Images c8image = nodeImage.getImages()[arg0];
			final boolean thumbnail = c8image.isThumbnail();

			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.checked_image, null);
				holder.imageView = (ImageView) view.findViewById(R.id.thumbnail);
				holder.checkBox = (ImageView) view.findViewById(R.id.grid_item_checkbox);
				holder.textDate = (TextView) view.findViewById(R.id.image_select_date);
				holder.textTime = (TextView) view.findViewById(R.id.image_select_time);
				holder.textName = (TextView) view.findViewById(R.id.image_select_name);
				holder.cardView = (CardView) view.findViewById(R.id.card_view);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final ViewHolder finalHolder = holder;

			// A new listener is set on each bind because a recycled card may now show a different
			// image, and the closure must capture this position's image.
			holder.cardView.setOnClickListener(new OnClickSafeListener(new Runnable() {
				public void run() {
					processClick(finalHolder, c8image);
				}
			}));

			boolean isSelected = c8image.isSelected();

			// Deal with the checkbox first
			if (thumbnail) { // Thumbnail is not selectable.
				// The thumbnail always shows a green checked box, in or out of edit mode; other
				// images show their checkbox only while editing, and INVISIBLE keeps the cell
				// layout stable.
				holder.checkBox.setBackgroundColor(getColor(R.color.md_green_400));
				holder.checkBox.setImageResource(R.drawable.ic_check_box_white_24dp);
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setBackgroundColor(getColor(R.color.md_white_1000));
				holder.checkBox.setSelected(isSelected);
				holder.checkBox.setImageResource(isSelected?R.drawable.ic_check_box_black_24dp:R.drawable.ic_check_box_outline_blank_black_24dp);
				holder.checkBox.setVisibility(isEditing?View.VISIBLE:View.INVISIBLE);
			}

			String date = null;
			String time = null;
			// Publish time is multiplied by 1000L so the arithmetic is done in long; 1500 seconds
			// becomes 1500000 ms, and zero or negative values show the unknown-time text for both
			// date and time.
			long timeMillis = c8image.getPublishTime() * 1000L;
			if (timeMillis > 0) {
				time = ActivityUtils.getLocalFormattedTime(timeMillis);
				date = ActivityUtils.getLocalFormattedDate(timeMillis);
			} else {
				date = time = getResources().getString(R.string.image_time_unknown);
			}

			holder.textDate.setText(date);
			holder.textTime.setText(time);
			holder.textName.setText(ActivityUtils.getNonEmptyName(c8image.getName()));

			// Remote images load the small image through Glide with full disk caching; once the
			// drawable is set, the edit panel is laid out again because the cell size can change.
			if (!c8image.isLocal()) {
				String url = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(), c8image.getSmallImage());

				Glide.with(context)
						.load(url)
						.error(R.drawable.rectangle)
						.placeholder(R.drawable.rectangle_white)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.fitCenter()
						.into(new DrawableImageViewTarget(holder.imageView) {
							@Override
							public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
								super.onResourceReady(drawable, transition);
								editPanel.requestLayout();
							}
						});
			} else {
				try {
					// Local entries hold a file path or URL in their thumbnail field, set by
					// processImageInsert; BitmapFactory.decodeFile returns null when it cannot
					// decode, which leaves the ImageView empty instead of throwing.
					Bitmap bmp = BitmapFactory.decodeFile(c8image.getThumbnail());

					holder.imageView.setImageBitmap(bmp);
				} catch (Throwable t) {
					Log.e(TAG, "Failed to load local file to show:" + c8image.getThumbnail(), t);
					Toast.makeText(StyleImageDetailActivity.this, R.string.detail_fail_pick_picture, Toast.LENGTH_LONG).show();
				}

			}
			return view;
		}
	}

	public static class ViewHolder {
		public ImageView imageView;
		public ImageView checkBox;
		public TextView textTime;
		public TextView textDate;
		public TextView textName;
		public int id;
		public CardView cardView;
	}

	/**
	 * Monitor for parseStyles, so only one response is parsed at a time.
	 */
	Object lock = new Object();


	boolean isEditing = false;

	/**
	 * Outside edit mode a tap opens the pager on that image, passing the node under the pager key
	 * and the image key as an extra; in edit mode it toggles selection, and the thumbnail is
	 * forced to unselected so it can never be deleted.
	 */
	void processClick(ViewHolder holder, C8Images image) {
		if (!isEditing) {
			Intent intent = new Intent(this, ViewPagerDetailActivity.class);

			App.getApplication().addFragmentData("com.melritia.libuic8.intent.image.pager", nodeImage);
			intent.putExtra("com.melritia.libuic8.intent.nodeimage.itemkey", image.getKey());
			startActivity(intent);
			return;
		}

		if (image.isThumbnail()) {
			// The thumbnail can't be selected, so it can't be deleted either.
			image.setIsSelected(false);
		} else {
			image.setIsSelected(!image.isSelected());
		}

		updateEditButtons();

		adapter.notifyDataSetChanged();
	}

	/**
	 * In edit mode Delete is enabled whether or not anything is selected; deleteSelected checks
	 * anySelected itself and shows help when nothing is selected.
	 */
	void updateEditButtons() {
		if (isEditing) {
			btnEdit.setVisibility(View.GONE);
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setEnabled(true);
		} else {
			btnEdit.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.GONE);
			btnDelete.setEnabled(false);
		}
	}

	boolean anySelected() {
		C8Images[] images = nodeImage.getImages();

		for (C8Images img : images) {
			if (img.isSelected()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * On success the counter is decremented and edit mode is left, which clears all selection
	 * flags, before the response is parsed; parsing relies on the server's Deleted list, not on
	 * the selection.
	 */
	ICustomCallbackSelectors listenerDelete = new DefaultHttpResponseListener() {

		@Override
		public void requestDidFinishWithResponse(C8Response response) {
			Log.d(TAG, "Delete success");
			setProgress(false);
			onDeleteFinished();

			try {
				parseResponseDelete(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		@Override
		public void requestDidFailWithError(final C8Response response) {
			setProgress(false);
			super.requestDidFailWithError(response);

			onDeleteFinished();

			showError(App.getApplication(), response.getErrorString());
		}
	};

	/**
	 * Sends the Durl of each selected non-thumbnail image; for example, images thumb, A selected
	 * and B unselected give one Durl, A's; the counter raised here is lowered in listenerDelete.
	 */
	void deleteSelected() {
		Log.i(TAG, "Delete selected files");

		if (!anySelected()) {
			Toast.makeText(this, R.string.detail_edit_help, Toast.LENGTH_LONG).show();
			return;
		}

		C8Images[] images = nodeImage.getImages();

		ArrayList<String> durls = new ArrayList<String>(images.length);

		for (C8Images img : images) {
			// The thumbnail is never deleted.
			if (img.isSelected() && !img.isThumbnail()) {
				durls.add(img.getDurl());
			}
		}

		setProgress(true);
		C8WebService.getInstance().deleteImages(null, App.getApplication().getC8user(), durls, listenerDelete);
	}

	void onDeleteFinished() {
		btnDelete.setEnabled(true);
		setIsEditing(false);
	}

	/**
	 * Removes the images reported as deleted by the server from the node's image list.
	 *
	 * @param response
	 * @throws JSONException
	 */
	void parseResponseDelete(C8Response response) throws JSONException {
		// The Deleted entry is read as an array first; when that fails it is read as a single
		// string, so a reply naming one file still works.
		JSONObject json = response.getJsonObject();

		if (json != null) {
			Log.d(TAG, json.toString(2));
		}

		// Deleted
		if (json != null && response.isSuccessed()) {
			JSONArray deleted = null;
			String deletedFile = null;

			try {
				deleted = json.getJSONObject("URLS").getJSONArray("Deleted"); // It can be a scalar
			} catch (Throwable jsonS) {
				deletedFile = json.getJSONObject("URLS").getString("Deleted");
			}

			C8Images[] images = nodeImage.getImages();
			// Keyed by Durl in insertion order, so the remaining images keep their grid order;
			// images sharing a Durl collapse into one entry holding the last of them.
			LinkedHashMap<String, C8Images> imageFiles = new LinkedHashMap<>();

			for (C8Images img : images) {
				imageFiles.put(img.getDurl(), img);
			}

			if (deleted != null) {
				int length = deleted.length();
				// An empty Deleted array returns early and leaves the image list unchanged.
				if (length == 0) {
					Log.i(TAG, "No images been deleted");
					return;
				}

				// For images with Durls a, b and c and Deleted ["b"], only b is removed, leaving a
				// then c.
				for (int i = 0; i < length; i++) {
					String dfile = deleted.getString(i);
					imageFiles.remove(dfile);
				}
			} else {
				imageFiles.remove(deletedFile);
			}

			// newImages is filled one-to-one from the map's values in insertion order.
			C8Images[] newImages = new C8Images[imageFiles.size()];

			C8Images[] resultImages = imageFiles.values().toArray(new C8Images[0]);

			// These images will be in same order as putted with.
			for (int i = 0, j = 0; i < newImages.length; i++, j++) {
				newImages[i] = resultImages[j];
			}

			nodeImage.setImages(newImages);

			adapter.notifyDataSetChanged();

			updateEditButtons();
		} else { // Status != Successful
			// A failed status shows the server's error string; the image list is left unchanged.
			Toast.makeText(App.getApplication(), response.getErrorString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scales the given local file and uploads it to the current node.
	 *
	 * @param fileName - the local file name.
	 */
	@Override
	public void upload(String fileName, boolean isThumbnail) {
		// Raises the progress counter; it is lowered again in the upload receiver's onCompleted or
		// onError, or here when scaling fails.
		OnClickSafeListener.block();
		setProgress(true);

		// The message is formatted with a count of 1, since each call uploads one file.
		App.getApplication().showMsg(App.getApplication().getString(R.string.upload_images_left, 1));
		FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(),
				 "Toast", null, App.getApplication().getResources().getString(R.string.upload_images_left));
		mGoogleNow.setVisibility(View.VISIBLE);

		OnClickSafeListener.block();
		String fileNameImageScaled = ActivityUtils.getScaledImage(fileName);

		// A null scaled file ends the upload here: the error is shown, clicks are unblocked and
		// the counter is lowered.
		if (fileNameImageScaled == null) {
			App.getApplication().showError(R.string.error_failed_scale_image);
			OnClickSafeListener.unblock();
			setProgress(false);
			return;
		}
		// Hands the scaled file to the upload service with the node's URL as target; the outcome
		// arrives through uploadReceiver.
		ActivityUtils.uploadImage(fileNameImageScaled, nodeImage.getUrl(), isThumbnail);
	}

	public static final int RESULT_CODE_PHOTO = 100;

	public static final int RESULT_CODE_GALLERY = 101;

	boolean loadCamera = false;

	/**
	 * Creates a temp file and launches the camera to take a picture into it.
	 */
	void loadCamera() {
		// The flag is cleared first so onResume does not reopen the camera; if no temp file can be
		// made, the camera is not started.
		loadCamera = false;
		try {
			imagePath = ActivityUtils.generateTempFile();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to generate temp file", t);
			return;
		}

		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The camera app gets a content Uri from the app's FileProvider, authority package
			// name plus ".fileprovider", and the grant flags let it write the photo into
			// imagePath.
			final Uri uriFile = FileProvider.getUriForFile(this, App.getApplication().getPackageName() + ".fileprovider", imagePath);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFile);

			startActivityForResult(intent, RESULT_CODE_PHOTO);
		} catch (Throwable t) {
			String msg = App.getApplication().getString(R.string.detail_image_fail_photo);
			Log.e(TAG, msg, t);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	boolean loadGallery = false;
	void startGalleryViewer() {
		loadGallery = false;

		// ACTION_PICK over external images returns a content Uri in the result's data, which
		// processImageInsert turns into a file path.
		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, RESULT_CODE_GALLERY);
	}

	boolean loadImages = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// A cancelled or failed result only logs; imagePath is left as it was.
		if (resultCode != Activity.RESULT_OK) {
			Log.i(TAG, "Failed to take picture");
		} else {
			if (requestCode == CODE_IMAGE_SELECT && returnedIntent != null) {
				selectedImageNodes = (ArrayList<IC8NodeImage>) returnedIntent.getSerializableExtra("com.melritia.libuic8.returned_nodes");

				if (selectedImageNodes != null) {
					for (IC8NodeImage dbimg : selectedImageNodes) {
						Log.d(TAG, "Adding image from " + dbimg.toString());

						// Each node raises the counter once; BitmapLoadSimpleTarget's upload or
						// failure path brings it back down.
						setProgress(true);
						 String imageUrlQuery = getImageUrlQuery(dbimg);
						 // The image is inserted without any local file, only with its URL.
						processImageInsert(null, returnedIntent, imageUrlQuery);

						 loadBitmapURLGlide(imageUrlQuery);
					}
				}
			} else {
				// For gallery results imagePath is normally null, so processImageInsert reads the
				// Uri from returnedIntent; imagePath is cleared afterwards so a later result
				// cannot reuse the photo file.
				setProgress(true); // This block should be enabled always there is a picture involved.
				if (requestCode == RESULT_CODE_PHOTO && imagePath != null) { // TODO - deal with the screen rotation. Look if we get the right intent, otherwise restart the loading of picture.

					Log.i(TAG, "Picture taken");
					String name = imagePath.getAbsolutePath();
				}
				processImageInsert(imagePath, returnedIntent, null);
				imagePath = null;
			}
		}

		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	/**
	 * Loads the image as a Bitmap with the application context, so the download is tied to the
	 * application's lifecycle rather than this activity's; the target saves and uploads it.
	 */
	void loadBitmapURLGlide(String url) {
		String fullUrl = C8WebService.getInstance().buildFullImageUrlByURL(App.getApplication().getC8user(), url);

		BitmapLoadSimpleTarget target = new BitmapLoadSimpleTarget(fullUrl, this);

		Glide.with(App.getApplication())
				.asBitmap()
				.load(fullUrl)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(target);
	}

	String getImageUrlQuery(IC8NodeImage dbimg) {
		return C8Util.getImageUrlQuery(dbimg);
	}

	/**
	 *
	 * @param imagePath
	 * @param returnedIntent
	 * @param url - once passed, overrides anything else
	 */
	void processImageInsert(File imagePath, Intent returnedIntent, String url) {
		// With a camera file the image is Exif-rotated and uploaded; with only a URL the upload
		// step is skipped and the URL becomes the new entry's thumbnail; otherwise the gallery Uri
		// from returnedIntent is resolved to a file path first.
		String fileName = null;
		if (imagePath != null) {
			Log.i(TAG, "Picture taken");
			fileName = imagePath.getAbsolutePath();
			File scaledFile = ActivityUtils.rotateExifImage(fileName, false);

			if (scaledFile == null) {
				Log.e(TAG, "Fail to convert Exif image file ");
				setProgress(false);
				return;
			}
			upload(fileName, false);
			setProgress(false);

			// The photo is also added to the device gallery when the app setting asks for it.
			if (ActivityUtils.isSaveGallery()) {
				ActivityUtils.galleryAddPic(this, fileName);
			}
		} else if (url == null) { // Not imagePath, but about to check returnedIntent
			Log.i(TAG, "Gallery choosen");

			if (returnedIntent == null && url == null) {
				setProgress(false);
				Toast.makeText(this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
				return;
			} else if (url != null || returnedIntent == null) {
				Log.e(TAG, "!!!!!!!!!!!! Error processing upload request");
				setProgress(false);
				return;
			} else {
				Uri selectedImage = returnedIntent.getData(); // Here it is, a Uri to graphical image, from the gallery.


				try {
					// uriToFilename throws for Uris that are not documents; the exception is
					// logged and fileName stays null, which triggers the content-provider lookup
					// below.
					fileName = uriToFilename(selectedImage);
				} catch (Throwable t) {
					Log.e(TAG, "Failed to get file access", t);
				}

				// If the document path couldn't be resolved, query the content provider for the file path.
				Cursor cursor = null;
				try {
					if (fileName == null || fileName.trim().isEmpty()) {
						// Only content Uris are queried; other schemes keep whatever path was
						// resolved, possibly none, which the check after the try rejects.
						if (selectedImage != null && selectedImage.getScheme().toString().compareTo("content") == 0) {
							String[] filePathColumn = {MediaStore.Images.Media.DATA};

							// Get the cursor
							cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

							if (cursor == null) { // Dropbox etc?
								Log.d(TAG, "Image in the Dropbox or other local storage");
								fileName = selectedImage.getPath();
							} else {
								// Move to first row
								if (cursor.moveToFirst()) {
									try {
										// Tries the DATA column through two constant names and
										// then the bucket display name as a last fallback.
										int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
										fileName = cursor.getString(columnIndex);
									} catch (Throwable t1) {
										try {
											int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
											fileName = cursor.getString(columnIndex);
										} catch (Throwable t2) {
											int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
											fileName = cursor.getString(columnIndex);
										}
									}

									if (fileName == null) {
										setProgress(false);
										return;
									}

									Uri fileUri = Uri.parse(fileName);
									if (fileUri == null) {
										setProgress(false);
										return;
									}
									fileName = fileUri.getPath(); // This still might produce a null.
									if (fileName == null || fileName.trim().isEmpty()) {
										setProgress(false);
										Toast.makeText(this, R.string.detail_fail_pick_picture, Toast.LENGTH_LONG).show();
										return;
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					Log.e(TAG, "Failed to pick up image", t);
				} finally {
					if (cursor != null) {
						try {
							cursor.close();
						} catch (Throwable t) {
							; // Nothing to do
						}
					}
				}

				// Catches every path that ended without a usable file name, including an exception
				// thrown inside the lookup.
				if (fileName == null || fileName.trim().isEmpty()) {
					setProgress(false);
					Toast.makeText(this, R.string.detail_fail_pick_picture, Toast.LENGTH_LONG).show();
					return;
				}
				// Rotate the image according to its Exif orientation before uploading.
				File scaledFile = ActivityUtils.rotateExifImage(fileName, false);
				// The rotated file replaces the original as the upload source; when rotation fails
				// nothing is uploaded and the counter is lowered.
				if (scaledFile != null) {
					fileName = scaledFile.getAbsolutePath();
				} else {
					Log.e(TAG, "Fail to convert Exif image file ");
					setProgress(false);
					return;
				}
				upload(fileName, false);
				setProgress(false);
			}
		}
		// Now display it

		C8Images[] images = nodeImage.getImages();

		String position = "";
		int index = 0;

		// The temporary key is the last image's key plus one when it parses as an integer, for
		// example "7" gives "8"; a non-numeric key such as "abc" gives the array length, for
		// example 3; an empty list gives 0.
		if (images.length > 0) {
			try {
				position = images[images.length - 1].getKey();
				index = Integer.parseInt(position) + 1;
			} catch (Throwable t) {
				index = images.length;
			}
		}

		// The array grows by one slot and the new local entry goes last, so it shows at the end of
		// the grid until a refresh or upload response replaces it.
		C8Images[] n = Arrays.copyOf(images, images.length + 1);
		C8Images newImage = new C8Images();

		final int lastIndex = n.length;

		newImage.setIsLocal(true);
		newImage.setThumbnail(fileName != null ? fileName : url);
		// The key might not be an integer, so this one is only temporary until the next refresh.
		newImage.setKey("" + index); // Temporary key, not related to the real PK.
		n[n.length - 1] = newImage;
		nodeImage.setImages(n);
		adapter.notifyDataSetChanged();
	}

	private String uriToFilename(Uri selectedImage) {
		String result = null;

		// Returns "" rather than null when the media query finds no row; the caller's
		// trim().isEmpty check treats that as unresolved.
		result = RealPathUtil.getRealPathFromURI_API19(this, selectedImage);

		return result;
	}

	int counter = 0;
	Boolean permisionWriteExternalStorage = null;

	// Counts the pending operations; the progress bar is shown while any is running.
	void setProgress(boolean show) {
		// Two uploads raise the counter to 2; the first completion brings it to 1 with the bar
		// still visible, the second to 0 and hides it; surplus decrements are clamped at 0.
		counter = show ? counter + 1 : counter - 1;
		if (counter < 0) {
			counter = 0;
		}
		mGoogleNow.setVisibility(counter <= 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked; the stored answer is acted on in onResume, which
		// runs after the permission dialog closes.
		switch (requestCode) {
			case ActivityUtils.REQUEST_WRITE_EXTERNL_STORAGE:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// If request is cancelled, the result arrays are empty.
					permisionWriteExternalStorage = true;
				} else {
					permisionWriteExternalStorage = false;
				}
		}
	}

	void parseUploadResponse(JSONObject json) throws JSONException {
		String result = json.optString("Status").toString();

		// Anything other than a "Successful" status, compared ignoring case, leaves the local
		// entry as it is.
		if (!result.equalsIgnoreCase("Successful")) {
			return;
		}

		JSONArray resultNodes = json.getJSONObject("NODES").getJSONArray("ResultNode");

		int length = resultNodes.length();
		for (int i = 0; i < length; i++) {
			JSONObject node = resultNodes.getJSONObject(i);
			String url = node.optString("$URL");

			// Each result node is applied to the first image still flagged local; the match uses
			// the local flag, not the node's URL.
			C8Images image = findC8LocalImage();

			if (image != null) {
				image.update(node);
			}
		}
	}

	C8Images findC8LocalImage() {
		C8Images[] images = nodeImage.getImages();

		for (C8Images img : images) {
			if (img.isLocal()) {
				return img;
			}
		}
		return null;
	}

	void deleteLocal() {
		C8Images[] images = nodeImage.getImages();

		int position = -1;
		// Removes only the first local image; for four images with the local one at 1, the first
		// copy takes index 0 and the second copies indices 2 and 3 into 1 and 2.
		for (int i = 0; i < images.length; i++) {
			if (images[i].isLocal()) {
				position = i;
				break;
			}
		}

		if (position == -1) {
			return;
		}

		C8Images[] nimages = new C8Images[images.length - 1];

		System.arraycopy(images, 0, nimages, 0, position);

		// When the local image is last, the second copy is skipped because nothing follows it.
		if (position < images.length - 1) {
			System.arraycopy(images, position + 1, nimages, position, images.length - 1 - position);
		}
		nodeImage.setImages(nimages);
		adapter.notifyDataSetChanged();
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (nodeImage == null) {
			Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");

			ActivityUtils.restartApplication(this);
			return;
		}
		// Registered here and unregistered in onPause, so upload callbacks reach this activity
		// only between those two calls.
		uploadReceiver.register(this);

		// The Boolean is null-checked before unboxing; only a true value stored by
		// onRequestPermissionsResult replays the pending action, and the camera is the default
		// when neither gallery nor image selection is pending.
		if (permisionWriteExternalStorage != null && permisionWriteExternalStorage) {
			if (loadGallery) {
				startGalleryViewer();
			} else if (loadImages) {
				onSelectImage();
			} else {
				loadCamera();
			}
		}
		// Resetting on every resume makes a permission answer replay the pending action at most
		// once; loadImages is cleared in onSelectImage instead.
		permisionWriteExternalStorage = null;
		loadCamera = false;
		loadGallery = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancels searches still in flight so their responses do not touch this activity while it
		// is paused.
		stopHttpRequests();

		uploadReceiver.unregister(this);
	}

	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

		@Override
		public void onProgress(String uploadId, int progress) {
			Log.i("UploadServiceReceiver", "The progress of the upload with ID "
					+ uploadId + " is: " + progress);
		}

		@Override
		public void onError(String uploadId, Throwable exception) {
			setProgress(false);
			Log.e("UploadServiceReceiver", "Error in upload with ID: " + uploadId + ". "
					+ exception.getLocalizedMessage(), exception);
			App.getApplication().showError(exception.getMessage());
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
			setProgress(false);
			Log.i("UploadServiceReceiver", "Upload with ID " + uploadId
					+ " has been completed with HTTP " + serverResponseCode
					+ ". Response from server: " + serverResponseMessage);

			// A negative response code is treated as a failed upload: the message is shown and the
			// temporary local entry is removed.
			if (serverResponseCode < 0) {
				Toast.makeText(App.getApplication(), serverResponseMessage, Toast.LENGTH_LONG).show();
				deleteLocal();
				return;
			} else {
				// A body that is not JSON, or lacks the expected nodes, is ignored, and the local
				// entry stays until the next refresh.
				try {
					JSONObject json = new JSONObject(serverResponseMessage);
					parseUploadResponse(json);
				} catch (Throwable t) {
					// This is not our client's response
				}
			}

			adapter.notifyDataSetInvalidated();
		}
	};


	String getSearchXml() {
		// The node URL is inserted into the XML attribute value as is.
		return SEARCH_STYLE_NODE.replace("____PAR1____", nodeImage.getUrl());
	}


	void search() {
		Map<String, String> paramsURL = new HashMap<>(10);
		paramsURL.put("SessionURL", App.getApplication().getC8user().getSessionToken());

		paramsURL.put("OutputJSON", "2");
		paramsURL.put("Operation", "QueryByXML");

		String xmlQuery = getSearchXml();

		paramsURL.put("Qry.XML", xmlQuery);
		paramsURL.put("Module", "Search");

		// A list of pairs is used because Fmt.Attr.List is sent twice, once for Style and once for
		// Image attributes, which a map keyed by name could not hold.
		List<VolleyHttpClient.Pair> paramsList = new ArrayList<VolleyHttpClient.Pair>(10);
		paramsList.add(new VolleyHttpClient.Pair("Dep.Path", "Child:Images"));
		paramsList.add(new VolleyHttpClient.Pair("Fmt.Attr.List", "Style:Images;Code;ParentSeason;Active;"));
		paramsList.add(new VolleyHttpClient.Pair("Fmt.Attr.List", "Image:Thumbnail;SmallImage;Viewable"));
		paramsList.add(new VolleyHttpClient.Pair("Fmt.Complete", "Ref"));

		// Results are requested from row 1 to row 2000.
		paramsURL.put("Qry.Limit.Begin", "1");
		paramsURL.put("Qry.Limit.End", "2000");

		DefaultHttpResponseListener interceptor = new DefaultHttpResponseListener() {
			@Override
			public void requestDidFinishWithResponse(C8Response c8Response) {
				Log.d(TAG, "Search success for Style:" + nodeImage.getName());

				try {
					Map<String, IC8NodeImage> styles = parseStyles(c8Response);

					if (styles == null || styles.size() < 1) {
						Log.e(TAG, "Style search returned nothing");
					} else {

						// The first style in response order replaces nodeImage; the adapter reads
						// nodeImage directly, so notifyDataSetChanged shows the new images.
						nodeImage = styles.values().iterator().next();
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs in finally so the progress bar and the click block are cleared even
					// when parsing throws.
					setProgressStatus(false);
				}
			}


			@Override
			public void requestDidFailWithError(final C8Response response) {
				setProgressStatus(false);
				super.requestDidFailWithError(response);

				String msg = response.getErrorString();

				// Falls back to the library's unknown-error text when the response carries no
				// message.
				if (msg == null) {
					msg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
				}
				showError(App.getApplication(), msg);
			}
		};

		DefaultHttpResponseListener httpResponseListener = interceptor;

		setProgressStatus(true);

		VolleyHttpClient.getInstance().send(1, // POST
				TAG_REQUEST,
				App.getApplication().getC8user().getServerURL(),
				httpResponseListener,
				paramsURL,
				paramsList,
				null,
				C8WebService.REQUEST_TOKENS);
	}

	/**
	 * This the key method generating entire structure.
	 *
	 * @param C8Response
	 * @return The ordered map of nodes, result node should add these to class wide local variable isntance.
	 * @throws JSONException
	 */
	Map<String, IC8NodeImage> parseStyles(C8Response C8Response) throws JSONException {
		// An unsuccessful response or a missing JSON body shows a toast and returns an empty map,
		// which the caller logs as an empty result.
		synchronized (lock) {
			Map<String, IC8NodeImage> results = new LinkedHashMap<String, IC8NodeImage>(16);

			JSONObject json = C8Response.getJsonObject();

			if (json == null || !C8Response.isSuccessed()) { // Handle it as an exception

				String msg = C8Response.getErrorString();

				if (msg == null) {
					msg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
				}
				Toast.makeText(App.getApplication(), msg, Toast.LENGTH_LONG).show();
				Log.e(TAG, msg);
				return results;
			}

			boolean hasMoreResults = json.optBoolean("HasMoreResults");

			Log.d(TAG, "===TotalCount:" + json.optInt("TotalCount") + " HasMore:" + hasMoreResults);

			JSONObject nodes = json.optJSONObject("NODES");

			if (nodes == null) {
				String nodesStr = json.optString("NODES");

				// The message is only logged here; the user sees nothing and gets an empty map.
				String msg = App.getApplication().getString(R.string.nav_error_no_records_found, 1);
				if (nodesStr != null && !nodesStr.isEmpty()) {
					msg = App.getApplication().getString(R.string.nav_error_failed_get_nodes, nodesStr);
				}

				Log.e(TAG, msg);
				return results;
			}

			// There might not be any node at all, if there are no images on the style.
			JSONArray jnodes = nodes.optJSONArray("Node");

			// instanceid, JSONObject
			int length = 0;

			if (jnodes != null) {
				length = jnodes.length();
			}
			// Node entries are indexed by $URL so C8NodeImage.generate can look up each result's
			// child image nodes.
			Map<String, JSONObject> nodeMap = new LinkedHashMap<String, JSONObject>(length);

			for (int i = 0; i < length; i++) {
				JSONObject node = jnodes.getJSONObject(i);

				nodeMap.put(node.optString("$URL"), node);
			}

			// getJSONObject throws JSONException when ResultNode is missing; the search listener
			// catches it and clears progress in its finally block.
			JSONArray resultNodes = json.getJSONObject("NODES").getJSONArray("ResultNode");

			length = resultNodes.length();

			for (int i = 0; i < length; i++) {
				JSONObject node = resultNodes.getJSONObject(i);
				IC8NodeImage lb = C8NodeImage.generate(node, nodeMap, App.getApplication().getC8user().getFavorites());

				// Each result inherits the season node of the current nodeImage and gets a 1-based
				// position; keying by URL means a repeated URL keeps its first position in the map
				// with the last value.
				lb.setSeasonNode(nodeImage.getSeasonNode());
				lb.setPos(i+1);
				results.put(lb.getUrl(), lb);
			}
			return results;
		}
	}


	/**
	 * Glide target for images chosen in ImageSelectActivity: saves the downloaded bitmap to a file
	 * and passes it to uploadEngine.upload, whose upload receiver later lowers the counter raised
	 * in onActivityResult.
	 */
	class BitmapLoadSimpleTarget extends SimpleTarget<Bitmap> {
		final String fullUrl;
		final IUploadStyleImage uploadEngine;

		public BitmapLoadSimpleTarget(String fullUrl, IUploadStyleImage uploadEngine) {
			this.fullUrl = fullUrl;
			this.uploadEngine = uploadEngine;
		}

		@Override
		public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
			Log.e(TAG, "----------SvgSimpleTarget. image loaded:" + fullUrl);
			File file = saveBitmap(bitmap);

			if (file != null && uploadEngine != null) {
				uploadEngine.upload(file.getAbsolutePath(), false);
			}
		}

		@Override
		public void onLoadFailed(Drawable errorDrawable) {
			// A failed download lowers the counter raised for this image and shows a snackbar;
			// nothing is uploaded.
			super.onLoadFailed(errorDrawable);
			Log.e(TAG, "!!!!!!!SvgSimpleTarget.Failed load image:" + fullUrl);
			setProgress(false);
			Snackbar.make(getWindow().getDecorView(), R.string.image_load_failed, Snackbar.LENGTH_LONG).show();
		}

		// Writes the bitmap to a temp PNG file, returns null on failure.
		private File saveBitmap(Bitmap bitmap) {
			try {
				// createTempFile without a directory uses the JVM's default temp directory; the
				// PNG quality argument has no effect since PNG is lossless.
				File file = File.createTempFile("image", ".png");
				file.setWritable(true, false);

				OutputStream stream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
				return file;
			} catch (Throwable t) {
				Log.e(TAG, "Failed save image", t);
				return null;
			}
		}
	}


	public class Action {
		public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
		public static final String ACTION_PICK          = "luminous.ACTION_PICK";
	}


	/**
	 * Helpers that map a content Uri to a file path by reading the media DATA column; only the API
	 * 19 variant is called in this activity.
	 */
	static public class RealPathUtil {

		/**
		 * get actual path from uri in API level higher or equal to 19
		 * @param context
		 * @param uri
		 * @return
		 */
		@SuppressLint("NewApi")
		public static String getRealPathFromURI_API19(Context context, Uri uri) {
			String filePath = "";

			Log.d(TAG, "URI:" + uri.getPath());

			String wholeID = DocumentsContract.getDocumentId(uri);
			Log.d(TAG, "wholeID:" + wholeID);
			// Split at colon, use second item in the array
			String id = wholeID.split(":").length == 2 ? wholeID.split(":")[1] : wholeID;

			String[] column = {MediaStore.Images.Media.DATA};

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";
			// Looks the id up by _ID in external images; when no row matches, filePath keeps its
			// initial empty string.
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					column, sel, new String[]{id}, null);

			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
			return filePath;
		}

		/**
		 * get actual path from uri in API level between 11 and 18
		 * @param context
		 * @param contentUri
		 * @return
		 */
		public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
			String[] proj = {MediaStore.Images.Media.DATA};
			String result = null;

			CursorLoader cursorLoader = new CursorLoader(
					context,
					contentUri, proj, null, null, null);
			// loadInBackground runs the query synchronously on the calling thread.
			Cursor cursor = cursorLoader.loadInBackground();

			if(cursor != null){
				int column_index =
						cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
				cursor.close();
			}
			return result;
		}

		/**
		 * get actual path from uri in API level below 11
		 * @param context
		 * @param contentUri
		 * @return
		 */
		public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri){
			String[] proj = { MediaStore.Images.Media.DATA };
			// Queries the given Uri directly and reads the first row's DATA column.
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index
					= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String filePath = cursor.getString(column_index);

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable t) {
					; // Nothing
				}
			}

			return filePath;
		}
	}
}
