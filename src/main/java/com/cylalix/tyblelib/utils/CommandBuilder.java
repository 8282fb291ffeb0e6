package com.cylalix.tyblelib.utils;

/**
 * 组装发往设备的报文：10字节CCID报文头 + 指令数据。
 * 报文头：字节0 消息类型(0x6F)，字节1-4 数据长度(小端)，字节5-9 为0。
 */
public class CommandBuilder {
	private static final byte MESSAGE_TYPE = (byte) 0x6F;
	private static final int HEADER_LENGTH = 10;

	/**
	 * 不带数据的报文（数据长度为0）
	 */
	public static final byte[] EMPTY_COMMAND = build(new byte[0], 0);

	/**
	 * 取 data 的前 len 个字节，前面加上报文头
	 */
	public static byte[] build(byte[] data, int len) {
		byte[] frame = new byte[HEADER_LENGTH + len];
		frame[0] = MESSAGE_TYPE;
		// Little-endian, e.g. len 300 gives 2C 01 00 00.
		frame[1] = (byte) (len & 0xff);
		frame[2] = (byte) ((len >> 8) & 0xff);
		frame[3] = (byte) ((len >> 16) & 0xff);
		frame[4] = (byte) ((len >> 24) & 0xff);
		// A len larger than data.length throws.
		System.arraycopy(data, 0, frame, HEADER_LENGTH, len);
		return frame;
	}
}
