/*
 * Base fragment with the same progress, refresh, analytics and request-cancelling behaviour as
 * FragmentBase, plus toolbar access, keyboard dismissal and no-op node-update and back hooks. It
 * shows an optional progress bar and swipe-to-refresh layout, logs screen enter and exit time to
 * Firebase Analytics, and cancels requests tagged with the subclass name on pause and detach.
 * Subclasses must call onMyViewCreated after inflating their view; until then toolbar, dummyView
 * and both progress views are null. One handler carries both the spinner-clearing runnable and the
 * delayed focus change used by closeFocus.
 */
package com.melritia.libuic8.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Base class for fragments
 */
public abstract class FragmentBaseOp extends Fragment implements IC8NodeListener,IFeedback, INodeUpdated {

    protected String TAG = FragmentBaseOp.class.getSimpleName();
    protected Handler handler = new Handler();
    protected SwipeRefreshLayout mRefresh;
    protected Menu menu;
    protected Toolbar toolbar;
    protected double mStartTime;
    protected SmoothProgressBar mGoogleNow;
    protected boolean loading=false;

    protected View dummyView;

    protected String TAG_REQUEST=getClass().getName();

    public void onMyViewCreated(View view, Bundle savedInstanceState) {
        // Looked up in the host activity's layout, not in this fragment's view. It requires an
        // attached activity and is null if that layout has no toolbar id.
        toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        dummyView = view.findViewById(R.id.dummy_view);

        if (dummyView != null) {
            // When this view gains focus, focus leaves any text field and the listener hides the
            // soft keyboard.
            dummyView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ActivityUtils.hideKeyboard(getActivity());
                    }
                }
            });
        }

        mGoogleNow = (SmoothProgressBar) view.findViewById(R.id.google_now);
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        if (mRefresh!=null) {
            mRefresh.setOnRefreshListener(refreshListener);
            mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500, R.color.md_orange_A100, R.color.md_red_A100);
        }

    }

    public void searchFIByName(String fiName) {

    }

    @Override
    public void setProgressStatus(boolean status) {
        Activity activity = getActivity();

        // Returns early when the fragment is detached or the activity is not running, so in that
        // case loading keeps its previous value and the views are left unchanged.
        if (activity == null || !ActivityUtils.isActivityRunning(activity))
            return;
        // Moves the work onto the UI thread, so callers on background threads can report progress.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = status;
                OnClickSafeListener.setBlock(status);

                int visibility = status?View.VISIBLE:View.INVISIBLE;
                if (mGoogleNow!=null)
                    mGoogleNow.setVisibility(visibility);
                // As in the refresh listener, clearing is posted through the handler rather than
                // done inline.
                if (mRefresh!=null && !status)
                    handler.post(stopRefreshing);
            }
        });
    }

    public void stopHttpRequests() {
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        loading=false;
        Log.d(TAG, "Stopped requests for " + TAG_REQUEST);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNodeSelected(IC8Node node) {
        Log.d(TAG, "Node selected." +(node!=null?"URL:" + node.toString():"NULL node"));
    }

    @Override
    public void updateView() {
        Log.d(TAG, "updateView called");
    }

    @Override
    public void onMainAction(int arg0) {
        Log.d(TAG, "onMainAction called. pos:" + arg0);
    }

    @Override
    public void onNodeUpdated(IC8Node node, int position) {
    }

    public boolean processOnBackEvent() {
        return false;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mStartTime =  SystemClock.elapsedRealtime();
        FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Enter", 0);
        super.onResume();

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Seconds since onResume; for example, 3200 ms apart gives 3.2.
        double timeSpan = (SystemClock.elapsedRealtime()-mStartTime)/1000.0d;

        FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Exit", timeSpan);
        mStartTime=0;
        // Pending requests are cancelled on every pause, so a resumed fragment must issue them
        // again.
        stopHttpRequests();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        // Cancels again for any requests started after the last pause.
        stopHttpRequests();
    }

    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefreshTriggered();
            // Clears the spinner right after the hook returns, independent of any work the hook
            // started.
            handler.post(stopRefreshing);
        }
    };

    /**
     * Protected no-op, so subclasses in any package may override it to react to a swipe.
     */
    protected void onSwipeRefreshTriggered() {

    };

    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            try {
                // mRefresh is still null if onMyViewCreated was never called. Failures are printed
                // and swallowed.
                if (mRefresh != null) mRefresh.setRefreshing(false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Moves focus to the dummy view when there is one, then hides the keyboard even when there is
     * none.
     */
    Runnable rChangeFocus = new Runnable() {
        @Override
        public void run() {
            if (dummyView != null)
                dummyView.requestFocus();
            ActivityUtils.hideKeyboard(getActivity());
        }
    };

    public void closeFocus() {
        // Runs on the handler after 10 ms rather than immediately, and each call queues another
        // run.
        handler.postDelayed(rChangeFocus, 10);
    }
}
