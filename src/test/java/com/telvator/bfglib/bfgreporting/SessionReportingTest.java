package com.telvator.bfglib.bfgreporting;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: a session that could not be posted goes out with the next one. */
@RunWith(RobolectricTestRunner.class)
public class SessionReportingTest {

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
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        bfgSettings.set("mobile_service", "http://127.0.0.1:" + closed.getLocalPort());
        GameEventsTest.endSession();
        assertFalse(postedSessionIds().contains(first));

        bfgSettings.set("mobile_service", GameHarness.server().baseUrl());
        ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResumeApplication(game);
        GameHarness.idle(1000);
        String second = bfgSettings.getString("session_id", null);
        GameEventsTest.endSession();

        List<String> posted = postedSessionIds();
        assertTrue(posted.contains(first));
        assertTrue(posted.indexOf(first) < posted.indexOf(second));
    }
}
