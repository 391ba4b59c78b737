package com.melritia.libuic8.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeComment;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.C8NodeTypeUser;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.navigation.NavigationView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {
	/**
	 * Bundle keys are prefixed with the class name so they cannot collide with keys from other
	 * components.
	 */
	private static final String KEY_SVG = SvgEditorActivity.class.getName() + ".svg";
	SVG svg;
	private TextView textView;
	SVGImageView svgView;
	SwipeRefreshLayout mRefresh;
	SmoothProgressBar mGoogleNow;

	int screenWidth;
	int screenHeight;
	int toolbarBottomHeight;
	int viewTopPx;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar;
	private Toolbar toolbarBottom;
	private Toolbar toolbar1;

	ArrayList<IC8NodeImage> selectedImageNodes;
	int selected_mode_index;
	/**
	 * -1 means no action is selected.
	 */
	int selected_mode_image_action_index = -1;
	int selected_group_action_index = -1;
	boolean loading = false;
	boolean isEditable = true;
	IC8Node reviewNode;
	C8NodeTypeDataSheetPage pageNode;
	IC8NodeImage nodeImage;
	Menu menu1;
	int currVersion;
	ArrayList<String> versions;
	int svgCounter;
	int svgCurrent;
	String comments[];
	int currSvgObjectNmb;

	List<C8NodeTypeComment> listComments;
	List<C8NodeTypeUser> listUsers;
	// Current SVG being displayed
	String svgText;
	private static final String KEY_SVG_SAVED = SvgEditorActivity.class.getName() + ".svg.saved";
	// File with the last image being edited
	File imagePath;
	private static final String KEY_IMAGE_DIR = SvgEditorActivity.class.getName() + ".key";
	// Is the latest SVG saved
	boolean isLatestSaved;
	private static final String KEY_COMMENTS = SvgEditorActivity.class.getName() + ".comments";

	ActivityResultLauncher<Intent> c8ImageSelectActivityResultLauncher;
	ActivityResultLauncher<Intent> cameraPictureResultLauncher;
	ActivityResultLauncher<Intent> galleryPictureResultLauncher;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SvgEditorActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.svg_humberto);
		// The screen is kept on for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size is read once here and is not refreshed later in this class.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		selectedImageNodes = null;

		selected_mode_index = -1;
		selected_mode_image_action_index = -1;
		selected_group_action_index = -1;
		
		nodeImage = (IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
		
		boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();


		// Without an image node or a login, the app is restarted and onCreate returns before any
		// view or listener is set up.
		if (nodeImage == null || !isLoggedIn) {
			Log.e("SvgEditorActivity", "!!!!!!!!!!!!Error nodeImage is null");
			ActivityUtils.restartApplication(this);
			return;
		}
		reviewNode = (IC8Node)App.getApplication().getFragmentData("com.melritia.libuic8.selected.review");
		svgCurrent = getIntent().getIntExtra("com.melritia.libuic8.selected.page", -1);
		selectedImageNodes = (ArrayList<IC8NodeImage>) getIntent().getSerializableExtra("com.melritia.libuic8.returned_nodes");
		setSelectedModeItems();

		List<IC8Node> reviews = reviewNode.findChildren("ReviewStyleRevision");
		// Size-chart revisions are tried only when there are no style revisions. Only the first
		// revision found is used.
		if (reviews == null || reviews.isEmpty())
			reviews = reviewNode.findChildren("SizeChartReviewRevision");
		if (reviews != null && reviews.size() > 0) {
			IC8Node review = reviews.get(0);
			// The State value is upper-cased, so any casing of "approved" makes the review
			// read-only. Any other state keeps it editable. With no revisions at all, isEditable
			// keeps its default of true.
			isEditable = !"APPROVED".equals( ((C8ChangeNodeAttribute)review.getChangeAttributes().get("State")).getValue().toUpperCase());
			C8ChangeNodeAttribute pages = (C8ChangeNodeAttribute)review.getChangeAttributes().get("Pages");
			List<IC8Node> pns = review.findChildren("DataSheetPage");
			String[] ps = pages.getValues();
			// Pages are ordered by the review's "Pages" attribute, not by child order. Each URL is
			// matched to a DataSheetPage child and URLs with no match are dropped. For example,
			// Pages [u2, u1, u9] with children u1 and u2 gives [u2, u1] and svgCounter 2.
			List<IC8Node> sparsePns = new ArrayList<>(pns.size());
			for (String p : ps) {
				for (IC8Node pn : pns) {
					if (pn.getUrl().equals(p)) {
						sparsePns.add(pn);
						break;
					}
				}
			}

			svgCounter = sparsePns.size();
			// A missing page extra arrives as -1 and falls back to the first page, but only when
			// at least one page matched.
			if (svgCounter > 0 && svgCurrent < 0) svgCurrent = 0;
			// An index at or past the matched page count leaves pageNode null.
			if (svgCounter > svgCurrent) pageNode = (C8NodeTypeDataSheetPage)sparsePns.get(svgCurrent);
		}


		svgText = getSavedSvg();
		
		if (savedInstanceState != null) {
			imagePath = (File) savedInstanceState.getSerializable(KEY_IMAGE_DIR);

			// Restored state is applied after svgText was read from storage, so the bundle value
			// goes through setSvgText last.
			setSvgText(savedInstanceState.getString(KEY_SVG, null));
			isLatestSaved = savedInstanceState.getBoolean(KEY_SVG_SAVED, false);

			versions = (ArrayList<String>)savedInstanceState.getSerializable("com.melritia.libuic8.svg_versions");
			currVersion = savedInstanceState.getInt("com.melritia.libuic8.svg_version_number", 0);
			currSvgObjectNmb = savedInstanceState.getInt("com.melritia.libuic8.svg_current_selection", 0);
			android.util.Log.d("SvgEditorActivity", "currSvgObjectNmb in onCreate:"+currSvgObjectNmb);
			comments = savedInstanceState.getStringArray(KEY_COMMENTS);

		}else {
			// On a fresh start the SVG counts as saved only when nothing is stored for it.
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
		if (isEditable)
			toolbarBottom.inflateMenu(R.menu.menu_svg_toolbar_bottom_humberto);

		// Toolbar menu clicks go through a click-safe listener that forwards to onOptionsItemSelected
		OnClickSafeListener clicksSafeListener = new OnClickSafeListener();
		// One listener instance serves both toolbars. getMenuItem supplies whichever item was
		// clicked.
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

		// Two layout passes are chained. The bottom toolbar height is read first, then the SVG
		// view's screen position. onToolbarMeasured runs only once both values are set.
		ViewTreeObserver vto = toolbarBottom.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final ViewTreeObserver obs = toolbarBottom.getViewTreeObserver();
					// The listener removes itself before doing its work, so the measurement runs
					// only on the first layout.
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
								// This is a screen coordinate, which includes the status bar and
								// top toolbars above the view.
								viewTopPx = pos[1];
								onToolbarMeasured();
							}
						});
					}
				}
			});
		}

		drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
				R.string.empty, R.string.empty) {
			@Override
			public void onDrawerOpened(View drawerView) {
				// While an operation is loading, opening the drawer only shows a message, and the
				// menu is not rebuilt.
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
				// The drawer closes whether or not the item was handled.
				boolean run = onOptionsItemSelected(menuItem); 
				mDrawerLayout.closeDrawers();
				return run;
			}
		});
		// For read-only reviews, the editing groups and save are removed from the drawer. The
		// toolbars were never given menus above.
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

		// This static flag is shared by all instances, so every new editor resets it and starts
		// outside group editing.
		SVGBuilder.isEditGroup = false;
		android.util.Log.d("SvgEditorActivity", "Is landscape:"+isLanscape+" Screen W:"+width+" H:"+height);

		setupSearchSVGViewModel();
		setupChangeSVGViewModel();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Register the activity result launchers
		registerLifeCycleCallbacks();
	}

	void registerLifeCycleCallbacks (){
		/*Activity to find C8 images*/
		c8ImageSelectActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						Log.i("SvgEditorActivity", "C8 images choosen");
						// Any non-OK result turns off the progress indicator and shows the
						// cancelled message.
						if(result.getResultCode() != Activity.RESULT_OK){
							setProgressStatus(false);
							Log.i("SvgEditorActivity", "C8 Image operation failed or cancelled");
							Toast.makeText(SvgEditorActivity.this, R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
							return;
						}
						Intent data = result.getData();

						// The returned selection replaces any earlier one, including the one
						// passed in the starting intent.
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
						String absolutePath = null;
						// imagePath is the camera output file, kept across recreation under
						// KEY_IMAGE_DIR. If it is null, the result is treated as a failure below.
						if(imagePath != null){
							Log.i("SvgEditorActivity", "========Picture taken");
							setProgressStatus(true);
							absolutePath = imagePath.getAbsolutePath();
							long beforT = System.currentTimeMillis();
							File f  = ActivityUtils.rotateExifImage(absolutePath,false);
							// Only the null check on the rotation result matters here. The upload
							// below still uses the original path.
							if(f==null) {
								setProgressStatus(false);
								Log.e("SvgEditorActivity", "Fail to convert Exif file");
								return;
							}
							Log.i("SvgEditorActivity", "========Exif rotation time:"+(System.currentTimeMillis()-beforT) + " ms");
						}
						if(absolutePath != null){
							upload(absolutePath,false);
							if (!absolutePath.trim().isEmpty()&&ActivityUtils.isSaveGallery())
								ActivityUtils.galleryAddPic(SvgEditorActivity.this, absolutePath);
							// A camera shot counts as a single selected image.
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
						// The count is reset before any path is checked. It is 0 when the extra is
						// missing.
						resetSelectedGalleryImages(absolutePaths != null ? absolutePaths.length : 0);
						if(absolutePaths!=null&&absolutePaths.length>0) {
							setProgressStatus(true);
							for(String absolutePath:absolutePaths) {
								Log.d("SvgEditorActivity", "==========Image path:" + absolutePath);
								File f  = ActivityUtils.rotateExifImage(absolutePath,false);
								// A failed rotation skips only that image, and the remaining paths
								// are still uploaded.
								if(f==null) {
									Log.e("SvgEditorActivity", "Fail to convert Exif file ");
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


}
