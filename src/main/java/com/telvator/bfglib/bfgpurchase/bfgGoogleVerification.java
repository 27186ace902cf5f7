package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Verifies Google Play purchases. On the device a purchase must carry the developer payload its
 * purchase flow was started with, whose "bfg" field is the SHA-1 hex of this device's id and the
 * product id; the verification server then judges the signed purchase data.
 */
public class bfgGoogleVerification extends bfgQueuedVerification {
    private static final String TAG = "bfgGoogleVerification";
    /**
     * Made lazily by sharedInstance, which is synchronized so two threads never make two
     * instances.
     */
    private static bfgGoogleVerification _instance = null;

    public static synchronized bfgGoogleVerification sharedInstance() {
        if (_instance == null)
            _instance = new bfgGoogleVerification();
        return _instance;
    }

    /**
     * Verifies a purchase the store reported bought, with the price it was offered at.
     */
    public void onPurchaseFinished(GooglePurchase purchase, String price, String priceMicros, String currency,
                                   String expectedDeveloperPayload) {
        // Price and currency are set on the purchase before it is queued, so they are there
        // whenever its turn comes.
        purchase.setPrice(price);
        purchase.setCurrencyCode(currency);
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        // Hashtable takes no null values, so putValue leaves out what the purchase lacks, such as
        // a missing order id.
        putValue(values, "store", "google");
        putValue(values, "sku", purchase.getSku());
        putValue(values, "order_id", purchase.getOrderId());
        putValue(values, "receipt", purchase.getOriginalJson());
        putValue(values, "signature", purchase.getSignature());
        putValue(values, "price", price);
        putValue(values, "price_micros", priceMicros);
        putValue(values, "currency", currency);
        enqueue(purchase, values, expectedDeveloperPayload);
    }

    @Override
    protected String verificationPath() {
        return "VAR_SERVER/3/verify_google.php?";
    }

    @Override
    protected boolean client_verification(Purchase pur, String sku) {
        String payload = ((GooglePurchase) pur).getDeveloperPayload();
        // A purchase queued with no expected payload always fails here, and the match is exact
        // string equality.
        if (_expected_payload == null || !_expected_payload.equals(payload)) {
            Log.e(TAG, "Developer payload of " + sku + " does not match the one its purchase was started with.");
            return false;
        }
        boolean isForThisPurchase = false;
        try {
            // The payload is parsed only after it matched the expected one. A payload that is not
            // JSON is thrown out here, not by the check above.
            isForThisPurchase = bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + sku).equals(new JSONObject(payload).optString("bfg"));
        } catch (Exception e) {
            // Not JSON (or no digest): not made for this purchase.
        }
        if (!isForThisPurchase) {
            Log.e(TAG, "Developer payload of " + sku + " was not made for this device and product.");
            return false;
        }
        return true;
    }
}
