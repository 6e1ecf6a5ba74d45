/*
 * Tracks whether Wi-Fi and mobile data are connected by listening for connectivity broadcasts, and
 * starts the log uploader service whenever either state flips. One shared instance is built by the
 * context-taking getter, whose constructor registers the receiver; the no-argument getter returns
 * null until that has happened. Each broadcast passes through updateNetworkState, which updates
 * the two flags and reports whether either changed. unregisterConnectivityReceiver stops listening
 * and clears both flags.
 */
package com.teltario.loguploader.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionUtils {

	/**
	 * Shared instance, created only by getConnectionManager(Context).
	 */
	private static ConnectionUtils mConnectionManager = null;
	/**
	 * Context kept from the first creation and used to register, unregister and start the service.
	 */
	private static Context mContext;


	boolean mWIFI_ON = false;
	boolean mEMBEDDED_DATA_CALL_ON = false;
	boolean mIsRegisterConnectivityReceiver = false;
	public int mWifiRetry = 0;
	public String TAG = "ConnectionUtils";
	

	/**
	 * Holds the receiver's last result; updateNetworkState uses its own local of the same name
	 * instead.
	 */
	boolean changed = false;

	protected ConnectionUtils(Context context) {
		mContext = context;
		registerConnectivityReceiver();
	}

	public static ConnectionUtils getConnectionManager() {
		if (mConnectionManager == null) {
			return null;
		}
		return mConnectionManager;

	}

	/**
	 * Double-checked creation: only the context from the first call is kept, and later contexts
	 * are ignored.
	 */
	public static ConnectionUtils getConnectionManager(Context context) {
		if (mConnectionManager == null) {
			synchronized (ConnectionUtils.class) {
				if (mConnectionManager == null) {
					mConnectionManager = new ConnectionUtils(context);
				}
			}
		}
		return mConnectionManager;
	}

	public boolean updateNetworkState(Intent intent) {
		// An event tells of one network type: the other keeps its state.
		boolean mWifiState = mWIFI_ON;
		boolean m3gState = mEMBEDDED_DATA_CALL_ON;
		boolean changed = false;
		String action = intent.getAction();

		// Any other action leaves both flags untouched and returns false.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NetworkInfo netInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (netInfo != null) {
				// States other than CONNECTED or DISCONNECTED, such as CONNECTING, leave the flag
				// as it was.
				if (netInfo.getState() == NetworkInfo.State.CONNECTED
						&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					mWifiState = true;
				} else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED
						&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					mWifiState = false;
				}

				if (netInfo.getState() == NetworkInfo.State.CONNECTED
						&& netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					m3gState = true;
				} else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED
						&& netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					m3gState = false;
				}

				// Example: Wi-Fi off, then a CONNECTED Wi-Fi event sets mWifiState true, so the
				// flag is updated and true is returned; a repeat of the same event returns false.
				if (mWIFI_ON != mWifiState) {
					log("wifi is connected:" + mWifiState);
					mWIFI_ON = mWifiState;
					changed = true;
				}
				if (mEMBEDDED_DATA_CALL_ON != m3gState) {
					log("3g is connected:" + m3gState);
					mEMBEDDED_DATA_CALL_ON = m3gState;
					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * The guard flag stops the same receiver from being registered twice.
	 */
	private void registerConnectivityReceiver() {
		if (mIsRegisterConnectivityReceiver == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mConnectivityReceiver, intentFilter);
			mIsRegisterConnectivityReceiver = true;
		}
	}

	public void unregisterConnectivityReceiver() {
		if (mIsRegisterConnectivityReceiver == true) {
			mContext.unregisterReceiver(mConnectivityReceiver);
			mIsRegisterConnectivityReceiver = false;
		}
		// Flags are cleared so the getters report no connection once listening stops.
		mWIFI_ON = false;
		mEMBEDDED_DATA_CALL_ON = false;
	}

	public boolean getWifiState() {
		return mWIFI_ON;
	}

	public boolean getDataCallState() {
		return mEMBEDDED_DATA_CALL_ON;
	}

	// broadcast receiver to detect wifi/3g connectivity changes
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("Recieve connectivity changes");
			// Stored in the field rather than a local.
			changed = updateNetworkState(intent);
			if (changed) {
				Intent intent_change = new Intent("Connectivity-changed");
				// An explicit component sends the "Connectivity-changed" action only to the
				// uploader service.
				intent_change.setComponent(new ComponentName("com.teltario.loguploader", "com.teltario.loguploader.LogUploaderService"));
				mContext.startService(intent_change);
			}

		}

	};

	private void log(String log) {
		Log.d(TAG, log);
	}



}
