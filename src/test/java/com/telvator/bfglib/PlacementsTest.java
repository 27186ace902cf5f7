/*
 * Drives a placement end to end. setUp adds a playhaven member to the server's startup settings
 * and gives PlayHaven canned content for the level-started placement, a coins reward and an
 * extra_levels purchase, before the game starts. The test reports a level start through the native
 * bridge and then plays Android's part: it builds bfgPlacementActivity from its recorded Intent,
 * builds the FullScreen activity that it starts for a result, and feeds that result back. A
 * Recorder observing four placement notifications checks their order and payloads, and a
 * verification notification then checks the purchase tracking call.
 */
package com.telvator.bfglib;

import android.content.Intent;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.ralverex.bigfish.BigFishEvent;
import com.ralverex.bigfish.BigFishNativeBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A logged placement with content is shown and its result becomes notifications. */
@RunWith(RobolectricTestRunner.class)
public class PlacementsTest {
    /**
     * Also the order in which the test expects the notifications to arrive.
     */
    private static final String[] NOTIFICATIONS = {bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED,
            bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD,
            bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE,
            bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED};

    /** Records the notifications it observes. */
    public static class Recorder {
        /**
         * Keeps the notification objects themselves, so their payloads can be inspected
         * afterwards.
         */
        public final List<NSNotification> received = new ArrayList<NSNotification>();

        public void note(NSNotification notification) {
            received.add(notification);
        }
    }

    /** The stand-in's startup settings with one more member, e.g. "playhaven": {...}. */
    public static void startupSettingsWith(String member) throws Exception {
        // Given a member, splices it in before the last closing brace, e.g. {"a": 1} with "b": 2
        // becomes {"a": 1, "b": 2}; null passes the file through unchanged. The splice only yields
        // valid JSON if the object already has at least one member.
        String settings = new String(Files.readAllBytes(new File("stubs/sdkserver/startup_settings.json").toPath()), "UTF-8").trim();
        GameHarness.server().setStartupSettings(member == null ? settings
                : settings.substring(0, settings.lastIndexOf('}')) + ", " + member + "}");
    }

    private FriendsActivity game;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // Set before the game starts, so its startup settings already carry the playhaven member.
        startupSettingsWith("\"playhaven\": {\"token\": \"test-token\", \"secret\": \"test-secret\"}");
        Purchase offer = new Purchase();
        offer.setSKU("extra_levels");
        offer.setQuantity(1);
        // One reward whose quantity is 5.0 and one purchase of a single extra_levels, which the
        // reward and purchase notifications below must echo.
        PlayHaven.setContent(bfgPlacements.BFG_PLACEMENT_LEVEL_STARTED,
                new ArrayList<Reward>(Collections.singletonList(new Reward("coins", 5.0, 7.0))),
                new ArrayList<Purchase>(Collections.singletonList(offer)));
        game = GameHarness.startGame();
    }

    @After
    public void tearDown() throws Exception {
        // Clears and writes both settings so they do not persist into other tests; the startup
        // settings file is then restored unchanged.
        bfgSettings.set("playhaven", null);
        bfgSettings.set("reporting_price_override", null);
        bfgSettings.write();
        GameHarness.stopGame();
        startupSettingsWith(null);
    }

    @Test
    public void placementContentIsShownAndItsResultPosted() throws Exception {
        Recorder recorder = new Recorder();
        for (String name : NOTIFICATIONS) {
            NSNotificationCenter.defaultCenter().addObserver(recorder, "note", name, null);
        }
        // Reported as the native game would; the half-second idle lets the placement get its
        // content and start the placement activity.
        BigFishNativeBridge.ReportEventWithID(BigFishEvent.LEVEL_START.Id, "level1");
        GameHarness.idle(500);

        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgPlacementActivity.class.getName(), shown.getComponent().getClassName());
        // setup() drives the placement activity to resumed, and it then records a start-for-result
        // of FullScreen.
        ActivityController<bfgPlacementActivity> placement = Robolectric.buildActivity(bfgPlacementActivity.class, shown).setup();
        Intent full = shadowOf(placement.get()).getNextStartedActivityForResult().intent;
        FullScreen fullScreen = Robolectric.buildActivity(FullScreen.class, full).setup().get();
        // The FullScreen result is delivered by hand, as Android would on return.
        shadowOf(placement.get()).receiveResult(full, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        GameHarness.idle(200);

        List<String> names = new ArrayList<String>();
        for (NSNotification n : recorder.received) {
            names.add(n.getName());
        }
        assertEquals(Arrays.asList(NOTIFICATIONS), names);
        // Index 1 is the unlock-reward notification, whose payload holds the 5.0 quantity from
        // setUp.
        assertEquals(5.0, ((Hashtable<?, ?>) recorder.received.get(1).getObject()).get("rewardQuantity"));
        Hashtable<?, ?> purchase = (Hashtable<?, ?>) recorder.received.get(2).getObject();
        assertEquals("extra_levels", purchase.get("purchaseProductID"));
        // purchaseItem holds the placement name, not the product, which is in purchaseProductID.
        assertEquals("level_started", purchase.get("purchaseItem"));
        Hashtable<?, ?> closed = (Hashtable<?, ?>) recorder.received.get(3).getObject();
        assertEquals("level_started", closed.get("contentName"));
        // The content closed because of the purchase, and the placement activity is finishing
        // afterwards.
        assertEquals(PlayHavenView.DismissType.Purchase, closed.get("contentTrigger"));
        assertTrue(placement.get().isFinishing());

        // a verified purchase is tracked with the configured price
        bfgSettings.set("reporting_price_override", "2.5");
        // dispatchNotification delivers at once, so the tracking call is already in PlayHaven's
        // call list on the next line.
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "extra_levels"));
        String tracked = PlayHaven.calls().get(PlayHaven.calls().size() - 1);
        assertTrue(tracked, tracked.startsWith("track Purchase extra_levels price 2.5") && tracked.endsWith("Bought"));
    }
}
