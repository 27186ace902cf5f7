/*
 * Tests content downloads under Robolectric. setUp starts the game through GameHarness and makes
 * the device report a connected Wi-Fi network. Each test asks bfgDownload to begin a download, and
 * runStartedService then runs the service that request started, since Robolectric only records
 * service starts. A status callback appends one "status size filename" string to _callbacks on
 * each change, and the tests poll that list while GameHarness.idle advances time. tearDown clears
 * the callback and the data_url setting before stopping the game.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Game content downloads: bfgDownload through bfgDownloadService and bfgDownloadDb. */
@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest
{
    /**
     * One entry per status callback, in arrival order; both waitForCallback and the assertions
     * match on the leading status value followed by a space.
     */
    private final List<String> _callbacks = new ArrayList<String>();
    private FriendsActivity _game;

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        _game = GameHarness.startGame();
        // Makes the shadow ConnectivityManager report an active, connected Wi-Fi network to the
        // code under test.
        ConnectivityManager cm = (ConnectivityManager) _game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The game's status callback notes what bfgDownload reports at that moment.
        bfgDownload.setDownloadStatusChangeCallback(new Runnable()
        {
            public void run()
            {
                // Built from the getters at call time, so each entry records that moment's state,
                // e.g. the completion entry reads "<completed status> <byte count> level1.dat".
                _callbacks.add(bfgDownload.getDownloadStatus("level1.dat") + " " + bfgDownload.getDownloadSize("level1.dat")
                        + " " + bfgDownload.getDownloadFilename("level1.dat"));
            }
        });
    }

    @After
    public void tearDown()
    {
        // The callback is set on the class, so it is unregistered here to stop it holding this
        // test instance once the test ends.
        bfgDownload.setDownloadStatusChangeCallback(null);
        bfgSettings.set("data_url", null);
        GameHarness.stopGame();
    }

    @Test
    public void beginDownloadFetchesTheFileAndReportsCompletedToTheGame() throws Exception
    {
        // Points data_url at the harness server's /data path; the test expects the downloaded file
        // to equal this resource byte for byte.
        bfgSettings.set("data_url", GameHarness.server().baseUrl() + "/data");
        byte[] expected = Files.readAllBytes(new File("src/test/resources/sdkserver/files/data/com.ralverex/level1.dat").toPath());

        // beginDownload returns true and records a service start, which runStartedService then
        // executes.
        assertTrue(bfgDownload.beginDownload("level1.dat", "level1.dat", false));
        runStartedService();
        // waitForCallback does not fail on timeout; the assertions below do.
        waitForCallback(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS + " ");

        // The completion entry must carry the full length as its size, e.g. a 2000-byte resource
        // gives "<status> 2000 level1.dat".
        assertTrue(_callbacks.contains(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS + " " + expected.length + " level1.dat"));
        assertArrayEquals(expected, Files.readAllBytes(new File(bfgDownload.getLocalStoragePath(), "level1.dat").toPath()));
    }

    @Test
    public void stopRequestEndsTheDownloadInterrupted() throws Exception
    {
        // A server that sends part of the body, then the rest only once the stop was requested.
        final ServerSocket server = new ServerSocket(0);
        // Released only after stopDownload, so the second half of the body is sent after the stop
        // has been requested.
        final CountDownLatch stopped = new CountDownLatch(1);
        Thread serving = new Thread(new Runnable()
        {
            public void run()
            {
                try (Socket socket = server.accept())
                {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and discards request header lines up to the blank line that ends them;
                    // any exception, such as a null line from a closed connection, is swallowed by
                    // the catch.
                    while (!request.readLine().isEmpty())
                    {
                    }
                    OutputStream out = socket.getOutputStream();
                    // Announces 2000 bytes but sends only 1000 at first, so the download cannot
                    // finish before the stop.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2000\r\n\r\n".getBytes());
                    out.write(new byte[1000]);
                    out.flush();
                    // Blocks until the test has called stopDownload.
                    stopped.await();
                    out.write(new byte[1000]);
                    out.flush();
                }
                catch (Exception e)
                {
                }
            }
        });
        serving.start();
        // ServerSocket(0) took a free ephemeral port, so data_url is built from the port actually
        // bound.
        bfgSettings.set("data_url", "http://127.0.0.1:" + server.getLocalPort());

        assertTrue(bfgDownload.beginDownload("level1.dat", "level1.dat", false));
        runStartedService();
        // Polls in 100 ms steps for up to 10 seconds until some bytes are counted, so the stop
        // lands while the transfer is under way rather than before it begins.
        for (int waited = 0; bfgDownload.getDownloadSize("level1.dat") == 0 && waited < 10000; waited += 100)
            GameHarness.idle(100);
        bfgDownload.stopDownload("level1.dat");
        stopped.countDown();
        waitForCallback(bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER + " ");
        // Bounded join, so a stuck server thread cannot hang the test.
        serving.join(5000);
        server.close();

        // The last entry, not merely any entry, must report the interruption.
        assertTrue(_callbacks.get(_callbacks.size() - 1).startsWith(bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER + " "));
    }

    @Test
    public void unsetDataUrlRefusesToStart()
    {
        bfgSettings.set("data_url", null);

        // With no data_url, beginDownload returns false and no service start is recorded.
        assertFalse(bfgDownload.beginDownload("level1.dat", "level1.dat", false));
        assertNull(shadowOf(_game).getNextStartedService());
    }

    /** Runs the service the game asked for, as Android would. */
    private void runStartedService()
    {
        // Takes the next recorded start Intent and gives the built service one start command with
        // start id 1.
        Intent started = shadowOf(_game).getNextStartedService();
        Robolectric.buildService(bfgDownloadService.class, started).create().startCommand(0, 1);
    }

    private void waitForCallback(String start)
    {
        // Idles in 100 ms steps for up to 10 seconds and returns on the first entry with the given
        // prefix.
        for (int waited = 0; waited < 10000; waited += 100)
        {
            GameHarness.idle(100);
            for (String callback : _callbacks)
            {
                if (callback.startsWith(start))
                    return;
            }
        }
    }
}
