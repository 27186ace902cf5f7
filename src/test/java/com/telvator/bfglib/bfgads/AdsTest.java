/*
 * Exercises two things: the ad package download named by the ad_url startup setting, and the
 * main-menu ad display. Both run through the started game, the harness server and the shared
 * bfgSettings. Package tests set the startup settings before startGame, then idle in steps until
 * the download settles. The display test drives main-menu appear and disappear through
 * BigFishNativeBridge and finds ads by their content description. tearDown clears
 * allowed_ad_types, stops ads and the game, then resets the startup settings without an ad URL.
 */
package com.telvator.bfglib.bfgads;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPackageManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main-menu ads and the ad package named by the startup setting "ad_url". */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * Startup settings with ad_url filled in by String.format; the other two keys match what
     * tearDown restores.
     */
    private static final String SETTINGS = "{\"package_version\": \"0\", \"dashboard_active\": 0, \"ad_url\": \"%s\"}";

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
    }

    @After
    public void tearDown()
    {
        // Null clears the shared setting that the display test sets, so it does not leak into
        // later tests.
        bfgSettings.set("allowed_ad_types", null);
        bfgManager.stopAds();
        GameHarness.stopGame();
        GameHarness.server().setStartupSettings("{\"package_version\": \"0\", \"dashboard_active\": 0}");
    }

    @Test
    public void adPackageDownloadsUnpacksIntoThePackagePathAndCleansStaleFiles() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The folder the package is expected to unpack into, under the external cache dir.
        File packagePath = new File(app.getExternalCacheDir(), "bfgads");
        packagePath.mkdirs();
        File stale = new File(packagePath, "ad_old.png");
        // createNewFile returns false if the file already exists, so a leftover from an earlier
        // run also fails here.
        assertTrue(stale.createNewFile());
        GameHarness.server().setStartupSettings(String.format(SETTINGS, GameHarness.server().baseUrl() + "/ads/package.zip?v=1"));

        GameHarness.startGame();
        // Waits in 200 ms steps, up to 10 s, for the stale file to disappear, which signals that
        // the unpack has run.
        for (int waited = 0; stale.exists() && waited < 10000; waited += 200)
            GameHarness.idle(200);

        // Sorted because File.list guarantees no order.
        assertEquals(Arrays.asList("ad_101.png", "ads.json"), sorted(packagePath.list()));
    }

    @Test
    public void brokenPackageIsRetriedThenRequestedInFullThenDropped()
    {
        String url = GameHarness.server().baseUrl() + "/ads/broken.zip?v=2";
        GameHarness.server().setStartupSettings(String.format(SETTINGS, url));

        GameHarness.startGame();
        // Waits for the third request to this path, or 10 s, whichever comes first.
        for (int waited = 0; requests("/ads/broken.zip").size() < 3 && waited < 10000; waited += 200)
            GameHarness.idle(200);
        // A further second of idling, so a fourth request, if one were sent, would be recorded
        // before the check.
        GameHarness.idle(1000);

        // Two plain attempts, then one with full_package=true appended, then nothing more.
        assertEquals(Arrays.asList("GET /ads/broken.zip?v=2", "GET /ads/broken.zip?v=2", "GET /ads/broken.zip?v=2&full_package=true"),
                requests("/ads/broken.zip"));
    }

    @Test
    public void packageThatCannotBeSavedLeavesTheQueue()
    {
        // A folder in the archive's place: the download's output file cannot be opened.
        File blocked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "bfgads/package.zip");
        // mkdirs also creates the bfgads folder; it returns false if package.zip already exists.
        assertTrue(blocked.mkdirs());
        GameHarness.server().setStartupSettings(String.format(SETTINGS, GameHarness.server().baseUrl() + "/ads/package.zip?v=3"));
        try
        {
            GameHarness.startGame();
            GameHarness.idle(1000);
            // An empty list shows the package was removed rather than left waiting for another
            // attempt.
            assertTrue(bfgPackageManager.sharedInstance().getpackages().isEmpty());
        }
        finally
        {
            // Removed in finally, so the blocking folder cannot break the download test if an
            // assertion fails.
            blocked.delete();
        }
    }

    @Test
    public void mainMenuShowsAnAllowedAdOverTheGameAndATapOpensItsLink()
    {
        FriendsActivity game = GameHarness.startGame();
        View content = game.findViewById(android.R.id.content);

        // With banner alone no ad shows, yet banner plus crosspromo below shows one, so crosspromo
        // is what admits this ad.
        bfgSettings.set("allowed_ad_types", new Vector<String>(Arrays.asList("banner")));
        BigFishNativeBridge.OnMainMenuAppeared();
        // Idling lets the posted view changes run before views are searched.
        GameHarness.idle(200);
        assertTrue(ads(content).isEmpty());
        BigFishNativeBridge.OnMainMenuDisappeared();
        // A comma-separated string this time instead of a Vector; the SDK reads both forms as the
        // allowed list.
        bfgSettings.set("allowed_ad_types", "banner, crosspromo");

        BigFishNativeBridge.OnMainMenuAppeared();
        GameHarness.idle(200);
        List<View> shown = ads(content);
        assertEquals(1, shown.size());
        // The ad shown has id 101, and that id is recorded in the session data.
        assertTrue(bfgReporting.sharedInstance().getEventData(bfgReporting.BFG_LOG_DATA_ADS_SHOWN_IDS).contains("101"));

        // Drains earlier activity starts, so the next one read comes from the tap.
        while (shadowOf(game).getNextStartedActivity() != null)
        {
        }
        shown.get(0).performClick();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/ad/101", opened.getDataString());
        assertEquals("101", bfgReporting.sharedInstance().getEventData(bfgReporting.BFG_LOG_DATA_AD_TAPPED_ID));

        BigFishNativeBridge.OnMainMenuDisappeared();
        GameHarness.idle(200);
        assertTrue(ads(content).isEmpty());
        // The ad view is detached from the window, not just hidden, once the menu disappears.
        assertFalse(shown.get(0).isAttachedToWindow());
    }

    /** The visible views described as the bundled (and served) placeholder ad. */
    private static List<View> ads(View content)
    {
        ArrayList<View> found = new ArrayList<View>();
        // Matching is a case-insensitive substring test on each view's content description.
        content.findViewsWithText(found, "Placeholder ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    /**
     * Every recorded request whose text contains path, in the server's recorded order.
     */
    private static List<String> requests(String path)
    {
        List<String> matching = new ArrayList<String>();
        for (String request : GameHarness.server().received())
        {
            if (request.contains(path))
                matching.add(request);
        }
        return matching;
    }

    private static List<String> sorted(String[] names)
    {
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }
}
