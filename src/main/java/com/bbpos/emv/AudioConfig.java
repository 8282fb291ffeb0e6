package com.bbpos.emv;

import android.media.MediaRecorder;

/**
 * Settings of the audio link: the recorder's input (the headset jack's microphone line), the
 * demodulator's pass band in Hz and the amplitude under which the line counts as silence.
 */
final class AudioConfig {
	static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	static final int FILTER_LOW = 1000;
	static final int FILTER_HIGH = 8000;
	static final int THRESHOLD = 1500;

	/**
	 * Holds constants only; the private constructor prevents instances.
	 */
	private AudioConfig() {
	}
}
