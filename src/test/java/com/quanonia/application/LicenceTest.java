/*
 * Checks the licence refusal seen on a first launch: the game content is hidden, an error dialog
 * with a fixed title and message is shown, and pressing its positive button finishes the activity.
 */
package com.quanonia.application;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

        MainActivity activity = Launch.startGame().get();

        assertEquals(View.GONE, activity.contentFrame.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error reason: 1", shadowOf(dialog).getTitle().toString());
        assertEquals("This copy of the game is not licensed.", shadowOf(dialog).getMessage().toString());
        // The finish is posted, so the main looper has to run before isFinishing turns true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
