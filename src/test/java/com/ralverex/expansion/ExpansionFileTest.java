/*
 * Each test writes a file of a chosen length at the main expansion file path, starts the game and
 * then checks the log lines, across all tags. setUp computes that path and creates its folder.
 * tearDown stops the game and deletes the file. A file of the length the game preferences give is
 * reported as delivered, and no download state is logged. A 10-byte file is not delivered, so the
 * downloader runs and ends unlicensed.
 */
package com.ralverex.expansion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralverex.FriendsApplication;
import com.ralverex.GameHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The main game activity looks for the main expansion file and, when it is missing, asks
 * the downloader, whose licence check refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest
{
    private File _obb;

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        _obb = new File(ExpansionFileController.GetMainExpansionFilePath(RuntimeEnvironment.getApplication()));
        // The folder may not exist in a fresh test app, and RandomAccessFile needs it to create
        // the file.
        _obb.getParentFile().mkdirs();
    }

    @After
    public void tearDown()
    {
        GameHarness.stopGame();
        _obb.delete();
    }

    @Test
    public void presentObbSkipsTheDownload() throws Exception
    {
        // Only the length is set: delivery is judged here by the size the game preferences expect.
        writeObb(FriendsApplication.GetGamePreferences().GetObbMainSize());
        GameHarness.startGame();
        assertTrue(logged("IsExpansionFileDelivered = true"));
        assertFalse(logged("onDownloadStateChanged"));
    }

    @Test
    public void obbOfAnotherSizeEndsUnlicensed() throws Exception
    {
        writeObb(10);
        GameHarness.startGame();
        assertTrue(logged("IsExpansionFileDelivered = false"));
        assertTrue(logged("onDownloadStateChanged: STATE_FAILED_UNLICENSED"));
    }

    private void writeObb(long size) throws Exception
    {
        RandomAccessFile file = new RandomAccessFile(_obb, "rw");
        file.setLength(size);
        file.close();
    }

    private static boolean logged(String text)
    {
        // Searches every tag for any substring match, so one log line is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            if (item.msg.contains(text))
                return true;
        }
        return false;
    }
}
