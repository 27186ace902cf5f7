/*
 * On each verification success notification, builds a table with the product id and the SKUs the
 * store inventory lists as owned, queues it as a standardized post under the history path, then
 * calls sendLogSessionData. The singleton registers as an observer when first made; destroy
 * removes it and clears the instance, so a later sharedInstance call registers a fresh one.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.PublicInventory;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reports each verified purchase, with the items the store's inventory lists as owned, to the
 * reporting server's purchase history.
 */
public class bfgHistoryReporting {

	static final String HISTORY_PATH = "VAR_SERVER/3/purchase_history.php?";

	private static bfgHistoryReporting z_sharedInstance = null;

	public static bfgHistoryReporting sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgHistoryReporting();
			// Registration happens only when the instance is created, so repeated sharedInstance
			// calls add no extra listeners.
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
		}
		return z_sharedInstance;
	}

	public static void initialize() {
		sharedInstance();
	}

	public static void destroy() {
		if (z_sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}

	// Verification listener: the object is the verified product id
	public void notification_verification_succeeded(NSNotification notification) {
		Hashtable<String, Object> history = new Hashtable<String, Object>();
		history.put("product_id", (String) notification.getObject());
		PublicInventory inventory = bfgPurchase.sharedInstance().getVolatileInventory();
		// With no inventory, "owned" is still sent, as an empty list.
		history.put("owned", (inventory != null) ? new Vector<String>(inventory.getAllOwnedSkus()) : new Vector<String>());

		bfgReporting reporting = bfgReporting.sharedInstance();
		// The history is only queued here; the next line calls sendLogSessionData.
		reporting.mRequestQueue.add(HISTORY_PATH, bfgUtils.standardizePostPayload(true, history));
		reporting.sendLogSessionData();
	}
}
