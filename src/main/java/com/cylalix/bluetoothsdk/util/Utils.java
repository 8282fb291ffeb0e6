package com.cylalix.bluetoothsdk.util;

/**
 * 十六进制字符串与字节数组互转
 */
public class Utils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 取前 len 个字节转为十六进制字符串（大写），如 {0x9F, 0x02} 得 "9F02"
	 */
	public static String bytesToHexString(byte[] b, int len) {
		// Null gives null here, whereas HexBytesUtils gives "".
		if (b == null) {
			return null;
		}
		// A len larger than b.length throws ArrayIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0f]);
			sb.append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转为字节数组，如 "9f02" 得 {0x9F, 0x02}；奇数长度时最后一个字符被忽略
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// A non-hex pair throws NumberFormatException.
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
