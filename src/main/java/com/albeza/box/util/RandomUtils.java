/*
 * Builds a string of n digits, each drawn uniformly from 0 to 9 by one shared SecureRandom.
 */
package com.albeza.box.util;

import java.security.SecureRandom;

/**
 * 随机数字串。
 */
public class RandomUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** n 位随机十进制数字（可以以 0 开头）；n ≤ 0 返回 "" */
	public static String getRandomNumbers(int n) {
		StringBuilder sb = new StringBuilder(Math.max(n, 0));
		for (int i = 0; i < n; i++)
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		return sb.toString();
	}
}
