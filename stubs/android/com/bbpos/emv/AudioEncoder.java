// Stand-in for the BBPOS audio modulator and the jack's output line: the real one turns a frame into
// tones played through AudioTrack to the reader; this one hands the bytes to the simulated reader
// plugged into the jack (AudioJackReader).
package com.bbpos.emv;

final class AudioEncoder {

	AudioEncoder(int sampleRate) {
	}

	/** 把一帧（同步字 + 帧体 + CRC）播给耳机孔里的读卡器 */
	void play(byte[] signal) {
		AudioJackReader.hear(signal);
	}
}
