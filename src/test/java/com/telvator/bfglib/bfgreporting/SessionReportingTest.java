/*
 * Runs the game through GameHarness under Robolectric and checks which session records the SDK
 * posts to the test server, read back through GameEventsTest.postedSessions(). The tests check
 * four cases: a session that could not be sent while the mobile service was unreachable goes out
 * ahead of the next one; the launch session carries the stored device UDID; a session accepted
 * after the base context was cleared is not sent again on the next launch; and a rotation keeps
 * both the activity and its session id. tearDown stops the game after every test.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.res.Configuration;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The sessions' reports reach the server once each, with the device's UDID. */
@RunWith(RobolectricTestRunner.class)
public class SessionReportingTest {

    /**
     * Collects the sessionID of each posted record, in the order postedSessions lists them.
     * getString throws if a record has no sessionID, which fails the test.
     */
    private static List<String> postedSessionIds() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (JSONObject session : GameEventsTest.postedSessions()) {
            ids.add(session.getString("sessionID"));
        }
        return ids;
    }

    @After
    public void tearDown() {
        GameHarness.stopGame();
    }

    @Test
    public void aSessionNotSentWithoutServerIsSentWithTheNext() throws Exception {
        FriendsActivity game = GameHarness.startGame();
        String first = bfgSettings.getString("session_id", null);
        // Binding to port 0 gets a free port from the system. Closing the socket at once leaves a
        // local address with nothing listening, so posting the first session to it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        bfgSettings.set("mobile_service", "http://127.0.0.1:" + closed.getLocalPort());
        GameEventsTest.endSession();
        assertFalse(postedSessionIds().contains(first));

        // With the working server restored, resuming the activity starts a second session, whose
        // id is read only after the idle wait.
        bfgSettings.set("mobile_service", GameHarness.server().baseUrl());
        ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResumeApplication(game);
        GameHarness.idle(1000);
        String second = bfgSettings.getString("session_id", null);
        GameEventsTest.endSession();

        List<String> posted = postedSessionIds();
        assertTrue(posted.contains(first));
        // The first session must now be posted, and before the second one. If the second were
        // never posted, indexOf would give -1 and this assertion would fail.
        assertTrue(posted.indexOf(first) < posted.indexOf(second));
    }

    @Test
    public void theLaunchSessionCarriesTheDeviceUdid() throws Exception {
        GameHarness.startGame();
        GameEventsTest.endSession();

        List<JSONObject> sessions = GameEventsTest.postedSessions();
        // The last posted record is the launch session ended just above, and its BFGUDID must
        // match the stored bfgudid.
        assertEquals(bfgSettings.getString("bfgudid", null), sessions.get(sessions.size() - 1).getString("BFGUDID"));
        // PLACEHOLDER_UDID is also the default here, so both a missing bfgudid and a stored
        // placeholder fail the check.
        assertFalse(bfgUtils.PLACEHOLDER_UDID.equals(bfgSettings.getString("bfgudid", bfgUtils.PLACEHOLDER_UDID)));
    }

    @Test
    public void aSessionAcceptedAfterTheGameEndedIsNotSentAgainOnTheNextLaunch() throws Exception {
        GameHarness.startGame();
        String first = bfgSettings.getString("session_id", null);
        // As on a device, the SDK has no context once the game activity is gone.
        bfgManager.setBaseContext(null);
        GameHarness.stopGame();

        GameHarness.startGame();

        // A count of exactly 1 fails both when the first session is lost and when it is resent on
        // the second launch.
        assertEquals(1, Collections.frequency(postedSessionIds(), first));
    }

    @Test
    public void aRotationKeepsTheRunningGameAndItsSession() {
        FriendsActivity game = GameHarness.startGame();
        String session = bfgSettings.getString("session_id", null);
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        // Flips the orientation and swaps width and height so the change looks like a real turn of
        // the device. The copy constructor keeps all the other fields of the current
        // configuration.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = game.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = game.getResources().getConfiguration().screenWidthDp;

        GameHarness.game().configurationChange(turned);
        GameHarness.idle(500);

        // assertSame requires the very same activity instance to still be running, not a recreated
        // one.
        assertSame(game, GameHarness.game().get());
        assertEquals(session, bfgSettings.getString("session_id", null));
    }
}
