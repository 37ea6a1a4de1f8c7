// Engine stand-in: the native of LocalNotificationReceiver, recorded in the engine log.
package com.quanonia.social.localnotifications;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(LocalNotificationReceiver.class)
public class ShadowLocalNotificationReceiver extends ShadowBroadcastReceiver
{
    /**
     * This only records the call; no native code runs.
     */
    @Implementation
    protected static void nativeReceiveLocalNotification(String id, String title, String message, boolean isForeground, long syncCall)
    {
        Engine.record("nativeReceiveLocalNotification", id, title, message, isForeground, syncCall);
    }
}
