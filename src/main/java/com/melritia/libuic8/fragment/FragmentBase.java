/*
 * Base fragment that wires an optional progress bar and swipe-to-refresh layout, reports screen
 * enter and exit with elapsed time to Firebase Analytics, and cancels its tagged network requests
 * when paused or detached. Subclasses must call onMyViewCreated with their inflated view before
 * any progress or refresh handling can act, since both views start null. setProgressStatus and the
 * refresh listener share one handler-posted runnable that clears the refresh spinner.
 */
package com.melritia.libuic8.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class FragmentBase extends Fragment implements IC8NodeListener, IFeedback {

    protected String TAG = FragmentBase.class.getSimpleName();

    protected SwipeRefreshLayout mRefresh;
    ProgressDialog progressdialog;
    protected double mStartTime;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();
    protected SmoothProgressBar mGoogleNow;
    protected boolean loading=false;

    /**
     * Not a lifecycle override, so a subclass must call it itself. Either view may be absent from
     * the layout and then stays null, which every later use checks.
     */
    public void onMyViewCreated(View view, Bundle savedInstanceState) {
        mGoogleNow = (SmoothProgressBar) view.findViewById(R.id.google_now);
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        if (mRefresh!=null) {
            mRefresh.setOnRefreshListener(refreshListener);
            mRefresh.setColorSchemeResources(R.color.md_blue_500, R.color.md_green_500, R.color.md_orange_A100, R.color.md_red_A100);
        }
    }

    /**
     * Uses the runtime subclass name, so each concrete fragment cancels only requests issued under
     * its own tag.
     */
    protected String TAG_REQUEST=this.getClass().getName();
    public void setProgressStatus(boolean status) {
        loading = status;
        // INVISIBLE rather than GONE keeps the bar's layout space, so content does not shift when
        // loading toggles.
        int visibility = status?View.VISIBLE:View.INVISIBLE;
        if (mGoogleNow!=null)
            mGoogleNow.setVisibility(visibility);
        if (mRefresh!=null && !status) {
            // Only clearing is handled here; passing true never turns the refresh spinner on.
            handler.post(stopRefreshing);
        }
        OnClickSafeListener.setBlock(status);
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

    public IStyleDetail getActivityInterface() {
        // Throws ClassCastException if the host activity does not implement IStyleDetail, and
        // returns null when the fragment is not attached.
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
    public void onMainAction(int idx) {
        Log.d(TAG, "onMainAction called. pos:" + idx);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The start time is set before the Enter event so that onPause can measure the visit.
        mStartTime =  SystemClock.elapsedRealtime();
        FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Enter", 0);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Converts milliseconds to seconds: resumed at 5000 ms and paused at 12500 ms gives 7.5.
        double timeSpan = (SystemClock.elapsedRealtime()-mStartTime)/1000.0d;

        FirebaseAnalyticsUtils.logScreen(this.getClass().getSimpleName(), App.getApplication().getC8user(), "Exit", timeSpan);
        mStartTime=0;
        stopHttpRequests();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        // Cancels again in case requests were issued after onPause.
        stopHttpRequests();
    }

    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefreshTriggered();
            // The spinner is cleared right after the hook returns, whether or not the work the
            // hook started has finished.
            handler.post(stopRefreshing);
        }
    };

    /**
     * Package-private no-op, so only subclasses in this package can override it.
     */
    void onSwipeRefreshTriggered() { };

    private final Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            try {
                if (mRefresh != null) mRefresh.setRefreshing(false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };
}
