/*
 * Tests that the sound output and microphone input threads feed the engine only while the activity
 * runs. The output test counts nativeUpdateSound calls per resume. The input test replaces the
 * shadow microphone with a source that returns a full buffer every 5 ms, then polls
 * nativeUpdateSoundIn across pause and resume, so it depends on real time.
 */
package com.quanonia.application;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest
{
    private static ActivityController<MainActivity> start() throws Exception
    {
        return Launch.startGame();
    }

    @Test
    public void soundThreadFeedsEngineAndPausesWithActivity() throws Exception
    {
        ActivityController<MainActivity> controller = start();
        // The output thread reports 48000.
        assertEquals(48000, AudioThread.StartAudioThread());
        // Pausing and then clearing leaves only the feeds that come from the resume below.
        controller.pause();
        Engine.clear();

        controller.resume();
        Engine.Call fed = Engine.last("nativeUpdateSound");
        // The second argument equals the length of the short buffer passed as the first.
        assertEquals(((short[]) fed.arg(0)).length, fed.arg(1));
        controller.pause().resume();
        assertEquals("paused with the activity, fed again on resume", 2, Engine.count("nativeUpdateSound"));
        controller.pause();
    }

    private static void awaitSoundIn(int after) throws InterruptedException
    {
        // Polls every 10 ms for at most 200 rounds, about 2 s, until the count rises above the
        // given value.
        for (int wait = 0; wait < 200 && Engine.count("nativeUpdateSoundIn") == after; wait++)
            Thread.sleep(10);
        assertTrue(Engine.count("nativeUpdateSoundIn") > after);
    }

    @Test
    public void microphoneThreadFeedsEngineWhileActivityRuns() throws Exception
    {
        // the microphone hands over a buffer every 5 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                }
                // Reporting the full requested size means each read yields a whole buffer.
                return sizeInBytes;
            }
        });
        ActivityController<MainActivity> controller = start();
        // The input thread reports 44100, and its static recorder is read by reflection to check
        // the sample encoding.
        assertEquals(44100, AudioInThread.StartAudioInThread());
        AudioRecord recorder = ReflectionHelpers.getStaticField(AudioInThread.class, "mDeviceIn");
        assertEquals("16-bit by default", AudioFormat.ENCODING_PCM_16BIT, recorder.getAudioFormat());
        awaitSoundIn(0);

        controller.pause();
        // The 200 ms wait lets any read already under way finish. The count must then stay put for
        // another 100 ms while paused.
        Thread.sleep(200);
        int paused = Engine.count("nativeUpdateSoundIn");
        Thread.sleep(100);
        assertEquals(paused, Engine.count("nativeUpdateSoundIn"));
        controller.resume();
        awaitSoundIn(paused);
        controller.pause();
        // no recorder is left for later tests' resumes
        ReflectionHelpers.setStaticField(AudioInThread.class, "mDeviceIn", null);
    }
}
