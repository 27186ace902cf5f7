// Stand-in for Amazon's in-app purchasing client library (not available here): the record of a bought item.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final Product.ProductType mType;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, Product.ProductType type, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mType = type;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public Product.ProductType getProductType() {
        return mType;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
