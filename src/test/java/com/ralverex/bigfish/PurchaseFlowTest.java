package com.ralverex.bigfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingStandIn;
import com.ralverex.GameHarness;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Unlock and restore as the native game asks for them, on the Google and the
 * Amazon store stand-ins (both unpaid) and against the verification server stand-in (refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest
{
    /**
     * Set as the default product in setUp, before the game starts.
     */
    public static final String PRODUCT = "com.ralverex.friends.fullgame";

    /** Records the notifications it observes: names and objects. */
    public static class Recorder
    {
        public final List<String> names = new ArrayList<String>();
        public final List<Object> objects = new ArrayList<Object>();

        public Recorder(String... observed)
        {
            for (String name : observed)
                NSNotificationCenter.defaultCenter().addObserver(this, "on", name, null);
        }

        public void on(NSNotification notification)
        {
            names.add(notification.getName());
            objects.add(notification.getObject());
        }
    }

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        // Set before startGame so it is in place when the store starts.
        System.setProperty("store.catalogue", "src/test/resources/store_catalogue.json");
        bfgSettings.set("iap_default_product_id", PRODUCT);
    }

    @After
    public void tearDown()
    {
        GameHarness.stopGame();
        // The store choice is stored with the settings: back to the default for the next test.
        bfgSettings.set("app_store", "google");
        bfgSettings.write();
    }

    /** True once a log line of the tag contains the text. */
    static boolean logged(String tag, String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /** Presses "unlock now"; the game is told the purchase failed, and the reason is logged under the tag. */
    static void unlockFails(String tag, String reason)
    {
        // Clearing first means only lines from this press count, not a reason logged by an earlier
        // step.
        ShadowLog.clear();
        BigFishNativeBridge.OnUnlockNowPressed();
        GameHarness.idle(1500);
        assertTrue(logged(tag, reason));
        assertTrue(logged("BigFishPurchaseController", "NativeOnPurchaseFailed"));
    }

    @Test
    public void googleUnlockFailsWithoutAUsableStoreKey()
    {
        GameHarness.startGame();
        // A key that fails to decrypt leaves billing without a usable key, so no product info is
        // found.
        bfgPurchaseGoogle.decryptStoreKeyAsync("c3RvcmUga2V5IGVuY3J5cHRlZCBmb3IgYW5vdGhlciBrZXk=");
        GameHarness.idle(1000);
        assertTrue(logged("bfgPurchase", "Decryption of purchase key failed"));

        unlockFails("bfgPurchase", "Could not find product info");
    }

    @Test
    public void googleBillingStartedByKeyEndsUnpaidOrRefused()
    {
        GameHarness.startGame();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(
                bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, InAppBillingStandIn.publicKey()), 0L);
        GameHarness.idle(1500);
        Hashtable<String, Object> info = bfgPurchase.sharedInstance().productInformation();
        assertEquals("$4.99", info.get("price"));
        // priceMicros is the price times 1000000: 4.99 gives 4990000.
        assertEquals("4990000", info.get("priceMicros"));

        // Nothing is owned: the restore completes with nothing restored.
        ShadowLog.clear();
        BigFishNativeBridge.OnAlreadyPurchasedPressed();
        GameHarness.idle(1500);
        assertTrue(logged("BigFishPurchaseController", "restore completed with nothing restored: NativeOnPurchaseFailed"));

        // The store's purchase screen ends cancelled.
        unlockFails("bfgPurchase", "User canceled");

        // A purchase the test makes the store approve is refused by the verification server.
        InAppBillingStandIn.approveNextPurchase();
        unlockFails("bfgVerification", "Verification server refused the purchase of " + PRODUCT);
        boolean isSent = false;
        // The refusal must come after a real request naming the product.
        for (String request : GameHarness.server().received())
            isSent |= request.startsWith("POST /3/verify_google.php") && request.contains(PRODUCT);
        assertTrue(isSent);
        assertFalse(BigFishNativeBridge.nativeIsPurchased());
        // The store keeps the paid item: consume it, so that no later restore finds it.
        bfgPurchase.sharedInstance().consumePurchase(PRODUCT);
        GameHarness.idle(1000);
    }

    @Test
    public void amazonUnlockFailsAndRestoreCompletesWithNothing()
    {
        bfgSettings.set("app_store", "amazon");
        GameHarness.startGame();
        assertEquals("Amazon", bfgPurchase.sharedInstance().getAppstoreName());
        assertEquals("amzn.test.user", bfgPurchase.sharedInstance().getCurrentUser());
        // Amazon gives the price without a currency sign, unlike Google's "$4.99".
        assertEquals("4.99", bfgPurchase.sharedInstance().productInformation().get("price"));
        // A SKU that the store gives in mixed case can be bought as well.
        bfgPurchase.sharedInstance().acquireProductInformation("com.ralverex.friends.BonusLevels");
        GameHarness.idle(500);
        assertTrue(bfgPurchase.sharedInstance().canStartPurchase("com.ralverex.friends.BonusLevels"));

        unlockFails("BigFishPurchaseController", "purchase of " + PRODUCT + " failed");

        // Registered before the press so no notification is missed.
        Recorder recorder = new Recorder("NOTIFICATION_RESTORE_COMPLETED", "NOTIFICATION_RESTORE_SUCCEEDED");
        BigFishNativeBridge.OnAlreadyPurchasedPressed();
        GameHarness.idle(1500);
        // Only the completed notification, never the succeeded one, since nothing was restored.
        assertEquals(1, recorder.names.size());
        assertEquals("NOTIFICATION_RESTORE_COMPLETED", recorder.names.get(0));
        assertTrue(logged("BigFishPurchaseController", "restore completed with nothing restored: NativeOnPurchaseFailed"));
    }
}
