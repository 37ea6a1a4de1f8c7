/*
 * Receives Firebase Cloud Messaging messages and token refreshes and relays them to the app. For
 * each message it builds a string map of the message data and reads message and aJSONPayload from
 * it. It posts a system notification titled with the app name unless the app is in the foreground.
 * When a pending native call handle is set, it passes the message to native code once. New tokens
 * reach native code the same way through a separate handle, and both handles live in
 * NotificationsUtils and are reset to zero after use.
 */
package com.quanonia.social.pushnotifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.quanonia.application.KrmListeners;
import com.quanonia.social.NotificationsUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@SuppressLint("NewApi")
public class PushNotificationService extends FirebaseMessagingService
{
    private boolean mShowFCMToken = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Activity activity = KrmListeners.GetActivity();

        boolean appIsRunning = (activity != null);

        // The title stays empty when GetAppName returns -1.
        String appName = "";

        int stringId = KrmListeners.GetAppName();
        if (stringId != -1)
            appName = getResources().getString(stringId);

        // Build the data map from the string extras, skipping the reserved keys
        if (remoteMessage.data == null)
        {
            Bundle extras = remoteMessage.bundle;
            ArrayMap<String, String> filteredData = new ArrayMap<>();
            for (String key : extras.keySet())
            {
                Object value = extras.get(key);
                if (value instanceof String)
                {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key"))
                    {
                        filteredData.put(key, stringValue);
                    }
                }
            }
            remoteMessage.data = filteredData;
        }

        Map<String, String> data = remoteMessage.data;

        // Either value is null when the message lacks that key, and the null is passed on into the
        // bundle and the native call.
        String message      = data.get("message");
        String aJSONPayload = data.get("aJSONPayload");

        // Foreground counts only when an activity exists, so a message arriving with no activity
        // always produces a system notification.
        boolean receiving = (appIsRunning && KrmListeners.IsForeground());

        int requestCode = NotificationsUtils.GenerateRequestCode(
                NotificationsUtils.PushNotifCategory,
                appName,
                message);

        Bundle bundle = new Bundle();
        bundle.putString("title",        appName);
        bundle.putString("message",      message);
        bundle.putString("aJSONPayload", aJSONPayload);
        bundle.putInt("requestcode", requestCode);

        if (!receiving)
            NotificationsUtils.GenerateNotification(this, bundle, NotificationsUtils.PushNotifCategory);

        // A zero handle means no native request is waiting. Clearing it after the call forwards
        // each handle at most once.
        if (appIsRunning && (NotificationsUtils.PushReceiveResultSyncCall != 0))
        {
            nativePushReceiveResult(
                message,
                aJSONPayload,
                receiving,
                NotificationsUtils.PushReceiveResultSyncCall);

            NotificationsUtils.PushReceiveResultSyncCall = 0;
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // A token that arrives while no native registration request is pending is not forwarded
        // anywhere.
        if (NotificationsUtils.mPushRegisterSyncCall != 0)
        {
            KrmListeners.GetNotificationChannel();

            nativePushRegisterReceiverResult(
                true,
                token,
                NotificationsUtils.mPushRegisterSyncCall);

            NotificationsUtils.mPushRegisterSyncCall = 0;
        }
    }

    static public native void nativePushReceiveResult(
            String message,
            String aJSONPayload,
            boolean isForeground,
            long syncCall);

    static public native void nativePushRegisterReceiverResult(
            boolean successful,
            String token,
            long syncCall);
}
