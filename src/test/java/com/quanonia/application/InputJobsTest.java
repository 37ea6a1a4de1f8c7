/*
 * Robolectric tests that drive MainActivity with synthetic touch, key, joystick, sensor and
 * configuration input, then read back the calls recorded by Engine to check what reaches the
 * native side and in what shape. The helpers build MotionEvents from per-pointer axis arrays and
 * build fake joysticks whose motion ranges come in a chosen order. They plug those joysticks into
 * the shadow InputManager before the activity starts, so it sees them at startup. Engine's
 * recorded calls pile up across steps, so a test clears them, directly or through joystickEvents,
 * before the dispatch whose calls it counts.
 */
package com.quanonia.application;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InputJobsTest
{
    private static ActivityController<MainActivity> start() throws Exception
    {
        return Launch.startGame();
    }

    /**
     * Pointer i gets id i and, for each k, the value pointers[i][k] on axis axes[k], so every
     * pointer array must be at least as long as axes. Both times, meta and button state, edge
     * flags and flags are 0, and x/y precision is 1.
     */
    private static MotionEvent event(int action, int source, int deviceId, int[] axes, float[]... pointers)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            for (int k = 0; k < axes.length; k++)
                coords[i].setAxisValue(axes[k], pointers[i][k]);
        }
        // The pointer count comes from the number of float arrays, so the two-pointer test below
        // passes two arrays and gets a two-pointer event.
        return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, deviceId, 0, source, 0);
    }

    /** A joystick whose motion ranges come in the given axis order. */
    private static InputDevice pad(int id, int... axes)
    {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName("Pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // Each range is -1 to 1 with zero flat, fuzz and resolution, added in argument order; the
        // pairing test depends on the activity following this order.
        for (int axis : axes)
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        return builder.build();
    }

    private static void plug(InputDevice device)
    {
        InputManager manager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        // Removing any device already under this id lets a test re-plug a changed layout under the
        // same id, as the pairing test does with id 8.
        if (manager.getInputDevice(device.getId()) != null)
            shadowOf(manager).removeInputDevice(device.getId());
        shadowOf(manager).addInputDevice(device);
    }

    /**
     * Returns the joystick calls as strings and then clears every recorded engine call, so each
     * read sees only what happened since the previous read.
     */
    private static List<String> joystickEvents()
    {
        List<String> events = new ArrayList<String>();
        for (Engine.Call call : Engine.calls("nativeOnJoystickEvent"))
            events.add(call.toString());
        Engine.clear();
        return events;
    }

    @Test
    public void twoPointerDownReachesEngineOncePerPointerScaled() throws Exception
    {
        MainActivity activity = start().get();
        // The scale factor is static and shared with later tests, hence the reset in finally. With
        // 0.5, pointer (10, 20) reaches the engine as (5, 10) and (30, 40) as (15, 20).
        AppContext.mScaleFactor = 0.5f;
        try
        {
            // Pointer index 1 goes into the index bits, so pointer 1 is the acting pointer. The
            // engine gets one call per pointer, with that pointer's id last, and the first
            // argument differs between pointer 0 and pointer 1.
            int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            int[] xy = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y};
            assertTrue(activity.dispatchTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN, 0, xy, new float[] {10, 20}, new float[] {30, 40})));
        }
        finally
        {
            AppContext.mScaleFactor = 1.0f;
        }
        assertEquals("[nativeOnTouchEvent[3, 5.0, 10.0, 0], nativeOnTouchEvent[1, 15.0, 20.0, 1]]", Engine.calls("nativeOnTouchEvent").toString());
    }

    @Test
    public void gamepadButtonAndBackReachEngine() throws Exception
    {
        MainActivity activity = start().get();
        // KEYCODE_BUTTON_A is 96. Down and up both go through nativeSendKeyEvent, with 0 and 1 as
        // the first argument.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals("[nativeSendKeyEvent[0, 96], nativeSendKeyEvent[1, 96]]", Engine.calls("nativeSendKeyEvent").toString());

        // Back takes its own pair of engine calls instead of nativeSendKeyEvent, which is why that
        // count stays at 2 afterwards.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, Engine.count("nativeOnBackPressed"));
        assertEquals(1, Engine.count("nativeOnBackReleased"));
        assertEquals(2, Engine.count("nativeSendKeyEvent"));
    }

    @Test
    public void stickMoveGivesPadPairsUntilControllerIsRemoved() throws Exception
    {
        // Plugged before start so the activity knows the device and its axis order when the first
        // event arrives.
        plug(pad(7, MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ));
        MainActivity activity = start().get();
        int[] sticks = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ};
        MotionEvent move = event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 7, sticks, new float[] {0.5f, -0.25f, 0.125f, 1});
        // Drops the calls made during startup so that only the dispatch below is read.
        Engine.clear();

        activity.dispatchGenericMotionEvent(move);
        // X/Y pair into the left pad with index 0, and Z/RZ into the right pad with index 1. A
        // move from the device also makes its name the active joystick name.
        assertEquals("[nativeOnJoystickEvent[0.5, -0.25, 0, AXIS_LPAD], nativeOnJoystickEvent[0.125, 1.0, 1, AXIS_RPAD]]", joystickEvents().toString());
        assertEquals("Pad 7", Input.GetActiveJoystickName());

        InputManager manager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // Both the shadow manager and the activity's device listener are told of the removal.
        // After that, the same event yields no joystick call and the active name is empty.
        shadowOf(manager).removeInputDevice(7);
        activity.input.deviceListener.onInputDeviceRemoved(7);
        activity.dispatchGenericMotionEvent(move);
        assertEquals("[]", joystickEvents().toString());
        assertEquals("", Input.GetActiveJoystickName());
    }

    @Test
    public void axesPairInDeviceOrderAndTriggersDropPendingX() throws Exception
    {
        int[] axes = {MotionEvent.AXIS_RZ, MotionEvent.AXIS_Z, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_X,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_Y, MotionEvent.AXIS_RTRIGGER};
        plug(pad(8, axes));
        MainActivity activity = start().get();
        // One value per axis above, in the same order.
        float[] values = {0.875f, 0.125f, 1, 0.5f, 0.25f, -0.75f, 0.625f};
        Engine.clear();

        // RZ before its partner goes with 0; X replaces Z; the hat keeps X; the trigger drops it
        activity.dispatchGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 8, axes, values));
        // Trace: RZ 0.875 comes first with no partner, so it goes out as (0, 0.875). Z 0.125
        // waits, then X 0.5 takes its place and the hat does not disturb it. LTRIGGER 0.25 goes
        // out as (0.25, 0) and drops X. Y -0.75 is then sent with 0, and RTRIGGER 0.625 goes out
        // as (0.625, 0).
        assertEquals("[nativeOnJoystickEvent[0.0, 0.875, 1, AXIS_RPAD], nativeOnJoystickEvent[0.25, 0.0, 2, AXIS_LTRIGGER], "
                + "nativeOnJoystickEvent[0.0, -0.75, 0, AXIS_LPAD], nativeOnJoystickEvent[0.625, 0.0, 3, AXIS_RTRIGGER]]", joystickEvents().toString());

        // a hat between X and Y keeps X pending
        int[] hatBetween = {MotionEvent.AXIS_X, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_Y};
        plug(pad(8, hatBetween));
        // After the re-plug, the listener is told of the change so the activity picks up the new
        // three-axis order for id 8.
        activity.input.deviceListener.onInputDeviceChanged(8);
        activity.dispatchGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 8, hatBetween, new float[] {0.5f, 1, 0.25f}));
        // X 0.5 and Y 0.25 still pair into one left-pad call, and the hat value 1 appears nowhere.
        assertEquals("[nativeOnJoystickEvent[0.5, 0.25, 0, AXIS_LPAD]]", joystickEvents().toString());

        // only joystick moves count
        activity.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_JOYSTICK, 8, hatBetween, new float[] {0.5f, 1, 0.25f}));
        // Same axes and device, but a mouse source; like the hover move above, it gives no
        // joystick call.
        activity.dispatchGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, 8, hatBetween, new float[] {0.5f, 1, 0.25f}));
        assertEquals("[]", joystickEvents().toString());
    }

    @Test
    public void tiltReachesEngineFlippedUntilOrientationRolls() throws Exception
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Both sensors must exist before start, because the activity registers its listeners
        // there, as the two asserts check.
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(orientation);
        MainActivity activity = start().get();
        assertTrue(shadowSensors.hasListener(activity, accelerometer));
        assertTrue(shadowSensors.hasListener(activity, orientation));

        float[] roll = {-20, 0, 25};
        List<String> received = new ArrayList<String>();
        // The loop runs once more than there are rolls, so a final accelerometer reading follows
        // the last roll. Trace: before any orientation, (1, 2, 3) arrives as (-1, -2, 3). After
        // roll -20 or 0 it arrives unchanged. After roll 25 it is negated again.
        for (int i = 0; i <= roll.length; i++)
        {
            Engine.clear();
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
            received.add(Engine.last("nativeAccelerationEvent").toString());
            if (i < roll.length)
                shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 0, roll[i]}).build());
        }
        assertEquals("[nativeAccelerationEvent[-1.0, -2.0, 3.0], nativeAccelerationEvent[1.0, 2.0, 3.0], "
                + "nativeAccelerationEvent[1.0, 2.0, 3.0], nativeAccelerationEvent[-1.0, -2.0, 3.0]]", received.toString());
    }

    @Test
    public void keyboardStateFollowsConfiguration() throws Exception
    {
        // A qwerty keyboard with exposed navigation gives 1 for keyboard type, slider state and
        // keyboard opened.
        RuntimeEnvironment.setQualifiers("+qwerty-navexposed");
        ActivityController<MainActivity> controller = start();
        assertEquals(1, Input.GetKeyboardType());
        assertEquals(1, Input.GetSliderState());
        assertEquals(1, Input.GetKeyboardOpened());

        // Switching to hidden navigation and applying the change sends nativeSetKeyboardVisible
        // with 1, and drops slider state and keyboard opened to 0.
        RuntimeEnvironment.setQualifiers("+navhidden");
        controller.configurationChange();
        assertEquals("nativeSetKeyboardVisible[1]", Engine.last("nativeSetKeyboardVisible").toString());
        assertEquals(0, Input.GetSliderState());
        assertEquals(0, Input.GetKeyboardOpened());
    }
}
