package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/** 
 * Fetches and maintains data about the server's current time.  The time 
 * is read from the Date header of a HEAD request to the CDN, and the 
 * delta to the device time is persisted.  The server's time is checked 
 * at session startup and also whenever an internet connection is 
 * re-established.  
 */ 

public class bfgTimeManager implements bfgURLConnectionListener 
{
	/** The singleton instance of this service. */
	private static bfgTimeManager z_sharedInstance = null;
	
	/** Log tag */
	private static final String TAG = "bfgTimeManager";
	
	private static final String TIME_STAMP_SERVER_URL = "http://time-server.example/";

	/** The delta value between server and device time */
	private long _deltaInMilliSeconds;
	
	/** Notification that is fired when a new time has been received from the server. */
	public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";

	/** The delta value for the new server */
	public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";

	/** The forgiving delta value for the new server */
	public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";

	private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;

	/**
	 * The connection that the timemanager used to query the server.
	 */
	private bfgURLConnection _serverTimeRequestConnection;

	/**
	 * The date the timemanager initiated a server request
	 */
	private Date _serverTimeRequestStartDate;

	/**
	 * The data downloaded from the server request connection, should be NULL since we are only requesting headers
	 */
	private byte[] _downloadData;
	
	/**
	 * Whether or not the time manager has updated this session
	 */
	private boolean _didUpdateThisSession;

	/**
	 * Date format for retrieving Date from HTTP header
	 */
    private static final String dateFormat = "EEE',' dd MMM yyyy HH:mm:ss z";

	synchronized public static bfgTimeManager sharedInstance()
    {
        if (z_sharedInstance == null)
        {
        	z_sharedInstance = new bfgTimeManager();
        }

        return z_sharedInstance;
    }
	
	/**
	 * Creates the instance of this service afresh for each setup, so it observes the current
	 * notification center.
	 */
	synchronized public static void initialize()
	{
		z_sharedInstance = new bfgTimeManager();
	}
	
	private bfgTimeManager()
	{
		// The stored delta survives restarts, so adjustedDate() uses the last known offset before
		// this session's fetch completes; 0 means no correction.
		_deltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_app_paused", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
		_didUpdateThisSession = false;
	}
	
	public final void startService()
	{
		// We only need to fetch the server time one time per session
		if (!_didUpdateThisSession)
		{
			fetchServerCurrentTime();
		}
	}	

	/**
	 * @return The current time delta (in milliseconds) between this device's time and the BFG server
	 */
	public final long getForgivingDeltaInMilliseconds()
	{
		// With a sensitivity of zero this returns the raw delta unchanged; only the sign-free
		// magnitude is compared, so negative deltas pass through too.
		return (Math.abs(_deltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS) ? _deltaInMilliSeconds : 0;
	}

	public final boolean getDidUpdateThisSession()
	{
		return _didUpdateThisSession;
	}
	
	/**
	 * Sets the current time to use for the BFG session.
	 * @param currentEpochTimeInMilliSeconds The current time to use in milliseconds past Unix epoch time.
	 */
	public final void setCurrentEpochTime(long currentEpochTimeInMilliSeconds)
	{
		long deviceTimeInMilliSeconds = bfgDeviceTimeProvider.sharedInstance().getDeviceDate().getTime();
		// Positive when the device clock runs ahead of the server. Example: device 1,000,500 ms
		// and server 1,000,000 ms give a delta of 500.
		long deltaInMilliSeconds = deviceTimeInMilliSeconds - currentEpochTimeInMilliSeconds;
		
		_deltaInMilliSeconds = deltaInMilliSeconds;
		// Persisted under the same key the constructor reads, so the offset carries into the next
		// launch.
		bfgSettings.set("time_manager_delta", _deltaInMilliSeconds);
		
		// this is a one-time initialization per session activity
		_didUpdateThisSession = true;

		// send out notification with the new delta values
		Hashtable<String, Object> notificationArgument = new Hashtable<String, Object>();
		notificationArgument.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, deltaInMilliSeconds);
		notificationArgument.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());
		// Listeners receive both the raw delta and the forgiving delta under the two key
		// constants.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, notificationArgument), 0);
	}
	
	/**
	 * Fetch the server current time from bfg's cdn.
	 */
	public final void fetchServerCurrentTime() 
	{
		// A non-null connection marks a fetch in flight; it is cleared on completion, error or
		// pause, so one request at a time is allowed.
		if (_serverTimeRequestConnection != null)
		{
			Log.d(TAG, "Aborting fetchServerCurrentTime: Fetch already in progress.");
			return;
		}
		
    	// The reachability observer added below is removed again when it fires or on pause, so it
    	// does not accumulate across retries.
    	if ( !bfgManager.sharedInstance().checkForInternetConnection(false) )
    	{
			Log.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
			// When the network goes down and comes back up, we should try to get the time again
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", "kBFGReachabilityChangedNotification", null);
    		return;
    	}
    	
		_serverTimeRequestConnection = bfgURLConnectionFactory.sharedInstance().makeURLConnection(TIME_STAMP_SERVER_URL, this);

		// The start time is taken before start() so the round trip measured later includes the
		// whole request.
		_serverTimeRequestStartDate = bfgDeviceTimeProvider.sharedInstance().getDeviceDate();
		_downloadData = null;
		// Only headers are needed because the time comes from the Date header, so the body is
		// skipped.
		_serverTimeRequestConnection.setHEADOnly();
		_serverTimeRequestConnection.start();
		return;
	}
	
	
	/**
	 * Get the current date as determined by bfg.
	 * @return The current date as determined by bfg.
	 */
	public final Date adjustedDate()
	{
		long deviceTimeInMilliSeconds = bfgDeviceTimeProvider.sharedInstance().getDeviceDate().getTime();
		// Subtracting the delta maps device time onto server time. Example: device 1,000,500 with
		// delta 500 gives 1,000,000.
		long adjustedUnixEpochTimeInMilliSeconds = deviceTimeInMilliSeconds - getForgivingDeltaInMilliseconds();
		return new Date(adjustedUnixEpochTimeInMilliSeconds);
	}

	
	public final Date adjustedDate(long unixEpochTimeInMiliSeconds)
	{
		// The caller's timestamp is treated as device time and shifted by the same forgiving
		// delta.
		long adjustedUnixEpochTimeInMilliSeconds = unixEpochTimeInMiliSeconds - getForgivingDeltaInMilliseconds();
		return new Date(adjustedUnixEpochTimeInMilliSeconds);
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// NOTIFICATIONS
	
	public void notification_app_paused(NSNotification bfgNSNotification) 
	{
		try 
		{
			// Exceptions are swallowed because the observer may not be registered when the app
			// pauses.
			NSNotificationCenter.defaultCenter().removeObserver(this, "kBFGReachabilityChangedNotification", null);
		} 
		catch (Exception e) {}
		// A pending request is cancelled and the update flag reset, so resuming always starts a
		// fresh fetch.
		if (_serverTimeRequestConnection != null)
		{
			_serverTimeRequestConnection.cancelConnection();
			_serverTimeRequestConnection = null;
		}
		_didUpdateThisSession = false;
	}
	
	public void notification_app_resumed(NSNotification bfgNSNotification) 
	{
		fetchServerCurrentTime();
	}

	public void notification_network_status_updated(NSNotification bfgNSNotification) 
	{
		NSNotificationCenter.defaultCenter().removeObserver(this, "kBFGReachabilityChangedNotification", null);
		
		// An IF statement is not required here because fetchServerCurrentTime() verifies the connectivity status before continuing
		fetchServerCurrentTime();
	}
	

	// //////////////////////////////////////////////////////////////////////////////////
	// CALLBACK METHODS FOR NETWORK REQUESTS
	public void connection(bfgURLConnectionInterface connection, int status)  
	{
		if (status != 200 ) 
		{
			Log.d(TAG, "Time request connection received bad status code: "+ Integer.toString(status));
		}
	}

	public void connection(bfgURLConnectionInterface connection, byte[] downloadData)  
	{
		_downloadData = downloadData;
	}

	public void connection(bfgURLConnectionInterface connection, String error) 
	{
		Log.d(TAG, "Error retrieving server time: "+ error);
		_serverTimeRequestStartDate = null;
		// Clearing the connection lets a later fetchServerCurrentTime() start a new request.
		_serverTimeRequestConnection = null;
	}

	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) 
	{
		// The connection is null after a pause cancelled it, so a late completion is ignored.
		if (_serverTimeRequestConnection != null) 
		{
			String serverDate = _serverTimeRequestConnection.getHeaders().get("Date");
			if(serverDate == null)
			{
				Log.e(TAG, "bfgTimeManager: server response headers do not contain a '" + "Date" + "' field.");
			}
			else
			{
				// Locale.US is required because HTTP dates use English day and month names, which
				// other default locales would fail to parse.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date date = null;
			    try {
			    	date = sdf.parse(serverDate);
			    } catch (ParseException e) { }
			    
			    if (date == null)
				{
			        Log.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
				}
			    else
			    {
			    	long serverTimeInMilliseconds = date.getTime();

					// An epoch of zero is rejected as an invalid response rather than producing a
					// huge delta.
					if (serverTimeInMilliseconds == 0.0) 
					{
						Log.e(TAG, "Time server returned invalid time.");
					} 
					else 
					{
						// Compensate for half of the request round-trip time
						long currentEpochTimeInMilliSeconds = bfgDeviceTimeProvider.sharedInstance().getDeviceDate().getTime();
						long serverRequestStartTimeInMilliSeconds = _serverTimeRequestStartDate.getTime();
						// Half the round trip is added on the assumption the server stamped the
						// header midway. Example: start 10,000, now 10,400 gives 200 ms added to
						// the server time.
						long latencyOffsetInMilliseconds = (currentEpochTimeInMilliSeconds - serverRequestStartTimeInMilliSeconds) / 2;
						setCurrentEpochTime(serverTimeInMilliseconds + latencyOffsetInMilliseconds);
					}
			    }
			}
			_serverTimeRequestConnection = null;
		}
	}


}
