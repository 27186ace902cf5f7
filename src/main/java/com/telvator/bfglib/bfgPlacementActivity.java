/*
 * Hosts a PlayHaven placement. It launches the FullScreen activity for a result and turns the
 * returned data into NSNotificationCenter notifications for rewards, purchases and closing.
 * initWithPlacement must be called before this activity resumes, since the placement is read from
 * a static field.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.ArrayList;
import java.util.Hashtable;

public class bfgPlacementActivity extends bfgActivity {

	/**
	 * Static so that they can be set before the activity exists. A null mPlacementIntent means
	 * FullScreen has not been launched yet.
	 */
	static Placement mPlacement;
	static Intent mPlacementIntent;

	// Preparation method
	public static void initWithPlacement(Placement aPlacement) {
		mPlacement = aPlacement;
		mPlacementIntent = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs when returning from FullScreen; the null check prevents launching it
		// a second time.
		if (mPlacementIntent == null) {
			mPlacementIntent = FullScreen.createIntent(this, mPlacement);
			startActivityForResult(mPlacementIntent, bfgPlacements.PLAYHAVEN_REQUEST_CODE);
			bfgManager.activityStarted(FullScreen.class.toString());
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// bfgManager is told that FullScreen ended only if it was actually launched.
		if (mPlacementIntent != null) {
			bfgManager.activityFinished(FullScreen.class.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Results with other request codes are ignored, and the activity stays open.
		if (requestCode == bfgPlacements.PLAYHAVEN_REQUEST_CODE) {
			if ((NSNotificationCenter.defaultCenter() != null) && (data != null)) {
				String placementTag = data.getStringExtra("placementTag");
				PlayHavenView.DismissType dismissType = (PlayHavenView.DismissType)data.getSerializableExtra("dismissType");
				Bundle extraData = data.getBundleExtra("data");
				
				Hashtable<String, Object> notificationDictionary = null;
				Hashtable<String, Object> dictionary = null;
				
				if (extraData != null) {
					// Each reward gets its own notification with a fresh dictionary.
					if (extraData.containsKey("data.reward")) {
						ArrayList<Reward> contentRewards = extraData.getParcelableArrayList("data.reward");
						for (Reward reward : contentRewards) {
							// Entitle the rewards
							Double contentRewardQuantity = reward.getQuantity();
							Double contentRewardReceipt = reward.getReceipt();
			
							dictionary = new Hashtable<String, Object>();
							if (reward != null) {
								// rewardName holds the Reward object itself, not a string.
								dictionary.put("rewardName", reward);
							}
							if (contentRewardQuantity != null) {
								dictionary.put("rewardQuantity", contentRewardQuantity);
							}
							if (contentRewardReceipt != null) {
								dictionary.put("rewardReceipts", contentRewardReceipt);
							}
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", dictionary), 0);
						}
					}

					if (extraData.containsKey("data.purchase")) {
						ArrayList<Purchase> contentPurchases = extraData.getParcelableArrayList("data.purchase");
						// Each purchase gets its own start-purchase notification; fields that are
						// null are left out of its dictionary.
						for(Purchase product : contentPurchases) {
							// Start a purchase of an item
							String productID = product.getSKU();
							String productQuantity = product.getQuantity();
							String productReceipt = product.getReceipt();
							String productItem = product.getPlacementTag();
							
							dictionary = new Hashtable<String, Object>();
							if (productID != null) {
								dictionary.put("purchaseProductID", productID);
							}
							if (productQuantity != null) {
								dictionary.put("purchaseQuantity", productQuantity);
							}
							if (productReceipt != null) {
								dictionary.put("purchaseReceipt", productReceipt);
							}
							if (productItem != null) {
								dictionary.put("purchaseItem", productItem);
							}
							
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", dictionary), 0);
						}
					}
				}
				
				// The closed notification is posted whenever result data arrived, and carries only
				// the tag and dismiss type that are present.
				notificationDictionary = new Hashtable<String, Object>();
				if (placementTag != null) {
					notificationDictionary.put("contentName", placementTag);
				}
				if (dismissType != null) {
					notificationDictionary.put("contentTrigger", dismissType);
				}
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", notificationDictionary), 0);
			}
			// Both FullScreen and this activity are reported as finished, and the intent is reset
			// so that a later instance launches the placement again.
			bfgManager.activityFinished(FullScreen.class.toString());
			bfgManager.activityFinished(this);
			mPlacementIntent = null;
			finish();
		}
	}
}
