/*
 * Sets and cancels AlarmManager alarms that later broadcast to LocalNotificationReceiver. Both
 * methods fill a static activity field from KrmListeners when it is null, and do nothing while no
 * activity is available. An alarm is identified by its request code together with the receiver
 * class and category. Clear rebuilds that same intent shape so the PendingIntent it obtains
 * matches the one Schedule registered, and cancel then removes that alarm.
 */
package com.quanonia.social.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quanonia.application.KrmListeners;
import com.quanonia.social.NotificationsUtils;

public class LocalNotificationScheduler
{
    static public void Clear(int requestCode)
    {
        // Once cached, the activity is kept even if KrmListeners later returns a different one.
        if (sActivity == null)
            sActivity = KrmListeners.GetActivity();

        if (sActivity != null)
        {
            Context context = sActivity.getApplicationContext();

            Intent intentWithData = new Intent(context, LocalNotificationReceiver.class)
                    .addCategory(NotificationsUtils.LocalNotifCategory);

            // Extras are left out because PendingIntent matching ignores them. Only the request
            // code, component and category must equal those used in Schedule.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            sActivity.getApplicationContext(), requestCode, intentWithData, 0);

            AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    static public void Schedule(String id, String title, String message, int requestCode, long ms)
    {
        if (sActivity == null)
        {
            sActivity = KrmListeners.GetActivity();
        }

        if (sActivity != null)
        {
            Bundle data = new Bundle();

            // getIdentifier returns 0 when no drawable named notification_icon exists in that
            // package.
            data.putInt   ("icon"       ,
                    sActivity.getResources().getIdentifier("notification_icon",
                            "drawable",
                            "com.quanonia.afterpulse"));

            data.putString("title"      , title      );
            data.putString("message"    , message    );
            data.putString("id"         , id         );
            data.putInt   ("requestcode", requestCode);

            Intent intentWithData = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class)
                    .addCategory(NotificationsUtils.LocalNotifCategory)
                    .putExtras(data);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code. Setting an alarm for it again replaces the earlier alarm, so
            // rescheduling a code updates its text and time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    sActivity.getApplicationContext(),
                    requestCode, intentWithData, PendingIntent.FLAG_UPDATE_CURRENT);

            // Schedule notification
            AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {
                // The value is multiplied by 1000, so it is read as seconds on the RTC wall clock;
                // for example, 60 becomes 60000 ms. RTC alarms do not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, ms * 1000, pendingIntent);
            }
        }
    }

    /**
     * Shared by Clear and Schedule; null until an activity is first found.
     */
    private static Activity sActivity;
}
