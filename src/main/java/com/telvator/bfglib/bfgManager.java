package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.telvator.bfglib.bfgads.bfgAdsController;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.List;

///<summary>
/// The root BFG controller for an application
///</summary>
public abstract class bfgManager implements bfgURLConnectionListener   {

	/**
	 * getWorkingContext returns this only when getBaseContext() is null.
	 */
	protected static Context _working_context = null;
	protected Hashtable<Object,Integer> mNewActivityTable;
	protected Activity rootController;
	/**
	 * When non-null, this overrides both getBaseContext and getWorkingContext.
	 */
	private static Context z_testContext = null;

    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED		= "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    /**
     * The names and the string values differ, and receivers match on the value.
     */
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART 		= "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART			= "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED	= "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU			= "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED	= "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

    /**
     * Activity lifecycle states, numbered 0 to 4.
     */
    public static final int BFG_ACTIVITY_STATE_START 		= 0;
    public static final int BFG_ACTIVITY_STATE_CREATE		= 1;
    public static final int BFG_ACTIVITY_STATE_RESUME 		= 2;
    public static final int BFG_ACTIVITY_STATE_PAUSE		= 3;
    public static final int BFG_ACTIVITY_STATE_STOP			= 4;

	protected static bfgManager z_sharedInstance;

	public static bfgManager sharedInstance() {
		return z_sharedInstance;
	}	
	
	public abstract boolean checkForInternetConnection(boolean possibly_launch_internet_settings_screen);
	public abstract void pauseAds( Class<?> adsClass);
	public abstract void resumeAds( Class<?> adsClass);
	public abstract boolean isFirstTime();
	public abstract boolean startBranding();
	public abstract void stopBranding();
	public abstract void showMoreGames();
	public abstract void sendMoreGamesClosedMessage();
	public abstract void setWindowed( boolean doWindowed );
	public abstract boolean isWindowed();	
	public abstract void showTerms();
	public abstract void showPrivacy();
	public abstract void showSupport();	
	public abstract void showWebBrowser( String url );
	public abstract void showView( Class<?> viewClass );
	public abstract boolean navigateToURL( String url_string );
	
	// bfg events
	public abstract long userID();
	public abstract void setSessionEndEvent( String eventName );
	public abstract long currentPlaytime();
    public abstract Activity getTopMostViewController();
    public abstract void setParentViewController(Activity parentViewController);

	//Passing in the context is generally not required, except for test harnesses
	//for the returned context. Pass in a null value to cancel passing a test context.
	static public void setBaseContext(Context newTestContext) {				
		bfgManager.z_testContext = newTestContext;	
		return;
	}
	
	/**
	* @class bfgManager
	*
	* @brief This is a static method that returns the base context for all the bfgManager
	*
	* @param None.
	*
	* @return Returns a context.
	*
	*/	
	static public Context getBaseContext( ) {		
		if(null!=bfgManager.z_testContext) {
			//This means that we have set this in a test environment.
			return bfgManager.z_testContext;
		}
		// Without a test context, the base context is the parent view controller, which may be
		// null.
		return bfgManagerInternal.getParentViewController();
	}
	
	/**
	 * Returns false when no manager exists.
	 */
	public static Boolean activitiesStateResumed(){
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			return bfgi.mActivityStateResumed;
		} else return false;		
	}
	
	
	
	///<summary>
	/// This will initialize the bfgManager as needed with the parent activity.  
	/// You need to call this before accessing the singleton.
	///</summary>
	///<param name="activity">          This is the application's parent activity.</param>
	public static void initializeWithActivity( Activity activity, Bundle savedInstanceState ) {

		// Have to reset this everytime to make sure the current working context which
		// is used by bfgLocalNotificationManager and bfgManagerInternal is consistent
		// across lifecycle events.  So clear it out, and then depending on which
		// of the following cases we branch into, it will get re-set...
		_working_context = null;
		
		//No bfgManager created already, create a new one.
		if(sharedInstance() == null) {
			//No instance has been already created...
			z_sharedInstance = new bfgManagerInternal();
			// rootController is set before setup(), so setup already sees this activity through
			// getParentViewController. Only the first call runs setup; later calls just replace
			// rootController and ignore savedInstanceState.
			z_sharedInstance.rootController = activity;
			((bfgManagerInternal)z_sharedInstance).setup(savedInstanceState);			
		}
		
		else {
			//Work with the old one...
			sharedInstance().rootController = activity;
		}		
	}
	
	/**
	 * This wrapper and the ones below silently do nothing while no manager exists.
	 */
	static public void activityStarted(String activity) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._activityStarted(activity);
		}
	}

	static public void activityFinished(String activityClassName) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._activityFinished(activityClassName);
		}
	}

	static public void activityFinished(Activity activity) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._activityFinished(activity);
		}
	}

	static public void activityCreated(Activity activity) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._activityCreated(activity);
		}
	}

	
	static public void closeAllActivities() {
		bfgManager sharedInstance = sharedInstance();
        if(sharedInstance!= null){
        	// The loop runs over a clone, so changes to mNewActivityTable while activities finish
        	// do not disturb it.
        	Hashtable<Object,Integer> softcopy = (Hashtable<Object,Integer>)sharedInstance.mNewActivityTable.clone();
        	if(softcopy !=null){
                for(Object controller : softcopy.keySet()){
                    if(controller instanceof Activity){
                        ((Activity)controller).finish();
                    }
                }
                // Non-Activity keys are cleared too, even though they were not finished.
                sharedInstance.mNewActivityTable.clear();
        	}
        }

	}
	
	static public Activity getParentViewController(){
		bfgManager sharedInstance = sharedInstance();
		if(sharedInstance!= null){
			return sharedInstance.rootController;
		}
		else return null;
		
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//  BFGMANAGERINTERNAL WRAPPERS
	//////////////////////////////////////////////////////////////////////////////////
	
	static public boolean startAds( int adsOrigin ) {
		// Only one ad controller can exist; returns false when one is already running or there is
		// no manager.
		boolean retvalue = false; 
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi && bfgi.adController == null){
			bfgi.adController = new bfgAdsController();
			bfgi.adController.initWithActivity(bfgi.rootController, bfgUtils.getDeviceOrientation(), adsOrigin);
			bfgi.adController.start();
			retvalue = true;
		}
		return retvalue;
	}
	
	static public void stopAds( ) {		
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		// Setting the controller to null lets a later startAds create a new one.
		if(null!=bfgi && bfgi.adController != null){
			bfgi.adController.destroy();
			bfgi.adController = null;
		}
	}
	
	
	static public boolean isInitialized() { 
		return (sharedInstance()==null) ? false : ((bfgManagerInternal)sharedInstance()).initialized;
	}
	
	
	static public void useBFGBranding(boolean useBranding) {
		if ( sharedInstance() != null) ((bfgManagerInternal)sharedInstance()).displayBranding = useBranding;
	}
	
	
	static public boolean usingBFGBranding() {
		// True only when branding is enabled and firsttime is also set.
		return (sharedInstance() != null && ((bfgManagerInternal)sharedInstance()).displayBranding && ((bfgManagerInternal)sharedInstance()).firsttime );
	}
	
	/**
	* @class bfgManager
	*
	* @brief In case you find a deep link in the Uri, this will convert the deep link into the appropriate
	* retail link.
	*
	* @param The Uri from the Intent
	*
	* @return A string containing the converted Uri.
	*
	*/	
	public static String transformDeepLinkToRetailLink( Uri intentUri ) {
		String webPage = null;
		String data = intentUri.getEncodedQuery();
		String scheme = intentUri.getScheme();
		if (scheme.equals("market")) {
			// This is a substring test on the host, not an equality test.
			if (intentUri.getHost().contains("details")) {
				webPage = "http://play.google.com/store/apps/details?" + data;
			} else if (intentUri.getPath().contains("collection")) {
				List<String> listPath = intentUri.getPathSegments();
				int last = listPath.size() - 1;
				String collection = listPath.get(last);
				webPage = "http://play.google.com/store/apps/collection/" + collection;
			} else {
				webPage = "http://play.google.com/store/search?" + data;
			}
		} else if (scheme.equals("amzn")) {
			webPage = "http://www.amazon.com/gp/mas/dl/android?" + data;
		} else {
			webPage = intentUri.toString();
		}	
		return webPage;
	}	
	
	/**
	 * Does nothing without a manager; an ActivityNotFoundException from the start propagates to
	 * the caller.
	 */
	static public void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
		if(sharedInstance() != null) {
			((bfgManagerInternal)sharedInstance())._startActivityWithDataUri( uri );
		}
	}

	
	static public void pause(Activity activityPaused) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){ 
			bfgi._pause(activityPaused);
		}
	}
	
	
	static public void stop(Activity activityStopped) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){ 
			bfgi._stop(activityStopped);
		}
	}
	
	static public void resume(Activity activityResumed) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){ 
			bfgi._resume(activityResumed);
		}
	}
	
		
	static public void destroy( ) {
		// Once this is cleared, the next initializeWithActivity builds a new manager and runs
		// setup again.
		if(sharedInstance() != null) {
			((bfgManagerInternal)sharedInstance()).cleanup();
			//Clear out the static instance here once we have no more active activities.
			z_sharedInstance = null;
		}		
	}
	
	
	static public void postDelayed(Runnable r, int delayMS) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._postDelayed(r, delayMS);
		}
	}
	
	
	static public void post(Runnable r) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._post(r);
		}
	}
	
	
	static public void postRunnable(Runnable r) {
		bfgManagerInternal bfgi = (bfgManagerInternal)bfgManager.sharedInstance();
		if(null!=bfgi){
			bfgi._postRunnable(r);
		}
	}


	static void setWorkingContext( Context context ) {
		
		// We only want to set the working context if we've not already got
		// a test context to pull from - else we'll override the test
		// context!
		Context base_context = bfgManager.getBaseContext();
		// The base context is also non-null whenever a parent view controller exists, so the
		// argument is dropped in that case as well.
		if ( base_context == null ) {
			_working_context = context;
		}
	}
	
	static Context getWorkingContext() {
		Context base_context = bfgManager.getBaseContext();
		// Precedence: the test context, then the parent view controller, then _working_context.
		return base_context == null ? _working_context : base_context;
	}
	
}
