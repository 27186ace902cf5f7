/*
 * Exercises the SDK's dialogs and activities as the game reaches them. Each test sets the startup
 * settings that the harness server returns, starts the game, and registers this test as an
 * observer of every notification, whose names collect in posted. Actions go through
 * BigFishNativeBridge or bfgManager. The tests then idle until alert dialogs appear, click their
 * buttons, or build the activities Robolectric only records as started. Checks cover reporting
 * data, server requests, posted names, started Intents and log lines, and tearDown puts the
 * default startup settings back.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's screens driven from the game activity as the native game drives them: bridge calls,
 * then the dialogs' buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest
{
    /**
     * Read by defaultStartupSettings; if the file is missing, an empty settings object is used
     * instead.
     */
    private static final File STARTUP_SETTINGS = new File("stubs/sdkserver/startup_settings.json");

    /**
     * Notification names in arrival order, filled by record for every notification because it is
     * registered with a null name and object.
     */
    private final List<String> posted = new ArrayList<String>();
    private FriendsActivity game;

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        // Clears the dialogs the shadow remembers, so getLatestAlertDialog sees only those this
        // test shows.
        ShadowAlertDialog.reset();
        // Frames only as the looper clock moves: the browser pulses its loading text until the
        // page reports progress 100, which no page here ever does.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception
    {
        GameHarness.stopGame();
        GameHarness.server().setStartupSettings(defaultStartupSettings().toString());
    }

    /** Observer method: every notification's name, in order. */
    public void record(NSNotification notification)
    {
        posted.add(notification.getName());
    }

    private void start(JSONObject startupSettings)
    {
        GameHarness.server().setStartupSettings(startupSettings.toString());
        game = GameHarness.startGame();
        // Registered after startGame returns, so notifications posted while it runs are not in
        // posted.
        NSNotificationCenter.defaultCenter().addObserver(this, "record", null, null);
    }

    private static JSONObject defaultStartupSettings() throws Exception
    {
        // Parses afresh on each call, so a test's put() calls never change another test's
        // settings.
        return new JSONObject(STARTUP_SETTINGS.exists()
                ? new String(Files.readAllBytes(STARTUP_SETTINGS.toPath()), StandardCharsets.UTF_8) : "{}");
    }

    private static AlertDialog waitForDialog()
    {
        // Polls up to 40 times at 100 ms, about four seconds, and then fails if no dialog was
        // shown.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            GameHarness.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which)
    {
        // Clicks, then idles 200 ms so the button's handlers and any posted work have run.
        dialog.getButton(which).performClick();
        GameHarness.idle(200);
    }

    private static int id(String name)
    {
        // Resolves an id resource by name at run time from the base context.
        return bfgUtils.getResourceId(bfgManager.getBaseContext(), "id", name);
    }

    /** The activity the game (or the SDK for it) started last, of the class given. */
    private Intent started(Class<?> cls)
    {
        Intent found = null;
        Intent next;
        // Drains every recorded start, so later getNextStartedActivity calls see only newer
        // Intents; the last match of the class is returned, or null if none matched.
        while ((next = shadowOf(game).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
                found = next;
        return found;
    }

    @Test
    public void serverPromptShowsOnceUntilAnswered() throws Exception
    {
        JSONObject prompt = new JSONObject().put("messageId", 42).put("modifiedDateTime", "2024-05-01 10:00:00")
                .put("title", "News").put("message", "A new episode is out").put("cancelButtonTitle", "Later");
        start(defaultStartupSettings().put("prompts", new org.json.JSONArray().put(prompt)));

        AlertDialog dialog = waitForDialog();
        assertEquals("A new episode is out", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // The negative button is recorded as the "cancel" response.
        assertEquals("cancel", bfgReporting.sharedInstance().getEventData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE));

        // The next settings update finds the answer recorded for this modified time.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
        GameHarness.idle(500);
        // Still the same dialog after the settings update and idle, so the recorded answer kept
        // the prompt from showing a second time.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptWithATextIdOpensItsLinkAndShowsOnce() throws Exception
    {
        // A text messageId in place of a number; otherButtonTitle maps the button label to the
        // link it opens.
        JSONObject prompt = new JSONObject().put("messageId", "spring-sale").put("modifiedDateTime", "2024-05-01 10:00:00")
                .put("message", "Spring sale").put("cancelButtonTitle", "Later")
                .put("otherButtonTitle", new JSONObject().put("Open", new JSONObject().put("link", "http://www.example.com/sale")));
        start(defaultStartupSettings().put("prompts", new org.json.JSONArray().put(prompt)));

        AlertDialog dialog = waitForDialog();
        // Drains the starts recorded so far, so the Intent read after the click is the one the
        // button opened.
        started(FriendsActivity.class);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button is recorded as "yes", and its link is opened as the Intent's data.
        assertEquals("yes", bfgReporting.sharedInstance().getEventData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals("http://www.example.com/sale", opened.getDataString());

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
        GameHarness.idle(500);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dashboardWithoutCachedPageClosesWithContinue() throws Exception
    {
        // Stored before the start, so the first resume finds the dashboard active.
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        bfgSettings.set("dashboard_active", 1);
        start(defaultStartupSettings());

        // Among all recorded starts, the last one for the dashboard activity.
        Intent intent = started(bfgWebGDNViewController.class);
        assertNotNull("dashboard not opened", intent);

        ActivityController<bfgWebGDNViewController> dashboard = Robolectric.buildActivity(bfgWebGDNViewController.class, intent).setup();
        // With no cached page, the dashboard finishes during setup; the lifecycle teardown below
        // then leads to the cold-start notification.
        assertTrue(dashboard.get().isFinishing());
        dashboard.pause().stop().destroy();
        GameHarness.idle(200);
        assertTrue(posted.contains(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART));
    }

    @Test
    public void dashboardMainMenuRequestClosesItAndReachesTheGame() throws Exception
    {
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        bfgSettings.set("dashboard_active", 1);
        start(defaultStartupSettings());
        ActivityController<bfgWebGDNViewController> dashboard = Robolectric.buildActivity(bfgWebGDNViewController.class,
                started(bfgWebGDNViewController.class)).setup();
        // The dashboard's WebView is read from its private mWebView field by reflection to reach
        // its WebViewClient.
        java.lang.reflect.Field page = bfgWebGDNViewController.class.getDeclaredField("mWebView");
        page.setAccessible(true);
        WebView view = (WebView) page.get(dashboard.get());

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "bfg://mainmenu"));
        dashboard.pause().stop().destroy();
        GameHarness.idle(200);

        assertTrue(posted.contains(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU));
        boolean reached = false;
        // The game's side is checked through its log: a BigFishController line reading OnMainMenu.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BigFishController"))
            reached |= item.msg.equals("OnMainMenu");
        assertTrue(reached);
    }

    @Test
    public void moreGamesOffersTheInstallWithoutGameFinder() throws Exception
    {
        start(defaultStartupSettings());
        BigFishNativeBridge.OnMoreGamesPressed();

        AlertDialog dialog = waitForDialog();
        // The dialog shows the install message from resources, the case the test name ties to no
        // game finder being present.
        assertEquals(bfgUtils.getStringFromRes("download_bfg_app_strategy_guide_message"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void newsletterRefusesAnEmptyAddressAndAcceptsAGoodOneOnce() throws Exception
    {
        start(defaultStartupSettings());
        assertTrue(BigFishNativeBridge.IsCanShowNewsletterButton());

        BigFishNativeBridge.OnNewsletterPressed();
        AlertDialog dialog = waitForDialog();
        // Positive with an empty address must leave the dialog open and show the error view.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue("an empty address closed the form", dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(id("newsletter_error")).getVisibility());

        ((EditText) dialog.findViewById(id("newsletter_email"))).setText("player@example.com");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Waits up to about four seconds for the splash-completed notification.
        for (int i = 0; i < 40 && !posted.contains(bfgSplash.BFGSPLASH_NOTIFICATION_COMPLETED); i++)
            GameHarness.idle(100);

        assertTrue(posted.contains(bfgSplash.BFGSPLASH_NOTIFICATION_COMPLETED));
        int signups = 0;
        // Counts newsletter POSTs carrying the address form-encoded, with @ as %40; exactly one
        // means the signup was sent once.
        for (String request : GameHarness.server().received())
            if (request.startsWith("POST /3/newsletter.php") && request.contains("email=player%40example.com"))
                signups++;
        assertEquals(1, signups);
        // After a signup the newsletter button is no longer offered.
        assertFalse(BigFishNativeBridge.IsCanShowNewsletterButton());
    }

    @Test
    public void webPagesOpenWithTheCountryCodeAndNotOffline() throws Exception
    {
        start(defaultStartupSettings());
        // The country suffix comes from resources and forms part of the expected host.
        String country = bfgUtils.getStringFromRes("country_domain_suffix_codes");

        BigFishNativeBridge.OnPrivacyPolicyPressed();
        assertEquals("http://www.telvator." + country + "/company/privacy.html", browserUrl());
        BigFishNativeBridge.OnTermsOfUsePressed();
        assertEquals("http://www.telvator." + country + "/company/terms.html", browserUrl());
        BigFishNativeBridge.OnSupportPressed();
        String support = browserUrl();
        // The support URL must start with http and contain no unreplaced VAR_ placeholder.
        assertTrue(support, support.startsWith("http") && !support.contains("VAR_"));

        ConnectivityManager cm = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, none of the three buttons may open the browser.
        shadowOf(cm).setActiveNetworkInfo(null);
        BigFishNativeBridge.OnSupportPressed();
        BigFishNativeBridge.OnPrivacyPolicyPressed();
        BigFishNativeBridge.OnTermsOfUsePressed();
        GameHarness.idle(200);
        assertNull(started(bfgWebBrowser.class));
    }

    private String browserUrl()
    {
        GameHarness.idle(100);
        Intent intent = started(bfgWebBrowser.class);
        assertNotNull("browser not opened", intent);
        ActivityController<bfgWebBrowser> browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).setup();
        // The page loaded during setup is read from the WebView with id 5001; the activity is torn
        // down before returning.
        String url = shadowOf((WebView) browser.get().findViewById(5001)).getLastLoadedUrl();
        browser.pause().stop().destroy();
        return url;
    }

    @Test
    public void ratePromptPostsOpenedClosedAndRateNowOpensTheRatingLink() throws Exception
    {
        String link = "https://play.google.com/store/apps/details?id=com.ralverex";
        // A rating_url with ratings_prompt set to 1 is what lets the rate button show.
        start(defaultStartupSettings().put("rating_url", link).put("ratings_prompt", 1));
        assertTrue(BigFishNativeBridge.IsCanShowMainMenuRateButton());

        BigFishNativeBridge.OnRateTriggered();
        AlertDialog prompt = waitForDialog();
        // Lets the opened notification be posted before it is checked.
        GameHarness.idle(100);
        assertTrue(posted.contains(bfgRating.BFGRATING_NOTIFICATION_RATING_ALERT_OPENED));
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(posted.contains(bfgRating.BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED));

        BigFishNativeBridge.OnRateNowPressed();
        // Rate now opens an ACTION_VIEW Intent for the configured link, and after that the rate
        // button is no longer offered.
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        assertFalse(BigFishNativeBridge.IsCanShowMainMenuRateButton());
    }

    @Test
    public void feedbackFormSendsItsAnswers() throws Exception
    {
        start(defaultStartupSettings());
        BigFishNativeBridge.OnMainMenuGiveFeedback();
        AlertDialog form = waitForDialog();
        ((CheckBox) form.findViewById(id("feedback_tech_issue"))).setChecked(true);
        ((TextView) form.findViewById(id("feedback_comments"))).setText("crashes on level three");
        // Count before sending, so only requests made after the click are searched.
        int before = GameHarness.server().received().size();
        click(form, AlertDialog.BUTTON_POSITIVE);

        String survey = null;
        // Polls up to 40 times at 100 ms for a request holding both comment words.
        for (int i = 0; i < 40 && survey == null; i++)
        {
            GameHarness.idle(100);
            List<String> received = GameHarness.server().received();
            for (String request : received.subList(before, received.size()))
                if (request.contains("crashes") && request.contains("level"))
                    survey = request;
        }
        assertNotNull("survey not sent", survey);
    }

    @Test
    public void brandingPostsItsCompletion() throws Exception
    {
        start(defaultStartupSettings());

        assertTrue(bfgManager.sharedInstance().startBranding());
        ActivityController<bfgBrandingViewController> branding =
                Robolectric.buildActivity(bfgBrandingViewController.class, started(bfgBrandingViewController.class)).setup();
        // 2.5 seconds of looper time lets the branding run to its end on its own.
        GameHarness.idle(2500);
        assertTrue(branding.get().isFinishing());
        assertTrue(posted.contains(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED));
        branding.pause().stop().destroy();

        // stopBranding ends a running branding at once.
        posted.clear();
        assertTrue(bfgManager.sharedInstance().startBranding());
        branding = Robolectric.buildActivity(bfgBrandingViewController.class, started(bfgBrandingViewController.class)).setup();
        // A second start while one is running returns false.
        assertFalse(bfgManager.sharedInstance().startBranding());
        bfgManager.sharedInstance().stopBranding();
        assertTrue(branding.get().isFinishing());
        branding.pause().stop().destroy();
        GameHarness.idle(100);
        // Exactly one completion after stopBranding, so stopping and then destroying did not post
        // it twice.
        assertEquals(1, Collections.frequency(posted, bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED));
    }
}
