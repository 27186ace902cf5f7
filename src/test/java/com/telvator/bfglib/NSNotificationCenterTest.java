/*
 * Tests NSNotificationCenter's observer dispatch. Each registration names an object, a method, a
 * notification name and an optional sender, and dispatchNotification calls that method on every
 * match. Listener records each call as a string, so the tests can assert the exact order of
 * deliveries. The cases cover matching by name and sender, removal by name and in full, delayed
 * posting onto the main looper, and an observer added while a notification is being delivered;
 * tearDown destroys the default center after each test.
 */
package com.telvator.bfglib;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest
{
    public static class Listener
    {
        /**
         * Each delivery appends one entry, e.g. "ping PING sender" or "pong 2".
         */
        final List<String> got = new ArrayList<String>();
        boolean onMainThread;

        public void onPing(NSNotification n)
        {
            got.add("ping " + n.getName() + " " + n.getObject());
            // Records whether the call ran on the main looper, for the delayed-post test.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        public void onPong(NSNotification n)
        {
            got.add("pong " + n.getObject());
        }

        public void addAnother(NSNotification n)
        {
            got.add("adding");
            // Registers onPong for the same name during delivery; the test expects it to hear the
            // next dispatch, not the current one.
            NSNotificationCenter.defaultCenter().addObserver(this, "onPong", n.getName(), null);
        }
    }

    @After
    public void tearDown()
    {
        NSNotificationCenter.destroy();
    }

    @Test
    public void callsTheNamedMethodForTheNameAndObjectObserved()
    {
        Listener listener = new Listener();
        String sender = "sender";
        // onPing observes PING from any sender (null object); onPong below observes only PING sent
        // by sender.
        NSNotificationCenter.defaultCenter().addObserver(listener, "onPing", "PING", null);
        NSNotificationCenter.defaultCenter().addObserver(listener, "onPong", "PING", sender);

        // PING from "other" reaches only onPing, and PONG reaches nothing since no observer is
        // registered for it.
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PING", "other"));
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PONG", sender));
        // PING from sender matches both registrations, onPing first, giving the three entries
        // asserted.
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PING", sender));

        assertEquals(Arrays.asList("ping PING other", "ping PING sender", "pong sender"), listener.got);
    }

    @Test
    public void removedObserversHearNothing()
    {
        Listener listener = new Listener();
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        center.addObserver(listener, "onPing", "PING", null);
        center.addObserver(listener, "onPong", "PONG", null);

        // Removes only the PING registration; PONG is still heard ("pong 2") until the full
        // removal below silences "pong 3".
        center.removeObserver(listener, "PING", null);
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PING", 1));
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PONG", 2));
        center.removeObserver(listener);
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PONG", 3));

        assertEquals(Arrays.asList("pong 2"), listener.got);
    }

    @Test
    public void postedNotificationArrivesOnTheMainThreadAfterTheDelay()
    {
        Listener listener = new Listener();
        NSNotificationCenter.defaultCenter().addObserver(listener, "onPing", "PING", null);

        // Delayed 500 ms: at 499 ms nothing has arrived, and one more millisecond delivers it.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("PING", 7), 500);
        shadowOf(Looper.getMainLooper()).idleFor(499, TimeUnit.MILLISECONDS);
        assertTrue(listener.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);

        assertEquals(Arrays.asList("ping PING 7"), listener.got);
        assertTrue(listener.onMainThread);
    }

    @Test
    public void observerAddedDuringDeliveryHearsTheNextOne()
    {
        Listener listener = new Listener();
        NSNotificationCenter.defaultCenter().addObserver(listener, "addAnother", "PING", null);

        // The first dispatch only adds onPong. On the second, addAnother runs again and the onPong
        // added earlier hears it, which gives a single "pong 2".
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PING", 1));
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("PING", 2));

        assertEquals(Arrays.asList("adding", "adding", "pong 2"), listener.got);
    }
}
