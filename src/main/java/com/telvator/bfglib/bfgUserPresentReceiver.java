package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the screen is locked on resume: once the user unlocks it, the application
 * resumes with the top-most activity, as an unlocked resume would.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		bfgManagerInternal bfgi = (bfgManagerInternal) bfgManager.sharedInstance();
		// Only USER_PRESENT means unlocked. Nothing happens when the SDK has ended or the activity
		// state is already resumed.
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && bfgi != null && !bfgi.mActivityStateResumed) {
			bfgi.attemptToResumeApplication(bfgi.getTopMostViewController());
		}
	}
}
