/*
 * Checks DeviceManager, UniqueId and AppContext on a started game: display, GPU and memory info,
 * the key chain, the stored unique id and how many device ids must still match for it, vibration
 * patterns, clipboard and toast. device() clears DeviceManager's cached ids and gives the shadows
 * a new MAC, imei and Android id, so each call acts as a different phone. amplitudes() reads back
 * what the shadow vibrator last played.
 */
package com.quanonia.application;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ClipboardManager;
import android.os.Environment;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quanonia.engine.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    MainActivity activity;

    @Before
    public void start() throws Exception
    {
        activity = Launch.startGame().get();
    }

    @Test
    public void deviceInformationHasTheRealResolutionAndEngineGpu()
    {
        // dInfo is cleared so the information is gathered anew instead of taken from an earlier
        // test.
        ReflectionHelpers.setStaticField(DeviceManager.class, "dInfo", null);
        DeviceInfo info = DeviceManager.getAndroidDeviceInformation();
        // the display's real 320 x 470, not the engine's landscape frame
        assertArrayEquals(new int[] {320, 470}, new int[] {info.displayWidth, info.displayHeight});
        assertEquals("Stand-in Renderer", info.GPU_renderer);
        // Code 1 is expected to give the platform name, and the DPI to be Robolectric's default
        // density of 160.
        assertEquals("Android", DeviceManager.GetDeviceInfo(1));
        assertEquals(160, DeviceManager.QueryDPI());

        // free memory is asked for anew on every call
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // availMem is in bytes, so 2048 × 1048576 bytes is expected back as 2048, the count in
        // MiB.
        memory.availMem = 2048L * 1048576L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(2048, DeviceManager.getAndroidDeviceInformation().availableRAM);
    }

    @Test
    public void keyChainStoresAndReadsBack()
    {
        assertTrue(DeviceManager.SetKeyChainInfo("best_score", "12500"));
        assertEquals("12500", DeviceManager.GetKeyChainInfo("best_score"));
        assertNull(DeviceManager.GetKeyChainInfo("never_set"));
    }

    /** Makes this the device with the given MAC, imei and Android id (the serial stays). */
    private void device(String mac, String imei, String androidId)
    {
        // Both caches are cleared so that the ids set below are read instead of earlier ones.
        ReflectionHelpers.setStaticField(DeviceManager.class, "deviceInfo", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "sMACAddress", null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void uniqueIdIsKeptAndRefusedOnAnotherDevice()
    {
        // Mounted storage, a cleared storage field and the phone-state permission let the id be
        // stored with the imei among the device ids.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(UniqueId.class, "uniqueIdStorage", null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device("mac-1", "imei-1", "id-1");
        assertTrue(UniqueId.SetUniqueId("first"));
        // The second call overwrites the first, and the later value is read back.
        assertTrue(UniqueId.SetUniqueId("player-42"));
        assertEquals("player-42", UniqueId.GetUniqueId());
        device("mac-2", "imei-2", "id-2");
        // With MAC, imei and Android id all changed, only the serial matches and the id is
        // refused.
        assertNull(UniqueId.GetUniqueId());

        // with no storage mounted there is nowhere to keep it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ReflectionHelpers.setStaticField(UniqueId.class, "uniqueIdStorage", null);
        assertFalse(UniqueId.SetUniqueId("player-42"));
    }

    @Test
    public void uniqueIdNeedsTheImeiOrMostIds()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(UniqueId.class, "uniqueIdStorage", null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device("mac-1", "imei-1", "id-1");
        UniqueId.SetUniqueId("player-42");

        // Four ids are stored (MAC, imei, serial, Android id); the serial always matches here.
        device("mac-1", "imei-2", "id-1");
        // MAC, serial and Android id match, three of four, so the id is kept despite the new imei.
        assertEquals("player-42", UniqueId.GetUniqueId());
        device("mac-2", "imei-1", "id-2");
        // Only imei and serial match, two of four, yet the matching imei is enough.
        assertEquals("player-42", UniqueId.GetUniqueId());
        device("mac-2", "imei-2", "id-1");
        // Serial and Android id match, also two of four, but without the imei the id is refused.
        assertNull(UniqueId.GetUniqueId());
    }

    private static List<Integer> amplitudes()
    {
        List<Integer> amplitudes = new ArrayList<>();
        // Only steps with a duration are counted; each amplitude, between 0 and 1, is scaled to
        // 0..255 and rounded, so 0.5 reads 128.
        for (Object segment : (List<?>) ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"))
            if (((StepSegment) segment).getDuration() > 0)
                amplitudes.add(Math.round(((StepSegment) segment).getAmplitude() * 255));
        return amplitudes;
    }

    @Test
    public void vibrationPatternPlaysOneStepPerHexDigit()
    {
        shadowOf(activity.getSystemService(Vibrator.class)).setHasAmplitudeControl(true);
        // Three digits at 50 ms each play for 150 ms; the expected amplitudes equal (digit + 1) /
        // 16 of full strength, so 0 gives 16, 8 gives 143 and f gives 255.
        assertEquals(150, AppContext.PlayVibration("08f", 50, 1.0f));
        assertEquals(List.of(16, 143, 255), amplitudes());
    }

    @Test
    public void vibrationAmplitudesAndBufferGrowth()
    {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // Without amplitude control nothing is played and 0 is returned.
        assertEquals(0, AppContext.PlayVibration("F", 50, 1.0f));
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasAmplitudeControl(true);
        // At strength 0.5, 7 gives 8/16 × 0.5 × 255 ≈ 64 and F gives 128; the non-hex x and -
        // become silent steps.
        AppContext.PlayVibration("7x-F", 10, 0.5f);
        assertEquals(List.of(64, 0, 0, 128), amplitudes());

        String longPattern = "F".repeat(130);
        // 130 steps of 10 ms give 1300 ms, all expected to play; the one-step pattern after it
        // must not keep any of the longer pattern's steps.
        assertEquals(1300, AppContext.PlayVibration(longPattern, 10, 1.0f));
        assertEquals(130, amplitudes().size());
        AppContext.PlayVibration("7", 10, 1.0f);
        assertEquals(List.of(128), amplitudes());
    }

    @Test
    public void clipboardAndToast()
    {
        assertTrue(AppContext.SetCopyToClipboard("FRIEND-CODE-7"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("FRIEND-CODE-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppContext.ToastMsg("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
