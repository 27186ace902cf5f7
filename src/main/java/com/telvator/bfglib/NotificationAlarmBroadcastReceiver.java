package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the AlarmManager broadcasts set by bfgLocalNotificationManager and shows the matching
 * notification. The process may have been started for the alarm alone, so the manager is
 * initialised from the receiver's context when it does not exist yet.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A manager that already exists in the process keeps its state, and a new one is made only
		// when none exists.
		if (bfgLocalNotificationManager.sharedInstance() == null) {
			bfgLocalNotificationManager.initializeWithContext(context);
		}
		bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
	}
}
