package com.bbpos.emv;

/**
 * One-byte frame check of the audio link: CRC-8, polynomial x^8 + x^2 + x + 1 (0x07), initial
 * value 0, no reflection. Both ends compute it over the frame body (type, sub, length, payload);
 * a status frame covers its first three bytes.
 */
final class Crc {
	private Crc() {
	}

	static byte compute(final byte[] data) {
		int crc = 0;
		for (int i = 0; i < data.length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// Shifts left and XORs the polynomial when the top bit falls out; the byte cast
				// drops bits above 8. An empty array gives 0.
				crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
			}
		}
		return (byte) crc;
	}
}
