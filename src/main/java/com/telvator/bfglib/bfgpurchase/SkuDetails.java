/*
 * Parses one item listing from the store's details JSON into fields that are set once. Malformed
 * JSON makes the constructor throw JSONException, while a missing key leaves that field as an
 * empty string through optString.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store item's listing, read from its details JSON: id, type, display price, price in
 * millionths of the currency unit, currency, title and description.
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final String mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Kept as text; for example "990000" means 0.99 in the listing's currency.
        mPriceMicros = o.optString("price_amount_micros");
        // Amazon's details name the currency "currency".
        mCurrencyCode = o.optString("price_currency_code", o.optString("currency"));
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceMicros() {
        return mPriceMicros;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        // Prints the item type and the raw JSON as it was received.
        return "SkuDetails(" + mItemType + "): " + mJson;
    }
}
