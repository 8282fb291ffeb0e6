/*
 * Converts between hex text and byte arrays for the reader code. Parsing accepts either letter
 * case, whitespace and odd lengths, and output always uses two uppercase characters per byte.
 */
package com.albeza.box.alipay;

/**
 * 十六进制字符串与字节数组互转。
 */
public class HexAscByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * "1a2B" → {0x1A, 0x2B}。大小写均可，忽略空白；null 或空串返回空数组。
	 * 奇数长度时在前面补 0；含非十六进制字符时抛 IllegalArgumentException。
	 */
	public static byte[] hexStr2ByteArr(String hex) {
		if (hex == null)
			return new byte[0];
		String s = hex.replaceAll("\\s", "");
		// Example: "abc" becomes "0abc", which gives {0x0A, 0xBC}.
		if (s.length() % 2 == 1)
			s = "0" + s;
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("非法的十六进制字符串: " + hex);
			// For "1a", hi=1 and lo=10 give 0x1A. The cast keeps the low 8 bits, so values above
			// 0x7F become negative bytes.
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** {0x1A, 0x2B} → "1A2B"（大写）；null 返回 "" */
	public static String byteArr2HexStr(byte[] data) {
		if (data == null)
			return "";
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask undoes sign extension. Byte 0xAB is -85, shifting right by 4 gives -6, and
			// & 0x0F then gives 10, which is 'A'.
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}
}
