package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store's item listings and the user's purchases as last received, keyed by SKU. This is the
 * view bfgPurchase.getVolatileInventory() hands out; the store classes fill it.
 */
public class PublicInventory {
    /**
     * Hashtable: each single call is synchronized, and a null key or value throws
     * NullPointerException.
     */
    protected final Map<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
    protected final Map<String, Purchase> mPurchaseMap = new Hashtable<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public Set<String> getSkuDetailsKeySet() {
        // The live key set, not a copy, so later changes to the listings show through it.
        return mSkuMap.keySet();
    }

    public List<String> getAllOwnedSkus() {
        // A copy, so callers may change it without touching the inventory.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void eraseAllPurchases() {
        mPurchaseMap.clear();
    }
}
