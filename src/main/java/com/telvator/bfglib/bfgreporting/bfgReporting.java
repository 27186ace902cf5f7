/*
 * Collects per-session analytics for the library and forwards named events to Flurry. A lazily
 * created singleton of the subclass bfgReportingInternal loads default settings, starts a Flurry
 * session when an API key is configured, builds a table of session field names, and then sends the
 * session data through a request queue. Callers record a field by integer index (the
 * BFG_LOG_DATA_* constants); the index is mapped to a name and stored in a shared Hashtable as a
 * count, a comma-separated list or a vector. Separate fields track GDN tap counts, shown flags,
 * in-progress flags and response codes until resetGDNCounters clears them. destroy releases the
 * tables and ends the Flurry session.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConcreteConnectionProvider;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public abstract class bfgReporting {

	/**
	 * Supplies the identifier that getRaveId returns once an implementation is registered through
	 * setRaveReporter.
	 */
	public static interface bfgRaveReporting {
    	public String raveId();	
	}
	
	private static final String TAG = "bfgReporting";

	/**
	 * String identifiers for analytics events, as opposed to the integer indexes below that select
	 * session data fields.
	 */
	public static final String BFGReportingEventNotificationShown = "notification_shown"; 
	public static final String BFGReportingEventRatePromptShown = "ratePrompt_shown"; 
	public static final String BFGReportingEventTellFriendButtonTapped = "tellfriend_btn_tapped"; 
	public static final String BFGReportingEventRateButtonMainMenuTapped = "rate_btn_mainmenu_tapped"; 
	public static final String BFGReportingEventMoreGamesButtonTapped = "moregames_shown"; 
	public static final String BFGReportingEventAdBannerTapped = "adBanner_tapped"; 
	public static final String BFGReportingEventRatePromptTapped = "ratePrompt_tapped"; 
	public static final String BFGReportingEventSupportButtonTapped = "support_btn_tapped"; 
	public static final String BFGReportingEventiSplashShown = "iSplash_email_shown"; 
	
	/* store purchase events */
	public static final String BFGReportingEventIAPButtonTapped = "IAP_btn_tapped"; 
	public static final String BFGReportingEventPurchasedAttempted = "purchase_attempted"; 
	public static final String BFGReportingEventPurchaseSuccessful = "purchase_successful"; 

	/**
	 * Stays null until setRaveReporter is called, and getRaveId returns null while it is unset.
	 */
	protected bfgRaveReporting mRegisteredRaveReporter = null;
	
	/**
	 * Each BFG_LOG_DATA_* value is an index into sessionEventStrings and must equal the position
	 * at which initLogSession inserts the matching name. Adding a field means adding a constant
	 * and an insertElementAt call with the same index.
	 */
	public static final int BFG_LOG_DATA_GUID = 0;
	public static final int BFG_LOG_DATA_IP_ADDRESS = 1;
	public static final int BFG_LOG_DATA_BFGSDK_VERSION = 2;
	public static final int BFG_LOG_DATA_OS_INFO = 3;
	public static final int BFG_LOG_DATA_OS_VERSION = 4;
	public static final int BFG_LOG_DATA_PROC_TYPE = 5;
	public static final int BFG_LOG_DATA_SCREEN_RES = 6;
	public static final int BFG_LOG_DATA_UDID = 7;
	public static final int BFG_LOG_DATA_BUNDLE_ID = 8;
	public static final int BFG_LOG_DATA_EVENT_TYPE_ID = 9;
	public static final int BFG_LOG_DATA_TIMESTAMP = 10;
	public static final int BFG_LOG_DATA_PLAYTIME = 11;
	public static final int BFG_LOG_DATA_LANGUAGE = 12;
	public static final int BFG_LOG_DATA_SESSION_ID = 13;
	public static final int BFG_LOG_DATA_SESSION_START_TIME = 14;
	public static final int BFG_LOG_DATA_SESSION_END_TIME = 15;
	public static final int BFG_LOG_DATA_SESSION_DURATION = 16;
	public static final int BFG_LOG_DATA_GDN_TYPE = 17;
	public static final int BFG_LOG_DATA_MORE_GAMES_SHOWN_COUNT = 18;
	public static final int BFG_LOG_DATA_SPECIAL_TAPPED_FROM = 19;
	public static final int BFG_LOG_DATA_SPECIAL_TAPPED_ID = 20;
	public static final int BFG_LOG_DATA_ICONS_TAPPED_FROM = 21;
	public static final int BFG_LOG_DATA_ICONS_TAPPED_ID = 22;
	public static final int BFG_LOG_DATA_RESUME_MAINMENU_TAPPED_COUNT = 23;
	public static final int BFG_LOG_DATA_RATE_PROMPT_TYPE = 24;
	public static final int BFG_LOG_DATA_RATE_MAINMENU_COUNT = 25;
	public static final int BFG_LOG_DATA_NOTIFICATION_SHOWN_ID = 26;
	public static final int BFG_LOG_DATA_NOTIFICATION_RESPONSE = 27;
	public static final int BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT = 28;
	public static final int BFG_LOG_DATA_MOREGAMES_EMAIL_SENT_COUNT = 29;
	public static final int BFG_LOG_DATA_ADS_SHOWN_IDS = 30;
	public static final int BFG_LOG_DATA_ADS_SHOWN_COUNT = 31;
	public static final int BFG_LOG_DATA_AD_TAPPED_ID = 32;
	public static final int BFG_LOG_DATA_SESSION_ENDED_TYPE = 33;
	public static final int BFG_LOG_DATA_ONLINE = 34;
	public static final int BFG_LOG_DATA_WIFI_CONNECTION = 35;
	public static final int BFG_LOG_DATA_GAME_CENTER_LOGIN_ID = 36;
	public static final int BFG_LOG_DATA_MAINMENU_SHOWN_COUNT = 37;
	public static final int BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT = 38;
	public static final int BFG_LOG_DATA_OPTIONS_SHOWN_COUNT = 39;
	public static final int BFG_LOG_DATA_PURCHASED_TYPE = 40;
	public static final int BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT = 41;
	public static final int BFG_LOG_DATA_PAYWALLS_SHOWN_IDS = 42;
	public static final int BFG_LOG_DATA_PAYWALL_SHOWN_COUNT = 43;
	public static final int BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID = 44;
	public static final int BFG_LOG_DATA_GAME_COMPLETED = 45;

	public static final int BFG_LOG_DATA_LEVELS_START_IDS = 46;
	public static final int BFG_LOG_DATA_LEVELS_START_COUNT = 47;
	public static final int BFG_LOG_DATA_LEVELS_FINISHED_IDS = 48;
	public static final int BFG_LOG_DATA_LEVELS_FINISHED_COUNT = 49;
	public static final int BFG_LOG_DATA_MINIGAMES_START_IDS = 50;
	public static final int BFG_LOG_DATA_MINIGAMES_START_COUNT = 51;
	public static final int BFG_LOG_DATA_MINIGAME_FINISHED_IDS = 52;
	public static final int BFG_LOG_DATA_MINIGAME_FINISHED_COUNT = 53;
	public static final int BFG_LOG_DATA_MINIGAME_SKIPPED_IDS = 54;
	public static final int BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT = 55;
	public static final int BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS = 56;
	public static final int BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT = 57;

	/* GDN reporting */
	public static final int BFG_LOG_DATA_GDN_TAB_TAP_COUNT = 58;
	public static final int BFG_LOG_DATA_GDN_ICON_TAP_COUNT = 59;
	public static final int BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT = 60;
	public static final int BFG_LOG_DATA_GDN_STATIC_SHOWN = 61;
	public static final int BFG_LOG_DATA_GDN_DYNAMIC_SHOWN = 62;
	public static final int BFG_LOG_DATA_GDN_NOT_SHOWN = 63;
	public static final int BFG_LOG_DATA_GDN_NO_INTERNET = 64;

	public static final int BFG_LOG_DATA_API_LEVEL = 65;

	public static final int BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE = 66;
	public static final int BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE = 67;

	public static final int BFG_LOG_DATA_SESSION_TIME_DELTA = 68;
	public static final int BFG_LOG_DATA_SESSION_START_TYPE = 69;

	/**
	 * This is the number of null slots that sessionEventStrings is padded with before the names
	 * are inserted. It is not the number of named fields.
	 */
	public static final int SESSION_VECTOR_SIZE_MAX = 128;
	
	/**
	 * Label strings for how a session started or ended.
	 */
	public static final String BFG_SESSION_STARTED_TYPE_LAUNCH = "launch";
	public static final String BFG_SESSION_STARTED_TYPE_RESUME = "resume";
	public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK = "deep_link";
	
	public static final String BFG_SESSION_STARTED_TYPE_LOGOUT = "logout";
	public static final String BFG_SESSION_STARTED_TYPE_LOGIN = "login";
	
	public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";
	
	public static final String BFG_SESSION_END_EVENT_RATE = "rate";
	public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
	
	public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";
	
	/**
	 * Each counter is zeroed by resetGDNCounters and raised by one per call to its increment
	 * method.
	 */
	protected int _gdnTabTapCount;
	protected int _gdnIconTapCount;
	protected int _gdnFeatureTapCount;
  
  // Response codes from the server; a session may collect more than one
  protected Vector<String> _gdnStaticResponseCode;
  protected Vector<String> _gdnDynamicResponseCode;
	
	// records whether GDN was actually shown
	protected boolean _gdnNoInternet;
	protected boolean _gdnStaticShown;
	protected boolean _gdnDynamicShown;
	
	/**
	 * Like the other GDN flags, this is set by a record method and only cleared by
	 * resetGDNCounters.
	 */
	protected boolean _gdnNotShown;

  // set while a static or dynamic ad request is in progress, cleared when its response code arrives
  protected boolean _staticGDNInProgress;
  protected boolean _dynamicGDNInProgress;

	/**
	 * Holds the single instance. It is created on first use by sharedInstance and set back to null
	 * by destroy.
	 */
	private static bfgReporting z_sharedInstance = null;

	
	/**
	 * Maps field names to a String or a Vector<String>. Hashtable rejects null keys and values, so
	 * writes with an unnamed index or a null value throw NullPointerException.
	 */
	Hashtable<String, Object> sessionEventData;
	Vector<String> sessionEventStrings;
	
	protected bfgReportingQueue mRequestQueue;
	
	/**
	 * The instance is assigned before initLogSession runs. This matters because initLogSession
	 * calls sharedInstance() again, and that nested call must return this same object rather than
	 * build a second one. Flurry is initialized and its session started only when "flurryapikey"
	 * is present in the default settings.
	 */
	public static bfgReporting sharedInstance() {		
		if( z_sharedInstance == null) {
			z_sharedInstance = new bfgReportingInternal();
    	
			bfgSettings.loadDefaultFile("bfg_default_settings");
			String apikey = bfgSettings.getString("flurryapikey", null);
			if (apikey != null) {
				FlurryAgent.init(bfgManager.getBaseContext(), apikey);
		    	FlurryAgent.onStartSession(bfgManager.getBaseContext(), apikey);
			}
	    
			z_sharedInstance.initLogSession();
		}
		return z_sharedInstance;
	}

	/**
	 * Creating the singleton is the whole effect, including loading settings, starting Flurry and
	 * sending the first session data.
	 */
	public static void initialize() {
		sharedInstance();
	}

	/**
	 * This dereferences the singleton directly, so it must come after initialize or
	 * sharedInstance. After it runs, the next sharedInstance call builds a fresh instance and
	 * repeats the Flurry and session setup.
	 */
	public static void destroy() {
		z_sharedInstance.sessionEventStrings = null;
		z_sharedInstance.sessionEventData = null;
		z_sharedInstance.mRequestQueue = null;
		if(bfgManager.getBaseContext() != null) {
			FlurryAgent.onEndSession(bfgManager.getBaseContext());
		}
		z_sharedInstance = null;
	}
	
	public void setRaveReporter(bfgRaveReporting raveReporter) {
		mRegisteredRaveReporter = raveReporter;
	}
	
	/**
	 * Returns null when no reporter has been registered.
	 */
	public String getRaveId() {
		if ( mRegisteredRaveReporter != null ) {
			return mRegisteredRaveReporter.raveId();
		}
		return null;
	}

	// sets up the request queue and the session data key table, then sends the session data
	private void initLogSession() {
    
		// The queue must exist before the sendLogSessionData call at the end of this method.
		mRequestQueue = new bfgReportingQueue( new bfgURLConcreteConnectionProvider() );
		sessionEventData = new Hashtable<String, Object>();
		sessionEventStrings = new Vector<String>();
		// setSize fills the vector with 128 nulls. Each later insertElementAt at index i pushes
		// those nulls one place to the right, so the 70 names land at 0 to 69 and the nulls end up
		// at 70 to 197, for a total size of 198. An index from 70 to 197 yields a null key, and an
		// index of 198 or above throws ArrayIndexOutOfBoundsException.
		sessionEventStrings.setSize(SESSION_VECTOR_SIZE_MAX);

		// The GDN state starts cleared for the new session.
		resetGDNCounters();
    
    // Names are inserted strictly in ascending index order. Inserting out of order would shift
    // earlier names and break the mapping to the BFG_LOG_DATA_* constants.
    sessionEventStrings.insertElementAt("GUID",0);
    sessionEventStrings.insertElementAt("ipAddress",1);
    sessionEventStrings.insertElementAt("BFGSDKVersion", 2);
    sessionEventStrings.insertElementAt("osInfo", 3);
    sessionEventStrings.insertElementAt("osVersion",4);
    sessionEventStrings.insertElementAt("processorType",5);
    sessionEventStrings.insertElementAt("screenResolution",6);
    sessionEventStrings.insertElementAt("BFGUDID",7);
    sessionEventStrings.insertElementAt("bundleID", 8);
    sessionEventStrings.insertElementAt("eventTypeID",9);
    sessionEventStrings.insertElementAt("timestamp",10);
    sessionEventStrings.insertElementAt("playtime",11);
    sessionEventStrings.insertElementAt("language",12);
    sessionEventStrings.insertElementAt("sessionID",13);
    sessionEventStrings.insertElementAt("sessionStartTime",14);
    sessionEventStrings.insertElementAt("sessionEndTime",15);
    sessionEventStrings.insertElementAt("sessionDuration",16);
    sessionEventStrings.insertElementAt("GDNType",17);
    sessionEventStrings.insertElementAt("moreGamesShownCount",18);
    sessionEventStrings.insertElementAt("specialTappedFrom",19);
    sessionEventStrings.insertElementAt("specialTappedID",20);
    sessionEventStrings.insertElementAt("iconsTappedFrom", 21);
    sessionEventStrings.insertElementAt("iconsTappedID", 22);
    sessionEventStrings.insertElementAt("resumeMainmenuTappedCount",23);
    sessionEventStrings.insertElementAt("ratePromptType",24);
    sessionEventStrings.insertElementAt("rateMainmenuCount",25);
    sessionEventStrings.insertElementAt("notificationShownID",26);
    sessionEventStrings.insertElementAt("notificationResponse",27);
    sessionEventStrings.insertElementAt("iSplashEmailSentCount",28);
    sessionEventStrings.insertElementAt("moregamesEmailSentCount",29);
    sessionEventStrings.insertElementAt("adsShownIDs",30);
    sessionEventStrings.insertElementAt("adsShownCount",31);
    sessionEventStrings.insertElementAt("adTappedID",32);
    sessionEventStrings.insertElementAt("sessionEndedType",33);
    sessionEventStrings.insertElementAt("online",34);
    sessionEventStrings.insertElementAt("wifiConnection",35);
    sessionEventStrings.insertElementAt("gameCenterLoginID",36);
    sessionEventStrings.insertElementAt("mainmenuShownCount",37);
    sessionEventStrings.insertElementAt("rateMainmenuCancelCount",38);
    sessionEventStrings.insertElementAt("optionsShownCount",39);
    sessionEventStrings.insertElementAt("purchasedType",40);
    sessionEventStrings.insertElementAt("purchasedMainShownCount",41);
    sessionEventStrings.insertElementAt("paywallsShownIDs",42);
    sessionEventStrings.insertElementAt("paywallShownCount",43);
    sessionEventStrings.insertElementAt("lastPaywallShownID",44);
    sessionEventStrings.insertElementAt("gameCompleted",45);
    sessionEventStrings.insertElementAt("levelsStartIDs",46);
    sessionEventStrings.insertElementAt("levelsStartCount",47);
    sessionEventStrings.insertElementAt("levelsFinishedIDs",48);
    sessionEventStrings.insertElementAt("levelsFinishedCount",49);
    sessionEventStrings.insertElementAt("minigamesStartIDs",50);
    sessionEventStrings.insertElementAt("minigamesStartCount",51);
    sessionEventStrings.insertElementAt("minigameFinishedIDs",52);
    sessionEventStrings.insertElementAt("minigameFinishedCount",53);
    sessionEventStrings.insertElementAt("minigameSkippedIDs",54);
    sessionEventStrings.insertElementAt("minigameSkippedCount",55);

    sessionEventStrings.insertElementAt("achievementEarnedIDs",56);
    sessionEventStrings.insertElementAt("achievementEarnedCount",57);


		sessionEventStrings.insertElementAt("gdnTabTapCount",58);
		sessionEventStrings.insertElementAt("gdnIconTapCount",59);
		sessionEventStrings.insertElementAt("gdnFeatureTapCount",60);
  
		sessionEventStrings.insertElementAt("gdnStaticShown",61);
		sessionEventStrings.insertElementAt("gdnDynamicShown",62);
		sessionEventStrings.insertElementAt("gdnNotShown",63);
		sessionEventStrings.insertElementAt("gdnNoInternet",64);

    sessionEventStrings.insertElementAt("apiLevel",65);

		sessionEventStrings.insertElementAt("gdnStaticResponseCode",66);
		sessionEventStrings.insertElementAt("gdnDynamicResponseCode",67);

    sessionEventStrings.insertElementAt("sessionTimeDelta",68);
    sessionEventStrings.insertElementAt("sessionStartedType",69);
    
		// By this point z_sharedInstance is already set, so this call resolves to the current
		// instance and sends through the queue created above.
		sharedInstance().sendLogSessionData();
  	}
	
	protected void sendLogSessionData() {
		mRequestQueue.sendLogSessionData();
	}
	
	public void sendSurveyData(boolean isCheckBoxConfusedSelected, boolean isCheckBoxNoRewardSelected, boolean isCheckBoxTechIssueSelected, String comments) {
		// Each checkbox state is sent as the string "1" when selected and "0" otherwise, and the
		// comments are passed through unchanged.
		mRequestQueue.sendSurveyData( (isCheckBoxConfusedSelected ? "1":"0"), (isCheckBoxNoRewardSelected ? "1":"0"), (isCheckBoxTechIssueSelected ? "1":"0"), comments );
	}
	
	public void logEvent(String eventId) {
		// Passes straight to Flurry. The optional map adds string parameters to the event.
		FlurryAgent.logEvent(eventId);
	}
	
	public void logEvent(String eventId, Map<String,String> parameters) {
		FlurryAgent.logEvent(eventId, parameters);
	}
	
	public static void logError(String errorId, String message, Exception e) {
		// The static entry points create the singleton on first use and then delegate to the
		// subclass implementation.
		bfgReporting.sharedInstance()._logError(errorId, message, e);
	}
	
	public static void logError(String errorId, String message, String error) {
		bfgReporting.sharedInstance()._logError(errorId, message, error);
	}
	
	public abstract void _logError(String errorId, String message, Exception e);
	
	public abstract void _logError(String errorId, String message, String error);
	
	/**
	 * Goes through sharedInstance, so calling it also initializes reporting if that has not
	 * happened yet.
	 */
	public static void logSingleFireEvent(String eventId) {
		bfgReporting.sharedInstance()._logSingleFireEvent(eventId);
	}
	
	public abstract void _logSingleFireEvent(String eventId);
	
	// increments quantity by one in session event data
	public void logDataIncrement(int entry) {    
		// A missing field counts as 0, so the first call stores "1", and a stored "4" becomes "5".
		// The stored value is parsed from its toString form, so a non-numeric value such as a
		// vector stored by logDataArray makes Integer.valueOf throw NumberFormatException.
		Object objValue = sessionEventData.get(sessionEventStrings.elementAt(entry));
		int currentNum = (objValue != null) ? Integer.valueOf(objValue.toString()) : 0;
		sharedInstance().logData( entry, String.format("%d", ++currentNum) );
	}

	public void logDataArray(int entry, Vector<String> value) {
		// A vector stored here must not later be read through getEventData, logDataAppend or
		// logDataAppendUnique, because those cast the value to String and would throw
		// ClassCastException.
		sessionEventData.put(sessionEventStrings.elementAt(entry), value);
	}
	
	public void logData(int entry, String value) {
		// Replaces any previous value for the field.
		sessionEventData.put(sessionEventStrings.elementAt(entry), value);
	}
	
	public String getEventData(int entry) {
		// An absent field reads as an empty string instead of null.
		String value = (String)sessionEventData.get(sessionEventStrings.elementAt(entry));
		if( value == null ) {
			value = "";
		}
		return value;
	}
	
	// adds a value to a new or existing entry as a comma separated list
	public void logDataAppend(int entry, String value ) {
		// For example, appending "b" to a stored "a" gives "a, b", while appending to an absent
		// field stores the value alone.
		String valueList = (String) sessionEventData.get(sessionEventStrings.elementAt(entry));
		if (valueList != null) {
			logData((entry), 
					valueList + ", " + value );
		} else {
			logData( entry, value );
		}
	}

	public void logDataAppendUnique(int entry, String value) {
		String valueList = (String) sessionEventData.get(sessionEventStrings.elementAt(entry));
		Boolean dupe = false;

		if(valueList != null) {
    		// The split pattern drops whitespace around commas, so the stored "3, 7" yields ["3",
    		// "7"]. A value of " 7 " trims to "7" and is skipped as a duplicate, while "8" is
    		// appended to give "3, 7, 8". The appended value itself is not trimmed.
    		String[] elements = valueList.split("\\s*,\\s*");
    		dupe = Arrays.asList(elements).contains(value.trim());
		}

		if(!dupe) {
			logDataAppend(entry, value);
		}
	}

	// reset all GDN-related states and counters
	public void resetGDNCounters() {

    _gdnTabTapCount = 0;
    _gdnIconTapCount = 0;
    _gdnFeatureTapCount = 0;
    // New vectors are allocated rather than the old ones being cleared, so the codes collected in
    // the previous session are dropped.
    _gdnStaticResponseCode   = new Vector<String>();
    _gdnDynamicResponseCode   = new Vector<String>();
    _gdnNoInternet = false;
    _gdnStaticShown = false;
    _gdnDynamicShown = false;
    _gdnNotShown = false;
    
    // Clearing both in-progress flags here means no request is treated as pending after a reset.
    _dynamicGDNInProgress = false;
    _staticGDNInProgress = false;
	}
	
	public void incrementGDNTabTapCount() {
    _gdnTabTapCount++;
	}
	
	public void incrementGDNIconTapCount() {
    _gdnIconTapCount++;
	}
	
	public void incrementGDNFeatureTapCount() {
    _gdnFeatureTapCount++;
	}

	/**
	 * Marks the static request as finished and appends the code as a decimal string. Repeated
	 * responses build up in arrival order until the next reset.
	 */
	public void setGDNStaticResponseCode(int responseCode) {
    _staticGDNInProgress = false;
    _gdnStaticResponseCode.add(Integer.toString(responseCode));
	}
	
  /**
   * This is the dynamic counterpart of setGDNStaticResponseCode. It clears the dynamic in-progress
   * flag and appends the code, so for example a 200 followed by a 404 leaves ["200", "404"].
   */
  public void setGDNDynamicResponseCode(int responseCode) {
    _dynamicGDNInProgress = false;
    _gdnDynamicResponseCode.add(Integer.toString(responseCode));
  }
  
	/**
	 * This stays true until setGDNDynamicResponseCode or resetGDNCounters clears it.
	 */
	public void setDynamicInProgress() {
    _dynamicGDNInProgress = true;
	}
  
	public void setStaticInProgress() {
    _staticGDNInProgress = true;
	}
	
	/**
	 * Like the shown flags below, this flag only ever moves to true here and is cleared solely by
	 * resetGDNCounters.
	 */
	public void recordGDNNoInternet() {
    _gdnNoInternet = true;
	}

	public void recordGDNStaticShown() {
    _gdnStaticShown = true;
  }
  
  public void recordGDNDynamicShown() {
    _gdnDynamicShown = true;
  }
  
	public void recordGDNNotShown() {
    _gdnNotShown = true;
	}
  
}
