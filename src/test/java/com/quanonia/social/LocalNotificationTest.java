/*
 * A single Robolectric test of local notifications end to end. It launches the game, marks the
 * window unfocused and sets the receive sync handle to 42. It then schedules a notification, fires
 * the alarm's PendingIntent twice and checks the posted notification and the single engine call.
 * Finally it schedules again and clears it.
 */
package com.quanonia.social;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.quanonia.application.MainActivity;
import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;
import com.quanonia.social.localnotifications.LocalNotificationScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    @Test
    public void scheduledAlarmPostsNotificationInBackgroundAndReachesEngineOnceUntilCleared() throws Exception
    {
        // Drops the static activity a previous test may have left in the scheduler.
        ReflectionHelpers.setStaticField(LocalNotificationScheduler.class, "sActivity", null);
        MainActivity activity = Launch.startGame().get();
        // Losing window focus puts the game in the background for this test.
        activity.onWindowFocusChanged(false);
        NotificationsUtils.SetLocalReceiveSyncCall(42);

        LocalNotificationScheduler.Schedule("daily", "Come back", "Your energy is full", 7, 1700000000L);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger time is given in seconds and scheduled in ms as an RTC alarm: 1700000000 ×
        // 1000 = 1700000000000.
        assertEquals(1700000000000L, alarm.getTriggerAtMs());

        alarm.operation.send();
        // The alarm fires twice, yet the engine below is called only once.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification has FLAG_AUTO_CANCEL set and is found under the id 7 given to Schedule.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(1, Engine.count("nativeReceiveLocalNotification"));
        // The engine gets the key, title, text, false and the handle 42 widened to a long.
        assertArrayEquals(new Object[] {"daily", "Come back", "Your energy is full", false, 42L}, Engine.last("nativeReceiveLocalNotification").args);

        LocalNotificationScheduler.Schedule("daily", "Come back", "Your energy is full", 7, 1700000000L);
        LocalNotificationScheduler.Clear(7);
        // Clear(7) cancels the alarm just scheduled, leaving none pending.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
