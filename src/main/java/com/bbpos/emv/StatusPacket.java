package com.bbpos.emv;

/**
 * A status frame from the reader (F1 kind detail crc): kind is ACK, ERROR, DISPLAY or EVENT
 * (DeviceCore.STATUS_*), detail is the command acknowledged, the error, the message or the event.
 */
final class StatusPacket {
	final byte kind;
	final byte detail;

	StatusPacket(final byte kind, final byte detail) {
		// Both are raw signed bytes, so mask with 0xFF before comparing values above 0x7F.
		this.kind = kind;
		this.detail = detail;
	}
}
