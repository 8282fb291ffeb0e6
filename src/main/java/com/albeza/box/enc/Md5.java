/*
 * The string form feeds its UTF-8 bytes into the byte form, which treats a null array like an
 * empty one and spells each digest byte as two hex digits.
 */
package com.albeza.box.enc;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，输出 32 位小写十六进制。
 */
public class Md5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** 字符串按 UTF-8 编码后取 MD5；null 视为 "" */
	public static String encode(String str) {
		String text = str == null ? "" : str;
		try {
			return encode(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return encode(text.getBytes());
		}
	}

	public static String encode(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data == null ? new byte[0] : data);
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask after the shift drops the sign bits of a negative byte, e.g. 0xF3 gives
				// 'f' then '3'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
				out[i * 2 + 1] = HEX[digest[i] & 0x0F];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// 每个 Java/Android 平台都必须提供 MD5
			throw new IllegalStateException(e);
		}
	}
}
