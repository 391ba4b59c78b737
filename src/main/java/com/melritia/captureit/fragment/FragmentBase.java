/*
 * Base class for the app's fragments that wires an optional swipe-to-refresh layout and a thin
 * progress bar found in the fragment's view, and logs an analytics "Enter"/"Exit" screen event
 * with the seconds spent between resume and pause. Subclasses call onMyViewCreated with their
 * inflated view, then toggle setProgressStatus around requests. A single main-thread Handler posts
 * the runnable that hides the refresh spinner. Requests tagged with TAG_REQUEST are stopped on
 * pause and detach, and the loading flag is cleared at the same time.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.captureit.R;
import com.melritia.captureit.util.ISelectedItem;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class FragmentBase extends Fragment implements IC8NodeListener, IFeedback {

    String TAG = "FragmentBase";

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment, normally the main thread where views may be touched.
     */
    private Handler handler = new Handler();
    SwipeRefreshLayout mRefresh;
    SmoothProgressBar mGoogleNow;
    protected double mStartTime;
    boolean loading = false;
    /**
     * The runtime class name, so each subclass gets its own tag; subclasses pass it to
     * C8WebService calls so stopHttpRequests can name those requests.
     */
    String TAG_REQUEST = getClass().getName();

    /**
     * Both views are optional; a layout without them leaves the fields null, and the later methods
     * check for null before using them.
     */
    public void onMyViewCreated(View parent, Bundle savedInstanceState) {
        mRefresh = parent.findViewById(R.id.swipeRefreshLayout);
        if (mRefresh != null) {
            mRefresh.setOnRefreshListener(refreshListener);
            mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500, R.color.md_orange_A100, R.color.md_red_A100);
        }
        mGoogleNow = parent.findViewById(R.id.google_now);
    }

    public void setProgressStatus(boolean progressStatus) {
        loading = progressStatus;
        int vis = progressStatus ? View.VISIBLE : View.INVISIBLE;
        if (mGoogleNow != null) {
            mGoogleNow.setVisibility(vis);
        }

        // The refresh spinner is only hidden when loading ends; turning progress on leaves it as
        // it is, and the thin bar carries the visible busy state.
        if (mRefresh != null && !progressStatus) {
            handler.post(stopRefreshing);
        }
    }

    /**
     * The spinner is hidden on the next loop pass right after the subclass hook runs, so the pull
     * gesture only triggers work and never stays spinning while a request runs.
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefreshTriggered();
            handler.post(stopRefreshing);
        }
    };

    /**
     * Don't forget to call this one
     */
    public void stopHttpRequests() {
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
        loading = false;
    }

    /**
     * Empty hook; subclasses override it to react to a pull-to-refresh.
     */
    void onSwipeRefreshTriggered() {
    }

    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            // Exceptions from setRefreshing, including a null layout, are printed rather than
            // thrown out of the posted runnable.
            try {
                mRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public IStyleDetail getActivityInterface() {
        // Casts the host activity, so a host that does not implement the interface throws
        // ClassCastException, and a detached fragment gets null.
        return (IStyleDetail) getActivity();
    }

    public ISelectedItem getActivityItemInterface() {
        return (ISelectedItem) getActivity();
    }

    @Override
    public void onNodeSelected(IC8Node node) {
        Log.d(TAG, "Node selected:" + node.toString());
    }

    @Override
    public void updateView() {
        Log.d(TAG, "updateView called");
    }

    @Override
    public void onMainAction(int code) {
        Log.d(TAG, "onMainAction called. pos:" + code);
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        // Start time for the dwell measurement read in onPause; the "Enter" event always reports 0
        // seconds.
        mStartTime = SystemClock.elapsedRealtime();
        FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Enter", 0);
        super.onResume();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Elapsed milliseconds turned into seconds: resumed at 10000 ms and paused at 13500 ms
        // gives 3.5.
        double timeSpent = (SystemClock.elapsedRealtime() - mStartTime)/ 1000.0;
        FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Exit", timeSpent);
        mStartTime = 0;
        stopHttpRequests();
    }

    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        stopHttpRequests();
    }
}
