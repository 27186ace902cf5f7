/*
 * Drives SplashActivity under simulated main-looper time. The first test brackets the delay after
 * crash handling: no next activity at 800 ms, the game at 1000 ms. The second plants a dump and
 * routes https through a local socket that accepts nothing until the asserts are done, so the
 * upload hangs. The game still opens by 6000 ms, not by 5800 ms. The socket then refuses the held
 * tunnel, and the test checks that the dump survives the failed upload.
 */
package com.ralverex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * The splash screen waits for crash-report handling, then opens the main game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
    @Before
    public void setUp()
    {
        // Sends log output to stdout, so it shows in the test run.
        ShadowLog.stream = System.out;
    }

    @Test
    public void opensTheGameOneSecondAfterCrashHandlingEnds()
    {
        // No native dumps: crash handling ends at once, the game opens 1000 ms later.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertStartedGame(splash);
    }

    @Test
    public void opensTheGameAtOnceWhenDumpUploadingTimesOut() throws Exception
    {
        // A native dump waits; the crash server is reached through a proxy that holds the request.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The later accept waits up to 20 s of real time before throwing.
        proxy.setSoTimeout(20000);
        // Sends https traffic through the socket above; cleared in finally, so later tests connect
        // directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
        try
        {
            // Placed in the app's files dir with a ".dmp" name, so crash handling picks it up.
            File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.dmp");
            FileOutputStream out = new FileOutputStream(dump);
            out.write(new byte[] { 'M', 'D', 'M', 'P' });
            out.close();

            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            // 5800 ms then 200 more: nothing started by 5800 ms, the game started by 6000 ms,
            // while the upload is still held.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5800));
            assertNull(shadowOf(splash.get()).getNextStartedActivity());

            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            assertStartedGame(splash);

            // The proxy now turns the held request down: the dump is kept for the next start.
            Socket held = proxy.accept();
            String request = new BufferedReader(new InputStreamReader(held.getInputStream(), "UTF-8")).readLine();
            // The tunnel request's first line names the crash server host and port.
            assertTrue(request, request.startsWith("CONNECT sdk.hockeyapp.net:443"));
            // A 502 fails the tunnel, so the upload gets an IOException and returns false, keeping
            // the dump.
            held.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("UTF-8"));
            held.close();
            // Deletion would happen on the worker thread, so the check waits for it to end.
            waitForUploadEnd();
            assertTrue(dump.exists());
        }
        finally
        {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
        }
    }

    private static void assertStartedGame(ActivityController<SplashActivity> splash)
    {
        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    private static void waitForUploadEnd() throws InterruptedException
    {
        // Finds the worker by its thread name and waits up to 15 s for it; the idle then runs the
        // end runnable it posted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("NativeCrashManager"))
                thread.join(15000);
        }
        shadowOf(getMainLooper()).idle();
    }
}
