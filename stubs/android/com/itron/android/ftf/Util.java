// Stand-in for the Itron audio-jack reader SDK (CSwiper): conversion helpers.
package com.itron.android.ftf;

/**
 * 二进制串、十六进制转换
 */
public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 8位二进制串转为一个字节，如 "00000010" 得 2
	 */
	public static byte binaryStr2Byte(String bits) {
		return (byte) Integer.parseInt(bits, 2);
	}

	/**
	 * 从 off 起 len 个字节转为十六进制字符串（大写），如 {0x01} 得 "01"
	 */
	public static String BinToHex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0f]);
			sb.append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
