/*
 * Starts the game with a kontagent key in the startup settings. Through the calls recorded by the
 * Kontagent class, it then checks that events and revenue are reported and that ending the session
 * stops the service. mark and has limit each check to calls made during the current test.
 */
package com.telvator.bfglib.bfgreporting;

import com.kontagent.Kontagent;
import com.ralverex.GameHarness;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.PlacementsTest;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sessions start on the settings update, events and revenue reach the service, pause stops them. */
@RunWith(RobolectricTestRunner.class)
public class KontagentTest {
    /**
     * Number of recorded calls before the game started; has ignores everything before it.
     */
    private int mark;

    private boolean has(String prefix) {
        List<String> calls = Kontagent.calls();
        for (String call : calls.subList(mark, calls.size())) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // Set before the mark is taken and the game starts, so the start call lands after the
        // mark.
        PlacementsTest.startupSettingsWith("\"kontagent\": {\"api_key1\": \"kt-key\"}");
        mark = Kontagent.calls().size();
        GameHarness.startGame();
    }

    @After
    public void tearDown() throws Exception {
        // Both keys are cleared and written out so the persisted settings do not carry them into
        // later tests; the startup settings are reset afterwards.
        bfgSettings.set("kontagent", null);
        bfgSettings.set("reporting_price_override", null);
        bfgSettings.write();
        GameHarness.stopGame();
        PlacementsTest.startupSettingsWith(null);
    }

    @Test
    public void eventsAndRevenueReachTheServiceUntilPause() {
        assertTrue(has("start kt-key"));
        bfgKontagent.logCustomEvent("level_up", 3, 2, "forest", null, null, null);
        // A price override of 4.50 is expected to reach the service as 450, in cents.
        bfgSettings.set("reporting_price_override", "4.50");
        // A verification success for full_game is what triggers the revenue report.
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "full_game"));
        GameEventsTest.endSession();
        // Logged after the session ended, so the service is expected to refuse it.
        bfgKontagent.logCustomEvent("after_pause", null, null, null, null, null, null);

        assertTrue(has("customEvent level_up"));
        assertTrue(has("revenueTracking 450"));
        assertTrue(has("stop kt-key"));
        assertTrue(has("refused (stopped) customEvent after_pause"));
    }

    @Test
    public void eventsBeforeSetupAreRefusedWithoutFailing() {
        // A new instance has no sessions and no BFG UDID until the next settings update.
        bfgKontagent.destroy();
        bfgKontagent.initialize();
        bfgKontagent.logCustomEvent("early", 1, null, null, null, null, null);

        // Nothing reaches the service, and no exception fails the test.
        assertFalse(has("customEvent early"));
    }
}
