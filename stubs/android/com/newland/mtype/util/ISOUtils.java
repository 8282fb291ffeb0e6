// Stand-in for the Newland ME-series reader SDK (ME15): hex conversion helpers.
package com.newland.mtype.util;

/**
 * 十六进制转换
 */
public class ISOUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转十六进制字符串（大写），如 {0x9F, 0x01} 得 "9F01"
	 */
	public static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0f]);
			sb.append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，如 "9f01" 得 {0x9F, 0x01}
	 */
	public static byte[] hex2byte(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
