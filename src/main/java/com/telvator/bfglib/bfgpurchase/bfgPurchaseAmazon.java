package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseAmazon extends bfgPurchaseInternal implements bfgURLConnectionListener {
    public static final String appstoreName = "Amazon";

    //Main activity context
    private Activity mActivity;
    //Object for listening for purchasing related events coming from Amazon Store
    bfgPurchasingObserver mObserver = null;
    //Maps a sku (as a String) to the requestId (String) returned from PurchasingService.purchase()
    private Hashtable<String,String> mActivePurchases = new Hashtable<String,String>();
    //set of skus being actively restored
    private Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
    //Locally cached product information
    private AmazonInventory mInventory = new AmazonInventory();

    private String mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);

    bfgPurchaseAmazon() {
        if(mDefaultProductId != null)
        {
            // The default id is lowercased once here to match the lowercase keys the purchase
            // methods use.
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    //
    //Service methods
    //

    // Only stores the activity; the service is started in startUsingService()
    public void setupService(Activity activity){
        //activity reference needed for registering the observer
        mActivity = activity;
    }

    // Starts purchase service by registering the purchasing observer and
    // notifying listeners that billing is available.
    public boolean startUsingService() {
        //Creates a new purchasing observer object and register it to receive purchase-related requests
        mObserver = new bfgPurchasingObserver(mActivity);
        // The observer is registered before billing is announced, so responses to any requests
        // made after the announcement have a listener.
        PurchasingService.registerListener(mActivity, mObserver);

        bfgPurchase service = bfgPurchase.sharedInstance();
        ((bfgPurchaseAmazon)service).onSdkAvailable();

        return true;
    }

    // Refreshes the user data when no purchase or verification is in progress.
    @Override
    public void resumeUsingService() {
        // User data is refreshed only while nothing is in flight, so a user change cannot clear
        // the inventory in the middle of a purchase or a verification.
        if (mActivePurchases.size() == 0 && bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty()) {
            PurchasingService.getUserData();
        }
    }

    // Nothing to do.
    public void cleanupService() {
    }

    // Nothing to do.
    public void stopUsingService() {
    }

    /**
     * The tracking collections are set to null after clearing, so any call to this object after
     * destroy that reaches them will fail.
     */
    public void destroy() {
        super.destroy();
        mActivePurchases.clear();
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    //
    //Product Information Methods
    //

    // Acquires the products' information from Amazon using SKUs
    public boolean acquireProductInformation(String productid) {
        List<String> listSkus = new ArrayList<String>();
        listSkus.add(productid);

        return acquireProductInformation(listSkus);
    }

    // Acquires the product information from Amazon for a list of skus
    public boolean acquireProductInformation(List<String> productids) {
        boolean result = true;
        // With no connection nothing is requested and false is returned; a true result only means
        // the request was sent, and the data arrives later through onProductInfoRetrieved.
        if(!com.telvator.bfglib.bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            result = false;
        }
        else
        {
            //get set of Sku Strings
            Set<String> setSkus = new HashSet<String>();
            // The ids go into a set, so duplicate SKUs are requested only once.
            for (String sku: productids) {
                setSkus.add(sku);
            }

            PurchasingService.getProductData(setSkus);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String,Object> productInformation() {
        if(mDefaultProductId == null)
        {
            Log.e("bfgPurchase","iap_default_product_id not defined in bfg_default_settings.json");
        }
        return (Hashtable<String,Object>)mProductInformation.get(mDefaultProductId);
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String,Object> productInformation(String productid) {
        return (Hashtable<String,Object>)mProductInformation.get(productid.toLowerCase(Locale.getDefault()));
    }


    //
    //Purchase Methods
    //

    // Checks if a purchase can be made for the specified productid.
    @SuppressWarnings("unchecked")
    public boolean canStartPurchase() {
        boolean result;
        if(mDefaultProductId == null)
        {
            Log.e("bfgPurchase","iap_default_product_id not defined in bfg_default_settings.json");
            result = false;
        }
        else
        {
            result = canStartPurchase(mDefaultProductId);
        }
        return result;
    }


    @SuppressWarnings("unchecked")
    public boolean canStartPurchase(String productid) {
        // check if the device is online
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0) {
            Log.d("bfgPurchase", "The device is not connected to the internet.");
        }

        // check if there is a current user
        else if ( mCurrentUserId == null ) {
            Log.d("bfgPurchase", "No user currently logged into the Amazon client.");
        }

        // make sure there isn't a current purchase in progress
        else {
            // SKUs are lowercased before every lookup, so mActivePurchases, mActiveRestores and
            // mProductInformation are keyed by lowercase ids; a mixed-case key stored elsewhere
            // would never match here.
            productid = productid.toLowerCase(Locale.getDefault());
            if (isPurchaseActive(productid)) {
                Log.d("bfgPurchase", "bfgPurchase is actively purchasing " + productid );
            }
            // make sure there isn't a current restore in progress
            else if (mActiveRestores.contains(productid)) {
                Log.d("bfgPurchase", "bfgPurchase is actively restoring " + productid );
            }

            // check if there is product information
            else if ( !mProductInformation.containsKey( productid ) ) {
                Log.d("bfgPurchase", "No product information for " + productid);
            }

            else if ( ! bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty() ){
                Log.d("bfgPurchase", "bfgPurchase is actively in purchase right now.");
            }

            else {
                Log.d("bfgPurchase", "Can purchase: " + productid);
                return true;
            }
        }

        return false;
    }

    // Checks if a purchase can be made for the specified productid and if so, starts its verification.
    public boolean beginPurchase() {
        boolean result;
        if(mDefaultProductId == null)
        {
            Log.e("bfgPurchase","iap_default_product_id not defined in bfg_default_settings.json");
            result = false;
        }
        else
        {
            result = beginPurchase(mDefaultProductId);
        }
        return result;
    }


    public boolean beginPurchase(String productid) {
        boolean result;

        if(!canStartPurchase(productid)) {
            Log.d("bfgPurchase", "beginPurchase aborted: canStartPurchase returned false.");
            result = false;
        }
        else
        {
            // canStartPurchase lowercased only its own copy of the argument, so the id is
            // lowercased again before it is handed to verification.
            productid = productid.toLowerCase(Locale.getDefault());

            // Purchase only starts verification here; the store purchase itself is made later in
            // completePurchase.
            bfgAmazonVerification.sharedInstance().start( productid );

			result = true;  // Give initial success code back to the game.
        }

        return result;
    }

    //Notify Listeners that they need to show AskToBuy dialog
    public boolean _beginPurchase(String productid) {
        // notify listeners the purchase is beginning
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER",
                productid.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
        return true;
    }

    // Determines if there is an active in-app purchase process for the given SKU.
    public boolean isPurchaseActive() {
        if(mDefaultProductId == null)
        {
            Log.e("bfgPurchase","iap_default_product_id not defined in bfg_default_settings.json");
        }

        return isPurchaseActive(mDefaultProductId);
    }

    // Determines if there is an active in-app purchase process for the given SKU.
    public boolean isPurchaseActive(String productid) {

        return mActivePurchases.containsKey(productid);
    }


    //
    //Restore Methods
    //

    // Restores the user's previous SKU purchase transactions.
    public void restorePurchase() {
        if(mDefaultProductId == null)
        {
            Log.e("bfgPurchase","iap_default_product_id not defined in bfg_default_settings.json");
        }
        restorePurchase(mDefaultProductId);
    }

    // Restores a user's previous purchase transactions for a particular SKU.
    public void restorePurchase(String productid) {
        if(productid != null)
        {
            List<String> productidList = new ArrayList<String>();
            productidList.add(productid);
            restorePurchase(productidList);
        }
    }

    // Adds a list of skus to the set of active restores, and requests purchase updates from Amazon
    @Override
    public void restorePurchase(List<String> productids) {
        if (productids == null || productids.size() == 0){
            //nothing to do
            return;
        }
        //if any of the requested products is already being restored, exit without doing anything
        for (String string : productids) {
            // The request is all or nothing: if any SKU is already being restored, none are added,
            // so each SKU appears in at most one outstanding restore.
            if(mActiveRestores.contains(string)){
                return;
            }
        }

        //add all the productids to the set of active restores
        for (String string : productids) {
            mActiveRestores.add(string);
        }
        //request all purchase updates, including previously reported ones
        mObserver.initiatePurchaseUpdatesRequest(true);
    }

    //
    //Consumable Methods
    //

    public void consumePurchase(String productID) {
        String notificationName = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";

        // erase the purchase from cache
        if (mInventory != null && mInventory.eraseConsumablePurchase( productID ) ) {
            notificationName = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
        }

        NSNotification msg = NSNotification.notificationWithName( notificationName, productID );
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }

    //
    // Complete purchase method called after validation.
    //

    //Initiates an in-app purchase for this item by first presenting to the user a one-click purchase
    //dialog, and then creating a purchase transaction with Amazon.
    public void completePurchase( String productid ) {
        boolean bRequestSucceeded = false;
        String requestId = null;

        // make sure we have a default product id that we can use.
        if ( productid == null && mDefaultProductId == null ) {
            Log.e("bfgPurchase","iap_default_product_id not defined in bfg_default_settings.json");
        }
        else {
            // A null productid falls back to the default id; if both are null a failure
            // notification is posted with a null SKU.
            if ( productid == null ) {
                productid = mDefaultProductId;
            }
            productid = productid.toLowerCase(Locale.getDefault());

            //
            // call PurchasingService.purchase, if it can succeed it will return a requestID,
            // otherwise a we know that a purchase failure has occured.
            //
            if (canStartPurchase(productid))
            {
                // The request id is kept as a string because onPurchaseTaskComplete matches
                // responses back to a SKU by comparing it with this value.
                requestId = PurchasingService.purchase(productid).toString();
                if ( requestId != null ) {
                    bRequestSucceeded = true;
                }
                else {
                    bRequestSucceeded = false;
                }
            }
        }

        NSNotification msg;
        if (bRequestSucceeded) {
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
            //only track the purchase as active if its initiation is successful
            mActivePurchases.put(productid, requestId);
        } else {
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
        }
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }

    public void cancelPurchase(String productid) {
        //removes product from list of active purchases
        if (mActivePurchases.containsKey(productid)) {
            mActivePurchases.remove(productid);
        }
    }

    //
    //Receipt Methods
    //

    protected String receiptToJSON(Receipt receipt) throws JSONException {

        JSONObject oReceipt = new JSONObject();
        oReceipt.put("itemType",       receipt.getProductType());
        oReceipt.put("receiptId",   receipt.getReceiptId());
        oReceipt.put("sku",       receipt.getSku());

        return oReceipt.toString();
    }

    public String getCurrentUser() {
        //ensure this returns a user that is the same as what the Inventory will contain
        return mCurrentUserId != null ? mCurrentUserId : (String)bfgSettings.get("iap_amzn_user_id", "");
    }

    public void setCurrentUser(String userId) {
        // Changing the user always erases the cached purchases first, so the inventory never holds
        // receipts from a different account; a null id means nobody is logged in.
        mCurrentUserId = userId; // could be null to indicate no user logged in

        if (mInventory != null) {
            mInventory.eraseAllPurchases();
        }

        if ( userId != null ) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", userId), 0L);

            // all is well, so store the user id in bfgSettings
            bfgSettings.set("iap_amzn_user_id", userId);
			bfgSettings.write();
        }
    }


    //
    //Listener Methods
    //

    // notifies listeners that billing has been initialized.
    public void onSdkAvailable() {
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }

    //Gets the ProductData object from Amazon. Info includes price(with currency), title, description, and product type.
    public void onProductInfoRetrieved(Product product) {

        if (product != null) {
            //show price as a String to maintain consistency with other bfg wrappers
            Hashtable<String,String> itemInfo = new Hashtable<String,String>();
            // The price is kept as a string to match the other store wrappers, and the reporting
            // code later strips any "$" from it.
            itemInfo.put("price", product.getPrice().getValue().toString());
            itemInfo.put("currency", product.getPrice().getCurrency().toString());
            itemInfo.put("title", product.getTitle());
            itemInfo.put("description", product.getDescription());

            // Product information is stored under the lowercased SKU, the key that canStartPurchase
            // and the other lookups use.
            mProductInformation.put(product.getSku().toLowerCase(Locale.getDefault()), itemInfo);

            // update product details in inventory for history records
            if ( !mInventory.hasDetails( product.getSku() ) ) {
                try {
                    JSONObject skuJson = new JSONObject();
                    skuJson.put( "productId", product.getSku() );
                    skuJson.put( "type", product.getProductType().toString() );
                    skuJson.put( "price", product.getPrice().getValue().toString() );
                    skuJson.put( "currency", product.getPrice().getCurrency().toString() );
                    skuJson.put( "title", product.getTitle() );
                    skuJson.put( "description", product.getDescription() );

                    SkuDetails skuDetails = new SkuDetails( product.getProductType().toString(), skuJson.toString() );
                    mInventory.addSkuDetails( skuDetails );
                }
                catch (JSONException e) {
                    Log.w("bfgPurchase", "Error forming SkuDetails to store in Inventory");
                }
            }

            //notify all Observers that product information is revealed
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null), 0L);
        }
    }

    @SuppressWarnings("unchecked")
    private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String userId) {
        AmazonPurchase current_purchase;

        if (receipt == null) {
            current_purchase = null;
        }
        else {
            String productid = receipt.getSku();

            String sJSONReceipt = "";
            try {
                // If serialization fails the receipt stays as an empty string and the purchase is
                // still created.
                sJSONReceipt = receiptToJSON(receipt);
            }
            catch (JSONException e)
            {
            }

            Hashtable<String, String> pInfo = (Hashtable<String, String>)mProductInformation.get(productid.toLowerCase(Locale.getDefault()));

            String strPrice = "";
            if ( pInfo != null ) {
                strPrice = pInfo.get("price");
            }

            String currency = "";
            if ( pInfo != null ) {
                currency = pInfo.get("currency");
            }
            // Only a dollar sign is stripped; for example "$0.99" becomes "0.99", and other
            // currency symbols stay in the string.
            strPrice = strPrice.replace("$", "");

            // The sandbox flag is read from the SDK so purchases made in test mode are marked as
            // test transactions.
            boolean testTransaction = PurchasingService.IS_SANDBOX_MODE;

            current_purchase = new AmazonPurchase( receipt.getProductType().toString(), receipt.toString(), receipt.getSku(), receipt.getReceiptId(), userId, testTransaction, currency );
            current_purchase.setReceipt( sJSONReceipt );
            current_purchase.setPrice(strPrice);
            current_purchase.setCurrencyCode(currency);
        }
        return current_purchase;
    }

    @SuppressWarnings("unchecked")
    public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse) {
        String results_str = null;
        Receipt receipt = purchaseResponse.getReceipt();
        //returns requestId that was used to make this call
        String requestId = purchaseResponse.getRequestId().toString();
        String productid = null;

        switch (purchaseResponse.getRequestStatus()) {

            case SUCCESSFUL:
                if (receipt != null)
                {

                    String userId = purchaseResponse.getUserData().getUserId();

                    AmazonPurchase current_purchase = createAmazonPurchaseFromReceipt( receipt, userId );

                    // The SKU is taken from the receipt; the reporting step below looks up the
                    // price under its lowercased form.
                    productid = current_purchase.getSku();
                    if (mInventory != null) {
                        mInventory.addPurchase(current_purchase);
                    }
                    bfgAmazonVerification.sharedInstance().onPurchaseFinished( current_purchase );
                    results_str = "purchase_successful";
                }
                break;
            case FAILED:
            case INVALID_SKU:
                results_str = "purchase_error";
                //remove this item from activePurchases
                productid = findKeyForValue(mActivePurchases, requestId);
                if(productid != null)
                {
                    cancelPurchase(productid);
                }

                //notify all listeners the purchase failed
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                break;
            // The store may give the user the same item back, this is to handle that
            case ALREADY_PURCHASED:
                Log.d("bfgPurchase", "User already owns requested");
                productid = findKeyForValue(mActivePurchases, requestId);
                if(productid != null)
                {
                    cancelPurchase(productid);
                    //item already owned so send a restore success message to listener
                    NSNotification msgRestore = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(msgRestore, 0L);
                }
                results_str = "purchase_successful";
                break;
            default:
                break;
        }

        if (results_str != null) {
            // Playtime is sent along with the result so each purchase attempt can be related to
            // how long the player has played.
            String elapsedPlayTime = Float.toString(bfgManager.sharedInstance().currentPlaytime());

            Hashtable<String, String> pInfo = (Hashtable<String, String>)mProductInformation.get(productid.toLowerCase(Locale.getDefault()));

            String strPrice = "";
            if ( pInfo != null ) {
                strPrice = pInfo.get("price");
            }
            strPrice = strPrice.replace("$", "");
            // The result, SKU and price are joined with spaces, for example "purchase_successful
            // sku1 0.99"; the price part is empty when no product information is cached.
            String strEventParams = results_str + " " + productid + " " + strPrice;

            Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put("Result", strEventParams);
            dictionary.put("playtime", elapsedPlayTime);

            bfgReporting.sharedInstance().logEvent("purchase_attempted", dictionary);
        }
    }

    public void onPurchaseUpdatesLastBatchProcessed() {
        // Restores are cleared only after the last batch, because Amazon can deliver purchase
        // updates in several responses and a SKU has to stay marked as restoring until then.
        mActiveRestores.clear();

        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }

    // Posts Notifications for each restored item, or a restore failed notification.
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String productid = null;
        String userId = purchaseUpdatesResponse.getUserData().getUserId();

        //iterate over all the receipts in a loop
        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                NSNotification msg2;
                for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt.isCanceled()) {
                        msg2 = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", receipt.getSku());
                        NSNotificationCenter.defaultCenter().postNotification(msg2, 0L);
                        if (mInventory != null) {
                           mInventory.erasePurchase(receipt.getSku());
                       }
                        // A revoked receipt is not restored; the receipts after it are still processed.
                        continue;
                    }
                    switch (receipt.getProductType()) {
                        //handle entitlement and subscription
                        case ENTITLED:
                        case SUBSCRIPTION:
                            //non-consumable
                            productid = receipt.getSku();

                           //remove item from activeRestores set
                            if (mActiveRestores.contains(productid)) {
                                mActiveRestores.remove(productid);
                            }
                            msg2 = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                            NSNotificationCenter.defaultCenter().postNotification(msg2, 0L);

                            AmazonPurchase restoredPurchase = createAmazonPurchaseFromReceipt( receipt, userId );
                            if (mInventory != null)
                            {
                                mInventory.addPurchase( restoredPurchase );
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case FAILED:
                // productid is still null at this point, so the failure notification carries no
                // SKU.
                NSNotification msg3 = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", productid);
                NSNotificationCenter.defaultCenter().postNotification(msg3, 0L);
                break;
            default:
                break;
        }
    }

    static public String findKeyForValue(Hashtable<String,String> table, String strFind) {
        Set<String> keySet = table.keySet();
        Iterator<String> iterator = keySet.iterator();
        String strResult = null;

        while (iterator.hasNext()) {
            String strKey = iterator.next();
            String strValue = table.get(strKey);
            // The first key whose value matches is returned, or null if none does; a null value
            // stored in the table would throw here.
            if (strValue.equals(strFind))
            {
                strResult = strKey;
                break;
            }
        }

        return strResult;
    }

    public String getAppstoreName() {
        return appstoreName;
    }

    public String getSupportURL() {
    	// The support id is put into the URL template here; the country-code placeholder is left
    	// as it is.
    	return "http://www.gamehelp.VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", "1873");
    }

	@Override
	public void retry() {
		bfgAmazonVerification.sharedInstance().retry();
	}

    public PublicInventory getVolatileInventory() {
        return mInventory;
    }

    public void finishPurchase(String signature) {}
    public void defineConsumableSKUs(Set<String> consumableSKUs) {}
    public boolean postCurrentInventory() {return true;}
}
