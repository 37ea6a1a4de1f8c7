/*
 * Streams 16-bit stereo PCM to an AudioTrack, getting each chunk from AppContext.updateSound. The
 * constructor sizes the buffers from the native output rate, capped at 48000. It builds the track
 * and registers a position listener that tops up data. EnableSound primes the track with
 * mStartFrames frames and sets the notification period to mUpdateFrames. The run loop checks every
 * 5 s and pushes mUpdateFrames frames if the playback head has not moved. mTotalData counts frames
 * written since the last flush and is compared with the head position to decide how much to write.
 */
package com.quanonia.application;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

class AudioThread extends Thread {
	private static int MAX_SAMPLERATE = 48000;
	
	private static AudioTrack mTrack;
	private static short[] mBuffer;
	private static int mTotalData = 0;
	private static int mStartFrames = 0;
	private static int mUpdateFrames = 0;
	private static int mPrevHeadPosition = 0;
	private static boolean mPaused = true;
	private static int mDesiredSampleRate;

	public static int StartAudioThread() {
		AppContext.mOwnerActivity.AudioThread = new AudioThread();
		AppContext.mOwnerActivity.AudioThread.start();
		return mTrack.getSampleRate();
	}

	private AudioThread() {
		int streamType = AudioManager.STREAM_MUSIC;
		int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// The device's native output rate replaces any rate set through SetSampleRate.
		mDesiredSampleRate = GetSampleRate();

		int bufferSize = AudioTrack.getMinBufferSize(mDesiredSampleRate, channelConfiguration, audioFormat);

		// two buffers
		bufferSize *= 2;

		// Worked example: with a minimum of 7680 bytes at 48000 Hz, bufferSize becomes 15360 and
		// mUpdateFrames 1920, under the 2400-frame cap. The doubled bufferSize of 30720 then gives
		// mStartFrames 7680 and mBuffer 15360 shorts.
		mUpdateFrames = bufferSize / (2 * 4); // 2 buffers, 16-bit stereo (4 bytes per frame)

		mStartFrames = bufferSize / 4; // 16-bit stereo (4 bytes per frame)
		// At most 0.05 sec
		if (mUpdateFrames > (mDesiredSampleRate * 0.05)) {
			mUpdateFrames = (int) (mDesiredSampleRate * 0.05); // 0.05 sec
		}

		bufferSize *= 2;
		mStartFrames = bufferSize / 4; // 16-bit stereo (4 bytes per frame)
		// mStartFrames * 2 equals mBuffer.length, and 2 * mUpdateFrames * 2 is at most a quarter
		// of it. So no AddData call here asks for more samples than mBuffer holds.
		mBuffer = new short[bufferSize / 2]; // 16-bit samples
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mTrack = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
							.build())
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setSampleRate(mDesiredSampleRate)
							.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
							.build())
					.setBufferSizeInBytes(bufferSize)
					.setTransferMode(AudioTrack.MODE_STREAM)
					.build();
		} else {
			mTrack = new AudioTrack(streamType, mDesiredSampleRate, channelConfiguration, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		}
		mTrack.getState();

		// Events handling
		mTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
    		
    		@Override
    		public void onPeriodicNotification(AudioTrack track) {
    			if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
    				return;
    			
    			// If the head has caught up with everything written, the track is refilled with
    			// mStartFrames. If at most two periods are still queued, it writes one period plus
    			// any shortfall below one period. Example with mUpdateFrames 1920: 1000 queued
    			// gives 1920 + 920 = 2840 frames, 3000 queued gives 1920, and more than 3840
    			// queued writes nothing.
    			if (mTotalData == track.getPlaybackHeadPosition())
    				mTotalData += AddData(mStartFrames);
    			else if ((mTotalData - track.getPlaybackHeadPosition()) <= mUpdateFrames * 2)
    				mTotalData += AddData(mUpdateFrames + Math.max(mUpdateFrames - (mTotalData - track.getPlaybackHeadPosition()), 0));   
    		}

    		@Override
    		public void onMarkerReached(AudioTrack track) {
    		}
    	});
	}

	@Override
	public void run() {
		// Checking playback state at regular intervals.
		for (;;) {
			SystemClock.sleep(5000); // 5 sec
			if (!mPaused) {
				if (mPrevHeadPosition == mTrack.getPlaybackHeadPosition()) {
					// Playback stalled: feed more data
					mTotalData += AddData(mUpdateFrames);
				}
			}
			// Updated on every pass, paused or not, so the stall check compares two readings taken
			// 5 s apart.
			mPrevHeadPosition = mTrack.getPlaybackHeadPosition();
		}
	}

	private static void	DisableSound() {
		if (mPaused)
			return;

		mTrack.pause();
		mTrack.flush();
		// Zeroed together with the flush so that it counts frames written since the track was last
		// emptied.
		mTotalData = 0;

		mPaused = true;
	}

	private static void	EnableSound() {
		if (!mPaused)
			return;

		mTrack.pause(); // Flush audio buffer
		mTrack.flush();
		mTotalData = 0;
		mPrevHeadPosition = 0;
		mTrack.play();
		// Periodic notifications every mUpdateFrames frames drive the listener's top-ups. Priming
		// with mStartFrames comes after play().
		mTrack.setPositionNotificationPeriod(mUpdateFrames);
		mTotalData += AddData(mStartFrames);
		mPaused = false; 
	}

	private static int GetSampleRate() {
		int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		if (sampleRate > MAX_SAMPLERATE)
			sampleRate = MAX_SAMPLERATE;
		return sampleRate;
	}

	public static void SetSampleRate(int sampleRate) {
		mDesiredSampleRate = sampleRate;
	}

	/**
	 * A frame is two shorts (left and right), so frames * 2 samples are filled and written. write
	 * reports samples, and halving turns that back into frames. Without a track this returns 0 and
	 * writes nothing.
	 */
	private static int AddData(int frames) {
		int inTrack = 0;
		if (null != mTrack) {
			AppContext.updateSound(mBuffer, frames * 2);
			inTrack = mTrack.write(mBuffer, 0, frames * 2) / 2;
		}
		return inTrack;
	}
    	
    static void PauseSound() {
    	if (null != mTrack)
    		DisableSound();
	}
    	
	static void ResumeSound() {
    	if (null != mTrack)
    		EnableSound();
	}



}
