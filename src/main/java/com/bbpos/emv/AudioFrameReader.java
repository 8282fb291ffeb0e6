/*
 * Captures mono 16-bit PCM audio at 44100 Hz on a background thread and feeds each sample to an
 * AudioDecoder. When the decoder yields a frame, the thread checks its length and CRC, logs the
 * result, and passes good frames on: status frames go to the listener, other frames go to
 * DeviceCore.handlePacket. startRecording and stopRecording share LOCK and the running flag.
 * stopRecording clears the flag, waits for the thread to end, and only then stops and releases the
 * recorder.
 */
package com.bbpos.emv;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**PACKAGE ACCESS ONLY
 *
 */
final class AudioFrameReader {
	protected static final byte[] header = { 0x56, 0x69, (byte) 0xB5, (byte) 0x87 };
	/**
	 * Static, so start and stop are serialized across every instance of this class.
	 */
	private static final Object LOCK = new Object();
	// 44.1 kHz, mono, 16-bit PCM
	private static final int bufferSize = (AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) * 50;
	/**
	 * Set only by the reader thread, when a failed frame's hex starts with one of two prefixes;
	 * nothing in this class clears it.
	 */
	protected boolean deviceError;

	private AudioDecoder decoder;
	/**
	 * Volatile because the reader thread polls it in its loop while stopRecording writes it from
	 * another thread.
	 */
	private volatile boolean running = false;
	private boolean debugRecording = false;
	private ByteArrayOutputStream recordedStream = new ByteArrayOutputStream();

	private AudioRecord audioRecord;
	private Thread readerThread;
	/**
	 * Counts bytes, not samples. 26460 bytes is 13230 samples, about 0.3 s at 44100 Hz.
	 */
	private int warmupSamples;

	/**
	 * Counts consecutive failed frames and is reset by any good frame.
	 */
	protected int errorCount = 0;
	private DeviceCore listener;
	enum FrameStatus {
		SUCCESS, CRC_ERROR, LENGTH_INCORRECT,
	}

	protected AudioFrameReader(final DeviceCore listener) {
		this.listener = listener;
		initDecoder();
	}

	/**
	 * Called by the constructor; calling it again swaps in a fresh decoder, so earlier decoder
	 * state is not carried over.
	 */
	protected final void initDecoder() {
		decoder = new AudioDecoder(AudioDecoder.Mode.SILENCE, AudioConfig.FILTER_LOW, 44100, AudioConfig.FILTER_HIGH, null,
				AudioConfig.THRESHOLD);
	}

	protected final boolean isRunning() {
		return running;
	}

	protected final void startRecording() {
		synchronized (LOCK) {
			// Prevents a second recorder and reader thread while one is active.
			if (running) {
				return;
			}
			running = true;

			try {
				if (audioRecord != null) {
					audioRecord.stop();
				}
			} catch (final Exception e) {
				// Ignore
			}

			audioRecord = new AudioRecord(AudioConfig.AUDIO_SOURCE, 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			// If the recorder is not ready, waits 200 ms, then another 1000 ms if it is still not
			// ready, and starts recording either way.
			if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException exception) {
					exception.printStackTrace();
				}
				if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(1000);
					} catch (final InterruptedException exception) {
						exception.printStackTrace();
					}
				}
			}

			audioRecord.startRecording();
		}

		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final byte[] buffer = new byte[4096];
				// bytes to skip while the recorder warms up
				warmupSamples = 26460;
				while (running) {
					int total = audioRecord.read(buffer, 0, buffer.length);
					// Skip bytes for warmup period
					if (warmupSamples > 0) {
						// With full 4096-byte reads, six reads leave 1884 bytes to skip. The
						// seventh read takes the count to -2212, so seven whole buffers are
						// discarded.
						warmupSamples = warmupSamples - total;
					} else {
						if (total > 0) {
							if (debugRecording) {
								recordedStream.write(buffer, 0, total);
							}
							// Reads byte pairs as little-endian samples; i < total - 1 drops a
							// trailing odd byte.
							for (int i = 0; i < total - 1; i = i + 2) {
								final short temp = (short) (buffer[i] & 0xFF | (buffer[i + 1] & 0xFF) << 8);
								byte[] data = null;
								if (decoder.decode(temp)) {
									data = decoder.getFrame();
								}

								if (data != null) {
									FrameStatus frameStatus = FrameStatus.SUCCESS;
									if (data.length >= 4) {
										// command response
										if (data[0] == (byte) DeviceCore.STATUS_FRAME) {
											// Status frame layout: three bytes, then a CRC over
											// them at index 3. Only those four bytes are kept.
											final byte[] dataForCrcCheck = new byte[3];
											System.arraycopy(data, 0, dataForCrcCheck, 0,
													dataForCrcCheck.length);
											if (Crc.compute(dataForCrcCheck) != data[dataForCrcCheck.length]) {
												frameStatus = FrameStatus.CRC_ERROR;
											} else { // check CRC pass,
														// remove CRC byte
												final byte[] dataWithoutCrc = new byte[4];
												System.arraycopy(data, 0, dataWithoutCrc, 0, dataWithoutCrc.length);
												data = dataWithoutCrc;
											}
										} // command/response
										else {
											if (data.length >= 5) {
												// Other frames carry a big-endian payload length in
												// bytes 2 and 3, then the payload, then a CRC. For a
												// length of 5, the CRC covers bytes 0 to 8 and is
												// compared with byte 9, and 10 bytes are kept.
												final int lengthCheck = ((data[2] & 0xFF) << 8)
														| (data[3] & 0xFF);
												if (data.length >= 5 + lengthCheck) {
													final byte[] dataForCrcCheck = new byte[4 + lengthCheck];
													System.arraycopy(data, 0, dataForCrcCheck, 0,
															dataForCrcCheck.length);
													if (Crc.compute(dataForCrcCheck) != data[dataForCrcCheck.length]) {
														frameStatus = FrameStatus.CRC_ERROR;
													} else { // check CRC pass,
																// keep CRC
																// byte
														final byte[] dataWithoutCrc = new byte[4 + lengthCheck + 1];
														System.arraycopy(data, 0, dataWithoutCrc, 0,
																dataWithoutCrc.length);
														data = dataWithoutCrc;
													}
												} else if ((data[0] == (byte) DeviceCore.RSP_CARD)
														&& ((data[1] & 0x80) != 0)) {
													// retry with a length
													// one byte shorter
													if (data.length >= 5 + lengthCheck - 1) {
														// For RSP_CARD frames with the top bit of byte 1
														// set, the check is retried with a length one
														// shorter. For a length of 10, the CRC covers 13
														// bytes against byte 13, and 14 bytes are kept.
														final byte[] dataForCrcCheck = new byte[4 + lengthCheck
																- 1];
														System.arraycopy(data, 0,
																dataForCrcCheck, 0,
																dataForCrcCheck.length);
														if (Crc.compute(dataForCrcCheck) != data[dataForCrcCheck.length]) {
															// A CRC mismatch in the shorter retry is reported as
															// a length error, not a CRC error.
															frameStatus = FrameStatus.LENGTH_INCORRECT;
														} else { // check CRC
																	// pass
															final byte[] dataWithoutCrc = new byte[4 + lengthCheck];
															System.arraycopy(data, 0,
																	dataWithoutCrc, 0,
																	dataWithoutCrc.length);
															data = dataWithoutCrc;
														}
													} else {
														frameStatus = FrameStatus.LENGTH_INCORRECT;
													}
												} else {
													frameStatus = FrameStatus.LENGTH_INCORRECT;
												}
											} else {
												frameStatus = FrameStatus.LENGTH_INCORRECT;
											}
										}
									} else {
										frameStatus = FrameStatus.LENGTH_INCORRECT;
									}

									// finalized received data frame
									String in = "in: " + HexUtil.toHex(data);
									if (frameStatus == FrameStatus.SUCCESS) {
										in += " (CRC Success)";
									} else {
										// Certain failed frames set deviceError based on their hex
										// prefix. The frame's own hex is checked, without the
										// "in: " log prefix.
										String hex = HexUtil.toHex(data).toLowerCase(Locale.ENGLISH);
										if (hex.startsWith("4b0000fe") || hex.startsWith("0212")) {
											deviceError = true;
										}
										if (frameStatus == FrameStatus.CRC_ERROR) {
											in += " (CRC Error)";
										} else if (frameStatus == FrameStatus.LENGTH_INCORRECT) {
											in += " (Length Incorrect)";
										}
									}
									Logger.log(in);
									// The same line goes to the global Logger and to the listener.
									listener.log(in);

									if (frameStatus == FrameStatus.SUCCESS) {
										// command response
										errorCount = 0;

										if (data[0] == (byte) DeviceCore.STATUS_FRAME) {
											// Bytes 1 and 2 of a status frame form the
											// StatusPacket.
											listener.handleStatus(new StatusPacket(data[1], data[2]));
										} else {
											try {
												// The payload length is taken again from bytes 2 and
												// 3. Any copy failure is swallowed, so that frame is
												// dropped silently.
												final byte[] tempData = new byte[((data[2] & 0xFF) << 8)
														| (data[3] & 0xFF)];
												System.arraycopy(data, 4, tempData, 0, tempData.length);
												DeviceCore.handlePacket(new Packet(data[0],
														data[1], tempData));
											} catch (final Exception e) {
												// Ignore
											}
										}
									} else {
										errorCount = errorCount + 1;
										// Fires only on the third consecutive failure. Later
										// failures do not notify again until a good frame resets
										// the count.
										if (errorCount == 3) {
											listener.notifyError(EmvSwipeController.ErrorCode.COMM_ERROR, "");
										}
									}
								}
							}
						}
					}
				}
			}
		});
		readerThread.start();
	}

	protected final void stopRecording() {
		synchronized (LOCK) {
			// The loop ends after the current blocking read returns. join waits for that, so the
			// recorder is never released while the thread is still reading it.
			running = false;
			if (readerThread != null) {
				try {
					readerThread.join();
				} catch (final InterruptedException e) {
					// Ignore
				}
			}
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (final Exception e) {
					// Ignore
				}
				audioRecord.release();
				// Nulling the field lets a later startRecording skip stopping a recorder that is
				// already released.
				audioRecord = null;
			}
		}
	}
}
