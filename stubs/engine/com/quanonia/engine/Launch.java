// The start: does the host's part and no more. It puts an expansion file where the store would,
// starts MainActivity under Robolectric with the launcher intent, lets the main looper run, and
// prints what the engine received and the dialogs on screen. Run it with
//   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
// Tests use its helpers to start the game the same way.
package com.quanonia.engine;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.licensing.mLicenseCheckerCallback;
import com.quanonia.application.AppContext;
import com.quanonia.application.KrmListeners;
import com.quanonia.application.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
    /** The expansion file's path, as the store lays it down for this version. */
    public static File expansionFile(Context context)
    {
        String pkg = context.getPackageName();
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.20914003." + pkg + ".obb");
    }

    /** Writes an expansion file: a zip whose entries are stored, as the store's files are. */
    public static File placeExpansionFile(Context context, String entryName, byte[] content) throws IOException
    {
        File file = expansionFile(context);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            ZipEntry entry = new ZipEntry(entryName);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(content.length);
            CRC32 crc = new CRC32();
            crc.update(content);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        return file;
    }

    /** Launcher intent for the game, as the home screen sends it. */
    public static Intent launcherIntent()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).setClassName(context, MainActivity.class.getName());
        return intent;
    }

    /** Starts the game from the launcher, with an expansion file in place. */
    public static ActivityController<MainActivity> startGame() throws IOException
    {
        placeExpansionFile(RuntimeEnvironment.getApplication(), "readme.txt", new byte[] {1});
        return startGame(launcherIntent());
    }

    /**
     * Starts MainActivity with the intent through create, start, resume and window focus, and
     * runs the main looper. The engine is a fresh process for each start: the log, the owner of
     * AppContext, its tick count and the activity KrmListeners and the licence check remember are
     * cleared first.
     */
    public static ActivityController<MainActivity> startGame(Intent intent)
    {
        return startGame(intent, new StandInBillingService(RuntimeEnvironment.getApplication()));
    }

    /**
     * Starts the game as startGame(intent) does, with the given Play Store billing service
     * registered for its bind intent, as the Play Store is there on a device; null: no Play Store.
     */
    public static ActivityController<MainActivity> startGame(Intent intent, IBinder billingService)
    {
        if (billingService != null)
        {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ComponentName component = new ComponentName("com.android.vending", StandInBillingService.class.getName());
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, billingService);
        }
        Engine.clear();
        AppContext.mOwnerActivity = null;
        ReflectionHelpers.setStaticField(AppContext.class, "gTicks", 0);
        ReflectionHelpers.setStaticField(KrmListeners.class, "gActivity", null);
        ReflectionHelpers.setStaticField(mLicenseCheckerCallback.class, "sActivity", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        controller.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The Play Store's purchase screen that the game opened ends cancelled: its result goes back to the game. */
    public static void closePurchaseScreen(MainActivity activity)
    {
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws IOException
    {
        placeExpansionFile(RuntimeEnvironment.getApplication(), "readme.txt", "expansion data".getBytes("UTF-8"));
        MainActivity activity = startGame(launcherIntent()).get();
        for (int tick = 0; tick < 3; tick++)
            AppContext.UpdateJava();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("--- the engine received:");
        for (Engine.Call call : Engine.calls())
            System.out.println("  " + call);
        System.out.println("--- dialogs on screen:");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (!dialog.isShowing())
                continue;
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("  " + dialog.getClass().getSimpleName() + ": " + (message != null ? "\"" + message.getText() + "\"" : "(no message)"));
        }
        System.out.println("--- activity " + activity.getClass().getName() + (activity.isFinishing() ? " finishing" : " running"));
    }
}
