/*
 * Starts the game through Launch before each test and checks what AppContext and MainActivity
 * report about the installed app: version, bundle id, texture format, installer, landscape size,
 * render scale, strict mode, integrity code, the mail chooser and the hand-off of queued purchase
 * results. Between assertions the tests edit the package info through Robolectric's package
 * manager shadow, which changes what that code reads.
 */
package com.quanonia.application;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.os.StrictMode;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest
{
    MainActivity activity;
    PackageManager pm;

    @Before
    public void start() throws Exception
    {
        activity = Launch.startGame().get();
        pm = activity.getPackageManager();
    }

    @Test
    public void versionBundleTexturesInstallerSizesScaleAndStrictMode()
    {
        assertEquals("2.9.14", AppContext.GetVersionNumber());
        assertEquals("com.quanonia.afterpulse", AppContext.GetBundleId());
        assertEquals("etc2", AppContext.GetInstalledTextures());
        // With the application's meta-data set to null, the texture query is expected to return an
        // empty string rather than fail.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertEquals("no meta-data at all", "", AppContext.GetInstalledTextures());
        // The installer check is expected to pass only once com.android.vending is recorded as
        // this package's installer.
        assertFalse(MainActivity.verifyInstaller());
        pm.setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertTrue(MainActivity.verifyInstaller());

        // The landscape size of the default 320 x 470 screen.
        assertArrayEquals(new int[] {470, 320}, new int[] {AppContext.getWidth(), AppContext.getHeight()});
        // Setting a scale is expected only to queue it, which raises sQueuedRenderScale.
        AppContext.SetRenderScale(0.5f);
        assertTrue(AppContext.sQueuedRenderScale);

        AppContext.ActivateStrictMode();
        assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        // Both policies go back to LAX so strict mode does not carry into later tests.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    @Test
    public void integrityCodeJoinsTheCrcsOfLibraryAndDex() throws Exception
    {
        // APKEntryCRC is reset before each case so that the result depends on the zip that
        // sourceDir names.
        ReflectionHelpers.setStaticField(FileSystemUtils.class, "APKEntryCRC", null);
        // arm64-v8a is listed first, but the zip holds only the armeabi-v7a library, which is
        // still expected to be found; the code is the library's CRC in hex, a dash, then the CRC
        // of classes.dex in hex.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.sourceDir =
                FilesNetworkTest.zip("lib/armeabi-v7a/librealpunch.so", "ELF", "classes.dex", "dex").getPath();
        assertEquals(Long.toHexString(FilesNetworkTest.crc("ELF")) + "-" + Long.toHexString(FilesNetworkTest.crc("dex")), AppContext.GetApplicationIntegrityCode());

        ReflectionHelpers.setStaticField(FileSystemUtils.class, "APKEntryCRC", null);
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.sourceDir =
                FilesNetworkTest.zip("classes.dex", "dex").getPath();
        // With no library entry the expected result is the marker NULL_LIB_SO, not half a code.
        assertEquals("NULL_LIB_SO", AppContext.GetApplicationIntegrityCode());
    }

    @Test
    public void mailChooserSortsByLabelAndLeavesOutExcludedApps()
    {
        for (String app : new String[] {"Bmail", "Spam", "Amail"})
        {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com." + app.toLowerCase();
            info.activityInfo.name = "Send";
            info.activityInfo.nonLocalizedLabel = app;
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
        }
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_SUBJECT, "Bug");

        // com.spam is left out by package name, so only Amail and Bmail remain; Bmail is expected
        // as the main intent, still carrying the original subject, and Amail as the only initial
        // intent.
        Intent chooser = AppContext.generateCustomChooserIntent(mail, new String[] {"com.spam"});
        Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.bmail", main.getPackage());
        assertEquals("Bug", main.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, others.length);
        assertEquals("com.amail", ((Intent) others[0]).getPackage());
    }

    @Test
    public void updateTickHandsPendingPurchaseResultsToTheEngine()
    {
        // pairList is static and outlives a test, so it is emptied first.
        IAPManager.pairList.clear();
        IAPManager.variableMethod4(0, "coins");
        IAPManager.variableMethod4(7, "gems");
        // One tick is expected to drain both results oldest first, so the last native call carries
        // 7 and gems.
        AppContext.UpdateJava();
        assertTrue(IAPManager.pairList.isEmpty());
        assertEquals(2, Engine.count("nativeInappResult"));
        assertArrayEquals(new Object[] {7, "gems"}, Engine.last("nativeInappResult").args);
    }
}
