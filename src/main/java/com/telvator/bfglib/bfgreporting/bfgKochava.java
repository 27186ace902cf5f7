package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kochava.KochavaTracker;

import java.util.Hashtable;

/**
 * Reports each session to the kochava attribution service once the startup settings hold its
 * "kochava" table.
 */
public class bfgKochava {

	private static bfgKochava z_sharedInstance = null;

	private KochavaTracker mTracker;

	public static bfgKochava sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgKochava();
			// The observer is registered only when the instance is made. After destroy, the next
			// sharedInstance registers again.
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		}
		return z_sharedInstance;
	}

	public static void initialize() {
		sharedInstance();
	}

	public static void destroy() {
		if (z_sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}

	// a value of the "kochava" settings table as text, null when missing
	private static String getSetting(String key) {
		// The "kochava" setting must hold a Hashtable, or the cast throws ClassCastException.
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("kochava");
		Object value = (settings != null) ? settings.get(key) : null;
		// Values of any type are given as text, so the number 123 becomes "123".
		return (value != null) ? value.toString() : null;
	}

	// Startup settings listener: the settings arrive once per session
	public void notification_startup_settings_updated(NSNotification notification) {
		String appId = getSetting("app_id");
		// Without an app id, the session is not reported.
		if (appId != null) {
			// The tracker is made once. A later app id does not replace it, but each settings
			// update starts another session.
			if (mTracker == null) {
				mTracker = new KochavaTracker(bfgManager.getBaseContext(), appId);
			}
			mTracker.startSession(bfgUtils.bfgUDID());
		}
	}
}
