/*
 * Shows a tab of styles loaded from the C8 web service, with four filter labels and an "active
 * styles only" toggle. query() first asks for collections; listenerSearch turns the reply into the
 * season map through parseSearch and then starts searchStylesAndMaterials. That request fetches
 * one page of styles, either for the last selected filter node or for all styles, and
 * listenerStyles feeds the nodes built by parseStyles into the recycler adapter. handleFilters
 * reads the persisted filter selection, refreshes the labels and sets isChanged, and
 * onActivityResult uses that flag to decide whether to reload. The inherited loading flag makes
 * query and searchStylesAndMaterials return early while a request is in flight.
 */
package com.melritia.libuic8.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.StyleDetailActivity;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.UIParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on fields inherited from TabFragmentList, such as recyclerAdapter, loading, search_line,
 * hasMoreResults, totalCount and TAG_REQUEST, which the methods below read and write.
 */
public class FragmentStyles extends TabFragmentList {
    private static final String ARG_FILTER_NAMES = "filter_names";

	private static final String TAG = "FragmentStyles";
    /**
     * Season nodes keyed by URL, with category and collection nodes attached below them by
     * parseSearch. parseStyles uses the map to give each style its season, and the map is stored
     * in App so restoreFromBundle can get it back.
     */
    LinkedHashMap<String, IC8NodeImage> mapSeasons;
	/**
	 * Persisted filter chain from the last selection. Entry i is shown in filterArray[i], and the
	 * last entry drives the search.
	 */
	IC8NodeImage[] selectedNodes;
	/**
	 * Order is season, brand, department, collection. handleFilters writes selectedNodes[i] into
	 * slot i, so it assumes no more than four selected nodes.
	 */
	TextView [] filterArray = new TextView[4];
	TextView filterSeason, filterBrand, filterDepartment, filterCollection;
    //Used to check if we need to show "Active styles only"
    boolean isActiveOnly = true;
    ArrayList<View> filtersView = new ArrayList<>(4);
    /**
     * Names last shown per filter slot. handleFilters compares against them to detect a changed
     * selection, and onSaveInstanceState saves them under ARG_FILTER_NAMES.
     */
    String[] filterNames = new String[4];

    /**
     * Set by handleFilters and cleared at the start of onActivityResult. It is read only there, to
     * skip reloads when nothing changed.
     */
    boolean isChanged = false;

	/**
	 * Puts the application name in the arguments as the title and 1 as the tab position.
	 */
	public static FragmentStyles newInstance() {
		FragmentStyles styles = new FragmentStyles();
		Bundle args = new Bundle();
		args.putString("com.melritia.libuic8.bundle.title_id", App.getApplication().getApplicationName());
		args.putInt("com.melritia.libuic8.bundle.position", 1);
		styles.setArguments(args);
		return styles;
	}

    @Override
	void restoreFromBundle(Bundle savedInstanceState) {
        super.restoreFromBundle(savedInstanceState);
		// The season map is taken from the application object, not from the Bundle. The cast
		// assumes App holds a LinkedHashMap.
		mapSeasons = (LinkedHashMap<String, IC8NodeImage>) App.getApplication().getMapSeasons();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Every web request is tagged with this name, so enableSearch(false) can cancel all
		// requests this fragment has pending.
		TAG_REQUEST = this.getClass().getName();
		final View view = inflater.inflate(com.melritia.libuic8.R.layout.fragment_style, container, false);
		restoreFromBundle(savedInstanceState);

		setupGrid(view);
		recyclerAdapter.setActivityKlass(StyleDetailActivity.class);
		// The toolbar and search are set up only when this tab is current. Otherwise onTabChanged
		// does it once the tab becomes active.
		if (getCurrentTab() == getPosition()) {
			setupToolbar();
			enableSearch(true);
		}

		//Init filters selectors
		filterSeason = (TextView)view.findViewById(com.melritia.libuic8.R.id.season_name);
		filterBrand = (TextView)view.findViewById(com.melritia.libuic8.R.id.brand_name);
		filterDepartment = (TextView)view.findViewById(com.melritia.libuic8.R.id.department_name);
		filterCollection = (TextView)view.findViewById(com.melritia.libuic8.R.id.collection_name);
		filterArray[0] = filterSeason;
		filterArray[1] = filterBrand;
		filterArray[2] = filterDepartment;
		filterArray[3] = filterCollection;
		for (int i = 0; i < filterArray.length; i++) {
			filterArray[i].setOnClickListener(filterListener);
		}

		int[] filterLayouts = {com.melritia.libuic8.R.id.season_layout,
				com.melritia.libuic8.R.id.brand_layout,
				com.melritia.libuic8.R.id.department_layout,
				com.melritia.libuic8.R.id.collection_layout};
		//Init clicks for all filters layout, so we can catch corresponding taps
		for (int i = 0; i < 4; i++) {
			// Layout containers are optional; missing ids are skipped, so filtersView can hold
			// fewer than four views.
			View v = view.findViewById(filterLayouts[i]);
			if (v != null) {
				v.setOnClickListener(filterListener);
				filtersView.add(v);
			}
		}

		setLocalizedNameTextView(view, com.melritia.libuic8.R.id.season_label, "Season");
		setLocalizedNameTextView(view, com.melritia.libuic8.R.id.brand_label, "Category1");
		setLocalizedNameTextView(view, com.melritia.libuic8.R.id.department_label, "Category2");
		setLocalizedNameTextView(view, com.melritia.libuic8.R.id.collection_label, "Collection");

		// Fills the labels from the persisted selection. Because filterNames start as nulls, any
		// selected name on the first call also sets isChanged.
		handleFilters();
		this.onMyViewCreated(view, savedInstanceState);
		return view;
	}

	/**
	 * Opens the filter selection when a filter label or layout is tapped
	 */
	OnClickSafeListener filterListener = new OnClickSafeListener(new Runnable() {
		@Override
		public void run() {
			loadFilter();
		}
	});

	void setupToolbar () {
		// The menu can be absent before the options menu is built; in that case setupToolbar does
		// nothing and runs again on the next tab change.
		Menu menu = getMenu();
		if (menu == null)
			return;
		final MenuItem item = menu.findItem(com.melritia.libuic8.R.id.action_all);
		if (item != null) {
			item.setVisible(true);
			final CheckBox check = (CheckBox)(MenuItemCompat.getActionView(item));
			// Seeds both the checkbox and isActiveOnly from the saved preference, so the checkbox
			// and the server filter stay in step.
			check.setChecked(this.isActiveOnly = ActivityUtils.isActiveStyleFilter());
			check.setOnClickListener(new OnClickSafeListener(new Runnable() {
				@Override
				public void run() {
					isActiveOnly = check.isChecked();
					onItemActiveClicked(FragmentStyles.this.isActiveOnly);
				}
			}));
		}
	}

	void onItemActiveClicked(boolean isActive) {
		Log.d(TAG, "Active only is:" + isActive);
		ActivityUtils.saveActiveStyleFilter(isActive);
		// Restarts from the collections request, so toggling always reloads the list from the
		// first page.
		query();
	}

    //Reloads the styles when the selected filter has changed
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first so that only handleFilters, or the stored ".changed" flag it reads, can
        // mark a change from this result.
        isChanged = false;
        handleFilters();
	    if (!isChanged) {
            Log.d(TAG, "Filter doesn't changed");
		    return;
	    }
        if (data != null) {
            // If the returned result carries a node under the image key, the next search starts at
            // that node's record position instead of record 1.
            IC8NodeImage img = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
            if (img != null) {
                search_line = img.getPos();
                searchStylesAndMaterials();
            } else {
                Log.d(TAG, "Should not be here 1");
                query();
            }
        } else if (isChanged) {
            Log.d(TAG, "Should not be here");
            query();
        }
	}

	public void enableSearch(boolean isEnabled) {
		// Only disabling has an effect: it cancels requests tagged with TAG_REQUEST. Enabling does
		// nothing here.
		if (!isEnabled)
			C8WebService.getInstance().stopRequests(TAG_REQUEST);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Fragment paused");
	}

	@Override
	public void onTabChanged(int positionId) {
		if (positionId == getPosition()) {
			initUI();
			setupToolbar();
		} else {
			Log.d("FragmentStyles", "Styles de-activated");
			enableSearch(false);
		}

	}

	void initUI() {
		Log.d("FragmentStyles", "Styles activated");
		// Reloads the page threshold from settings each time the tab becomes active.
		threshold = ActivityUtils.getThreshold();
		updateToolbar();
		enableSearch(true);
		if (recyclerAdapter == null) {
			Log.d(TAG, "Recycle adapter is null");
			return;
		}
		// With no list yet, a full load runs. Otherwise only favorite flags are refreshed, and the
		// adapter redraws only if ActivityUtils reports a change.
		if (recyclerAdapter.getNodeImageList() == null)
			query();
		else {
            if (ActivityUtils.updateFavoriteStatus(recyclerAdapter.getNodeImageList())) {
                recyclerAdapter.notifyDataSetChanged();
            }
		}
	}

	void query () {
		ActivityUtils.hideKeyboard(getActivity());
		if (loading)
			return;
		setProgressStatus(true);
        Log.d(TAG, "Search for collections");
		// The reply arrives in listenerSearch, which chains the style search.
		C8WebService.getInstance().getCollections(TAG_REQUEST, App.getApplication().getC8user(), listenerSearch);
	}

	/**
	 * Continue searching for images and Styles
	 * @param threshold empty for a new search, positive first value for the next page, otherwise the previous page
	 */
	void searchStylesAndMaterials(int... threshold) {
		if (loading)
			return;
		setProgressStatus(true);

		// Keeps App's copy of the season map current before the page request.
		App.getApplication().setMapSeasons(mapSeasons);
		// No threshold means a new search from record 1, or from search_line when it is 1 or more;
		// search_line is then consumed, for example 25 gives from=25, to=getEndRecord(25). A
		// positive threshold asks for the next page and stops when hasMoreResults is false. Any
		// other value asks for the previous page and stops when the first loaded bound is already
		// 1 or below.
		int from = 1, to = 1;
		if (threshold == null || threshold.length == 0) {
			reset();
			if (search_line >= 1 ) {
				from = search_line;
				search_line = -1;
			}
			to = getEndRecord(from);
		} else if (threshold[0] > 0) {
			from = recyclerAdapter.getNextStart();
			to = recyclerAdapter.getNextEnd();
			if (!hasMoreResults) {
				setProgressStatus(false);
				return;
			}
		}  else {
			//Search Previous page
			from = recyclerAdapter.getPrevStart();
			to = recyclerAdapter.getPrevEnd();
			int[] bounds = recyclerAdapter.getBounds();
			if (bounds[0] <= 1) {
				setProgressStatus(false);
				return;
			}
		}
		Log.d("FragmentStyles", "FROM:" + from + " TO:" + to);
		UIParams ui = new UIParams(from, to);
		// parseStyles reads this back through response.getUserData() and numbers records from
		// ui.from.
		listenerStyles.setUserData(ui);
		//Here user can activate filters
		IC8NodeImage nodeSeason = handleFilters();
		//Reset Record count
		String text = String.format(App.getApplication().getResources().getString(com.melritia.libuic8.R.string.tab_style_record_simpple),0);
		// The record count shows 0 until listenerStyles reports totalCount.
		searchText.setText(getString(com.melritia.libuic8.R.string.tab_style_record_simpple, 0));

		// A selected filter node narrows the search to its type and URL. Otherwise all styles are
		// requested, passing isActiveOnly to the server.
		if (nodeSeason != null) {
			String season = nodeSeason.getType();
			String url = nodeSeason.getUrl();
			C8WebService.getInstance().getStylesByAttribute(TAG_REQUEST, App.getApplication().getC8user(),
					season,
					url, null, listenerStyles, from, to);
		} else
			C8WebService.getInstance().getStylesAll(TAG_REQUEST, isActiveOnly, App.getApplication().getC8user(), listenerStyles, from, to);
	}

	/**
	 * Handles the collections reply. Progress is cleared before chaining, because
	 * searchStylesAndMaterials returns early while a load is in progress. If parseSearch returns
	 * null, mapSeasons becomes null and styles load without season links.
	 */
	ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {

		@Override
		public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "<<<Search success");
			try {
				mapSeasons = parseSearch(response);
				Log.d(TAG, ">>>Finished Search for collections");
				//Here search for styles
				setProgressStatus(false);
				searchStylesAndMaterials();
			} catch (JSONException e) {
				e.printStackTrace();
				setProgressStatus(false);
			}
		}

		@Override
		public void requestDidFailWithError(C8Response response) {
            Log.d(TAG, "Request failed");
			setProgressStatus(false);
			super.requestDidFailWithError(response);
			String error;
			// Falls back to the library's generic unknown-error string when the response gives no
			// message.
			if (response.getErrorString() != null)
				error = response.getErrorString();
			else
				error = App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
			showError(App.getApplication(), error);
		}
	};


	/**
	 * Handles a page of styles. Map values go into feedsList in insertion order, which is server
	 * order, before they reach the adapter. The finally block clears progress even when
	 * parseStyles returns null and the method returns early.
	 */
	ICustomCallbackSelectors listenerStyles = new DefaultHttpResponseListener() {
		@Override
		public void requestDidFinishWithResponse(C8Response response) {
            Log.d(TAG, "Search success");
			try {
				Map<String, IC8NodeImage> map = parseStyles(response);
                if (map == null) {
                    return;
                }
				Set<String> keys = map.keySet();
				Iterator<String> iterator = keys.iterator();
				feedsList = new ArrayList<>();
				while (iterator.hasNext()) {
					String key = iterator.next();
					IC8NodeImage img = map.get(key);
					feedsList.add(img);
				}
				recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
				// When firstVisible is -1, the record text is updated with the server's
				// totalCount.
				if (firstVisible == -1) {
					IC8NodeImage selectedNode = recyclerAdapter.getNodeImage(0);
					if (selectedNode != null) {
						int pos = selectedNode.getPos();
						String text = App.getApplication().getString(com.melritia.libuic8.R.string.tab_style_record_simpple,
								totalCount);
						searchText.setText(text);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				setProgressStatus(false);
			}
		}

		@Override
		public void requestDidFailWithError(C8Response response) {
			setProgressStatus(false);
			super.requestDidFailWithError(response);
			String error;
			if (response.getErrorString() != null)
				error = response.getErrorString();
			else
				error = App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
			showError(App.getApplication(), error);
		}
	};

	/**
	 * Returns null and shows a toast on a failed response, and returns null when NODES is missing.
	 * A missing Node or ResultNode array throws JSONException to listenerSearch.
	 */
	LinkedHashMap<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {
		JSONObject json = response.getJsonObject();
		if (json == null || !response.isSuccessed()) {
			Toast.makeText(App.getApplication(), response.getErrorString(), Toast.LENGTH_LONG).show();
			Log.e(TAG, response.getErrorString());
			return null;
		}
		JSONObject nodes = json.optJSONObject("NODES");
		if (nodes == null)
			return null;
		JSONArray caretegoryArray = json.getJSONObject("NODES").getJSONArray("Node");
		final int category_length = caretegoryArray.length();
		Map<String, JSONObject> mapNodes = new LinkedHashMap<String, JSONObject>(category_length);
		for (int i = 0; i < category_length; i++) {
			JSONObject nodeJSON = caretegoryArray.getJSONObject(i);
			String url = nodeJSON.optString("$URL");
			mapNodes.put(url, nodeJSON);
		}
		// RESULTNODE
		JSONArray arrayHierarcy = json.getJSONObject("NODES").getJSONArray("ResultNode");
		final int length = arrayHierarcy.length();
		LinkedHashMap<String, IC8NodeImage> mapColorCoding = new LinkedHashMap<String, IC8NodeImage>(length);
        Log.d(TAG, "====== Found " + length + " Seasons");
        // ResultNode entries are the seasons, keyed by URL. A duplicate URL replaces the earlier
        // node.
        for (int i = 0; i < length; i++) {
			JSONObject nodeJSON = arrayHierarcy.getJSONObject(i);
			//Creating node with its link to parent
			IC8NodeImage season = new C8NodeImage(nodeJSON);
            mapColorCoding.put(season.getUrl(), season);
		}
		//Link the category and collection nodes to their parents
		LinkedHashMap<String, IC8NodeImage> testSeason = new LinkedHashMap<String, IC8NodeImage> (length);
		final int test = caretegoryArray.length();
        Log.d(TAG, "=========Category1, Category2, Collection Length:" + test);
		for (int i = 0; i < test; i++) {
			JSONObject nodeJSON = caretegoryArray.getJSONObject(i);
			//Creating node with its link to parent
			C8NodeImage season = new C8NodeImage(nodeJSON);
			testSeason.put(nodeJSON.optString("$URL"), season);
		}
		Set<String> keys = testSeason.keySet();
		// Each Node entry is attached to its parent, looked up first among seasons and then among
		// other Node entries. This builds chains such as season to category to collection. Nodes
		// whose parent is in neither map are only logged.
		for (String key: keys) {
			IC8NodeImage node = testSeason.get(key);
			String idParent = node.getParent();
			IC8NodeImage nodeParent = mapColorCoding.get(idParent);
			if (nodeParent != null) {
				nodeParent.addHierarchyObject(node);
			} else {
				nodeParent = testSeason.get(idParent);
				if (nodeParent != null)
					nodeParent.addHierarchyObject(node);
				else
					Log.e(TAG, "Parent object not found for node:" + node.toString());
			}
		}
		return mapColorCoding;
	}

	/**
	 * Returns null after a toast when the response failed or NODES is not an object. Otherwise it
	 * records hasMoreResults and totalCount for paging and returns the kept styles keyed by URL,
	 * in server order.
	 */
	Map<String, IC8NodeImage> parseStyles(C8Response response) throws JSONException {
		JSONObject json = response.getJsonObject();
		if (json == null || !response.isSuccessed()) {
			String error;
			if (response.getErrorString() != null)
				error = response.getErrorString();
			else
				error = App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
			Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
			Log.e(TAG, error);
			return null;
		}
		hasMoreResults = json.optBoolean("HasMoreResults");
		totalCount = json.optInt("TotalCount");
        Log.d(TAG, "===TotalCount:" + totalCount + " HasMore:" + hasMoreResults);
		JSONObject nodes = json.optJSONObject("NODES");
		JSONArray array = null;
		int idx = 0;
		if (nodes == null) {
			String msg = json.optString("NODES");
			String error;
			// With no NODES object, a non-empty NODES string is shown as the failure message.
			// Otherwise a "no records" message naming startRecord is shown.
			error = App.getApplication().getString(com.melritia.libuic8.R.string.nav_error_no_records_found, startRecord);
			if (msg != null && !msg.isEmpty()) {
				error = App.getApplication().getString(com.melritia.libuic8.R.string.nav_error_failed_get_nodes, msg);
			}
			Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
			Log.e(TAG, error);
			return null;
		}
		else {
			array = nodes.optJSONArray("Node");
			if (array != null) {
				idx = array.length();
			}
		}
		// The Node entries form a lookup keyed by $URL. C8NodeImage.generate receives it with the
		// user's favorites while building each style.
		Map<String, JSONObject> mapJSONObject = new LinkedHashMap<String, JSONObject>(idx);
		for (int i = 0; i < idx; i++) {
			JSONObject nodeJSON = array.getJSONObject(i);
			mapJSONObject.put(nodeJSON.optString("$URL"), nodeJSON);
		}
		JSONArray arrayStyles = json.getJSONObject("NODES").getJSONArray("ResultNode");
		Map<String, IC8NodeImage> mapImages = new LinkedHashMap<String, IC8NodeImage>(20);
		final int length = arrayStyles.length();
		UIParams ui = (UIParams) response.getUserData();
		int startIdx = 0,//Index in map of nodes
			recordCount = ui.from;//Index in User Interface
		for (int i = 0; i < length; i++) {
			JSONObject nodeJSON = arrayStyles.getJSONObject(i);
			 IC8NodeImage node = C8NodeImage.generate(nodeJSON, mapJSONObject, App.getApplication().getC8user().getFavorites());

			startIdx++;
			if (mapSeasons != null) {
				String key = node.getParentSeason();
				// A style whose parent season is not in the map gets a null season node.
				IC8NodeImage season = mapSeasons.get(key);
				node.setSeasonNode(season);
			}
			if (!isActiveOnly) {
				node.setPos(recordCount++);
				mapImages.put(node.getUrl(), node);
			} else if (node.isActive()) {
				node.setPos(recordCount++);
				mapImages.put(node.getUrl(), node);
			}
			if (startIdx == length) {
				recordCount--;
			}
		}
		return mapImages;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves state only when the adapter holds at least one node. The season map goes to App
		// rather than the Bundle, and filterNames go into the Bundle.
		if (recyclerAdapter != null && recyclerAdapter.getNodeImageList() != null &&
				((ArrayList<IC8NodeImage>) recyclerAdapter.getNodeImageList()).size() > 0) {
			App.getApplication().setMapSeasons(mapSeasons);
			outState.putStringArray(ARG_FILTER_NAMES, this.filterNames);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * @return Last selected {@link IC8NodeImage} filter node, or null if none is selected.
	 * <p> Also refreshes the filter labels from the last selected filter nodes and sets
	 * {@link #isChanged} when the selection differs from the previous one.</p>
	 */
	IC8NodeImage handleFilters() {
		IC8NodeImage nodeSeason = null;
		String bundlePrefix = null;
		try {
			// Reads the persisted selection under the filter key prefix. A ".changed" flag stored
			// in App under that prefix can also set isChanged.
			selectedNodes = ActivityUtils.getLastSelectedStyleFilterNodes(bundlePrefix = "com.melritia.libuic8.key.filter");
            Boolean changed = (Boolean) App.getApplication().getFragmentData(bundlePrefix + ".changed");
            if (changed != null)
                this.isChanged = changed;
		} catch (Throwable e) {
			Log.e(TAG, "Serialization chaged", e);
			// Any failure while reading clears the stored selection, so the same bad data is not
			// read again on later calls.
			ActivityUtils.saveLastSelectedStyleFilterNodes(null, "com.melritia.libuic8.key.filter");
			selectedNodes = null;
		}

		//Cleanup
		for (int i = 0; i < filterArray.length; i++) {
			filterArray[i].setText("");
		}
		// Requires a non-null first entry and assumes the rest are non-null. The last entry is
		// returned, so the deepest level drives the search: season plus brand gives len 2, and the
		// brand node is returned.
		if (selectedNodes != null && selectedNodes.length > 0 && selectedNodes[0] != null) {
			int len = selectedNodes.length;
			for (int i = 0; i < len; i++) {
				IC8NodeImage nodeImage = selectedNodes[i];
				String name = nodeImage.getNameCnt();
				int count = nodeImage.getCntStyleCounter();
				filterArray[i].setText(name);
                if (!name.equals(this.filterNames[i])) {
                    filterNames[i] = name;
                    this.isChanged = true;
                }
			}
			nodeSeason = selectedNodes[len - 1];
		}
		return nodeSeason;
	}

	@Override
	void queryData(int... thresholds) {
		searchStylesAndMaterials(thresholds);
	}
}
