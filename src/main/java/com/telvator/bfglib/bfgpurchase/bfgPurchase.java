package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgURLConnection;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The SDK's in-app purchase service, one per app store (bfgPurchaseInternal.initialize picks
 * Google or Amazon). Results arrive as notifications: NOTIFICATION_BILLING_INITIALIZE_*,
 * NOTIFICATION_PURCHASE_PRODUCTINFORMATION*, NOTIFICATION_PURCHASE_ASKUSER (the game confirms
 * with completePurchase), NOTIFICATION_PURCHASE_STARTED/SUCCEEDED/FAILED,
 * NOTIFICATION_RESTORE_SUCCEEDED/FAILED/COMPLETED and NOTIFICATION_PURCHASE_CONSUMPTION_*.
 */
public abstract class bfgPurchase {
    /**
     * Set by bfgPurchaseInternal.initialize, and null before that and after destroy.
     */
    protected static bfgPurchase _instance = null;

    /** Product information by lowercased SKU: "price", "priceMicros", "currency", "title", "description". */
    protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();
    protected String mCurrentUserId = null;
    protected String mDefaultProductId = null;
    /** The connection that carries a purchase to the verification server, while it runs. */
    protected bfgURLConnection mReportingConnection = null;

    /**
     * Returns null while no purchase service is made, so callers must check.
     */
    public static bfgPurchase sharedInstance() {
        return _instance;
    }

    public abstract String getAppstoreName();

    // Service
    public abstract void setupService(Activity activity);

    public abstract boolean startUsingService();

    public abstract void resumeUsingService();

    public abstract void stopUsingService();

    public abstract void cleanupService();

    /**
     * Passes an activity result on to the store. Only stores whose purchase flow runs as an
     * activity use it.
     *
     * @return true if the result belonged to the store
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    // Product information
    public abstract boolean acquireProductInformation(String productid);

    public abstract boolean acquireProductInformation(List<String> productids);

    public abstract Hashtable<String, Object> productInformation();

    public abstract Hashtable<String, Object> productInformation(String productid);

    public abstract boolean postCurrentInventory();

    public abstract PublicInventory getVolatileInventory();

    // Purchase
    public abstract boolean canStartPurchase();

    public abstract boolean canStartPurchase(String productid);

    public abstract boolean beginPurchase();

    public abstract boolean beginPurchase(String productid);

    /** Asks the game to confirm the purchase (NOTIFICATION_PURCHASE_ASKUSER). */
    public abstract boolean _beginPurchase(String productid);

    /**
     * Called by the game after NOTIFICATION_PURCHASE_ASKUSER to go on with the purchase.
     */
    public abstract void completePurchase(String productid);

    /** Ends the store purchase of the product: it no longer counts as running. */
    public abstract void cancelPurchase(String productid);

    public abstract void retry();

    public abstract void finishPurchase(String sku);

    // Consumables
    public abstract void defineConsumableSKUs(Set<String> consumableSKUs);

    public abstract void consumePurchase(String productid);

    // Restore
    public abstract void restorePurchase();

    public abstract void restorePurchase(String productid);

    public abstract void restorePurchase(List<String> productids);

    // User
    public String getCurrentUser() {
        return mCurrentUserId;
    }

    public abstract void setCurrentUser(String userId);
}
