package com.telvator.bfglib.bfgpurchase;

/**
 * A purchase as a store reported it: the item type, the store's own record of it and the price
 * it was bought at. GooglePurchase and AmazonPurchase add what their store tells.
 */
public class Purchase {
    protected String mItemType;
    protected String mOriginalJson;
    protected String mSku;
    /**
     * Empty rather than null until a store class sets them.
     */
    protected String mPrice = "";
    protected String mCurrencyCode = "";

    /**
     * sku may be null here when a subclass fills it in after reading its JSON.
     */
    public Purchase(String itemType, String originalJson, String sku) {
        mItemType = itemType;
        mOriginalJson = originalJson;
        mSku = sku;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    @Override
    public String toString() {
        // Prints the store's whole record of the purchase.
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
