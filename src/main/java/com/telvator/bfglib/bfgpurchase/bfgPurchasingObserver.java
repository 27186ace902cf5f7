/*
 * Receives Amazon in-app purchasing callbacks and hands each one to an AsyncTask so the work runs
 * off the calling thread. A user data response stores the current user ID on the shared
 * bfgPurchase instance. When that succeeds, it starts a full purchase-updates request. Purchase
 * and update responses are checked against that stored ID and then forwarded to the shared
 * instance, which the code casts to bfgPurchaseAmazon. Purchase updates arrive in batches: each
 * successful batch with more receipts requests the next one, and the last batch triggers a
 * completion callback.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class bfgPurchasingObserver implements PurchasingListener {

    private static final String TAG = "bfgPurchasingObserver";

    private final Activity mActivity;
    /**
     * IDs of outstanding purchase-update requests. An entry is removed when an update response
     * with the matching request ID arrives.
     */
    private Set<String> mUnfiltertedPurchaseUpdateRequests;

    public bfgPurchasingObserver(Activity activity) {
        mActivity = activity;
        // Wrapped in a synchronized set because removals happen on AsyncTask worker threads.
        mUnfiltertedPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Receives the Amazon user data response.
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // Handled on a background thread.
        new UserDataResponseAsyncTask().execute(userDataResponse);
    }

	@Override
	public void onProductDataResponse(ProductDataResponse itemDataResponse) {
        // Handled on a background thread.
        new ProductDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // Handled on a background thread.
        new PurchaseAsyncTask().execute(purchaseResponse);
	}

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Handled on a background thread.
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    private void printReceipt(final Receipt receipt) {
    }

    /**
     * Retrieves preferences for the current user, named after the user ID.
     * @return SharedPreferences specific to the current user.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // The preference file is named by the current user ID, so each Amazon user has separate
        // stored values. After setCurrentUser switches users, later calls open a different file.
        String mCurrentUserId = bfgPurchase.sharedInstance().getCurrentUser();
        SharedPreferences settings =
            mActivity.getSharedPreferences(mCurrentUserId,Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Retrieves the SharedPreferences.Editor that allows edits to the current user's
     * SharedPreferences.
     * @return SharedPreferences.Editor editor
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        // Each call creates a new editor, and its changes are kept only once the caller commits or
        // applies it.
        SharedPreferences prefs = getSharedPreferencesForCurrentUser();
        SharedPreferences.Editor editor = prefs.edit();
        return editor;
    }

	/**
	 * With reset true, Amazon returns the purchase history from the start; with false, it
	 * continues from the last batch, which is how the paging below uses it. The answer arrives
	 * later through onPurchaseUpdatesResponse. The returned request ID is discarded.
	 */
	public void initiatePurchaseUpdatesRequest(final boolean reset) {
		PurchasingService.getPurchaseUpdates(reset).toString();
	}

    /**
     * Asynchronously handles getPurchaseUpdate responses.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {
            // execute in this class always passes exactly one response, so only index 0 is read.
            final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

            if (purchaseUpdatesResponse.getUserData() == null) {
                Log.d(TAG, "No user currently logged into the Amazon client.");
            	return false;
            }
            // Compares UserData.toString() with the stored ID, so both sides must use that same
            // string form, as the setCurrentUser calls in this class do.
            if (!purchaseUpdatesResponse.getUserData().toString().equals(currentUserId)) {
                // Ignore responses for a user other than the current one.
                return false;
            }

            // The request ID is cleared from the pending set before the status is examined, so
            // failed responses are removed too.
            final String requestRespondedTo = purchaseUpdatesResponse.getRequestId().toString();
			if(mUnfiltertedPurchaseUpdateRequests.contains(requestRespondedTo))
			{
				mUnfiltertedPurchaseUpdateRequests.remove(requestRespondedTo);
			}

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

            // onPurchaseUpdatesTaskComplete above runs for every status; only SUCCESSFUL goes on
            // to walk the receipts.
            switch (purchaseUpdatesResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        // Every product type takes the default branch to printReceipt.
                        switch (receipt.getProductType()) {
                            default:
                                printReceipt(receipt);
                                break;
                        }
                    }

                    // Request the next batch if more receipts remain.
                    if (purchaseUpdatesResponse.hasMore()) {
	                    // Continues the same sequence with reset false. This task then runs again
	                    // for the next batch, and only the final batch reaches
	                    // onPurchaseUpdatesLastBatchProcessed.
	                    initiatePurchaseUpdatesRequest(false);
					}
					else
					{
						((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
					}

                    // The boolean only reaches onPostExecute, which takes no action on it.
                    return true;
                case FAILED:
                case NOT_SUPPORTED:
                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
            }
        }
    }

	/**
     * Asynchronously handles purchase responses.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseResponse... params) {
            // Only one response is ever passed, as in the update task.
            final PurchaseResponse purchaseResponse = params[0];
            String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

            // No user data means no one is logged into the Amazon client.
            if (purchaseResponse.getUserData() == null) {
                Log.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            }

            if (!purchaseResponse.getUserData().toString().equals(currentUserId)) {
                // A different user made this purchase: switch to them and refresh their purchases.
            	bfgPurchase.sharedInstance().setCurrentUser(purchaseResponse.getUserData().toString());
                // Requests the full history of the newly stored user. PurchaseUpdatesAsyncTask
                // will match its response against the switched ID.
                initiatePurchaseUpdatesRequest(true);
            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseTaskComplete(purchaseResponse);

            // onPurchaseTaskComplete above runs whatever the status. Both SUCCESSFUL and
            // ALREADY_PURCHASED return true.
            switch (purchaseResponse.getRequestStatus()) {
                case SUCCESSFUL:
                case ALREADY_PURCHASED:
					// Only a new purchase is reported as fulfilled
					if(purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
	                    printReceipt(purchaseResponse.getReceipt());
						// Marks this receipt FULFILLED with Amazon, using its receipt ID, so the
						// purchase is not left awaiting delivery.
						PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
					}
                    return true;
                case FAILED:
                case INVALID_SKU:
                case NOT_SUPPORTED:
                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
            }
        }
    }


    /**
     * Asynchronously handles get product data responses.
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(final ProductDataResponse... params) {
            final ProductDataResponse itemDataResponse = params[0];

            // NOT_SUPPORTED logs the unavailable SKUs and then falls into SUCCESSFUL, so any
            // product data present is still forwarded. FAILED forwards nothing.
            switch (itemDataResponse.getRequestStatus()) {
                case NOT_SUPPORTED:
                    for (String s : itemDataResponse.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                    // fall through
                case SUCCESSFUL:

                    final Map<String, Product> items = itemDataResponse.getProductData();
                    // Each Product in the map goes to onProductInfoRetrieved on this worker
                    // thread, one call per SKU key.
                    for(final String key : items.keySet()) {
                        final Product i = items.get(key);
                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onProductInfoRetrieved(i);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                i.getTitle(), i.getProductType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    break;
                case FAILED:
                default:
                    break;
            }

            return null;
        }

    }

    /*
     * Asynchronously handles GetUserDataRequests and stores the current user.
     */
    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final UserDataResponse... params) {
        	// Starts true and is cleared for any status other than SUCCESSFUL.
        	Boolean currentOutput = true;
            final UserDataResponse response = params[0];

            // verify that the request was successful before continuing
            switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                break;
            case FAILED:
			case NOT_SUPPORTED:
			default:
				currentOutput = false;
			break;
            }
            // if the request was not successful, currentOutput is false
            if(!currentOutput)
            {
            	return currentOutput;
            }

            // Reached only on SUCCESSFUL. The ID is stored as UserData.toString(), the same form
            // the purchase tasks compare against.
            final UserData userId = response.getUserData();
            bfgPurchase.sharedInstance().setCurrentUser(userId.toString());

            return currentOutput;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if(result)
            {
                // Runs on the main thread after the user is stored, so the full update request
                // starts with the new ID already in place.
                initiatePurchaseUpdatesRequest(true);
			}
        }

    }

}
