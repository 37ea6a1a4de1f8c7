/*
 * Tests the start-up jobs of MainActivity. They cover how arguments are built from intent extras
 * and a preferences file, immersive mode, the splash timing and a shutdown broadcast. They also
 * cover the storage permission round trip through app settings, the synchronous permission query,
 * and how focus and pause/resume drive sound feeding, sensors and video. start always places an
 * expansion file first, so the data check passes unless a test says otherwise.
 */
package com.quanonia.application;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest
{
    /**
     * Robolectric's application for the current test, used for files, broadcasts, services and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> start(Intent intent) throws Exception
    {
        Launch.placeExpansionFile(app, "readme.txt", new byte[] {1});
        return Launch.startGame(intent);
    }

    @Test
    public void startPassesPrefsAfterExtrasShowsSplashAndEndsOnShutdownBroadcast() throws Exception
    {
        // The file holds "-w 800" and " -fast" on two lines. nativeInit gets the extras first,
        // then these words split on whitespace: level, 3, -w, 800, -fast.
        try (FileOutputStream prefs = app.openFileOutput("commandlineeditor.prefs", Context.MODE_PRIVATE))
        {
            prefs.write("-w 800\n -fast".getBytes("UTF-8"));
        }
        MainActivity activity = start(Launch.launcherIntent().putExtra("level", "3")).get();
        assertArrayEquals(new String[] {"level", "3", "-w", "800", "-fast"}, (String[]) Engine.last("nativeInit").arg(0));

        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are compared, so other visibility flags may also be set.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        // the splash is the first dialog; the licence dialog follows it
        AlertDialog splash = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // Still showing after 3000 ms and gone by 3500 ms, so the splash closes somewhere between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(splash.isShowing());

        // The shutdown action is the package name plus ".action.SHUTDOWN", and handling it
        // finishes the activity.
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.SHUTDOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStoragePermissionShowsSettingsDialog() throws Exception
    {
        // a check file left in the obb folder counts as no write access there
        new File(app.getObbDir(), "obb_folder_check.txt").createNewFile();
        MainActivity activity = start(Launch.launcherIntent()).get();
        // The first permission report to the engine is false, and both storage permissions are
        // requested together.
        assertEquals(false, Engine.calls("nativePermissionCheckedOk").get(0).arg(0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // With both denied, a "Permission needed" dialog appears. Its positive button opens this
        // app's details page in Settings for a result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // back from settings with storage still denied: the dialog shows again
        activity.onActivityResult(settings.requestCode, 0, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Coming back while still denied sends no new permission report.
        assertEquals(1, Engine.calls("nativePermissionCheckedOk").size());

        // allowed there: the game goes on
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onActivityResult(settings.requestCode, 0, null);
        // Once granted, coming back from settings reports true and the data step follows.
        assertEquals(true, Engine.last("nativePermissionCheckedOk").arg(0));
        assertTrue(Engine.count("nativeDataOk") > 0);
    }

    @Test
    public void askForPermissionsSyncAnswersFromGrants() throws Exception
    {
        MainActivity activity = start(Launch.launcherIntent()).get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // isGranted is true only if every listed permission is granted, so adding the ungranted
        // camera makes it false.
        assertTrue(MainActivity.isGranted(Manifest.permission.RECORD_AUDIO));
        assertFalse(MainActivity.isGranted(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}));
        assertTrue(MainActivity.AskForPermissionsSync(new String[] {Manifest.permission.RECORD_AUDIO}));

        // on the main thread nothing waits: false now, the request is posted
        assertFalse(MainActivity.AskForPermissionsSync(new String[] {Manifest.permission.CAMERA}));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // A granted answer sets the shared result to 1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, MainActivity.REQUEST_PERMISSION_RESULT);

        // a request interrupted with no results ends the wait refused
        MainActivity.AskForPermissionsSync(new String[] {Manifest.permission.CAMERA});
        // Empty permission and result arrays stand for an interrupted request and set the result
        // to -1.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(-1, MainActivity.REQUEST_PERMISSION_RESULT);
    }

    @Test
    public void focusAndLifecycleResizeFramePauseSoundSensorsAndVideo() throws Exception
    {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        ActivityController<MainActivity> controller = start(Launch.launcherIntent());
        MainActivity activity = controller.get();

        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) activity.contentFrame.getLayoutParams();
        // The content frame is sized to AppContext's width and height, and its width is not less
        // than its height.
        assertEquals(AppContext.mWidth, frame.width);
        assertEquals(AppContext.mHeight, frame.height);
        assertTrue(frame.height > 0 && frame.width >= frame.height);

        AudioThread.StartAudioThread();
        // Focus is lost, gained, lost and gained again. Each gain after a loss feeds sound once,
        // giving 2 feeds, and GetFocus is false after the second loss.
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false);
        assertFalse(MainActivity.GetFocus());
        activity.onWindowFocusChanged(true);
        assertEquals("fed on each focus after a loss", 2, Engine.count("nativeUpdateSound"));

        VideoViewer viewer = activity.videoViewer;
        // The play request is posted, so the looper runs before the pause is checked.
        VideoViewer.PlayVideo("intro", 0, 0, 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        // Pause unregisters the accelerometer listener and stops the video. Resume registers the
        // listener again and restarts the video.
        controller.pause();
        assertFalse(shadowSensors.hasListener(activity, accelerometer));
        assertEquals(ShadowVideoView.STOP, shadowOf(viewer.videoView).getCurrentVideoState());
        controller.resume();
        assertTrue(shadowSensors.hasListener(activity, accelerometer));
        assertEquals(ShadowVideoView.START, shadowOf(viewer.videoView).getCurrentVideoState());
        controller.pause();
    }
}
