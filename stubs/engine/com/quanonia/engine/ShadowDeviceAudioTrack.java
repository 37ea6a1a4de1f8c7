// Stand-in for the device's sound output, which Robolectric's AudioTrack lacks: the output's
// native sample rate (48000 Hz, as most devices give) and the 16-bit writes, which the device
// takes whole. The rest is Robolectric's own AudioTrack shadow.
package com.quanonia.engine;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack
{
    @Implementation
    protected static int native_get_output_sample_rate(int streamType)
    {
        return 48000;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
    {
        return sizeInShorts;
    }
}
