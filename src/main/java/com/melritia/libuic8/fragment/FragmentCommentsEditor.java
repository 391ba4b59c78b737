/*
 * Full-screen dialog that edits or creates a comment in a WebView editor page loaded from the
 * app's assets. When a comment node is supplied, its "Comment" attribute is sanitized with Jsoup
 * and written into the page. Save runs the page's saveComment() script; text that comes back
 * through the "Android" JavaScript bridge is sent as an update when a node exists, or as a new
 * comment on the data sheet URL otherwise. Replies arrive through two view models observed from
 * onCreate, which must be set up before any request. On success the dialog notifies a host that
 * implements ICommentChanged and closes.
 */
package com.melritia.libuic8.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.ICommentChanged;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.register.NetworkRepositoryCommentsEditor;
import com.melritia.libuic8.register.ViewModelCommentsAdd;
import com.melritia.libuic8.register.ViewModelCommentsSet;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class FragmentCommentsEditor extends DialogFragment implements IFeedback{

    public static String TAG = FragmentCommentsEditor.class.getSimpleName();
    private static String TAG_REQUEST = FragmentCommentsEditor.class.getName();
    /**
     * Argument keys are derived from the class name so they do not collide with other bundle
     * entries.
     */
    public static final String KEY_COMMENTS_EDITED = FragmentCommentsEditor.class.getName() +".comments_editied";
    public static final String KEY_COMMENTS_DATASHEET_URL = FragmentCommentsEditor.class.getName() +".comments_datasheet_url";



    SmoothProgressBar mGoogleNow;
    String comment;


    WebView webView;
    private double mStartTime;

    IC8Node commentNode;

    String dataSheetUrl;

    private boolean commentLoaded;

    /**
     * A null node puts the dialog in add mode; dataSheetUrl is used only when adding.
     */
    public static FragmentCommentsEditor newInstance(IC8Node commentNode,String dataSheetUrl) {

        FragmentCommentsEditor frag = new FragmentCommentsEditor();

        Bundle args = new Bundle();
        args.putSerializable(KEY_COMMENTS_EDITED, commentNode);
        args.putString(KEY_COMMENTS_DATASHEET_URL, dataSheetUrl);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyPreferences);
        // Both view models are scoped to this fragment and observed with its lifecycle, so results
        // reach the handlers only while the fragment is active.
        setupAddCommentViewModel();
        setupSetCommentViewModel();
    }

    ViewModelHttpResponse httpAddCommentViewModel;

    void setupAddCommentViewModel() {
        httpAddCommentViewModel = new ViewModelProvider(this).get(ViewModelCommentsAdd.class);

        httpAddCommentViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData result) {

                // Success on this path does not inspect the response body, unlike the set path.
                onAddCommentOK(result);
            }
        });

        httpAddCommentViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData errData) {
                Log.e(TAG, "!!!!!!!!!Error Add comment failed");
                // Request errors go to the shared failure handler, and the dialog stays open.
                ActivityUtils.onRequestFailure(FragmentCommentsEditor.this, errData, null);
            }
        });
    }

    protected void onAddCommentOK(C8ResponseData body) {
        Log.e(TAG, "Adding new comment success");
        setProgressStatus(false);
        // Hosts that do not implement ICommentChanged get no callback, but the dialog still
        // closes.
        if (getActivity() instanceof ICommentChanged )
            ((ICommentChanged) getActivity()).commentAdded();

        dismiss();
    }

    ViewModelHttpResponse httpSetCommentViewModel;

    void setupSetCommentViewModel() {
        httpSetCommentViewModel = new ViewModelProvider(this).get(ViewModelCommentsSet.class);

        httpSetCommentViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData result) {

                onSetCommentOK(result);
            }
        });

        httpSetCommentViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
            @Override
            public void onChanged(C8ResponseData errData) {
                Log.e(TAG, "!!!!!!!!!Error Set comment failed");
                ActivityUtils.onRequestFailure(FragmentCommentsEditor.this, errData, null);
            }
        });
    }

    protected void onSetCommentOK(C8ResponseData body) {

        setProgressStatus(false);

        // A delivered response can still report failure. That case goes to the same handler as
        // request errors and keeps the dialog open.
        if (body.c8Response.isSuccessed()) {
            Log.d(TAG, "Success");
            if (getActivity() instanceof ICommentChanged )
                ((ICommentChanged) getActivity()).commentChanged();
            dismiss();

        } else {
            Log.e(TAG, "!!!!!!!!!Error Set comment failed");

            ActivityUtils.onRequestFailure(FragmentCommentsEditor.this, body, null);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int flags = getActivity().getApplicationInfo().flags;

        // The bitwise AND keeps only the debuggable bit, so WebView remote debugging is switched
        // on only in debuggable builds.
        if ((flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The dialog's title view may not exist for this style, hence the null check.
        TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setGravity(Gravity.CENTER);
            tv.setText(R.string.svg_comment_editor);
        }

        View view = inflater.inflate(R.layout.comment_editor, container, false);

        // Arguments are expected from newInstance; without them the next line throws
        // NullPointerException.
        Bundle args = getArguments();

        commentNode = (IC8Node) args.getSerializable(KEY_COMMENTS_EDITED);
        dataSheetUrl = args.getString(KEY_COMMENTS_DATASHEET_URL);

        if (commentNode !=null)
            comment = commentNode.getChangeAttributes().get("Comment").getValue();

        Log.d(TAG, "Comment to edit:"+comment);

        mGoogleNow = (SmoothProgressBar)view.findViewById(R.id.google_now);

        webView = (WebView) view.findViewById(R.id.comment_web_view);
        // Reset for each new view so the page is loaded again into the fresh WebView.
        commentLoaded = false;

        WebSettings webSettings = webView.getSettings();
        // Script and file access let the asset page run its editor code and load files relative to
        // the asset base URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Exposed to page script as the global Android object, whose setCommentText receives the
        // edited text.
        webView.addJavascriptInterface(new JavaScriptInterface(), "Android");

        Button saveButton = (Button) view.findViewById(R.id.comment_save);
        // Both buttons use OnClickSafeListener, whose setBlock is toggled together with the
        // progress bar in setProgressStatus.
        saveButton.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                saveComment();
            }
        }));

        Button cancelButton = (Button) view.findViewById(R.id.comment_cancel);
        cancelButton.setOnClickListener(new OnClickSafeListener(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mStartTime =  SystemClock.elapsedRealtime();

        // Logs under the fixed class tag, not under a runtime subclass name as the base fragments
        // do.
        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Enter", 0);

        // Runs on every resume; the commentLoaded flag keeps the page from being reloaded each
        // time.
        setDialogPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        double timeSpan = (SystemClock.elapsedRealtime()-mStartTime)/1000.0d;

        FirebaseAnalyticsUtils.logScreen(TAG, App.getApplication().getC8user(), "Exit", timeSpan);
        mStartTime=0;
        // Called with the same tag that is passed to the repository for this dialog's requests.
        NetworkRepository.disableSearch(TAG_REQUEST);
    }

    private void setDialogPosition() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int width = size.x;
        int height = size.y;

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Pins the window to the origin and stretches it to the full size reported by the
        // activity's display.
        wlp.x=0;
        wlp.y=0;

        wlp.width = width;
        wlp.height = height;

        window.setAttributes(wlp);
        // If the activity is not running, nothing is laid out or loaded; a later resume retries
        // because commentLoaded is still false.
        if (ActivityUtils.isActivityRunning(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getView is non-null here because onCreateView has returned a view before
                    // onResume.
                    getView().requestLayout();
                    if (!commentLoaded) {
                        commentLoaded = true;
                        openComment();
                    }
                }
            });

        }
    }

    final static private String INJECTION_TOKEN = "**injection**/";

    final static private String div = "div id='edit'";

    private void openComment() {
        // Each line read gets its newline back, since readLine strips it.
        String eol = "\n";
        StringBuilder buf = new StringBuilder(2024);
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(
                    getActivity().getAssets().open("comment_editor.html")));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str).append(eol);
                // Matches only this exact single-quoted text. If several lines contain it, the
                // comment is inserted after each of them.
                int ix = str.indexOf(div);
                // the existing comment is placed right after the editor's div line
                if (ix >= 0 && comment != null) {
                    // Keeps the relaxed tag set plus a style attribute on every element, uses an
                    // empty base URI, and turns off pretty printing so the markup is not reflowed.
                    buf.append(Jsoup.clean(comment, "", Safelist.relaxed().addAttributes(":all", "style"), new Document.OutputSettings().prettyPrint(false))).append(eol);
                }
            }


        } catch (Throwable t) {
            // On a read failure, whatever was read so far is still loaded into the WebView below.
            Log.e(TAG, "Failed to read file", t);
        } finally {
            try {
                // Errors on close are ignored, since the text is already in the buffer.
                if (in != null) in.close();
            } catch (Exception ex) {
            }
        }
        try {
            String text = buf.toString();
            Log.i(TAG,"---------Froala editor text:\n"+text);
            // The asset base URL lets relative references in the page resolve to files in the
            // assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null);
        } catch (Throwable t) {
            Log.e(TAG, "Failed open WebView", t);
        }
    }

    /**
     * Unlike the base fragments, this neither tracks a loading flag nor clears a refresh spinner.
     */
    public void setProgressStatus(boolean status) {
        int visibility = status?View.VISIBLE:View.INVISIBLE;
        if (mGoogleNow!=null)
            mGoogleNow.setVisibility(visibility);

        OnClickSafeListener.setBlock(status);
    }


    final class JavaScriptInterface {

        @JavascriptInterface
        public void setCommentText(String text) {
            Log.d(TAG, "Comment text:\n" + text);
            // Whether a node was passed at creation decides between creating a comment and
            // updating one.
            if (commentNode == null)
                addComment(text);
            else
                setComment(text);
        }
    }

    public void saveComment() {
        // Skips the save entirely when the activity is finishing or not running.
        if (!getActivity().isFinishing() && ActivityUtils.isActivityRunning(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressStatus(true);
                    // Only starts the page's save script; the text reaches Java only if the page
                    // then calls Android.setCommentText.
                    webView.loadUrl("javascript:saveComment()");
                }
            });
        }
    }

    protected void addComment(String comment) {
        // A new repository is created per request and pointed at the add view model, so that
        // model's observers get the reply.
        NetworkRepositoryCommentsEditor repo = new NetworkRepositoryCommentsEditor();
        repo.setC8ResponseLiveData(httpAddCommentViewModel);

        setProgressStatus(true);
        // Uses the same TAG_REQUEST that onPause later passes to NetworkRepository.disableSearch.
        repo.makeComment(TAG_REQUEST,comment, dataSheetUrl);
    }

    protected void setComment(String comment) {

        NetworkRepositoryCommentsEditor repo = new NetworkRepositoryCommentsEditor();
        // Replies go to the set view model, whose observer checks the response's success flag.
        repo.setC8ResponseLiveData(httpSetCommentViewModel);

        setProgressStatus(true);
        repo.setComment(comment,commentNode,TAG_REQUEST);
    }
}
