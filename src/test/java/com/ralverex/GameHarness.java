/*
 * Keeps one local SDK server per JVM, created lazily by server() on a port the system picks, and
 * the controller of the one game activity that startGame() built. startGame writes the server's
 * base URL into the SDK settings, builds the launcher activity and pumps the main looper until
 * that activity starts another, then builds that one and idles 2 s. idle advances the simulated
 * looper clock while also sleeping in real time, so worker threads can post their results. Callers
 * pair startGame with stopGame, which tears the game down and clears the controller.
 */
package com.ralverex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sdkserver.SdkServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, against the SDK server stand-in, for the tests and the
 * start command.
 */
public final class GameHarness
{
    /**
     * The step for both startGame's polling and idle's clock advances.
     */
    private static final long STEP_MS = 50;
    private static SdkServerStandIn _server;
    private static ActivityController<? extends Activity> _game;

    private GameHarness()
    {
    }

    /**
     * Synchronized so concurrent callers share one server; port 0 asks the system for a free port.
     */
    public static synchronized SdkServerStandIn server()
    {
        if (_server == null)
        {
            try
            {
                _server = SdkServerStandIn.start(0, new File("src/test/resources/sdkserver/files"));
                _server.setStartupSettings(new String(Files.readAllBytes(
                        new File("stubs/sdkserver/startup_settings.json").toPath()), StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                // Wrapped as unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
            // The SDK's fixed plain-http addresses (the time server) reach the stand-in as a proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            // Set only when the server is first created, with the port it was given; https traffic
            // is not redirected here.
            System.setProperty("http.proxyPort", Integer.toString(_server.port()));
        }
        return _server;
    }

    /** Points the SDK's service settings at the stand-in, then starts the launcher activity. */
    public static FriendsActivity startGame()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The settings are initialised and written before the launcher starts, so the SDK reads
        // the local server URL at start.
        bfgManager.setBaseContext(app);
        bfgSettings.initialize();
        bfgSettings.set("mobile_service", server().baseUrl());
        bfgSettings.write();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is resolved from the package's manifest, not named here.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Activity splash = Robolectric.buildActivity(activityClass(launcher.activityInfo.name), main).setup().get();

        Intent next = null;
        // Polls up to 10000 ms of looper time in 50 ms steps, at most 200 rounds, each also
        // sleeping in real time inside idle.
        for (int waited = 0; next == null && waited < 10000; waited += STEP_MS)
        {
            idle(STEP_MS);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null)
            throw new IllegalStateException("The main game activity was not started");
        _game = Robolectric.buildActivity(activityClass(next.getComponent().getClassName()), next).setup();
        // Gives the game's start-up work 2 s of looper time before the activity is handed back.
        idle(2000);
        return (FriendsActivity) _game.get();
    }

    /** Runs the main looper for that long, letting worker threads deliver their results. */
    public static void idle(long ms)
    {
        // Steps of 50 ms until at least ms is covered: idle(120) runs three steps, 150 ms in all,
        // and idle(0) runs none.
        for (long done = 0; done < ms; done += STEP_MS)
        {
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            try
            {
                // Looper time is simulated; this short real sleep lets background threads make
                // progress between steps.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // Runs tasks already due without moving the clock, which is all that idle(0) does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running game activity's controller. */
    public static ActivityController<? extends Activity> game()
    {
        return _game;
    }

    public static void stopGame()
    {
        if (_game != null)
        {
            // Lifecycle runs pause, stop, destroy; the idle lets work posted during teardown
            // finish before the controller is cleared.
            _game.pause().stop().destroy();
            idle(500);
            _game = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
