// Engine stand-in: the natives of MainActivity, recorded in the engine log. It extends the
// NativeActivity stand-in, as a shadow of a subclass must extend its superclass's shadow.
package com.quanonia.application;

import com.quanonia.engine.Engine;
import com.quanonia.engine.ShadowNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity
{
    @Implementation
    protected static void nativePermissionCheckedOk(boolean check) { Engine.record("nativePermissionCheckedOk", check); }

    @Implementation
    protected static void nativeDataOk() { Engine.record("nativeDataOk"); }
}
