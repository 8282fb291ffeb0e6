package com.cylalix.tyblelib.utils;

/**
 * 解析设备回复报文的CCID报文头
 */
public class FrameParser {

	/**
	 * 报文头字节1-4为数据长度（小端，不含10字节报文头）
	 */
	public static int getDataLength(byte[] header) {
		// Needs at least five bytes; 2C 01 00 00 gives 300, and a top byte of 80 or more gives a
		// negative int.
		return (header[1] & 0xff) | ((header[2] & 0xff) << 8)
				| ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 24);
	}
}
