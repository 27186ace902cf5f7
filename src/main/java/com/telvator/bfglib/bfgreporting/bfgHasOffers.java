package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.hasoffers.HasOffersTracker;

import java.util.Hashtable;

/**
 * Reports each session to the hasoffers attribution service once the startup settings hold its
 * "hasoffers" table.
 */
public class bfgHasOffers {

	private static bfgHasOffers z_sharedInstance = null;

	private HasOffersTracker mTracker;

	public static bfgHasOffers sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgHasOffers();
			// The observer is registered only when the instance is made. After destroy, the next
			// sharedInstance makes a new one and registers again.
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

	// a value of the "hasoffers" settings table as text, null when missing
	private static String getSetting(String key) {
		// The "hasoffers" setting must hold a Hashtable, or the cast throws ClassCastException.
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("hasoffers");
		Object value = (settings != null) ? settings.get(key) : null;
		// Values of any type are given as text, so the number 123 becomes "123".
		return (value != null) ? value.toString() : null;
	}

	// Startup settings listener: the settings arrive once per session
	public void notification_startup_settings_updated(NSNotification notification) {
		String advertiserId = getSetting("advertiser_id");
		String conversionKey = getSetting("conversion_key");
		// Both values are needed; with either missing, the session is not reported.
		if (advertiserId != null && conversionKey != null) {
			// The tracker is made once. Later settings with other ids do not replace it, but each
			// update measures another session.
			if (mTracker == null) {
				mTracker = new HasOffersTracker(bfgManager.getBaseContext(), advertiserId, conversionKey);
			}
			mTracker.measureSession(bfgUtils.bfgUDID());
		}
	}
}
