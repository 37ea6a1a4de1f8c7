// Engine stand-in: the natives of PushNotificationService, recorded in the engine log.
package com.quanonia.social.pushnotifications;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService extends ShadowService
{
    /**
     * Both methods only record the call; no native code runs for either.
     */
    @Implementation
    protected static void nativePushReceiveResult(String message, String aJSONPayload, boolean isForeground, long syncCall)
    {
        Engine.record("nativePushReceiveResult", message, aJSONPayload, isForeground, syncCall);
    }

    @Implementation
    protected static void nativePushRegisterReceiverResult(boolean successful, String token, long syncCall)
    {
        Engine.record("nativePushRegisterReceiverResult", successful, token, syncCall);
    }
}
