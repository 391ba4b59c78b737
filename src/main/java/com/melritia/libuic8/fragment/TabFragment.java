/*
 * Abstract base for tab fragments that page through a result set in record ranges, show a progress
 * bar and swipe-refresh indicator, and log screen entry and exit. Page state (startRecord,
 * endRecord, totalCount, hasMoreResults) is initialised or restored in onCreate and saved in
 * onSaveInstanceState. The next, previous and search controls change that state and then call the
 * subclass's onRefreshScreen to reload. Subclasses must call onMyViewCreated after their view
 * exists, since it wires the navigation toolbar, the fab and the refresh layout that later calls
 * dereference.
 */
package com.melritia.libuic8.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IFragmentTab;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.IHelper;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * <p>This class implements general functionality for fragments that should be inside the Navigation Tab Layout.
 * Their main objective is to handle the first level of navigation and SwipeRefresh functionalities.</p>
 */
public abstract class TabFragment extends Fragment implements IHelper {

	/**
	 * Bundle keys; onSaveInstanceState writes ARG_START, ARG_END, ARG_TOTAL, ARG_MORE and
	 * ARG_RANGE.
	 */
	public static final String SAVED_LAYOUT_MANAGER = "save_layout";
	public static final String ARG_LIST = "list";
	public static final String ARG_MAP = "map";
	public static final String ARG_START = "start";
	public static final String ARG_END = "end";
	public static final String ARG_TOTAL = "total";
	public static final String ARG_MORE = "more";
	public static final String ARG_RANGE = "range";
	public static final String ARG_VISIBLE_FIRST = "visible_first";
	public static final String ARG_VISIBLE_LAST = "visible_last";

	private static final String TAG = "TabFragment";
	/** current Tab selected in the main navigation */
	static int currentTab = 0;
	/**
	 * Mirrors the last status passed to setProgressStatus.
	 */
	boolean loading = false;
	/**
	 * Runtime class name of the concrete subclass, passed to NetworkRepository.disableSearch when
	 * the fragment pauses or detaches.
	 */
	String TAG_REQUEST = this.getClass().getName();

	/** Position of this Tab in the Layout. */
	protected int mPosition = -1;

	/** Used for progress bar */
	private Handler handler = new Handler();
	/**
	 * Kept until setTitle replaces it; updateToolbar shows it in the activity toolbar.
	 */
	String mTitle = "Unknown";
	boolean isCmdInProcess = false;
	/**
	 * Number of outstanding async tasks; the progress bar stays visible while it is above zero.
	 */
	int asyncCounter = 0;
	SmoothProgressBar mGoogleNow;
	SwipeRefreshLayout mRefresh;

	// navigation
	int startRecord;
	/**
	 * Inclusive, 1-based bounds of the current page; totalCount is Integer.MAX_VALUE until a
	 * subclass sets it.
	 */
	int endRecord;
	int totalCount;
	boolean hasMoreResults;

	/**
	 * Snapshot taken by saveNav before each page change.
	 */
	int oldStartRecord;
	int oldEndRecord;
	boolean oldHasMoreResults;

	/**
	 * Query size in effect at the last check; onResume compares it with the current setting.
	 */
	int recordSize;

	private double mStartTime;

	// navigation views
	TextView recordView;
	ImageButton next;
	ImageButton prev;
	ImageButton search;
	Toolbar navToolbar;
	FloatingActionButton fab;

	/**
	 * Created only when the layout has a navigation toolbar.
	 */
	private GestureDetectorCompat flingDetector;

	/**
	 * A positive count shows progress. Zero or a negative value only resets the count to 0 and
	 * leaves the bar as it is.
	 */
	protected void setAsyncCounter(int asyncCounter) {
		if (asyncCounter>0)
		{
			this.asyncCounter = asyncCounter;
			setProgressStatus(true);
		}
		else
			this.asyncCounter = 0;
		Log.d(TAG,"<<<Set counter to "+this.asyncCounter);
	}

	/**
	 * Hides progress when the count drops to zero. For example, setAsyncCounter(2) followed by two
	 * calls gives 1 and then 0, and only the second call hides the bar. At zero the call does
	 * nothing.
	 */
	protected void decAsyncCounter() {
		if (asyncCounter>0)
		{
			asyncCounter--;
			if (asyncCounter<=0)
			{
				asyncCounter=0;
				setProgressStatus(false);
			}
		}
		Log.d(TAG,"<<<Decrement counter to "+this.asyncCounter);
	}

	/**
	 * Returns the title of the fragment.
	 * @return the Title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the position of this tab.
	 * @return the mPosition, int.
	 */
	public int getPosition() {
		return mPosition;
	}

	@Override
	public boolean isFavOnly() {
		return false;
	}

	@Override
	public boolean isActiveOnly() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a fresh start the first page is used, e.g. 1..25 with a query size of 25. totalCount
		// is set to Integer.MAX_VALUE so nextParams is not capped before the real total is known.
		if (savedInstanceState != null) {
			this.restore(savedInstanceState);
		} else {
			startRecord = 1;
			totalCount = Integer.MAX_VALUE;
			endRecord = getEndRecord(1);

			hasMoreResults = true;
		}
		// Read on both paths so onResume can detect a later change of query size.
		recordSize = ActivityUtils.getQuerySizeInt();

		logNavParams("function onCreate");
		// Makes the old* snapshot match the starting page.
		saveNav();
	}

	/**
	 * Keys missing from the bundle fall back to Bundle's defaults of 0 and false.
	 */
	void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(TabFragment.class.getSimpleName());

			startRecord = savedInstanceState.getInt(ARG_START);
			endRecord = savedInstanceState.getInt(ARG_END);
			totalCount = savedInstanceState.getInt(ARG_TOTAL);
			hasMoreResults = savedInstanceState.getBoolean(ARG_MORE);
		}
	}

	/**
	 * Needs to be called after the view has been created
	 */
	public void onMyViewCreated(View view, Bundle savedInstanceState) {
		// Called a second time here; with a null bundle it changes nothing, so the values from
		// onCreate remain.
		this.restore(savedInstanceState);

		if (getActivity() instanceof IFragmentTab) {
			((IFragmentTab) getActivity()).setFragment(this);
		}

		mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

		if (mRefresh != null) {
			mRefresh.setOnRefreshListener(refreshListener);
			mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500,
					R.color.md_orange_A100, R.color.md_red_A100);
		}

		mGoogleNow = (SmoothProgressBar) view.findViewById(R.id.google_now);

		// navigation buttons //
		navToolbar = (Toolbar) view.findViewById(R.id.toolbar_navigation);

		if (navToolbar != null) {
			// A fling on the toolbar hides it and shows the fab again.
			this.flingDetector = new GestureDetectorCompat(getActivity(), new TabFragment.MyGestureListener());

			navToolbar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return TabFragment.this.flingDetector.onTouchEvent(event);
				}
			});

			next = (ImageButton) view.findViewById(R.id.nav_next);
			if (next != null) {
				next.setOnClickListener(new OnClickSafeListener(new Runnable() {
					public void run() {
						next();
					}
				}));
			}

			prev = (ImageButton) view.findViewById(R.id.nav_prev);
			if (prev != null) {
				prev.setOnClickListener(new OnClickSafeListener(new Runnable() {
					public void run() {
						prev();
					}
				}));
			}

			recordView = (TextView) view.findViewById(R.id.nav_record);
			if (recordView != null) {
				// Accepts a typed record number. Blank input and input above totalCount are not
				// handled, and non-numeric input returns false at once. The keyboard is hidden on
				// every path.
				recordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						String record = recordView.getText().toString();
						boolean handled = false;

						if (record != null && !record.trim().isEmpty()) {
							// Non-numeric text is not handled.
							int intRecord;
							try {
								intRecord = Integer.parseInt(record.trim());
							} catch (NumberFormatException e) {
								ActivityUtils.hideKeyboard(TabFragment.this.getActivity());
								return false;
							}
							// For example, with totalCount 120, entering 150 shows an error toast,
							// while entering 40 calls search.
							if (intRecord > totalCount) {
								Toast.makeText(App.getApplication(),
										App.getApplication().getString(R.string.nav_error_record_too_large, intRecord,
												totalCount), Toast.LENGTH_LONG).show();
							} else {
								TabFragment.this.search(record);
								handled = true;
							}
						}

						ActivityUtils.hideKeyboard(TabFragment.this.getActivity());

						return handled;
					}
				});
			}

			search = (ImageButton) view.findViewById(R.id.nav_search);
			if (search != null) {
				search.setOnClickListener(new OnClickSafeListener(new Runnable() {
					public void run() {
						// Logs the click, then search ignores empty or non-numeric text.
						FirebaseAnalyticsUtils.logClick(TAG,
								App.getApplication().getC8user(),
								null,
								"Search",
								recordView.getText().toString());
						TabFragment.this.search(recordView.getText());
					}
				}));
			}
		}

		fab = (FloatingActionButton) view.findViewById(R.id.fab);
		if (fab != null) {
			fab.setOnClickListener(new OnClickSafeListener(new Runnable() {
				@Override
				public void run() {
					// The fab reveals the navigation toolbar and hides itself, but only when the
					// layout has a toolbar.
					if (navToolbar != null) {
						TabFragment.this.handleNavigationControls(true);
					}
				}
			}));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is always "TabFragment", the simple name of this base class, not of the
		// subclass.
		outState.putInt(TabFragment.class.getSimpleName(), mPosition);

		outState.putInt(ARG_START, startRecord);
		outState.putInt(ARG_END, endRecord);
		outState.putInt(ARG_TOTAL, totalCount);
		outState.putBoolean(ARG_MORE, hasMoreResults);
		outState.putInt(ARG_RANGE, ActivityUtils.getQuerySizeInt());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// Start time used by onPause to compute the time spent on the screen.
		mStartTime = SystemClock.elapsedRealtime();

		FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(),
				App.getApplication().getC8user(),
				"Enter", 0.0);

		// this will reset the cmd progress bar
		setProgressStatus(false);

		// Reloads if the query size setting changed while the fragment was away.
		if (recordSize != ActivityUtils.getQuerySizeInt()) {
			recordSize = ActivityUtils.getQuerySizeInt();

			onRefreshScreen();
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		// Elapsed milliseconds since onResume, turned into seconds as a double.
		double durationInSeconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000;

		FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(),
				App.getApplication().getC8user(),
				"Exit", durationInSeconds);

		mStartTime = 0;

		// stop any request that was in progress when the user
		// navigated away from current tab
		NetworkRepository.disableSearch(TAG_REQUEST);
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();

		// stop any request that was in progress when the user
		// navigated away from current tab
		NetworkRepository.disableSearch(TAG_REQUEST);
	}

	/**
	 * Returns null when the fragment has no host activity.
	 */
	public Menu getMenu() {
		IFragmentTab act = getTabActivity();

		if (act == null) {
			return null;
		}

		return (act.getMenu());
	}

	/**
	 * Does nothing without a host activity. It then hides the search and "all" menu items when a
	 * menu exists.
	 */
	protected void updateToolbar() {
		IFragmentTab activity = getTabActivity();

		if (activity == null) {
			return;
		}

		Toolbar toolbar = activity.getToolbar();
		// The title is set only once a tab position has been assigned, since mPosition starts at
		// -1.
		if (toolbar != null && mPosition >= 0 && mTitle != null) {
			toolbar.setTitle(mTitle);
		}

		Menu menu = getMenu();
		if (menu == null) {
			return;
		}

		MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			item.setVisible(false);
		}
		MenuItem itemAll = menu.findItem(R.id.action_all);
		if (itemAll != null) {
			itemAll.setVisible(false);
		}
	}

	public static int getCurrentTab() {
		return currentTab;
	}

	public static void setCurrentTab(int currentTab) {
		TabFragment.currentTab = currentTab;
	}

	@Override
	public void setProgressStatus(boolean status) {
		loading = status;

		int visibility = status ? View.VISIBLE : View.GONE;

		if (mGoogleNow != null) {
			mGoogleNow.setVisibility(visibility);
		}

		// stop the refresh after loading just finished
		if (mRefresh != null && !status) {
			// Posted to the handler so the indicator is cleared on a later pass rather than inside
			// this call.
			handler.post(stopRefreshing);
		}

		// block user during processing
		ActivityUtils.blockUser(getActivity(), status);
	}

	/**
	 * The navigation toolbar and fab must both exist, because handleNavigationControls uses them
	 * without null checks.
	 */
	void next() {
		nextParams();

		onRefreshScreen();

		handleNavigationControls(false);
	}

	/**
	 * When hasMoreResults is false only the log runs, and the page stays the same. This method
	 * never changes hasMoreResults itself.
	 */
	void nextParams() {
		if (hasMoreResults) {
			// Records the current page as the previous one before moving on.
			saveNav();

			int newStart = endRecord;
			// The next page normally starts after endRecord. If endRecord + 1 would pass
			// totalCount, it starts at endRecord instead. With size 25, 1..25 becomes 26..50, also
			// with totalCount 26.
			if (newStart + 1 <= totalCount) {
				newStart += 1;
			}

			startRecord = newStart;
			// The end is not capped at totalCount. With size 25 and start 101 it becomes 125, even
			// if totalCount is 110.
			endRecord = getEndRecord(newStart);
		}

		logNavParams("function nextParams");
	}

	void prev() {
		prevParams();

		onRefreshScreen();

		handleNavigationControls(false);
	}

	/**
	 * Always saves and recomputes, so on the first page the range stays 1..size.
	 */
	void prevParams() {
		saveNav();

		int newStart = getStartRecord(startRecord);
		int newEnd = getEndRecord(newStart);

		startRecord = newStart;
		endRecord = newEnd;

		logNavParams("function prevParams");
	}

	/**
	 * Moves back by one query size without going below 1. With size 25, start 60 gives 35 and
	 * start 20 gives 1.
	 */
	int getStartRecord(int currentStart) {
		return (currentStart - ActivityUtils.getQuerySizeInt() >= 1 ? currentStart
				- ActivityUtils.getQuerySizeInt() : 1);
	}

	/**
	 * Inclusive end of the page, e.g. start 26 with size 25 gives 50.
	 */
	int getEndRecord(int currentStart) {
		return (currentStart + ActivityUtils.getQuerySizeInt() - 1);
	}

	void saveNav() {
		oldEndRecord = endRecord;
		oldStartRecord = startRecord;
		oldHasMoreResults = hasMoreResults;

		logNavParams("function saveNav");
	}

	/**
	 * Shows either the toolbar or the fab. The hint shows totalCount, which is Integer.MAX_VALUE
	 * before a real total is set.
	 */
	void handleNavigationControls(boolean show) {
		navToolbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		fab.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

		if (recordView != null) {
			recordView.setHint(App.getApplication().getString(R.string.nav_record_hint, totalCount + ""));
		}
	}

	void logNavParams(String function) {
		Log.d(TAG, function +
				" startNav:" + startRecord +
				" endNav:" + endRecord +
				" hasMore:" + hasMoreResults +
				" OldStartNav:" + oldStartRecord +
				" OldEndNav:" + oldEndRecord +
				" OldHasMore:" + oldHasMoreResults);
	}

	/**
	 * Line number requested by the last search; -1 until a search succeeds. It is set before
	 * onRefreshScreen runs.
	 */
	int search_line = -1;

	/**
	 * Empty hook that search calls before reloading; package classes can override it.
	 */
	void reset() {

	}

	/**
	 * Search the record defined in search box
	 */
	void search(CharSequence record) {
		// Null, empty or non-numeric input returns with nothing changed; " 42 " is trimmed to 42.
		// Unlike the editor action, this path does not compare the number with totalCount.
		if (record != null && record.length() > 0) {
			int line;
			// Non-numeric text is ignored.
			try {
				line = Integer.parseInt(record.toString().trim());
			} catch (NumberFormatException e) {
				return;
			}

			reset();
			// Clears any running progress state before the reload starts.
			setProgressStatus(false);

			this.search_line = line;

			logNavParams("function search");

			onRefreshScreen();

			handleNavigationControls(false);
		}
	}

	/**
	 * Refresh the current Screen with all parameters.
	 */
	public abstract void onRefreshScreen();

	/**
	 * refresh the current screen in case the user scrolls up the screen.
	 */
	void onSwipeRefreshTriggered() {
		// update individual page
	}

	/**
	 * get the activity to add a fragment
	 * @return the current activity
	 */
	IFragmentTab getTabActivity() {
		// Returns null when the fragment is detached. The cast throws ClassCastException if the
		// host does not implement IFragmentTab.
		return (IFragmentTab) getActivity();
	}

	/**
	 * Updates the screen with the image returned by a finished activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult. requestCode:" + requestCode + " resultCode:" +
				(resultCode == Activity.RESULT_OK ? "OK" : "Failed or Cancelled"));

		// Only a RESULT_OK result is used; it reads the image that was stored as application
		// fragment data.
		if (resultCode == Activity.RESULT_OK) {
			IC8NodeImage node = (IC8NodeImage) App.getApplication()
					.getFragmentData("com.melritia.libuic8.intent.image");
			if (node != null) {
				updateScreen(node);
			}
		}
	}

	/**
	 * Hook for subclasses; by default it only logs.
	 */
	void updateScreen(IC8NodeImage node) {
		Log.d(TAG, "Update screen");
	}

	/**
	 * Handles the swipe refresh and stops the refresh indicator
	 */
	final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Runs the subclass hook, then stops the indicator straight away whether or not the
			// hook started its own work.
			Log.d(TAG, "refreshListener");

			onSwipeRefreshTriggered();

			// stop refreshing
			handler.post(stopRefreshing);
		}
	};

	/**
	 * Turns off the refresh indicator
	 */
	private final Runnable stopRefreshing = new Runnable() {
		@Override
		public void run() {
			// Any exception is printed and not rethrown.
			try {
				mRefresh.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// util function for localizing text views
	void setLocalizedPluralsTextView(View view, int resId, String finalText) {
		// Shows the localized plural form of the text when the view exists; a missing view is
		// skipped.
		TextView tv = (TextView) view.findViewById(resId);
		if (tv != null) {
			tv.setText(C8WebService.getInstance().getLocalizedPlural(finalText));
		}
	}

	// util function for localizing text views
	void setLocalizedNameTextView(View view, int resId, String finalText) {
		// Same as above, but uses the localized name.
		TextView tv = (TextView) view.findViewById(resId);
		if (tv != null) {
			tv.setText(C8WebService.getInstance().getLocalizedName(finalText));
		}
	}

	/**
	 * Tells the subclass which tab position is now selected.
	 */
	public abstract void onTabChanged(int NewPosition);


	/**
	 * Sets the title of the screen.
	 * @param mTitle
	 */
	public void setTitle(String mTitle) {
		// Takes effect the next time updateToolbar runs.
		this.mTitle = mTitle;
	}

	/**
	 * @return whether a command is in process
	 */
	public boolean isCmdInProcess() {
		return isCmdInProcess;
	}

	/**
	 * @param isAtionCancelled whether a command is in process
	 */
	public void setCmdInProcess(boolean isAtionCancelled) {
		// The flag is only stored here; callers read it back through isCmdInProcess.
		this.isCmdInProcess = isAtionCancelled;
	}

	/**
	 * Use to capture FLING gesture for navigation controls
	 *
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Reacts to any fling, whatever its direction or speed, and consumes it by returning true.
		 */
		@Override
		public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
			Log.d(TAG, "onFling: " + downEvent.toString() + currentEvent.toString());

			navToolbar.setVisibility(View.INVISIBLE);
			fab.setVisibility(View.VISIBLE);

			return true;
		}
	}
}
