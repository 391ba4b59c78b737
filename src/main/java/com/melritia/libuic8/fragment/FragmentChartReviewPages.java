/*
 * Shows the pages of one size chart review in a staggered grid and lets the user add, copy,
 * delete, refresh and open pages in an SVG activity. Each network action follows the same path: it
 * shows progress, calls disableSearch for TAG_REQUEST, and builds a repository bound to one of
 * five view models whose observers are registered in onCreate. Successful add, copy and some
 * delete outcomes call onRefresh, which searches for the review by URL; onSearchePagesOK replaces
 * selectedNodeChartReview with the first parsed review and rebuilds the grid through parseStyles
 * and getRevisionPages. The review node and the selected position pass between screens through
 * application fragment data rather than arguments. The edit, copy, delete and add menu items are
 * shown or hidden according to whether a revision's State contains "APPROVED".
 */
package com.melritia.libuic8.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.RecycleAdapterMenuCmdImages;
import com.melritia.libuic8.activity.SvgEditorActivity;
import com.melritia.libuic8.activity.ViewSvgPagerActivity;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryGetUrls;
import com.melritia.libuic8.register.NetworkRepositoryPages;
import com.melritia.libuic8.register.RequestInfoWrapper;
import com.melritia.libuic8.register.ViewModelGetUrls;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelPagesCopy;
import com.melritia.libuic8.register.ViewModelPagesDelete;
import com.melritia.libuic8.register.ViewModelPagesRefresh;
import com.melritia.libuic8.register.ViewModelReviewsAdd;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ITEM_TYPE;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IStartSvgEditor through openSvgEditor, which the options menu also calls for
 * action_edit_pic.
 */
public class FragmentChartReviewPages extends FragmentBase implements IStartSvgEditor {
  private static final String TAG = "FChartReviewsPages";

  RecyclerView recyclerView;
  TextSwitcher textSwitcher;
  RecycleAdapterMenuCmdImages recycleAdapterMenuCmdImages;
  /**
   * Key under which onSaveInstanceState stores the adapter's selected position in application
   * fragment data, not in the Bundle; onCreateView reads it back only when savedInstanceState is
   * non-null.
   */
  public static final String ARG_SELECTED_POS = "selected_pos_FragmentChartReviewsPages";
  TextView warningTextView;

  /**
   * Search query passed to searchNodeByUrl: it keeps nodes whose Type equals SizeChartReview,
   * ordered by SubType, then Node Name, then Iteration.
   */
  public static final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<Query><Node Parameter=\"Type\" Op=\"EQ\" Value=\"SizeChartReview\"/><OrderByAttribute Id=\"SubType\"/><OrderByAttribute Id=\"Node Name\"/><OrderByAttribute Id=\"Iteration\"/></Query>";
  /**
   * Set in onCreateOptionsMenu and null before that, which is why deselect, onNodeSelected and
   * getRevisionPages check it before changing item visibility.
   */
  Menu menu;

  /**
   * First taken from fragment data in onCreateView, then replaced by the first review of each
   * successful search; refresh, add, copy, isReviewFinished and getRevisionPages dereference it
   * without a null check, so it must be set before any of them runs.
   */
  IC8Node selectedNodeChartReview;
  public static FragmentChartReviewPages newInstance() {
    return new FragmentChartReviewPages();
  }

  public FragmentChartReviewPages() {
  }

  /**
   * Each view model receives the result of one kind of request; the repository a request is built
   * with decides which of these it is pushed to, and so which handler runs.
   */
  ViewModelHttpResponse httpSearchPagesResponseViewModel;
  ViewModelHttpResponse httpGetUrlsResponseViewModel;
  ViewModelHttpResponse httpAddPageResponseViewModel;
  ViewModelHttpResponse httpCopyPageResponseViewModel;
  ViewModelHttpResponse httpDeletePageResponseViewModel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // The observers are registered here, with the fragment as lifecycle owner, so they already
    // exist when onResume sends the first refresh.
    setupRefreshPagesViewModel();
    setupGetUrlsViewModel();
    setupAddPageViewModel();
    setupCopyPageViewModel();
    setupDeletePageViewModel();
  }

  void setupRefreshPagesViewModel() {
    // Scoped to this fragment; success results arrive on getHttpLiveData and failures on
    // getHttpLiveDataError.
    httpSearchPagesResponseViewModel = new ViewModelProvider(this).get(ViewModelPagesRefresh.class);
    httpSearchPagesResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        onSearchePagesOK(c8ResponseData);
      }
    });
    httpSearchPagesResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        Log.e(TAG, "!!!!!!!!!Error Search Pages failed");
        ActivityUtils.onRequestFailure(FragmentChartReviewPages.this, c8ResponseData, null);
      }
    });

  }

  protected void onSearchePagesOK(C8ResponseData c8ResponseData) {
    Log.d(TAG, "Search success");
    setProgressStatus(false);

    C8Response response = c8ResponseData.c8Response;
    Log.d(TAG, "Search success");
    setProgressStatus(false);

    try {
      // parseStyles returns null for a failed response (after showing a toast) and an empty map
      // when no review came back; both leave selectedNodeChartReview unchanged.
      Map<String, IC8Node> listNodes = parseStyles(response);
      if (listNodes == null || listNodes.size() == 0) {
        return;
      }
      // The map keeps response order, so this is the first review the server returned.
      selectedNodeChartReview = listNodes.values().iterator().next();
    } catch (JSONException je) {
      je.printStackTrace();

    }finally {
      // The finally block also runs after the early return and after a JSONException, so the grid
      // is always rebuilt from whatever review node is current at that point.
      IC8Node currentNode = populateListPages();
      warningTextView.setVisibility(ActivityUtils.isShowCanvasSnapshot(currentNode) ? View.VISIBLE : View.GONE);
    }

  }

  void setupGetUrlsViewModel() {
    httpGetUrlsResponseViewModel = new ViewModelProvider(this).get(ViewModelGetUrls.class);
    httpGetUrlsResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        onGetUrlsOK(c8ResponseData);
      }
    });
    httpGetUrlsResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        Log.e(TAG, "!!!!!!!!!Error Get URLs failed");
        ActivityUtils.onRequestFailure(FragmentChartReviewPages.this, c8ResponseData, null);
      }
    });
  }

  /**
   * Resumes an add or copy that addOrCopyReview postponed because no next URL was stored. The
   * wrapper's boolVal carries the isAdd flag and its stringVal carries the source URL. The next
   * URL is read again from PersistenceManager, and if it or the flag is null, an error_get_urls
   * failure is shown. Responses whose userData is not a RequestInfoWrapper are ignored.
   */
  void onGetUrlsOK(C8ResponseData c8ResponseData) {
    IRequestInfo requestInfo = c8ResponseData.userData;
    if (requestInfo instanceof RequestInfoWrapper) {
      RequestInfoWrapper wrapper = (RequestInfoWrapper) requestInfo;
      Boolean isAdd = wrapper.boolVal;
      String stringVal = wrapper.stringVal;
      String newRevisionUrl = PersistenceManager.getInstance().getNextUrl();
      if (isAdd != null && newRevisionUrl != null) {
        if (isAdd)
          onAdd(newRevisionUrl);
        else
          onCopy(stringVal, recycleAdapterMenuCmdImages.getSelectedNode().getUrl(), newRevisionUrl);
      } else {
        ActivityUtils.onRequestFailure(this, null,
                App.getApplication().getString(R.string.error_get_urls));
      }
    }
  }

  void setupAddPageViewModel() {
    httpAddPageResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsAdd.class);
    httpAddPageResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        onAddOK(c8ResponseData);
      }
    });
    httpAddPageResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        Log.e(TAG, "!!!!!!!!!Error Add review failed");
        ActivityUtils.onRequestFailure(FragmentChartReviewPages.this, c8ResponseData, null);

      }
    });
  }

  /**
   * On release 867 or later, the new page URL is taken from the wrapper that onAdd created, and
   * the SVG to JSON migration is started for it. The list is then refreshed in every case.
   */
  protected void onAddOK(C8ResponseData c8ResponseData) {
    Log.d(TAG, "New Canvas page added");
    setProgressStatus(false);
    if (C8Util.c867OrLater()) {
      RequestInfoWrapper wrapper = (RequestInfoWrapper) c8ResponseData.userData;
      String newPageUrl = wrapper.stringVal;
      boolean started = ActivityUtils.setSVGNodeMigrationFromSVGtoJSON(newPageUrl);
      Log.d(TAG, "Started command setSVGNodeMigrationFromSVGtoJSON:" + started);
    }
    onRefresh();
  }

  void setupCopyPageViewModel() {
    httpCopyPageResponseViewModel = new ViewModelProvider(this).get(ViewModelPagesCopy.class);
    httpCopyPageResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        onCopyOK(c8ResponseData);
      }
    });
    httpCopyPageResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        Log.e(TAG, "!!!!!!!!!Error Copy review failed");
        ActivityUtils.onRequestFailure(FragmentChartReviewPages.this, c8ResponseData, null);

      }
    });
  }

  /**
   * A result on the success live data still counts as a failure unless it has a JSON body and
   * isSuccessed is true.
   */
  protected void onCopyOK(C8ResponseData c8ResponseData) {
    setProgressStatus(false);
    C8Response response = c8ResponseData.c8Response;
    if (response.getJsonObject() != null && response.isSuccessed()) {
      Log.d(TAG, "Copy page success");
      onRefresh();
    } else {
      Log.d(TAG, "Copy page failed");
      ActivityUtils.onRequestFailure(this, c8ResponseData, null);
    }
  }

  void setupDeletePageViewModel() {
    httpDeletePageResponseViewModel = new ViewModelProvider(this).get(ViewModelPagesDelete.class);
    httpDeletePageResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        onDeleteOK(c8ResponseData);
      }
    });
    httpDeletePageResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
      @Override
      public void onChanged(@Nullable C8ResponseData c8ResponseData) {
        Log.e(TAG, "!!!!!!!!!Error Delete page failed");
        ActivityUtils.onRequestFailure(FragmentChartReviewPages.this, c8ResponseData, null);
      }
    });

  }

  /**
   * On success, only the selected item is removed from the adapter instead of searching again. If
   * that local removal throws, a full refresh rebuilds the list instead.
   */
  protected void onDeleteOK(C8ResponseData c8ResponseData) {
    setProgressStatus(false);
    C8Response response = c8ResponseData.c8Response;
    if (response.getJsonObject() != null && response.isSuccessed()) {
      Log.d(TAG, "Delete success");
      try {
        recycleAdapterMenuCmdImages.deleteSelectedNode();
      } catch (Throwable e) {
        Log.e(TAG, "!!!!!!!!!!Error in processing after delete node operation", e);
        onRefresh();
      }
    } else {
      Log.d(TAG, "Delete review failed");
      ActivityUtils.onRequestFailure(this, c8ResponseData, null);

    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Both titles are replaced with localized values looked up under "Add" and "BUTTON_Refresh".
    inflater.inflate(R.menu.menu_review_pages, menu);
    this.menu = menu;
    C8Util.updateMenuTitles(menu, R.id.action_add, LocalizedData.getInstance().getEmptyModuleValue("Add"));
    C8Util.updateMenuTitles(menu, R.id.action_refresh, LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Refresh"));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // While clicks are blocked, every item is consumed here by returning true, so no action
    // starts; the user sees the busy message instead.
    if (OnClickSafeListener.isBlocked()) {
      Log.e(TAG, "System busy");
      App.getApplication().showMsg(R.string.warning_busy);

      FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.warning_busy));
      return true;
    }
    int id = item.getItemId();
    FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(id));

    // The selection is read once before dispatch. Delete and copy only log when nothing is
    // selected, but they still return true.
    IC8Node selectedNode = recycleAdapterMenuCmdImages.getSelectedNode();
    //noinspection SimplifiableIfStatement
    if (id == R.id.action_add) {
      Log.d(TAG,"Choosen add");
      addOrCopyReview(null, true);
      return true;
    }
    if (id == R.id.action_refresh) {
      onRefresh();
      return true;
    }
    if (id == R.id.action_delete) {
      if (selectedNode == null) {
        Log.e(TAG,"action_delete No Node delected");

      } else {
        // The page label uses the position plus one, so a selected position of 0 is shown as page
        // 1.
        String snapshotDesc = getString(R.string.svg_page_number, recycleAdapterMenuCmdImages.getSelectedPos() + 1);
        showDeleteWarning(snapshotDesc, selectedNode.getUrl());
      }
      return true;
    }

    if (id == R.id.action_copy) {
      if (selectedNode == null) {
        Log.e(TAG,"action_copy No Node delected");
      } else {
        // A copy from the menu always passes a null source URL.
        addOrCopyReview(null, false);
      }
      return true;
    }
    if (id == R.id.action_edit_pic) {
      openSvgEditor();
      return true;
    }
    if (id == android.R.id.home) {
      FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");

      getActivity().onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * If PersistenceManager already holds a next URL, the add or copy starts at once. Otherwise a
   * get-URLs request is sent first, with a wrapper that carries isAdd and sourceUrl, and
   * onGetUrlsOK resumes the action. For a copy, the selected node's URL is read at the moment the
   * copy actually starts.
   */
  protected void addOrCopyReview(String sourceUrl, boolean isAdd) {
    String newRevisionUrl = PersistenceManager.getInstance().getNextUrl();
    if (newRevisionUrl == null) {
      setProgressStatus(true);
      NetworkRepository.disableSearch(TAG_REQUEST);
      NetworkRepositoryGetUrls networkRepositoryGetUrls = new NetworkRepositoryGetUrls();
      networkRepositoryGetUrls.setC8ResponseLiveData(httpGetUrlsResponseViewModel);
      RequestInfoWrapper wrapper = new RequestInfoWrapper(isAdd);
      wrapper.stringVal = sourceUrl;
      networkRepositoryGetUrls.getUrls(TAG_REQUEST, wrapper);
      return;
    }
    if (isAdd)
      onAdd(newRevisionUrl);
    else
      onCopy(sourceUrl, recycleAdapterMenuCmdImages.getSelectedNode().getUrl(), newRevisionUrl);

  }

  /**
   * Refreshing takes the same path as a pull to refresh.
   */
  void onRefresh() {
    onSwipeRefreshTriggered();
  }

  /**
   * nodeUrl is fixed when the dialog is built, and the confirm button deletes that URL. Cancel
   * only logs the click and shows a toast.
   */
  void showDeleteWarning(String snapshotDesc, String nodeUrl) {
    new AlertDialog.Builder(getActivity(),R.style.alert_custom)
            .setTitle(R.string.detail_delete)
            .setMessage(getString(R.string.delete_warning, snapshotDesc))
            .setPositiveButton(R.string.review_delete_button_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog",
                        getResources().getResourceEntryName(R.string.review_delete_button_ok),
                        getString(R.string.detail_delete));

                onDelete(nodeUrl);
              }
            })
            .setNegativeButton(R.string.review_delete_button_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog",
                        getResources().getResourceEntryName(R.string.review_delete_button_cancel),
                        getString(R.string.detail_delete));
                Toast.makeText(App.getApplication(), R.string.msg_cancel, Toast.LENGTH_SHORT)
                        .show();
              }
            })
            .show();
  }

  /**
   * The new page is attached to the review's first SizeChartReviewRevision child. When there is
   * none, an error popup is shown and no request is sent. The page name is the item count plus
   * one, and the ratio attribute name depends on the release. The wrapper carries newRevisionUrl,
   * which onAddOK reads back as the new page URL.
   */
  void onAdd(String newRevisionUrl) {
    List<IC8Node> listRevs = selectedNodeChartReview.findChildren("SizeChartReviewRevision");
    if (listRevs == null || listRevs.isEmpty()) {
      Log.e(TAG, "No revisions found");
      App.getApplication().showPopupError(getActivity(), R.string.error_no_revision);
      return;
    }
    String revisionUrl = listRevs.get(0).getUrl();
    setProgressStatus(true);
    NetworkRepository.disableSearch(TAG_REQUEST);
    NetworkRepositoryPages networkRepositoryPages = new NetworkRepositoryPages();
    networkRepositoryPages.setC8ResponseLiveData(httpAddPageResponseViewModel);
    RequestInfoWrapper wrapper = new RequestInfoWrapper(newRevisionUrl);
    networkRepositoryPages.onAdd(newRevisionUrl, revisionUrl, getNewPageName(), getRatioAttrName(), TAG_REQUEST, wrapper);
  }

  void onDelete(String nodeUrl) {
    Log.i(TAG,"Deleting Page");
    setProgressStatus(true);
    NetworkRepository.disableSearch(TAG_REQUEST);
    NetworkRepositoryPages networkRepositoryPages = new NetworkRepositoryPages();
    networkRepositoryPages.setC8ResponseLiveData(httpDeletePageResponseViewModel);
    networkRepositoryPages.onDelete(nodeUrl, TAG_REQUEST);
  }

  /**
   * Looks up the revision the same way onAdd does, but when none is found it only logs and
   * returns, without showing progress or an error.
   */
  void onCopy(String newRevisionUrl, String url, String newPageUrl) {
    Log.i(TAG,"Copying Canvas Page");

    List<IC8Node> listRevs = selectedNodeChartReview.findChildren("SizeChartReviewRevision");
    if (listRevs == null || listRevs.isEmpty()) {
      Log.e(TAG,"No revisions found");
      return;
    }
    String revisionUrl = listRevs.get(0).getUrl();
    setProgressStatus(true);
    NetworkRepository.disableSearch(TAG_REQUEST);
    NetworkRepositoryPages networkRepositoryPages = new NetworkRepositoryPages();
    networkRepositoryPages.setC8ResponseLiveData(httpCopyPageResponseViewModel);
    networkRepositoryPages.onCopy(revisionUrl, newRevisionUrl, url, newPageUrl, TAG_REQUEST);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Every request from this fragment is tagged with this name, and disableSearch is called for
    // it before each new request. It is set here, so the first refresh, which comes from onResume,
    // already has it.
    TAG_REQUEST = this.getClass().getName();

    View view = inflater.inflate(R.layout.style_details_reviews_pages, container, false);
    textSwitcher = (TextSwitcher) view.findViewById(R.id.switcher);
    // The factory creates the header TextViews the switcher alternates between; it must be set
    // before setText.
    textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
      @Override
      public View makeView() {
        return ActivityUtils.getTextViewHeader(getActivity());
      }
    });

    textSwitcher.setInAnimation(getContext(), android.R.anim.slide_in_left);
    textSwitcher.setOutAnimation(getContext(), android.R.anim.slide_out_right);
    String title = LocalizedData.getInstance().getEmptyModuleValuDef("Canvas", App.getApplication().getString(R.string.canvas_pages));
    textSwitcher.setText(title);
    // The review arrives through application fragment data under this key; openSvgEditor writes it
    // back under the same key.
    selectedNodeChartReview = (IC8Node) App.getApplication().getFragmentData("com.melritia.libuic8.selected.review");
    warningTextView = (TextView) view.findViewById(R.id.warning);

    // get the reference of RecyclerView
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    // staggered grid, vertical, column count taken from resources

    StaggeredGridLayoutManager staggeredGridLayoutManager =
            new StaggeredGridLayoutManager(App.getApplication().getResources().getInteger(R.integer.grid_span_pages), StaggeredGridLayoutManager.VERTICAL);

    recyclerView.setLayoutManager(staggeredGridLayoutManager);
    // init the adapter
    recycleAdapterMenuCmdImages = new RecycleAdapterMenuCmdImages(getActivityInterface());
    recycleAdapterMenuCmdImages.setType(ITEM_TYPE.SVG_SNAPSHOT_IMAGE_PAGE);
    // The adapter gets this fragment both as its parent and as its node listener.
    recycleAdapterMenuCmdImages.parent = this;
    recycleAdapterMenuCmdImages.setNodeListener(this);
    recyclerView.setAdapter(recycleAdapterMenuCmdImages);

     recyclerView.setItemAnimator(new DefaultItemAnimator());
    // The position is restored only when the fragment is recreated. A missing value becomes -1,
    // which populateListPages treats as no selection.
    if (savedInstanceState != null) {
      Integer selectedPos = (Integer)App.getApplication().getFragmentData(ARG_SELECTED_POS);
      if(selectedPos==null)
        selectedPos=-1;
      recycleAdapterMenuCmdImages.setSelectedPos(selectedPos);
    }
    // isFinished is worked out once, from the review known when the view is created.
    recycleAdapterMenuCmdImages.isFinished = isReviewFinished();

    onMyViewCreated(view, savedInstanceState);
    return view;
  }

  @Override
  void onSwipeRefreshTriggered() {
    setProgressStatus(true);
    NetworkRepository.disableSearch(TAG_REQUEST);
    Log.d(TAG,"Search for Review pages. Review URL:"+selectedNodeChartReview.getUrl()+" Review name:"+selectedNodeChartReview.getName());
    NetworkRepositoryPages networkRepositoryPages = new NetworkRepositoryPages();
    networkRepositoryPages.setC8ResponseLiveData(httpSearchPagesResponseViewModel);
    String[] nodeUrl = new String[1];
    nodeUrl[0] = selectedNodeChartReview.getUrl();
    networkRepositoryPages.searchNodeByUrl(TAG_REQUEST, nodeUrl, xml, new String[]{"Child:CurrentRevision/Child:StateChangeUser", "Child:CurrentRevision/Child:Pages"}, null);

  }

  /**
   * Builds a review, revision and page tree from the response. A failed response shows a toast,
   * logs the error and returns null. A missing NODES object or an empty ResultNode array gives an
   * empty map. A missing "Node" array throws a JSONException to the caller. Reviews are keyed by
   * URL in response order; a repeated URL replaces the value but keeps its first position.
   * Example: review R, revision V whose parent is R, and page P whose parent is V. The first pass
   * puts V under R and records V, and the second pass puts P under V, giving {R: R→V→P}.
   */
  Map<String, IC8Node> parseStyles(C8Response response) throws JSONException {
    JSONObject rootObject = response.getJsonObject();


    if (rootObject == null || !response.isSuccessed()) {
      String errorMsg = null;
      if (response.getErrorString() != null) {
        errorMsg = response.getErrorString();
      } else
        errorMsg = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
      Toast.makeText(App.getApplication(), errorMsg, Toast.LENGTH_LONG).show();
      Log.e(TAG, errorMsg);

      return null;
    }
    JSONObject nodesResult = rootObject.optJSONObject("NODES");
    if (nodesResult == null) {
      return new LinkedHashMap<>(0);
    }


    JSONArray nodesArray = nodesResult.optJSONArray("ResultNode");
    if (nodesArray == null || nodesArray.length() == 0) {
      return new LinkedHashMap<>(0);
    }
    int max = nodesArray.length();

    Map<String, IC8Node> mapReview = new LinkedHashMap<>(max);
    for (int i = 0; i < max; i++) {
      JSONObject o = nodesArray.getJSONObject(i);
      IC8Node node = NodeFactory.getInstance().generateNode(o);
      mapReview.put(node.getUrl(), node);
    }

    JSONArray arrayAll = nodesResult.getJSONArray("Node");

    int nodesNumber = arrayAll.length();
    Map<String, IC8Node> mapRevisions = new LinkedHashMap<>(nodesNumber);
    // The first pass attaches every node whose parent is a review, whatever its type, and records
    // the revisions by URL for the second pass.
    for (int i = 0; i < nodesNumber; i++) {
      JSONObject o = arrayAll.getJSONObject(i);
      IC8Node node = NodeFactory.getInstance().generateNode(o);
      String type = node.getType();
      if (type.equals("SizeChartReviewRevision")) {
        mapRevisions.put(node.getUrl(), node);
      }
      IC8Node reviewParent = mapReview.get(node.getParent());
      if (reviewParent != null)
        reviewParent.putChild(node);
    }

    // The second pass generates fresh node objects from the same JSON and attaches only
    // DataSheetPage nodes to their revision. A page whose parent is not a recorded revision is
    // dropped.
    for (int i = 0; i < nodesNumber; i++) {
      JSONObject o = arrayAll.getJSONObject(i);
      IC8Node node = NodeFactory.getInstance().generateNode(o);
      String type = node.getType();
      if (type.equals("DataSheetPage")) {
        IC8Node node2 = mapRevisions.get(node.getParent());
        if (null != node2) {
          node2.putChild(node);
        }
      }
    }
    return mapReview;

  }


  @Override
  public void onResume() {
    super.onResume();
    // Refreshes every time the fragment resumes, including the first time and after returning from
    // the SVG activity.
    onRefresh();
  }


  /**
   * Clears the adapter and refills it from getRevisionPages. A stored position past the end is
   * clamped to the last index: position 5 with 3 pages becomes 2, and with no pages it becomes -1.
   * It returns the selected page, or the first page when nothing is selected, or null when the
   * list is empty.
   */
  IC8Node populateListPages() {
    recycleAdapterMenuCmdImages.clear();
    IC8Node currentNode = null;
    List<IC8Node> l = getRevisionPages();
    if (l.size() > 0)
      currentNode = l.get(0);

    recycleAdapterMenuCmdImages.addEntries(l);

    final int[] pos = {recycleAdapterMenuCmdImages.getSelectedPos()};
    if (pos[0] >= l.size()) {
      pos[0] = l.size() - 1;
      recycleAdapterMenuCmdImages.setSelectedPos(pos[0]);
    }
    if (pos[0] >= 0) {
      currentNode = l.get(pos[0]);
      onNodeSelected(currentNode);
      recycleAdapterMenuCmdImages.notifyItemChanged(pos[0]);
    } else {
      deselect();
      // With no selection, the selection actions are hidden and every item is redrawn.
      recycleAdapterMenuCmdImages.notifyDataSetChanged();
    }
    return currentNode;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    if(recycleAdapterMenuCmdImages!=null)
      App.getApplication().addFragmentData(ARG_SELECTED_POS, recycleAdapterMenuCmdImages.getSelectedPos());
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * These menu items are shown only while a page is selected and its revision is not approved.
   */
  private static final int[] ACTIONS_REVIEW = {R.id.action_edit_pic, R.id.action_copy, R.id.action_delete};

  void deselect() {
    if (menu != null) {
      for (int id : ACTIONS_REVIEW) {
        // Ids missing from the inflated menu are skipped.
        if (menu.findItem(id) != null)
          menu.findItem(id).setVisible(false);
      }

    }
  }

  @Override
  public void onNodeSelected(IC8Node node) {
    super.onNodeSelected(node);
    List<IC8Node> listRevisions = node.findChildren("SizeChartReviewRevision");
    boolean isApproved = false;
    if (listRevisions.size() > 0) {
      IC8Node fancyUD = listRevisions.get(0);
      Map<String, C8ChangeNodeAttribute> attrMap = fancyUD.getChangeAttributes();
      C8ChangeNodeAttribute attr = attrMap.get("State");

      if (attr != null) {
        String value = attr.getValue();
        isApproved = value.toUpperCase().contains("APPROVED");
      }
    }
    if (menu != null && !isApproved) {
      for (int id : ACTIONS_REVIEW) {
        if (menu.findItem(id) != null)
          menu.findItem(id).setVisible(true);
      }
    }
  }

  /**
   * Applies the same approval check to the review's first revision, and returns false when there
   * is no revision or no State attribute.
   */
  boolean isReviewFinished() {
    List<IC8Node> listRevisions = selectedNodeChartReview.findChildren("SizeChartReviewRevision");
    boolean isApproved = false;
    if (listRevisions != null && listRevisions.size() > 0) {
      IC8Node revisionNode = listRevisions.get(0);
      Map<String, C8ChangeNodeAttribute> attrMap = revisionNode.getChangeAttributes();
      C8ChangeNodeAttribute attr = attrMap.get("State");

      if (attr != null) {
        String value = attr.getValue();
        isApproved = value.toUpperCase().contains("APPROVED");
      }
    }
    return isApproved;
  }

  @Override
  public void updateView() {
      onRefresh();
  }

  @Override
  public void openSvgEditor() {
    IC8Node node = recycleAdapterMenuCmdImages.getSelectedNode();
    C8Util.getProductRelease();
      boolean showCanvasSnapshot = ActivityUtils.isShowCanvasSnapshot(node);
    FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, TAG, selectedNodeChartReview.getUrl());

    Class clazz = SvgEditorActivity.class;

    if (showCanvasSnapshot) {
      Log.d(TAG, "Invoke SVG Pager");

      clazz = ViewSvgPagerActivity.class;
    }
    else
        Log.d(TAG,"Invoke SVG Editor");
    Intent i = new Intent(getActivity(), clazz);
    i.putExtra("com.melritia.libuic8.selected.page", recycleAdapterMenuCmdImages.getSelectedPos());
    App.getApplication().addFragmentData("com.melritia.libuic8.selected.review", selectedNodeChartReview);
    requireActivity().startActivity(i);
  }

  /**
   * Uses only the first revision and returns pages in the order of its "Pages" attribute. Pages
   * not listed there are left out, and listed URLs with no page are skipped. Returns an empty list
   * when there is no revision or the revision has no "Pages" attribute.
   */
  public List<IC8Node> getRevisionPages() {
    List<IC8Node> listPages = new ArrayList<>(0);
    IC8Node fancyUD;
    List<IC8Node> listRevisions = selectedNodeChartReview.findChildren("SizeChartReviewRevision");
    if (listRevisions != null && listRevisions.size() > 0) {
      fancyUD = listRevisions.get(0);
    } else
      return listPages;


    // As a side effect, Add is hidden when the first revision is approved. This only happens when
    // the menu is already inflated and a State attribute exists.
    Map<String, C8ChangeNodeAttribute> attrMap = fancyUD.getChangeAttributes();
    C8ChangeNodeAttribute attr = attrMap.get("State");
    if (attr != null && menu != null) {
      String value = attr.getValue();
      boolean isApproved = value.toUpperCase().contains("APPROVED");
      menu.findItem(R.id.action_add).setVisible(!isApproved);
    }
    attr = attrMap.get("Pages");
    List<IC8Node> listAllPages = fancyUD.findChildren("DataSheetPage");
    // Example: Pages lists u2 and u1 and the children are u1, u2 and u3; the result is u2 then u1.
    // A URL listed twice adds the same page twice.
    String[] arr = attr != null ? attr.getValues() : new String[0];
    listPages = new ArrayList<>(listAllPages.size());
    // keep the page order given by the revision's "Pages" attribute
    for (String url : arr) {
      for (IC8Node p : listAllPages) {
        if (p.getUrl().equals(url)) {
          // Each matched page has its earlier revision children replaced by this revision, so
          // onNodeSelected can read the approval state straight from the page.
          p.removeChildsByType("SizeChartReviewRevision");
          p.putChild(fancyUD);
          listPages.add(p);
          break;

        }

      }

    }
    return listPages;
  }

  /**
   * With 3 pages in the grid, the new page is named "4".
   */
  public String getNewPageName() {
    return "" + (recycleAdapterMenuCmdImages.getItemCount()+1);
  }

  /**
   * Chooses the ratio attribute name sent with a new page: "Scale" on release 867 or later,
   * otherwise "AspectRatio".
   */
  public String getRatioAttrName() {
   return (C8Util.c867OrLater())?"Scale":"AspectRatio";
  }
}
