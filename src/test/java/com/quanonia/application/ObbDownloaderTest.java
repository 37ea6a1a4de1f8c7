/*
 * Checks that a launch without an expansion file starts the OBB downloader for a result and does
 * not report data as ready. cancelDownloader stands in for the system: it runs the started
 * activity, reads its status text, cancels it, and returns the result to MainActivity. Each cancel
 * makes MainActivity check for the file again, and once the file exists, data is reported and no
 * further downloader is started.
 */
package com.quanonia.application;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.quanonia.application.obbdownloader.OBBDownloaderActivity;
import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;
import com.quanonia.obb_downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest
{
    /** The host's part: runs the downloader MainActivity started, shows its state, presses cancel. */
    private static String cancelDownloader(MainActivity main)
    {
        // MainActivity starts the downloader with request code 5555.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5555, started.requestCode);
        // The downloader is built from the exact intent MainActivity sent, so it sees the same
        // extras.
        OBBDownloaderActivity downloader = Robolectric.buildActivity(OBBDownloaderActivity.class, started.intent).setup().get();
        // Pending main-looper work runs first so the status text has settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String state = ((TextView) downloader.findViewById(R.id.statusText)).getText().toString();
        downloader.findViewById(R.id.cancelButton).performClick();
        assertTrue(downloader.isFinishing());
        // Returning the downloader's result code and intent to MainActivity triggers its next
        // check for the file.
        shadowOf(main).receiveResult(started.intent, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
        return state;
    }

    @Test
    public void missingExpansionFileOpensDownloaderWhoseCancelChecksAgain() throws Exception
    {
        MainActivity main = Launch.startGame(Launch.launcherIntent()).get();
        assertEquals(0, Engine.count("nativeDataOk"));

        // With no file, the downloader's status shows the unlicensed-failure string, and data is
        // still not reported.
        assertEquals(main.getString(R.string.state_failed_unlicensed), cancelDownloader(main));
        assertEquals(0, Engine.count("nativeDataOk"));

        // Still missing: the downloader opens again. Once the file is there, the data is ready.
        Launch.placeExpansionFile(main, "readme.txt", new byte[] {1});
        cancelDownloader(main);
        assertTrue(Engine.count("nativeDataOk") > 0);
        // Null here means the second cancel found the file and opened no further downloader.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
