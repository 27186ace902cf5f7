/*
 * Connects an activity to the bfg library. onCreate subscribes this object to the library's
 * notifications, initializes bfgManager, and then creates the purchase flow. Notification handlers
 * mostly log and call BigFishNativeBridge to report app start, main-menu presses, or focus lost
 * and gained. Every lifecycle hook forwards to the purchase controller, which exists only when the
 * game is not the full version. The constructor stores the instance statically so other code can
 * reach it through GetInstance.
 */
package com.ralverex.bigfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.ralverex.FriendsApplication;
import com.ralverex.IActivityController;

public class BigFishController implements IActivityController
{
    private static final String TAG = BigFishController.class.getSimpleName();
    /**
     * The most recently constructed controller. It is null until the first construction and
     * replaced by each new one.
     */
    private static BigFishController _instance;
    private final BigFishPurchaseController _purchaseController;
    private final Activity _activity;

    public BigFishController(Activity activity)
    {
        super();
        _instance = this;
        _activity = activity;
        // Null for the full game, which is why every lifecycle method checks it first.
        _purchaseController = FriendsApplication.GetGamePreferences().IsFullGame()
                ? null : new BigFishPurchaseController();
    }

    public static BigFishController GetInstance()
    {
        return _instance;
    }

    public BigFishPurchaseController GetPurchaseController()
    {
        return _purchaseController;
    }

    public static boolean IsGoogle()
    {
        // Any app store name that IsAmazon does not match counts as Google.
        return !IsAmazon();
    }

    public static boolean IsAmazon()
    {
        return bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("amazon");
    }

    public void StartAds()
    {
        // A failure is only logged, and nothing retries.
        boolean isSuccess = bfgManager.startAds(2);
        if (!isSuccess)
            Log.w(TAG, "StartAds failed");
    }

    public void StopAds()
    {
        bfgManager.stopAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wire up activity notifications
        AddObserver("OnColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE");
        // Each selector string equals the name of a public handler method below, so renaming a
        // handler means changing its string here.
        AddObserver("OnWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        AddObserver("OnMoreGamesClosed", "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED");
        AddObserver("OnWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED");
        AddObserver("OnMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
        AddObserver("OnBrandingCompleted", "BFGBRANDING_NOTIFICATION_COMPLETED");
        AddObserver("OnSplashNotificationCompleted", "BFGSPLASH_NOTIFICATION_COMPLETED");
        AddObserver("OnRatingAlertOpened", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED");
        AddObserver("OnRatingAlertClosed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED");
        AddObserver("OnPlacementContentLoaded", "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED");
        AddObserver("OnPlacementContentClosed", "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED");
        AddObserver("OnPlacementContentError", "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR");
        AddObserver("OnPlacementContentUnlockReward", "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD");
        AddObserver("OnBigFishPause", "bfg_app_pause");
        AddObserver("OnBigFishResume", "bfg_app_resume");

        // Runs after every observer has been added, and the purchase controller's onCreate runs
        // after both manager calls.
        bfgManager.initializeWithActivity(_activity, savedInstanceState);
        bfgManager.activityCreated(_activity);

        if (_purchaseController != null)
            _purchaseController.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (_purchaseController != null)
            _purchaseController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
        if (_purchaseController != null)
            _purchaseController.onStart();
    }

    @Override
    public void onPause()
    {
        if (_purchaseController != null)
            _purchaseController.onPause();
    }

    @Override
    public void onResume()
    {
        if (_purchaseController != null)
            _purchaseController.onResume();
    }

    @Override
    public void onDestroy()
    {
        if (_purchaseController != null)
            _purchaseController.onDestroy();
    }

    public void OnColdStart(NSNotification notification)
    {
        Log.d(TAG, "OnColdStart");
        // A cold start reports app start. A warm start reports focus gain with true, unlike the
        // rating and placement closes below, which pass false.
        BigFishNativeBridge.NativeGameAppStart();
    }

    public void OnWarmStart(NSNotification notification)
    {
        Log.d(TAG, "OnWarmStart");
        BigFishNativeBridge.NativeFocusGain(true);
    }

    public void OnMoreGamesClosed(NSNotification notification)
    {
        Log.d(TAG, "OnMoreGamesClosed");
        // Restarts ads with the same argument that StartAds always uses.
        StartAds();
    }

    private void AddObserver(String notificationSelector, String notificationName)
    {
        // Called before every registration, so it runs once for each of the fifteen observers
        // added in onCreate.
        NSNotificationCenter.initialize();
        NSNotificationCenter.defaultCenter().addObserver(this, notificationSelector, notificationName, null);
    }

    public void OnWebBrowserClosed(NSNotification notification)
    {
        Log.d(TAG, "OnWebBrowserClosed");
    }

    public void OnMainMenu(NSNotification notification)
    {
        Log.d(TAG, "OnMainMenu");
        BigFishNativeBridge.NativeOnGDNMainMenuPressed();
    }

    public void OnBrandingCompleted(NSNotification notification)
    {
        Log.d(TAG, "OnBrandingCompleted");
    }

    public void OnSplashNotificationCompleted(NSNotification notification)
    {
        Log.d(TAG, "OnSplashNotificationCompleted");
        BigFishNativeBridge.NativeOnISPlashSubscriptionCompleted();
    }

    public void OnRatingAlertOpened(NSNotification notification)
    {
        Log.d(TAG, "OnRatingAlertOpened");
        // Paired with OnRatingAlertClosed, which reports focus gain when the alert goes away.
        BigFishNativeBridge.NativeFocusLost();
    }

    public void OnRatingAlertClosed(NSNotification notification)
    {
        Log.d(TAG, "OnRatingAlertClosed");
        BigFishNativeBridge.NativeFocusGain(false);
    }

    public void OnPlacementContentLoaded(NSNotification notification)
    {
        Log.d(TAG, "OnPlacementContentLoaded");
        // Paired with OnPlacementContentClosed. An error notification only logs and does not
        // change focus.
        BigFishNativeBridge.NativeFocusLost();
    }

    public void OnPlacementContentClosed(NSNotification notification)
    {
        Log.d(TAG, "OnPlacementContentClosed");
        BigFishNativeBridge.NativeFocusGain(false);
    }

    public void OnPlacementContentError(NSNotification notification)
    {
        // String concatenation prints a null notification object as "null" instead of throwing.
        Log.w(TAG, "OnPlacementContentError: " + notification.getObject());
    }

    public void OnPlacementContentUnlockReward(NSNotification notification)
    {
        Log.d(TAG, "OnPlacementContentUnlockReward: " + notification.getObject());
    }

    public void OnBigFishPause(NSNotification notification)
    {
        Log.d(TAG, "OnBigFishPause: " + notification.getObject());
    }

    public void OnBigFishResume(NSNotification notification)
    {
        Log.d(TAG, "OnBigFishResume: " + notification.getObject());
    }
}
