package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase, read from the purchase data JSON the billing service returns, with the
 * signature that came with it.
 */
public class GooglePurchase extends Purchase {
    private final String mOrderId;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mSignature;

    public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // No SKU is passed, because it is read from the JSON's "productId" just below.
        super(itemType, jsonPurchaseInfo, null);
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString yields "" for a missing field, so these fields are never null. Malformed JSON
        // throws JSONException from the constructor instead.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getSignature() {
        return mSignature;
    }
}
