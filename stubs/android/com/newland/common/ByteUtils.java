// Stand-in for the Newland ME-series reader SDK (ME15): PIN block helpers (ISO 9564 format 0).
package com.newland.common;

/**
 * PIN块计算
 */
public class ByteUtils {

	/**
	 * PIN 数据：0 + PIN长度 + PIN，右补F到16位，如 "123456" 得 06123456FFFFFFFF
	 */
	public static byte[] getPinBlock(String pin) {
		StringBuilder sb = new StringBuilder();
		sb.append('0').append(Integer.toHexString(pin.length())).append(pin);
		while (sb.length() < 16) {
			sb.append('F');
		}
		return hex(sb.toString());
	}

	/**
	 * 卡号数据：0000 + 卡号去掉校验位后的右边12位
	 */
	public static byte[] getPanInfo(String pan) {
		String digits = pan.substring(0, pan.length() - 1);
		if (digits.length() > 12) {
			digits = digits.substring(digits.length() - 12);
		}
		while (digits.length() < 12) {
			digits = "0" + digits;
		}
		return hex("0000" + digits);
	}

	/**
	 * 两个数组按位异或
	 */
	public static byte[] process(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
