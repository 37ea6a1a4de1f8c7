/*
 * A single Robolectric test of TwitterUtils.PostMessage. It checks that the message goes out as a
 * VIEW intent to the tweet url with the text form-encoded, and that success is reported to the
 * engine with the caller's handle widened to a long.
 */
package com.quanonia.social;

import android.content.Intent;

import com.quanonia.application.MainActivity;
import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
    @Test
    public void postMessageStartsTweetIntentWithFormEncodedTextAndReportsSuccess() throws Exception
    {
        MainActivity activity = Launch.startGame().get();

        TwitterUtils.PostMessage("Level 3 & 100% done!", 77);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Form encoding turns spaces into '+', '&' into %26, '%' into %25 and '!' into %21.
        assertEquals("https://twitter.com/intent/tweet?text=Level+3+%26+100%25+done%21", started.getDataString());
        assertArrayEquals(new Object[] {true, 77L}, Engine.last("nativePostMessageResult").args);
    }
}
