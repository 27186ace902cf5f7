package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telvator.bfglib.bfgads.bfgAdManager;
import com.telvator.bfglib.bfgads.bfgAdsController;
import com.telvator.bfglib.bfgpurchase.bfgAmazonVerification;
import com.telvator.bfglib.bfgpurchase.bfgGoogleVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgHistoryReporting;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

public class bfgManagerInternal extends bfgManager implements bfgURLConnectionListener
{

	private static final boolean SHOW_ACTIVITY_TRACKING = false;

	protected bfgAdsController adController;
	boolean    initialized;
    protected boolean    displayBranding;
	boolean    mActivityStateResumed;

	private bfgURLConnection urlConnection;
	private byte[] responseData;
	private Hashtable<String, Object> serverSettings;
	
	private static final String TAG = "bfgManager";

	private DownloadReceiver	m_downloadReceiver;
	private bfgDownloadDb		m_downloadDb;

	private bfgUserPresentReceiver m_bfgUserPresentReceiver;
	
	private bfgBrandingViewController brandingController;
	
	// Fields for managing the promotion dashboard.
	boolean firsttime;
	private boolean windowed;
	private long lasttimeshown;
	public Hashtable<String, Object> serverSettings() { return serverSettings; }
	@Override
	public void setSessionEndEvent( String strValue ){ sessionEndEvent = strValue; }

	// These constants are used to communicate the type of information on the screen with the Promotion Dashboard.
	public static final int BFGDASH_UI_TYPE_NONE = 0;
	public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
	public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
	
	// Strings for each of the above screen types for internal use.
	public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
	public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
	
	// Strings for the Promotion Dashboard popup when game finder is not installed
	public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE = "cancel";
	public static final String BFGMANAGER_MOREGAMES_MESSAGE = "download_bfg_app_strategy_guide_message";
	public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE = "download";
	public static final String DEBUG = "debug";
	
	// The state of the session for InApp Purchases.
	public static final int BFG_IAP_STATE_NONE = 0;
	public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
	public static final int BFG_IAP_STATE_COMPLETED = 2;
	private int purchase_state;
	
	// Default time in seconds until we should show the promo dash again.
	private static final int BFGPROMODASHBOARD_TIMEOUT = 3600;
	
	// Timeout for the promotion dashboard in seconds.
	private int getDashTimeout()
	{
		return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
	}

	private String sessionEndEvent;
	private int sessionCount;
	private String sessionStartType;
    private Handler eventHandler;
    
    /**
     * Initializes the manager and all of its child singletons.
     */
    protected void setup(Bundle savedInstanceState)
    {
		NSNotificationCenter.initialize();
        eventHandler = new Handler();
        
		mActivityStateResumed	= false;
		mNewActivityTable = new Hashtable<Object, Integer>();
        
        // Initialize private data structures.
        firsttime = true;
        
        // Set the session count to zero.
        sessionCount = 0;
        
        // Configure the notification center and register for application notifications.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED",null);
		
		//Initialize all child manager singletons
		bfgUtils.initialize();
		bfgSettings.initialize();
		bfgSettings.loadDefaultFile("bfg_default_settings");
		bfgTimeManager.initialize();

		//Purchase is a little more involved as it modifies behavior based on Appstore type
		String defaultAppStore = bfgSettings.getString("app_store","google");
		bfgSettings.getBoolean("purchaseDebugMode",false);
		bfgPurchaseInternal.initialize(defaultAppStore);
		initialized = true;
		
		//Needs context so can't be part of .initialize()
		bfgLocalNotificationManager.initializeWithContext(bfgManager.getWorkingContext());
		
		bfgRating.initialize();
		bfgReporting.initialize();
		bfgNotificationUI.initialize();
		bfgAdManager.initialize();
		bfgKontagent.initialize();
		bfgHasOffers.initialize();
		bfgPlacementsInternal.initialize();
		bfgKochava.initialize();
		bfgHistoryReporting.initialize();
		
		// Initialize the purchase state.
		purchase_state = BFG_IAP_STATE_NONE;
		
    }
    
	public void notification_purchase_started(NSNotification nsObject)
	{
		//Put the application into a state where, it cannot be paused by activity lifecycle methods
		purchase_state = BFG_IAP_STATE_IN_PROGRESS;
	}
	
	public void notification_purchase_ended(NSNotification nsObject)
	{
		// Only moves to COMPLETED if a purchase was actually started, so a stray verification or
		// restore notification arriving in the NONE state does not block the next resume.
		if (purchase_state != BFG_IAP_STATE_NONE)
			purchase_state = BFG_IAP_STATE_COMPLETED;
	}
	
	//Deferred initialization
	public void notification_bfgudid_updated(NSNotification nsObject)
	{
		requestStartupSettings();	

		//load GDN if the udid was updated successfully
		Boolean udidupdateSuccess = (Boolean) nsObject.getObject();
		// Unboxing throws if the notification carries no Boolean. The startup settings request
		// above is sent whether or not the update succeeded.
		if(udidupdateSuccess)
		{
			preLoadGDN();
		}
	}

	/**
	 * Attempt to pause the KGA applicatoin
	 */
	public void attemptToResignApplication()
	{
		// Check if a purchase is currently in progress.
		if (purchase_state != BFG_IAP_STATE_IN_PROGRESS)
		{
			// The purchase is completed?I do not think this code would be executed otherwise.But we want to further check this is the case.
			if ((purchase_state == BFG_IAP_STATE_COMPLETED)|| (purchase_state == BFG_IAP_STATE_NONE))
			{
				// Reset the purchase state and resign application.
				purchase_state = BFG_IAP_STATE_NONE;
				NSNotification myNotification	= NSNotification.notificationWithName( "bfg_app_pause", null);
				NSNotificationCenter.dispatchNotification(myNotification);
			}
		}
	}
	
	/**
	 * Attempt to resume the KGA application
	 * Will not focus on any activity
	 */
	public void attemptToResumeApplication(){
		attemptToResumeApplication(null);
	}
	
	
	/**
	 * Attempt to resume the KGA application
	 * @param activityOnResume The activity will be focused on OnResume 
	 */
	public void attemptToResumeApplication(Activity activityOnResume)
	{
		// Check if a purchase is currently in progress.
		if (purchase_state != BFG_IAP_STATE_IN_PROGRESS && purchase_state != BFG_IAP_STATE_COMPLETED)
		{
			// Normal state - resume application.
			NSNotification myNotification	= NSNotification.notificationWithName( "bfg_app_resume", activityOnResume);
			NSNotificationCenter.dispatchNotification(myNotification);
		}
		else	
		{
			// The purchase is completed?I do not think this code would be executed otherwise.But we want to further check this is the case.
			if (purchase_state == BFG_IAP_STATE_COMPLETED)
			{
				// This state - do not resume application because we are in purchase process Reset the purchase state.
				purchase_state = BFG_IAP_STATE_NONE;
			}
		}
	}
	
	@SuppressLint("NewApi")
    public void notification_application_resigned(NSNotification notification)
    {
    	mActivityStateResumed = false;
		
		//Stop all notification gathering 
		bfgUDIDManager.sharedInstance().stopNotifiers();
		
		// The preload WebView is torn down on every resign and rebuilt by the next preLoadGDN, so
		// it does not outlive the foreground session.
		if ( gdnLoader != null )
		{
			gdnLoader.stopLoading();
			gdnLoader.removeAllViews();
			gdnLoader.destroy();
			gdnLoader = null;
		}
		
    	sessionEnd();

		//Record the time we hide the promo dashboard (in seconds)
		Date date = new Date();
		// Stored in seconds, to match the seconds comparison in showDashboard.
		lasttimeshown = date.getTime() / 1000;
		// HttpResponseCache exists only from API 14. Flushing here writes cached GDN responses to
		// disk before the app goes to the background.
		if (Build.VERSION.SDK_INT >= 14)
		{
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null)
			{
				cache.flush();
			}
		}
	}

    public void notification_application_resumed(NSNotification notification)
    {
		Object activity = notification.getObject();
		if (activity == null)
		{
			activity = null;
		}
		else
		{
			// The branches are equivalent; the value is cast again when passed to sessionStart,
			// and null yields no deep-link check.
			activity = (Activity)activity;
		}
		
    	mActivityStateResumed = true;
    	sessionStart((Activity)activity);
		
		//Update server UDID and restart notifiers
		bfgUDIDManager.sharedInstance().updateBFGUDID();
    	
		showDashboard();
    }
    
    @Override
    public void showView( Class<?> theClass )
    {
		if (theClass != null && Activity.class.isAssignableFrom(theClass))
		{
			Activity	theActivity = getTopMostViewController();
			if (theActivity != null)
			{
				Intent intent = new Intent(theActivity, theClass);
				theActivity.startActivity(intent);
				activityStarted(theClass.toString());
			}
		}

    }
   
    void _activityStarted(String activity) {
    	// Activities launched through showView are tracked by class-name string in state 0 until
    	// _activityCreated swaps in the instance, so allActivitiesStopped sees a pending start and
    	// the app does not resign in the gap.
    	mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_START);
    }
    
    void _activityFinished(String activity) {
    	mNewActivityTable.remove(activity);
    }

    void _activityFinished(Activity activity) {
    	mNewActivityTable.remove(activity.getClass().toString());
    	mNewActivityTable.remove(activity);
    }
    
    void _activityCreated(Activity activity) {
    	mNewActivityTable.remove(activity.getClass().toString());
    	mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_CREATE);
    	if (activity instanceof bfgBrandingViewController)
    		brandingController = (bfgBrandingViewController)activity;
    }
    
	// TODO: This should be replaced by a timer, not code that runs every time you put the app into the foreground.
	private void showDashboard()
	{
		// Do nothing while the dashboard itself is showing, so returning to it does not stack
		// another copy or send a continue message.
		if (currentUIType() == BFGDASH_UI_TYPE_DASHWIN || currentUIType() == BFGDASH_UI_TYPE_DASHFULL)
		{
			return;
		}

		// Check if this game cares about the promo dashboard.
		if (bfgSettings.getInteger("dashboard_active", 0) == 0)
		{
    		sendContinueMessage();
			return;
		}
		
		// Count down the runs left before the dashboard is shown.
		else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0)
		{
	    	sendContinueMessage();
			
			int runs_left = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
			bfgSettings.set("dashboard_show_after_this_many_runs", runs_left - 1);
			return;
		}
		
		else
		{
			// If the showtime has expired for the promo dashboard, send a notification.
			boolean dash_time_left = false;
			
			// A zero lasttimeshown means the app has not resigned since setup, so the dashboard is
			// eligible immediately. After that it shows only when more than the timeout has passed
			// since the last resign, which is 3600 seconds unless dashboard_timeout overrides it.
			if(lasttimeshown == 0)
			{
				dash_time_left = true;
			}
			else
			{
				Date d = new Date();
	    		long testtime = d.getTime() / 1000;
	    		testtime -= lasttimeshown;
				if (testtime > getDashTimeout())
				{
					dash_time_left = true;
				}
			}
			
			if (!dash_time_left)
			{
		    	sendContinueMessage();
			}
			else
			{
				// Check for a network connection on the client.
				bfgReachability reach = bfgReachability.reachabilityForInternetConnection();
				if (reach.currentReachabilityStatus() == 0)
				{
					bfgReporting.sharedInstance().recordGDNNoInternet();
			    	sendContinueMessage();
				}
				else
				{
					// The launching of the Promotion Dashboard occurs here.
					showView(bfgWebGDNViewController.class);
				}
			}
		}
	}

	protected void selectMoreGamesDisplay()
	{
		Activity topmostActivity = getTopMostViewController();
		if (topmostActivity != null)
		{
			String gameFinderURI = null;
			String appstore = bfgSettings.getString("app_store", "google");
			if (appstore.equalsIgnoreCase("amazon")) {
				gameFinderURI = "com.telvator.gamesappandroidamazonfree://";	// TODO should NOT be hard coded
			} else if (appstore.equalsIgnoreCase("google")) {
				gameFinderURI = "com.telvator.gamesappandroidgooglefree://";	// TODO should NOT be hard coded
			}

			if(gameFinderURI != null){
				Intent showMoreGamesIntent = new Intent();
				showMoreGamesIntent.setAction(Intent.ACTION_VIEW);
				showMoreGamesIntent.setData(Uri.parse(gameFinderURI));
				// The app is opened only if some activity resolves the scheme; otherwise the
				// install prompt below is shown. Unknown store names skip straight to the prompt.
				if(showMoreGamesIntent.resolveActivity(topmostActivity.getPackageManager()) != null)
				{
					topmostActivity.startActivity(showMoreGamesIntent);
					setSessionEndEvent("gamefinder");
					return;
				}
			}

			//No installation detected, show install popup instead
			topmostActivity.runOnUiThread(
				new Runnable() {
					public void run() {
						Activity topmost = bfgManager.sharedInstance().getTopMostViewController();
						if (topmost != null)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(topmost);
							builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));
							builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id){
									Activity topmost = bfgManager.sharedInstance().getTopMostViewController();
									if (topmost != null)
									{
										String appstore = bfgSettings.getString("app_store", "google");
										Intent installGameFinderIntent = new Intent();
										installGameFinderIntent.setAction(Intent.ACTION_VIEW);
										if(appstore.equalsIgnoreCase("amazon")) {
											installGameFinderIntent.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));  // TODO SHOULD NOT BE HARD-CODED
										} else {
											installGameFinderIntent.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree")); // TODO SHOULD NOT BE HARD-CODED
										}
										if(installGameFinderIntent.resolveActivity(topmost.getPackageManager()) != null)
										{
											topmost.startActivity(installGameFinderIntent);
										}
									}
						        }
						    });
						    builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id) {
						        }
						    });
							
							setSessionEndEvent("gamefinder");
						    AlertDialog popup = builder.create();
						    popup.show();
						}
					}
				}
			);
		}
	}

    // Handler for more games button
    @Override
    public void showMoreGames ()
    {
    	// Log that more games was shown.
		bfgReporting.sharedInstance().logEvent("moregames_shown");

		selectMoreGamesDisplay();
    }
    
    // Send a more games closed notification to indicate that the more games ad was
	// closed
	@Override
	public void sendMoreGamesClosedMessage()
	{
    	NSNotification myNotification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED",null);
		NSNotificationCenter.defaultCenter().postNotification(myNotification,0);

		bfgPlacements.sharedInstance().logPlacement("moregames_closed");
	}
	
	// Send a continue message to indicate we've continued to the next screen.
	public void sendContinueMessage()
	{
		NSNotification myNotification = null;
		// The first continue after setup posts CONTINUE; every later one posts
		// APPLICATION_RESUMED. isFirstTime reports this same flag.
		if(firsttime)
		{
			myNotification	= NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE",	null);
			firsttime = false;
		}
		else
		{
			myNotification	= NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED",	null);
		}
		NSNotificationCenter.defaultCenter().postNotification(myNotification,0);

		// Preloading is skipped while the UDID is the all-zero placeholder.
		// notification_bfgudid_updated triggers the preload once a real UDID arrives.
		if( !bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000") )
			preLoadGDN();
	}

	// Load the dashboard in the background in hopes it is ready when we need to goto it.
	private synchronized void preLoadGDN()
	{
		if( bfgSettings.getInteger("dashboard_active", 0) == 0)
		{
			return;
		}

		try
		{
			File httpCacheDir = new File(bfgManager.getBaseContext().getCacheDir(), "http");
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB

			// Installed through reflection so a missing HttpResponseCache class or method is
			// silently ignored. The cache is 10 * 1024 * 1024 = 10485760 bytes under the app
			// cache's "http" directory.
			Class.forName("android.net.http.HttpResponseCache")
			.getMethod("install", File.class, long.class)
			.invoke(null, httpCacheDir, httpCacheSize);
    	}
		catch (Exception httpResponseCacheNotAvailable)
		{
    	}

		String gdn_base_url = "https://" + "portal.example/";
		String page = bfgWebGDNViewController.buildFullUrl(gdn_base_url);
		// Load promo dash in the background for later, in place of an earlier preload
		if ( gdnLoader != null )
		{
			gdnLoader.stopLoading();
			gdnLoader.destroy();
		}
		gdnLoader =  new WebView( bfgManager.getBaseContext() );
		gdnLoader.getSettings().setJavaScriptEnabled(true);
		// The preload WebView is never shown. Its bfgCacheWebViewClient is given the dynamic page
		// URL to provide the caching hooks.
		gdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		gdnLoader.setVisibility(WebView.INVISIBLE);
		bfgCacheWebViewClient bfgCWVC = new bfgCacheWebViewClient();
		bfgCWVC.setGDNDynamicUrl(page);
		gdnLoader.setWebViewClient(bfgCWVC);
		gdnLoader.loadUrl(page);
	}
	static private WebView gdnLoader = null;  // Interacts with the GDN providing caching hooks

	public void sendMainMenuMessage()
	{
    	NSNotification myNotification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU",null);
		NSNotificationCenter.defaultCenter().postNotification(myNotification,0);	
	}
    
    @Override
    public void pauseAds(Class<?> theClass)
    {
    	if( adController != null )
    	{
    		// Ads are hidden before the controller pauses, and on resume the controller resumes
    		// before ads are shown again.
    		adController.hideAds();
    		adController.pause(theClass);
    	}
    }
    
    @Override
    public void resumeAds(Class<?> theClass)
    {
    	if( adController != null )
    	{
    		adController.resume(theClass);
    		adController.showAds();	
    	}
    }
    
    public void showAds()
    {
    	if( adController != null )
    		adController.showAds();	
    }
    
    public void hideAds()
    {
    	if( adController != null )
    		adController.hideAds();	
    }
	
	
	@Override
	public long userID()
	{
		return bfgSettings.getLong("UID", 0);
	}
	
	public void setUserID(long userID)
	{
		bfgSettings.set("UID", userID);	
	}

	@Override
	public boolean isFirstTime()
	{
		return firsttime;
	}
	
	@Override
	public void setWindowed(boolean bWindowed)
	{
		windowed = bWindowed;
	}
	
	@Override
	public boolean isWindowed()
	{
		return windowed;
	}
	
	// Spawns the branding screen
	@Override
	public boolean startBranding()
	{
		// Make sure we haven't already started branding.
		boolean result = false;
		// Returns false if branding is already running. The completion observer is added once per
		// start, and removeBranding only clears a controller reference that was set.
		if (brandingController == null)
		{
			result = true;
			// First listen for when branding is complete.
			NSNotificationCenter.defaultCenter().addObserver(this, "removeBranding", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
		
			// Now show the branding ui.
			showView(bfgBrandingViewController.class);
		}
		return result;
	}
	
	@Override
	public void stopBranding()
	{
		if (brandingController != null)
		{
			brandingController.complete();
		}
 	}
	
	public void removeBranding(NSNotification not)
	{
		if (brandingController != null)
		{
			brandingController = null;
		}
	}
	
	// This function examines the activity stack to determine the type of UI currently active on the screen.
	public int currentUIType()
	{
		int ui_type = BFGDASH_UI_TYPE_NONE;
		Object[] mapkeys = mNewActivityTable.keySet().toArray();
		for(int i = 0; i < mapkeys.length; i++)
		{
			// Only a resumed (2) GDN activity counts as the dashboard being on screen; a paused or
			// stopped one reports NONE. The windowed flag alone decides between the windowed and
			// full-screen types.
			if(mNewActivityTable.get(mapkeys[i]) == BFG_ACTIVITY_STATE_RESUME && mapkeys[i] instanceof bfgWebGDNViewController)
			{	
		   		if(windowed)
		    		ui_type = BFGDASH_UI_TYPE_DASHWIN;
		   		else
		   			ui_type = BFGDASH_UI_TYPE_DASHFULL;
			}
		}
		
		return ui_type;
	}
	
	public String currentUITypeAsString()
	{
		String ui_type = BFGDASH_UI_TYPE_ADS_STRING;
		switch(currentUIType())
		{
			case BFGDASH_UI_TYPE_NONE:
				ui_type = BFGDASH_UI_TYPE_NONE_STRING;
				break;
				
			case BFGDASH_UI_TYPE_DASHFULL:
				ui_type = BFGDASH_UI_TYPE_DASHFULL_STRING;
				break;
				
			case BFGDASH_UI_TYPE_DASHWIN:
				ui_type = BFGDASH_UI_TYPE_DASHWIN_STRING;
				break;
		}
		return ui_type;
	}
	
    // Check this device for Internet connectivity. If it is available, immediately return.
	// If not, log an error message. Connection type does not matter.
	@Override
	public boolean checkForInternetConnection(boolean canVisitStore)
	{
		bfgReachability reach = bfgReachability.reachabilityForInternetConnection();
		
		boolean retval = (reach.currentReachabilityStatus() != 0);
		
		// If not connected, log it.
		if(!retval)
		{
			// If we don't have an internet connection, just fill the log with errors and continue.
			LogNoInternetConnection(canVisitStore);
		}	
		return retval;
	}

	// Log the appropriate no internet connection messages.
	private void LogNoInternetConnection(boolean canVisitStore)
	{
		String title = bfgUtils.getStringFromRes("no_connection_title");
		String message;
		if(canVisitStore)
		{
			// Reference comparison of strings: this matches only if getAppstoreName returns this
			// same interned literal.
			if(bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
			{
				message = bfgUtils.getStringFromRes("no_connection_store_amazon");
			}
			else
			{
				message = bfgUtils.getStringFromRes("no_connection_store_google");
			}
		}
		else
		{
			message = bfgUtils.getStringFromRes("no_connection");
		}
		
		Log.d(TAG, title + ": " + message);
	
	}


	private void showAlert(boolean canVisitStore)
	{
		String title = bfgUtils.getStringFromRes("no_connection_title");
		String confirm = bfgUtils.getStringFromRes("ok");

		Activity mAlertActivity = getTopMostViewController();
		if(mAlertActivity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mAlertActivity);
			String message;
			if(canVisitStore)
			{
				if(bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
				{
					message = bfgUtils.getStringFromRes("no_connection_store_amazon");
				}
				else
				{
					message = bfgUtils.getStringFromRes("no_connection_store_google");
				}
			}
			else
			{
				message = bfgUtils.getStringFromRes("no_connection");
			}

			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id){
			    	   dialog.dismiss();
			       }
			   });

			AlertDialog alert = builder.create();
			alert.setOwnerActivity(mAlertActivity);
			alert.show();

		}
	}
	
    // Handler for support button
	@Override
	public void showSupport()
	{
		// Log the support button click.
		bfgReporting.sharedInstance().logEvent("support_btn_tapped");
		// Send the request for the final URL to the public method for show web browser.
		String url = ((bfgPurchaseInternal)bfgPurchase.sharedInstance()).getSupportURL();
		showWebBrowser(url);
	}

	@Override
    public void showPrivacy()
	{
        showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html");
	}

	@Override
    public void showTerms()
	{
        showWebBrowser("http://www.telvator.VAR_COUNTRY_CODE/company/terms.html");
	}
	
	@Override
    public void showWebBrowser(String url)
	{
		// Check for an Internet connection first. If there is none, do nothing.
		if(checkForInternetConnection(false) == false)
		{
			return;
		}
		
		// The VAR_COUNTRY_CODE placeholder in the privacy and terms URLs is filled from the
		// country_domain_suffix_codes resource.
		String replace = bfgUtils.getStringFromRes("country_domain_suffix_codes");
		url = bfgUtils.replaceString(url, "VAR_COUNTRY_CODE", replace);
		// Convert into u1link if necessary.
		url = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(url, "web"), null);
		bfgWebBrowser.initWithStartPage(url);			
		showView(bfgWebBrowser.class);
	}
	
	public void removeWebBrowser()
	{
    	NSNotification myNotification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED",null);
		NSNotificationCenter.defaultCenter().postNotification(myNotification,0);
	}

	
	@Override
	public boolean navigateToURL(String url)
	{
		return navigateToURL(url,false);
	}

	public boolean navigateToURL(String url, boolean skipRedirect)
	{
		if(checkForInternetConnection(true) == false || url == null )
		{
			// FAS stays as the session end event whenever navigation fails; sessionStart sets it
			// as the default for each session.
			sessionEndEvent = "FAS";
			return false;
		}

		// Replace url with the map keys and then check to see what kind of
		// url was passed (http, market, amzn, etc)
		url = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords( url, currentUITypeAsString() ), null );

		Uri uri = Uri.parse(url);
		String sr = uri.getScheme();

		String host = uri.getHost();
		String navigational_param = uri.isHierarchical() ? uri.getQueryParameter("bfg_nav_tag") : null;

		try
		{
			// Tracking and redirect links are resolved in the background first.
			if (!skipRedirect && ("hastrk3.com".equals(host) || (navigational_param != null && navigational_param.equals("BFG_REDIRECT_URL"))))
			{
				getRedirect( url );
			}
			else
			{
				startActivityWithDataUri( uri );
			}
		}
		catch (ActivityNotFoundException e)
		{
			// No store app handled the deep link, so fall back to the retail link.
			if (sr.equals("market") || sr.equals("amzn"))
			{
				uri = Uri.parse(transformDeepLinkToRetailLink(uri));
				startActivityWithDataUri( uri );
				return true;
			}
			sessionEndEvent = "FAS";
			return false;
		}
		catch (Exception e)
		{
			sessionEndEvent = "FAS";
			return false;
		}

		return true;
	}

	public void startWebBrowser( String url )
	{
		// Initialize the web browser (the web browser must be initalized before showing the view controller).
		bfgWebBrowser.initWithStartPage( url );			
		showView(bfgWebBrowser.class);
	}

	public void getRedirect( String preRedirect )
	{
		// Create the Async Task object where we perform our call in the background.
		AsyncTask<String, Void, String> redirectFetcher = new AsyncTask<String, Void, String>()
		{
			protected String doInBackground(String... passedUrl)
			{
				String postRedirect = null;
				URL url;
				HttpURLConnection connection = null;
				try
				{
					url = new URL(passedUrl[0]);

					connection = (HttpURLConnection) url.openConnection();
					connection.connect();

					// in case android takes the shortcut and tries to follow the redirect, we force this
					connection.getResponseCode();

					postRedirect = connection.getURL().toString();
					
					if(postRedirect == null || postRedirect == "")
					{
						return passedUrl[0];
					}
					
					return postRedirect;
				} catch (MalformedURLException e)
				{
					// If new URL threw, connection is still null here, and the link is used as given.
					postRedirect = connection != null ? connection.getHeaderField("Location") : null;
					if(postRedirect == null || postRedirect == "")
					{
						return passedUrl[0];
					}
					return postRedirect;
				} catch (Exception e)
				{
					e.printStackTrace();
					return passedUrl[0];
				} finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
			protected void onPostExecute(String postRedirect)
			{
				// Now that we have the redirect, navigate there.
				navigateToURL( postRedirect, true );
			}
		};
		redirectFetcher.execute( preRedirect );
	}


	private void sessionStart(Activity activity)
	{
		// Generate a uuid for this session.
    	UUID uuid	= UUID.randomUUID();
    	String guid	= uuid.toString();
    	Date date	= new Date();
    	
    	// Set the session id.
    	bfgSettings.set("session_id", guid); 
    	bfgSettings.set("session_starttime", date.getTime());
    	// The session id and start time are written before reporting begins, so beginLogSession
    	// and later playtime calculations read this session's values.
    	bfgSettings.write();
    	
    	// Log data and start session
    	Intent intent = activity != null ? activity.getIntent() : null;
    	
    	// A deep-link intent takes priority. Otherwise the first session after setup is "launch"
    	// and every later one is "resume"; sessionCount is only reset by setup.
    	if (intent != null && bfgUtils.isIntentFromDeepLink(intent))
    	{
			Log.d(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
    		sessionStartType = "deep_link";
    	}
		else if (sessionCount == 0)
		{
			Log.d(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
			sessionStartType = "launch";
		}
		else
		{
			Log.d(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
			sessionStartType = "resume";
		}
    	
    	// Increment session count.
    	sessionCount++;
    	
		Log.d(TAG, "sessionStart execution number: " + Integer.toString(sessionCount));
    	
	        	
		// Set the default session end event to failed action.  One of the
		// failed action events below will specifically set the end event.
		sessionEndEvent = "FAS";

		// Begin the session log.
		((bfgReportingInternal)bfgReporting.sharedInstance()).beginLogSession();
	}

    private void sessionEnd() {
    	Date start = bfgTimeManager.sharedInstance().adjustedDate(bfgSettings.getLong("session_starttime", 0));
    	Date end = bfgTimeManager.sharedInstance().adjustedDate();
    	
    	// Both ends go through bfgTimeManager's adjustedDate, so the duration uses the same clock
    	// base. The session_starttime value is raw device milliseconds written by sessionStart.
    	long ms = end.getTime() - start.getTime();
    	
    	// Set the play time before sending all of the events.
    	bfgSettings.set("game_playtime", currentPlaytime());
    	bfgSettings.write();
    	
    	// Add all the necessary events for logging and send them.
    	bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_START_TIME, bfgUtils.standardizedTime(start)); // should be the local time converted to GMT
    	bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_END_TIME, bfgUtils.standardizedServerAdjustedTime());
		
    	// Integer division truncates to whole seconds before formatting. For example, 90500 ms
    	// becomes 90 and is logged as "90.000000".
    	long seconds = ms / 1000;
    	String secondsString = String.format(Locale.US, "%f", (float) seconds);
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_DURATION, secondsString);
		
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_START_TYPE, sessionStartType);
		
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_SESSION_ENDED_TYPE, sessionEndEvent);
		
    	// End session
		((bfgReportingInternal)bfgReporting.sharedInstance()).endLogSession();
    }

	@Override
	public long currentPlaytime()
	{	
		long current_playtime = bfgSettings.getLong("game_playtime", 0);
		
		Date current_time = new Date();
		long ms_now 	= current_time.getTime();
		long ms_starttime	= bfgSettings.getLong("session_starttime", 0);
		long ms	= ms_now - ms_starttime;				  // milliseconds since we started this session
		
		// Example: a stored 120 plus a session started 45500 ms ago gives 120 + 45 = 165 seconds.
		return (current_playtime + (ms / 1000)); 	  // total seconds running, in seconds
	}
	
	private void requestStartupSettings()
	{
		String urlstr = "VAR_SERVER/3/startup.php?package_version=VAR_PACKAGE_VER&";
        String newversion = bfgSettings.getString( "package_version", "0");
        urlstr = urlstr.replace("VAR_PACKAGE_VER", newversion);
        
		String url = bfgUtils.standardizeGetURL("mobile_service","https://sdkservices.telvator.com",urlstr);
	
		// set up the http connection and issue the request
		urlConnection = new bfgURLConnection(url, this);
		urlConnection.start();
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, int response)
	{
		// we should probably check this for error
	}
	
	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data)
	{
		responseData = data;
	}
	
	@Override
	public void connection(bfgURLConnectionInterface connection, String data)
	{
		// there should not be a string version from the url connection
	}
	
	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{
		String resultString = null;
		Hashtable<String,Object> newSettings = null;

		// If the manager was cleaned up while the request was in flight, the buffered response is
		// dropped and no settings are applied.
		if( z_sharedInstance == null )
		{
			responseData = null;
		}
		
		if( responseData != null )
		{
			try
			{
				resultString = new String(responseData, "UTF-8");
			}
			catch (Exception e)
			{
				resultString = null;
			}
			finally
			{
				responseData = null;
			}
		}
		
		// Only keys present in the response overwrite stored settings; absent keys keep their
		// previous values. An unparseable body or a read failure changes nothing and posts no
		// update notification.
		if( resultString != null )
			newSettings = bfgSettings.readFromJSON(resultString, null);
		if( newSettings != null )
		{
			// Is there a newer app version available?
			if( newSettings.get("package_version") != null)
				bfgSettings.set("package_version", newSettings.get("package_version"));
			
			//Does this client have new ads to register?
			if( newSettings.get("ad_url") != null && newSettings.get("ad_url").toString().length() > 0)
			{
				//Add adurl to the packageManager list, adManager is the default handler for this
				bfgPackageManager.sharedInstance().addPackage((String)newSettings.get("ad_url"), bfgAdManager.sharedInstance());
			}
			if( newSettings.get("app_id") != null)
				bfgSettings.set("app_id", newSettings.get("app_id"));
			if( newSettings.get("app_store") != null)
				bfgSettings.set("app_store", newSettings.get("app_store"));
			if( newSettings.get("prompts") != null)
				bfgSettings.set("prompts", newSettings.get("prompts"));
			if( newSettings.get("weekly_specials") != null)
				bfgSettings.set("weekly_specials", newSettings.get("weekly_specials"));
			if( newSettings.get("review_url") != null)
				bfgSettings.set("review_url", newSettings.get("review_url"));	
			if( newSettings.get("rating_url") != null)
				bfgSettings.set("rating_url", newSettings.get("rating_url"));	
			if( newSettings.get("review_url") != null)
				bfgSettings.set("review_url", newSettings.get("review_url"));
			if( newSettings.get("kontagent") != null)
				bfgSettings.set("kontagent", newSettings.get("kontagent"));
			if( newSettings.get("playhaven") != null)
				bfgSettings.set("playhaven", newSettings.get("playhaven"));
			if( newSettings.get("hasoffers") != null)
				bfgSettings.set("hasoffers", newSettings.get("hasoffers"));
			if( newSettings.get("kochava") != null)
				bfgSettings.set("kochava", newSettings.get("kochava"));
			if( newSettings.get("ratings_prompt") != null)
			{
				bfgSettings.set("ratings_prompt", newSettings.get("ratings_prompt"));
				
				 // The prompt state is taken from the just-stored value, so any value other than 1
				 // disables the prompt.
				 if(bfgSettings.getInteger("ratings_prompt", 1) == 1)
				 {
					 bfgRating.sharedInstance().enableRatingsPrompt();
				 }
				 else
				 {
					 bfgRating.sharedInstance().disableRatingsPrompt();
				 }
			}

			if( newSettings.get("vmode") != null)
			{
				bfgSettings.set("vmode", newSettings.get("vmode"));
				if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
				{
					bfgAmazonVerification.sharedInstance().setVMode();
				} else if (bfgPurchase.sharedInstance().getAppstoreName() == "Google")
				{
					bfgGoogleVerification.sharedInstance().setVMode();
				}
			}
			
			if( newSettings.get("android_store_key") != null)
			{
				bfgSettings.set("android_store_key", newSettings.get("android_store_key"));
				// A stored key triggers asynchronous decryption. Without one, only Google
				// purchasing logs an error, since it needs the key.
				bfgPurchaseGoogle.decryptStoreKeyAsync((String)newSettings.get("android_store_key"));
			} else
			{
				if(bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle)
				{
					Log.e(TAG, "No token detected, contact your producer for token.");
				}
			}
			// Get the newsletter signup status.
			Hashtable<String, Object> newsletterStatus = (Hashtable<String, Object>) newSettings.get("newsletter");
			if(newsletterStatus != null)
			{
				Object subscribed = newsletterStatus.get("newsletter_subscribed");
				
				// The subscribed flag is stored only when it parses as true, so a false from the
				// server never clears a stored true.
				Boolean is_subscribed = bfgUtils.stringToBoolean((String)subscribed, false);
				if( newsletterStatus.get("newsletter_subscribed") != null && is_subscribed )
					bfgSettings.set("newsletter_subscribed", subscribed);
				
				if( newsletterStatus.get("MID") != null )
					bfgSettings.set("MID", newsletterStatus.get("MID"));
			}
			
			if( newSettings.get("allowed_ad_types") != null)
				bfgSettings.set("allowed_ad_types", newSettings.get("allowed_ad_types"));
			
			if( newSettings.get("dashboard_active") != null)
				bfgSettings.set("dashboard_active", newSettings.get("dashboard_active"));
			
			// save all the new values
			bfgSettings.write();

			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if( nc != null )
			{
				nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
			}
		}
	}

	//Task launching activity lifecycle methods
	void _pause(Activity pausedActivity)
	{
		// Receivers and the download database are released on every pause and recreated in
		// _resume, so only the foreground activity holds them.
		if (m_downloadReceiver != null)
		{
			try {
				getParentViewController().unregisterReceiver(m_downloadReceiver);
			}
			catch (Exception e) {
				// This would only fail if m_downloadReciever isn't a valid receiver.
			}
			m_downloadReceiver = null;
		}

		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}

		if (m_bfgUserPresentReceiver != null)
		{
			try {
				getParentViewController().unregisterReceiver(m_bfgUserPresentReceiver);
			}
			catch (Exception e) {
				// This would only fail if m_bfgUserPresentReceiver isn't a valid receiver.
			}
			m_bfgUserPresentReceiver = null;
		}

		bfgKontagent.sharedInstance().stopSessions();
		
		// Only activities already tracked are marked paused, so a pause never adds a new entry.
		if(mNewActivityTable.containsKey(pausedActivity)){
			mNewActivityTable.put(pausedActivity, BFG_ACTIVITY_STATE_PAUSE);
		}
	}
	
	// True when no tracked activity is started, created, resumed or paused.
	private boolean allActivitiesStopped() {	
		// Activity states in mNewActivityTable: 0 started (keyed by class name), 1 created, 2
		// resumed, 3 paused, 4 stopped. Only when every entry is 4 (or the table is empty) does
		// this return true, which is what lets _stop resign the application.
		return !( mNewActivityTable.contains(BFG_ACTIVITY_STATE_START)
			   || mNewActivityTable.contains(BFG_ACTIVITY_STATE_CREATE)
			   || mNewActivityTable.contains(BFG_ACTIVITY_STATE_RESUME)
			   || mNewActivityTable.contains(BFG_ACTIVITY_STATE_PAUSE) );
	}
	
	@SuppressLint("NewApi")
	void _stop(Activity stoppedActivity) {
		// Drops the started-by-class-name placeholder left by showView, in case the activity stops
		// without passing through _activityCreated.
		mNewActivityTable.remove(stoppedActivity.getClass().toString());
		
		if(mNewActivityTable.containsKey(stoppedActivity)){
			mNewActivityTable.put(stoppedActivity, BFG_ACTIVITY_STATE_STOP);
		}
															//TODO This is still arbitrary, feel free to fix this once the background detection mechanism is refactor  
		if(Build.VERSION.SDK_INT >= 11){ // isChangingConfigurations requires android 3.0
			// Resign only when the last tracked activity has stopped, the app was marked resumed,
			// and the stop is not a rotation or other configuration change; otherwise a rotation
			// would end the session and start a new one.
			if( allActivitiesStopped() && mActivityStateResumed && !stoppedActivity.isChangingConfigurations() ) {
					attemptToResignApplication();
			}			
		}
		else
		{
			// Before API 11 isChangingConfigurations is unavailable, so a non-zero mask from
			// getChangingConfigurations is treated as a configuration change and suppresses the
			// resign.
			int config = stoppedActivity.getChangingConfigurations();
			if( allActivitiesStopped() && mActivityStateResumed && ( config == 0 ) ) {
					attemptToResignApplication();
			}
		}
	}
      
	void _resume(Activity resumedActivity) {
		IntentFilter	filter;
	
		//Stuff that is common to all activities
		filter	= new IntentFilter();
		filter.addAction( "com.telvator.bfglib.bfgDownloadService.NOTIFY" );
		m_downloadReceiver = new DownloadReceiver();
		getParentViewController().registerReceiver( m_downloadReceiver, filter);
		
		m_downloadDb = new bfgDownloadDb( getParentViewController() );
		m_downloadDb.open();
		
		checkDownloads();
		
		// Marking the activity resumed must happen before attemptToResumeApplication, because the
		// resume notification leads to showDashboard, which reads currentUIType and
		// getTopMostViewController from this table.
		mNewActivityTable.put(resumedActivity, BFG_ACTIVITY_STATE_RESUME);
		
		//Stuff for the top most activity?
		if (!mActivityStateResumed)
		{
			KeyguardManager keyguardManager = (KeyguardManager) getBaseContext().getSystemService( Context.KEYGUARD_SERVICE );
			
			if( keyguardManager.inKeyguardRestrictedInputMode() )
			{
				if( m_bfgUserPresentReceiver == null )
				{
					m_bfgUserPresentReceiver = new bfgUserPresentReceiver();
					filter	= new IntentFilter( Intent.ACTION_USER_PRESENT );
					getParentViewController().registerReceiver( m_bfgUserPresentReceiver, filter);
				}
			}
			else
			{
				if( m_bfgUserPresentReceiver != null )
				{
					try {
						getParentViewController().unregisterReceiver(m_bfgUserPresentReceiver);
					}
					catch (Exception e) {
						// This would only fail if m_bfgUserPresentReceiver isn't a valid receiver.
					}
					m_bfgUserPresentReceiver = null;
				}
				attemptToResumeApplication(resumedActivity);
			}
		}	
	}
  	
	protected void cleanup()
	{
        // The stop notification is dispatched before the singletons and the notification center
        // are destroyed, so observers still exist to receive it.
        NSNotification myNotification	= NSNotification.notificationWithName( "bfg_app_stop", null);
        NSNotificationCenter.dispatchNotification(myNotification);
        
        
        if ( eventHandler != null ) {
        	eventHandler.removeCallbacksAndMessages(null);
        	eventHandler = null;
        }
        
        bfgWebBrowser.clearStartPage();
        bfgAdManager.destroy();
        ((bfgPurchaseInternal)bfgPurchase.sharedInstance()).destroy();
        bfgUDIDManager.destroy();
        bfgNotificationUI.destroy();
        bfgReporting.destroy();
        bfgLocalNotificationManager.destroy();
        bfgSettings.destroy();
        bfgKontagent.destroy();
        bfgPlacementsInternal.destroy();
        bfgHasOffers.destroy();
        bfgRating.destroy();
        bfgKochava.destroy();
		bfgStrings.destroy();
		bfgUtils.destroy();
        bfgHistoryReporting.destroy();

        NSNotificationCenter.destroy();
        
        if (m_downloadReceiver != null)
        {
    		try {
    			getParentViewController().unregisterReceiver(m_downloadReceiver);
    		}
    		catch (Exception e) {
    			// This would only fail if m_downloadReviever isn't a valid receiver.
    		}
    		m_downloadReceiver = null;
        }
        
        if (m_downloadDb != null)
        {
        	m_downloadDb.close();
        	m_downloadDb = null;
        }    

        
		initialized = false;
		if(mNewActivityTable != null)
			mNewActivityTable.clear();
        // Clearing the shared instance makes a late startup-settings response discard its data in
        // connectionDidFinishLoading.
        z_sharedInstance = null;
	}
  	
  	void _postDelayed(Runnable task, int delay)
  	{
  		// Only valid between setup and cleanup; after cleanup eventHandler is null.
  		eventHandler.postDelayed(task, delay);
  	}
  	
  	void _post(Runnable task)
  	{
  		eventHandler.post(task);
  	}
  	
  	void _postRunnable(Runnable task){
  		Activity parent = this.getParentViewController();
  		if(parent != null){
  			parent.runOnUiThread(task);
  		}
  	}
  	
    protected boolean beginDownload( String sUrl, String sFilename, boolean bResume, String sComponent )
    {
		boolean	bSucceeded	= false;
	    
	    // Downloads start only when the reachability status is exactly 1. Any other status returns
	    // false without starting the service.
	    if( bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 1 )
	    {
	    	Intent i	= new Intent( getParentViewController(), bfgDownloadService.class);
	    	i.putExtra( "url", sUrl );
	    	i.putExtra( "filename", sFilename );
	    	i.putExtra( "component", sComponent );
	    	if( bResume != false )
	    		i.putExtra( "resume", "yes" );
	    	else
	    		i.putExtra( "resume", "no" );
	    	getParentViewController().startService( i );
	    	
	    	bSucceeded	= true;
	    }
	    
	    return( bSucceeded );
    }
    
    public bfgDownloadDb getDownloadDb()
    {
    	return( m_downloadDb );
    }

    private void checkDownloads()
    {
    	if( m_downloadDb != null )
    	{
        	ArrayList<String>	asUrls		= m_downloadDb.getDownloads();
        	int					nDownloads	= asUrls.size();
        	
        	for( int i = 0; i < nDownloads; i++ )
        	{
        		String	sUrl	= asUrls.get( i );
        		// Status -1 marks a bad record and is skipped. A status of 0 keeps the record
        		// tracked; any other valid status is removed after game-component listeners are
        		// notified.
        		int		nStatus	= m_downloadDb.getDownloadStatus( sUrl );
        		
        		// If the status was invalid there is something wrong with the database record.  Just ignore it.
        		if( nStatus != -1 )
        		{
        			if( m_downloadDb.getDownloadComponent( sUrl ).equals("game" ) )
        				bfgDownload.downloadStatusChanged();
        			
        			// Stop tracking non-active downloads (cancelled, failed, etc.).
        			if( nStatus != 0 )
        				m_downloadDb.removeDownload( sUrl );
        		}
        	}
    	}
    }

   	private static class DownloadReceiver extends BroadcastReceiver
   	{
			
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
	    	String	sAction	= intent.getAction();
			    
	    	if( sAction != null && sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY" ) )	// TODO name should not be hard-coded
			{
	    		bfgManagerInternal	internal	= (bfgManagerInternal)bfgManager.sharedInstance();
	    		
	    		internal.checkDownloads();
			}
	    }
	}
    
    @Override
    public Activity getTopMostViewController(){
    	// Prefer a resumed activity, then a paused one, then a stopped one.
		for(Object k : mNewActivityTable.keySet()){
			// Three passes give priority by state rather than by table order: any resumed (2)
			// activity wins over a paused (3) one, which wins over a stopped (4) one. Entries in
			// state 0 or 1 are never returned, and keys in state 0 are class-name strings, so they
			// must stay out of these passes or the cast to Activity would fail.
			if(mNewActivityTable.get(k) == BFG_ACTIVITY_STATE_RESUME)
				return (Activity)k;
		}
		
		for(Object k : mNewActivityTable.keySet()){
			if(mNewActivityTable.get(k) == BFG_ACTIVITY_STATE_PAUSE)
				return (Activity)k;
		}
		
		for(Object k : mNewActivityTable.keySet()){
			if(mNewActivityTable.get(k) == BFG_ACTIVITY_STATE_STOP)
				return (Activity)k;
		}
    return null;
    }
  	
	public void _startActivityWithDataUri(Uri dataUri) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(dataUri);
		getParentViewController().startActivity(intent);
	}
	
	@Override
	public void setParentViewController(Activity parent){
		rootController = parent;
	}
}
