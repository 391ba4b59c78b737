/*
 * Fragment that shows the pages of one review revision in a grid and lets the user add, copy,
 * delete or open a page in an editor. onCreate reads nodeImage and selectedNode from the App
 * fragment-data store and registers LiveData observers for the five request kinds; onResume then
 * starts a page search through NetworkRepositoryPages. onSearchePagesOK parses the response into
 * nodeImage, re-binds selectedNode to the fresh style with the same URL, and populateListPages
 * fills the adapter in the order given by the revision's "Pages" attribute. Add and copy need a
 * reserved URL from PersistenceManager; when none is held, a GetUrls request runs first and
 * onGetUrlsOK resumes the chosen action. Add and copy refresh on success, while delete removes the
 * adapter entry locally; menu changes are skipped while menu is still null.
 */
package com.melritia.libuic8.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the pages of a Review and allows to add / copy / delete / edit pages
 */

@SuppressWarnings("FieldCanBeLocal")
public class FragmentReviewsPages extends FragmentBase implements IStartSvgEditor {
		
	/**
	 * Log tag, also passed as the source name to every analytics call in this fragment.
	 */
	private static final String TAG = "FragmentReviewsPages";
	/**
	 * Key into the App fragment-data store, not into the Bundle; onSaveInstanceState writes the
	 * adapter position under it and onCreateView reads it back only when the fragment is being
	 * recreated.
	 */
	public static final String ARG_SELECTED_POS	= "selected_pos_FragmentReviewsPages";
	
	/**
	 * Shows progress, calls NetworkRepository.disableSearch for TAG_REQUEST, then requests the
	 * pages of nodeImage; the answer arrives through httpSearchPagesResponseViewModel, so
	 * setupRefreshPagesViewModel must have run in onCreate first.
	 */
	@Override
	void onSwipeRefreshTriggered() {
		setProgressStatus(true);
		NetworkRepository.disableSearch(TAG_REQUEST);
		Log.d(TAG, "Search for Review pages. Review URL:" + nodeImage.getUrl() + " Review name:"+nodeImage.getName());
		NetworkRepositoryPages networkPages = new NetworkRepositoryPages();
		// The LiveData is bound before the request starts, so that success or error is published
		// to the observers registered in setupRefreshPagesViewModel.
		networkPages.setC8ResponseLiveData(httpSearchPagesResponseViewModel);
		networkPages.searchPages(nodeImage, TAG_REQUEST);
	}
	 
	/**
	 * Takes no arguments; the fragment gets its data from the App fragment-data store in onCreate
	 * instead.
	 */
	public static FragmentReviewsPages newInstance() {
		return new FragmentReviewsPages();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The caller must have stored the image node under this key before the fragment is
		// created; openSvgEditor writes the same key back before starting the editor.
		nodeImage = (IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
		
		// The review whose first "ReviewStyleRevision" child supplies the pages, revision state
		// and revision URL for add and copy.
		selectedNode = (IC8Node)App.getApplication().getFragmentData("com.melritia.libuic8.selected.review");
		
		// Every view model is observed here, before onResume triggers the first refresh, so each
		// response always finds an observer.
		setupRefreshPagesViewModel();
		setupGetUrlsViewModel();
		setupAddPageViewModel();
		setupCopyPageViewModel();
		setupDeletePageViewModel();
	}
	
	void setupRefreshPagesViewModel() {
		// The fragment itself is the lifecycle owner, so these observers stay registered until the
		// fragment is destroyed rather than only while its view exists.
		httpSearchPagesResponseViewModel = new ViewModelProvider(this).get(ViewModelPagesRefresh.class);
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				onSearchePagesOK(c8ResponseData);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpSearchPagesResponseViewModel.getHttpLiveData().observe(this, httpObserver);
		
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpFailureObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				Log.e(TAG, "!!!!!!!!!Error Search Pages failed");
				// A null message lets ActivityUtils.onRequestFailure build its report from the
				// response data alone.
				ActivityUtils.onRequestFailure(FragmentReviewsPages.this, c8ResponseData, null);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpSearchPagesResponseViewModel.getHttpLiveDataError().observe(this, httpFailureObserver);
	}
	
	/**
	 * On success of the search pages request.
	 * @param c8ResponseData Original request info
	 */
	protected void onSearchePagesOK(C8ResponseData c8ResponseData) {
		// Handles the page search result: hides progress, replaces the style children of
		// nodeImage, then always rebuilds the list in the finally block, even when parsing threw.
		Log.d(TAG, "Search success");
		setProgressStatus(false);
		
		C8Response c8response = c8ResponseData.c8Response;
		try {
			// parseStyles returns null after showing a toast when the server reported failure, so
			// the existing children are kept; an empty map, which is returned when NODES is
			// absent, clears every ReviewStyle child.
			Map<String, IC8Node> mapStyles = parseStyles(c8response);
			if(mapStyles!=null) {
				// Old styles are removed before the new ones are put, so styles no longer returned
				// by the server disappear from nodeImage.
				nodeImage.removeChildsByType("ReviewStyle");
				for(String key : mapStyles.keySet()) {
					IC8Node style = mapStyles.get(key);
					nodeImage.putChild(style);
				}
			}
		} catch (Throwable e) {
			// JSON errors are only logged; the finally block still rebuilds the list from whatever
			// nodeImage holds at that point.
			Log.e(TAG, "!!!!!!!!!!!Error Failed to get pages", e);
		} finally {
			// Re-attach the selected review to the freshly loaded node
			List<IC8Node> styles = nodeImage.findChildren("ReviewStyle");
			String selectedUrl = selectedNode.getUrl();
			for(IC8Node style : styles) {
				if(style.getUrl().equals(selectedUrl)) {
					selectedNode = style;
					break;
				}
			}
			// The returned node is the selected page, the first page when nothing is selected, or
			// null; the warning is shown when ActivityUtils.isShowCanvasSnapshot is true for it.
			IC8Node selection = populateListPages();
			warningTextView.setVisibility(ActivityUtils.isShowCanvasSnapshot(selection) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called after User selected add or copy option.
	 */
	void setupGetUrlsViewModel() {
		// The GetUrls result carries the RequestInfoWrapper from addOrCopyReview, so the add or
		// copy the user chose can continue in onGetUrlsOK.
		httpGetUrlsResponseViewModel = new ViewModelProvider(this).get(ViewModelGetUrls.class);
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				onGetUrlsOK(c8ResponseData);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpGetUrlsResponseViewModel.getHttpLiveData().observe(this, httpObserver);
		
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpFailureObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				Log.e(TAG, "!!!!!!!!!Error Get URLs failed");
				ActivityUtils.onRequestFailure(FragmentReviewsPages.this, c8ResponseData, null);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpGetUrlsResponseViewModel.getHttpLiveDataError().observe(this, httpFailureObserver);
	}
	
	ViewModelHttpResponse httpGetUrlsResponseViewModel;

	/**
	 * On success of GetURLs request.
	 * @param c8ResponseData Original request info
	 */
	void onGetUrlsOK(C8ResponseData c8ResponseData) {
		// boolVal holds isAdd and stringVal holds the sourceUrl, both set in addOrCopyReview; any
		// other userData type is ignored.
		IRequestInfo userData = c8ResponseData.userData;
		if(userData instanceof RequestInfoWrapper) {
			RequestInfoWrapper request = (RequestInfoWrapper)userData;
			Boolean isAdd = request.boolVal;
			String  sourceUrl = request.stringVal;
			
			// The reserved URL is read again from PersistenceManager after GetUrls; if it is still
			// null, or the wrapper carries no boolean, the error_get_urls message is shown
			// instead.
			String nextUrl = PersistenceManager.getInstance().getNextUrl();
			if((isAdd!=null)&&(nextUrl!=null)) {
				if (isAdd) {
					onAdd(nextUrl);
				} else {
					// The page to copy is whatever the adapter has selected when the response
					// arrives, not when the request was made.
					IC8Node selected = recycleAdapterMenuCmdImages.getSelectedNode();
					onCopy(sourceUrl, selected.getUrl(), nextUrl);
				}
			} else {
				ActivityUtils.onRequestFailure(this, null, App.getApplication().getString(R.string.error_get_urls));
			}
		}
	}
	
	ViewModelHttpResponse httpAddPageResponseViewModel;
	
	void setupAddPageViewModel() {
		// Success goes to onAddOK and failure to the shared failure dialog.
		httpAddPageResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsAdd.class);
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				onAddOK(c8ResponseData);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpAddPageResponseViewModel.getHttpLiveData().observe(this, httpObserver);
		
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpFailureObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				Log.e(TAG, "!!!!!!!!!Error Add review failed");
				ActivityUtils.onRequestFailure(FragmentReviewsPages.this, c8ResponseData, null);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpAddPageResponseViewModel.getHttpLiveDataError().observe(this, httpFailureObserver);
	}
	
	/**
	 * On success of CreateCanvasPage request.
	 * @param c8ResponseData Original request info
	 */
	protected void onAddOK(C8ResponseData c8ResponseData) {
		
		// Hides progress; on servers where C8Util.c867OrLater is true it starts
		// setSVGNodeMigrationFromSVGtoJSON for the new page, then refreshes the list.
		Log.d(TAG, "New Canvas page added");
		setProgressStatus(false);
		
		if(C8Util.c867OrLater()) {
			// userData is the wrapper built in onAdd, whose stringVal is the reserved URL passed
			// as contentName.
			RequestInfoWrapper reqWrapper = (RequestInfoWrapper)c8ResponseData.userData;
			String url = reqWrapper.stringVal;
			ActivityUtils.setSVGNodeMigrationFromSVGtoJSON(url);
			Log.d(TAG, "Started command setSVGNodeMigrationFromSVGtoJSON");
		}
		
		onRefresh();
	}
	
	ViewModelHttpResponse httpCopyPageResponseViewModel;
	
	void setupCopyPageViewModel() {
		// Success goes to onCopyOK and failure to the shared failure dialog.
		httpCopyPageResponseViewModel = new ViewModelProvider(this).get(ViewModelPagesCopy.class);
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				onCopyOK(c8ResponseData);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpCopyPageResponseViewModel.getHttpLiveData().observe(this, httpObserver);
		
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpFailureObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				Log.e(TAG, "!!!!!!!!!Error Copy review failed");
				ActivityUtils.onRequestFailure(FragmentReviewsPages.this, c8ResponseData, null);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpCopyPageResponseViewModel.getHttpLiveDataError().observe(this, httpFailureObserver);
	}
	
	/**
	 * On success of the copy page request.
	 * @param c8ResponseData Original request info
	 */
	protected void onCopyOK(C8ResponseData c8ResponseData) {
		// Progress is hidden in both branches; success requires a JSON body and isSuccessed, and
		// onRefresh then shows progress again for the reload.
		setProgressStatus(false);
		
		C8Response c8response = c8ResponseData.c8Response;
		if((c8response.getJsonObject()!=null)&&(c8response.isSuccessed())) {
			Log.d(TAG, "Copy page success");
			onRefresh();
		} else {
			
			Log.d(TAG, "Copy page failed");
			ActivityUtils.onRequestFailure(this, c8ResponseData, null);
		}
	}
	
	ViewModelHttpResponse httpDeletePageResponseViewModel;
	
	void setupDeletePageViewModel() {
		// Success goes to onDeleteOK and failure to the shared failure dialog.
		httpDeletePageResponseViewModel = new ViewModelProvider(this).get(ViewModelPagesDelete.class);
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				onDeleteOK(c8ResponseData);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpDeletePageResponseViewModel.getHttpLiveData().observe(this, httpObserver);
		
		// Create the observer which updates the UI.
		final Observer<C8ResponseData> httpFailureObserver = new Observer<C8ResponseData>() {
			@Override
			public void onChanged(C8ResponseData c8ResponseData) {
				Log.e(TAG, "!!!!!!!!!Error Delete page failed");
				ActivityUtils.onRequestFailure(FragmentReviewsPages.this, c8ResponseData, null);
			}
		};
		// Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
		httpDeletePageResponseViewModel.getHttpLiveDataError().observe(this, httpFailureObserver);
	}
	
	/**
	 * On success of the delete page request.
	 * @param c8ResponseData Original request info
	 */
	protected void onDeleteOK(C8ResponseData c8ResponseData) {
		// On success, the selected entry is removed from the adapter without reloading; if that
		// removal throws, a full refresh rebuilds the list instead.
		setProgressStatus(false);
		
		C8Response c8response = c8ResponseData.c8Response;
		if((c8response.getJsonObject()!=null)&&(c8response.isSuccessed())) {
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
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		// The menu reference is kept for configAddBtn, deselect, onNodeSelected and
		// getRevisionPages, which all skip their updates while it is null.
		inflater.inflate(R.menu.menu_review_pages, menu);
		this.menu = menu;
		// Refresh and Add titles are replaced with localized strings taken from LocalizedData.
		C8Util.updateMenuTitles(menu,R.id.action_refresh, LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Refresh"));
		C8Util.updateMenuTitles(menu,R.id.action_add, LocalizedData.getInstance().getEmptyModuleValue("Add"));
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		
		int id = item.getItemId();
		
        // The resource entry name of the item id is the label logged to analytics for every menu
        // tap.
        String resName = getResources().getResourceEntryName(id);
		FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), resName);
		
		// The selection is read once here; the delete and copy branches return without action when
		// it is null.
		IC8Node selected = recycleAdapterMenuCmdImages.getSelectedNode();
		
        if (id == R.id.action_add) {
			Log.d(TAG, "Choosen add");
			addOrCopyReview(null, true);
			return true;
        } else if (id == R.id.action_refresh) {
			onRefresh();
			return true;
		} else if (id == R.id.action_delete) {
			if(selected==null) {
				Log.e(TAG, "action_delete No Node delected");
				return true;
			}
			// Shown page numbers are one-based: selected position 0 is reported as page 1 through
			// the svg_page_number string.
			String pageNumber = getString(R.string.svg_page_number, recycleAdapterMenuCmdImages.getSelectedPos()+1);
			showDeleteWarning(pageNumber, selected.getUrl());
			return true;
        } else if (id == R.id.action_copy) {
			if(selected==null) {
				Log.e(TAG, "action_copy No Node delected");
				return true;
			}
			// Copy passes a null sourceUrl, so onCopy later receives null as contentName.
			addOrCopyReview(null, false);
			return true;
		} else if (id == R.id.action_edit_pic) {
			openSvgEditor();
			return true;
		}
        
        return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Trigger process to add or copy a page
	 * @param sourceUrl URL to copy content from
	 * 
	 * @param isAdd if true then add, otherwise copy
	 */
	protected void addOrCopyReview(String sourceUrl, final boolean isAdd) {
		// When a URL is already reserved, the action runs at once. Otherwise a GetUrls request
		// starts and carries isAdd and sourceUrl in a wrapper so that onGetUrlsOK can resume the
		// action.
		String nextUrl = PersistenceManager.getInstance().getNextUrl();
		if(nextUrl==null) {
			setProgressStatus(true);
			NetworkRepository.disableSearch(TAG_REQUEST);
			NetworkRepositoryGetUrls getUrls = new NetworkRepositoryGetUrls();
			getUrls.setC8ResponseLiveData(httpGetUrlsResponseViewModel);
			RequestInfoWrapper wrapper = new RequestInfoWrapper(isAdd);
			wrapper.stringVal = sourceUrl;
			getUrls.getUrls(TAG_REQUEST, wrapper);
		} else {
			if(isAdd) {
				onAdd(nextUrl);
			} else {
				IC8Node selected = recycleAdapterMenuCmdImages.getSelectedNode();
				onCopy(sourceUrl, selected.getUrl(), nextUrl);
			}
		}
	}
	
	/**
	 * Refresh data
	 */
	void onRefresh() {
		// Each refresh path (menu, resume, updateView, and success handlers) funnels into the
		// swipe-refresh request.
		onSwipeRefreshTriggered();
	}
	
	/**
	 * Shows warning about deleting the page.
	 * @param pageName Name of the page to be deleted
	 * @param pageUrl URL to the page to be deleted
	 * 
	 */
	void showDeleteWarning(String pageName, final String pageUrl) {
		
		// The positive button logs the tap and deletes the URL that was captured when the dialog
		// was built; the negative button only shows a cancel toast and logs it.
		new AlertDialog.Builder(getActivity(), R.style.alert_custom)
		.setTitle(R.string.detail_delete)
	    .setMessage(getString(R.string.delete_warning, pageName))
	    .setPositiveButton(R.string.review_delete_button_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog", getResources().getResourceEntryName(R.string.review_delete_button_ok), getString(R.string.detail_delete));
		        
				onDelete(pageUrl);
			}
		})
	    .setNegativeButton(R.string.review_delete_button_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(App.getApplication(), R.string.msg_cancel, Toast.LENGTH_SHORT).show();
				FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.msg_cancel));
				
				FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), "Dialog", getResources().getResourceEntryName(R.string.review_delete_button_cancel), getString(R.string.detail_delete));
			}
		}).show();
	}
	
	/**
	 * Creates new page
	 * @param contentName URL to copy content and properties from
	 * 
	 */
	void onAdd(String contentName) {
		// Adding needs a revision on selectedNode and uses the first one found; when there is
		// none, an error popup is shown and nothing is sent.
		List<IC8Node> revisions = selectedNode.findChildren("ReviewStyleRevision"); 
		if( (revisions==null) || (revisions.isEmpty()) ) {
			Log.e(TAG, "No revisions found");
			App.getApplication().showPopupError(getActivity(), R.string.error_no_revision);
			return;
		}
		IC8Node revision = revisions.get(0);
		String revisionUrl = revision.getUrl();
		
		// The new page name is the current item count plus one: with 4 pages shown, the name is
		// "5".
		String pageName = getNewPageName();
		String ratioAttrName = getRatioAttrName();
		setProgressStatus(true);
		NetworkRepository.disableSearch(TAG_REQUEST);
		NetworkRepositoryPages networkReviewsPages = new NetworkRepositoryPages();
		networkReviewsPages.setC8ResponseLiveData(httpAddPageResponseViewModel);
		RequestInfoWrapper requestInfo = new RequestInfoWrapper(contentName);
		// contentName, the reserved URL, is also wrapped as request info so that onAddOK can start
		// the migration for that page.
		networkReviewsPages.onAdd(contentName, revisionUrl, pageName, ratioAttrName, TAG_REQUEST, requestInfo);
	}
	
	/**
	 * Deletes selected page
	 * @param pageUrl URL of the page to delete
	 * 
	 */
	void onDelete(String pageUrl) {
		// The result is handled by onDeleteOK through httpDeletePageResponseViewModel.
		Log.i(TAG, "Deleting Page");
		setProgressStatus(true);
		NetworkRepository.disableSearch(TAG_REQUEST);
		NetworkRepositoryPages networkPages = new NetworkRepositoryPages();
		networkPages.setC8ResponseLiveData(httpDeletePageResponseViewModel);
		networkPages.onDelete(pageUrl, TAG_REQUEST);
	}
	
	/**
	 * Copy selected page
	 * @param contentName URL to get content properties from
	 * 
	 */
	void onCopy(String contentName, String pageToCopyUrl, String newPageUrl) {
		Log.i(TAG, "Copying Canvas Page");
		// Same revision lookup as onAdd, but a missing revision only logs and returns, with no
		// popup and no progress shown.
		List<IC8Node> revisions = selectedNode.findChildren("ReviewStyleRevision"); 
		if( (revisions==null) || (revisions.isEmpty()) ) {
			Log.e(TAG, "No revisions found");
			return;
		}
		IC8Node revision = revisions.get(0);
		String revisionUrl = revision.getUrl();
		
		setProgressStatus(true);
		NetworkRepository.disableSearch(TAG_REQUEST);
		NetworkRepositoryPages networkReviewsPages = new NetworkRepositoryPages();
		networkReviewsPages.setC8ResponseLiveData(httpCopyPageResponseViewModel);
		networkReviewsPages.onCopy(revisionUrl, contentName, pageToCopyUrl, newPageUrl, TAG_REQUEST);
	}
	
	/**
	 * Holds the styles parsed from each search; onSearchePagesOK replaces its ReviewStyle
	 * children.
	 */
	IC8NodeImage nodeImage;
	/**
	 * Re-bound after each search to the matching fresh style; all revision lookups read from it.
	 */
	IC8Node selectedNode;
	
	String lastReviewName;
	
	/**
	 * Delivers page search results to onSearchePagesOK.
	 */
	ViewModelHttpResponse httpSearchPagesResponseViewModel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// Every request and disableSearch call in this fragment uses this class-name tag, set here
		// before onResume starts the first refresh.
		TAG_REQUEST = getClass().getName();
		
		View view = inflater.inflate(R.layout.style_details_reviews_pages, container, false);
			
		textSwitcher = view.findViewById(R.id.switcher);
		// The factory builds the header TextViews that the switcher alternates between when its
		// text changes.
		textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return ActivityUtils.getTextViewHeader(getActivity());
			}
		});
		// set the animation type of textSwitcher
		textSwitcher.setInAnimation(getContext(), android.R.anim.slide_in_left);
		textSwitcher.setOutAnimation(getContext(), android.R.anim.slide_out_right);
		
		String title = App.getApplication().getString(R.string.canvas_pages);

		textSwitcher.setText(title);

		
		warningTextView = view.findViewById(R.id.warning);
		
		recyclerView = view.findViewById(R.id.recycler_view);
		// The column count comes from an integer resource, so it can differ per device
		// configuration.
		StaggeredGridLayoutManager gridlayout = new StaggeredGridLayoutManager(App.getApplication().getResources().getInteger(R.integer.grid_span_pages),
                StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(gridlayout);
		
		// The adapter reports selections back to this fragment through the node listener, which
		// reaches onNodeSelected.
		recycleAdapterMenuCmdImages = new RecycleAdapterMenuCmdImages(getActivityInterface());
		recycleAdapterMenuCmdImages.setType(ITEM_TYPE.SVG_SNAPSHOT_IMAGE_PAGE);
		recycleAdapterMenuCmdImages.parent = this;
		recycleAdapterMenuCmdImages.setNodeListener(this);
		recyclerView.setAdapter(recycleAdapterMenuCmdImages);
		
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		
		// The position is restored only on recreation; -1 means no selection, and
		// populateListPages later clamps a position that is too large.
		if(savedInstanceState!=null) {
			Integer selectionPos = (Integer)App.getApplication().getFragmentData(ARG_SELECTED_POS); 
			if(selectionPos==null) {
				selectionPos = -1;
			}
			recycleAdapterMenuCmdImages.setSelectedPos(selectionPos);
		}
		
		// Computed once from selectedNode's first revision; it is not recomputed on later
		// refreshes.
		recycleAdapterMenuCmdImages.isFinished = isReviewFinished();
		onMyViewCreated(view, savedInstanceState);
		
		return view;
	}

	Menu menu;
	
	TextSwitcher textSwitcher;
	
	TextView warningTextView;
	
	RecyclerView recyclerView;
	
	RecycleAdapterMenuCmdImages recycleAdapterMenuCmdImages;
	
	/**
	 * Will start refresh
	 */
	@Override		
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the editor, so page changes made there
		// are reloaded.
		onRefresh();
	}
	
	/**
	 * Builds a style-URL to style-node map. NODES.ResultNode holds the styles and NODES.Node holds
	 * their descendants. A failed response shows a toast and returns null, a missing NODES returns
	 * an empty map, and a LinkedHashMap keeps the server order.
	 */
	Map<String, IC8Node> parseStyles(C8Response c8response) throws JSONException {
		
		JSONObject json = c8response.getJsonObject();
		if((json==null)||(!c8response.isSuccessed())) {
			String error = null;
			if(c8response.getErrorString()!=null) {
				error = c8response.getErrorString();
			} else {
				error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
			}
			Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
			Log.e(TAG, error);
			return null;
		}
		
		JSONObject outerNODES = json.optJSONObject("NODES");
		if(outerNODES==null) {
			return new LinkedHashMap<String, IC8Node>(0);
		}

		// getJSONArray throws JSONException when the key is missing; the exception reaches the
		// catch in onSearchePagesOK.
		JSONArray arrayResultNode = outerNODES.getJSONArray("ResultNode");
		int size = arrayResultNode.length();
		Map<String, IC8Node> mapStyles = new LinkedHashMap<String, IC8Node>(size);
		for(int i=0;i<size;i++) {
			JSONObject oStyle = arrayResultNode.getJSONObject(i);
			IC8Node style = NodeFactory.getInstance().generateNode(oStyle);
			// Styles sharing a URL collapse to the last one in the array.
			mapStyles.put(style.getUrl(), style);
		}
		
		arrayResultNode = outerNODES.getJSONArray("Node");
		size = arrayResultNode.length();
		
		Map<String, IC8Node> mapRevisions = new LinkedHashMap<String, IC8Node>(size);
		
		for(int i=0;i<size;i++) {
			JSONObject oStyle = arrayResultNode.getJSONObject(i);
			IC8Node attr = NodeFactory.getInstance().generateNode(oStyle);
			// First pass: every "ReviewStyleRevision" node is indexed by URL, and any node whose
			// parent is a style becomes that style's child.
			if(attr.getType().equals("ReviewStyleRevision")) {
				mapRevisions.put(attr.getUrl(), attr);
			}
			IC8Node style = mapStyles.get(attr.getParent());
			if(style!=null) {
				style.putChild(attr);
			}
		}
		
		// Second pass over the same array: fresh nodes of type "DataSheetPage" are attached to
		// their revision, so a page still finds its revision even when it appears before the
		// revision in the array.
		for(int i=0;i<size;i++) {
			JSONObject oStyle = arrayResultNode.getJSONObject(i);
			IC8Node attr = NodeFactory.getInstance().generateNode(oStyle);
			if(attr.getType().equals("DataSheetPage")) {
				IC8Node revision = mapRevisions.get(attr.getParent());
				if(revision!=null) {
					revision.putChild(attr);
				}
			}
		}
		
		return mapStyles;
	}
	
	IC8Node populateListPages() {
		
		// The adapter's selected position survives clear and addEntries and is clamped to the last
		// index. For example, position 5 with 3 pages becomes 2, and with no pages it becomes -1,
		// which leads to deselect.
		recycleAdapterMenuCmdImages.clear();
		
		List<IC8Node> pages = getRevisionPages();
		
		IC8Node selection = null;
		
		// When no page is selected, the returned node falls back to the first page.
		if(pages.size()>0) {
			selection = pages.get(0);
		}
		
		
		recycleAdapterMenuCmdImages.addEntries(pages);
		int selPos = recycleAdapterMenuCmdImages.getSelectedPos();
		if(selPos>=pages.size()) {
			selPos = pages.size() - 1;
			recycleAdapterMenuCmdImages.setSelectedPos(selPos);
		}
		
		if(selPos>=0) {
			selection = pages.get(selPos);
			onNodeSelected(selection);
			recycleAdapterMenuCmdImages.notifyItemChanged(selPos);
		} else {
			deselect();
			recycleAdapterMenuCmdImages.notifyDataSetChanged();
		}

		// Add is enabled or disabled again after each rebuild, because the item count may have
		// crossed the limit.
		configAddBtn();

		return selection;
	}
	
	protected void configAddBtn() {
		// Add is enabled unless the adapter holds 30 or more items; with no adapter it stays
		// enabled.
		boolean enba = true;
		if( (recycleAdapterMenuCmdImages != null) &&
			(recycleAdapterMenuCmdImages.getItemCount() >= 30)
		) {
			enba = false;
		}
		
		if(menu != null) {
			MenuItem menuItem = menu.findItem(R.id.action_add);
			menuItem.setEnabled(enba);
			// The title is re-wrapped in a colored span, primary text color when enabled and light
			// grey when disabled, so the disabled state is visible.
			SpannableString s = new SpannableString(menuItem.getTitle());
			int color = enba ? App.getApplication().getColor(R.color.textColorPrimary) : App.getApplication().getColor(R.color.md_grey_300);
			s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
			menuItem.setTitle(s);
		} 
		
	}

	/**
	 * Returns list of Review Pages to show on the screen, add information about which review it belongs to.
	 * 
	 * @return list of review pages 
	 */
	protected List<IC8Node> getRevisionPages() {
		
		// Uses only the first revision. A State containing "APPROVED", in any case, hides Add.
		// Pages follow the order of the "Pages" attribute values: for values B, A and children A,
		// B, C the result is B, A. Unlisted pages are dropped, and without that attribute the list
		// is empty.
		List<IC8Node> revisions = selectedNode.findChildren("ReviewStyleRevision"); 
		
		if( (revisions!=null) && (revisions.size()>0) ) {
		
			IC8Node revision = revisions.get(0);
			
			C8ChangeNodeAttribute attrState = revision.getChangeAttributes().get("State");
			if((attrState != null) && (menu != null)) {
				boolean isFinished = attrState.getValue().toUpperCase().contains("APPROVED");
				menu.findItem(R.id.action_add).setVisible(!isFinished);
			}
			
			C8ChangeNodeAttribute attrPages = revision.getChangeAttributes().get("Pages");
			
			List<IC8Node> pages = revision.findChildren("DataSheetPage");
			
			List<IC8Node> orderedPages = new ArrayList<IC8Node>(pages.size());
			
			if(attrPages!=null) {
				String[] ordered = attrPages.getValues();
				
				for(String url : ordered) {
					for(IC8Node page : pages) {
						if(page.getUrl().equals(url)) {
							// The revision becomes the page's only revision child, so
							// onNodeSelected can read the state from the page, and repeated
							// refreshes do not stack copies.
							page.removeChildsByType("ReviewStyleRevision");
							page.putChild(revision);
							orderedPages.add(page);
							break;
						}
					}
				}
			}

			return orderedPages;
		}

		return new ArrayList<IC8Node>(0);
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		if(recycleAdapterMenuCmdImages!=null) {
			// The position goes to the App store rather than outState; onCreateView reads it from
			// there.
			App.getApplication().addFragmentData(ARG_SELECTED_POS, recycleAdapterMenuCmdImages.getSelectedPos());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Menu items hidden by deselect and shown by onNodeSelected.
	 */
	private static final int[] ACTIONS_REVIEW = {R.id.action_edit_pic,
										 R.id.action_copy,
										 R.id.action_delete
										 };
	
	void deselect() {
		if(menu==null) {
			return;
		}
		
		for(int id : ACTIONS_REVIEW) {
			MenuItem item = menu.findItem(id);
			if(item!=null) {
				item.setVisible(false);
			}
		}
	}

	@Override
	public void onNodeSelected(IC8Node changeAttr) {
		super.onNodeSelected(changeAttr);
		List<IC8Node> revisions = changeAttr.findChildren("ReviewStyleRevision");
		boolean isFinished = false;
		if(revisions.size()>0) {
			IC8Node revision = revisions.get(0);
			C8ChangeNodeAttribute attrState = revision.getChangeAttributes().get("State");
			if(attrState!=null) {
				isFinished = attrState.getValue().toUpperCase().contains("APPROVED");
			}
		}
		if(menu==null || isFinished) {
			return;
		}
		for(int id : ACTIONS_REVIEW) {
			MenuItem item = menu.findItem(id);
			if(item!=null) {
				item.setVisible(true);
			}
		}
	}

	boolean isReviewFinished() {
		// True only when the first revision has a State containing "APPROVED", in any case.
		List<IC8Node> revisions = selectedNode.findChildren("ReviewStyleRevision"); 
		if( (revisions!=null) && (revisions.size()>0) ) {
			IC8Node revision = revisions.get(0);
			C8ChangeNodeAttribute attrState = revision.getChangeAttributes().get("State");
			if(attrState!=null) {
				return attrState.getValue().toUpperCase().contains("APPROVED");
			}
		}
		return false;
	}


	@Override
	public void openSvgEditor() {

		// Opens ViewSvgPagerActivity when ActivityUtils.isShowCanvasSnapshot is true for the
		// selected page, and SvgEditorActivity otherwise.
		IC8Node selection = recycleAdapterMenuCmdImages.getSelectedNode();
		C8Util.getProductRelease();

		boolean useSnapshot = ActivityUtils.isShowCanvasSnapshot(selection);

		FirebaseAnalyticsUtils.logClick(
				TAG,
				App.getApplication().getC8user(),
				null,
				TAG,
				"Node Selected");

		Class c;

		if(!useSnapshot) {
			Log.d(TAG, "Invoke SVG Editor");
			c = SvgEditorActivity.class;
		} else {
			Log.d(TAG, "Invoke SVG Pager");
			c = ViewSvgPagerActivity.class;
		}

		Intent svgeditor = new Intent(getActivity(), c);
		// The image, a false flag under the svg.empty key and the review are passed through the
		// App store; only the page position travels as an intent extra.
		App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
		App.getApplication().addFragmentData("com.melritia.libuic8.intent.svg.empty", false);
		svgeditor.putExtra("com.melritia.libuic8.selected.page", recycleAdapterMenuCmdImages.getSelectedPos());
		App.getApplication().addFragmentData("com.melritia.libuic8.selected.review", selectedNode);
		requireActivity().startActivity(svgeditor);
	}

	@Override
	public void updateView() {
		// A refresh requested from outside the fragment reloads the whole list.
		onRefresh();
	}
	
	//////////////// Data for Pages
	
	public String getNewPageName() {
		// The name is one more than the adapter's current item count, before the new page exists.
		int count = recycleAdapterMenuCmdImages.getItemCount();
		
		return ""+(count+1);
	}
	
	public String getRatioAttrName() {
		// "Scale" is used when C8Util.c867OrLater is true, and "AspectRatio" otherwise.
		return C8Util.c867OrLater() ? "Scale" : "AspectRatio";
	}

	
}
