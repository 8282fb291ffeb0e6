package com.bbpos.emv;

/**
 * A data frame from the reader, CRC checked: its type, sub-code and payload.
 */
final class Packet {
	final byte type;
	final byte sub;
	final byte[] payload;

	Packet(final byte type, final byte sub, final byte[] payload) {
		this.type = type;
		this.sub = sub;
		// The payload array is kept as given, not copied.
		this.payload = payload;
	}
}
