package com.melritia.captureit.util;

import android.util.Log;

import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.keycloak.KeyCloakTokenRefresh;
import com.melritia.libuic8.util.LifeCycleManager;

/**
 * Manages activities life cycle updating session and providing opportunity to perform functions when app is moving to background.
 * Usage:
 * -set inside onPause() of every activity that has no relations with multi window support:
 *
 * 		LifeCycleManager.getInstance().processPause();
 *
 */
public class LifeCycleManagerCapture extends LifeCycleManager {

	private static final String TAG = "LifeCycleManagerCapture";
	private static LifeCycleManager me;
	/**
	 * The first call fixes the instance. It reuses the manager the App already holds and creates
	 * its own only when the App has none. Later changes on the App side are not picked up.
	 */
	public static LifeCycleManager getInstance(){
		if(me==null) {
			LifeCycleManager curLifeCycleManage = App.getApplication().getCurLifeCycleManage();
			if (curLifeCycleManage == null) {
				Log.d(TAG,"LifeCycleManagerCapture.New instance");
				me = new LifeCycleManagerCapture();
			}else{
				me=curLifeCycleManage;
			}
		}
		return me;
	}

	@Override
	public void processPause(){
		// For Keycloak users the base pause handling is skipped entirely.
		if(App.getApplication().getC8user().isKeycloak()) {
			return;
		}
		Log.d(TAG,"processPause.!c8user.isKeycloak() -> super.processPause()");
		super.processPause();
	}
	@Override
	public boolean onScreenOn(){
		boolean res=super.onScreenOn();
		if(res){
			// isLoggedIn is a Boolean and may be null, which counts as not logged in.
			Boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();
			if (isLoggedIn!=null&&isLoggedIn && App.getApplication().getC8user().isKeycloak()) {
				//check token refresh immediatly. Usually in sleep mode no refresh is send and http session invalid
				KeyCloakTokenRefresh.getInstance().stop();
				KeyCloakTokenRefresh.getInstance().startNow();
			}
		}

		return res;
	}
}
