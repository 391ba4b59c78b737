/*
 * Runs a paged text search for styles or materials through C8WebService, filtered by an "active
 * only" checkbox whose state is saved between sessions. Text submitted in the toolbar SearchView,
 * a checkbox change or a pager call goes to searchStylesOrMaterial, which chooses a record range
 * (fresh list, next page or previous page) and sends the request through
 * searchStylesOrMaterialFromTo. The response comes back to listenerSearch, which calls parseSearch
 * to update the shared totalCount and hasMoreResults fields and build positioned node images, then
 * hands them to the adapter and updates the status line. Clearing the query text cancels pending
 * requests and empties the list, and tab changes show or hide the search menu item.
 */
package com.melritia.captureit.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.melritia.captureit.R;
import com.melritia.captureit.activity.IFragmentTab;
import com.melritia.captureit.util.UIParams;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search tab fragment; paging state such as totalCount, firstVisible, loading and recyclerAdapter
 * is shared with the base list class.
 */
public class FragmentSearch extends TabFragmentList {
  //region Class Data and constants
      private static final String TAG = "FragmentSearch";
  //endregion

  //region Class Methods and Event Listeners

    boolean isActiveOnly=true;


    /**
     * Shared callback for every search request; it is tagged with a new UIParams range before each
     * request is sent.
     */
    ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener() {
      @Override
      public void requestDidFinishWithResponse(C8Response response) {
        Log.d(TAG, "Search success");
        setProgressStatus(false);
        try {
          final Map<String, IC8NodeImage> map = parseSearch(response);
          // A null map means the response failed and parseSearch has already shown the error, so
          // the list stays as it was.
          if (map == null) return;
          Iterator<String> iterator = map.keySet().iterator();
          // The map is a LinkedHashMap, so nodes keep the order of the ResultNode array; a
          // repeated URL keeps its first place but holds the later node.
          feedsList = new ArrayList<>();
          IC8NodeImage nodeImage;
          while (iterator.hasNext()) {
            String url = iterator.next();
            nodeImage = map.get(url);
            feedsList.add(nodeImage);
          }

          recyclerAdapter.addNodes(feedsList, firstVisible, lastVisible);
          // With no visible row recorded, the status line shows the position of the first loaded
          // node instead, e.g. 21 for a page fetched from record 21.
          if (firstVisible == -1) {
            if (recyclerAdapter.getNodeImage(0) != null) {
              int row = recyclerAdapter.getNodeImage(0).getPos();
              searchText.setText(App.getApplication().getString(R.string.tab_search_search_text,
                      PersistenceManager.getInstance().getSearchQuery(), totalCount, row));
            }
          }else{
                searchText.setText(App.getApplication().getString(R.string.tab_search_search_text,
                        PersistenceManager.getInstance().getSearchQuery(), totalCount, firstVisible));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          App.getApplication().showError(App.getApplication().getString(R.string.nav_error_failed_get_nodes, e.getMessage()));
          // A malformed response empties the list and resets the counters, so showCurrentRow then
          // reports zero results.
          recyclerAdapter.clearNodes();
          totalCount = 0;
          firstVisible = 0;
          showCurrentRow();
        }
      }


      @Override
      public void requestDidFailWithError(C8Response response)
      {
          // Progress is turned off first so the spinner stops even if the default failure handling
          // or the error display throws.
          setProgressStatus(false);
          super.requestDidFailWithError(response);
          App myApp  = App.getApplication();
          showError(myApp, response.getErrorString());
      }
    };


    @Override
    void setupToolbar(){


        final Menu menu = getMenu();
        // The menu can be absent while the activity builds it; returning here leaves every item
        // untouched.
        if (menu == null) return;
        super.setupToolbar();

        // All items are hidden first, so only the three listed below end up visible for this tab.
        setAllMenuItemsInvisible();



            int items[] =new int[]{
                    R.id.action_all,
                    R.id.refresh,
                    R.id.action_search};
            ActivityUtils.setMenuItemsVisibility(getMenu(), true, items);
            MenuItem item = menu.findItem(R.id.action_all);
            if (item != null) {
                item.setVisible(true);
                //Checkbox to control the active only filter
                CheckBox switchActive =(CheckBox) item.getActionView();
                // The saved filter sets both the checkbox and the field in one step, so the query
                // and the UI agree.
                switchActive.setChecked(isActiveOnly=com.melritia.captureit.util.ActivityUtils.isActiveFilterSearch());
                switchActive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isActiveOnly =switchActive.isChecked();
                        // Each toggle saves the choice and re-runs the saved query as a fresh
                        // search.
                        onItemActiveClicked(isActiveOnly);
                    }
                });
            }

    }

    void onItemActiveClicked(boolean isActiveOnly){
        Log.d(TAG,"Active only is:"+isActiveOnly);
        com.melritia.captureit.util.ActivityUtils.saveActiveFilterSearch(isActiveOnly);
        // No request is made when the saved query is null or empty, because searchStylesOrMaterial
        // returns early in those cases.
        searchStylesOrMaterial(PersistenceManager.getInstance().getSearchQuery());

    }

    public static FragmentSearch newInstance() {
        FragmentSearch fragment = new FragmentSearch();
        Bundle args = new Bundle();
        // Uses the localized "Search" entry from the web service as the tab title.
        args.putString("com.melritia.captureit.bundle.title_id", C8WebService.getInstance().getLocalizedEntry("_CS_Site", "View", "Search"));
        args.putInt("com.melritia.captureit.bundle.position", 3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        restoreFromBundle(savedInstanceState);

        setupGrid(rootView);

        // Only the currently shown tab sets up the search toolbar; for other tabs this happens
        // later through onTabChanged and initUi.
        if (getCurrentTab() == getPosition()) {
            isActiveOnly=com.melritia.captureit.util.ActivityUtils.isActiveFilterSearch();
            setupToolbarSearch();
        }
        onMyViewCreated(rootView, savedInstanceState);
        return rootView;
    }

    void setupToolbarSearch()
    {
        final Menu menu = getMenu();
        if (menu == null) return;
        final  MenuItem item = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) App.getApplication().getSystemService(Context.SEARCH_SERVICE);
        if (item != null) {
            item.setVisible(true);
            SearchView searchView = (SearchView) item.getActionView();
            // With the submit button off, a search starts from the keyboard action, which calls
            // onQueryTextSubmit.
            searchView.setSubmitButtonEnabled(false);
            searchView.setIconifiedByDefault(true);

            // Retrieve searchView components from R
            int searchTextViewId = androidx.appcompat.R.id.search_src_text;
            // The SearchView's inner text field is restyled with white background and black text.
            AppCompatAutoCompleteTextView searchTextView = (AppCompatAutoCompleteTextView) searchView.findViewById(searchTextViewId);
            searchTextView.setBackgroundResource(R.color.md_white_1000);
            int textColor=App.getApplication().getResources().getColor(R.color.md_black_1000);

            searchTextView.setTextColor(textColor);

            //Listeners...................................
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                  Log.d(TAG,"===========Query clicked:"+query);
                  searchStylesOrMaterial(query);

                    // Returning false lets the SearchView do its default submit handling as well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    Log.d(TAG, "onQueryTextChange " + newText);
                    // Emptying the field clears the results instead of searching.
                    if (TextUtils.isEmpty(newText)){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // get rid of request so it won't populate the cleared list
                                    setProgressStatus(false);
                                    C8WebService.getInstance().stopRequests(TAG_REQUEST);
                                    // Storing a null query means later paging or tab activation
                                    // makes no request until new text is submitted.
                                    PersistenceManager.getInstance().saveSearchQuery(null);
                                    recyclerAdapter.clearNodes();
                                    totalCount=0;
                                    firstVisible=0;
                                    showCurrentRow();
                                } catch (Throwable e) {
                                    Log.e(TAG,"!!!!!!!!!Error TextUtils.isEmpty(newText)",e);
                                }
                            }
                        });

                    }
                    return false;
                }
            });

            // if rotate
            searchView.setQuery(PersistenceManager.getInstance().getSearchQuery(), false);
        }
        // enableSearch(true) shows the item, then setupToolbar rebuilds the visible set, which
        // again includes action_search.
        enableSearch(true);
        // Refresh the menu items
        setupToolbar();

    }

    /**
     * Returns true only when a request is actually sent; startEnd decides the mode: absent means a
     * fresh list, a positive first value means next page, otherwise previous page.
     */
    boolean searchStylesOrMaterial(CharSequence query, int... startEnd) {
      if (query == null) return false;
      com.melritia.captureit.util.ActivityUtils.hideKeyboard(getActivity());
      // The query is saved before the empty and loading checks, so even a rejected query becomes
      // the current one.
      PersistenceManager.getInstance().saveSearchQuery(query.toString());

      if (query.toString().isEmpty() || loading) return false;
      int from = 1; // default starting from First Records
      int to;

      if (startEnd == null || startEnd.length <= 0) { // Does not include a start end, so a new search of a fresh list
        reset();
        // search_line is set by onActivityResult; a value of 41, for example, restarts the list at
        // record 41, and resetting it to 0 makes the next fresh search start at 1 again.
        if (search_line >= 1) {
          from = search_line;
          search_line = 0;
        }
        to = getEndRecord(from);
      } else if (startEnd[0] > 0) { // Going forward in a list, set from and to for the next page
        from = recyclerAdapter.getNextStart();
        to = recyclerAdapter.getNextEnd();
        // Stops paging forward once the server reports no more results or the loaded upper bound
        // reaches the total, e.g. bounds [1,20] with totalCount 20.
        if (!hasMoreResults || recyclerAdapter.getBounds()[1] >= totalCount) return false;
      } else { // Going backward in the list, set from and to for the previous page
        from = recyclerAdapter.getPrevStart();
        to = recyclerAdapter.getPrevEnd();

        // A lower bound of 1 means the first page is already loaded, so there is nothing earlier
        // to fetch.
        if (recyclerAdapter.getBounds()[0] <= 1) return false;
      }

      return searchStylesOrMaterialFromTo(query.toString(),listenerSearch, from,to);

    }

    boolean searchStylesOrMaterialFromTo(String queryS, ICustomCallbackSelectors listeneOnStateSearch, int from, int to)
    {
      Log.d(TAG,"FROM:"+from+" TO:"+to);
        // While the request runs, the status line shows zero counts.
        searchText.setText(App.getApplication().getString(R.string.tab_search_search_text, PersistenceManager.getInstance()
          .getSearchQuery(), 0, 0));
      setProgressStatus(true);
      // parseSearch later casts the response's user data to UIParams and takes its from value to
      // number the rows, so the range must be attached before sending.
      listeneOnStateSearch.setUserData(new UIParams(from, to));
      C8WebService.getInstance().searchStyleOrMaterialByActive(TAG_REQUEST, App.getApplication().getC8user() ,queryS.toString(),  isActiveOnly, listeneOnStateSearch, from, to);
      return true;
    }

    Map<String, IC8NodeImage> parseSearch(C8Response response) throws JSONException {

      JSONObject jsonObject = response.getJsonObject();

      // A missing body or a failed status is reported here and signalled to the listener by
      // returning null.
      if (jsonObject == null || !response.isSuccessed())
      {
        App.getApplication().showError(response.getErrorString());
        Log.e(TAG, response.getErrorString() != null ? response.getErrorString() : "Error");
        return null;
      }

      // These fields are updated before the node checks, so an empty page still records the
      // server's counts; a missing TotalCount reads as 0 and yields an empty map.
      totalCount = jsonObject.optInt("TotalCount");
      hasMoreResults = jsonObject.optBoolean("HasMoreResults");
      Log.d(TAG,"===TotalCount:"+totalCount+" HasMore:"+hasMoreResults);
      if (totalCount == 0) return new LinkedHashMap<>(0);

      JSONObject o = jsonObject.optJSONObject("NODES");
      if (o == null)
      {
        // When NODES is a non-empty string rather than an object, it is shown as an error;
        // otherwise a plain "no records found" message is shown.
        String notFound = jsonObject.optString("NODES");
        String msg = App.getApplication().getString(R.string.nav_error_no_records_found);
        if (!TextUtils.isEmpty(notFound))
        {
          msg = App.getApplication().getString(R.string.nav_error_failed_get_nodes, notFound);
          App.getApplication().showError(msg);
        }
        else
          App.getApplication().showMsg(msg);

        Log.e(TAG, msg);
        return new LinkedHashMap<>(0);

      }
      JSONArray jsonArray = o.optJSONArray("Node");
      int nodesSize = jsonArray != null ? jsonArray.length() : 0;
      // Nodes indexed by their $URL are passed to C8NodeImage.generate with the user's favourites;
      // a repeated URL keeps the last object.
      Map<String, JSONObject> nodesMap = new LinkedHashMap<>(nodesSize); // map URL -> JSONObject

      JSONObject jsonObj;
      for (int i = 0; i < nodesSize; i++) {
        jsonObj = jsonArray.getJSONObject(i);
        nodesMap.put(jsonObj.optString("$URL"), jsonObj);
      }

      // A missing "ResultNode" array throws JSONException, which the listener catches, showing the
      // error and clearing the list.
      JSONArray resultsArray = jsonObject.getJSONObject("NODES").getJSONArray("ResultNode");
      jsonArray = resultsArray;
      int resultSize = resultsArray.length();

      Log.d(TAG, "NUMBER OF RETURNED RESULT NODES:" + resultSize);
      Map<String, IC8NodeImage> resultsMap = new LinkedHashMap<>(resultSize); // map URL -> IC8NodeImage

      // resultsArray
      IC8NodeImage nodeImage;
      int startRow = ((UIParams) response.getUserData()).from;

      int row = 0;

      Map<String, IC8NodeImage> mapSeasons=App.getApplication().getMapSeasons();
      for (int i = 0; i < resultSize; i++) {
        jsonObj = jsonArray.getJSONObject(i);
        nodeImage = C8NodeImage.generate(jsonObj, nodesMap, App.getApplication().getC8user().getFavorites());
        // optString returns an empty string for a missing key, so materials fall back to their
        // original season.
        String seasonName = jsonObj.optString("ParentSeason");
        if (seasonName.equals("")) {
          seasonName = jsonObj.optString("MaterialOriginalSeason");
        }
        if (seasonName != null && mapSeasons != null) {
          IC8NodeImage season = mapSeasons.get(seasonName);
          nodeImage.setSeasonNode(season);
        }
        // Positions are absolute: with from = 21, the third result gets position 23.
        nodeImage.setPos(row++ + startRow);
        resultsMap.put(nodeImage.getUrl(), nodeImage);
      }

      return resultsMap;
    }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Without returned data the next fresh search starts at record 1; with a returned node it
    // starts at that node's position, e.g. 57.
    search_line=1;
    if (data != null) {
      IC8NodeImage n;
      n = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.captureit.intent.nodeimage");
      if (n != null) search_line = n.getPos();

    }
    searchStylesOrMaterial(PersistenceManager.getInstance().getSearchQuery());
  }

  public void enableSearch(boolean status) {
    Menu menu = getMenu();
    if (menu != null) {
      menu.findItem(R.id.action_search).setVisible(status);
    }
    // Hiding search also cancels in-flight requests tagged TAG_REQUEST, so late responses cannot
    // fill the list.
    if (!status) C8WebService.getInstance().stopRequests(TAG_REQUEST);
  }

  @Override
  public void onTabChanged(int tabPosition) {
    // Becoming the visible tab rebuilds the toolbar and data; leaving it hides search and stops
    // requests.
    if (tabPosition == getPosition()) {
        initUi();
    }
    else
    {
      Log.d(TAG,"Search de-activated");
      enableSearch(false);
    }
  }

  void initUi()
  {
    Log.d(TAG,"Search activated");

      setupToolbar();
      // The paging threshold is reloaded from settings each time the tab is shown.
      threshold = com.melritia.captureit.util.ActivityUtils.getThreshold();
      setupToolbarSearch();
      updateToolbar();

    if (recyclerAdapter == null) {
      Log.d(TAG,"RecycleAdapter is null");
      return;
    }

    // A null node list means nothing has been loaded yet, so the saved query is run; otherwise the
    // existing rows are just redrawn.
    if (recyclerAdapter.getNodeImageList() == null)
    {
      searchStylesOrMaterial( PersistenceManager.getInstance().getSearchQuery());
    } else {
      recyclerAdapter.notifyDataSetChanged();
    }
  }

    @Override
    void updateToolbar() {
        IFragmentTab fragmentTab = getTabActivity();
        if (fragmentTab == null) return;
        Toolbar toolbar = fragmentTab.getToolbar();
        if (toolbar != null) {
            String title = C8WebService.getInstance().getLocalizedEntry("_CS_Site", "View", "Search");
            // The localized title is shown upper-cased, with "SEARCH" used when no entry exists.
            toolbar.setTitle(title != null ? title.toUpperCase() : "SEARCH");
        }
    }

  @Override
  void queryData(int... startEnd) {
    // Paging hook from the base list; the startEnd values pass through unchanged to choose the
    // page direction.
    searchStylesOrMaterial(PersistenceManager.getInstance().getSearchQuery(), startEnd);
  }

  @Override
  void showCurrentRow() {
    // The row number is forced to 0 when there are no results, so an old firstVisible is not
    // shown.
    searchText.setText(App.getApplication().getString(R.string.tab_search_search_text, PersistenceManager.getInstance()
            .getSearchQuery(), totalCount, totalCount != 0 ? firstVisible : 0));
  }


    //endregion

}
