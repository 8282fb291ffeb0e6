/*
 * The one-argument EncPass reads the shared key at call time and hands it to the two-argument
 * form, which does all the parsing and encryption. No key or cipher is cached, so every call
 * parses the key again.
 */
package com.albeza.box.enc;

import com.albeza.box.app.CustomApplcation;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 用服务器下发的登录公钥（merPubData 的 loginPubkey，存在 CustomApplcation.publicKey）做 RSA 加密。
 * 公钥为 Base64 的 X.509 SubjectPublicKeyInfo（DER，允许带 PEM 头尾和换行）；
 * 算法 RSA/ECB/PKCS1Padding；明文按 UTF-8 编码，超过一块（1024 位密钥为 117 字节）时分块加密、
 * 密文依次拼接；结果为密文的 Base64。
 */
public class EncRSA {

	public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * 用 CustomApplcation.publicKey 加密。每次调用时读取公钥（公钥在启动后才下发）；
	 * 公钥为空或无效时抛异常，调用方都有 catch。
	 */
	public static String EncPass(String plain) throws Exception {
		return EncPass(plain, CustomApplcation.publicKey);
	}

	/** 用指定的 Base64 公钥加密 */
	public static String EncPass(String plain, String publicKey) throws Exception {
		if (publicKey == null || publicKey.trim().length() == 0)
			throw new IllegalStateException("公钥为空");
		// Only the marker lines are removed; the newlines left behind are skipped by
		// Base64.decode.
		String key = publicKey.replaceAll("-----[A-Z ]+-----", "");
		RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(key)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);

		byte[] data = (plain == null ? "" : plain).getBytes("UTF-8");
		// PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key allows 256 - 11 =
		// 245 plaintext bytes per doFinal.
		int block = (pubKey.getModulus().bitLength() + 7) / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		// A do-while, so empty plaintext still yields one encrypted block rather than an empty
		// result.
		do {
			int len = Math.min(block, data.length - offset);
			out.write(cipher.doFinal(data, offset, len));
			offset += len;
		} while (offset < data.length);
		return Base64.encode(out.toByteArray());
	}
}
