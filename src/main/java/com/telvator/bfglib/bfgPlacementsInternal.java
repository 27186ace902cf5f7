/*
 * Implements placement tracking on top of the PlayHaven SDK, driven by the notifications that
 * sharedInstance subscribes it to. A startup-settings update configures the SDK once, then sends
 * an open request and logs a session placement on every such update. logPlacement preloads a
 * Placement with this object as listener; contentLoaded then posts a loaded notification and shows
 * bfgPlacementActivity, while contentFailed posts an error notification. Purchase, cancel, failure
 * and restore notifications look up the product's price and send a purchase-tracking request with
 * a matching result. Every notification handler first checks isEnabled, which needs a token and
 * secret in the "playhaven" settings and, when a start date is set, an active date window.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Bundle;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.PlayHavenView;

import java.util.Hashtable;
import java.util.Locale;

//---------------------------------------------------------------------------
// bfgPlacementInternal class handles logging Placement events. This class
// shouldn't be invoked directly from the host application; call
// bfgPlacements.logPlacement instead.
//
// bfgPlacementInternal takes care of initializing a Placement SDK instance 
// when the system becomes notified the game has been launched and logged.
//---------------------------------------------------------------------------
public class bfgPlacementsInternal extends bfgPlacements implements PlacementListener
{
    private static final String TAG = "bfgPlacements";
    /**
     * A non-null value means this instance has already attempted SDK configuration. Only destroy
     * resets this, because it discards the whole instance.
     */
    private String              currBFGUDID;
    
    //------------------------------------------------------------------------
    // constructor and initializer - creates instance of placements internal
    //------------------------------------------------------------------------
    public static void initialize()
    {
        // Called only for its side effect: creating the singleton also registers its notification
        // observers.
        sharedInstance();
    }
    
    //------------------------------------------------------------------------
    // Destroy method - called when exiting the game
    //------------------------------------------------------------------------
    public static void destroy()
    {
        // The observer is removed before the field is cleared so that notifications stop reaching
        // the discarded instance. A later sharedInstance call creates a fresh instance with
        // currBFGUDID null, so SDK configuration runs again.
        if (z_sharedInstance != null)
        {
            // Remove notification observer
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
    }
    
    @Override
    public boolean isEnabled()
    {
        boolean retValue = false;
        String token = (String)getPHSetting("token", null);
        String secret = (String)getPHSetting("secret", null);
        if (token != null && secret != null)
        {
            String beginDateString = (String)getPHSetting("start_datetime", null);
            String endDateString = (String)getPHSetting("end_datetime", null);
            // Without a start_datetime the end date is ignored and tracking is enabled; otherwise
            // bfgUtils.isDateEnabled decides from both strings.
            if(beginDateString == null || bfgUtils.isDateEnabled(beginDateString, endDateString))
            {
                retValue = true;
            }
        }
        
        return retValue;
    }
    
    @Override
    public void logPlacement(String placementTag)
    {
        boolean play_haven_debug = (Boolean)bfgSettings.get("play_haven_debug", false);
        // The debug UI is currently disabled regardless of the setting
        play_haven_debug = false;

        if (play_haven_debug)
        {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementTag);
        }
        else if (this.isEnabled())
        {
            // The outcome of the preload comes back through this object's contentLoaded or
            // contentFailed callbacks.
            Placement placement = new Placement(placementTag);
            placement.setListener(this);
            placement.preload(bfgManager.getBaseContext());
        }
    }
    
    //------------------------------------------------------------------------
    // Settings updated
    // The Placement SDK is configured the first time a BFG UDID is available;
    // until then the game is reported as resumed rather than launched.
    //------------------------------------------------------------------------
    public void notification_startup_settings_updated(NSNotification notification)
    {
        if (this.isEnabled())
        {
            // Stays resumed unless configure succeeds within this same call.
            String trackingPoint = BFG_PLACEMENT_GAME_RESUMED;
            
            String newBFGUDID = bfgUtils.bfgUDID();
            Context context = bfgManager.getBaseContext();
            
            // currBFGUDID is assigned before configure is tried. If configure throws
            // PlayHavenException, later settings updates skip this block and keep reporting the
            // resumed point.
            if (currBFGUDID == null && newBFGUDID != null)
            {
                // We store this value so if it is nulled out while we're playing
                // we don't have to go through the configuration again.
                currBFGUDID = newBFGUDID;
                
                try
                {
                    
                    String projectNumber = (String)getPHSetting("projectNumber", null);
                    // With a project number, the four-argument configure is used and push
                    // registration is attempted. A SecurityException from registration is
                    // swallowed, so the launched point is still logged.
                    if (projectNumber != null)
                    {
                        PlayHaven.configure(context, (String) getPHSetting("token", null), (String) getPHSetting("secret", null), projectNumber);
                        try {  
                            final GCMRegistrationRequest request = new GCMRegistrationRequest();  
                            request.register(context);  
                        }  
                        catch (SecurityException  e)  
                        {  
                        }
                    }
                    else
                    {
                        PlayHaven.configure(context, (String) getPHSetting("token", null), (String) getPHSetting("secret", null));
                    }
                    
                    // Start a new placements session
                    trackingPoint = BFG_PLACEMENT_GAME_LAUNCHED;
                }
                catch (PlayHavenException e)
                {
                }
            }
            
            // The open request and the placement log run on every enabled settings update, not
            // only the first one.
            final OpenRequest open = new OpenRequest();
            open.send(context);
            logPlacement(trackingPoint);
        }
    }
    
    //------------------------------------------------------------------------
    // Purchase/Restore/Validation succeeded
    //------------------------------------------------------------------------
    public void notification_verification_succeeded(NSNotification notification)
    {
        if (this.isEnabled())
        {
            String productid = (String)notification.getObject();
            
            Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
            // When productInformation returns null, price and priceMicros are null and currency is
            // empty, so only the override can still lead to a tracked purchase.
            String price = (pInfo != null) ? (String)pInfo.get("price") : null;
            String priceMicros = (pInfo != null) ? (String)pInfo.get("priceMicros") : null;
            String currency = (pInfo != null) ? (String)pInfo.get("currency") : "";
            
            // The reported price follows a fixed priority: the reporting_price_override setting,
            // then priceMicros divided by one million, then price. For example, priceMicros
            // "990000" gives 0.99. If none of them is present, nothing is tracked. A non-numeric
            // string makes parseDouble throw NumberFormatException out of this handler.
            String priceToReport = bfgSettings.getString("reporting_price_override", null);
            if(priceToReport != null) {
                trackPurchase(productid, Double.parseDouble(priceToReport), currency, Purchase.Result.Bought);
            }
            else if(priceMicros != null) {
                trackPurchase(productid, (Double.parseDouble(priceMicros)/1e6), currency, Purchase.Result.Bought);
            }
            else if(price != null) {
                trackPurchase(productid, Double.parseDouble(price), currency, Purchase.Result.Bought);
            }
        }
    }
    
    /**
     * Also receives restore-failure notifications through the registration in sharedInstance. Both
     * kinds use the same price priority as notification_verification_succeeded and are tracked
     * with Result.Error.
     */
    public void notification_purchase_failed(NSNotification notification)
    {
        if (this.isEnabled())
        {
            String productid = (String)notification.getObject();
            
            Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
            String price = (pInfo != null) ? (String)pInfo.get("price") : null;
            String priceMicros = (pInfo != null) ? (String)pInfo.get("priceMicros") : null;
            String currency = (pInfo != null) ? (String)pInfo.get("currency") : "";
            
            String priceToReport = bfgSettings.getString("reporting_price_override", null);
            if(priceToReport != null) {
                trackPurchase(productid, Double.parseDouble(priceToReport), currency, Purchase.Result.Error);
            }
            else if(priceMicros != null) {
                trackPurchase(productid, (Double.parseDouble(priceMicros)/1e6), currency, Purchase.Result.Error);
            }
            else if(price != null) {
                trackPurchase(productid, Double.parseDouble(price), currency, Purchase.Result.Error);
            }
        }
    }
    
    /**
     * Uses the same product lookup and price priority as the verification handler and reports
     * Result.Cancelled.
     */
    public void notification_purchase_cancelled(NSNotification notification)
    {
        if (this.isEnabled())
        {
            String productid = (String)notification.getObject();
            
            Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
            String price = (pInfo != null) ? (String)pInfo.get("price") : null;
            String priceMicros = (pInfo != null) ? (String)pInfo.get("priceMicros") : null;
            String currency = (pInfo != null) ? (String)pInfo.get("currency") : "";
            
            String priceToReport = bfgSettings.getString("reporting_price_override", null);
            if(priceToReport != null) {
                trackPurchase(productid, Double.parseDouble(priceToReport), currency, Purchase.Result.Cancelled);
            }
            else if(priceMicros != null) {
                trackPurchase(productid, (Double.parseDouble(priceMicros)/1e6), currency, Purchase.Result.Cancelled);
            }
            else if(price != null) {
                trackPurchase(productid, Double.parseDouble(price), currency, Purchase.Result.Cancelled);
            }
        }
    }
    
    /**
     * Uses the same product lookup and price priority as the other handlers and reports
     * Result.Owned.
     */
    public void notification_restore_succeeded(NSNotification notification)
    {
        if (this.isEnabled())
        {
            String productid = (String)notification.getObject();
            
            Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
            String price = (pInfo != null) ? (String)pInfo.get("price") : null;
            String priceMicros = (pInfo != null) ? (String)pInfo.get("priceMicros") : null;
            String currency = (pInfo != null) ? (String)pInfo.get("currency") : "";
            
            String priceToReport = bfgSettings.getString("reporting_price_override", null);
            if(priceToReport != null) {
                trackPurchase(productid, Double.parseDouble(priceToReport), currency, Purchase.Result.Owned);
            }
            else if(priceMicros != null) {
                trackPurchase(productid, (Double.parseDouble(priceMicros)/1e6), currency, Purchase.Result.Owned);
            }
            else if(price != null) {
                trackPurchase(productid, Double.parseDouble(price), currency, Purchase.Result.Owned);
            }
        }
    }
    
    /**
     * priceInDollars arrives already converted from micros by the caller. Each tracked purchase
     * has a quantity of one.
     */
    private void trackPurchase(String productid, double priceInDollars, String currency, Purchase.Result result)
    {
        Purchase purchase = new Purchase();
        purchase.setSKU(productid);
        purchase.setPrice(priceInDollars);
        // The store is set on the purchase only when the app store name equals "google" in any
        // letter case; for other stores it stays unset.
        if(bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google")) {
            purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());   
        }
        purchase.setQuantity(1);
        purchase.setResult(result);
        
        final PurchaseTrackingRequest ptr = new PurchaseTrackingRequest(purchase);
        ptr.send(bfgManager.getBaseContext());
    }
    
    
    @Override
    public void trackPurchaseDebug(String placementTag)
    {
        // Sends a fixed test purchase with the test SKU, price 1.00 and quantity one, and no
        // result set. The debug dialog's positive button calls this.
        Purchase purchase = new Purchase();
        
        purchase.setSKU("com.telvator.sample.placements.testsku");
        purchase.setPrice(1.00);
        if(bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google")) {
            purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());   
        }
        purchase.setQuantity(1);
        
        final PurchaseTrackingRequest ptr = new PurchaseTrackingRequest(purchase);
        ptr.send(bfgManager.getBaseContext());
    }

    // Callback for Placement
    @Override
    public void contentLoaded(Placement placement)
    {
        // Send notification to host application that content has loaded
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        
        // Host observers receive the placement tag before the content view is displayed.
        if (nc != null)
        {
            Hashtable<String, Object> notificationDictionary = new Hashtable<String, Object>();
            notificationDictionary.put(BFG_PLACEMENT_CONTENT_NAME_KEY, placement.getPlacementTag());
            nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, notificationDictionary), 0l);
        }
        
        // The placement is handed to bfgPlacementActivity through a static call before showView
        // opens that activity, so it is in place when the activity is shown.
        bfgPlacementActivity.initWithPlacement(placement);
        bfgManager.sharedInstance().showView(bfgPlacementActivity.class);
    }
    
    @Override
    public void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle bundle)
    {
        
    }
    
    @Override
    public void contentFailed(Placement placement, PlayHavenException exception)
    {
        // Send notification to host application that content has failed to load
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // Only the error notification is sent; no activity is shown for failed content.
        if (nc != null)
        {
            Hashtable<String, Object> notificationDictionary = new Hashtable<String, Object>();
            notificationDictionary.put(BFG_PLACEMENT_CONTENT_NAME_KEY, placement.getPlacementTag());
            nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR, notificationDictionary), 0l);
        }
    }
}
