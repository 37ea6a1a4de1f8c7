// Stand-in for the native half of android.app.NativeActivity: the engine library is not loaded
// (the real onCreate casts the class loader, which fails under Robolectric), so onCreate runs
// Activity's part alone and each native callback is recorded in the engine log.
package com.quanonia.engine;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadow.api.Shadow;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        Shadow.directlyOn(realNativeActivity, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
        Engine.record("loadNativeCode", realNativeActivity.getClass().getName());
    }

    @Implementation
    protected void onStartNative(long handle)
    {
        Engine.record("onStartNative");
    }

    @Implementation
    protected void onResumeNative(long handle)
    {
        Engine.record("onResumeNative");
    }

    @Implementation
    protected void onPauseNative(long handle)
    {
        Engine.record("onPauseNative");
    }

    @Implementation
    protected void onStopNative(long handle)
    {
        Engine.record("onStopNative");
    }

    @Implementation
    protected void onWindowFocusChangedNative(long handle, boolean focused)
    {
        Engine.record("onWindowFocusChangedNative", focused);
    }

    @Implementation
    protected void onConfigurationChangedNative(long handle)
    {
        Engine.record("onConfigurationChangedNative");
    }

    @Implementation
    protected void onLowMemoryNative(long handle)
    {
        Engine.record("onLowMemoryNative");
    }
}
