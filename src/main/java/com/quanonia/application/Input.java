/*
 * Connects Android input and device configuration to the native layer. Static forwarders pass key,
 * touch, back and acceleration events straight to native methods, and static queries turn the
 * current Configuration and attached input devices into small integer or string answers. An
 * instance, built from MainActivity, holds the sensor handles and, from Jelly Bean on, an
 * InputManager plus a per-device state cache that getDeviceState fills lazily and DeviceListener
 * keeps in step as devices are added, removed or changed. Below Jelly Bean those fields stay null
 * and getDeviceState returns null.
 */
package com.quanonia.application;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Input {
    /**
     * Outcome of a key dispatch: onKeyLongPress gives TRUE for the keys it consumes and SUPER for
     * every other key.
     */
    public enum EDispatchResult {
        TRUE,
        FALSE,
        SUPER;

        // Maps an ordinal to its value, FALSE when out of range
        public static EDispatchResult valueOf(int value) {
            EDispatchResult[] results = values();
            if (value >= 0 && value < results.length) {
                return results[value];
            }
            return FALSE;
        }
    }

    /**
     * Shared by all instances; the setter treats any nonzero int as true and the getter reports it
     * back as 1 or 0.
     */
    static boolean userInteraction = true;

    public static void SetControllerUserInteraction (int value) {
        userInteraction = value != 0;
    }

    public static int GetControllerUserInteraction () {
        return userInteraction ? 1 : 0;
    }

    /**
     * Native entry points; each static wrapper below passes its arguments through unchanged.
     */
    private native static void nativeSendKeyEvent(int key, int state);

    private native static void nativeSetKeyboardVisible(int visible);

    public native static void nativeOnJoystickEvent(float x, float y, int buttons, String name);

    private native static void nativeOnTouchEvent (int action, float x, float y, int buttons);

    private native static void nativeOnBackPressed();

    private native static void nativeOnBackReleased();

    private native static void nativeAccelerationEvent(float x, float y, float z);

    /////////////////////////////////////////////////////////////

    static class InputDeviceState {
        /**
         * Per-device joystick state: axes holds the axis ids of the device's joystick-class motion
         * ranges, and values is a parallel array of the same length, one slot per axis.
         */
        final SparseIntArray keyStates;
        final int[] axes;
        final float[] values;
        final InputDevice device;

        InputDeviceState(InputDevice device) {
            this.device = device;
            List<InputDevice.MotionRange> motionRanges = device.getMotionRanges();
            // Two passes: the first counts matching ranges so both arrays can be sized exactly,
            // the second fills axes in the same order; a device with no joystick ranges gets empty
            // arrays.
            int axisCount = 0;
            for (InputDevice.MotionRange range : motionRanges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)
                        != 0) {
                    axisCount++;
                }
            }
            axes = new int[axisCount];
            values = new float[axisCount];
            int j = 0;
            for (InputDevice.MotionRange range : motionRanges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)
                        != 0) {
                    axes[j] = range.getAxis();
                    j++;
                }
            }

            keyStates =  new SparseIntArray();
        }

        /**
         * True for the four D-pad directions, D-pad center and space, and otherwise whatever
         * KeyEvent.isGamepadButton says.
         */
        private static boolean isGameKey(int keyCode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                    return true;
                default:
                    return KeyEvent.isGamepadButton(keyCode);
            }
        }
    }

    SensorManager sensorManager;
    MainActivity context;
    private SparseArray<InputDeviceState> deviceStates;

    /**
     * Returns the cached state, creating and storing it on first request; returns null below Jelly
     * Bean or when InputManager does not know the id, and that null is not cached.
     */
    final InputDeviceState getDeviceState(int deviceID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            InputDeviceState state = deviceStates.get(deviceID);
            if (state == null) {
                InputDevice device = inputManager.getInputDevice(deviceID);
                if (device == null) {
                    return null;
                }
                state = new InputDeviceState(device);
                deviceStates.put(deviceID, state);
            }
            return state;
        }

        return null;
    }

    Sensor accelerometer;
    Sensor orientationSensor;
    boolean useAccelerometer = true;

    /**
     * useAccelerometer is true from its initializer, which runs before this body, so the
     * accelerometer is always requested; getDefaultSensor can still give null on hardware without
     * one.
     */
    public Input(MainActivity ctx) {
        context = ctx;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (useAccelerometer) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Everything from here needs Jelly Bean; older versions leave inputManager,
            // deviceStates, summaryAdapter and deviceListener null.
            inputManager = ((InputManager)context.getSystemService(Context.INPUT_SERVICE));

            this.deviceStates = new SparseArray<InputDeviceState>();

            context.getResources();
            summaryAdapter = new SummaryAdapter();

            deviceListener = new DeviceListener();
        }
    }

    static void onAccelerationEvent(float x, float y, float z) {
        nativeAccelerationEvent(x, y, z);
    }

    static void onAccuracyChanged() {
        // quiet
    }

    boolean nativeAccelerationSensorEnabled = false;

    static void onTouchEvent (int action, float x, float y, int pointerId) {
        nativeOnTouchEvent(action, x, y, pointerId);
    }

    SummaryAdapter summaryAdapter;

    static void sendKeyEvent(int key, int state) {
        nativeSendKeyEvent(key, state);
    }

    static void onBackPressed ()
    {
        nativeOnBackPressed(); // Delegate to native code
    } // end onBackPressed

    static void onBackReleased ()
    {
        nativeOnBackReleased(); // Delegate to native code
    } // end onBackReleased

    /**
     * Menu, Back and Search long presses are consumed; any other key is handed back as SUPER.
     */
    static EDispatchResult onKeyLongPress (int keyCode)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return EDispatchResult.TRUE;
            case KeyEvent.KEYCODE_BACK:
                return EDispatchResult.TRUE;
            case KeyEvent.KEYCODE_SEARCH:
                return EDispatchResult.TRUE;
        } // end switch

        return EDispatchResult.SUPER;
    }

    boolean navigationVisible = false;
    // Set while Back is held on a keyboard; MainActivity then drops other keys.
    boolean backKeyHeld = false;
    // Set by the orientation roll; MainActivity then sends the acceleration unflipped.
    boolean isRotate = false;
    /**
     * Returns 1 only when navigation is not hidden and a keyboard is present, e.g.
     * NAVIGATIONHIDDEN_NO with KEYBOARD_QWERTY; hidden, undefined or no keys all give 0.
     */
    public static int GetSliderState() {
        Configuration config = AppContext.mOwnerActivity.getResources().getConfiguration();

        if (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES)
            return 0;

        if (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
            if (config.keyboard == Configuration.KEYBOARD_NOKEYS)
                return 0;
            else
                return 1; // physical

        return 0;
    }

    /**
     * Returns 0 only for NAVIGATIONHIDDEN_YES; NAVIGATIONHIDDEN_NO and an undefined value both
     * give 1.
     */
    public static int GetKeyboardOpened() {
        Configuration config = AppContext.mOwnerActivity.getResources().getConfiguration();

        if (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
            return 1;

        if (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES)
            return 0;

        return 1;
    }

    static void setKeyboardVisible (int visible)
    {
        nativeSetKeyboardVisible(visible);
    }

    /**
     * Codes: 1 for QWERTY, 2 for 12-key, 0 for no keys or any other type.
     */
    public static int GetKeyboardType() {
        Configuration config = AppContext.mOwnerActivity.getResources().getConfiguration();

        if (config.keyboard == Configuration.KEYBOARD_NOKEYS)
            return 0;
        else if (config.keyboard == Configuration.KEYBOARD_QWERTY)
            return 1;
        else if (config.keyboard == Configuration.KEYBOARD_12KEY)
            return 2;

        return 0;
    }

    /**
     * Takes the first qualifying controller in getDeviceIds order, or "" when there is none.
     */
    public static String GetActiveJoystickName()
    {
        ArrayList<Integer> ids = getGameControllerIds();
        if (ids.size() > 0) {
            return InputDevice.getDevice (ids.get (0)).getName();
        }
        return "";
    }

    /**
     * 1 when at least one controller qualifies, else 0.
     */
    public static int GetActiveJoystickType()
    {
        ArrayList<Integer> ids = getGameControllerIds();
        if (ids.size () > 0)
            return 1;

        return 0;
    }

    /**
     * A device qualifies when its sources include every SOURCE_JOYSTICK bit and at least four of
     * its motion ranges are AXIS_X, AXIS_Y, AXIS_Z or AXIS_RZ; a pad with all four counts 4 and is
     * kept, one with only X and Y counts 2 and is dropped.
     */
    private static ArrayList<Integer> getGameControllerIds() {
        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] deviceIds = InputDevice.getDeviceIds();

        for (int deviceId : deviceIds)
        {
            InputDevice dev = InputDevice.getDevice(deviceId);

            int sources = dev.getSources();

            // Verify that the device is a joystick.
            if ((sources & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK) {

                boolean correct = false;

                int hasAxis = 0;

                for (InputDevice.MotionRange range : dev.getMotionRanges())
                {
                    if (MotionEvent.axisToString(range.getAxis ()).compareTo("AXIS_X") == 0 ||
                            MotionEvent.axisToString(range.getAxis ()).compareTo("AXIS_Y") == 0 ||
                            MotionEvent.axisToString(range.getAxis ()).compareTo("AXIS_Z") == 0 ||
                            MotionEvent.axisToString(range.getAxis ()).compareTo("AXIS_RZ") == 0)
                        hasAxis++;
                }

                correct = hasAxis >= 4;

                if (correct) {
                    // The contains check keeps each id only once.
                    if (!gameControllerDeviceIds.contains(deviceId))
                        gameControllerDeviceIds.add(deviceId);

                }
            }
        }
        return gameControllerDeviceIds;
    }

    InputManager inputManager;

    /**
     * List adapter over items; getView returns each item's cached view and getItemId its fixed id,
     * which is why hasStableIds is true.
     */
    static class SummaryAdapter extends BaseAdapter {

        /**
         * Id bases sit 1024 apart, so the ranges stay disjoint while each holds fewer than 1024
         * items; the three headings take 1024, 1025 and 1026.
         */
        private static final int BASE_ID_HEADING = 1024;
        private static final int BASE_ID_DEVICE_ITEM = 2048;
        private static final int BASE_ID_AXIS_ITEM = 3072;
        private static final int BASE_ID_KEY_ITEM = 4096;
        final SparseArray<Item> itemsById = new SparseArray<Item>();
        final ArrayList<Item> items = new ArrayList<Item>();
        final Heading generalHeading= new Heading(BASE_ID_HEADING);
        final TextColumn deviceColumn= new TextColumn(BASE_ID_DEVICE_ITEM);
        final Heading axisHeading = new Heading(BASE_ID_HEADING + 1);
        final Heading keyHeading = new Heading(BASE_ID_HEADING + 2);

        private Item itemAt(int pos) {
            return items.get(pos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return itemAt(pos);
        }

        @Override
        public long getItemId(int pos) {
            return itemAt(pos).itemId;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return itemAt(pos).createView(parent);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * createView inflates once and keeps the view, so onBind runs only on the first call and
         * later calls return the same View whatever root is passed.
         */
        static abstract class Item {

            final int itemId;
            private final int layoutId;
            private View view;

            public Item(int itemId) {
                this.itemId = itemId;

                layoutId = 0;
            }

            final View createView(ViewGroup root) {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)root.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(layoutId, root, false);
                    onBind(view);
                }
                return view;
            }

            protected void onBind(View view) {
            }
        }

        static class Heading extends Item {

            private final String text;

            Heading(int id) {
                super(id);
                text = "";
            }

            /**
             * Sets the heading text, which the constructor fixes as an empty string.
             */
            @Override
            public final void onBind(View view) {
                ((TextView)view).setText(text);
            }
        }

        static class TextColumn extends Item {

            TextColumn(int id) {
                super(id);
            }

            @Override
            public final void onBind(View view) {
            }

            public static void setContent() {}
        }
    }

    /**
     * True when any bit of the joystick source class is set, a looser test than the all-bits check
     * in getGameControllerIds.
     */
    static boolean isJoystick (int source)
    {
        return ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0);
    } // end isJoystick

    class DeviceListener implements InputManager.InputDeviceListener {

        // Whenever a new input device is connected, cache its state.
        @Override
        public void onInputDeviceAdded(int deviceId) {
            getDeviceState (deviceId);
        }

        // Drop the cached state of a removed device.
        @Override
        public void onInputDeviceRemoved(int deviceId) {
            InputDeviceState state = deviceStates.get (deviceId);
            if (state != null)
                deviceStates.remove (deviceId);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            InputDeviceState state = deviceStates.get (deviceId);

            // Rebuilds the state only for devices already cached, so their axis list is reread;
            // uncached devices stay uncached.
            if (state != null)
            {
                deviceStates.remove (deviceId);
                Input.this.getDeviceState (deviceId);
            } // end if
        }
    } // end DeviceListener

    DeviceListener deviceListener;

    /**
     * run calls setImmersiveMode on AppContext.mOwnerActivity, not on the stored input's context.
     */
    static class ImmersiveModeRunnable implements Runnable {

        final Input input;

        ImmersiveModeRunnable(Input input) {
            this.input = input;
        }

        @Override
        public void run() {
            AppContext.mOwnerActivity.setImmersiveMode();
        }
    }
} // end Input
