/*
 * Static bridge between the Android activity and a native library. init loads the library, hands
 * intent extras and words from a prefs file to nativeInit, copies assets into the native working
 * folder and builds the vibration buffers. Most other methods need no instance and rely on
 * mOwnerActivity, which init sets once, for system services, dialogs and UI-thread work. Native
 * code calls back through the public static methods for vibration, clipboard, toasts, error
 * dialogs, chooser intents and version or APK checksum strings. Each UpdateJava call drains
 * pending IAPManager pairs and counts ticks toward delivering a launch notification payload.
 */
package com.quanonia.application;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Pair;
import android.view.Surface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppContext {
    /**
     * Created as the last step of init, so it is null until then; HasAmplitudeVibration and
     * PlayVibration dereference it without a check.
     */
    static VibrationData vData;
    static final Object glMutex = new Object();
    static boolean permissionsChecked;
    static boolean mKarismaInitDone;
    public static float sRenderScaleFactor = 1.0f;
    /**
     * Set together with sRenderScaleFactor by SetRenderScale to mark that factor as pending;
     * nothing in this class clears it.
     */
    public static boolean sQueuedRenderScale;
    static int mWidth;
    static int mHeight;
    /**
     * Multiplies mWidth and mHeight in getWidth and getHeight; nothing here changes it from 1.0.
     */
    static float mScaleFactor = 1.0f;
    public static MainActivity mOwnerActivity;
    /**
     * Value of the "aJSONPayload" launch extra captured by init, delivered and cleared by
     * UpdateJava.
     */
    private static String mNotificationPayload;
    /**
     * Call counter for UpdateJava; the payload goes out only on a call where it equals exactly
     * 256.
     */
    private static int gTicks;

    public static void ActivateStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    // Copies top-level asset files into the working folder when missing or of a different size.
    private static void ConfigAssets() {
        int i = 0;
        try {
            AssetManager assets = mOwnerActivity.getApplicationContext().getAssets();
            // Only the asset root is listed, so files inside asset subfolders are never copied.
            String[] assetNames = assets.list("");
            byte[] buffer = new byte[65536];
            String workingFolder = getWorkingFolder();
            File file = new File(workingFolder);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdir();
            }
            int length = assetNames.length;
            while (i < length) {
                String name = assetNames[i];
                String targetName;
                // An entry with no children is treated as a file; folders are skipped.
                if (assets.list(name).length == 0) {
                    // Assets stored as "<name>.changed.mp3" are written out as "<name>"
                    if (name.endsWith(".changed.mp3")) {
                        // 12 is the length of ".changed.mp3", so "intro.changed.mp3" becomes
                        // "intro".
                        targetName = name.substring(0, name.length() - 12);
                    } else {
                        targetName = name;
                    }
                    AssetFileDescriptor descriptor = assets.openFd(name);
                    File target = new File(workingFolder, targetName);
                    // Files whose size matches the asset are kept, so a changed asset of identical
                    // length is not recopied.
                    if (!target.exists() || target.length() != descriptor.getLength()) {
                        InputStream input = assets.open(name, AssetManager.ACCESS_STREAMING);
                        OutputStream output = new FileOutputStream(target);
                        while (true) {
                            int read = input.read(buffer, 0, 65536);
                            if (read <= 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                        output.close();
                        input.close();
                    }
                }
                i++;
            }
        } catch (IOException e) {
        }
    }

    public static NotificationChannel CreateNotificationChannel() {
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mOwnerActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "com.quanonia.afterpulse";
            NotificationChannel existingChannel = notificationManager.getNotificationChannel(channelId);
            // A channel still named "ANDROID CHANNEL" is deleted and rebuilt; any other existing
            // channel is reused, and a missing one stays null so it gets created below.
            if (existingChannel == null || existingChannel.getName().toString().compareTo("ANDROID CHANNEL") != 0) {
                notificationChannel = existingChannel;
            } else {
                notificationManager.deleteNotificationChannel(existingChannel.getId());
            }
            if (notificationChannel == null) {
                NotificationChannel newChannel = new NotificationChannel(channelId, mOwnerActivity.getResources().getString(com.quanonia.karisma.R.string.APP_NAME), NotificationManager.IMPORTANCE_DEFAULT);
                newChannel.enableLights(true);
                newChannel.enableVibration(true);
                newChannel.setLockscreenVisibility(2);
                newChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(newChannel);
                return newChannel;
            }
        }
        return notificationChannel;
    }

    public static void ExitApplication() {
        mOwnerActivity.quitApp();
    }

    // Combines the CRCs of the native library and classes.dex inside the APK.
    public static String GetApplicationIntegrityCode() {
        String dexCrc = FileSystemUtils.GetAPKEntryCRC("classes.dex");
        String libCrc = "";
        // ABIs are tried in the device's preference order and the first one with a non-empty CRC
        // wins.
        for (String abi : Build.SUPPORTED_ABIS) {
            libCrc = FileSystemUtils.GetAPKEntryCRC("lib/" + abi + "/" + GetLibName());
            if (!libCrc.isEmpty()) {
                break;
            }
        }
        // Both CRCs give "lib-dex"; a missing library or dex replaces the whole result with a
        // marker, e.g. only dex found gives "NULL_LIB_SO" with no dex CRC attached.
        return !libCrc.isEmpty() && !dexCrc.isEmpty() ? libCrc + "-" + dexCrc
                : libCrc.isEmpty() && !dexCrc.isEmpty() ? "NULL_LIB_SO"
                : !libCrc.isEmpty() && dexCrc.isEmpty() ? "NULL_CLASSES_DEX" : "NULL_LIB_SO-NULL_CLASSES_DEX";
    }

    public static String GetBundleId() {
        return mOwnerActivity.getApplicationContext().getPackageName();
    }

    public static String GetInstalledTextures() {
        String installedTextures = MainActivity.GetMetaData("installed-textures");
        return installedTextures != null ? installedTextures : "";
    }

    public static String GetLibName() {
        return "librealpunch.so";
    }

    public static String GetVersionNumber() {
        try {
            return mOwnerActivity.getPackageManager().getPackageInfo(mOwnerActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The stack trace is printed and "1.0" stands in when the package cannot be found.
            return "1.0";
        }
    }

    public static native void GuestRegistComplete(int result, String data);

    @SuppressLint("NewApi")
    public static boolean HasAmplitudeVibration() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vData.vibrator != null && vData.vibrator.hasAmplitudeControl();
    }

    // Each hex digit of the pattern sets the amplitude of one step of the given length.
    @SuppressLint("NewApi")
    public static int PlayVibration(String pattern, int stepMillis, float strength) {
        int duration = 0;
        // Without amplitude control, or below Android O, nothing vibrates and 0 is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vData.vibrator != null && vData.vibrator.hasAmplitudeControl()) {
            pattern = pattern.toUpperCase();
            String hexDigits = "0123456789ABCDEF";
            int length = pattern.length();
            // The buffers only grow to fit the longest pattern seen; they never shrink.
            if (length > vData.capacity) {
                vData.amplitudes = new int[length];
                vData.timings = new long[length];
                vData.capacity = length;
            }
            while (duration < length) {
                // Digit index plus one out of 16 scales 255, so at strength 1.0 "F" gives 255 and
                // "0" gives 16; a non-hex character gives index -1 and thus 0.
                vData.amplitudes[duration] = Math.round(((hexDigits.indexOf(pattern.charAt(duration)) + 1) / 16.0f) * 255.0f * strength);
                vData.timings[duration] = stepMillis;
                duration++;
            }
            // The whole buffer is passed, so slots beyond the pattern length must hold zero
            // timings.
            vData.vibrator.vibrate(VibrationEffect.createWaveform(vData.timings, vData.amplitudes, -1));
            // E.g. pattern "8F4" with 50 ms steps returns 150.
            duration = length * stepMillis;
            // Zeroing after the call keeps unused tail slots at zero for the next, shorter
            // pattern.
            Arrays.fill(vData.amplitudes, 0);
            Arrays.fill(vData.timings, 0L);
        }
        return duration;
    }

    public static boolean SetCopyToClipboard(String str) {
        if (MainActivity.mClipboard == null) {
            return false;
        }
        MainActivity.mClipboard.setPrimaryClip(ClipData.newPlainText("label", str));
        return true;
    }

    public static void SetRenderScale(float f) {
        // Only records the factor and raises the pending flag; no rendering change happens here.
        sQueuedRenderScale = true;
        sRenderScaleFactor = f;
    }

    static void SetWidthHeightScreen(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static boolean ShowApplicationLog() {
        return false;
    }

    public static void ShowPopupExitGame() {
        // The flag is set before posting so repeated calls queue the alert once; nothing here
        // resets it.
        if (!mOwnerActivity.exitDialogShown) {
            mOwnerActivity.exitDialogShown = true;
            mOwnerActivity.runOnUiThread(mOwnerActivity.showExitAlert);
        }
    }

    public static void ToastMsg(String str) {
        Toast.makeText(mOwnerActivity, str, Toast.LENGTH_SHORT).show();
    }

    public static void UpdateJava() {
        IAPManager iapManager = mOwnerActivity.iapManager;
        if (IAPManager.pairList.size() > 0) {
            List list = IAPManager.pairList;
            // Only when the newest pair has first equal to 3 and a non-empty second is the worker
            // thread started, and workerStarted keeps it to one thread.
            if (((Integer) ((Pair) list.get(list.size() - 1)).first).intValue() == 3) {
                list = IAPManager.pairList;
                if (((String) ((Pair) list.get(list.size() - 1)).second).compareTo("") != 0 && !iapManager.workerStarted) {
                    iapManager.workerStarted = true;
                    new Thread(new IAPManager.WorkerTask(iapManager)).start();
                }
            }
        }
        // Runs until pairList is empty, so it ends only if processPendingPair removes entries.
        while (IAPManager.pairList.size() > 0) {
            IAPManager.processPendingPair();
        }
        // With gTicks starting at 0, the payload is sent on the 257th call, then the counter
        // restarts.
        if (mNotificationPayload != null && gTicks == 256) {
            KrmListeners.SendPushReceiverResult(mNotificationPayload);
            gTicks = 0;
            mNotificationPayload = null;
        }
        gTicks++;
    }

    static Intent generateCustomChooserIntent(Intent intent, String[] excludedPackages) {
        List<Intent> intents = new ArrayList<>();
        List<HashMap<String, String>> entries = new ArrayList<>();
        // The query copies only action and MIME type, so data, extras and explicit components of
        // the input do not narrow the matches.
        Intent queryIntent = new Intent(intent.getAction());
        queryIntent.setType(intent.getType());
        List<ResolveInfo> resolveInfos = mOwnerActivity.getPackageManager().queryIntentActivities(queryIntent, 0);
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                // Entries without activityInfo and any package in excludedPackages are dropped.
                if (!(resolveInfo.activityInfo == null || Arrays.asList(excludedPackages).contains(resolveInfo.activityInfo.packageName))) {
                    HashMap<String, String> app = new HashMap<>();
                    app.put("packageName", resolveInfo.activityInfo.packageName);
                    app.put("className", resolveInfo.activityInfo.name);
                    app.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(mOwnerActivity.getPackageManager())));
                    entries.add(app);
                }
            }
            // When every match was excluded, a plain chooser over the original intent is returned.
            if (entries.isEmpty()) {
                return Intent.createChooser(intent, "Mail");
            }
            // Sorting by visible label fixes the order the choices are presented in.
            Collections.sort(entries, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> map, HashMap<String, String> other) {
                    return map.get("simpleName").compareTo(other.get("simpleName"));
                }
            });
            for (HashMap<String, String> entry : entries) {
                Intent targetIntent = (Intent) intent.clone();
                targetIntent.setPackage(entry.get("packageName"));
                targetIntent.setClassName(entry.get("packageName"), entry.get("className"));
                intents.add(targetIntent);
            }
            // The last sorted target becomes the chooser's main intent and the rest ride along as
            // EXTRA_INITIAL_INTENTS.
            Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1), "Mail");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
            return chooser;
        }
        return Intent.createChooser(intent, "Mail");
    }

    public static int getHeight() {
        // Truncates after scaling, e.g. height 1080 at scale 0.75 gives 810.
        return (int) (mHeight * mScaleFactor);
    }

    public static int getWidth() {
        return (int) (mWidth * mScaleFactor);
    }

    private static String getWorkingFolder() {
        return nativeGetWorkingFolder();
    }

    public static void init(MainActivity mainActivity) {
        try {
            // Only the first call does any work; mOwnerActivity is assigned before anything can
            // throw, so a failed run is not retried by a later call.
            if (mOwnerActivity == null) {
                mOwnerActivity = mainActivity;
                // Characters 3 to 11 of "librealpunch.so" give "realpunch", and loadLibrary adds
                // the "lib" prefix and ".so" suffix back.
                System.loadLibrary(GetLibName().substring(3, 12).toLowerCase());
                String[] fileList = mOwnerActivity.fileList();
                Bundle extras = mOwnerActivity.getIntent().getExtras();
                List<String> args = new ArrayList<String>();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value != null) {
                            if (key.compareTo("aJSONPayload") == 0) {
                                // This extra is held back for UpdateJava instead of being passed
                                // to native code; every other non-null extra becomes a key then
                                // value pair in args.
                                mNotificationPayload = value.toString();
                            } else {
                                args.add(key);
                                args.add(value.toString());
                            }
                        }
                    }
                }
                for (String fileName : fileList) {
                    if (fileName.compareTo("commandlineeditor.prefs") == 0) {
                        // Lines are joined with no separator, so the last word of one line and the
                        // first of the next merge.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(mOwnerActivity.openFileInput("commandlineeditor.prefs")));
                        String readLine;
                        String content = "";
                        do {
                            readLine = bufferedReader.readLine();
                            if (readLine != null) {
                                content = content + readLine;
                            }
                        } while (readLine != null);
                        // Splitting on single spaces turns runs of spaces into empty arguments,
                        // e.g. "-a  1" gives "-a", "", "1".
                        args.addAll(Arrays.asList(content.split("[ ]")));
                        bufferedReader.close();
                    }
                }
                nativeInit(args.toArray(new String[0]));
                // Runs after the library load and nativeInit because ConfigAssets asks native code
                // for the working folder.
                ConfigAssets();
                // Built last, so a failure earlier in init leaves vData null.
                vData = new VibrationData(mOwnerActivity);
            }
        } catch (Error e) {
        } catch (Exception e2) {
        }
    }

    static void initKarisma() {
        nativeInitKarisma();
        mKarismaInitDone = true;
    }

    public static native void nativeCreateDisplay();

    public static native void nativeCreateGLSurface(Surface surface);

    public static native void nativeDestroyGLSurface();

    public static native void nativeEndKarisma();

    private static native String nativeGetWorkingFolder();

    private static native void nativeInit(String[] args);

    private static native void nativeInitKarisma();

    public static native void nativeRenderFrame();

    private static native void nativeResize(int width, int height);

    public static native void nativeSendLogParams(boolean enabled);

    public static native String nativeTranslate(String str);

    public static native int nativeURLCallback(int id, String str);

    private static native void nativeUpdateKarisma();

    private static native void nativeUpdateSound(short[] samples, int count);

    private static native void nativeUpdateSoundIn(byte[] data, int count);

    public static int onNativeAssertFailed(String str) {
        // The dialog result is returned only after quitApp has been requested.
        int result = mOwnerActivity.showErrorDialog(str, false, true);
        mOwnerActivity.quitApp();
        return result;
    }

    public static void onNativeException(String str) {
        mOwnerActivity.showErrorDialog(str, false, false);
        // Throws on the calling thread after the dialog is requested, so control does not return
        // to native code normally.
        throw new RuntimeException(str);
    }

    public static void onRaiseError(String str) {
        mOwnerActivity.showErrorDialog(str, true, false);
    }

    public static void resize(int width, int height) {
        nativeResize(width, height);
    }

    static void updateSound(short[] samples, int count) {
        // count is capped at the array length, e.g. 512 samples with count 1024 passes 512.
        if (samples.length < count) {
            nativeUpdateSound(samples, samples.length);
        } else {
            nativeUpdateSound(samples, count);
        }
    }

    static void updateSoundIn(byte[] data, int count) {
        if (data.length < count) {
            nativeUpdateSoundIn(data, data.length);
        } else {
            nativeUpdateSoundIn(data, count);
        }
    }

    // Reusable buffers for waveform vibrations.
    static class VibrationData {
        /**
         * Initial buffer size; PlayVibration raises it for longer patterns.
         */
        int capacity = 124;
        Vibrator vibrator;
        int[] amplitudes;
        long[] timings;

        VibrationData(Context context) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            amplitudes = new int[capacity];
            timings = new long[capacity];
        }
    }
}
