/*
 * Runs in-app billing for the Android store through an IAB helper: a store key decrypted on a
 * background task arrives by notification, starts the helper, and the first inventory query
 * reports whether billing initialized. Purchases go through a shared verification object and then
 * the helper's purchase flow, whose listener refreshes the cached inventory and product
 * information. Callers learn every outcome only from notifications posted to the default
 * notification center. Synchronized sets of active purchases and restores block duplicate
 * requests, and consumable SKUs stay in a jailed list from purchase or restore until
 * finishPurchase releases them. setupService must run before the key arrives, since
 * startUsingService needs the activity.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseGoogle extends bfgPurchaseInternal implements bfgURLConnectionListener {
    public final static String appstoreName = "Google";

    // IAB Helper Request queue size
    static final int BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";  //sent when the iap key is successfully decrypted.  Object is the string with the key
    /**
     * Posted by DecryptIABTask with a null object; it is routed to the same handler as the success
     * notification, which treats the null key as failure.
     */
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";

    //Initialize billing after iap key decryption (happens on separate thread)
    public void notification_iab_key_decrypt(NSNotification notification) {
        String iapKey;
        iapKey = (String) notification.getObject();
        // A null key is what the failed-decryption notification from DecryptIABTask carries, so
        // both outcomes are told apart here and failure is reported as a billing initialization
        // failure.
        if (iapKey == null) {
            Log.e("bfgPurchase", "Decryption of purchase key failed. Cannot start billing service.");
            NSNotification failNotification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
            NSNotificationCenter.defaultCenter().postNotification(failNotification, 0L);
        } else {
            // A key equal to the stored one is ignored, so a repeated notification does not
            // rebuild billing; if the first key arrived before setupService, startUsingService
            // returned false and resending the same key will not start it.
            if (mPublicKey == null || !mPublicKey.equals(iapKey)) {
                mPublicKey = iapKey;
                startUsingService();
            }
        }
    }

    /**
     * Null until startUsingService builds it, and null again after cleanupService or destroy.
     */
    private IabHelper mHelper;
    /**
     * Set by the first successful query; later queries merge into this same object, so a reference
     * returned by getVolatileInventory sees later updates.
     */
    private GoogleInventory mInventory;
    /**
     * Lowercased product ids whose purchase flow has launched but not finished; canStartPurchase
     * refuses these.
     */
    private Set<String> mActivePurchases;
    /**
     * Lowercased SKUs with a restore query outstanding; removed by the restore branch of the query
     * callback or by the catch when the query cannot start.
     */
    private Set<String> mActiveRestores;

    /**
     * Set only by the decryption notification handler.
     */
    private String mPublicKey = null;
    private Activity mActivity = null;
    /**
     * Written only by the helper setup callback, so it stays true after cleanupService or
     * stopUsingService.
     */
    private boolean mServiceAvailable = false;

    /**
     * Stored exactly as given by defineConsumableSKUs but compared against lowercased ids
     * elsewhere, so entries must be lowercase to match.
     */
    Set<String> _consumableSKUs;
    /**
     * Consumables bought or restored but not yet released by finishPurchase; a consume reports
     * purchase success only while its SKU is in here.
     */
    Vector<String> _jailedSKUs;


    bfgPurchaseGoogle() {

        // Both decryption outcomes go to one handler, which distinguishes them by whether the
        // notification object is null.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);

        // Create the set that will handle the multiple purchase requests
        mActivePurchases = Collections.synchronizedSet(new HashSet<String>());
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());

        // Lowercased so the default id matches the lowercased keys used by every lookup.
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mDefaultProductId != null)
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());

        _consumableSKUs = Collections.synchronizedSet(new HashSet<String>());

        //Load the jailed skus from settings.
        _jailedSKUs = bfgSettings.getStringVector("jailed_skus", null);

        // With no stored list, an empty vector is created and stored under the same setting.
        if (_jailedSKUs == null) {
            _jailedSKUs = new Vector<String>();
            bfgSettings.set("jailed_skus", _jailedSKUs);
        }
    }

    /**
     * Returns the appstore name (for use in bfg API calls)
     *
     * @return Returns the appstore name
     */
    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    //Make sure to call this before initialize billing.
    @Override
    public void setupService(Activity activity) {
        // Only stores the activity; startUsingService needs it and the purchase flow launches from
        // it.
        mActivity = activity;
    }

    @Override
    public boolean startUsingService() {
        // Without an activity or a key nothing starts and false is returned; the key handler calls
        // this again when a new key arrives.
        if (mActivity == null) {
            return false;
        }

        if (mPublicKey == null)
            return false;

        // The helper is built only once, so later calls return true without restarting setup.
        if (mHelper == null) {
            mHelper = new bfgIabHelper(mActivity, mPublicKey,
                    BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);
            if (mHelper != null) {
                // Setup finishes asynchronously; on success the inventory query, not this
                // callback, posts the initialize-succeeded notification, so a failed first query
                // posts the initialize-failed one instead.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        mServiceAvailable = result.isSuccess();
                        if (mServiceAvailable) {
                            updateInventory(
                                    null,
                                    "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED",
                                    "NOTIFICATION_BILLING_INITIALIZE_FAILED",
                                    null);
                        } else {
                            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
                        }
                    }
                });
            }
        }


        // True means setup was started now or earlier, not that billing works; isServiceAvailable
        // reports that.
        return mHelper != null;
    }

    @Override
    public void resumeUsingService() {
    }

    @Override
    public void stopUsingService() {
        // Cancels and drops any pending reporting connection held by the base class.
        if (mReportingConnection != null) {
            mReportingConnection.cancelConnection();
            mReportingConnection = null;
        }
    }

    @Override
    public void cleanupService() {
        // Drops the helper reference; the next startUsingService builds and sets up a new one.
        mHelper = null;
    }

    @Override
    public void destroy() {
        // Unlike cleanupService, the helper is disposed here, and the object leaves the
        // notification center so decryption results no longer reach it.
        super.destroy();
        if (mActivePurchases != null) {
            mActivePurchases.clear();
            mActivePurchases = null;
        }
        if (mActiveRestores != null) {
            mActiveRestores.clear();
            mActiveRestores = null;
        }
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Get the latest inventory information downloaded from the Google Play Server
     */
    @Override
    public boolean postCurrentInventory() {
        boolean bSuccess = true;
        // Returns false at once when offline; otherwise the query runs with postInventory true, so
        // success carries the fresh inventory as the notification object and failure carries null.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
            bSuccess = false;// No Internet -- exit
        else
            updateInventory(
                    null,
                    "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED",
                    "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED",
                    null,
                    true);

        return bSuccess;
    }

    @Override
    public boolean acquireProductInformation(String productid) {
        List<String> skuList = new ArrayList<String>();
        skuList.add(productid);
        return acquireProductInformation(skuList);
    }

    @Override
    public boolean acquireProductInformation(List<String> productids) {
        // The returned flag reflects only connectivity; the query result arrives later as a
        // notification.
        boolean bSuccess = true;
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            bSuccess = false;// No Internet -- exit
        } else {
            // Ids are lowercased to match the inventory keys; a null list stays null, and the
            // callback then skips rebuilding product information.
            ArrayList<String> lowerCaseList = null;

            if (productids != null) {
                lowerCaseList = new ArrayList<String>();

                for (String element : productids) {
                    lowerCaseList.add(element.toLowerCase(Locale.getDefault()));
                }
            }
            updateInventory(
                    lowerCaseList,
                    "NOTIFICATION_PURCHASE_PRODUCTINFORMATION",
                    "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED",
                    null);

        }

        return bSuccess;
    }

    /**
     * Get the product info saved previously during an AcquireProductInformation call
     *
     * @param productId
     * @return A Hashtable value
     */
    @Override
    public Hashtable<String, Object> productInformation(String productId) {
        Hashtable<String, Object> productinfo = null;

        // Looks up by lowercased id; returns null for a null id or a product not fetched yet.
        if (productId != null) {
            String productIdLower = productId.toLowerCase(Locale.getDefault());
            productinfo = (Hashtable<String, Object>) mProductInformation.get(productIdLower);
        }

        return productinfo;
    }

    /**
     * Get the product info saved previously during an AcquireProductInformation call
     *
     * @return A Hashtable value
     */
    @Override
    public Hashtable<String, Object> productInformation() {
        // With no default configured, null is passed on and the overload returns null after this
        // error is logged.
        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");

        return productInformation(mDefaultProductId);
    }

    /**
     * Define the SKUs of consumable products.
     *
     * @param consumableSKUs
     */
    @Override
    public void defineConsumableSKUs(Set<String> consumableSKUs) {
        // Replaces the whole set rather than adding to it; a null argument leaves it empty.
        _consumableSKUs = Collections.synchronizedSet(new HashSet<String>());

        if (consumableSKUs != null)
            for (String sku : consumableSKUs)
                _consumableSKUs.add(sku);
    }

    private void updateInventory(List<String> skuList, String successNotification,
                                 String failureNotification, Object notificationObject) {
        updateInventory(skuList, successNotification, failureNotification, notificationObject, false);
    }

    /**
     * Every result goes out as a notification chosen by the arguments: a non-null skuList together
     * with a non-null notificationObject selects restore handling, which only restorePurchase
     * uses; otherwise the success or failure name is posted, and nothing when both names are null.
     */
    private void updateInventory(final List<String> skuList, final String successNotification, final String failureNotification, final Object notificationObject, final boolean postInventory) {
        try {
            IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, GoogleInventory inventory) {
                    if (!result.isFailure()) {
                        if (inventory != null) {
                            // The first inventory becomes the cache; later ones merge into it so
                            // its identity stays fixed.
                            if (mInventory == null) {
                                mInventory = inventory;

                            } else {
                                //Update the prodinfo
                                Set<String> skus = inventory.getSkuDetailsKeySet();
                                for (String sku : skus) {
                                    SkuDetails sourceDetails = inventory.getSkuDetails(sku);
                                    mInventory.addSkuDetails(sourceDetails);
                                }

                                //update purchase info.
                                mInventory.eraseAllPurchases();
                                List<String> ownedSkus = inventory.getAllOwnedSkus();
                                for (String sku : ownedSkus) {
                                    GooglePurchase sourcePurchase = inventory.getPurchase(sku);
                                    mInventory.addPurchase(sourcePurchase);
                                }
                            }
                        }


                        //populate the mProductInformation Map with the results returned.
                        if (skuList != null) {
                            // Rebuilds entries for every SKU in the cache, not only the requested
                            // ones; each entry is a string table with price, priceMicros,
                            // currency, title and description.
                            Set<String> skus = mInventory.getSkuDetailsKeySet();
                            for (String sku : skus) {
                                if (mInventory.hasDetails(sku)) {
                                    Hashtable<String, String> itemInfo = new Hashtable<String, String>();
                                    SkuDetails deets = mInventory.getSkuDetails(sku);
                                    itemInfo.put("price", deets.getPrice());
                                    itemInfo.put("priceMicros", deets.getPriceMicros());
                                    itemInfo.put("currency", deets.getCurrencyCode());
                                    itemInfo.put("title", deets.getTitle());
                                    itemInfo.put("description", deets.getDescription());
                                    mProductInformation.put(sku, itemInfo);
                                }
                            }
                        }
                    }

                    // Example: restoring gems and sword, where gems is consumable and both are
                    // owned, removes both from mActiveRestores, jails gems and sends it to
                    // consumePurchase, posts RESTORE_SUCCEEDED with sword, then posts
                    // RESTORE_COMPLETED.
                    if (skuList != null && notificationObject != null && mInventory != null) {
                        //remove them from the mActiveRestores list.
                        for (String restoreSKU : skuList) {
                            mActiveRestores.remove(restoreSKU);
                        }

                        // A failed query posts the failure yet still scans the cached inventory's
                        // owned SKUs and still posts the completed notification.
                        if (result.isFailure()) {
                            NSNotification notification = NSNotification.notificationWithName(failureNotification, notificationObject);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
                        }

                        List<String> allOwnedSKUs = mInventory.getAllOwnedSkus();
                        for (String testsku : allOwnedSKUs) {
                            if (skuList.contains(testsku)) {
                                if (_consumableSKUs.contains(testsku)) {   //Set the jail
                                    if (!_jailedSKUs.contains(testsku))
                                        _jailedSKUs.add(testsku);
                                } else {
                                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", testsku);
                                    NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
                                }
                            }
                        }


                        // Consume consumables here.
                        for (String sku : _consumableSKUs) {
                            // Every requested consumable is sent for consumption whether owned or
                            // not; consumePurchase posts a consumption failure when no purchase
                            // exists.
                            if (skuList.contains(sku)) {
                                consumePurchase(sku);
                            }
                        }

                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
                    } else {
                        // Example: the refresh after a finished purchase passes null for both
                        // names, so it only updates the cache and posts nothing.
                        if (successNotification != null || failureNotification != null) {
                            String msg = result.isFailure() ? failureNotification : successNotification;
                            Object o = notificationObject;
                            // With postInventory the object becomes the new inventory on success
                            // and null on failure, replacing notificationObject.
                            if (postInventory)
                                o = result.isFailure() ? null : inventory;
                            NSNotification message = NSNotification.notificationWithName(msg, o);
                            NSNotificationCenter.defaultCenter().postNotification(message, 0L);
                        }
                    }
                }
            };
            // The query runs asynchronously and the listener fires later; exceptions thrown while
            // starting it, such as IllegalStateException while another helper task runs, land in
            // the catch below.
            mHelper.queryInventoryAsync(true, skuList, listener);
        } catch (Exception genericException) {
            // Releases the restore SKUs so a later restore of them is not rejected as already
            // running.
            if (skuList != null && notificationObject != null) {
                //remove them from the mActiveRestores list.
                for (String restoreSKU : skuList) {
                    mActiveRestores.remove(restoreSKU);
                }
            }

            if (genericException instanceof IllegalStateException) {
                Log.e("bfgPurchase", "Couldn't acquire product information. Another purchase task is already running.");
            } else {
                Log.e("bfgPurchase", "Couldn't acquire product information. Unexpected error has occurred :"
                        + genericException.toString());
            }

            // Posted with the caller's object, so a failed restore hands back its SKU list.
            if (failureNotification != null) {
                NSNotification notification = NSNotification.notificationWithName(failureNotification, notificationObject);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
            }
        }
    }

    @Override
    public void setCurrentUser(String userId) {
        mCurrentUserId = userId;
    }

    /**
     * Get the support URL
     *
     * @return A string with the support URL to be displayed in a UIWebview
     */
    @Override
    public String getSupportURL() {
        String appstoreURL = "http://help.VAR_COUNTRY_CODE.gamesupport.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
        String strSupportID = bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID");
        appstoreURL = appstoreURL.replace("VAR_SUPPORT_ID", strSupportID);

        return appstoreURL;
    }

    public boolean isServiceAvailable() {
        return mServiceAvailable;
    }

    /**
     * Determines if purchase is possible.
     *
     * @return Returns true if app is valid for In-App Purchases; returns false otherwise.
     */
    @Override
    public boolean canStartPurchase() {
        boolean canStartPurchase = false;

        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        else
            canStartPurchase = canStartPurchase(mDefaultProductId);

        return canStartPurchase;
    }

    /**
     * Determines whether a purchase of the given product can start: the device must be online,
     * the billing service available, product information known, and no purchase, restore or
     * verification already in progress.
     *
     * @return Returns true if the purchase can start; returns false otherwise.
     */
    @Override
    public boolean canStartPurchase(String productid) {
        boolean canStartPurchase = false;

        //Check for Valid internet
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0)
            Log.d("bfgPurchase", "The device is not connected to the internet.");
            //Check for purchase possible...
        else if (!isServiceAvailable()) {
            Log.d("bfgPurchase", "The device has purchase disabled.");
        } else {
            // Checks run in order and the first failing one logs its reason; all use the
            // lowercased id, so ids differing only in case count as the same product.
            productid = productid.toLowerCase(Locale.getDefault());

            //Check if an active purchase for this product is already in effect.
            if (mActivePurchases.contains(productid)) {
                Log.d("bfgPurchase", "bfgPurchase is actively purchasing " + productid);
            } else if (mActiveRestores.contains(productid)) {
                Log.d("bfgPurchase", "bfgPurchase is actively restoring " + productid);
            } else if (!mProductInformation.containsKey(productid)) {
                Log.d("bfgPurchase", "No product information for " + productid);
            } else if (!bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty()) {
                Log.d("bfgPurchase", "bfgPurchase is actively in purchase right now.");
            } else {
                Log.d("bfgPurchase", "Can purchase: " + productid);
                canStartPurchase = true;
            }
        }

        return canStartPurchase;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the activity result so the helper can finish its purchase flow; without a
        // helper the result counts as unhandled.
        if (mHelper != null)
            return mHelper.handleActivityResult(requestCode, resultCode, data);

        return false;
    }

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow


    @Override
    public boolean beginPurchase() {
        boolean bSuccess = true;
        // Offline returns false here; with no default product configured the result is also false.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
            bSuccess = false;// No Internet -- exit
        else {
            bSuccess = false;

            if (mDefaultProductId == null)
                Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
            else
                bSuccess = beginPurchase(mDefaultProductId);
        }

        return bSuccess;
    }

    /**
     * Starts the purchase of a product by handing it to the Google verification flow.
     *
     * @param productId
     * @return false if there is no internet connection, true otherwise
     */
    @Override
    public boolean beginPurchase(String productId) {
        boolean bSuccess = true;

        // check Internet connectivity
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            bSuccess = false;// No Internet -- exit
        } else {
            // Hands the lowercased id to the shared verification object; true means only that the
            // device was online, not that a purchase started.
            productId = productId.toLowerCase(Locale.getDefault());
            bfgGoogleVerification.sharedInstance().start(productId);
        }

        return bSuccess;
    }

    @Override
    public boolean _beginPurchase(String productId) {
        // Posts a request to ask the user about the lowercased product and returns true without
        // checking anything.
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);

        return true;
    }

    //Google verification methods.
    @Override
    public void completePurchase(String productId) {
        // An empty payload adds no game field to the developer payload.
        completePurchase(productId, "");
    }

    public void completePurchase(String productId, String additionalPayload) {

        // Every failure path posts NOTIFICATION_PURCHASE_FAILED with the lowercased id; only a
        // launched flow posts NOTIFICATION_PURCHASE_STARTED.
        productId = productId.toLowerCase(Locale.getDefault());

        // check Internet connectivity
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {    // If there's no Net...
            Log.e("bfgPurchase", "BfgManager returned offline status. Purchase event for " +
                    productId + " failed.");

            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
        } else if (!mProductInformation.containsKey(productId)) //Make sure there is product information before attempting to purchase the product.
        {
            Log.e("bfgPurchase", "Could not find product info. Purchase event for " +
                    productId + " failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
        } else if (!canStartPurchase(productId)) {
            Log.e("bfgPurchase", "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " +
                    productId + " failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
        } else {
            Log.d("bfgPurchase", "Purchasing " + productId);

            JSONObject devJsonPayload = new JSONObject();
            // Payloads longer than 128 characters are refused before any state changes; exactly
            // 128 is allowed.
            if (additionalPayload != null && additionalPayload.length() > 128) {
                Log.e("bfgPurchase", "Additional Developer Payload too long. Must be under 128 in size");
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
            } else {
                // Marked active before launching so canStartPurchase rejects a repeat; each catch
                // removes the mark again, and the purchase listener removes it when the flow ends.
                mActivePurchases.add(productId);

                try {
                    String pid = bfgUtils.bfgUDID();
                    // The payload is a JSON object whose bfg field is the hex SHA-1 of the device
                    // id joined with the product id, plus a game field for a non-empty caller
                    // payload; the same string goes to the listener as the expected payload.
                    devJsonPayload.put("bfg", bfgUtils.sha1StringAsHex(pid + productId));

                    if (additionalPayload != null && additionalPayload.length() > 0) {
                        devJsonPayload.put("game", additionalPayload);
                    }

                    final String developerPayload = devJsonPayload.toString();

                    mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST,
                            createPurchaseListener(productId, developerPayload), developerPayload);
                } catch (NoSuchAlgorithmException e) {
                    Log.e("bfgPurchase", "Could not generate developer data for purchase event. Purchase event for " +
                            productId + " failed.");
                    mActivePurchases.remove(productId);
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);

                    return;
                } catch (IllegalStateException illegalStateException) {
                    Log.e("bfgPurchase", "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " +
                            productId + " failed.");
                    mActivePurchases.remove(productId);
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);

                    return;
                } catch (JSONException e) {
                    Log.e("bfgPurchase", "Error in creating developer payload. Purchase of " + productId + " failed.");
                    mActivePurchases.remove(productId);
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);

                    return;
                }


                // Reached only when launching did not throw, since each catch returns early; the
                // purchase outcome arrives later through the listener.
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
            }
        }
    }

    public void cancelPurchase(String productId) {
        // The id is matched as given against the lowercased ids in the set, and only the active
        // mark is removed.
        if (mActivePurchases.contains(productId)) {

            mActivePurchases.remove(productId);

        }
    }

    public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final String productId, final String expectedDeveloperPayload) {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase) {
                Log.d("bfgPurchase", "Purchase finished: " + result + ", purchase: " + purchase);

                // Cleared first so a new purchase of this product can start whatever the outcome.
                mActivePurchases.remove(productId);

                if (result.isFailure()) {
                    Log.e("bfgPurchase", "Purchase failed. " + result.getMessage());
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0L);
                } else {
                    // Price, micros and currency stay empty strings when no product information is
                    // cached; they go to verification together with the purchase.
                    Hashtable<String, Object> pInfo = (Hashtable<String, Object>) mProductInformation.get(productId);
                    String price = "";
                    String priceMicros = "";
                    String currency = "";
                    if (pInfo != null) {
                        price = (String) pInfo.get("price");
                    }
                    if (pInfo != null) {
                        priceMicros = (String) pInfo.get("priceMicros");
                    }
                    if (pInfo != null) {
                        currency = (String) pInfo.get("currency");
                    }

                    // Jailing on success lets the later consume report purchase success until
                    // finishPurchase releases the SKU.
                    if (_consumableSKUs.contains(productId)) {
                        //Set jailed state.
                        if (!_jailedSKUs.contains(productId))
                            _jailedSKUs.add(productId);
                    }

                    bfgGoogleVerification.sharedInstance().onPurchaseFinished(purchase, price,
                            priceMicros, currency, expectedDeveloperPayload);

                    // Silent refresh: both notification names are null and skuList is null, so
                    // only the cached inventory changes.
                    updateInventory(null, null, null, purchase.getSku());
                }
            }
        };
    }

    /**
     * Consumes a purchased item so that it can be bought again.
     *
     * @param productId The product identifier for the consumed item.
     */
    @Override
    public void consumePurchase(String productId) {
        // Uses the cached purchase for the lowercased id; a missing purchase and a busy helper
        // both post consumption failure with a text description as the object rather than the
        // product id.
        productId = productId.toLowerCase(Locale.getDefault());

        try {
            GooglePurchase purchase = mInventory.getPurchase(productId);
            if (purchase == null) {
                String desc = "Purchase info for " + productId + " doesn't exist. Can't consume the item.";
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", desc), 0L);
            } else
                mHelper.consumeAsync(mInventory.getPurchase(productId), createConsumeListener(productId));
        } catch (IllegalStateException illegalException) {
            //handle the exception here
            String desc = "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " +
                    productId + " failed.";
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", desc), 0L);
        }
    }

    public IabHelper.OnConsumeFinishedListener createConsumeListener(final String productId) {
        return new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(GooglePurchase purchase, IabResult result) {
                // For consumables, a successful consume refreshes the cache silently and then
                // posts purchase succeeded while the SKU is jailed, otherwise purchase failed; a
                // failed consume posts nothing here.
                if (_consumableSKUs.contains(productId)) {
                    if (result.isSuccess()) {
                        updateInventory(null, null, null, productId);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName((_jailedSKUs.contains(productId)) ?
                                "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productId), 0L);
                    }
                } else {
                    if (result.isSuccess()) {
                        // For other products the saved PURCHASEKEY setting for the SKU is cleared
                        // first; the refresh then posts consumption success or failure with the
                        // product id.
                        String keyname = "PURCHASEKEY-" + productId;
                        bfgSettings.set(keyname, null);

                        updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED",
                                "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
                    } else {
                        // handle error
                        Log.e("bfgPurchase", "Failed to consume purchase " + productId);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED",
                                productId), 0L);
                    }
                }
            }
        };
    }

    /**
     * Restore the default previously-purchased item.
     */
    @Override
    public void restorePurchase() {
        // restore the default product

        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        else
            restorePurchase(mDefaultProductId);
    }

    /**
     * Restore a particular previously-purchased item.
     *
     * @param productId
     */
    @Override
    public void restorePurchase(String productId) {
        // A null id is ignored without any notification.
        if (productId != null) {
            ArrayList<String> sku = new ArrayList<String>();
            sku.add(productId);
            restorePurchase(sku);
        }
    }

    /**
     * Restore a list of previously-purchased items.
     *
     * @param productIds
     */
    @Override
    public void restorePurchase(List<String> productIds) {

        // If any SKU is already being restored the whole request is dropped before any SKU is
        // marked, so a partial restore never starts.
        if (productIds != null) {
            List<String> productIds_Lowercase = new ArrayList<String>();

            for (String sku : productIds) {
                String loweredCaseSKU = sku.toLowerCase(Locale.getDefault());

                if (mActiveRestores.contains(loweredCaseSKU)) {
                    Log.e("bfgPurchase", "Ignoring restore request.  Restore list contains a SKU (" +
                            loweredCaseSKU + ") that is already being restored.");
                    return;
                } else {
                    productIds_Lowercase.add(loweredCaseSKU);
                }
            }

            // SKUs are marked only after the full list passed the check; the restore branch of the
            // query callback or its catch clears them.
            for (String sku_lowercase : productIds_Lowercase) {
                mActiveRestores.add(sku_lowercase);
            }

            // The list doubles as notification object, which routes the callback into restore
            // handling; success is reported per SKU instead of by a success notification.
            updateInventory(productIds_Lowercase, null, "NOTIFICATION_RESTORE_FAILED", productIds_Lowercase);

        }
    }

    /**
     * Decryption runs on a background task; the key comes back only as a decrypt notification to
     * registered handlers.
     */
    public static void decryptStoreKeyAsync(String base64EncData) {
        // decrypt the key async


        DecryptIABTask decryptTask = new DecryptIABTask(base64EncData);

        decryptTask.execute();


    }

    @Override
    public void retry() {
        // Delegates to the shared verification object.
        bfgGoogleVerification.sharedInstance().retry();
    }

    @Override
    public PublicInventory getVolatileInventory() {
        // Returns the live cached inventory, or null before the first successful query.
        return mInventory;
    }

    /**
     * Releases a consumable item from the jailed state once its purchase has been handled.
     *
     * @param sku
     */
    @Override
    public void finishPurchase(String sku) {
        // Once released, a later consume of this SKU posts purchase failed instead of succeeded.
        if (_jailedSKUs.contains(sku)) {
            _jailedSKUs.remove(sku);
        }
    }

    /**
     * doInBackground runs off the main thread and onPostExecute on it, so the notification is
     * posted from the main thread.
     */
    public static class DecryptIABTask extends AsyncTask<Void, Void, String> {
        private String mBase64EncData;

        DecryptIABTask(String base64EncData) {
            mBase64EncData = base64EncData;
        }

        @Override
        protected String doInBackground(Void... nothing) {
            byte[] EncData = Base64.decode(mBase64EncData, Base64.DEFAULT);
            bfgCrypto cryptor = new bfgCrypto();
            // The passphrase comes from genPublicKey over the lowercased app identifier, the
            // device id and a library constant; its bytes become a string used as the password for
            // decryptData.
            byte[] secrete = cryptor.genPublicKey(bfgUtils.getAppIdentifier().toLowerCase(Locale.getDefault()).getBytes(),
                    bfgUtils.bfgUDID().getBytes(), bfgConsts.CONST_BYTE_KEY);
            String hexSecrete = new String(secrete);
            byte[] data = bfgCrypto.decryptData(EncData, hexSecrete.toCharArray());

            String decryptedData = null;

            // A null result from decryptData leaves the return value null, which selects the
            // failure notification.
            if (data != null)
                decryptedData = new String(data);


            return decryptedData;
        }

        @Override
        protected void onPostExecute(String result) {
            String notification;
            NSNotification n;
            if (result != null)
                notification = bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED;
            else
                notification = bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED;

            n = NSNotification.notificationWithName(notification, result);
            // Posting is skipped when there is no default center.
            if (NSNotificationCenter.defaultCenter() != null)
                NSNotificationCenter.defaultCenter().postNotification(n, 0L);


        }
    }


}
