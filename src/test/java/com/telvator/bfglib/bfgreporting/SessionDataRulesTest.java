/*
 * Checks bfgReporting's session log data and single fire events on the shared instance, which
 * needs only the application context and no started game. tearDown destroys the instance, so each
 * test starts with empty data.
 */
package com.telvator.bfglib.bfgreporting;

import com.flurry.android.FlurryAgent;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.telvator.bfglib.bfgreporting.bfgReporting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The rules of the session's log data and of single fire events. */
@RunWith(RobolectricTestRunner.class)
public class SessionDataRulesTest {
    private bfgReporting reporting;

    @Before
    public void setUp() {
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        reporting = bfgReporting.sharedInstance();
    }

    @After
    public void tearDown() {
        bfgReporting.destroy();
    }

    @Test
    public void appendUniqueListsEachIdOnceIgnoringSpaces() {
        // Values are trimmed before comparing, so " b " counts as a duplicate of b; the result
        // keeps first-seen order joined by a comma and a space.
        reporting.logDataAppendUnique(BFG_LOG_DATA_LEVELS_START_IDS, "a");
        reporting.logDataAppendUnique(BFG_LOG_DATA_LEVELS_START_IDS, "b");
        reporting.logDataAppendUnique(BFG_LOG_DATA_LEVELS_START_IDS, " b ");
        reporting.logDataAppendUnique(BFG_LOG_DATA_LEVELS_START_IDS, "a");
        assertEquals("a, b", reporting.getEventData(BFG_LOG_DATA_LEVELS_START_IDS));
    }

    @Test
    public void incrementCountsFromNothing() {
        // An unset key reads as an empty string, and the first increment counts it from zero.
        assertEquals("", reporting.getEventData(BFG_LOG_DATA_LEVELS_START_COUNT));
        reporting.logDataIncrement(BFG_LOG_DATA_LEVELS_START_COUNT);
        reporting.logDataIncrement(BFG_LOG_DATA_LEVELS_START_COUNT);
        assertEquals("2", reporting.getEventData(BFG_LOG_DATA_LEVELS_START_COUNT));
    }

    @Test
    public void anIndexWithoutKeyIsRefused() {
        // 70..197 are padding without a key name; 198 is past the key table
        assertThrows(NullPointerException.class, () -> reporting.logData(BFG_LOG_DATA_SESSION_START_TYPE + 1, "x"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> reporting.logData(198, "x"));
    }

    @Test
    public void aSingleFireEventFiresOncePerInstall() {
        // A fresh name each run, because a fired single event is remembered for the install and a
        // fixed name could already be marked by an earlier run.
        String event = "first_run_" + System.nanoTime();
        bfgReporting.logSingleFireEvent(event);
        bfgReporting.logSingleFireEvent(event);
        // Counts matches over the whole recorded call list, so any second firing fails.
        assertEquals(1, Collections.frequency(FlurryAgent.calls(), "logEvent " + event));
    }
}
