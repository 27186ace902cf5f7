/*
 * Provides the placement API the game calls: a lazily created singleton, a fixed set of
 * tracking-point tags and notification names, and a lookup into the "playhaven" settings table.
 * The first call to sharedInstance builds the bfgPlacementsInternal implementation and subscribes
 * it to startup-settings, purchase and restore notifications, so placement tracking reacts to
 * those events only after some code has called sharedInstance. getPHSetting is a static helper the
 * implementation uses to read its token, secret, project number and date-window settings.
 */
package com.telvator.bfglib;

import java.util.Hashtable;

//
// bfgPlacements - token, secret, enabled, debug
//
//---------------------------------------------------------------------------
// Abstract class to handle Placements
//---------------------------------------------------------------------------
public abstract class bfgPlacements
{
    public static final int PLAYHAVEN_REQUEST_CODE = 1;
    
    // Placement tracking points
    // Session
    public static final String BFG_PLACEMENT_GAME_LAUNCHED              = "game_launched";
    /**
     * Both session tags are chosen by the settings-updated handler in bfgPlacementsInternal:
     * launched after the first successful SDK configuration, resumed otherwise.
     */
    public static final String BFG_PLACEMENT_GAME_RESUMED               = "game_resumed";
    
    // Reward Location
    public static final String BFG_PLACEMENT_OPTIONS_SHOWN              = "options_shown";
    public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED         = "achievement_earned";
    /**
     * Each tag is passed unchanged through logPlacement as the name of the Placement that is
     * preloaded.
     */
    public static final String BFG_PLACEMENT_LEVEL_FINISHED             = "level_finished";
    public static final String BFG_PLACEMENT_LEVEL_STARTED              = "level_started";
    
    // Main Menu
    public static final String BFG_PLACEMENT_MAINMENU_SHOWN            = "mainmenu_shown";
    
    // Store
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED   = "mainmenu_paywall_opened";
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED   = "mainmenu_paywall_closed";
    
    // Mini Games
    public static final String BFG_PLACEMENT_MINIGAME_FINISHED          = "minigame_finished";
    public static final String BFG_PLACEMENT_MINIGAME_STARTED           = "minigame_started";

    // Game In App Purchase
    public static final String BFG_PLACEMENT_GAME_COMPLETED             = "game_completed";
    public static final String BFG_PLACEMENT_GAME_HINT                  = "game_hint";
    public static final String BFG_PLACEMENT_MINIGAME_SKIPPED           = "minigame_skipped";
    
    // More Games
    public static final String BFG_PLACEMENT_MOREGAMES_OPENED           = "moregames_opened";
    public static final String BFG_PLACEMENT_MOREGAMES_CLOSED           = "moregames_closed";
    
    // End Game Paywall
    public static final String BFG_PLACEMENT_END_PAYWALL_OPENED         = "end_paywall_opened";
    public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED         = "end_paywall_closed";
    
    // Rate Game
    public static final String BFG_PLACEMENT_RATE_GAME                  = "rate_game";

    // Notifications
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED            = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
    /**
     * contentLoaded posts the loaded notification and contentFailed posts the error notification,
     * each carrying the placement tag in its dictionary.
     */
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED            = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD     = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE    = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR             = "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR";
    
    /* Parameters for item and quantity on rewards and purchases */
    public static final String BFG_PLACEMENT_REWARD_NAME_KEY            = "rewardName";
    public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY        = "rewardQuantity";
    public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY         = "rewardReceipts";
    public static final String BFG_PLACEMENT_CONTENT_TRIGGER_KEY        = "contentTrigger";
    /**
     * The placement callbacks put the placement tag under this key in the dictionary they post.
     */
    public static final String BFG_PLACEMENT_CONTENT_NAME_KEY           = "contentName";
    public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY          = "purchaseItem";
    public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY      = "purchaseQuantity";
    public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY     = "purchaseProductID";
    public static final String BFG_PLACEMENT_PURCHASE_RECEIPT_KEY       = "purchaseReceipt";
    

    // Singleton implementation to make sure this class is only created once
    protected static bfgPlacements z_sharedInstance = null;
    
    // Calling this creates an instance of the class
    public static bfgPlacements sharedInstance() {
        // Observers are added only inside this branch, so each instance is registered once. After
        // destroy clears the field, the next call builds a new instance and registers it again.
        // Each registration names its handler by a method-name string that matches a public method
        // of bfgPlacementsInternal taking an NSNotification.
        if (null == z_sharedInstance)
        {
            // Create the singleton
            z_sharedInstance = new bfgPlacementsInternal();

            // Add notification listeners
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
            // Restore failures are routed to the same handler as purchase failures, so they are
            // tracked with an Error result.
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed", "NOTIFICATION_RESTORE_FAILED", null);
        }
        return z_sharedInstance;
    }
    
    //------------------------------------------------------------------------
    // Getters for Placements settings
    //------------------------------------------------------------------------
    public static Object getPHSetting(String key, Object defaultValue)
    {
        Object retValue = defaultValue;
        
        // bfgSettings must hold a Hashtable under "playhaven"; any other type stored there makes
        // this cast throw ClassCastException.
        @SuppressWarnings("unchecked")
		Hashtable<String, Object> phSettings = (Hashtable<String, Object>) bfgSettings.get("playhaven");
        if (phSettings != null)
        {
            // A missing table and a missing key both yield defaultValue; for example,
            // getPHSetting("token", null) returns null when no playhaven table exists, which makes
            // isEnabled return false.
            if (phSettings.get(key) != null)
            {
                retValue = phSettings.get(key);
            }
        }
        
        return retValue;
    }
    
    //------------------------------------------------------------------------
    // Public method API's
    //------------------------------------------------------------------------
    public abstract void logPlacement(String trackingPoint);
    public abstract boolean isEnabled();

    // Initiates a tracked purchase of a test item/price for debugging
    public abstract void trackPurchaseDebug(String placementTag);
}
