/*
 * Feeds events from the native bridge into a started game, ends the session and reads the posted
 * session JSON back from the server's recorded requests. postedSessions and endSession are
 * package-visible statics, so other reporting tests can end and inspect a session the same way.
 */
package com.telvator.bfglib.bfgreporting;

import com.flurry.android.FlurryAgent;
import com.ralverex.GameHarness;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The native game's events land in the session data, which is posted when the session ends. */
@RunWith(RobolectricTestRunner.class)
public class GameEventsTest {

    /** The session data posted to the server stand-in, oldest first. */
    static List<JSONObject> postedSessions() throws Exception {
        List<JSONObject> sessions = new ArrayList<JSONObject>();
        for (String request : GameHarness.server().received()) {
            if (request.startsWith("POST /3/log_session.php")) {
                // A recorded request is the method, a space, the path, a space, then the body.
                // With "POST " filling indexes 0 to 4, searching from index 5 finds the space
                // after the path.
                sessions.add(new JSONObject(request.substring(request.indexOf(' ', 5) + 1)));
            }
        }
        return sessions;
    }

    static void endSession() {
        ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResignApplication();
        GameHarness.idle(1000);
    }

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        GameHarness.startGame();
    }

    @After
    public void tearDown() {
        GameHarness.stopGame();
    }

    @Test
    public void everyEventLandsUnderItsKeyAndTheSessionIsPosted() throws Exception {
        // Events 10 to 16 take no id; events 20 to 27 each take one.
        for (int event = 10; event <= 16; event++) {
            BigFishNativeBridge.ReportEvent(event);
        }
        for (int event = 20; event <= 27; event++) {
            BigFishNativeBridge.ReportEventWithID(event, "id" + event);
        }
        // A second start of level id22, so the ids list stays id22 while the count reaches 2.
        BigFishNativeBridge.ReportEventWithID(22, "id22");
        // 17 has no event, so it only logs a warning.
        BigFishNativeBridge.ReportEvent(17);
        GameHarness.idle(500);
        endSession();

        List<JSONObject> sessions = postedSessions();
        // The newest posted session is the one this test ended.
        JSONObject session = sessions.get(sessions.size() - 1);
        // Key and expected-value pairs; purchasedType 3 matches the type in the IAP_btn_tapped
        // event checked below.
        String[] expected = {"mainmenuShownCount", "1", "rateMainmenuCancelCount", "1", "optionsShownCount", "1",
                "purchasedMainShownCount", "1", "gameCompleted", "1", "paywallsShownIDs", "id20",
                "paywallShownCount", "1", "lastPaywallShownID", "id20", "purchasedType", "3",
                "levelsStartIDs", "id22", "levelsStartCount", "2", "levelsFinishedIDs", "id23",
                "minigamesStartIDs", "id24", "minigameSkippedIDs", "id25", "minigameFinishedIDs", "id26",
                "achievementEarnedIDs", "id27", "achievementEarnedCount", "1", "sessionStartedType", "launch"};
        for (int i = 0; i < expected.length; i += 2) {
            // The key doubles as the failure message, naming the entry that differs.
            assertEquals(expected[i], expected[i + 1], session.optString(expected[i]));
        }
        assertTrue(FlurryAgent.calls().contains("logEvent IAP_btn_tapped {type=3}"));
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BigFishNativeBridge.TAG)) {
            // Using |= keeps the flag true once any message matches.
            warned |= item.msg.equals("ReportEvent doesn't exists with id = 17");
        }
        assertTrue(warned);
    }
}
