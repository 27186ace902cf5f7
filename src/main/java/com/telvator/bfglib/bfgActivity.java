package com.telvator.bfglib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's own screens: reports its lifecycle to bfgManager so the manager knows which
 * activity is on top and when the whole application goes to the background.
 */
public class bfgActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bfgManager.activityCreated(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		bfgManager.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a real finish is reported. A destroy for a configuration change, which recreates
		// the activity, is not.
		if (isFinishing()) {
			bfgManager.activityFinished(this);
		}
	}
}
