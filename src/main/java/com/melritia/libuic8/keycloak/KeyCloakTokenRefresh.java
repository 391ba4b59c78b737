/*
 * Keeps a Keycloak session alive by running refresh work on a background HandlerThread. start()
 * reads the period and expiration from PersistenceManager through update(), then posts
 * runTokenRefresh to run after the period minus 2 seconds; startNow() posts it at once.
 * runTokenRefresh checks connectivity and host resolution, then calls
 * ActivityUtils.doAuthTokenRefresh. On success, its listener queries the current session, stores
 * the token through processLoginResponse and calls start() again, so each completed cycle
 * schedules the next. Failures in the periodic path go to onFailure, which reports the error,
 * stops the thread and clears the singleton, while getRefreshTokenForOneTimeListener reports to a
 * caller's listener without rescheduling.
 */
package com.melritia.libuic8.keycloak;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.connectivity.NetworkConnectionStatus;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OperationResultDefault;

import java.net.InetAddress;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for keeping keycloak session alive
 * It periodically runs keycloak session update request
 */
public class KeyCloakTokenRefresh {
    private static final String TAG  = "KeyCloakTokenRefresh";

    /**
     * Set true by start and startNow and false by stop. The success listener checks it before
     * querying the session and again before rescheduling, so a stop that arrives while a request
     * is in flight ends the cycle.
     */
    private boolean isRunning;
    private int period;     //period of the token refresh in seconds
    /**
     * Only logged. Scheduling in start uses period alone.
     */
    private long expiration; //expiration of the keycloak session in seconds 

    /**
     * Reset to null by stop and onFailure, so getInstance after either builds a new instance,
     * which runs update() again in its constructor.
     */
    private static KeyCloakTokenRefresh me;
    /**
     * Both are created lazily by start or startNow and reused across cycles. stop quits the thread
     * and nulls both, so the next start builds new ones.
     */
    HandlerThread handlerThread;
    Handler handler;

    /**
     * singleton
     * getter instance method
     */

    public static final KeyCloakTokenRefresh getInstance (){
        // Because stop() clears me, a call after a stop may return a different object than an
        // earlier call did.
        if (me==null) {
            me = new KeyCloakTokenRefresh();
        }
        return me;
    }


    /**
     * constructor
     * needs to be singleton
     * it loads the refresh period and expiration from the persistence
     */
    private KeyCloakTokenRefresh(){
        Log.d(TAG,"KeyCloakTokenRefresh()");
        // update() throws RuntimeException when either persisted value is negative, so
        // construction, and with it getInstance, fails until both values are stored.
        update();
    }

    /**
     * Handler routine that does token refresh and arranges next update after the useful token lifetime after successful refresh
     */
    public void runTokenRefresh(){
        Log.d(TAG,"runTokenRefresh()");

        // Runs on the handler thread. Returning after onFailure posts nothing new, so the periodic
        // cycle ends here.
        if (!NetworkConnectionStatus.getInstance().isConnected()){
            onFailure(App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_NO_INTERNET_CONNECTION));
            return;
        }

        final C8User c8user = App.getApplication().getC8user();
        String url = c8user.getServerURL();
        try {
            // check that the server host can be resolved
            InetAddress.getByName(new URL(url).getHost());
        } catch (Throwable thr) {
            // Catching Throwable covers both a malformed URL and a host that does not resolve.
            // Either one ends the cycle with the server_unknown message.
            Log.e(TAG, "InetAddress.getByName(new URL(url).getHost()) exception:", thr);
            onFailure(App.getApplication().getString(com.melritia.libuic8.R.string.server_unknown, url));
            return;
        }

        // Rescheduling happens only inside this listener's session-query success path.
        ActivityUtils.doAuthTokenRefresh(getRefreshTokenListener(c8user));
    }

    /**
     * process JSON data that a successful login revalidates
     * @param jsonObject =  json response from the type login call
     * @param fullReLogin = true for regular login, false for session refresh
     * @throws JSONException
     */
    void processLoginResponse(JSONObject jsonObject, boolean fullReLogin) throws JSONException {
        C8User user = App.getApplication().getC8user();

        user.setServerResponse(jsonObject.toString());
        // Takes the first element of NODES.ResultNode. A missing key or an empty array throws
        // JSONException, which both shown callers catch and turn into a failure.
        JSONObject rs = jsonObject.getJSONObject("NODES").getJSONArray("ResultNode").getJSONObject(0);
        String userInfo = rs.getString("UserInfo");
        user.setUserInfo(userInfo);
        // Both shown callers pass false, so the token is read from the "$URL" key.
        user.setSessionToken(rs.getString(fullReLogin ? "SecurityToken" : "$URL"));
    }

    /**
     * manage to launch login screen or exit
     * @param response the response from login request
     */
    public void processFailedResponse(C8Response response) {
        // With a null response the inspection is skipped. onFailure runs with the fixed message in
        // every case, so the session-error check only changes what is logged.
        if (response != null)
            try {
                JSONObject jsonObject = response.getJsonObject();

                if (VolleyHttpClient.isSessionError(jsonObject))
                    Log.d(TAG, "user session error -> open login screen");
                else
                    Log.d(TAG, "some unknown error on user session open login screen");
            }
            catch (Throwable thr) {
                Log.e(TAG," loginRequest processing exception", thr);
            }

        onFailure("User session ping failed");
    }

    public void onFailure(String msg) {
        Log.d(TAG, "onFailure()");

        // The error is reported before stop() tears down the handler.
        ActivityUtils.onKeyCloakError(msg);
        stop();                 //with needed restart this object will be recreated on a further getInstance call
        me = null;
    }


    /**
     * stops session storage refresh process
     */
    public void stop(){
        Log.d(TAG,"stop()");
        try {

            if (handler != null) {
                // Passing null removes every pending runnable and message, so no scheduled refresh
                // fires after stop.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
        } catch(Throwable thr) {
            Log.e(TAG,"!!!!!!!!!!!!Error.onFailure. Problem quitting", thr);
        }
        isRunning = false;
        // Other holders of this object can still call it, but getInstance will now create a fresh
        // instance.
        me = null;
    }

    /**
     * Starts/re-starts this instance of token refresh process
     */
    public void start(){
        Log.d(TAG,"start()");
        isRunning = true;

        if (handlerThread == null) {
            handlerThread = new HandlerThread("KeyCloakTokenRefresh");
            handlerThread.start();
        }

        // getLooper is called only after handlerThread.start(), so the handler binds to the
        // running thread's looper.
        if (handler==null)
            handler = new Handler(handlerThread.getLooper());

        // Re-reading each cycle lets a newly persisted period take effect on the next schedule.
        update();
        // For period 300 the delay is 298 * 1000 = 298000 ms. For a period of 0 or 1 the delay is
        // negative, and Handler treats that as zero, so the refresh runs immediately.
        // milliSecondsToRefresh is (expiration - 2) seconds in ms and is used only in the log.
        final long milliSecondsToRefresh = (expiration - 2)*1000, milliSecondsPeriod = (period-2)*1000L; //refresh 2 sec before

        Log.d(TAG,"Next token update after " + (period-2) + " seconds or approximately at " +
                ActivityUtils.getModifiedDate(milliSecondsToRefresh));

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                runTokenRefresh();
            }
        };

        // Runnables already queued are not cancelled here, so each call adds one pending refresh.
        // The success path calls start once per completed refresh.
        handler.postDelayed(runnable,milliSecondsPeriod);
    }

    /**
     * Starts/re-starts this instance of token refresh process and refreshes immediately
     */
    public void startNow(){
        Log.d(TAG,"startNow()");
        isRunning = true;

        if (handlerThread == null) {
            handlerThread = new HandlerThread("KeyCloakTokenRefresh");
            handlerThread.start();
        }

        if (handler==null)
            handler = new Handler(handlerThread.getLooper());

        update();


        Log.d(TAG,"token update now ");

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                runTokenRefresh();
            }
        };

        // Runs runTokenRefresh as soon as the looper reaches it. Later cycles are scheduled
        // through start() from the success listener.
        handler.post(runnable);
    }


    /**
     * updates from the persistence the agreed refresh period
     */
    private void update() {
        Log.d(TAG,"update()");

         //period of the token refresh in seconds
        int per = PersistenceManager.getInstance().getKeycloakSessionTokenPeriod();
        // Only negative values are rejected. Zero is accepted as a period.
        if (per < 0)
            throw new RuntimeException("Keycloak token refresh period is not known");
        else
            period = per;
        Log.d(TAG,"Updated period " + period + " seconds");

        //expiration of the keycloak session in seconds
        long exp = PersistenceManager.getInstance().getKeycloakSessionTokenExpiration();
        if (exp < 0)
            throw new RuntimeException("Keycloak token expiration time is not known");
        else
            expiration = exp;
        // Expiration is in seconds, so it is multiplied by 1000 to get milliseconds for
        // formatting.
        Log.d(TAG,"Updated expiration " + ActivityUtils.getModifiedDate(expiration*1000));
    }

    /**
     * get refresh of token status
     */
    public boolean isIsRunning(){ return isRunning;}


    /**
     * get refresh period in seconds
     */
    public int getPeriod(){ return period;}

    /**
     * get expiration the token in seconds after 1970
     */
    public long getExpiration(){ return expiration;}

    /**
     * This listener is the periodic path: its success branch reschedules through start(), and each
     * of its failure branches ends in onFailure.
     */
    public IOperationResult getRefreshTokenListener(final C8User user) {

        return new OperationResultDefault() {
            @Override
            public void onOpOk(IRequestInfo procid) {

                // If stop() ran while the token refresh was in flight, the session query is
                // skipped and stop() is called again.
                if (isRunning)
                    C8WebService.getInstance().getKeycloakCurrentSession(TAG, user.getServerURL(), new DefaultHttpResponseListener() {
                        @Override
                        public void requestDidFinishWithResponse(C8Response c8Response) {
                            Log.d(TAG , "getKeycloakCurrentSession requestDidFinishWithResponse");
                            final JSONObject jsonObject = c8Response.getJsonObject();
                            // Both a parsed JSON body and the success flag are required. Anything
                            // else goes through processFailedResponse, which ends the cycle.
                            if (jsonObject != null && c8Response.isSuccessed()) {
                                Log.d(TAG , "getKeycloakCurrentSession ping succeeded");
                                try {
                                    processLoginResponse(jsonObject, false);
                                    // This call is what makes the refresh periodic. It schedules
                                    // the next run one period minus 2 seconds from now.
                                    if (isRunning)
                                        start();
                                }
                                catch (Throwable thr) {
                                    Log.e(TAG , "Login processing failed", thr);
                                    // Parsing errors, such as a missing NODES key, end the cycle
                                    // with the exception message.
                                    onFailure(thr.getMessage());
                                }
                            } else {
                                Log.d(TAG , "getKeycloakCurrentSession ping returns failure");
                                processFailedResponse(c8Response);
                            }
                        }

                        @Override
                        public void requestDidFailWithError(C8Response c8Response) {
                            Log.d(TAG , "getKeycloakCurrentSession requestDidFailWithError");
                            super.requestDidFailWithError(c8Response);
                            // After the base listener's handling, a transport error ends the cycle
                            // in the same way as a failed response.
                            processFailedResponse(c8Response);
                        }
                    });
                else
                    stop();
            }
            @Override
            public void onOpFailed(String errorMsg) {
                onFailure(errorMsg);
            }
        };
    }

    /**
     * Never checks isRunning and never calls start, stop or onFailure. Every outcome goes only to
     * the caller's listener, which may be null.
     */
    public IOperationResult getRefreshTokenForOneTimeListener(final C8User user,  final IOperationResult listener) {

        return new OperationResultDefault() {
            @Override
            public void onOpOk(IRequestInfo procid) {

                C8WebService.getInstance().getKeycloakCurrentSession(TAG, user.getServerURL(), new DefaultHttpResponseListener() {
                    @Override
                    public void requestDidFinishWithResponse(C8Response c8Response) {
                        Log.d(TAG , "getKeycloakCurrentSession requestDidFinishWithResponse");
                        final JSONObject jsonObject = c8Response.getJsonObject();
                        if (jsonObject != null && c8Response.isSuccessed()) {
                            Log.d(TAG , "getKeycloakCurrentSession ping succeeded");
                            try {
                                processLoginResponse(jsonObject, false);
                                // Passes null as the request info.
                                if (listener != null)
                                    listener.onOpOk(null);
                            }
                            catch (Throwable thr) {
                                Log.e(TAG , "Login processing failed", thr);
                                if (listener != null)
                                    listener.onOpFailed(thr.getMessage());
                            }
                        } else {
                            Log.d(TAG , "getKeycloakCurrentSession ping returns failure");
                            if (listener != null) {
                                // This default message is used when the response is null or when
                                // extracting the server's error string throws.
                                String errorString = "Refresh failed";
                                if (c8Response != null)
                                    try {
                                        errorString = ActivityUtils.getResponseErrorString(c8Response.getJsonObject());
                                    }
                                    catch (Throwable thr) {
                                        Log.e(TAG, " loginRequest processing exception", thr);
                                    }
                                listener.onOpFailed(errorString);
                            }
                        }
                    }

                    @Override
                    public void requestDidFailWithError(C8Response c8Response) {
                        Log.d(TAG , "getKeycloakCurrentSession requestDidFailWithError");
                        super.requestDidFailWithError(c8Response);
                        // A transport error is reported to the listener; any periodic refresh is
                        // left as it is.
                        if (listener != null)
                            listener.onOpFailed("Refresh failed");
                    }
                });
            }

             @Override
            public void onOpFailed(String errorMsg) {
                 // A failure of the token refresh itself is forwarded unchanged, and no session
                 // query is made.
                 if (listener != null)
                    listener.onOpFailed(errorMsg);
             }
        };
    }
}
