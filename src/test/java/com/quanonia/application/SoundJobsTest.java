package com.quanonia.application;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        assertEquals(48000, AudioThread.StartAudioThread());
        controller.pause();
        Engine.clear();

        controller.resume();
        Engine.Call fed = Engine.last("nativeUpdateSound");
        assertEquals(((short[]) fed.arg(0)).length, fed.arg(1));
        controller.pause().resume();
        assertEquals("paused with the activity, fed again on resume", 2, Engine.count("nativeUpdateSound"));
        controller.pause();
    }

    @Test
    public void microphoneThreadFeedsEngineUntilActivityPauses() throws Exception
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
                return sizeInBytes;
            }
        });
        ActivityController<MainActivity> controller = start();
        AudioInThread.SetAudioInBitsPerSample(16);
        assertEquals(44100, AudioInThread.StartAudioInThread());
        Thread recorder = controller.get().AudioInThread;
        for (int wait = 0; wait < 200 && Engine.count("nativeUpdateSoundIn") == 0; wait++)
            Thread.sleep(10);
        assertTrue(Engine.count("nativeUpdateSoundIn") > 0);

        controller.pause();
        recorder.join(2000);
        assertFalse(recorder.isAlive());
    }
}
