package com.telvator.bfglib.bfgpurchase;

/**
 * An Amazon purchase made from a store receipt: its receipt id, the user who bought it and
 * whether it was a sandbox (test) transaction, with the receipt as JSON for verification.
 */
public class AmazonPurchase extends Purchase {
    private final String mReceiptId;
    private final String mUserId;
    private final boolean mTestTransaction;
    /**
     * Empty until setReceipt is called, so a purchase verified before then carries an empty
     * receipt.
     */
    private String mReceipt = "";

    public AmazonPurchase(String itemType, String originalJson, String sku, String receiptId, String userId,
                          boolean testTransaction, String currencyCode) {
        super(itemType, originalJson, sku);
        mReceiptId = receiptId;
        mUserId = userId;
        mTestTransaction = testTransaction;
        // Currency is set here; the inherited price stays empty until setPrice is called.
        mCurrencyCode = currencyCode;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isTestTransaction() {
        return mTestTransaction;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public void setReceipt(String receipt) {
        mReceipt = receipt;
    }
}
