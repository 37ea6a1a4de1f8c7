/*
 * Handles the broadcast for a local notification. It reads title, message and id from the intent
 * extras, which LocalNotificationScheduler.Schedule packs under the same keys. It posts a system
 * notification unless the app is in the foreground. If a pending native call handle is set, it
 * passes the notification to native code once.
 */
package com.quanonia.social.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quanonia.application.KrmListeners;
import com.quanonia.social.NotificationsUtils;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        boolean appIsRunning = (KrmListeners.GetActivity() != null);

        // Expects the intent to carry extras, as the intents built by Schedule do.
        Bundle bundle = pIntent.getExtras();

        String title   = bundle.getString("title");
        String message = bundle.getString("message");
        String id      = bundle.getString("id");

        // Foreground counts only when an activity exists, so with no activity a system
        // notification is always posted.
        boolean receiving = (appIsRunning && KrmListeners.IsForeground());

        if (!receiving)
            NotificationsUtils.GenerateNotification(pContext, bundle, NotificationsUtils.LocalNotifCategory);

        // A zero handle means no native request is waiting. Resetting it after the call delivers
        // each handle at most once.
        if (appIsRunning && (NotificationsUtils.LocalReceiveResultSyncCall != 0))
        {
            nativeReceiveLocalNotification(
                    id,
                    title,
                    message,
                    receiving,
                    NotificationsUtils.LocalReceiveResultSyncCall);

            NotificationsUtils.LocalReceiveResultSyncCall = 0;
        }
    }

    static public native void nativeReceiveLocalNotification(
            String id,
            String title,
            String message,
            boolean isForeground,
            long syncCall);
}
