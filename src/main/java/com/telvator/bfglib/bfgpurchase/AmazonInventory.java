package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.Product;

/**
 * The Amazon inventory: listings and the purchases made or restored this session for the current
 * user.
 */
public class AmazonInventory extends PublicInventory {

    void addPurchase(AmazonPurchase purchase) {
        // A later purchase of the same SKU replaces the earlier one.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Erases the purchase of a consumable item; a purchase of any other type stays.
     *
     * @return true if a consumable purchase was erased
     */
    boolean eraseConsumablePurchase(String sku) {
        Purchase purchase = mPurchaseMap.get(sku);
        // Matched against the enum's toString(), so the item type must be stored in that same
        // form.
        if (purchase == null || !Product.ProductType.CONSUMABLE.toString().equals(purchase.getItemType()))
            return false;
        mPurchaseMap.remove(sku);
        return true;
    }
}
