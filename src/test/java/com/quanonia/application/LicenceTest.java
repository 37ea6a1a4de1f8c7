package com.quanonia.application;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.android.vending.licensing.mLicenseCheckerCallback;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    @Test
    public void licenceCheckAtStartHidesTheGameAndItsDialogExits() throws Exception
    {
        // A new process starts with no activity remembered.
        ReflectionHelpers.setStaticField(mLicenseCheckerCallback.class, "sActivity", null);
        ReflectionHelpers.setStaticField(KrmListeners.class, "gActivity", null);
        Launch.placeExpansionFile(RuntimeEnvironment.getApplication(), "readme.txt", new byte[] {1});

        MainActivity activity = Launch.startGame(Launch.launcherIntent()).get();

        assertEquals(View.GONE, activity.contentFrame.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error reason: 1", shadowOf(dialog).getTitle().toString());
        assertEquals("This copy of the game is not licensed.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
