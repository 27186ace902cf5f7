package com.telvator.bfglib.bfgpurchase;

/**
 * The Google Play inventory: listings and the purchases the billing service reported owned.
 */
public class GoogleInventory extends PublicInventory {

    public GooglePurchase getPurchase(String sku) {
        // Null when the SKU is not owned. The cast holds because addPurchase only ever stores
        // GooglePurchase objects.
        return (GooglePurchase) mPurchaseMap.get(sku);
    }

    void addPurchase(GooglePurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
