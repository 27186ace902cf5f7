/*
 * Runs bfgPurchaseGoogle and bfgGoogleVerification against the started game, using a catalogue
 * file and a billing public key. The tests cover SKU case handling and canStartPurchase while a
 * restore, completion or verification is pending. They also cover the jailing of consumables and
 * the developer payload match. setUp keeps a fixed order: catalogue property and default product,
 * then startGame, then the key-decrypt-succeeded notification carrying the public key, then a
 * product query, idling after each asynchronous step. Recorder objects collect the purchase
 * notifications the tests assert on.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingStandIn;
import com.ralverex.GameHarness;
import com.ralverex.bigfish.PurchaseFlowTest;
import com.ralverex.bigfish.PurchaseFlowTest.Recorder;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the Google purchase flow rests on: lowercased SKUs, the busy checks of
 * canStartPurchase, the jail of consumables and the developer payload check.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest
{
    private static final String FULL = PurchaseFlowTest.PRODUCT;
    private static final String HINTS = "com.ralverex.friends.hints";
    private bfgPurchaseGoogle _google;

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        // Points the store at the test catalogue before the game starts.
        System.setProperty("store.catalogue", "src/test/resources/store_catalogue.json");
        bfgSettings.set("iap_default_product_id", FULL);
        GameHarness.startGame();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(
                bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, InAppBillingStandIn.publicKey()), 0L);
        GameHarness.idle(1000);
        _google = (bfgPurchaseGoogle) bfgPurchase.sharedInstance();
        // Mixed case on purpose: the lookup in another case below still finds the product, so SKUs
        // are matched lowercased.
        _google.acquireProductInformation("COM.Ralverex.Friends.HINTS");
        GameHarness.idle(1000);
    }

    @After
    public void tearDown()
    {
        GameHarness.stopGame();
    }

    @Test
    public void skusAreLoweredAndBusyProductsCannotBePurchased()
    {
        assertNotNull(_google.productInformation("Com.Ralverex.Friends.Hints"));
        Recorder asked = new Recorder("NOTIFICATION_PURCHASE_ASKUSER");
        // An uppercase SKU goes in, and the ask-user notification carries it lowercased.
        _google.beginPurchase(FULL.toUpperCase());
        GameHarness.idle(200);
        assertEquals(FULL, asked.objects.get(0));

        // Case does not matter to canStartPurchase, and an unknown product cannot start.
        assertTrue(_google.canStartPurchase(FULL.toUpperCase()));
        assertFalse(_google.canStartPurchase("com.ralverex.friends.unknown"));
        _google.restorePurchase(FULL);
        // Busy right after restorePurchase, and free again once 500 ms of idling let the restore
        // finish; completePurchase below behaves the same.
        assertFalse(_google.canStartPurchase(FULL));
        GameHarness.idle(500);
        assertTrue(_google.canStartPurchase(FULL));
        _google.completePurchase(FULL);
        assertFalse(_google.canStartPurchase(FULL));
        GameHarness.idle(500);
        assertTrue(_google.canStartPurchase(FULL));
    }

    @Test
    public void consumablesStayJailedUntilVerifiedOrReleased() throws Exception
    {
        // Only HINTS is consumable, so only it can be jailed.
        _google.defineConsumableSKUs(Collections.singleton(HINTS));
        Recorder ended = new Recorder("NOTIFICATION_PURCHASE_SUCCEEDED", "NOTIFICATION_PURCHASE_FAILED");
        // Jailed when the store reports it bought; the verification server's refusal releases it.
        String payload = payload(HINTS);
        // Calls the listener directly with response code 0 and the matching payload, as the store
        // would after a purchase.
        _google.createPurchaseListener(HINTS, payload).onIabPurchaseFinished(new IabResult(0, "bought"), purchase(HINTS, payload));
        assertTrue(_google._jailedSKUs.contains(HINTS));
        // Idling runs the verification round trip.
        GameHarness.idle(1000);
        assertFalse(_google._jailedSKUs.contains(HINTS));

        // A consumption reports the purchase succeeded only while the SKU is jailed.
        _google._jailedSKUs.add(HINTS);
        // First consumption while HINTS is jailed; it is expected to post the succeeded
        // notification.
        _google.createConsumeListener(HINTS).onConsumeFinished(null, new IabResult(0, "consumed"));
        // finishPurchase frees the SKU, so the second consumption posts the failed notification.
        _google.finishPurchase(HINTS);
        _google.createConsumeListener(HINTS).onConsumeFinished(null, new IabResult(0, "consumed"));
        GameHarness.idle(500);
        assertEquals(Arrays.asList("NOTIFICATION_PURCHASE_SUCCEEDED", "NOTIFICATION_PURCHASE_FAILED"), ended.names);
    }

    @Test
    public void onlyAPurchaseWithItsOwnDeveloperPayloadReachesTheServer() throws Exception
    {
        String payload = payload(FULL);
        String otherProduct = payload(HINTS);
        Recorder failed = new Recorder("NOTIFICATION_PURCHASE_FAILED");
        int sent = GameHarness.server().received().size();

        bfgGoogleVerification verification = bfgGoogleVerification.sharedInstance();
        // Both purchases carry the other product's payload. The first mismatches the expected
        // payload; the second matches it, yet it is still rejected because the payload must be the
        // one derived for the purchase's own SKU.
        verification.onPurchaseFinished(purchase(FULL, otherProduct), "$4.99", "4990000", "USD", payload);
        verification.onPurchaseFinished(purchase(FULL, otherProduct), "$4.99", "4990000", "USD", otherProduct);
        GameHarness.idle(500);
        assertEquals(2, failed.names.size());
        // Neither rejected purchase reached the server: the request count is unchanged.
        assertEquals(sent, GameHarness.server().received().size());

        // Its own payload: sent, and no purchase can start until the server has answered.
        verification.onPurchaseFinished(purchase(FULL, payload), "$4.99", "4990000", "USD", payload);
        // Busy at once, before any idle, while the verification is outstanding.
        assertFalse(_google.canStartPurchase(FULL));
        GameHarness.idle(1000);
        // The first request after the mark is the verification post.
        assertTrue(GameHarness.server().received().get(sent).startsWith("POST /3/verify_google.php"));
        // A third failure notification: the server refuses this one too, after which purchases can
        // start again.
        assertEquals(3, failed.names.size());
        assertTrue(_google.canStartPurchase(FULL));
    }

    /** The developer payload the SDK starts a purchase of the product with. */
    private static String payload(String sku) throws Exception
    {
        // A JSON object whose bfg field is the hex SHA-1 of the UDID followed by the SKU, so the
        // payload differs per product and device.
        return new JSONObject().put("bfg", bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + sku)).toString();
    }

    private static GooglePurchase purchase(String sku, String developerPayload) throws Exception
    {
        // An inapp purchase whose JSON holds the product id, a fixed token and the given payload.
        return new GooglePurchase("inapp", new JSONObject().put("productId", sku).put("purchaseToken", "token")
                .put("developerPayload", developerPayload).toString(), "signature");
    }
}
