/*
 * Lists the review styles of an image node and lets the user refresh, add, copy, rename and delete
 * them, or open one review's pages. Every server call goes through a NetworkRepository object that
 * posts into one of six ViewModelHttpResponse instances; onCreate observes their success and error
 * LiveData. The add, copy, delete and rename success handlers each end in onRefresh. A refresh
 * clears the node's ReviewStyle children, searches again, parses the result into nodes under
 * nodeImage and redraws the list through populateList. Add and copy need a new node URL from
 * PersistenceManager; when none is available, a get-URLs request first carries the name and the
 * add-or-copy choice, and onGetUrlsOK resumes the operation. The selected row and the image node
 * are passed through the application's fragment-data store, not through arguments or the saved
 * Bundle.
 */
package com.melritia.libuic8.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.R;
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
import com.melritia.libuic8.activity.RecycleAdapterMenuCmd;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryGetUrls;
import com.melritia.libuic8.register.NetworkRepositoryReviews;
import com.melritia.libuic8.register.RequestInfoWrapper;
import com.melritia.libuic8.register.ViewModelGetUrls;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelReviewsAdd;
import com.melritia.libuic8.register.ViewModelReviewsCopy;
import com.melritia.libuic8.register.ViewModelReviewsDelete;
import com.melritia.libuic8.register.ViewModelReviewsRefresh;
import com.melritia.libuic8.register.ViewModelReviewsRename;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ITEM_TYPE;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentReviews extends FragmentBase  {
    /**
     * Log tag only; request tagging uses TAG_REQUEST instead.
     */
    private static final String TAG = FragmentReviews.class.getSimpleName();

    RecyclerView recyclerView;
    RecycleAdapterMenuCmd recycleAdapterMenuCmd;
    TextSwitcher textSwitcher;
    /**
     * Backing list rebuilt from nodeImage's ReviewStyle children on every populateList, so adapter
     * positions index into it.
     */
    ArrayList<IC8Node> listReview;
    /**
     * Key in the application fragment-data store, for example "selected_pos_FragmentReviews".
     * onMainAction and onSaveInstanceState write it, and onCreateView reads and removes it.
     */
    public static final String ARG_SELECTED_POS = "selected_pos_" + FragmentReviews.class.getSimpleName();

    /**
     * Parent of the listed reviews and the node every add, copy, delete and search request is made
     * against. It is re-read from the application store in onCreate, onCreateView and onResume, so
     * it always follows what the caller last stored.
     */
    IC8NodeImage nodeImage;

    /**
     * One view model per request kind; each is bound in onCreate to its own success and error
     * handlers so responses never cross.
     */
    ViewModelHttpResponse httpSearchReviewsResponseViewModel;
    ViewModelHttpResponse httpAddReviewResponseViewModel;
    ViewModelHttpResponse httpCopyReviewResponseViewModel;
    ViewModelHttpResponse httpRenameReviewResponseViewModel;
    ViewModelHttpResponse httpDeleteReviewResponseViewModel;
    ViewModelHttpResponse httpGetUrlsResponseViewModel;
    /**
     * Last non-blank name accepted in the add dialog, used to prefill the next add dialog; it is
     * held only in memory.
     */
    String lastReviewName;
    /**
     * Copy source URL captured by addOrCopyReview when a copy has to wait for a get-URLs response;
     * read by onGetUrlsOK.
     */
    String pendingCopySrcUrl;

    Menu menu;

    /**
     * Takes no arguments because all inputs come from the application fragment-data store.
     */
    public static FragmentReviews newInstance() {
        return new FragmentReviews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The capacity of 10 is only an initial size; populateList grows the list as needed.
        listReview = new ArrayList<>(10);
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        // The view models are created and observed before any request is issued, since each
        // repository posts its result into one of them. Observing with this ties delivery to the
        // fragment's lifecycle.
        setupReviewsViewModel();
        setupGetUrlsViewModel();
        setupAddReviewViewModel();
        setupCopyReviewViewModel();
        setupDeleteReviewViewModel();
        setupRenameReviewViewModel();

        // Without this the options menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    void setupReviewsViewModel() {
        // ViewModelProvider scoped to this fragment returns one instance per class, so the six
        // view models stay distinct even though they share a type, and each survives configuration
        // changes.
        httpSearchReviewsResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsRefresh.class);
        httpSearchReviewsResponseViewModel.getHttpLiveData().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseData) {
                        onSearcheStyleOK(c8ResponseData);
                    }
                });
        httpSearchReviewsResponseViewModel.getHttpLiveDataError().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseError) {
                        Log.e(TAG, "!!!!!!!!!Error Search Styles reviews failed");
                        onSearchStyleFail(c8ResponseError);
                    }
                });
    }
    /**
     * Handles a search result. The progress indicator stops first. A null map from parseStyles
     * means the server reported a failure (already shown as a toast), and nodeImage keeps its
     * children. A JSONException shows the unknown-error message. In every case the finally block
     * redraws the list from nodeImage.
     */
    protected void onSearcheStyleOK(C8ResponseData c8ResponseData){
        Log.d(TAG, "Search success");
        setProgressStatus(false);
        try {
            Map<String, IC8Node> nodes = parseStyles(c8ResponseData.c8Response);
            if (nodes != null) {
                // Old ReviewStyle children are removed before the new ones are attached, so a
                // style no longer returned by the server disappears.
                nodeImage.removeChildsByType("ReviewStyle");
                // LinkedHashMap iteration keeps the server's order, which becomes the order of
                // children and therefore of rows.
                for (String key : nodes.keySet()) {
                    IC8Node node = nodes.get(key);
                    nodeImage.putChild(node);
                }
            }
        }catch (JSONException jsonex){
            jsonex.printStackTrace();
            App.getApplication().showError(App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN));
        }
        finally {
            populateList();
        }

    }

    /**
     * The server's error text is preferred when present; otherwise the localized unknown-error
     * string is shown. Unlike the other operations, this failure is reported here, not through
     * ActivityUtils. The list is not redrawn, so it stays as onSwipeRefreshTriggered left it.
     */
    protected void onSearchStyleFail(C8ResponseData c8ResponseError){
        setProgressStatus(false);

        final String error;
        C8Response c8Response = c8ResponseError.c8Response;
        if( c8Response != null && c8Response.getErrorString() != null ){
            error = c8Response.getErrorString();
        }else {
            error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
        }
        App.getApplication().showError(error);
    }

    void setupGetUrlsViewModel() {
        httpGetUrlsResponseViewModel = new ViewModelProvider(this).get(ViewModelGetUrls.class);
        httpGetUrlsResponseViewModel.getHttpLiveData().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseData) {
                        onGetUrlsOK(c8ResponseData);
                    }
                });
        httpGetUrlsResponseViewModel.getHttpLiveDataError().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseError) {
                        Log.e(TAG, "!!!!!!!!!Error Get URLs failed");
                        // A null message lets ActivityUtils build the text from the error response
                        // itself.
                        ActivityUtils.onRequestFailure(FragmentReviews.this, c8ResponseError, null);
                    }
                });
    }

    /**
     * Resumes an add or copy once the get-URLs request succeeds. In the RequestInfoWrapper,
     * boolVal true means add and false means copy, and stringVal holds the review name. The new
     * node's URL is read from PersistenceManager, not from the response. userData of any other
     * type makes this handler do nothing.
     */
    void onGetUrlsOK(C8ResponseData c8ResponseData) {
        IRequestInfo userData = c8ResponseData.userData;
        if( userData instanceof RequestInfoWrapper) {
            RequestInfoWrapper requestInfoWrapper = (RequestInfoWrapper) userData;
            Boolean boolVal = requestInfoWrapper.boolVal;
            String stringVal = requestInfoWrapper.stringVal;

            String url = PersistenceManager.getInstance().getNextUrl();
            // Any missing piece aborts with error_get_urls. For example, boolVal false with
            // pendingCopySrcUrl null fails, because a copy needs a source.
            if ( boolVal == null || stringVal == null  || url == null || (!boolVal && pendingCopySrcUrl == null) ) {
                ActivityUtils.onRequestFailure(FragmentReviews.this, null,
                        App.getApplication().getString(R.string.error_get_urls) );
                return;
            }
            if (boolVal) {
                onAdd(stringVal, url);
            } else {
                // The copy source is the node that was selected when the copy was requested.
                onCopy(stringVal, pendingCopySrcUrl, url);
            }
        }
    }
    void setupAddReviewViewModel() {
        httpAddReviewResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsAdd.class);
        httpAddReviewResponseViewModel.getHttpLiveData().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseData) {
                        onAddOK(c8ResponseData);
                    }
                });
        httpAddReviewResponseViewModel.getHttpLiveDataError().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseError) {
                        Log.e(TAG, "!!!!!!!!!Error Add review failed");
                        ActivityUtils.onRequestFailure(FragmentReviews.this, c8ResponseError, null);
                    }
                });
    }

    /**
     * Success needs both a JSON body and isSuccessed(). On failure, a non-empty server error
     * string is shown as a long toast, else the unknown-error text; TextUtils.isEmpty treats "" as
     * missing. Success triggers a full refresh instead of inserting the node locally. c8Response
     * is dereferenced directly, so the success LiveData is expected to always carry one.
     */
    protected void onAddOK(C8ResponseData c8ResponseData){
        setProgressStatus(false);
        C8Response c8Response = c8ResponseData.c8Response;
        if (c8Response.getJsonObject() == null || !c8Response.isSuccessed()) {
            String error = null;
            if( !TextUtils.isEmpty(c8Response.getErrorString())){
                error = c8Response.getErrorString();
            }else{
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Log.d(TAG, "Add review failed");
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return;
        }
        Log.d(TAG, "Add review success");
        onRefresh();
    }
    void setupCopyReviewViewModel() {
        httpCopyReviewResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsCopy.class);
        httpCopyReviewResponseViewModel.getHttpLiveData().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseData) {
                        onCopyOK(c8ResponseData);
                    }
                });
        httpCopyReviewResponseViewModel.getHttpLiveDataError().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseError) {
                        Log.e(TAG, "!!!!!!!!!Error Copy review failed");
                        ActivityUtils.onRequestFailure(FragmentReviews.this, c8ResponseError, null );
                    }
                });
    }

    /**
     * Same success test and toast fallback as onAddOK; a successful copy is shown by refreshing
     * the whole list.
     */
    protected void onCopyOK(C8ResponseData c8ResponseData){
        setProgressStatus(false);
        C8Response c8Response = c8ResponseData.c8Response;
        if (c8Response.getJsonObject() == null || !c8Response.isSuccessed()) {
            String error = null;
            if( !TextUtils.isEmpty(c8Response.getErrorString())){
                error = c8Response.getErrorString();
            }else{
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Log.d(TAG, "Copy review failed");
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return;
        }
        Log.d(TAG, "Add review success");
        onRefresh();
    }

    void setupDeleteReviewViewModel() {
        httpDeleteReviewResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsDelete.class);
        httpDeleteReviewResponseViewModel.getHttpLiveData().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseData) {
                        onDeleteOK(c8ResponseData);
                    }
                });
        httpDeleteReviewResponseViewModel.getHttpLiveDataError().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseError) {
                        Log.e(TAG, "!!!!!!!!!Error Delete review failed");
                        ActivityUtils.onRequestFailure(FragmentReviews.this, c8ResponseError, null );
                    }
                });
    }

    /**
     * Same checks as onAddOK; after a successful delete the refresh rebuilds the list, and
     * populateList clamps the stored selection if the list got shorter.
     */
    protected void onDeleteOK(C8ResponseData c8ResponseData){
        setProgressStatus(false);
        C8Response c8Response = c8ResponseData.c8Response;
        if (c8Response.getJsonObject() == null || !c8Response.isSuccessed()) {
            String error = null;
            if( !TextUtils.isEmpty(c8Response.getErrorString())){
                error = c8Response.getErrorString();
            }else{
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Log.d(TAG, "Delete review failed");
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return;
        }
        Log.d(TAG, "Delete review success");
        onRefresh();
    }

    void setupRenameReviewViewModel() {
        httpRenameReviewResponseViewModel = new ViewModelProvider(this).get(ViewModelReviewsRename.class);
        httpRenameReviewResponseViewModel.getHttpLiveData().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseData) {
                        onRenameOK(c8ResponseData);
                    }
                });
        httpRenameReviewResponseViewModel.getHttpLiveDataError().observe(this,
                new Observer<C8ResponseData>() {
                    @Override
                    public void onChanged(C8ResponseData c8ResponseError) {
                        Log.e(TAG, "!!!!!!!!!Error Rename review failed");
                        ActivityUtils.onRequestFailure(FragmentReviews.this, c8ResponseError, null );
                    }
                });
    }

    /**
     * Same success test as the other handlers, but a failure is shown as a popup attached to the
     * hosting activity instead of a toast.
     */
    protected void onRenameOK(C8ResponseData c8ResponseData){
        setProgressStatus(false);
        C8Response c8Response = c8ResponseData.c8Response;
        if (c8Response.getJsonObject() == null || !c8Response.isSuccessed()) {
            String error = null;
            if( !TextUtils.isEmpty(c8Response.getErrorString())){
                error = c8Response.getErrorString();
            }else{
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Log.d(TAG, "Rename review failed");
            App.getApplication().showPopupError( getActivity(), error );
            Log.e(TAG, error);
            return;
        }
        Log.d(TAG, "Rename review success");
        onRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_review, menu);
        // Kept so the menu can be reached after creation.
        this.menu = menu;

        // Update Menu titles
        C8Util.updateMenuTitles( menu, R.id.action_refresh, LocalizedData.getInstance().getEmptyModuleValue( "BUTTON_Refresh" ));
        // Only the refresh and add titles are replaced with LocalizedData values for the keys
        // "BUTTON_Refresh" and "Add"; the other items keep their resource titles.
        C8Util.updateMenuTitles( menu, R.id.action_add, LocalizedData.getInstance().getEmptyModuleValue( "Add" ));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Item ids come from the inflated menu resource, so they have entry names for the
        // analytics log; an id without one would make getResourceEntryName throw
        // Resources.NotFoundException.
        String itemName = getResources().getResourceEntryName( id );
        FirebaseAnalyticsUtils.logButton( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(), itemName );

        // Rename, delete and copy need a selected row and show msg_revision_not_selected when
        // there is none. Add, refresh and edit-pic do not check. Unknown ids go to the superclass.
        if (id == R.id.action_add) {
            Log.d(TAG, "Choosen add");
            showAddInput();
            return true;
        } else if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        } else if (id == R.id.action_change_name) {
            IC8Node selectedNode = recycleAdapterMenuCmd.getSelectedNode();
            if (selectedNode == null) {
                Toast.makeText(getActivity(), R.string.msg_revision_not_selected, Toast.LENGTH_LONG).show();
            } else {
                showRenameInput(selectedNode.getName(), selectedNode.getUrl());
            }
            return true;
        } else if (id == R.id.action_delete) {
            IC8Node selectedNode = recycleAdapterMenuCmd.getSelectedNode();
            if (selectedNode == null) {
                Toast.makeText(getActivity(), R.string.msg_revision_not_selected, Toast.LENGTH_LONG).show();
            } else {
                showDeleteWarning(selectedNode.getName(), selectedNode.getUrl());
            }
            return true;
        } else if (id == R.id.action_copy) {
            IC8Node s =  recycleAdapterMenuCmd.getSelectedNode();
            if ( s == null ) {
                Toast.makeText(getActivity(), R.string.msg_revision_not_selected, Toast.LENGTH_LONG).show();
            } else {
                // showCopyInput reads the selected node again by itself, so this check is what
                // guarantees it finds one.
                showCopyInput();
            }
            return true;
        }else if (id == R.id.action_edit_pic) {
            openReviewPages();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Menu refresh, onResume and every successful operation use the same clear-and-search path as
     * a swipe.
     */
    void onRefresh() {
        onSwipeRefreshTriggered();
    }

    /**
     * The field is prefilled with lastReviewName, or the default name the first time. A blank or
     * whitespace-only entry shows msg_empty_name and sends nothing. Otherwise the text is sent
     * untrimmed, so "  Draft " goes out as typed. The OK click is logged in both cases.
     */
    void showAddInput() {
        final EditText txtUrl = new EditText(getActivity());
        // This single-argument setTextAppearance exists from API level 23; showCopyInput uses the
        // older two-argument form.
        txtUrl.setTextAppearance(R.style.c8_text_popup_appearance);
        txtUrl.setHint(R.string.review_add_hint);
        if(lastReviewName == null) {
            txtUrl.append(App.getApplication().getString(R.string.review_name_default));
        }else{
            txtUrl.append(lastReviewName);
        }

        new AlertDialog.Builder(getActivity(), R.style.alert_custom)
                .setTitle(R.string.review_add_title)
                .setMessage(R.string.review_add_message)
                .setView(txtUrl)
                .setPositiveButton(R.string.review_add_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String reviewName = txtUrl.getText().toString();
                        if( reviewName != null && !reviewName.trim().isEmpty() ) {
                            // Stored only when the name is accepted, so a rejected blank entry
                            // never replaces the prefill.
                            lastReviewName = reviewName;
                            addOrCopyReview(reviewName, true);
                        }else{
                            Toast.makeText( App.getApplication(), R.string.msg_empty_name, Toast.LENGTH_LONG ).show();
                            FirebaseAnalyticsUtils.logPopup( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                    "Toast", null, App.getApplication().getResources().getResourceEntryName(R.string.msg_empty_name) );
                        }
                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_add_button_ok), getString(R.string.review_add_title) );
                    }
                })
                .setNegativeButton(R.string.review_add_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText( App.getApplication(), R.string.msg_cancel, Toast.LENGTH_SHORT ).show();
                        FirebaseAnalyticsUtils.logPopup( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Toast", null, App.getApplication().getResources().getString(R.string.msg_cancel) );

                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_add_button_cancel), getString(R.string.review_add_title) );
                    }
                }).show();
    }

    /**
     * Prefills the selected review's name. A selection must exist, as the copy menu branch
     * ensures. Blank names are rejected as in showAddInput, and the OK click is logged after
     * either branch.
     */
    void showCopyInput() {
        final EditText txtUrl = new EditText(getActivity());
        txtUrl.setTextAppearance(getActivity(), R.style.c8_text_popup_appearance);
        txtUrl.setHint(R.string.review_copy_hint);
        txtUrl.append(recycleAdapterMenuCmd.getSelectedNode().getName());

        new AlertDialog.Builder(getActivity(), R.style.alert_custom)
                .setTitle(R.string.review_copy_title)
                .setMessage(R.string.review_copy_message)
                .setView(txtUrl)
                .setPositiveButton(R.string.review_copy_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String reviewName = txtUrl.getText().toString();

                        // Whitespace-only names such as "   " count as empty and do not start a
                        // copy.
                        if( reviewName != null && !reviewName.trim().isEmpty() ) {
                            addOrCopyReview(reviewName, false);
                        }else{
                            Toast.makeText( App.getApplication(), R.string.msg_empty_name, Toast.LENGTH_LONG ).show();
                            FirebaseAnalyticsUtils.logPopup( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                    "Toast", null, App.getApplication().getResources().getString(R.string.msg_empty_name) );
                        } FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_copy_button_ok), getString(R.string.review_copy_title) );
                    }
                })
                .setNegativeButton(R.string.review_copy_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText( App.getApplication(), R.string.msg_cancel, Toast.LENGTH_SHORT ).show();
                        FirebaseAnalyticsUtils.logPopup( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Toast", null, App.getApplication().getResources().getString(R.string.msg_cancel) );

                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_copy_button_cancel), getString(R.string.review_copy_title) );
                    }
                }).show();
    }


    /**
     * The field starts with the current name. Whatever text is in it when OK is pressed, even an
     * empty one, goes straight to onRename with the node's URL.
     */
    void showRenameInput(final String name, final String reviewUrl) {
        final EditText txtUrl = new EditText(getActivity());
        txtUrl.setTextAppearance(R.style.c8_text_popup_appearance);
        txtUrl.setHint(R.string.review_add_hint);
        txtUrl.append(name);

        new AlertDialog.Builder(getActivity(), R.style.alert_custom)
                .setTitle(R.string.review_rename_title)
                .setMessage(R.string.review_rename_message)
                .setView(txtUrl)
                .setPositiveButton(R.string.review_rename_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String reviewName = txtUrl.getText().toString();
                        onRename(reviewName, reviewUrl);
                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_rename_button_ok), getString(R.string.review_rename_title) );
                    }
                })
                .setNegativeButton(R.string.review_rename_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText( App.getApplication(), R.string.msg_cancel, Toast.LENGTH_SHORT ).show();
                        FirebaseAnalyticsUtils.logPopup( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Toast", null, App.getApplication().getResources().getString(R.string.msg_cancel) );

                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_rename_button_cancel), getString(R.string.review_rename_title) );
                    }
                }).show();
    }

    /**
     * Deletion is sent only from the positive button, and the click is logged before the request
     * starts. Cancelling shows msg_cancel and changes nothing.
     */
    void showDeleteWarning(String name, final String reviewUrl) {
        new AlertDialog.Builder(getActivity(), R.style.alert_custom)
                .setTitle(R.string.review_delete_title)
                .setMessage(R.string.review_delete_message)
                .setPositiveButton(R.string.review_delete_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_delete_button_ok), getString(R.string.review_delete_title) );

                        onDelete(reviewUrl);
                    }
                })
                .setNegativeButton(R.string.review_delete_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText( App.getApplication(), R.string.msg_cancel, Toast.LENGTH_SHORT ).show();
                        FirebaseAnalyticsUtils.logPopup( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Toast", null, App.getApplication().getResources().getString(R.string.msg_cancel) );

                        FirebaseAnalyticsUtils.logClick( FragmentReviews.class.getSimpleName(), App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.review_delete_button_cancel), getString(R.string.review_delete_title) );
                    }
                }).show();
    }


    /**
     * url is the new node's URL from PersistenceManager, and nodeImage is the parent. The result
     * arrives in onAddOK or in the add error observer.
     */
    protected void onAdd(final String reviewName, final String url) {
        setProgressStatus(true);
        NetworkRepositoryReviews net = new NetworkRepositoryReviews();
        net.setC8ResponseLiveData(httpAddReviewResponseViewModel);
        net.onAdd( nodeImage, url, reviewName, TAG_REQUEST);
    }

    /**
     * reviewStyleUrlSrc is the review being copied, and url is the URL for the new copy. The
     * result arrives in onCopyOK.
     */
    protected void onCopy(String name, String reviewStyleUrlSrc, String url) {
        setProgressStatus(true);
        NetworkRepositoryReviews net = new NetworkRepositoryReviews();
        net.setC8ResponseLiveData(httpCopyReviewResponseViewModel);
        net.onCopy( nodeImage,  name, reviewStyleUrlSrc, url, TAG_REQUEST);
    }

    /**
     * Chooses between two paths. If PersistenceManager already has a next URL, the add or copy is
     * sent at once. Otherwise the progress indicator starts, a get-URLs request is sent with the
     * name and isAdd in a RequestInfoWrapper, and onGetUrlsOK finishes the operation.
     */
    protected void addOrCopyReview(String name, boolean isAdd){
        String url = PersistenceManager.getInstance().getNextUrl();
        if( url != null ){
            if( isAdd ) {
                onAdd( name, url);
            } else {
                // For an immediate copy the source is the row selected at this moment.
                onCopy(name, recycleAdapterMenuCmd.getSelectedNode().getUrl(), url);
            }
            return;
        }

        setProgressStatus(true);
        // Get next url
        NetworkRepositoryGetUrls net = new NetworkRepositoryGetUrls();
        net.setC8ResponseLiveData(httpGetUrlsResponseViewModel);
        if( !isAdd ) {
            // The source is captured now, so the copy uses the node selected when the request was
            // made even if the selection changes before the URLs arrive.
            pendingCopySrcUrl = recycleAdapterMenuCmd.getSelectedNode().getUrl();
        }
        // onGetUrlsOK reads boolVal as add (true) or copy (false), and stringVal as the name.
        RequestInfoWrapper wrapper = new RequestInfoWrapper(isAdd);
        wrapper.stringVal = name;
        net.getUrls(TAG_REQUEST, wrapper);
    }

    /**
     * url identifies the review to delete under nodeImage; the result arrives in onDeleteOK.
     */
    protected void onDelete(String url) {
        setProgressStatus(true);
        NetworkRepositoryReviews net = new NetworkRepositoryReviews();
        net.setC8ResponseLiveData(httpDeleteReviewResponseViewModel);
        net.onDelete( nodeImage, url, TAG_REQUEST);
    }

    /**
     * Only the new name and the review URL are sent; nodeImage is not part of a rename request.
     */
    protected void onRename(String name, String url) {
        setProgressStatus(true);
        NetworkRepositoryReviews net = new NetworkRepositoryReviews();
        net.setC8ResponseLiveData(httpRenameReviewResponseViewModel);
        net.onRename( name, url, TAG_REQUEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG_REQUEST tags every request and is what onSwipeRefreshTriggered cancels by. It is set
        // here, before onResume issues the first search, for example
        // "com.melritia.libuic8.fragment.FragmentReviews"; getClass() gives a subclass its own
        // name.
        TAG_REQUEST = getClass().getName();

        // Re-read here as well, so a view recreated after navigation uses the node currently in
        // the store.
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        View view = inflater.inflate(R.layout.style_details_reviews, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recycleAdapterMenuCmd = new RecycleAdapterMenuCmd(getActivityInterface(), R.layout.text_item_btn, true);
        recycleAdapterMenuCmd.setType(ITEM_TYPE.REVIEW);
        // These settings let the adapter show the review popup menu and call back into this
        // fragment.
        recycleAdapterMenuCmd.parent = this;
        recycleAdapterMenuCmd.popupMenuRes = R.menu.menu_review_popup;
        recycleAdapterMenuCmd.setNodeListener( this );
        recyclerView.setAdapter(recycleAdapterMenuCmd);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // -1 means no selection. getFragmentDataAndRemove consumes the stored position, so it is
        // applied once. For example, a stored 2 selects row 2, and populateList later clamps it if
        // fewer rows come back.
        int idx = -1;
        Object obj = App.getApplication().getFragmentDataAndRemove( ARG_SELECTED_POS);
        // A value that is not an Integer is ignored and leaves the selection at -1.
        if( obj != null  && obj instanceof  Integer ) {
            Integer intData = (Integer) obj;
            idx = intData;
        }
        recycleAdapterMenuCmd.setSelectedPos( idx );

        // Hands the view to the base class for its shared setup.
        onMyViewCreated(view, savedInstanceState);

        return view;
    }


    /**
     * Order matters. Pending jobs on TAG_REQUEST are disabled first, then nodeImage's ReviewStyle
     * children and the adapter are emptied, then a new search is sent. The list therefore stays
     * empty until onSearcheStyleOK or onSearchStyleFail runs.
     */
    @Override
    void onSwipeRefreshTriggered() {
        // Disable all pending jobs on this tag
        NetworkRepository.disableSearch(TAG_REQUEST);
        setProgressStatus(true);

        // The cached children are dropped before the response, so after a failed search the list
        // remains empty until the next refresh.
        nodeImage.removeChildsByType("ReviewStyle");

        recycleAdapterMenuCmd.clear();
        recycleAdapterMenuCmd.notifyDataSetChanged();

        Log.d(TAG, "Search for Reviews. Style URL:" + nodeImage.getUrl() + " Style name:" + nodeImage.getName());
        NetworkRepositoryReviews net = new NetworkRepositoryReviews();
        net.setC8ResponseLiveData(httpSearchReviewsResponseViewModel);
        net.searchReviews( nodeImage, TAG_REQUEST);
    }
    // Parse styles and organize them in a map keyed by url
    Map<String, IC8Node> parseStyles(C8Response c8Response) throws JSONException {
        JSONObject json = c8Response .getJsonObject();
        if (json == null || !c8Response.isSuccessed()) {
            String error;
            if( c8Response.getErrorString() != null ){
                error = c8Response.getErrorString();
            }else{
                error = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), error, Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
            return null;
        }
        // optJSONObject gives null for a missing key, so a reply without NODES means no reviews,
        // not an error.
        JSONObject jsonNodes = json.optJSONObject("NODES");
        if (jsonNodes == null) {
            return new LinkedHashMap<>(0);
        }
        // getJSONArray throws JSONException when "ResultNode" is missing or not an array;
        // onSearcheStyleOK catches it.
        JSONArray nodes = jsonNodes.getJSONArray("ResultNode");

        // We need to keep the order so let's use a LinkedHashMap
        Map<String, IC8Node> styles = new LinkedHashMap<>(nodes.length());

        for (int i = 0; i < nodes.length(); i++) {
            JSONObject nodeTmp = nodes.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(nodeTmp);
            // A repeated URL replaces the earlier node but keeps its first position, since
            // re-putting a LinkedHashMap key does not change its order.
            styles.put(node.getUrl(), node);
        }

        // Bind Review Revisions
        JSONArray arrItem = jsonNodes.optJSONArray("Node");
        // With no "Node" array, both passes below run zero times and the styles come back without
        // revisions.
        if (arrItem == null) {
            arrItem = new JSONArray();
        }
        Map<String, IC8Node> mapRevisions = new LinkedHashMap<>(arrItem.length());
        for (int i = 0; i < arrItem.length(); i++) {
            JSONObject nodeTmp = arrItem.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(nodeTmp);
            // Only ReviewStyleRevision nodes are remembered for the page pass. Any node whose
            // parent URL matches a style is attached to that style, whatever its type.
            if( node.getType().equals("ReviewStyleRevision") ){
                mapRevisions.put(node.getUrl(), node);
            }
            IC8Node parentNode = styles.get(node.getParent());
            if(parentNode != null) {
                parentNode.putChild(node);
            }
        }

        // Bind pages
        for (int i = 0; i < arrItem.length(); i++) {
            JSONObject nodeTmp = arrItem.getJSONObject(i);
            IC8Node node = NodeFactory.getInstance().generateNode(nodeTmp);
            if( node.getType().equals("DataSheetPage") ){
                IC8Node parentNode = mapRevisions.get(node.getParent());
                if(parentNode != null) {
                    parentNode.putChild(node);
                }
            }
        }

        return styles;
    }


    /**
     * The cached children are shown at once through populateList. onRefresh then clears them and
     * requests fresh data, so the screen updates twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        populateList();
        onRefresh();
    }

    /**
     * Rebuilds the rows from nodeImage's ReviewStyle children and keeps the stored selection in
     * range. For example, selectedPos 5 with 3 rows becomes 2. With 0 rows it becomes -1, and only
     * notifyDataSetChanged runs. A valid selection calls onNodeSelected and notifies only that row
     * before returning.
     */
    void populateList() {
        List<IC8Node> result = nodeImage.findChildren( "ReviewStyle" );

        recycleAdapterMenuCmd.clear();
        listReview.clear();
        listReview.addAll(result);
        recycleAdapterMenuCmd.addEntries( listReview);

        // Restores selection
        int selectedPos = recycleAdapterMenuCmd.getSelectedPos();

        if( selectedPos  != -1 ){
            // Is selectedPos a valid value or should rely on list size
            if ( selectedPos >= listReview.size() ){
                // Updated the selected pos
                selectedPos = listReview.size() - 1;
                recycleAdapterMenuCmd.setSelectedPos(selectedPos);
            }
            if ( selectedPos >= 0) {
                IC8Node selectedNode = listReview.get(selectedPos);
                onNodeSelected(selectedNode);
                recycleAdapterMenuCmd.notifyItemChanged(selectedPos);
                return;
            }
        }
        recycleAdapterMenuCmd.notifyDataSetChanged();
    }

    @Override
    public void onMainAction( int pos) {
        // The adapter's selected position is stored, not pos, so onCreateView can restore it when
        // the user comes back from the pages screen.
        App.getApplication().addFragmentData( ARG_SELECTED_POS, recycleAdapterMenuCmd.getSelectedPos() );

        IC8Node node = recycleAdapterMenuCmd.getNode(pos);
        // A position with no node is only logged and opens nothing.
        if( node != null ){
            openReviewPages(node);
        }else{
            Log.e( TAG, "Node node at pos:" + pos );
        }
    }

    /**
     * Opens the pages of whatever row the adapter reports as selected.
     */
    public void openReviewPages() {
        openReviewPages(recycleAdapterMenuCmd.getSelectedNode());
    }
    public void openReviewPages(IC8Node node) {
            // The Bundle stays empty; the image node and the chosen review go through the
            // application store under the two keys below.
            Bundle args = new Bundle();
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            App.getApplication().addFragmentData( "com.melritia.libuic8.selected.review", node);
            FragmentBaseKlassBundle fbk = new FragmentBaseKlassBundle(args, FragmentReviewsPages.class);
            getActivityInterface().openFragment(fbk);
    }

    /**
     * The selection goes to the application store, not to outState; the adapter is null until
     * onCreateView has run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( recycleAdapterMenuCmd != null )
            App.getApplication().addFragmentData( ARG_SELECTED_POS, recycleAdapterMenuCmd.getSelectedPos() );
    }
    /**
     * Called by populateList for a restored selection and by the adapter as node listener; it does
     * nothing in this fragment.
     */
    @Override
    public void onNodeSelected(IC8Node node) {

    }

}
