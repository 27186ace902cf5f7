/*
 * currentUDID and updateBFGUDID both go through readUDID. It returns the stored value, or hashes
 * the secure Android ID (or a random UUID when that is absent) and writes the result to the
 * settings, so later reads find it. The instance caches the value in mUDID under the class lock.
 * startNotifiers and stopNotifiers pair a receiver registration on the application context with
 * its removal. destroy unregisters and drops pending posts before clearing the instance.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Keeps the device's BFG UDID (a SHA-1 hex string, stored in the settings) and the notifiers
 * that run while the application is in the foreground: the connectivity receiver, which posts
 * kBFGReachabilityChangedNotification with the new reachability status.
 */
public class bfgUDIDManager {

	private static final String TAG = "bfgUDIDManager";

	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";
	public static final String REACHABILITY_CHANGED_NOTIFICATION = "kBFGReachabilityChangedNotification";
	private static final String UDID_SETTING = "bfgudid";

	private static bfgUDIDManager z_sharedInstance = null;

	private String mUDID = null;
	private Context mReceiverContext = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver mReachabilityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registering for this sticky broadcast replays the last connectivity change at once;
			// that replay is skipped, so only later changes are posted.
			if (!isInitialStickyBroadcast()) {
				// The status is read afresh instead of from the intent, and the notification
				// carries the int 0, 1 or 2 as its object.
				int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
				NSNotificationCenter.defaultCenter().postNotification(
						NSNotification.notificationWithName(REACHABILITY_CHANGED_NOTIFICATION, status), 0);
			}
		}
	};

	public static synchronized bfgUDIDManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static synchronized void destroy() {
		if (z_sharedInstance != null) {
			z_sharedInstance.stopNotifiers();
			// Drops a UDID update still queued on the main looper, so it cannot run after the
			// instance is cleared.
			z_sharedInstance.mHandler.removeCallbacksAndMessages(null);
			z_sharedInstance = null;
		}
	}

	/**
	 * The device's UDID: the stored one, else a new one that is stored; null without a context.
	 */
	public static synchronized String currentUDID() {
		bfgUDIDManager manager = sharedInstance();
		// Only the first call reads; later calls return the cached value until updateBFGUDID
		// replaces it.
		if (manager.mUDID == null) {
			manager.mUDID = manager.readUDID();
		}
		return manager.mUDID;
	}

	/**
	 * Settles the UDID on the main thread's next turn, posts BFUDID_NOTIFICATION_UPDATED with
	 * whether there is one, and restarts the notifiers.
	 */
	public void updateBFGUDID() {
		// startNotifiers unregisters any earlier registration first, so repeated calls leave a
		// single receiver.
		startNotifiers();
		mHandler.post(new Runnable() {
			public void run() {
				String udid = readUDID();
				// Assigned under the class lock, the same lock the static synchronized currentUDID
				// holds, so the two do not interleave.
				synchronized (bfgUDIDManager.class) {
					mUDID = udid;
				}
				Log.d(TAG, "BFG UDID " + udid);
				NSNotificationCenter.defaultCenter().postNotification(
						NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, Boolean.valueOf(udid != null)), 0);
			}
		});
	}

	private String readUDID() {
		String udid = bfgSettings.getString(UDID_SETTING, null);
		if (udid == null) {
			Context context = bfgManager.getWorkingContext();
			if (context == null) {
				return null;
			}
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				// Without an Android ID, a random UUID is hashed; it stays fixed only because it
				// is stored below.
				udid = bfgUtils.sha1StringAsHex(androidId != null ? androidId : UUID.randomUUID().toString());
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "No SHA-1 for the UDID: " + e);
				return null;
			}
			// Stored and written at once, so later calls and later runs read the same UDID.
			bfgSettings.set(UDID_SETTING, udid);
			bfgSettings.write();
		}
		return udid;
	}

	private void startNotifiers() {
		stopNotifiers();
		Context context = bfgManager.getWorkingContext();
		if (context != null) {
			// The registering context is kept because unregisterReceiver must be called on the
			// same context.
			mReceiverContext = context.getApplicationContext();
			mReceiverContext.registerReceiver(mReachabilityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public void stopNotifiers() {
		// Null means nothing is registered, so a second call does nothing.
		if (mReceiverContext != null) {
			mReceiverContext.unregisterReceiver(mReachabilityReceiver);
			mReceiverContext = null;
		}
	}
}
