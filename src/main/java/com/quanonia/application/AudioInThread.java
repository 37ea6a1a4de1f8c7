/*
 * Records mono PCM from the microphone on a background thread and passes each filled buffer to
 * AppContext.updateSoundIn. StartAudioInThread constructs the thread, which opens the recorder and
 * starts recording at the configured rate and bit depth, then starts it and returns the rate the
 * device actually uses. The setters only take effect at the next construction, so they must run
 * before it. PauseRecord and ResumeRecord flip mPaused, which the run loop polls.
 */
package com.quanonia.application;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

class AudioInThread extends Thread {	
	private static int mBitsPersample = 16;
	private static int mSampleRate = 44100;
	/**
	 * True until the constructor starts recording, and read by the run loop to decide between
	 * reading and sleeping.
	 */
	private static boolean mPaused = true; 
	private static boolean mIsVoice = true;
	private static AudioRecord mDeviceIn;
	private static byte[] mBuffer;
	private static int mBufferSize;
	
	public static int StartAudioInThread() {
		AppContext.mOwnerActivity.AudioInThread = new AudioInThread();
		AppContext.mOwnerActivity.AudioInThread.start();
		// mSampleRate is overwritten with the rate the recorder really uses.
		return mSampleRate = mDeviceIn.getSampleRate();
	}
	
	private AudioInThread() {
		// Any depth other than 16 falls back to 8-bit PCM; for example, SetAudioInBitsPerSample(8)
		// records 8-bit.
		int cfg = AudioFormat.ENCODING_PCM_8BIT;
		if (16 == mBitsPersample)
			cfg = AudioFormat.ENCODING_PCM_16BIT;
		// Each read asks for at most this minimum size in bytes, and whatever count read returns
		// is what updateSoundIn receives.
		mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, cfg);
		mBuffer = new byte[mBufferSize];
		mDeviceIn = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO, cfg, mBufferSize);
		mDeviceIn.startRecording();
		mPaused = false; 
	}
	
	@Override
	public void run() {
		// While paused the thread waits, and reads again once EnableAudioIn restarts recording.
		for (;;) {
			while (!mPaused) {
				int r = mDeviceIn.read(mBuffer, 0, mBufferSize);
				AppContext.updateSoundIn(mBuffer, r);
			}
			// While paused, the loop sleeps 20 ms between checks instead of spinning.
			SystemClock.sleep(20);
		}
	}
	
	private static void	DisableAudioIn() {
		if (mPaused)
			return;

		mDeviceIn.stop();
		
		mPaused = true;
	}
	
	private static void	EnableAudioIn() {
		if (!mPaused)
			return;
        
		// Stopping first puts the recorder in a stopped state before recording restarts.
		mDeviceIn.stop();
		mDeviceIn.startRecording();
		
		mPaused = false; 
	}
	
	private static int GetAudioInBitsPerSample() {
		return mBitsPersample;
	}
	
	private static int GetAudioInIsVoice() {
		return mIsVoice ? 1 : 0;
	}
	
	private static int GetAudioInSampleRate() {
		return mDeviceIn.getSampleRate();
	}
	
	public static void	SetAudioInBitsPerSample(int bits) {
		mBitsPersample = bits;
	}
	
	public static void	SetAudioInIsVoice(int v) {
		mIsVoice = 0 != v;
	}
	
	public static void	SetAudioInSampleRate(int rate) {
		mSampleRate = rate;
	}
	
	static void PauseRecord() {
    	if (null != mDeviceIn)
    		DisableAudioIn();
	}
    	
	static void ResumeRecord() {
    	if (null != mDeviceIn)
    		EnableAudioIn();
	}
	
}
