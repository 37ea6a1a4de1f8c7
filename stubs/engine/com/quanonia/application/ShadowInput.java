// Engine stand-in: the natives of Input, recorded in the engine log.
package com.quanonia.application;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records each key, touch, joystick, back and acceleration event in the engine log and does
 * nothing else with it.
 */
@Implements(Input.class)
public class ShadowInput
{
    @Implementation
    protected static void nativeSendKeyEvent(int key, int state) { Engine.record("nativeSendKeyEvent", key, state); }

    @Implementation
    protected static void nativeSetKeyboardVisible(int visible) { Engine.record("nativeSetKeyboardVisible", visible); }

    @Implementation
    protected static void nativeOnJoystickEvent(float x, float y, int buttons, String name) { Engine.record("nativeOnJoystickEvent", x, y, buttons, name); }

    @Implementation
    protected static void nativeOnTouchEvent(int action, float x, float y, int buttons) { Engine.record("nativeOnTouchEvent", action, x, y, buttons); }

    @Implementation
    protected static void nativeOnBackPressed() { Engine.record("nativeOnBackPressed"); }

    @Implementation
    protected static void nativeOnBackReleased() { Engine.record("nativeOnBackReleased"); }

    @Implementation
    protected static void nativeAccelerationEvent(float x, float y, float z) { Engine.record("nativeAccelerationEvent", x, y, z); }
}
