package com.cylalix.tyblelib.utils;

/**
 * 字节数组转十六进制字符串
 */
public class HexBytesUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 整个数组转为十六进制字符串（大写），null 得 ""
	 */
	public static String bytesToHexString(byte[] b) {
		// Null gives "", unlike Utils, which returns null.
		if (b == null) {
			return "";
		}
		return bytesToHexString(b, b.length);
	}

	/**
	 * 前 len 个字节转为十六进制字符串（大写），如 {0x81, 0x00} 取1个得 "81"
	 */
	public static String bytesToHexString(byte[] b, int len) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(len * 2);
		// A len larger than b.length throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0f]);
			sb.append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
