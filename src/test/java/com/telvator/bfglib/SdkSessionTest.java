/*
 * Drives the SDK through a full game start via GameHarness, then checks session start and stop,
 * server-time sync and link navigation. The checks read the requests recorded by the harness
 * server, Robolectric's log shadow and its started-activity queue. Each test starts the game
 * itself. setUp installs test startup settings and records how many requests already exist, so
 * requested only sees traffic from the current test. tearDown stops the game and puts back the
 * stub settings file.
 */
package com.telvator.bfglib;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralverex.GameHarness;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session, server time and links, driven through the running game. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest
{
    /**
     * Count of requests the harness server had recorded before this test; requested skips them, so
     * traffic from earlier tests cannot satisfy an assertion here.
     */
    private int _seen;

    @Before
    public void setUp() throws Exception
    {
        // Sends Robolectric log output to the console, so a failing run shows the SDK's logs.
        ShadowLog.stream = System.out;
        GameHarness.server().setStartupSettings(read("src/test/resources/sdkserver/startup_settings.json"));
        // Taken after the settings are installed but before the game starts, so this test's
        // startup request falls after the mark.
        _seen = GameHarness.server().received().size();
    }

    @After
    public void tearDown() throws Exception
    {
        GameHarness.stopGame();
        // Puts back the stub startup settings, so tests run afterwards start from that file rather
        // than this class's settings.
        GameHarness.server().setStartupSettings(read("stubs/sdkserver/startup_settings.json"));
    }

    @Test
    public void resumeStartsTheSessionAppliesStartupSettingsAndColdStartsAndStopEndsIt()
    {
        GameHarness.startGame();

        assertTrue(logged("bfgManager", "BFG_SESSION_STARTED_TYPE_LAUNCH"));
        String udid = bfgUtils.bfgUDID();
        assertNotEquals(bfgUtils.PLACEHOLDER_UDID, udid);
        // The startup request must carry the same UDID the SDK now reports. The placeholder check
        // above rules out a match against an id that was never generated.
        assertTrue(requested("GET /3/startup.php?package_version=0&", "bfgudid=" + udid));
        // app_id comes only from the test startup settings, so this shows the server's response
        // was stored in bfgSettings.
        assertEquals("session-test-app", bfgSettings.getString("app_id", null));
        assertTrue(logged("BigFishController", "OnColdStart"));

        // Read before stopping, because the stop is expected to post a request that contains this
        // session id.
        String sessionId = bfgSettings.getString("session_id", null);
        GameHarness.stopGame();
        assertTrue(requested("POST ", sessionId));
    }

    @Test
    public void serverTimeDeltaComesFromTheDateHeader()
    {
        GameHarness.startGame();

        // An empty part matches any HEAD request to the time server, so only the method and URL
        // are checked.
        assertTrue(requested("HEAD http://time-server.example/", ""));
        assertTrue(bfgTimeManager.sharedInstance().getDidUpdateThisSession());
        // An unset delta falls back to Long.MAX_VALUE and fails this check; a value under 5000 ms
        // means the Date header was close to local time.
        assertTrue(Math.abs(bfgSettings.getLong("time_manager_delta", Long.MAX_VALUE)) < 5000);
    }

    @Test
    public void marketLinkWithoutStoreAppOpensTheRetailLink()
    {
        GameHarness.startGame();
        Application app = RuntimeEnvironment.getApplication();
        String retail = "http://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Registers a browser only for the retail http link. Nothing resolves the market: scheme,
        // so navigateToURL has to fall back to the retail URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(retail)), browser);
        // With checkActivities on, starting an activity that no resolver matches throws, so the
        // market link cannot open directly.
        shadowOf(app).checkActivities(true);
        // Drains the activities started during game start, so the next one read is the one
        // navigateToURL opens.
        while (shadowOf(app).getNextStartedActivity() != null)
        {
        }

        assertTrue(bfgManager.sharedInstance().navigateToURL("market://details?id=com.example.game"));

        assertEquals(retail, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void redirectLinksAreFetchedOnceThenOpened()
    {
        GameHarness.startGame();
        Application app = RuntimeEnvironment.getApplication();
        // Points at the harness server, so fetching this link shows up in received().
        String tracked = GameHarness.server().baseUrl() + "/promo/link?bfg_nav_tag=BFG_REDIRECT_URL";
        // A scheme that java.net.URL refuses: nothing is fetched, and the link opens as given.
        String storeLink = "market://details?id=com.example.game&bfg_nav_tag=BFG_REDIRECT_URL";

        for (String link : new String[] { tracked, storeLink })
        {
            while (shadowOf(app).getNextStartedActivity() != null)
            {
            }
            assertTrue(bfgManager.sharedInstance().navigateToURL(link));
            Intent opened = null;
            // Polls in 100 ms steps for up to 5 s, because the activity may start only after
            // idling lets the SDK finish handling the link.
            for (int waited = 0; opened == null && waited < 5000; waited += 100)
            {
                GameHarness.idle(100);
                opened = shadowOf(app).getNextStartedActivity();
            }
            // Compares against null when nothing opened, so the failure message names the link
            // that never opened.
            assertEquals(link, opened == null ? null : opened.getDataString());
        }
        // Extra idle time lets a late second fetch arrive before the count is taken.
        GameHarness.idle(500);
        int fetches = 0;
        for (String request : GameHarness.server().received())
            fetches += request.contains("/promo/link?") ? 1 : 0;
        // Exactly one fetch means the tracked link was fetched once and the store link not at all.
        assertEquals(1, fetches);
    }

    /**
     * True if any request recorded since _seen starts with start and contains part; start holds
     * the method and path prefix.
     */
    private boolean requested(String start, String part)
    {
        List<String> all = GameHarness.server().received();
        for (String request : all.subList(_seen, all.size()))
        {
            if (request.startsWith(start) && request.contains(part))
                return true;
        }
        return false;
    }

    /**
     * Scans every log item for the tag over the whole test run, not just since setUp.
     */
    private static boolean logged(String tag, String part)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.contains(part))
                return true;
        }
        return false;
    }

    private static String read(String path) throws Exception
    {
        // The path is resolved against the working directory, so the test must run from the module
        // root.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
