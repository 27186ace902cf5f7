package com.telvator.bfglib.bfgads;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows the ads of bfgAdManager one at a time in a banner over the activity, moving to the next
 * one every AD_SECONDS. A tap opens the ad's link. Shown and tapped ids go to the session data.
 */
public class bfgAdsController implements Runnable, View.OnClickListener {
	public static final int BFGADS_ORIGIN_TOP = 1;
	private static final int AD_SECONDS = 15;

	private Activity mActivity;
	private int mOrientation;
	private int mOrigin;
	private Handler mHandler;
	private ImageView mAdView;
	private Hashtable<String, Object> mCurrentAd;
	/**
	 * Starts at -1 so the first run() moves to index 0.
	 */
	private int mAdIndex = -1;
	private boolean mHidden;
	/** The classes (views shown over the game) that paused the rotation and have not resumed it. */
	private HashSet<Class<?>> mPausedBy = new HashSet<Class<?>>();

	/** orientation is a Configuration.ORIENTATION_* value; origin BFGADS_ORIGIN_TOP or _BOTTOM. */
	public void initWithActivity(Activity activity, int orientation, int origin) {
		mActivity = activity;
		mOrientation = orientation;
		mOrigin = origin;
	}

	public void start() {
		mHandler = new Handler();
		mAdView = new ImageView(mActivity);
		mAdView.setAdjustViewBounds(true);
		mAdView.setOnClickListener(this);
		// Any origin other than BFGADS_ORIGIN_TOP puts the banner at the bottom.
		int gravity = Gravity.CENTER_HORIZONTAL | (mOrigin == BFGADS_ORIGIN_TOP ? Gravity.TOP : Gravity.BOTTOM);
		mActivity.addContentView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		// Shows the first ad at once and starts the rotation. The Handler is bound to the calling
		// thread's looper, so start() must run on the UI thread.
		run();
	}

	public void destroy() {
		if (mHandler != null) {
			// Cancels the pending turn so run() does not fire after the view is gone.
			mHandler.removeCallbacks(this);
		}
		if (mAdView != null && mAdView.getParent() != null) {
			((ViewGroup)mAdView.getParent()).removeView(mAdView);
		}
		mAdView = null;
		mCurrentAd = null;
		mActivity = null;
	}

	public void showAds() {
		mHidden = false;
		updateVisibility();
	}

	public void hideAds() {
		mHidden = true;
		updateVisibility();
	}

	/** Stops the rotation until every class that paused it has resumed it. */
	public void pause(Class<?> pausingClass) {
		mPausedBy.add(pausingClass);
		if (mHandler != null) {
			mHandler.removeCallbacks(this);
		}
	}

	public void resume(Class<?> pausingClass) {
		// Restarts only when a known pausing class leaves and no other pause remains. The next ad
		// then comes a full AD_SECONDS later.
		if (mPausedBy.remove(pausingClass) && mPausedBy.isEmpty() && mHandler != null) {
			mHandler.postDelayed(this, AD_SECONDS * 1000);
		}
	}

	/** Shows the next ad that has an image, then waits for the following one. */
	@Override
	public void run() {
		// After destroy() or while paused, returns without scheduling another turn; resume()
		// restarts the cycle.
		if (mAdView == null || !mPausedBy.isEmpty()) {
			return;
		}
		Vector<Hashtable<String, Object>> ads = bfgAdManager.sharedInstance().getAds();
		Bitmap image = null;
		mCurrentAd = null;
		// At most one pass over the list, starting after the last ad shown, skipping ads whose
		// image fails to load. With 3 ads and index 2, it tries 0, then 1, then 2.
		for (int tries = 0; tries < ads.size() && image == null; tries++) {
			mAdIndex = (mAdIndex + 1) % ads.size();
			Hashtable<String, Object> ad = ads.get(mAdIndex);
			String key = (mOrientation == Configuration.ORIENTATION_LANDSCAPE && ad.get("image_landscape") != null) ? "image_landscape" : "image";
			image = bfgAdManager.sharedInstance().loadImage(String.valueOf(ad.get(key)));
			if (image != null) {
				mCurrentAd = ad;
			}
		}
		// A null image (no ads, or none loaded) clears the view, and updateVisibility hides it.
		mAdView.setImageBitmap(image);
		if (mCurrentAd != null) {
			mAdView.setContentDescription(String.valueOf(mCurrentAd.get("title")));
			String id = String.valueOf(mCurrentAd.get("id"));
			// An id is recorded once however often it is shown, while the count grows with every
			// display.
			bfgReporting.sharedInstance().logDataAppendUnique(bfgReporting.BFG_LOG_DATA_ADS_SHOWN_IDS, id);
			bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_ADS_SHOWN_COUNT);
		}
		updateVisibility();
		// Reschedules even when nothing loaded, so ads that arrive with a later update are picked
		// up.
		mHandler.postDelayed(this, AD_SECONDS * 1000);
	}

	@Override
	public void onClick(View view) {
		if (mCurrentAd != null) {
			bfgReporting.sharedInstance().logDataAppend(bfgReporting.BFG_LOG_DATA_AD_TAPPED_ID, String.valueOf(mCurrentAd.get("id")));
			bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventAdBannerTapped);
			bfgManager.sharedInstance().navigateToURL(String.valueOf(mCurrentAd.get("url")));
		}
	}

	private void updateVisibility() {
		if (mAdView != null) {
			// GONE, not INVISIBLE, so the hidden banner takes no space in the layout.
			mAdView.setVisibility(!mHidden && mCurrentAd != null ? View.VISIBLE : View.GONE);
		}
	}
}
