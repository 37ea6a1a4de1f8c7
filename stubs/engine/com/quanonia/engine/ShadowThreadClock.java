// Stand-in for the device's clock on background threads: Robolectric's SystemClock.sleep returns
// at once and moves its clock on, so a thread that sleeps in a loop would spin and race the
// clock. Here a background thread really sleeps; the main thread keeps Robolectric's clock.
package com.quanonia.engine;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowThreadClock extends ShadowPausedSystemClock
{
    @Implementation
    protected static void sleep(long millis)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
