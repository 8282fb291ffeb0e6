/*
 * Unit tests for the RSA password encryption, MD5, Base64 and hex helpers. They also pin a few
 * MoneyTools conversions and fee sums to fixed expected values.
 */
package com.albeza.box.enc;

import static org.junit.Assert.*;

import com.albeza.box.alipay.HexAscByteUtil;
import com.albeza.box.util.MoneyTools;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;

public class EncTest {

	@Test
	public void rsaCiphertextDecryptsChunkByChunkWithPrivateKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// With a 1024-bit key, each PKCS#1 block holds at most 117 plaintext bytes and yields 128
		// ciphertext bytes.
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		StringBuilder plain = new StringBuilder();
		// 20 copies of a 9-byte UTF-8 string (two 3-byte characters plus three ASCII letters) give
		// 180 bytes. That is more than one block, so EncPass has to produce two 128-byte blocks.
		for (int i = 0; i < 20; i++)
			plain.append("密码abc");
		// The public key is passed as Base64 of its X.509 encoding, and the ciphertext comes back
		// as Base64.
		byte[] enc = Base64.decode(EncRSA.EncPass(plain.toString(), Base64.encode(kp.getPublic().getEncoded())));
		assertEquals(2 * 128, enc.length);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// Each 128-byte block is decrypted on its own, and the plaintext pieces are joined before
		// UTF-8 decoding.
		String out = new String(concat(c.doFinal(enc, 0, 128), c.doFinal(enc, 128, 128)), "UTF-8");
		assertEquals(plain.toString(), out);
	}

	@Test(expected = IllegalStateException.class)
	public void rsaWithoutKeyThrows() throws Exception {
		// An empty key string must end in IllegalStateException rather than a result.
		EncRSA.EncPass("123456", "");
	}

	@Test
	public void md5IsLowercaseHex() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Md5.encode("123456"));
	}

	@Test
	public void base64AndHexRoundTrip() {
		assertEquals("5a+G56CBYQ==", Base64.encode("密码a"));
		assertEquals("密码a", Base64.decodeToString("5a+G56CBYQ=="));
		// Upper- and lower-case hex digits are both accepted.
		assertArrayEquals(new byte[] { 0x1A, (byte) 0xFF }, HexAscByteUtil.hexStr2ByteArr("1aFf"));
	}

	@Test
	public void moneyConversionsAndFees() {
		assertEquals("10050", MoneyTools.changeY2F("100.5"));
		assertEquals("100.50", MoneyTools.changeF2Y("10050"));
		assertTrue(MoneyTools.isAmount("12."));
		assertFalse(MoneyTools.isAmount("0.00"));
		assertEquals(0, MoneyTools.string2Double(null), 0);
		// The type 1 case fits amount minus the rate: 100 - 0.60% of 100 = 99.4. In the type 2
		// case, 50% would take 50, but the 20 in the last argument caps the fee, leaving 80.
		assertEquals(99.4, MoneyTools.getSwiperAmount(100, "1", "0.60", "0", "0"), 1e-9);
		assertEquals(80, MoneyTools.getSwiperAmount(100, "2", "50", "0", "20"), 1e-9);
		// Fits the larger of 0.5% of 100 and the floor of 2, plus 1: 2 + 1 = 3.
		assertEquals(3, MoneyTools.getTixianFee(100, "0.5", "2", "1"), 1e-9);
		assertEquals("3.01", MoneyTools.getMinSwiper("1", "0", "0", "0", "0", "2", "1"));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
