package com.cylalix.tyblelib.utils;

/**
 * 清除BLE缓存
 */
public class BleCacheReset {

	public static void clear() {
		// pending: Reader TY63250: connect, sign in, read a card
	}
}
