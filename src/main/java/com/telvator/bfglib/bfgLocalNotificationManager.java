package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton that keeps scheduled local notifications as a Vector of Hashtables persisted through
 * bfgSettings under "local_notification_set", and fires each one through an AlarmManager broadcast
 * to NotificationAlarmBroadcastReceiver.
 */
public class bfgLocalNotificationManager {

	protected static final String TAG = "LocalNotifications";
	static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
	static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
	static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
	static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
	static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
	static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
	static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
	static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";
	protected static bfgLocalNotificationManager _shared_instance = null;

	/**
	 * Ids assigned automatically count down from -1 (-1, -2, -3, ...) and are persisted as
	 * "local_notification_sequence_id", so they are always negative.
	 */
	protected long _local_notification_sequence_id = -1;
	/**
	 * Each entry is keyed by the NOTIFICATION_ATTRIBUTE_* constants; an entry is removed once it
	 * is shown or cancelled.
	 */
	protected Vector<Hashtable<String,Object>> _local_notification_set = null;

	protected String _application_package_name;
	
	/**
	 * Null until initializeWithContext succeeds, and again after destroy().
	 */
	public static bfgLocalNotificationManager sharedInstance() {
		return _shared_instance;
	}
	
	/**
	 * This method initializes the local notification manager
	 * and is only meant to be for internal usage. 
	 * 
	 * @param context is the activity context
	 * @return true if an instance was initialized and false otherwise.
	 */				
	public static boolean initializeWithContext( Context context ) {
		// A repeat call still returns true; only a null context returns false.
		boolean return_value = true;
		
		// Do some sanity checking here so that we don't clobber an existing instance.
		if ( _shared_instance != null ) {
			Log.d(TAG, "Skipping bfgLocalNotificationManager initialization: Already initialized." );
		} else if ( context == null ) {
			Log.d(TAG, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.");
			return_value = false;
		} else {
			_shared_instance = new bfgLocalNotificationManager(context);
		}
	
		return return_value;
	}
	
	/**
	 * Settings are written before the instance is dropped, so a later initializeWithContext
	 * reloads the same stored set.
	 */
	public static void destroy() {
		if ( _shared_instance != null ) {
			_shared_instance.onDestroy();
			_shared_instance = null;
		}
	}
	
	protected bfgLocalNotificationManager( Context context ) {

		// We need an active context before we can do anything
		bfgManager.setWorkingContext(context);
		
		// On this early return the package name and the notification set stay null;
		// findNotification then logs and returns null.
		if ( bfgManager.getWorkingContext() == null ) {
			Log.e( TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
			return;
		}

		// Set up the application package name which will be used to construct
		// deep-linking URLs in order to register for package-specific intents
		// that determine when the alarm goes off. 
		_application_package_name = bfgManager.getWorkingContext().getPackageName();
		
		// Initialize and load the stored notification state
		bfgSettings.initialize();
		// -1 is the starting value when no sequence id has been stored yet.
		_local_notification_sequence_id = bfgSettings.getLong("local_notification_sequence_id",-1);
		_local_notification_set = bfgSettings.getDictionaryArray("local_notification_set",null);
		
		// Later changes edit this vector in place and then call bfgSettings.write() without
		// calling set again.
		if ( _local_notification_set == null ) {
			_local_notification_set = new Vector<Hashtable<String,Object>>(); 
			bfgSettings.set("local_notification_set", _local_notification_set);
		}
	}
	
	protected void onDestroy() {
		// On destroy, make sure the settings are written to disk before shutdown.
		bfgSettings.write();	
	}

	
	
	/**
	 * This method displays the notification immediately.
	 * 
	 * It is not intended to be called externally.
	 * @param title
	 * @param content
	 * @param iconResourceId
	 * @param replaceNotificationId
	 * @param intent
	 */
	protected void submitNotificationInternal(String title, String content, int iconResourceId, int replaceNotificationId, Intent intent, boolean autoDismiss ) { 

		// Build the notification
		// Notice that we're using the NotificationCompat here...
		NotificationCompat.Builder builder = new NotificationCompat.Builder(bfgManager.getWorkingContext());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(iconResourceId);
        if ( intent != null ) {
        	// The notification id is the request code, so content intents that are equal under
        	// Intent.filterEquals still get a PendingIntent, with its own extras, per notification.
        	PendingIntent pending_intent = PendingIntent.getActivity(bfgManager.getWorkingContext(), replaceNotificationId, 
        			  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending_intent);   
        }
		builder.setAutoCancel(autoDismiss); 

        // Build and display...
		NotificationManager notificationManager = (NotificationManager) 
				bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE); 
		// Posting with an id that is already showing replaces that notification instead of adding
		// a second one.
		notificationManager.notify(replaceNotificationId, builder.build());
	}

	
	
	/**
	 * Maps an id to its alarm PendingIntent; the same id always yields an equal intent, which is
	 * what lets cancelNotification cancel an alarm set earlier.
	 */
	protected PendingIntent getPendingIntentFromId( long notification_id ) {
		// Note that we use the notification id as the path component of the uri in the intent.
		// Since the match of the URI includes the path, this will guarantee that alarm intents 
		// generated by this process will be unique. 
		String notification_id_as_string = Long.toString(notification_id);
		Uri.Builder uri_builder = new Uri.Builder();
		uri_builder.scheme( "https" ).
		 		 	authority(_application_package_name).
		 		 	appendPath(notification_id_as_string);
		
		// Create the Intent that will be sent by the AlarmManager
		// Intents are matched based on connection of Uri and Action. 
		Intent alarm_intent = new Intent( bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class );
		alarm_intent.setData(uri_builder.build());		
				
		// The request code is always 0, so the data URI alone keeps alarms for different ids
		// apart.
		return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, alarm_intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	protected void setNotificationAlarm( Hashtable<String,Object> notification_hashtable ) {
	
		// A null record is only logged; a record without the id or time key fails when it is
		// unboxed.
		if ( notification_hashtable == null ) {
			Log.d(TAG, "setNotificationAlarm was called with a null argument");
		}
		
		else {
			// Extract the details for the notification
			long notification_id = ((Number)notification_hashtable.get(bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_ID)).longValue();
			long epoch_time_in_milliseconds = ((Number)notification_hashtable.get(bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();

			// RTC takes wall-clock epoch milliseconds and does not wake a sleeping device. Setting
			// an equal PendingIntent again replaces the earlier alarm for that id.
			PendingIntent pending_intent = getPendingIntentFromId( notification_id );
			
			// Get the Alarm Manager
			AlarmManager the_alarm_manager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
			
			// This will generate an alarm that runs the intent only once.
			the_alarm_manager.set(AlarmManager.RTC, epoch_time_in_milliseconds, pending_intent );	
		}
	}
	
	// Sets the alarms for all the stored notifications.
	protected void setAllNotificationAlarms() {
		// Re-arming every stored record is idempotent per id, because each id maps to the same
		// PendingIntent.
		if ( _local_notification_set != null ) {
			for( Hashtable<String,Object> hashtable_notification : _local_notification_set ) {
				if ( hashtable_notification != null ) {
					setNotificationAlarm(hashtable_notification);
				}
			}
		}
	}
	
	
	/**
	 * Linear search that returns the first record with the id, skipping null entries; null when
	 * there is none.
	 */
	protected Hashtable<String,Object> findNotification( long search_id ) {
		
		Hashtable<String,Object> return_value = null;
		if ( _local_notification_set != null ) {
			for( Hashtable<String,Object> hashtable_notification : _local_notification_set) {
				if ( hashtable_notification != null ) {
					long notification_id_as_long = ((Number)hashtable_notification.get(bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_ID)).longValue();
					if ( search_id == notification_id_as_long ) {
						return_value = hashtable_notification;
						break;
					}
				}
			}
		}
		
		else {
 			Log.d(TAG, "findNotification skipping notification search: _local_notification_set is null");
		}
		
		return return_value;
	}
	

	
	protected void processAlarmIntent( Intent alarm_intent ) {

		// the application_package_name check prevents us from processing alarms that are not designed for us. 
		Uri data = alarm_intent.getData();
		String notification_originator = data.getAuthority();		
		// The authority is compared to the package name ignoring case.
		if ( !_application_package_name.equalsIgnoreCase(notification_originator)) {
			Log.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
		} 
		
		// Extract the URI path and find the matching notification details 
		// using the uri path as the notification id. Since we're uniquifying
		// the URI in the registration process, this should refer to the
		// notification that we need. 
		else {
			// The path "/-2" becomes "-2" and then -2.
			String notification_id = data.getPath().substring(1);  // Remove the leading '/'
			long notification_id_as_long = Long.parseLong( notification_id );
			Hashtable<String,Object> hashtable_notification = findNotification( notification_id_as_long ); 
			
			if ( hashtable_notification == null ) {
				Log.d( TAG, "processAlarmIntent failed to find matching notification.");
			}
			else {
				// Display the notification
				String title = (String) hashtable_notification.get( NOTIFICATION_ATTRIBUTE_TITLE );
				String content = (String) hashtable_notification.get( NOTIFICATION_ATTRIBUTE_CONTENT );
				// Stored as a boxed int by scheduleNotification, hence the Integer cast.
				int notification_icon_resource_id = ((Integer)hashtable_notification.get( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID )).intValue();
				String intent_as_string = (String) hashtable_notification.get( NOTIFICATION_ATTRIBUTE_INTENT_STRING );
				boolean autocancel = ((Boolean)hashtable_notification.get( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_AUTOCANCEL )).booleanValue();
				
				Intent intent_for_notification = null;
				// An empty string is what scheduleNotification stores when no intent was given.
				if ( !intent_as_string.equalsIgnoreCase( "" ) ) {
					try {
						// On a parse failure the intent stays null, and the notification is shown
						// with no tap action.
						intent_for_notification = Intent.parseUri( intent_as_string, 0 );
					}
					catch (URISyntaxException e) {
						Log.d( TAG, "Error parsing string representation of developer-provided notification intent" );
					}
				}
				
				// Go ahead and submit the notification!
				int for_submission_notification_id = (int)notification_id_as_long;
				// The notify id is the long id cut to an int, the same (int) cast that
				// cancelNotification uses.
				submitNotificationInternal( title, content, notification_icon_resource_id,  
						for_submission_notification_id, intent_for_notification, autocancel );

				// Clear it out of the hashtable and update the settings file
				_local_notification_set.remove(hashtable_notification);
				bfgSettings.write();
			}
		}
	}
	
	

	/**
	 * Cancels the alarm, the stored record and any notification already showing. Each step is a
	 * no-op when nothing matches the id.
	 */
	public void cancelNotification( long notification_id ) {
		PendingIntent pending_intent = getPendingIntentFromId(notification_id );
		
		// get the Alarm Manager
		AlarmManager the_alarm_manager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		the_alarm_manager.cancel( pending_intent );
		
		// Find the notification record corresponding to this notification id and remove it --
		Hashtable<String,Object> cancelled_notification_record = findNotification( notification_id );
		if ( cancelled_notification_record != null ) {
			_local_notification_set.remove( cancelled_notification_record );
			bfgSettings.write();
		}
		
		// Now cancel the ongoing notification, if there is one 
		NotificationManager notificationManager = (NotificationManager) 
				bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The (int) cast keeps the low 32 bits, which matches the id used when the notification
		// was shown.
		notificationManager.cancel( (int)notification_id );
	}
	
	
	// Replacing the a notification if the first argument matches an already active notification.
	public long scheduleNotification( String title, String content, int notification_icon_resource_id, long replaceNotificationId, 
			Intent intent, long epoch_time_in_milliseconds, boolean autocancel  ) {
		
		// Kill off any old versions of this notification
		cancelNotification( replaceNotificationId );
		
		// Build the data that we use to create the notification object from.
		String intent_as_string = intent != null ? intent.toUri(0) : "";
		// The value types (Long, String, Integer, String, Long, Boolean) must match the casts in
		// setNotificationAlarm and processAlarmIntent.
		Hashtable<String,Object> new_notification_hashtable = new Hashtable<String,Object>();
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_ID, replaceNotificationId );
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_TITLE, title != null ? title : "" );
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_CONTENT, content != null ? content : "" );
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, notification_icon_resource_id );
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_INTENT_STRING, intent_as_string );
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epoch_time_in_milliseconds );
		new_notification_hashtable.put( bfgLocalNotificationManager.NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autocancel );

		
		// Now add the hashtable representing this new notification to the set of notifications
		// and persist it through bfgSettings.
		_local_notification_set.add(new_notification_hashtable);
		// The record is stored before the alarm is armed, so findNotification can always find it
		// when the alarm fires.
		bfgSettings.write();

		// now, go ahead and set the underlying Android alarm
		setNotificationAlarm(new_notification_hashtable);

		// Return the notification id to the caller
		return replaceNotificationId;
	}
	
	
	/**
	 * Uses the current sequence value as the id and stores the next one. The first call gets -1
	 * and leaves -2 stored; the write at the end of the other overload persists it.
	 */
	public long scheduleNotification( String title, String content, int notification_icon_resource_id, 
			Intent intent, long epoch_time_in_milliseconds, boolean autocancel  ) {
		long notification_id = _local_notification_sequence_id;
		bfgSettings.set( "local_notification_sequence_id", --_local_notification_sequence_id );
		return scheduleNotification( title, content, notification_icon_resource_id, 
				 notification_id, intent, epoch_time_in_milliseconds, autocancel );
	}	
}
