package com.bbpos.wisepad;

/**
 * 十六进制字符串与字节数组互转
 */
final class HexUtil {
	private HexUtil() {
	}

	static byte[] hexToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// An odd-length string drops its last character; a non-hex pair throws
			// NumberFormatException.
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	static String toHex(byte[] data) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift drops sign extension; forDigit yields lowercase, hence
			// toUpperCase below.
			out.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		return out.toString().toUpperCase();
	}
}
