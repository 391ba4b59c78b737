/*
 * Funnels clicks, long clicks and several menu-item callbacks into onSafeClick, which posts a
 * wrapped command to a Handler on the main looper rather than running it in place. The wrapper
 * built by setRunnable rejects the command, with a busy message and an analytics popup log, while
 * isBlocked is set or a previous command is still marked running. Otherwise it marks running, runs
 * the command, and through resetCmdRunning clears the mark 350 ms later. The flags and the handler
 * are static, so one command debounces every instance. disableUIBlocking makes block() leave
 * commands unblocked until enableUIBlocking.
 */
package com.melritia.libuic8.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

public class OnClickSafeListener implements View.OnClickListener, 
                                            View.OnLongClickListener, 
                                            MenuItem.OnMenuItemClickListener, 
                                            IconizedMenu.OnMenuItemClickListener,
                                            Toolbar.OnMenuItemClickListener,
                                            PopupMenu.OnMenuItemClickListener{

    public static final String INTENT_KEY_UNBLOCK_COMMANDS="OnClickSafeListener.unblock";

    private static final String TAG = "SafeClickListener";

    /**
     * Example: a command that finishes at time t leaves isCmdRunning true until t + 350 ms, and
     * any tap in that window gets the busy message.
     */
    public static final long BOUNCING_PARKINSON = 350;      // Delay (ms) before another command may run

    protected static final Object lock = new Object();

    protected static Handler handler;
    protected static boolean isCmdRunning;
    protected static boolean isBlocked;
    protected static boolean isBlockingDisabled;

    /**
     * Recorded by the callbacks before the command is posted, so the command can read the
     * triggering view or menu item through getView or getMenuItem.
     */
    protected View view;
    protected MenuItem menuItem;
    protected Runnable runnableWrapper;

    public OnClickSafeListener() {
    }

    public OnClickSafeListener(Runnable runnable) {
        setRunnable(runnable);
    }

    public OnClickSafeListener(Runnable runnable, MenuItem mi) {
        this(runnable);
        this.menuItem = mi;
    }

    /**
     * Returns true whenever a wrapper exists, even if the posted command is later rejected as busy
     * or blocked. It returns false only when setRunnable was never called, which menu callers then
     * see as an unhandled event.
     */
    public boolean onSafeClick(){
        if (runnableWrapper != null){
            try {

                getHandler().post(runnableWrapper);
            } catch(Throwable ex) {
                Log.e(TAG, "!!!!!!!!!Error onSafeClick", ex);
            }
            return true;
        } else {
            return false;
        }
    }

    public static Handler getHandler() {
        // Creates the handler on first use. Because it is bound to the main looper, every wrapped
        // command and every delayed reset runs on the main thread.
        if (handler==null || handler.getLooper()==null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        menuItem = item;
        return onSafeClick();
    }

    @Override
    public void onClick(View v) {
        view = v;
        onSafeClick();
    }

    @Override
    public boolean onLongClick(View v) {
        view = v;
        return onSafeClick();
    }

    public View getView() {
        return view;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public static boolean isCmdRunning() {
        return isCmdRunning;
    }

    public static boolean isBlocked() {
        return isBlocked;
    }

    public static void block() {
        // When blocking is disabled, this forces isBlocked to false instead of leaving it
        // unchanged.
        if (isBlockingDisabled == false) {
            isBlocked = true;
        }else{
            isBlocked = false;
        }
    }

    public static void unblock() {
        isBlocked = false;
    }

    public static void setBlock(boolean isBlock) {
        if (isBlock) {
            block();
        } else {
            unblock();
        }
    }

    /**
     * Turns UI blocking off, so that {@code block()} no longer blocks commands.
    */
    public static void disableUIBlocking() {
        isBlockingDisabled = true;
        unblock();                              // Just in case it was set to "isBlocked"
    }

    /**
     * See also: {@link #disableUIBlocking()}
    */
    public static void enableUIBlocking() {
        isBlockingDisabled = false;
    }

    public void setRunnable(final Runnable runnable) {
        // A wrapper is built even for a null runnable; onSafeClick then still returns true, and
        // the posted wrapper does nothing.
        runnableWrapper = new Runnable() {
            @Override
            public void run() {
                if (runnable == null) {
                    return;
                }
                // This check sits outside the try, so a blocked command returns without scheduling
                // a reset and leaves isCmdRunning untouched.
                if (isBlocked) {
                    Log.e(TAG, "Warning. Command blocked");
                    App.getApplication().showMsg(R.string.warning_busy);
                    FirebaseAnalyticsUtils.logPopup("SamOnClickSafeListener"+":"+this.getClass().getSimpleName(),App.getApplication().getC8user(), "Toast",null,App.getApplication().getResources().getString(R.string.warning_busy));
                    return;
                }
                try {
                    // This return is inside the try, so the finally still runs, and each rejected
                    // tap schedules another delayed reset.
                    if (isCmdRunning) {
                        App.getApplication().showMsg(R.string.warning_busy);
                        FirebaseAnalyticsUtils.logPopup("SamOnClickSafeListener"+":"+this.getClass().getSimpleName(),App.getApplication().getC8user(), "Toast",null,App.getApplication().getResources().getString(R.string.warning_busy));
                        return;
                    }
                    setupCmdRunning();

                    runnable.run();
                    // Removes every pending message on the shared handler, including commands
                    // queued while this one ran and resets from rejected taps. The finally posts
                    // the new reset afterwards, so that reset survives.
                    handler.removeCallbacksAndMessages(null);

                } catch (Throwable ex) {
                    Log.e(TAG, "Failed to run runnable", ex);
                } finally {
                    // Runs after success, failure and the busy return alike, so a command that
                    // throws still ends its running mark.
                    resetCmdRunning();
                }
            }
        };
    }

    static void setupCmdRunning() {
        isCmdRunning = true;
    }

    /**
     * The reset is posted with a delay rather than applied at once, which keeps further commands
     * rejected for BOUNCING_PARKINSON ms.
     */
    static void resetCmdRunning(){
        Runnable unblockRunnable = new Runnable() {
            @Override
            public void run () {
                isCmdRunning=false;
            }
        };
        getHandler().postDelayed(unblockRunnable, BOUNCING_PARKINSON);
    }

}
