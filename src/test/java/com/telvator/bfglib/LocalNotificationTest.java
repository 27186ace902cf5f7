/*
 * Checks that local notifications scheduled through bfgLocalNotificationManager become
 * AlarmManager alarms. Once those alarms fire, each must be posted to NotificationManager with its
 * own title, text and tap Intent. Three are scheduled one minute ahead and one of them is
 * cancelled, so exactly two alarms and two posted notifications are expected.
 */
package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.ralverex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications: scheduled through AlarmManager, shown by NotificationAlarmBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    @After
    public void tearDown()
    {
        // Stops the game this test started itself, since there is no @Before here.
        GameHarness.stopGame();
    }

    @Test
    public void scheduledNotificationFiresAndShowsAndACancelledOneDoesNot()
    {
        ShadowLog.stream = System.out;
        FriendsActivity game = GameHarness.startGame();
        bfgLocalNotificationManager notifications = bfgLocalNotificationManager.sharedInstance();
        // One minute ahead, so nothing fires until the test fires the alarms by hand.
        long when = System.currentTimeMillis() + 60000;
        Intent open = new Intent(game, FriendsActivity.class).putExtra("from", "notification");

        // The returned id, cast to int, is the id under which the notification is looked up in
        // NotificationManager.
        long shownId = notifications.scheduleNotification("Come back", "Your garden is ready", R.drawable.bfg_logo, open, when, true);
        // The same tap intent with other extras: each notification keeps its own.
        long otherId = notifications.scheduleNotification("Harvest", "Your crops are ripe", R.drawable.bfg_logo,
                new Intent(open).putExtra("from", "harvest"), when, true);
        // Has no tap Intent and is cancelled at once, so it must leave neither an alarm nor a
        // notification.
        long cancelledId = notifications.scheduleNotification("Never", "Cancelled", R.drawable.bfg_logo, null, when, true);
        notifications.cancelNotification(cancelledId);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // Two, not three, because the cancel removed the third alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // As when the alarm starts the process anew: the receiver initialises the manager itself.
        bfgLocalNotificationManager.destroy();
        // Iterates a copy, so firing does not run over the live scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms()))
            alarms.fireAlarm(alarm);
        // Lets the broadcast handling run on the main looper before the checks.
        GameHarness.idle(200);

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification((int) shownId);
        assertEquals("Come back", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your garden is ready", shadowOf(shown).getContentText().toString());
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FriendsActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("notification", tapped.getStringExtra("from"));
        // The second notification keeps "harvest", although its Intent differs from the first only
        // in that extra.
        Intent otherTapped = shadowOf(shadowOf(manager).getNotification((int) otherId).contentIntent).getSavedIntent();
        assertEquals("harvest", otherTapped.getStringExtra("from"));
        assertNull(shadowOf(manager).getNotification((int) cancelledId));
        // Only the two uncancelled notifications were posted.
        assertEquals(2, shadowOf(manager).size());
    }
}
