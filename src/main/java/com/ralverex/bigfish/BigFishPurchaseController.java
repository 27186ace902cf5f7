package com.ralverex.bigfish;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralverex.IActivityController;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Unlocks the full game through the store: sets the purchase service up with the game activity,
 * gets the default product's information once billing is up, runs a purchase or a restore of the
 * default product (iap_default_product_id) with the long-operation UI shown when asked, confirms
 * the purchase when the SDK asks, and tells the native game how it ended.
 */
public class BigFishPurchaseController implements IActivityController
{
    private static final String TAG = BigFishPurchaseController.class.getSimpleName();

    // True while a purchase or restore started here runs; false when none does.
    private boolean _isPurchasing;
    /**
     * Set by RestorePurchase. At most one of the two flags is true, because each start refuses
     * while either is set.
     */
    private boolean _isRestoring;
    /**
     * Whether this controller asked for the long-operation UI. End hides it only then, so there is
     * one Hide for each Show.
     */
    private boolean _isUIShown;
    /**
     * Kept from StartPurchase until the SDK asks, through OnPurchaseAskUser, to complete a Google
     * purchase.
     */
    private String _additionalPayload;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Each selector names a public method below that takes an NSNotification, and the center
        // finds it by reflection. Renaming a method stops its notification, leaving only a log
        // line.
        AddObserver("OnBillingInitialized", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED");
        AddObserver("OnBillingInitializeFailed", "NOTIFICATION_BILLING_INITIALIZE_FAILED");
        AddObserver("OnPurchaseAskUser", "NOTIFICATION_PURCHASE_ASKUSER");
        AddObserver("OnPurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED");
        AddObserver("OnPurchaseFailed", "NOTIFICATION_PURCHASE_FAILED");
        AddObserver("OnRestoreSucceeded", "NOTIFICATION_RESTORE_SUCCEEDED");
        AddObserver("OnRestoreFailed", "NOTIFICATION_RESTORE_FAILED");
        AddObserver("OnRestoreCompleted", "NOTIFICATION_RESTORE_COMPLETED");

        bfgPurchase purchase = bfgPurchase.sharedInstance();
        // Bound to the engine's current activity, not to one passed in.
        purchase.setupService(Cocos2dxActivity.getActivity());
        // Google billing starts only once the store key is known; until then this returns false.
        if (!purchase.startUsingService())
            Log.d(TAG, "Purchase service not started yet");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (bfgPurchase.sharedInstance() != null)
            bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
        if (bfgPurchase.sharedInstance() != null)
            bfgPurchase.sharedInstance().resumeUsingService();
    }

    @Override
    public void onDestroy()
    {
        // Observers go first, so notifications sent while the service stops, or later, no longer
        // reach this controller.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        if (bfgPurchase.sharedInstance() != null)
        {
            bfgPurchase.sharedInstance().stopUsingService();
            bfgPurchase.sharedInstance().cleanupService();
        }
    }

    /**
     * Buys the default product. On Google the additional payload (null for none) goes into the
     * purchase's developer payload. An already unlocked game is told so at once.
     */
    public void StartPurchase(boolean isWithUI, String additionalPayload)
    {
        // Checked before the busy guard. An unlocked game reports completion at once, shows no UI,
        // and does so even while a restore runs.
        if (BigFishNativeBridge.nativeIsPurchased())
        {
            BigFishNativeBridge.NativeOnPurchaseCompleted();
            return;
        }
        if (_isPurchasing || _isRestoring)
        {
            Log.w(TAG, "StartPurchase ignored: a purchase or restore is running");
            return;
        }
        // Set before beginPurchase, so an ask-user notification finds the purchase marked as
        // running whenever it arrives.
        _isPurchasing = true;
        _additionalPayload = additionalPayload;
        ShowUI(isWithUI);
        // If the purchase cannot begin it ends at once, which also hides the UI that was just
        // shown.
        if (!bfgPurchase.sharedInstance().beginPurchase())
            EndWithFailure("the purchase could not begin");
    }

    public void RestorePurchase(boolean isWithUI)
    {
        if (_isPurchasing || _isRestoring)
        {
            Log.w(TAG, "RestorePurchase ignored: a purchase or restore is running");
            return;
        }
        _isRestoring = true;
        ShowUI(isWithUI);
        // Nothing is returned to check. The restore ends only through the restore notifications
        // below.
        bfgPurchase.sharedInstance().restorePurchase();
    }

    public void OnBillingInitialized(NSNotification notification)
    {
        // Without iap_default_product_id no product information is requested, and IsGameProduct
        // matches nothing, so no purchase or restore can succeed.
        String productId = bfgSettings.getString("iap_default_product_id", null);
        if (productId != null)
            bfgPurchase.sharedInstance().acquireProductInformation(productId);
    }

    public void OnBillingInitializeFailed(NSNotification notification)
    {
        Log.w(TAG, "Billing could not be initialized");
    }

    public void OnPurchaseAskUser(NSNotification notification)
    {
        // The player asked for the purchase by pressing the button, so it is confirmed at once.
        if (!_isPurchasing)
            return;
        // The product id arrives as the notification's object. A non-String object throws
        // ClassCastException during delivery, and the center logs it.
        String productId = (String) notification.getObject();
        // The cast relies on the shared instance being a bfgPurchaseGoogle whenever IsGoogle is
        // true.
        if (BigFishController.IsGoogle())
            ((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).completePurchase(productId, _additionalPayload);
        else
            bfgPurchase.sharedInstance().completePurchase(productId);
    }

    public void OnPurchaseSucceeded(NSNotification notification)
    {
        // Not gated on _isPurchasing. A success for the game product unlocks the game even when no
        // purchase was started here.
        if (IsGameProduct(notification.getObject()))
            EndWithSuccess("purchase of " + notification.getObject() + " succeeded");
    }

    public void OnPurchaseFailed(NSNotification notification)
    {
        // Failures count only while a purchase started here is running. A failure arriving after
        // End is ignored.
        if (_isPurchasing)
            EndWithFailure("purchase of " + notification.getObject() + " failed");
    }

    public void OnRestoreSucceeded(NSNotification notification)
    {
        // Not gated on _isRestoring. A restored game product unlocks the game whenever it arrives.
        if (IsGameProduct(notification.getObject()))
            EndWithSuccess("restore of " + notification.getObject() + " succeeded");
    }

    public void OnRestoreFailed(NSNotification notification)
    {
        if (_isRestoring)
            EndWithFailure("restore failed");
    }

    public void OnRestoreCompleted(NSNotification notification)
    {
        // A restored product ended the restore already.
        if (_isRestoring)
            EndWithFailure("restore completed with nothing restored");
    }

    /**
     * Only the default product unlocks the game; other products (e.g. consumables) do not.
     */
    private static boolean IsGameProduct(Object productId)
    {
        String gameProductId = bfgSettings.getString("iap_default_product_id", null);
        // Case-insensitive. A null productId gives false, and a non-String one throws
        // ClassCastException.
        return gameProductId != null && gameProductId.equalsIgnoreCase((String) productId);
    }

    private void EndWithSuccess(String reason)
    {
        Log.i(TAG, reason + ": NativeOnPurchaseCompleted");
        // End runs before the native call, so the flags are clear and the UI hidden if the native
        // side starts another purchase right away.
        End();
        BigFishNativeBridge.NativeOnPurchaseCompleted();
    }

    private void EndWithFailure(String reason)
    {
        Log.i(TAG, reason + ": NativeOnPurchaseFailed");
        End();
        BigFishNativeBridge.NativeOnPurchaseFailed();
    }

    private void End()
    {
        _isPurchasing = false;
        _isRestoring = false;
        if (_isUIShown)
        {
            _isUIShown = false;
            BigFishNativeBridge.HideLongOperationUI();
        }
    }

    private void ShowUI(boolean isWithUI)
    {
        // Shown at most once per operation. With isWithUI false the UI stays hidden.
        if (isWithUI && !_isUIShown)
        {
            _isUIShown = true;
            BigFishNativeBridge.ShowLongOperationUI();
        }
    }

    private void AddObserver(String notificationSelector, String notificationName)
    {
        NSNotificationCenter.defaultCenter().addObserver(this, notificationSelector, notificationName, null);
    }
}
