package com.telvator.bfglib.bfgreporting;

import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * The reporting instance bfgReporting.sharedInstance() makes: fills the session's log data at its
 * start and end and hands each ended session to the request queue.
 */
public class bfgReportingInternal extends bfgReporting {

	private static final String TAG = "bfgReporting";

	// settings key under which the single fire events already logged on this install are kept
	private static final String SINGLE_FIRE_EVENTS = "single_fire_events";

	@Override
	public void _logError(String errorId, String message, Exception e) {
		// A null exception passes a null error, so the event then carries no "error" parameter.
		_logError(errorId, message, e != null ? e.toString() : null);
	}

	@Override
	public void _logError(String errorId, String message, String error) {
		// The event goes to logcat as well as to the session data. The error text is added in
		// parentheses only when there is one.
		Log.e(TAG, errorId + ": " + message + (error != null ? " (" + error + ")" : ""));
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		if (message != null) {
			parameters.put("message", message);
		}
		if (error != null) {
			parameters.put("error", error);
		}
		logEvent(errorId, parameters);
	}

	/**
	 * Logs the event the first time only; the events logged are kept in the settings, so each
	 * fires once per install.
	 */
	@Override
	public void _logSingleFireEvent(String eventId) {
		// A missing setting reads as the empty vector, so the first call for an id on a fresh
		// install always fires.
		Vector<String> fired = bfgSettings.getStringVector(SINGLE_FIRE_EVENTS, new Vector<String>());
		if (!fired.contains(eventId)) {
			fired.add(eventId);
			// The id is stored and written before the event is logged. An interrupted call can
			// lose the event but never fires it twice.
			bfgSettings.set(SINGLE_FIRE_EVENTS, fired);
			bfgSettings.write();
			logEvent(eventId);
		}
	}

	// values that are not known are left out, as the session data takes no nulls
	private void logKnown(int entry, String value) {
		// Only values that are present are logged.
		if (value != null) {
			logData(entry, value);
		}
	}

	/**
	 * Starts a session's log data; the session id and start time come from the settings that
	 * bfgManager wrote just before.
	 */
	public void beginLogSession() {
		int version = bfgLibPrefix.BFGLIB_VERSION_CURRENT;
		logData(BFG_LOG_DATA_GUID, UUID.randomUUID().toString());
		logData(BFG_LOG_DATA_BFGSDK_VERSION, ((version >> 24) & 0xff) + "." + ((version >> 16) & 0xff) + "."
				+ ((version >> 8) & 0xff) + "." + (version & 0xff));
		logData(BFG_LOG_DATA_OS_INFO, "android");
		logKnown(BFG_LOG_DATA_OS_VERSION, Build.VERSION.RELEASE);
		logKnown(BFG_LOG_DATA_SCREEN_RES, bfgUtils.getResolution());
		logKnown(BFG_LOG_DATA_UDID, bfgUtils.bfgUDID());
		logKnown(BFG_LOG_DATA_BUNDLE_ID, bfgUtils.getAppIdentifier());
		logKnown(BFG_LOG_DATA_SESSION_ID, bfgSettings.getString("session_id", null));
		// A missing start time reads as 0 and is still logged, as the GMT epoch "1970-01-01
		// 00:00:00". standardizedTime never returns null.
		logKnown(BFG_LOG_DATA_SESSION_START_TIME, bfgUtils.standardizedTime(new Date(bfgSettings.getLong("session_starttime", 0))));
		logKnown(BFG_LOG_DATA_LANGUAGE, bfgUtils.userPreferredLanguage());
		logData(BFG_LOG_DATA_API_LEVEL, Integer.toString(Build.VERSION.SDK_INT));
	}

	/**
	 * Adds the GDN counters, flags and response codes, hands the session to the queue to send, and
	 * starts the next session's data empty.
	 */
	public void endLogSession() {
		logData(BFG_LOG_DATA_GDN_TAB_TAP_COUNT, Integer.toString(_gdnTabTapCount));
		logData(BFG_LOG_DATA_GDN_ICON_TAP_COUNT, Integer.toString(_gdnIconTapCount));
		logData(BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT, Integer.toString(_gdnFeatureTapCount));
		logData(BFG_LOG_DATA_GDN_STATIC_SHOWN, _gdnStaticShown ? "1" : "0");
		logData(BFG_LOG_DATA_GDN_DYNAMIC_SHOWN, _gdnDynamicShown ? "1" : "0");
		logData(BFG_LOG_DATA_GDN_NOT_SHOWN, _gdnNotShown ? "1" : "0");
		logData(BFG_LOG_DATA_GDN_NO_INTERNET, _gdnNoInternet ? "1" : "0");
		logDataArray(BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE, _gdnStaticResponseCode);
		logDataArray(BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE, _gdnDynamicResponseCode);

		// The session is queued, and so kept in the settings, before the send starts. A failed
		// send leaves it for the next one.
		mRequestQueue.addLogSessionData(new Hashtable<String, Object>(sessionEventData));
		sendLogSessionData();

		// Cleared only after queuing. Clearing first would queue an empty session.
		sessionEventData.clear();
		resetGDNCounters();
	}
}
