/*
 * Lists the colors of one style or material node. The node is read from the application's fragment
 * data on creation, and query() asks the web service for style colorways or material product
 * colors by the node's URL. listenerSearch parses the reply through parseSearch into an ordered
 * map, and onSearchFinished installs a new RecyclerAdapter built from it. Every request carries
 * TAG_REQUEST, so reset() and onPause() can stop them as a group, and onResume() reruns the query
 * each time the screen returns. A navigation toolbar with a record field alternates with a
 * floating button: the button reveals the toolbar, and a numeric search or a fling on it hides it
 * again.
 */
package com.melritia.captureit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.captureit.R;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorActivity extends AppCompatActivity {
	/**
	 * Tag that every web request from this screen is issued with, so stopRequests can target just
	 * these.
	 */
	private final static String TAG_REQUEST = ColorActivity.class.getSimpleName();
	private static final String TAG = ColorActivity.class.getSimpleName();

	Toolbar toolbar;

	private RecyclerView recyclerView;
	private RecyclerAdapter recyclerAdapter;
	private List<IC8NodeImage> feedsList;
	private TextView searchText;
	SmoothProgressBar mGoogleNow;
	SwipeRefreshLayout mRefresh;
	Toolbar navToolbar;
	FloatingActionButton fab;
	ImageButton search;
	TextView recordView;
	int startRecord;
	int endRecord;
	int recordSize;
	boolean hasMoreResults;
	int totalCount;
	boolean isMaterialNode;

	boolean oldHasMoreResults;
	int oldStartRecord;
	int oldEndRecord;
	/**
	 * Last parsed result, keyed by node URL in reply order; null when the reply was unsuccessful
	 * or lacked the NODES object or Node array.
	 */
	Map<String, IC8NodeImage> mapColor;

	int search_line = -1;
	int oldFirstVisible = -1;
	int firstVisible = -1;
	int lastVisible = -1;
	int direction = 0;
	/**
	 * Node whose colors are listed; its type picks the endpoint in query() and its URL is sent as
	 * the request key.
	 */
	IC8NodeImage nodeImage;

	private GestureDetectorCompat flingDetector;

	/**
	 * Null or empty input is ignored. A non-numeric entry is refused with an error.
	 */
	void search(CharSequence charSequence) {
		if ((charSequence == null) || (charSequence.length() <= 0)) {
			return;
		}
		int line;
		try {
			line = Integer.parseInt(charSequence.toString());
		} catch (NumberFormatException e) {
			// The message is filled with the rejected text and the current totalCount; nothing is
			// reset and no query is sent.
			App.getApplication().showError(App.getApplication().getString(R.string.nav_error_record_too_large_num,
					charSequence.toString(), totalCount));
			return;
		}
		// Clears the rows and stops pending requests first, so if the new query fails or returns
		// nothing the list stays empty.
		reset();
		this.search_line = line;
		query();
		this.search_line = -1;
		handleNavigationControls(false);
	}

	/**
	 * After this call exactly one of the navigation toolbar and the floating button is visible.
	 * Neither view is null-checked, and every caller is wired only when the navigation toolbar
	 * exists.
	 */
	void handleNavigationControls(boolean show) {
		int fab_visibility;
		int nav_visibility;
		if (show) {
			nav_visibility = View.VISIBLE;
			fab_visibility = View.INVISIBLE;
		} else {
			fab_visibility = View.VISIBLE;
			nav_visibility = View.INVISIBLE;
		}
		this.navToolbar.setVisibility(nav_visibility);
		this.fab.setVisibility(fab_visibility);
	}

	/**
	 * Requests are stopped before the adapter is emptied, and the visible-range markers go back to
	 * their -1 start values.
	 */
	void reset() {
		C8WebService.getInstance().stopRequests(TAG_REQUEST);
		this.firstVisible = -1;
		this.oldFirstVisible = -1;
		this.lastVisible = -1;
		this.direction = 0;
		this.recyclerAdapter.clearNodes();
		this.totalCount = 0;
	}

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.material_activity);

		getIntent();
		// The node must have been stored under this key before launch, because getType() is called
		// on it directly in the next line.
		nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
		isMaterialNode = this.nodeImage.getType().equalsIgnoreCase("Material");
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		TextView toolbarText = toolbar.findViewById(R.id.toolbar_title);
		// Name and code show on two lines in the custom title view, which is why the default
		// action bar title is turned off below.
		toolbarText.setText(nodeImage.getName() + "\n" + nodeImage.getCode());
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mGoogleNow = findViewById(R.id.google_now);
		mRefresh =  findViewById(R.id.swipeRefreshLayout);
		// The pull-to-refresh layout is optional; when it is present, pulling reruns query().
		if (mRefresh != null) {
			mRefresh.setOnRefreshListener(this.refreshListener);
			mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500,
					R.color.md_orange_A100, R.color.md_red_A100);
		}
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		// feedsList is still null here; rows arrive later through onSearchFinished, which installs
		// a fresh adapter.
		recyclerAdapter = new RecyclerAdapter(this, this.feedsList, true, this.nodeImage, true, true);
		recyclerView.setAdapter(recyclerAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		navToolbar = findViewById(R.id.toolbar_navigation);
		searchText = findViewById(R.id.searchText);
		// All navigation controls are wired only when the layout has the navigation toolbar;
		// otherwise fab, recordView and search stay null.
		if (this.navToolbar != null) {
			searchText.setVisibility(View.GONE);
			flingDetector = new GestureDetectorCompat(this, new MyGestureListener());
			// Touches on the navigation toolbar go to the fling detector, whose listener hides the
			// toolbar again.
			navToolbar.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch (View v, MotionEvent event){
					return flingDetector.onTouchEvent(event);
				}
			});
			fab =  findViewById(R.id.fab);
			if (fab != null) {
				// The button starts hidden and first appears after a search or a fling calls
				// handleNavigationControls(false).
				fab.setVisibility(View.GONE);
				fab.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final String id = getResources().getResourceEntryName(R.id.fab);
						FirebaseAnalyticsUtils.logButton(ColorActivity.TAG, App.getApplication().getC8user(), id);
						if (navToolbar != null) {
							handleNavigationControls(true);
						}
					}
				});
			}
			recordView = findViewById(R.id.nav_record);
			// Any editor action, such as the keyboard's done key, runs the search with the typed
			// text and closes the keyboard; returning true consumes the event.
			recordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String str = recordView.getText().toString();
					search(str);
					ActivityUtils.hideKeyboard(ColorActivity.this);
					return true;
				}
			});
			search = findViewById(R.id.nav_search);
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					search(recordView.getText());
				}
			});
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every menu tap is logged by its resource entry name before it is handled.
		final String res_id = getResources().getResourceEntryName(id);
		FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), res_id);

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action and without calling super.
			return true;
		}
		else if (id == android.R.id.home ) {
			onBackPressed();
		}
		else if (id == R.id.refresh) {
			// Refresh reloads without reset(), so the old rows stay until a non-empty result
			// replaces them.
			query();
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onResume() {
		super.onResume();
		// Runs on the first start after onCreate as well as on each later return to the
		// foreground.
		query();

	}

	protected void onPause() {
		super.onPause();
		// Tagged requests are stopped while the screen is paused; onResume issues a fresh query.
		C8WebService.getInstance().stopRequests(TAG_REQUEST);
	}

	final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			query();
		}
	};

	void query() {
		ActivityUtils.hideKeyboard(this);
		this.setProgressStatus(true);
		final String customKey = nodeImage.getUrl();
		final String type = nodeImage.getType();
		// Type is compared without case: Style calls the colorway endpoint and Material the
		// product color endpoint, and both answer to listenerSearch.
		if (type.equalsIgnoreCase("Style")) {
			C8WebService.getInstance().getStyleColorwayByAttribute(TAG_REQUEST, App.getApplication().getC8user(), customKey, listenerSearch);
		} else if (type.equalsIgnoreCase("Material")) {
			C8WebService.getInstance().getMaterialProductColorByAttribute(TAG_REQUEST, App.getApplication().getC8user(), customKey, listenerSearch);
		} else {
			// No request is sent for any other type, so the progress is hidden here because no
			// callback will hide it.
			this.setProgressStatus(false);
			final App app = App.getApplication();
			app.showError(app.getString(R.string.color_activity_type_error, type));
		}
	}

	void setProgressStatus(boolean visible) {
		int progress_visibility = visible ? View.VISIBLE : View.INVISIBLE;
		if (this.mGoogleNow != null) {
			this.mGoogleNow.setVisibility(progress_visibility);
		}
		// The swipe spinner is started by the user's pull, so this only stops it and never starts
		// it.
		if ((this.mRefresh != null) && !visible) {
			this.mRefresh.setRefreshing(false);
		}
	}

	ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {
		@Override
		public void requestDidFinishWithResponse(final C8Response c8Response) {
			Log.d(ColorActivity.class.getSimpleName(), "Search success");
			setProgressStatus(false);
			try {
				// If parsing throws, mapColor keeps its previous value and the list is not
				// rebuilt.
				mapColor = parseSearch(c8Response);
				onSearchFinished();
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void requestDidFailWithError(final C8Response c8Response) {
			Log.d(ColorActivity.class.getSimpleName(), "Request failed");
			setProgressStatus(false);
			super.requestDidFailWithError(c8Response);
			final App app = App.getApplication();
			showError(app, c8Response.getErrorString());
		}
	};


	/**
	 * Returns null when the reply is unsuccessful or has no NODES object or no Node array, and an
	 * empty map when ResultNode is missing. Node entries form a lookup table by $URL, used to
	 * build each result and to find its season; only active results are kept.
	 */
	Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {
		final JSONObject jBase = response.getJsonObject();
		if ((jBase == null) || !response.isSuccessed()) {
			final App app = App.getApplication();
			app.showError(response.getErrorString());
			return null;
		}
		if (jBase.optJSONObject("NODES") == null) {
			Log.i("ColorActivity", "No Color nodes");
			return null;
		}
		JSONArray jNodes = jBase.getJSONObject("NODES").optJSONArray("Node");
		if (jNodes == null) {
			Log.i("ColorActivity", "No Color nodes 2");
			return null;
		}
		// A later node with the same $URL replaces the earlier one in the lookup table.
		Map<String, JSONObject> nodes = new LinkedHashMap<String, JSONObject>(jNodes.length());

		for (int i = 0; i < jNodes.length(); i++) {
			JSONObject jNode = jNodes.getJSONObject(i);
			nodes.put( jNode.optString("$URL"), jNode);
		}

		JSONArray jResultNodes = jBase.getJSONObject("NODES").optJSONArray("ResultNode");
		if (jResultNodes == null) {
			jResultNodes = new JSONArray();
		}
		final int length = jResultNodes.length();
		Map<String, IC8NodeImage> result_map = new LinkedHashMap<String, IC8NodeImage>(length);
		final App app = App.getApplication();
		app.getMapSeasons();

		for (int i = 0; i < length; i++) {
			final IC8NodeImage thumbnail;
			JSONObject jResultNode = jResultNodes.getJSONObject(i);
			thumbnail = C8NodeImage.generate(jResultNode, nodes, App.getApplication().getC8user().getFavorites());
			// The season value is looked up as a node URL: if Node holds an entry under it, the
			// result gets that season as parent and as a season node; otherwise no season is set.
			String season = jResultNode.optString("MaterialOriginalSeason");
			final JSONObject jSeason = nodes.get(season);
			if (jSeason != null) {
				thumbnail.setParentSeason(season);
				thumbnail.setSeasonNode(new C8NodeImage(jSeason));
			}
			// Inactive results are dropped. A repeated URL overwrites the value but keeps its
			// first position, so results A, B (inactive), A again give one entry holding the
			// second A.
			if (thumbnail.isActive()) {
				result_map.put(thumbnail.getUrl(), thumbnail);
			}
		}

		return result_map;

	}

	void onSearchFinished() {

		// A missing or empty result leaves the current adapter and its rows in place.
		if ((mapColor == null) || mapColor.isEmpty()) {
			Log.d(ColorActivity.class.getSimpleName(), "Colors are empty");
			return;
		}
		Iterator<String> it = mapColor.keySet().iterator();
		feedsList = new ArrayList<IC8NodeImage>();
		while (it.hasNext()) {
			String key = it.next();
			IC8NodeImage i = mapColor.get(key);
			feedsList.add(i);
		}
		// A new adapter replaces the old one each time, so reset() and updateScreen() act on
		// whichever is current.
		recyclerAdapter = new RecyclerAdapter(this, feedsList, true, this.nodeImage, true, true);
		recyclerView.setAdapter(recyclerAdapter);

	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			Log.d(ColorActivity.class.getSimpleName(), "onFling: " + e1.toString()+e2.toString());
			handleNavigationControls(false);
			return true;
		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(ColorActivity.class.getSimpleName(), "onActivityResult. requestCode:" + requestCode + " resultCode:" + (resultCode==Activity.RESULT_OK ? "OK" : "Failed or Cancelled"));
		// On success the edited node is read back from the same fragment-data key used at startup
		// and only its row is updated; this.nodeImage is not replaced.
		if (resultCode == Activity.RESULT_OK) {
			final IC8NodeImage item = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
			if (item != null) {
				updateScreen(item);
			}
		}
	}

	void updateScreen(IC8NodeImage item) {
		Log.d(ColorActivity.class.getSimpleName(), "Update screen");
		this.recyclerAdapter.updateEntry(item);
	}

}
