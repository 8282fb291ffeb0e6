/*
 * Encodes bytes or UTF-8 text as padded Base64 and decodes it back through two tables filled once
 * at class load. ALPHABET maps a 6-bit value to its character, and INDEX maps an ASCII character
 * back to its value, with -1 for any character not allowed.
 */
package com.albeza.box.enc;

import java.io.UnsupportedEncodingException;

/**
 * 标准 Base64（RFC 4648，"+/"，带 "=" 补位，不换行）。自带实现，不依赖 java.util.Base64。
 */
public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final int[] INDEX = new int[128];

	static {
		for (int i = 0; i < INDEX.length; i++)
			INDEX[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++)
			INDEX[ALPHABET[i]] = i;
		// URL 安全字母表也接受
		INDEX['-'] = 62;
		INDEX['_'] = 63;
	}

	/** 字符串按 UTF-8 编码后做 Base64；null 视为 "" */
	public static String encode(String str) {
		if (str == null)
			return "";
		try {
			return encode(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return encode(str.getBytes());
		}
	}

	public static String encode(byte[] data) {
		if (data == null)
			return "";
		// Every started group of 3 bytes becomes 4 characters, e.g. 5 bytes give (5+2)/3*4 = 8.
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xFF;
			// Bytes past the end count as 0 so the shifts still work, and the '=' checks below
			// then replace the characters that only those bytes would produce.
			int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
			sb.append(ALPHABET[b0 >> 2]);
			sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			sb.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[b2 & 0x3F] : '=');
		}
		return sb.toString();
	}

	/**
	 * 解码。忽略空白、换行和 "=" 补位；遇到非 Base64 字符抛 IllegalArgumentException。
	 */
	public static byte[] decode(String str) {
		if (str == null)
			return new byte[0];
		int[] quad = new int[4];
		int n = 0;
		// Upper bound: each 4 kept characters yield 3 bytes, plus room for a partial group; the
		// exact length is copied out at the end.
		byte[] buf = new byte[str.length() * 3 / 4 + 3];
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '=' || c == ' ' || c == '\r' || c == '\n' || c == '\t')
				continue;
			int v = c < 128 ? INDEX[c] : -1;
			if (v < 0)
				throw new IllegalArgumentException("非法的 Base64 字符: " + c);
			quad[n++] = v;
			if (n == 4) {
				buf[len++] = (byte) ((quad[0] << 2) | (quad[1] >> 4));
				buf[len++] = (byte) ((quad[1] << 4) | (quad[2] >> 2));
				buf[len++] = (byte) ((quad[2] << 6) | quad[3]);
				n = 0;
			}
		}
		// One leftover value holds only 6 bits, too few for a byte; 2 leftovers give 1 byte and 3
		// give 2.
		if (n == 1)
			throw new IllegalArgumentException("Base64 长度不正确");
		if (n >= 2)
			buf[len++] = (byte) ((quad[0] << 2) | (quad[1] >> 4));
		if (n == 3)
			buf[len++] = (byte) ((quad[1] << 4) | (quad[2] >> 2));
		byte[] out = new byte[len];
		System.arraycopy(buf, 0, out, 0, len);
		return out;
	}

	/** 解码后按 UTF-8 转成字符串 */
	public static String decodeToString(String str) {
		try {
			return new String(decode(str), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(decode(str));
		}
	}
}
