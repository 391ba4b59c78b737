/*
 * Shows the comments attached to one datasheet page in a dialog list, renders each comment's HTML
 * in a web view, and lets the user add, edit and delete comments. onCreate binds two
 * fragment-scoped view models: search results go to onSearchCommentsOk and delete results to
 * onDeleteCommentsOk. onResume positions the dialog and sends a search for the page URL; the
 * reply's Comment and User nodes are joined, sorted and copied into the adapter. A row's delete
 * icon asks for confirmation, then calls deleteComment, and parseResponseDelete removes the
 * reported URLs from the adapter. setProgressStatus is called on every request start and reply,
 * and it keeps the loading flag, the progress bar and the swipe spinner in step.
 */
package com.melritia.libuic8.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.ICommentChanged;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryCommon;
import com.melritia.libuic8.register.ViewModelCommentsDelete;
import com.melritia.libuic8.register.ViewModelCommentsSearch;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setProgressStatus is the method taken from IFeedback, and it is also the method the adapter
 * calls before it sends a delete.
 */
public class FragmentComments extends DialogFragment implements IFeedback {
   /**
    * The argument keys are prefixed with the class name so they cannot collide with other entries
    * in a shared Bundle.
    */
   public static final String KEY_COMMENTS_URL = FragmentComments.class.getName() + ".comments_url";
   public static final String KEY_DATASHEET_PAGE = FragmentComments.class.getName() + ".datasheet_page";
   private static String TAG = "FragmentComments";
   /**
    * Search and delete requests are both issued under this tag, and onPause passes the same tag to
    * NetworkRepository.disableSearch.
    */
   private static String TAG_REQUEST = "com.melritia.libuic8.fragment.FragmentComments";
   private static final String HTML_PREFIX = "<!DOCTYPE html>\n" +
           "<head>\n" +
           "<link href=\"css/froala_style.min.css\" rel=\"stylesheet\" type=\"text/css\" />\n" +
           "</head><body>\n" +
           "  <div class=\"fr-view\" id=container style=\"margin-top: 0px;padding-top:0px;overflow-y: scroll;\">";
   private static final String HTML_SUFFIX = "</div></body></html>";

   RecyclerAdapterComments recyclerAdapter;
   RecyclerView recyclerView;
   TextView empty;
   C8NodeTypeDataSheetPage dataSheetPage;
   List<IC8Node> listComments;
   /**
    * Set to true once setDialogPosition's posted runnable has requested a layout and opened the
    * comments.
    */
   boolean  positioned;
   /**
    * Holds SystemClock.elapsedRealtime() from onResume, so onPause can log how long the screen
    * stayed open.
    */
   private double mStartTime;
   /**
    * stopRefreshing is posted through this handler, so it runs after the current callback returns
    * rather than inside it.
    */
   private Handler handler = new Handler();
   /**
    * Mirrors the last value passed to setProgressStatus.
    */
   boolean loading = false;

   SmoothProgressBar mGoogleNow;

   // Return object containing request results.
   ViewModelHttpResponse httpSearchCommentsResponseViewModel;
   /**
    * ViewModelProvider(this) scopes the model to this fragment, and observers bound to this
    * lifecycle receive values only while the fragment is started. This must run before
    * openComments, which hands the model to the repository.
    */
   void setupSearchCommentViewModel(){
      // Setup response view model.
      httpSearchCommentsResponseViewModel = new ViewModelProvider(this).get(ViewModelCommentsSearch.class);
      // Setup observers and expose request call.
      httpSearchCommentsResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
         @Override
         public void onChanged(C8ResponseData response) {
            onSearchCommentsOk(response);
         }
      });
      httpSearchCommentsResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
         @Override
         public void onChanged(C8ResponseData response) {
            Log.e(TAG, "!!!!!!!!!Error Search Comments failed");
            ActivityUtils.onRequestFailure(FragmentComments.this, response, null);
         }
      });
   }
   /**
    * Turns the progress indicator off first, so every return path below, including the catch,
    * leaves it off.
    */
   protected void onSearchCommentsOk(C8ResponseData responseData){
      setProgressStatus(false);
      final C8Response  c8Response = responseData.c8Response;
      try {
         JSONObject jsonObjectSearch = c8Response.getJsonObject();
         // With no JSON or a failed status, a toast shows the server's error or a generic message,
         // and the current list is left untouched.
         if (jsonObjectSearch == null || !c8Response.isSuccessed()) {
            String errorString = null;
            if (c8Response.getErrorString() != null) {
               errorString = c8Response.getErrorString();
            } else {
               errorString = App.getApplication()
                       .getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            }
            Toast.makeText(App.getApplication(), errorString, Toast.LENGTH_LONG)
                    .show();
            Log.e(TAG, errorString);
            return;
         }

         // Retrieve response nodes.
         JSONObject jsonObjectResultNode = jsonObjectSearch.optJSONObject("NODES");
         // When "NODES" or its "Node" array is missing, only the empty text is shown; the adapter
         // keeps its previous rows.
         if (jsonObjectResultNode == null) {
            onEmptyResponse();
            return;
         }
         JSONArray array = jsonObjectResultNode.optJSONArray("Node");
         if (array == null) {
            onEmptyResponse();
            return;
         }
         int size = array.length();
         listComments = new ArrayList<IC8Node>(size);
         // An empty array shows the empty text but does not return, so the code below hands the
         // adapter an empty list and clears old rows.
         if (size == 0) {
            onEmptyResponse();
         }
         // Collect comments and authors by url.
         LinkedHashMap<String, IC8Node> map = new LinkedHashMap<String, IC8Node>(size);
         LinkedHashMap<String, IC8Node> mapAuthors = new LinkedHashMap<String, IC8Node>(size);
         for (int i = 0; i < size; i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            // A missing "$Type" throws JSONException, which the catch below logs, abandoning the
            // whole update; types other than Comment and User are skipped.
            String type = jsonObject.getString("$Type");
            IC8Node  node = NodeFactory.getInstance()
                    .generateNode(jsonObject);
            if ("Comment".equals(type)) {
               Log.d(TAG, "Comment info:\n" + jsonObject.toString(2));
               map.put(node.getUrl(), node);
            }
            else if ("User".equals(type)) {
               Log.d(TAG, "Author info:\n" + jsonObject.toString(2));
               mapAuthors.put(node.getUrl(), node);
            }
         }
         // Now attach authors to their respective comments.
         for (String s: mapAuthors.keySet()) {
            IC8Node authorNode = mapAuthors.get(s);
            // Each author is passed with the comment map and the names "User" and "Author"; rows
            // later read a comment's "User" children for the author name, so this is where names
            // reach the list.
            ActivityUtils.addChildByRef(authorNode, "User", map, "Author");
         }
         // Setup nodes and display results.
         listComments = new ArrayList<>(map.values());
         // The order comes from IC8Node's own comparison, which Collections.sort requires the
         // nodes to provide.
         Collections.sort(listComments);
         // The adapter copies these nodes into its own list, so later removals there do not change
         // this field.
         recyclerAdapter.setListComments(listComments);
         recyclerAdapter.notifyDataSetChanged();
      }
      catch (Throwable throwable) {
         Log.e(TAG, "!!!!!!!!!!!Error Fail to process search comments response", throwable);
      }
   }

   // Return object containing request results.
   ViewModelHttpResponse httpDeleteCommentResponseViewModel;
   /**
    * Same pattern as the search setup: the success observer parses the reply and the error
    * observer reports the failure through ActivityUtils.
    */
   void  setupDeleteCommentViewModel() {
      // Setup response view model.
      httpDeleteCommentResponseViewModel = new ViewModelProvider(this).get(ViewModelCommentsDelete.class);
      // Setup observers and expose request call.
      httpDeleteCommentResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
         @Override
         public void onChanged(C8ResponseData response) {
            onDeleteCommentsOk(response);
         }
      });

      httpDeleteCommentResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
         @Override
         public void onChanged(C8ResponseData response) {
            Log.e(TAG, "!!!!!!!!!Error Delete Comments failed");
            ActivityUtils.onRequestFailure(FragmentComments.this, response, null);
         }
      });
   }
   /**
    * Progress is switched off before parsing, so a parse failure still stops the indicator.
    */
   protected void onDeleteCommentsOk(C8ResponseData responseData){
      Log.d(TAG, "Delete success");
      final C8Response  c8Response = responseData.c8Response;
      setProgressStatus(false);
      try {
         parseResponseDelete(c8Response);
      }
      catch (Throwable throwable) {
         Log.e(TAG, "!!!!!!!!Error failed to process delete comment response", throwable);
      }
   }

   /**
    * A null URL array is stored as an empty list. The page goes in as a Serializable, so it
    * survives fragment recreation, and onCreateView reads it back.
    */
   public static FragmentComments newInstance(String[] comments_url, C8NodeTypeDataSheetPage page) {
      FragmentComments commentsFragment = new FragmentComments();

      // Supply urls and page as arguments.
      Bundle args = new Bundle();
      ArrayList<String> listUrls = new ArrayList<String>(comments_url != null?comments_url.length:0);
      if (comments_url != null) {
         Collections.addAll(listUrls, comments_url);
      }
      args.putStringArrayList(KEY_COMMENTS_URL, listUrls);
      args.putSerializable(KEY_DATASHEET_PAGE, page);
      commentsFragment.setArguments(args);

      return commentsFragment;
   }
   /*
    * Logs screen entry and sets up the response view models.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Select the dialog style defined in styles.xml resources.
      setStyle(DialogFragment.STYLE_NORMAL, com.melritia.libuic8.R.style.MyPreferences);
      FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Enter", 0);
      // Both view models exist before onResume sends the first request that uses them.
      setupSearchCommentViewModel();
      setupDeleteCommentViewModel();
   }

   /*
    * Builds the comments list and its command buttons.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Retrieve and style title bar.
      TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
      // The title view may be absent for the dialog's theme, so styling is skipped in that case.
      if (titleView != null) {
         titleView.setGravity(Gravity.CENTER);
         titleView.setTextColor(Color.BLACK);
         titleView.setText(com.melritia.libuic8.R.string.svg_comments);
      }

      View rootView = inflater.inflate(com.melritia.libuic8.R.layout.comments, container, false);
      // openComments and addComment dereference this page, so it must be present in the arguments.
      dataSheetPage = (C8NodeTypeDataSheetPage) getArguments().getSerializable(KEY_DATASHEET_PAGE);
      // Pull to refresh.
      mRefresh = (SwipeRefreshLayout) rootView.findViewById(com.melritia.libuic8.R.id.swipeRefreshLayout);
      // The swipe layout is optional here; setProgressStatus checks for null, and stopRefreshing
      // catches any exception.
      if (mRefresh != null) {
         mRefresh.setOnRefreshListener(refreshListener);
         mRefresh.setColorSchemeResources(com.melritia.libuic8.R.color.md_blue_500, com.melritia.libuic8.R.color.md_green_500, com.melritia.libuic8.R.color.md_orange_A100,
                 com.melritia.libuic8.R.color.md_red_A100);
      }
      mGoogleNow = (SmoothProgressBar) rootView.findViewById(com.melritia.libuic8.R.id.google_now);
      empty = (TextView) rootView.findViewById(com.melritia.libuic8.R.id.empty_text);
      // Use RecycleView.
      recyclerView = (RecyclerView) rootView.findViewById(com.melritia.libuic8.R.id.recycler_view);
      LinearLayoutManager llm = new LinearLayoutManager(getActivity());
      recyclerView.setLayoutManager(llm);
      // Setup adapter to populate the list.
      recyclerAdapter =  new RecyclerAdapterComments(getActivity(), null);
      recyclerView.setAdapter(recyclerAdapter);

      // Commands.
      Button buttonComment = (Button) rootView.findViewById(com.melritia.libuic8.R.id.new_comment);
      OnClickSafeListener clickSafeListenerComment = new OnClickSafeListener(new Runnable() {
         @Override
         public void run() {
            addComment();
         }
      });
      buttonComment.setOnClickListener(clickSafeListenerComment);
      Button buttonClose = (Button) rootView.findViewById(com.melritia.libuic8.R.id.comment_close);
      OnClickSafeListener clickSafeListenerClose = new OnClickSafeListener(new Runnable() {
         @Override
         public void run() {
            dismiss();
         }
      });
      buttonClose.setOnClickListener(clickSafeListenerClose);
      Button buttonRefresh = (Button) rootView.findViewById(com.melritia.libuic8.R.id.comment_refresh);
      OnClickSafeListener clickSafeListenerRefresh = new OnClickSafeListener(new Runnable() {
         @Override
         public void run() {
            // The refresh button runs the same path as a pull-to-refresh gesture.
            onSwipeRefreshTriggered();
         }
      });
      buttonRefresh.setOnClickListener(clickSafeListenerRefresh);

      return rootView;
   }

   /**
    * Lets the host activity know the comments dialog closed programmatically.
    */
   @Override
   public void dismiss() {
      super.dismiss();
      notifyCommentsStopped();
   }

   /**
    * The cancel path (back key or outside touch) sends the same notice as dismiss.
    */
   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      notifyCommentsStopped();
   }

   void notifyCommentsStopped() {
      // Only hosts that implement ICommentChanged are told; other activities are ignored.
      if (getActivity() instanceof ICommentChanged) {
         ((ICommentChanged) getActivity()).commentStopped();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Enter", 0);
      mStartTime = SystemClock.elapsedRealtime();
      // setDialogPosition also opens the comments, and the next line does so again, so each resume
      // sends two search requests.
      setDialogPosition();
      onSwipeRefreshTriggered();

   }

   /**
    * to stop search on pause
    */
   @Override
   public void onPause() {
      super.onPause();
      // log time
      double time = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
      FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Exit", time);
      mStartTime = 0;

      // Remove request when fragment stopped.
      // to stop the current search
      NetworkRepository.disableSearch(TAG_REQUEST);
   }

   /**
    * Sizes the dialog window to half the screen before the first load.
    */
   private void setDialogPosition() {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point screenSize = new Point();
      display.getSize(screenSize);
      // This is true when the screen is wider than tall. For 1920x1080, width becomes 960 with
      // left 960 (the right half); for 1080x1920, height becomes 960 with top 960 (the bottom
      // half).
      boolean isVertical = (screenSize.x > screenSize.y);
      // Use the right half of a wide screen, the bottom half of a tall one.
      int width = screenSize.x;
      int height = screenSize.y;
      int top = 0;
      int left = 0;
      if (isVertical) {
         width = screenSize.x / 2;
         left = width;
      }
      else {
         height = screenSize.y / 2;
         top = height;
      }
      Window window = getDialog().getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      params.x = left;
      params.y = top;
      params.width = width;
      params.height = height;
      window.setAttributes(params);
      // onResume runs on the UI thread, so runOnUiThread executes the runnable immediately; it is
      // skipped when the activity is no longer running.
      if (ActivityUtils.isActivityRunning(getActivity())) {
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               getView().requestLayout();
               openComments();
               positioned = true;
            }
         });
      }
   }

   // This method gets call automatically whenever pull refresh is triggered.
   void onSwipeRefreshTriggered() {
      openComments();
   }

   /**
    * Hides the empty text and starts the progress indicator. A fresh repository then sends the
    * search for the page URL, asking for the path "Child:Comments/Child:Author", and the reply
    * arrives through the search view model.
    */
   public void  openComments(){
      empty.setVisibility(View.GONE);
      setProgressStatus(true);
      NetworkRepositoryCommon networkRepository = new NetworkRepositoryCommon();
      networkRepository.setC8ResponseLiveData(httpSearchCommentsResponseViewModel);
      networkRepository.searchNodeByUrl(TAG_REQUEST, new String[]{dataSheetPage.getUrl()}, null,
              new String[]{"Child:Comments/Child:Author"},
              null);
   }
   /**
    * Only reveals the empty text; the adapter's rows are not changed.
    */
   void onEmptyResponse() {
      empty.setVisibility(View.VISIBLE);
   }
   // Refresh activity.
   SwipeRefreshLayout   mRefresh;
   /**
    * The swipe spinner is stopped right away; the SmoothProgressBar turned on by openComments
    * shows loading instead.
    */
   final SwipeRefreshLayout.OnRefreshListener  refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
         onSwipeRefreshTriggered();

         // Stop the swipe spinner; loading is shown by the progress bar.
         handler.post(stopRefreshing);
      }
   };

   @Override
   public void setProgressStatus(boolean loading) {
      this.loading = loading;
      int visibility = (loading) ? View.VISIBLE : View.INVISIBLE;
      if (mGoogleNow != null) {
         mGoogleNow.setVisibility(visibility);
      }
      // The spinner is stopped only when loading ends; starting a load leaves its state alone.
      if (mRefresh != null && !loading) {
         handler.post(stopRefreshing);
      }
      OnClickSafeListener.setBlock(loading);
   }

   /**
    * Exceptions are caught so a refresh layout that is null or already detached cannot crash the
    * posted call.
    */
   private final Runnable stopRefreshing = new Runnable() {
      @Override
      public void run() {
         // Stop refresh animation only if activity still running.
         try {
            mRefresh.setRefreshing(false);
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   };

   /**
    * "URLS"."Deleted" may be an array or a single string: getJSONArray is tried first, and a
    * failure falls back to getString. Example: {"URLS":{"Deleted":"u1"}} sets deleteUrl to "u1". A
    * missing "URLS" throws out to onDeleteCommentsOk, which logs it.
    */
   void parseResponseDelete(final C8Response c8Response) throws JSONException {
      // Remove the deleted comments from the list, or show the error.
      JSONObject jsonObject =  c8Response.getJsonObject();
      if (jsonObject != null) {
         Log.d(TAG, jsonObject.toString(2));
      }
      if (jsonObject == null ||
              !c8Response.isSuccessed()) {
         String errorString = null;
         if (c8Response.getErrorString() != null) {
            errorString = c8Response.getErrorString();
         }
         else {
            errorString = App.getApplication()
                    .getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
         }
         Toast.makeText(App.getApplication(), errorString, Toast.LENGTH_LONG)
                 .show();
         return;
      }

      JSONArray jsonDeleteCommentArray = null;
      String  deleteUrl = null;
      try {
         jsonDeleteCommentArray = jsonObject.getJSONObject("URLS")
                 .getJSONArray("Deleted");
      }
      catch (Throwable throwable) {
         deleteUrl = jsonObject.getJSONObject("URLS")
                 .getString("Deleted");
      }
      if (jsonDeleteCommentArray != null) {
         int deleteCount = jsonDeleteCommentArray.length();
         // An empty array returns early and leaves the empty-text state as it was.
         if (deleteCount == 0) {
            Log.i(TAG, "No images been deleted");
            return;
         }
         // Remove node from list and update UI.
         for (int idxCount = 0; idxCount < deleteCount; idxCount++) {
            String url = jsonDeleteCommentArray.getString(idxCount);
            recyclerAdapter.removeNode(url);
         }
      }
      else {
         recyclerAdapter.removeNode(deleteUrl);
      }
      // After the removals, shows the empty text when no rows remain and hides it otherwise.
      if (recyclerAdapter.getItemCount() == 0) {
         onEmptyResponse();
      }
      else {
         empty.setVisibility(View.GONE);
      }
   }

   /**
    * A null node makes the editor create a new comment; adding to the back stack lets the back key
    * close the editor.
    */
   void addComment() {
      FragmentCommentsEditor commentEditor = FragmentCommentsEditor.newInstance(null, dataSheetPage.getUrl());
      FragmentActivity activity = getActivity();
      FragmentTransaction transaction = activity.getSupportFragmentManager()
              .beginTransaction();
      transaction.addToBackStack(null);
      commentEditor.show(transaction, FragmentCommentsEditor.class.getName());
   }

   /**
    * Looks up the row's views once, so binding does not search the layout again.
    */
   public static class CommentViewHolder extends RecyclerView.ViewHolder {
      protected TextView textDateView;
      protected TextView textUserName;
      protected WebView  textCommentWeb;
      protected ImageView imageDelete;
      protected ImageView imageEdit;

      public CommentViewHolder(View v) {
         super(v);
         textDateView = (TextView) v.findViewById(com.melritia.libuic8.R.id.field_time);
         textUserName = (TextView) v.findViewById(com.melritia.libuic8.R.id.field_user_name);
         imageDelete = (ImageView) v.findViewById(com.melritia.libuic8.R.id.field_delete_comment);
         imageEdit = (ImageView) v.findViewById(com.melritia.libuic8.R.id.field_edit_comment);
         textCommentWeb = (WebView) v.findViewById(com.melritia.libuic8.R.id.field_comment_text_webview);
         // Enable vertical scroll bar in web view.
         textCommentWeb.setVerticalScrollBarEnabled(true);
         // Keep link navigation inside this web view.
         WebSettings webSettings = textCommentWeb.getSettings();
         // JavaScript stays off; comment HTML is rendered only as markup and CSS.
         webSettings.setJavaScriptEnabled(false);
         textCommentWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
               // Loading the URL here and returning true keeps link navigation inside this row's
               // web view rather than handing it to another app.
               webView.loadUrl(url);
               return true;
            }
         });
      }

   }

   /**
    * This is an inner class, so it can reach the fragment's setProgressStatus, dataSheetPage and
    * delete view model.
    */
   public class RecyclerAdapterComments extends RecycleAdapterBase<CommentViewHolder> {
      private List<IC8Node> listComments;
      FragmentActivity activity;

      public RecyclerAdapterComments(FragmentActivity activity, List<IC8Node> list) {
         this.activity = activity;
         setListComments(list);
      }
      @Override
      public int getItemCount() {
         // The list is created by the constructor through setListComments, but the null check
         // keeps the count at 0 regardless.
         return (listComments == null) ? 0 : listComments.size();
      }

      @Override
      public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
         // Inflated without a parent, so the root's layout_ attributes from XML are not applied.
         View itemView = LayoutInflater.from(viewGroup.getContext())
                 .inflate(com.melritia.libuic8.R.layout.comment_view, null);
         return new CommentViewHolder(itemView);
      }

      @Override
      public void onBindViewHolder(CommentViewHolder comment_view_holder, int pos) {
         IC8Node node = listComments.get(pos);
         // Date.
         String elapsedDate = "unknown";
         // Date modified
         C8ChangeNodeAttribute dateNodeAttribute = node.getChangeAttributes()
                 .get("Date");
         if (dateNodeAttribute != null) {
            String timeModified = dateNodeAttribute.getValue();
            try {
               elapsedDate = ActivityUtils.getModifiedDate(1000L * Long.parseLong(timeModified));
            }
            catch (Throwable throwable) {
               // Keep "unknown" as date.
            }
         }
         comment_view_holder.textDateView.setText(elapsedDate);
         // User name.
         List<IC8Node> listAuthors = node.findChildren("User");
         // Only the first "User" child is shown. With none, the name is cleared, so a recycled row
         // does not keep the previous author.
         if (listAuthors != null && listAuthors.size() > 0) {
            IC8Node author = listAuthors.get(0);
            comment_view_holder.textUserName.setText(author.getName());
         }
         else {
            comment_view_holder.textUserName.setText("");
         }
         // Delete comment.
         OnClickSafeListener clickListenerDelete = new OnClickSafeListener();
         clickListenerDelete.setRunnable(new Runnable() {
            @Override
            public void run() {
               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.melritia.libuic8.R.style.alert_custom);
               // The dialog is not cancelable, so only the two buttons close it; each button logs
               // the choice before acting.
               builder.setMessage(com.melritia.libuic8.R.string.svg_delete_comment_warning)
                       .setCancelable(false)
                       .setTitle(com.melritia.libuic8.R.string.svg_delete_comment_title)
                       .setPositiveButton(com.melritia.libuic8.R.string.confirm_positive,
                               new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                     FirebaseAnalyticsUtils.logClick(TAG, App.getApplication()
                                             .getC8user(), "Dialog", getResources().getResourceEntryName(
                                             com.melritia.libuic8.R.string.confirm_positive), getString(
                                             com.melritia.libuic8.R.string.svg_delete_comment_title));
                                     deleteComment(clickListenerDelete.getView());
                                  }
                               })
                       .setNegativeButton(com.melritia.libuic8.R.string.confirm_negative, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                             FirebaseAnalyticsUtils.logClick(TAG, App.getApplication()
                                     .getC8user(), "Dialog", getResources().getResourceEntryName(
                                     com.melritia.libuic8.R.string.confirm_negative), getString(
                                     com.melritia.libuic8.R.string.svg_delete_comment_title));
                             dialog.cancel();
                          }
                       });
               AlertDialog alert = builder.create();
               alert.show();
            }
         });
         comment_view_holder.imageDelete.setOnClickListener(clickListenerDelete);
         comment_view_holder.imageDelete.setTag(comment_view_holder);
         // Edit comment.
         OnClickSafeListener clickListenerEdit = new OnClickSafeListener();
         clickListenerEdit.setRunnable(new Runnable() {
            @Override
            public void run() {
               CommentViewHolder holder = (CommentViewHolder) clickListenerEdit.getView()
                       .getTag();
               // getAdapterPosition reflects removals made since binding, unlike the pos argument
               // captured by onBindViewHolder.
               int position = holder.getAdapterPosition();
               IC8Node node = listComments.get(position);
               Log.d(TAG, "Editing comment:" + node.getUrl());
               FragmentCommentsEditor commentEditor = FragmentCommentsEditor.newInstance(node, dataSheetPage.getUrl());
               FragmentTransaction transaction = activity.getSupportFragmentManager()
                       .beginTransaction();
               transaction.addToBackStack(FragmentCommentsEditor.TAG);
               commentEditor.show(transaction, FragmentCommentsEditor.class.getName());
            }
         });
         comment_view_holder.imageEdit.setOnClickListener(clickListenerEdit);
         comment_view_holder.imageEdit.setTag(comment_view_holder);
         // Open edit comment.
         comment_view_holder.textCommentWeb.setTag(comment_view_holder);
         final GestureDetector gestureDetector = new GestureDetector(App.getApplication(),new MyGestureDetector(comment_view_holder.textCommentWeb));
         comment_view_holder.textCommentWeb.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent ev){
               // Returning the detector's result leaves events it does not consume to the web
               // view, so scrolling still works while a confirmed single tap opens the editor.
               return gestureDetector.onTouchEvent(ev);
            }
         });
         // Comment.
         C8ChangeNodeAttribute  nodeCommentsAttribute = node.getChangeAttributes().get("Comment");
         // When there is no "Comment" attribute, the web view is not reloaded for this row.
         if (nodeCommentsAttribute != null) {
            String textComments = nodeCommentsAttribute.getValue();
            // Remove punctuation block characters such as \\u201C from text.
            textComments = filterGeneralPunctuation(textComments);
            try {
               // The filtered text goes between the prefix and suffix, inside the styled "fr-view"
               // container.
               String htmlString = HTML_PREFIX + textComments + HTML_SUFFIX;
               Log.i(TAG, "--------Loading comment html:\n" + htmlString);
               comment_view_holder.textCommentWeb.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html",
                       "utf-8", null);
            }
            catch (Throwable throwable) {
               Log.e(TAG, "Failed open WebView", throwable);
            }
         }
      }
      /**
       * Drops each char whose Unicode block name ends in "PUNCTUATION", such as General
       * Punctuation or CJK Symbols and Punctuation. ASCII marks are in Basic Latin, so HTML tags
       * survive: "“hi”" becomes "hi" while "<b>" stays. Chars are checked one by one, so each half
       * of a surrogate pair is tested on its own.
       */
      String filterGeneralPunctuation(String text) {
         final int  sizeText = text.length();
         Log.d(TAG, "---------Raw html text:\n" + text);
         StringBuilder stringBuilder = new StringBuilder(sizeText);
         for (int pos = 0; pos < sizeText; pos++) {
            char  currentChar = text.charAt(pos);
            Character.UnicodeBlock currentBlock = Character.UnicodeBlock.of(currentChar);
            if (currentBlock.toString().endsWith("PUNCTUATION")) {
               continue;
            }
            stringBuilder.append(currentChar);
         }
         return stringBuilder.toString();
      }
      /**
       * Copies the given nodes into a list the adapter owns and reuses that list on later calls;
       * null leaves it empty. The caller must notify the adapter afterwards.
       */
      public void setListComments(List<IC8Node> listComments) {
         if (this.listComments == null) {
            this.listComments = new ArrayList<IC8Node>(20);
         }
         else {
            this.listComments.clear();;
         }
         if (listComments != null) {
            this.listComments.addAll(listComments);
         }
      }

      /**
       * On a confirmed single tap, it builds an edit listener and calls it with this web view. The
       * holder stored as the web view's tag then gives the row, the same way the edit icon does.
       */
      public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
         WebView  webView;
         public MyGestureDetector(WebView webView){
            this.webView = webView;
         }

         @Override
         public boolean onSingleTapConfirmed(MotionEvent e){
            Log.i(TAG, "===================onSingleTapConfirmed");
            OnClickSafeListener clickListenerEdit = new OnClickSafeListener();
            clickListenerEdit.setRunnable(new Runnable() {
               @Override
               public void run() {
                  CommentViewHolder holder = (CommentViewHolder) clickListenerEdit.getView()
                          .getTag();
                  int position = holder.getAdapterPosition();
                  IC8Node node = listComments.get(position);
                  Log.d(TAG, "Editing comment:" + node.getUrl());
                  FragmentCommentsEditor commentEditor = FragmentCommentsEditor.newInstance(node, dataSheetPage.getUrl());
                  FragmentTransaction transaction = activity.getSupportFragmentManager()
                          .beginTransaction();
                  transaction.addToBackStack(FragmentCommentsEditor.TAG);
                  commentEditor.show(transaction, FragmentCommentsEditor.class.getName());
               }
            });

            clickListenerEdit.onClick(webView);

            return true;
         }
      }
      /**
       * Iterate over current list of nodes to find the node and remove it.
       * @param url url of the node to remove.
       */
      void removeNode(String url) {
         ListIterator<IC8Node> itNode = listComments.listIterator();
         int  idx = -1;
         int  removedIdx = -1;
         while (itNode.hasNext()) {
            IC8Node itNode1 = itNode.next();
            idx++;
            if (itNode1.getUrl()
                    .equals(url)) {
               itNode.remove();
               removedIdx = idx;
               break;
            }
         }
         if (removedIdx >= 0) {
            // Notify removal of the found node.
            notifyItemRemoved(removedIdx);
         }
      }
      /**
       * Starts the progress indicator first, then sends a one-URL delete for the row read from the
       * view's tag; the reply arrives in onDeleteCommentsOk.
       */
      void deleteComment(View view) {
         setProgressStatus(true);
         CommentViewHolder holder = (CommentViewHolder) view.getTag();
         int position = holder.getAdapterPosition();
         IC8Node node = listComments.get(position);
         Log.d(TAG, "Deleting comment:" + node.getUrl());
         ArrayList<String> nodesUrls = new ArrayList<String>(1);
         nodesUrls.add(node.getUrl());
         // Send delete command to server.
         NetworkRepositoryCommon networkRepository = new NetworkRepositoryCommon();
         networkRepository.setC8ResponseLiveData(httpDeleteCommentResponseViewModel);
         networkRepository.onDelete(nodesUrls, TAG_REQUEST);
      }
   }
   /**
    * Declares no members, so RecyclerAdapterComments gets all of its adapter behaviour from
    * RecyclerView.Adapter through this class.
    */
   public  abstract class RecycleAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

   }

}
