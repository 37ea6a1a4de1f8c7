/*
 * Shows the game's alert dialogs on a started game and presses their buttons: the raised-error
 * dialog, the exit popup, and the error dialog whose answer the engine's thread waits for.
 * latest() idles the main looper first so that dialogs posted to it exist before the newest is
 * read, and click() idles again so the button's work has run.
 */
package com.quanonia.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.quanonia.engine.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    MainActivity activity;

    @Before
    public void start() throws Exception
    {
        activity = Launch.startGame().get();
    }

    @After
    public void reset()
    {
        // errorDialogReturnCodes sets this static flag to true, so it is put back for the next
        // test.
        AppContext.mKarismaInitDone = false;
    }

    private static AlertDialog latest()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void raisedErrorShowsMessageAndQuitEndsTheGame()
    {
        AppContext.onRaiseError("Save data is damaged");
        AlertDialog dialog = latest();
        assertEquals("Save data is damaged", message(dialog));
        assertFalse(activity.isFinishing());
        // The positive button is the one expected to end the game.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitPopupShowsOnceAndNoLetsItShowAgain()
    {
        AppContext.ShowPopupExitGame();
        AlertDialog first = latest();
        // While the popup is open, a second request is expected to show nothing new.
        AppContext.ShowPopupExitGame();
        assertSame(first, latest());
        assertEquals("Exit", message(first));

        // The negative button closes it and lets the next request build a new dialog; only the
        // positive one finishes the activity.
        click(first, DialogInterface.BUTTON_NEGATIVE);
        AppContext.ShowPopupExitGame();
        AlertDialog second = latest();
        assertNotSame(first, second);
        assertFalse(activity.isFinishing());
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private FutureTask<Integer> fromEngineThread(String msg)
    {
        // onNativeAssertFailed blocks until the dialog is answered or timed out, so it runs on its
        // own thread and its return value is read through the FutureTask.
        FutureTask<Integer> call = new FutureTask<>(() -> AppContext.onNativeAssertFailed(msg));
        new Thread(call).start();
        return call;
    }

    @Test
    public void errorDialogReturnCodes() throws Exception
    {
        // Before the engine is up nothing waits: 0 at once.
        assertEquals(0, activity.showErrorDialog("early", true, true));
        try
        {
            // Before init the exception dialog is expected to show and the call to throw, while
            // the game stays open until Quit.
            AppContext.onNativeException("native crash");
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("native crash", message(latest()));
            assertFalse("the game waits for Quit", activity.isFinishing());
        }

        // After it, the engine's thread waits for Continue (0) or gives up after 2 s (2).
        AppContext.mKarismaInitDone = true;
        AlertDialog before = latest();
        FutureTask<Integer> answered = fromEngineThread("assert: index < size");
        // The dialog is posted from another thread, so the test polls until one differs from the
        // dialog seen before.
        AlertDialog dialog;
        while ((dialog = latest()) == before)
            Thread.sleep(10);
        assertEquals("assert: index < size", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, (int) answered.get());

        // Nobody answers this one, so the 2-second wait runs out and 2 comes back.
        assertEquals(2, (int) fromEngineThread("assert: unanswered").get());
    }
}
