package com.ralverex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command's host: opens the launcher activity, runs the main looper until the main
 * game activity has started and the SDK session has begun, then pauses it to end the session.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun
{
    @Test
    public void start()
    {
        ShadowLog.stream = System.out;
        GameHarness.startGame();
        // 3000 ms more lets the SDK session begin before the pause ends it.
        GameHarness.idle(3000);
        GameHarness.stopGame();
    }
}
