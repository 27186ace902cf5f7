package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Shows the publisher logo for BRANDING_TIME_MS, then posts BFGBRANDING_NOTIFICATION_COMPLETED and
 * finishes. complete() ends it at once; however it ends, the completion is posted once.
 */
public class bfgBrandingViewController extends bfgActivity {
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";

	private static final int BRANDING_TIME_MS = 2000;

	private Handler mHandler;
	private boolean mCompleted;

	private final Runnable mCompleteRunner = new Runnable() {
		public void run() {
			complete();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView logo = new ImageView(this);
		logo.setImageResource(bfgUtils.getResourceId(this, "drawable", "bfg_logo"));
		logo.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
		logo.setScaleType(ScaleType.CENTER_INSIDE);
		setContentView(logo);

		// complete() cancels this pending runner, so the timer cannot fire after the activity has
		// finished.
		mHandler = new Handler();
		mHandler.postDelayed(mCompleteRunner, BRANDING_TIME_MS);
	}

	public void complete() {
		// The timer, onDestroy and a direct call may all arrive, and only the first one posts the
		// completion.
		if (mCompleted) {
			return;
		}
		mCompleted = true;
		mHandler.removeCallbacks(mCompleteRunner);

		if (NSNotificationCenter.defaultCenter() != null) {
			// Posted with delay 0 instead of dispatched, so observers run on a later main-loop
			// turn, after finish has been called.
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0);
		}
		finish();
	}

	@Override
	public void onDestroy() {
		// Left by the back key or the system: the waiting observers still hear that branding ended.
		complete();
		super.onDestroy();
	}
}
