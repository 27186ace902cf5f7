/*
 * Wraps Google Play's in-app billing service: startSetup binds it and checks billing support, and
 * only after that succeeds may queryInventoryAsync, launchPurchaseFlow and consumeAsync run. Each
 * of those three claims the single async slot through startAsync. The inventory query and the
 * consume make their service calls on a new thread and free the slot when they end, while the
 * purchase flow keeps the slot until handleActivityResult gets the store screen's result. Outcomes
 * travel as IabResult objects, and verifyPurchase checks both owned purchases and new ones.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingStandIn;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app billing client: sets up the connection to Google Play's billing service, queries the
 * inventory, runs the purchase flow (finished by the activity result passed to
 * handleActivityResult) and consumes purchases. Purchases are accepted only with a signature that
 * the app's public key verifies. One asynchronous operation runs at a time; starting another
 * meanwhile throws IllegalStateException. Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Only 0 counts as success in IabResult.isSuccess, so every IABHELPER_ code below reads as a
     * failure; any nonzero code from the service is passed on unchanged inside the result.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, GooglePurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    /**
     * Bound to the main looper, so listener calls posted here run on the main thread whichever
     * thread finished the work.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private final String mSignatureBase64;
    private InAppBillingStandIn mService;
    /**
     * mSetupDone gates every operation through checkSetupDone; mDisposed makes callbacks that were
     * posted before dispose drop themselves.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * The one async slot, read and written only through the synchronized flag methods because
     * worker threads clear it; mAsyncOperation names the holder for the error message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * Set by launchPurchaseFlow and matched by handleActivityResult; a non-null listener means a
     * purchase flow is open.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param context         the activity purchases are made from
     * @param base64PublicKey the app's public key (X.509, base64) that verifies purchase signatures
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binding and the support check run synchronously on the caller's thread, and only the
     * listener is deferred. When billing is unsupported, mSetupDone stays false, so startSetup may
     * be called again and every other operation throws.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        mService = InAppBillingStandIn.bind(mContext);
        final int response = mService.isBillingSupported(mContext.getPackageName());
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        // Because the call is posted, the listener runs after startSetup returns, even when
        // startSetup itself was called on the main thread.
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null && !mDisposed)
                    listener.onIabSetupFinished(mSetupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                            : new IabResult(response, "Billing is not available."));
            }
        });
    }

    /**
     * Clearing the purchase listener means a purchase result that arrives later no longer matches
     * in handleActivityResult.
     */
    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
        mContext = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // This Runnable runs at once on the caller's thread and only starts a worker, so the
        // service calls stay off the caller's thread.
        startAsync("refresh inventory", new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                        GoogleInventory inventory = null;
                        // Any exception from the query becomes an IABHELPER_BAD_RESPONSE result
                        // with a null inventory. This includes the IllegalStateException for a
                        // non-OK code or a disposed helper.
                        try {
                            inventory = queryInventory(querySkuDetails, moreSkus);
                        } catch (Exception e) {
                            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                        }
                        finish(result, inventory, listener);
                    }
                }).start();
            }
        });
    }

    private void finish(final IabResult result, final GoogleInventory inventory, final QueryInventoryFinishedListener listener) {
        // The slot is freed before the listener is posted, so the listener can start the next
        // operation without getting IllegalStateException.
        flagEndAsync();
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed && listener != null)
                    listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private GoogleInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws JSONException {
        // mService is read once for the whole query, so if dispose runs partway through, the later
        // calls still use the same service and do not find null.
        InAppBillingStandIn service = mService;
        if (service == null)
            throw new IllegalStateException("IAB helper was disposed.");
        String packageName = mContext.getPackageName();
        GoogleInventory inventory = new GoogleInventory();
        Bundle owned = service.getPurchases(packageName);
        // A non-OK code aborts the whole query, and no partial inventory is returned.
        if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
            throw new IllegalStateException("getPurchases answered " + owned.getInt("RESPONSE_CODE"));
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Purchase data and signatures are paired by index. A purchase that fails its signature
        // check is logged and skipped, and the others are still added.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i)))
                inventory.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            else
                Log.w(TAG, "Purchase signature verification FAILED, purchase left out: " + data.get(i));
        }
        if (querySkuDetails) {
            // The details request covers the owned SKUs plus moreSkus, without duplicates. For
            // example, owned [a] with moreSkus [a, b] asks for [a, b]. If the list is empty, no
            // request is made and the listings stay empty.
            ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
            if (moreSkus != null)
                for (String sku : moreSkus)
                    if (!skus.contains(sku))
                        skus.add(sku);
            if (!skus.isEmpty()) {
                Bundle details = service.getSkuDetails(packageName, skus);
                if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
                    throw new IllegalStateException("getSkuDetails answered " + details.getInt("RESPONSE_CODE"));
                for (String json : details.getStringArrayList("DETAILS_LIST"))
                    inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
            }
        }
        return inventory;
    }

    /**
     * Starts the store's purchase screen; its result, passed to handleActivityResult, finishes the
     * flow and reaches the listener.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Unlike query and consume, this operation does not free the slot here; it stays held
        // until handleActivityResult receives the screen's result.
        startAsync("launchPurchaseFlow", new Runnable() {
            public void run() {
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mService.showPurchaseScreen(act, requestCode, mContext.getPackageName(), sku, extraData);
            }
        });
    }

    /**
     * @return true if the result was the purchase flow's (and was handled), false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no open flow, leaves the result for the activity's other
        // handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared first, so a repeated delivery of the same result returns false.
        // The slot is freed before the listener is called, so the listener can start a consume
        // straight away.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        GooglePurchase purchase = null;
        // A missing RESPONSE_CODE extra defaults to IABHELPER_BAD_RESPONSE. So RESULT_OK without
        // that extra falls into the "Problem purchasing item" branch with code -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result.");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new GooglePurchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response.");
        }
        // Unlike the other listeners, this one is called directly on the thread that delivered the
        // activity result, not posted through mHandler.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        startAsync("consume", new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        IabResult result;
                        InAppBillingStandIn service = mService;
                        // A null or empty token fails with IABHELPER_MISSING_TOKEN before the
                        // service is called, and a disposed helper gives IABHELPER_UNKNOWN_ERROR.
                        if (purchase.getToken() == null || purchase.getToken().length() == 0) {
                            result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
                        } else if (service == null) {
                            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper was disposed.");
                        } else {
                            int response = service.consumePurchase(mContext.getPackageName(), purchase.getToken());
                            result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                    ? "Successful consume of sku " + purchase.getSku()
                                    : "Error consuming sku " + purchase.getSku());
                        }
                        // The slot is freed on the worker before the post, as in finish, so the
                        // consume listener can start another operation.
                        flagEndAsync();
                        final IabResult finalResult = result;
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!mDisposed && listener != null)
                                    listener.onConsumeFinished(purchase, finalResult);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Called before startAsync, so an operation refused here never claims the async slot.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Starts an asynchronous operation, which must later call flagEndAsync.
     */
    protected void startAsync(String operation, Runnable work) {
        // flagStartAsync throws before the work runs, so starting a second operation while one is
        // open only throws and changes nothing.
        flagStartAsync(operation);
        work.run();
    }

    protected synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    protected synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    protected synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Whether the signature is the app key's SHA1withRSA signature of the purchase data.
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        // The key is decoded and built on every call. Any exception, such as malformed base64 in
        // the key or the signature, or a null purchase string, is logged and returns false, so the
        // purchase counts as unverified instead of failing the caller.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact purchase JSON string, so that
            // string must reach this method unaltered.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Cannot verify the purchase signature: " + e);
            return false;
        }
    }
}
