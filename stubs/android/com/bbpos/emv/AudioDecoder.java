// Stand-in for the BBPOS audio demodulator (no served package decodes the reader's line code): the
// real one band-passes the recorded samples, finds the sync word and returns each frame that ends
// in silence; this one takes the frames the simulated reader (AudioJackReader) sends, each after the
// samples its bytes would take on the line. The samples are its clock: it paces them at 44.1 kHz,
// as a real recorder delivers them, and gives the reader that time.
package com.bbpos.emv;

final class AudioDecoder {

	enum Mode {
		SILENCE
	}

	/** 线路上每字节占的采样数 */
	private static final int SAMPLES_PER_BYTE = 40;
	/** 10 ms of samples */
	private static final int SAMPLES_PER_TICK = 441;

	private int samples;
	private byte[] hearing;
	private int remaining;
	private byte[] frame;

	AudioDecoder(Mode mode, int filterLow, int sampleRate, int filterHigh, Object unused, int threshold) {
	}

	boolean decode(short sample) {
		if (++samples == SAMPLES_PER_TICK) {
			samples = 0;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			AudioJackReader.tick(SAMPLES_PER_TICK);
		}
		if (hearing == null) {
			hearing = AudioJackReader.next();
			if (hearing == null) {
				return false;
			}
			// 同步字 4 字节 + 帧
			remaining = (4 + hearing.length) * SAMPLES_PER_BYTE;
		}
		if (--remaining > 0) {
			return false;
		}
		frame = hearing;
		hearing = null;
		return true;
	}

	/** 刚收完的一帧，从类型字节起，不含同步字 */
	byte[] getFrame() {
		return frame;
	}
}
