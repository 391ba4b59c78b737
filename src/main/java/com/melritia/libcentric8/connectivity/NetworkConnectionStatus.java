/*
 * Tracks device connectivity through two channels. A receiver for the connectivity-change
 * broadcast records the last NetworkInfo and its arrival time, then forwards it to registered
 * listeners. A default-network callback keeps a connected flag and the active Network.
 * startBroadcastReceiver starts both; stopBroadcastReceiver unregisters only the receiver.
 * isConnected reads the system's active network at call time, while isReconnecting compares it
 * with the last broadcast value. Static helpers build log text and probe a URL over HTTP.
 */
package com.melritia.libcentric8.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.server.VolleyHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to monitor the connectivity status of the device.
 * May use either ConnectionStatusManager (based on BroadcastReceiver that is not the most reliable),
 * or ConnectivityManager.
 */
public class NetworkConnectionStatus {
	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static NetworkConnectionStatus me;
	private ConnectionStatusManager connectionStatusManager;
	/**
	 * Synchronized wrapper. notifyListeners also locks it while iterating, so add and remove wait
	 * until a notification round finishes.
	 */
	private List<IConnectStatusListener> listeners=Collections.synchronizedList(new ArrayList<IConnectStatusListener>(10));
	/**
	 * Set by onAvailable and compared in onLosing and onLost, so losing some other network does
	 * not clear the flag.
	 */
	Network activeNetwork = null;
	private boolean isConnectedConnectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	public static final long WAIT_RECONNECT = 20000L;	// 20 seconds
	/**
	 * In milliseconds; getStatus uses it for both the connect and read timeouts.
	 */
	public static final int REACHEABILITY_TEST_TIMEOUT = 3000;
	private static String TAG = "NetworkConnectionStatus";

	/**
	 * Receiver for the connectivity-change broadcast. Its fields hold the last reported
	 * NetworkInfo and the time the last broadcast arrived, including broadcasts without extras.
	 */
	private class ConnectionStatusManager extends BroadcastReceiver {
		NetworkInfo lastInfo;
		long lastTime;

		public ConnectionStatusManager(){
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			lastTime = System.currentTimeMillis();
			Log.i(TAG,"onReceive Action:"+intent.getAction()+" Component:"+intent.getComponent());
			Bundle bundle = intent.getExtras();

			if(bundle!= null) {
				Log.i(TAG, "Status details before change:\n"+((lastInfo!=null)?lastInfo.toString():" No previous connection info"));
				// The new info replaces lastInfo before listeners run, so a listener calling
				// isReconnecting already sees it. A broadcast without extras still notifies
				// listeners, with null.
				lastInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				Log.i(TAG, "Status details after change:\n"+((lastInfo!=null)?lastInfo.toString():" !!!New connection info is null!!!!!"));
			}else{
				Log.e(TAG, "!!!!!!!!!!!!!! Network status with null extras bundle");
				lastInfo=null;
			}
			notifyListeners(lastInfo);

		}

		public NetworkInfo getLastInfo() {
			return lastInfo;
		}

		long getLastTime(){
			return lastTime;
		}
	}

	public static NetworkConnectionStatus getInstance(){
		if(me==null){
			me=new NetworkConnectionStatus();
		}
		return me;
	}

	private NetworkConnectionStatus(){
		connectionStatusManager=new ConnectionStatusManager();
	}


	/**
	 * Starts both channels. The callback part re-registers itself, replacing any earlier callback
	 * from this object.
	 */
	public void startBroadcastReceiver(){
		// to receive broadcasts from connection manager
		VolleyHttpClient.getContext().registerReceiver(connectionStatusManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		Log.i(TAG,"Started Connection Manager broadcast receiver");

		registerNetworkCallback();

	}

	/**
	 * Leaves the network callback registered. Calling this without a prior start makes
	 * unregisterReceiver throw IllegalArgumentException.
	 */
	public void stopBroadcastReceiver(){
		VolleyHttpClient.getContext().unregisterReceiver(connectionStatusManager);

		Log.i(TAG,"Stopped Connection Manager broadcast receiver");

	}

	/**
	 * This helper and the two below each return a one-line description. They write "is null" for a
	 * null argument and catch any Throwable, so building log text never throws.
	 */
	static public String logNetwork(Network network) {
		StringBuilder builder = new StringBuilder(200);
		builder.append(" Network info.");
		if (network == null) {
			builder.append("is null");
		} else {
			try {
				builder.append("toString(id):").append(network.toString());
				builder.append(". class:").append(network.getClass().toString());
			}catch(Throwable e){
				Log.e(TAG, "!!!!!!!!!!!!!!Error in LogNetwork:", e);
				builder.append("Failed to get network info:"+e.getMessage());
			}
		}
		return builder.toString();
	}

	static public String logNetworkCapabilities(NetworkCapabilities networkAttrs) {
		StringBuilder builder = new StringBuilder(200);
		builder.append(" NetworkCapabilities info.");
		if (networkAttrs == null) {
			builder.append("is null");
		} else {
			try {
				builder.append("toString:").append(networkAttrs.toString());
				builder.append(". class:").append(networkAttrs.getClass().toString());
			}catch(Throwable e){
				Log.e(TAG, "!!!!!!!!!!!!!!Error in logNetworkCapabilities:", e);
				builder.append("Failed to get logNetworkCapabilities info:"+e.getMessage());
			}
		}
		return builder.toString();
	}

	public static String logLinkProperties(LinkProperties linkProperties) {
		StringBuilder builder = new StringBuilder(200);
		builder.append(" logLinkProperties info.");
		if (linkProperties == null) {
			builder.append("is null");
		} else {
			try {
				builder.append("toString:").append(linkProperties.toString());
				builder.append(". class:").append(linkProperties.getClass().toString());
			}catch(Throwable e){
				Log.e(TAG, "!!!!!!!!!!!!!!Error in logLinkProperties:", e);
				builder.append("Failed to get logLinkProperties info:"+e.getMessage());
			}
		}
		return builder.toString();
	}

	public void registerNetworkCallback(){
		try {
			// Reset before registering, so it reads false until onAvailable fires for the new
			// callback.
			isConnectedConnectivityManager=false;
			ConnectivityManager cm = (ConnectivityManager) VolleyHttpClient.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Removing the previous callback first keeps at most one callback from this object
			// registered.
			if(networkCallback!=null){
				cm.unregisterNetworkCallback(networkCallback);
				networkCallback=null;
			}
			ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					Log.i(TAG, "--- ConnectivityManager onAvailable."+logNetwork(network));
					super.onAvailable(network);
					isConnectedConnectivityManager=true;
					activeNetwork = network;
				}

				@Override
				public void onLosing(Network network, int maxMsToLive) {
					Log.i(TAG, "--- ConnectivityManager onLosing. maxMsToLive:"+maxMsToLive+logNetwork(network));
					super.onLosing(network, maxMsToLive);
					if(network!=null && network.equals(activeNetwork)) {
						isConnectedConnectivityManager = false;
					}
				}

				@Override
				public void onLost(Network network) {
					Log.i(TAG, "--- ConnectivityManager onLost."+logNetwork(network));
					super.onLost(network);
					if(network!=null && network.equals(activeNetwork)) {
						isConnectedConnectivityManager = false;
					}
				}

				@Override
				public void onUnavailable() {
					Log.i(TAG, "--- ConnectivityManager onUnavailable.");
					super.onUnavailable();
					isConnectedConnectivityManager=false;
				}

				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					Log.i(TAG, "--- ConnectivityManager onCapabilitiesChanged.Before."+logNetwork(network)+logNetworkCapabilities(networkCapabilities));
					super.onCapabilitiesChanged(network, networkCapabilities);
					Log.i(TAG, "--- ConnectivityManager onCapabilitiesChanged.After."+logNetwork(network)+logNetworkCapabilities(networkCapabilities));
				}

				@Override
				public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
					Log.i(TAG, "--- ConnectivityManager onLinkPropertiesChanged."+logNetwork(network)+logLinkProperties(linkProperties));
					super.onLinkPropertiesChanged(network, linkProperties);
				}

				@Override
				public void onBlockedStatusChanged(Network network, boolean blocked) {
					Log.i(TAG, "--- ConnectivityManager onBlockedStatusChanged:"+blocked+logNetwork(network));
					super.onBlockedStatusChanged(network, blocked);
				}
			};
			// The callback is saved only after registration succeeds, so a failure leaves
			// networkCallback null and the flag false.
			cm.registerDefaultNetworkCallback(callback);
			networkCallback=callback;
			Log.i(TAG,"Started registerNetworkCallback");

		}catch(Throwable e){
			Log.e(TAG, "!!!!!!!!!!Error registerNetworkCallback", e);
			isConnectedConnectivityManager=false;
		}
	}
	/**
	 * Null is rejected with false. Duplicates are allowed, and such a listener is notified once
	 * per copy.
	 */
	public boolean addListener(IConnectStatusListener listener){
		if(listener==null){
			return false;
		}
		return listeners.add(listener);
	}
	public boolean removeListener(IConnectStatusListener listener){
		if(listener==null){
			return false;
		}
		return listeners.remove(listener);
	}

	/**
	 * A listener that throws is logged and skipped, so the others still receive the update.
	 */
	private void notifyListeners(NetworkInfo netInfo){
		synchronized (listeners) {
			for (IConnectStatusListener listener : listeners) {
				try {
					listener.connectStatusChanged(netInfo);
				} catch (Throwable e) {
					Log.e(TAG, "!!!!!!!!!!! Error when notifying connection status listener " + listeners.getClass().getName(), e);
				}
			}
		}
	}


	public ConnectivityManager getPhoneConnectivityManager() {
		return (ConnectivityManager) VolleyHttpClient.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns true only when the active network is connected now and the last broadcast info is
	 * missing or was not connected. For example, after a broadcast records a disconnect and the
	 * network comes back, this stays true until a new broadcast or resetStatus replaces lastInfo.
	 */
	public boolean isReconnecting(){
		NetworkInfo info = getActiveNetworkInfo();
		if(info==null){
			return false;
		}

		if(!info.isConnected()){
			Log.d(TAG,"!!!!!!!!!!!!!No connection. Current connection state:"+info.getState().name());
			return false;
		}
		Boolean prevIsConnected=null;
		if(connectionStatusManager.lastInfo!=null){
			prevIsConnected=connectionStatusManager.lastInfo.isConnected();
		}
		long curTime=System.currentTimeMillis();
		long lastTime=connectionStatusManager.lastTime;
		if(prevIsConnected==null || !prevIsConnected){
			return true;
		}
		return false;
	}

	/**
	 * To reset disconnected state when switching off, then on wifi/mobile data in airplane mode
	 */
	public void resetStatus(){
		// Copying the current active info into lastInfo makes isReconnecting return false while
		// the network stays connected.
		connectionStatusManager.lastInfo=getActiveNetworkInfo();
	}

	/**
	 * The method should return false immediately after enabling Wi-Fi(See not below).
	 * It takes some time to switch off/on wi-fi because the device needs to obtain IP address, call the system backend, and notify all the processes
	 * about the network change. Then those backend processes need to to process the change event and similarly cascade again the change to other processes.
	 * It takes a few milliseconds.
	 * @return true if the active network is connected
	 */
	public boolean isConnected(){
		// Answers from the system's active network at call time, not from the stored broadcast or
		// callback state.
		NetworkInfo info = getActiveNetworkInfo();
		if(info==null){
			return false;
		}

		boolean isConnected = info.isConnected();
		if(!isConnected){
			Log.d(TAG,"!!!!!!!!!!!!!No connection. Current connection state:"+info.getState().name());
		}
		return isConnected;
	}

	void showAlert(){
		int duration = Toast.LENGTH_LONG;
		Toast.makeText(VolleyHttpClient.getContext(), R.string.alert_reconnect, duration).show();
	}

	public long getLastTimeConnectionChange(){
		return connectionStatusManager.getLastTime();
	}

	public NetworkInfo getActiveNetworkInfo() {
		return getPhoneConnectivityManager().getActiveNetworkInfo();
	}

	/**
	 * @param address
	 * @return true if HTTP status code is 200, false in all other cases
	 * @throws IOException
	 */
	static public boolean getStatus(String address) throws IOException
	{
		// Two attempts are always made, even after a 200. code keeps the last status obtained, and
		// an attempt that throws leaves it unchanged; for example, a 200 followed by a timeout
		// still returns true.
		HttpURLConnection connection=null;
		String status="";
		int code=0;
		for(int tryCount=0; tryCount<2; tryCount++){
			try
			{
				URL url = new URL(address);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(REACHEABILITY_TEST_TIMEOUT);
				connection.setReadTimeout(REACHEABILITY_TEST_TIMEOUT);
				// Checked before connect, so this normally logs false.
				Log.d(TAG, " ======Start HTTP ping. "+"IsAlreadyConnected="+isConnected(connection));
				connection.connect();
				Log.d(TAG, " ======Reading HTTP ping");
				code = connection.getResponseCode();
				if (code == 200) {
					status = "-> Green <-\tCode: " + code;
				} else {
					status = "-> Yellow <-\tCode: " + code;
				}
			}catch(Throwable e){
				status = "-> Red <-\t Exception: " + e.getMessage();

			}finally{
				if(connection!=null){
					connection.disconnect();
				}
			}
		}
		// connection is the last one opened and is already disconnected here. If no attempt opened
		// one, it is null and isConnected returns false.
		Log.i(TAG, address+"--- Microservices Connected:"+isConnected(connection)+"HTTP Status:"+status);
		return (code==200);
	}
	/**
	 * setDoOutput throws IllegalStateException once a URLConnection is connected. Re-setting the
	 * current value therefore acts as a probe: true if connected, false otherwise or on any other
	 * error.
	 */
	static public boolean isConnected(URLConnection connection){
		try{
			boolean doOutput=connection.getDoOutput();
			connection.setDoOutput(doOutput);
		}catch (java.lang.IllegalStateException e){
			return true;
		}catch(Throwable e){
			Log.e(TAG, "!!!!!!!!!!!Error isConnected", e);
			return false;
		}
		return false;
	}

}
