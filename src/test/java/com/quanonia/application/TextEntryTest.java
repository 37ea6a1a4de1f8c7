/*
 * Robolectric tests of the game's text query dialog. A query is opened through TextQueryManager's
 * static calls and the main looper is idled so that the dialog and its EditText exist. The test
 * then reads or sets the field directly and checks how the query's filters rewrite the typed text.
 * Query state is read back by id: the tests expect 1 while a query is open, 2 after OK with the
 * typed text kept, and 0 for an id that was never issued.
 */
package com.quanonia.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest
{
    private static MainActivity start() throws Exception
    {
        return Launch.startGame().get();
    }

    /** Opens a text query and returns its field once the dialog is up. */
    private static EditText field(MainActivity activity, int maxLength, String filter)
    {
        int id = TextQueryManager.NewTextQuery("Name", "Your name", "", 0, maxLength, filter);
        // Runs the work NewTextQuery posted to the main looper, so the dialog is up and
        // findQuery's editText is set before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.textQueryManager.findQuery(id).editText;
    }

    private static String typed(EditText field, CharSequence text)
    {
        field.setText(text);
        return field.getText().toString();
    }

    @Test
    public void okEndsQueryWithTypedText() throws Exception
    {
        MainActivity activity = start();
        int id = TextQueryManager.NewTextQuery("Name", "Your name", "Bob", 0, 10, "");
        assertEquals(1, TextQueryManager.IsQueryActive(id));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = activity.textQueryManager.findQuery(id).editText;
        assertEquals("Bob", field.getText().toString());

        field.setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the query reports 2 and keeps "Alice". An id that was never issued, such as id
        // + 100, reports 0.
        assertEquals(2, TextQueryManager.IsQueryActive(id));
        assertEquals("Alice", TextQueryManager.GetQueryText(id));
        assertEquals(0, TextQueryManager.IsQueryActive(id + 100));
    }

    @Test
    public void filtersKeepAllowedCharactersThenLimitLength() throws Exception
    {
        MainActivity activity = start();
        EditText digits = field(activity, 4, "0123456789");
        // The filter keeps only digits, and only then is the length capped. So "a1b2c3d4e5"
        // becomes "12345" and is then cut to the four characters "1234".
        assertEquals("1234", typed(digits, "a1b2c3d4e5"));
        // A Spannable source passes through the same filters as a plain String.
        assertEquals("98", typed(digits, new SpannableStringBuilder("x9y8")));
        // The emoji's surrogate pair is not in the allowed set, so both halves are dropped and
        // only "7" remains.
        assertEquals("7", typed(digits, "7\uD83D\uDE00"));

        EditText any = field(activity, 5, "");
        // With an empty filter, input holding the emoji is rejected whole. "ok é!?" has six
        // characters and is cut to five, "ok é!".
        assertEquals("", typed(any, "ok\uD83D\uDE00"));
        assertEquals("ok \u00e9!", typed(any, "ok \u00e9!?"));

        EditText unlimited = field(activity, 0, "0");
        // With max length 0 and filter "0", the text is kept whole, emoji included.
        assertEquals("ok\uD83D\uDE00", typed(unlimited, "ok\uD83D\uDE00"));
    }
}
