package com.fenvitia.android.util;

import java.util.regex.Pattern;

/**
 * 正则工具。
 */
public class ABRegUtil {

	private ABRegUtil() {
	}

	/**
	 * 整串匹配（Pattern.matches）
	 * 
	 * @param input
	 *            输入，null 时不匹配
	 * @param regex
	 *            正则
	 * @return 是否匹配
	 */
	public static boolean isRegiest(CharSequence input, String regex) {
		if (input == null || regex == null) {
			return false;
		}
		// Pattern.matches compiles regex on every call and requires the whole input to match; "ab"
		// does not match "a".
		return Pattern.matches(regex, input);
	}
}
