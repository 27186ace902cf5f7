/*
 * Turns an AmazonPurchase into a table of named values and passes the purchase and that table to
 * the queued-verification base through enqueue. The two overrides give the server path and the
 * check made on the device.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import java.util.Hashtable;

/**
 * Verifies Amazon purchases. On the device a purchase must have a receipt id and belong to the
 * user logged into the store; the verification server then judges the receipt.
 */
public class bfgAmazonVerification extends bfgQueuedVerification {
    private static final String TAG = "bfgAmazonVerification";
    private static bfgAmazonVerification _instance = null;

    /**
     * Synchronized, so threads that call it for the first time at once still get a single
     * instance.
     */
    public static synchronized bfgAmazonVerification sharedInstance() {
        if (_instance == null)
            _instance = new bfgAmazonVerification();
        return _instance;
    }

    /**
     * Verifies a purchase the store reported bought.
     */
    public void onPurchaseFinished(AmazonPurchase purchase) {
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        putValue(values, "store", "amazon");
        putValue(values, "sku", purchase.getSku());
        putValue(values, "receipt_id", purchase.getReceiptId());
        // The receipt is empty unless setReceipt was called, and the price is empty unless
        // setPrice was; the currency comes from the AmazonPurchase constructor.
        putValue(values, "receipt", purchase.getReceipt());
        putValue(values, "user_id", purchase.getUserId());
        putValue(values, "sandbox", purchase.isTestTransaction());
        putValue(values, "price", purchase.getPrice());
        putValue(values, "currency", purchase.getCurrencyCode());
        enqueue(purchase, values, null);
    }

    @Override
    protected String verificationPath() {
        return "VAR_SERVER/3/verify_amazon.php?";
    }

    @Override
    protected boolean client_verification(Purchase pur, String sku) {
        // Only AmazonPurchase objects can pass this cast; any other Purchase subclass throws
        // ClassCastException.
        AmazonPurchase purchase = (AmazonPurchase) pur;
        if (purchase.getReceiptId() == null || purchase.getReceiptId().length() == 0) {
            Log.e(TAG, "Purchase of " + sku + " has no receipt id.");
            return false;
        }
        // A null user id fails. Otherwise the ids must match exactly with equals, so "user1"
        // against a current user of null or "User1" is rejected.
        if (purchase.getUserId() == null || !purchase.getUserId().equals(bfgPurchase.sharedInstance().getCurrentUser())) {
            Log.e(TAG, "Purchase of " + sku + " was made by another user than the current one.");
            return false;
        }
        return true;
    }
}
