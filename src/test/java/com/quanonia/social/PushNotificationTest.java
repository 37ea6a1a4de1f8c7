/*
 * Robolectric tests of push notifications handled by PushNotificationService. Each test resets the
 * static activity and sync handle, then launches the game with a launch payload of {"gift":5}.
 * deliver() runs the service once with an intent shaped like a Firebase messaging event. In the
 * background a message is posted as a system notification, while in the foreground it goes to the
 * engine with the current sync handle, which the tests show is used up once a result is sent. A
 * new token is reported through nativePushRegisterReceiverResult.
 */
package com.quanonia.social;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quanonia.application.AppContext;
import com.quanonia.application.MainActivity;
import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;
import com.quanonia.social.pushnotifications.PushNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void startGame() throws Exception
    {
        ReflectionHelpers.setStaticField(NotificationsUtils.class, "sActivity", null);
        NotificationsUtils.SetPushReceiveSyncCall(0);
        Launch.placeExpansionFile(RuntimeEnvironment.getApplication(), "readme.txt", new byte[] {1});
        activity = Launch.startGame(Launch.launcherIntent().putExtra("aJSONPayload", "{\"gift\":5}")).get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Firebase's delivery of an intent to the app's messaging service. */
    private static void deliver(Intent intent)
    {
        // Builds the service, runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String text)
    {
        // The message text, its JSON payload and a message id, all as intent extras.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", text)
                .putExtra("aJSONPayload", "{\"id\":1}").putExtra("google.message_id", "0:1");
    }

    @Test
    public void messagesShowInBackgroundReachEngineInForegroundAndTokenIsReported()
    {
        activity.onWindowFocusChanged(false);
        deliver(message("Double coins today"));

        CRC32 crc = new CRC32();
        // The notification id is the CRC32 of category, app name and message text, cast to int, so
        // only its low 32 bits count.
        crc.update((NotificationsUtils.PushNotifCategory + activity.getString(MainActivity.GetAppName()) + "Double coins today").getBytes());
        Notification shown = shadowOf(notifications).getNotification((int) crc.getValue());
        assertEquals("Double coins today", shown.extras.getString(Notification.EXTRA_TEXT));
        // That one message is the only notification posted.
        assertEquals(1, shadowOf(notifications).size());

        activity.onWindowFocusChanged(true);
        NotificationsUtils.SetPushReceiveSyncCall(9);
        deliver(message("Tournament starts"));
        deliver(message("Tournament starts"));
        // In the foreground no new notification is posted, and only one of the two deliveries
        // reaches the engine.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(1, Engine.count("nativePushReceiveResult"));
        // Arguments are text, payload, true and the handle 9 as a long.
        assertArrayEquals(new Object[] {"Tournament starts", "{\"id\":1}", true, 9L}, Engine.last("nativePushReceiveResult").args);

        NotificationsUtils.SetPushRegisterSyncCall(11);
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        // The new token goes to the engine with the register handle 11.
        assertArrayEquals(new Object[] {true, "token-1", 11L}, Engine.last("nativePushRegisterReceiverResult").args);
    }

    @Test
    public void launchPayloadReachesEngineOnTick257()
    {
        NotificationsUtils.SetPushReceiveSyncCall(5);
        // 256 ticks pass without the launch payload being sent.
        for (int tick = 0; tick < 256; tick++)
            AppContext.UpdateJava();
        assertEquals(0, Engine.count("nativePushReceiveResult"));

        AppContext.UpdateJava();
        // Tick 257 sends the launch payload with empty text and handle 5.
        assertArrayEquals(new Object[] {"", "{\"gift\":5}", true, 5L}, Engine.last("nativePushReceiveResult").args);

        // the handle went with the payload; a later foreground push waits for a new one
        activity.onWindowFocusChanged(true);
        deliver(message("Tournament starts"));
        assertEquals(1, Engine.count("nativePushReceiveResult"));
    }

    @Test
    public void channelStillNamedAndroidChannelIsReplacedUnderAppName()
    {
        // A channel with this id exists, still under the name "ANDROID CHANNEL".
        notifications.createNotificationChannel(new NotificationChannel("com.quanonia.afterpulse", "ANDROID CHANNEL", NotificationManager.IMPORTANCE_LOW));

        AppContext.CreateNotificationChannel();

        NotificationChannel channel = notifications.getNotificationChannel("com.quanonia.afterpulse");
        // The channel's name is now the app's APP_NAME string.
        assertEquals(activity.getString(com.quanonia.karisma.R.string.APP_NAME), channel.getName().toString());
    }

    @Test
    public void registeringWithoutPlayServicesShowsTheirDialog()
    {
        // With no Play services present, registering posts their dialog, which is shown once the
        // looper idles.
        NotificationsUtils.PushRegisterReceiver();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
