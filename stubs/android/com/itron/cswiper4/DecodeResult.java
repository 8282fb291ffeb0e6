// Stand-in for the Itron audio-jack reader SDK (CSwiper): decode results.
package com.itron.cswiper4;

/**
 * 解码结果
 */
public enum DecodeResult {
	DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_UNKNOWN_ERROR, DECODE_COMM_ERROR
}
