package com.xml.parse;

/**
 * XPath 使用的字符串小工具。
 */
public class Tools {

	/** null 或 "" 为空；只有空白的字符串不算空 */
	public static boolean isStrEmpty(String str) {
		// Express trims exp itself because this check does not.
		return str == null || str.length() == 0;
	}

	/** null 变为 ""，其余原样返回 */
	public static String nvl(String str) {
		return str == null ? "" : str;
	}
}
