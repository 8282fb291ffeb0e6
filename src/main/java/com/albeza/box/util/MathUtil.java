/*
 * Each method converts its doubles to BigDecimal through Double.toString, works in decimal and
 * converts back, so the result is the double nearest the decimal answer.
 */
package com.albeza.box.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额运算：用十进制避免 0.1 + 0.2 的二进制误差。
 */
public class MathUtil {

	/** 精确相加 */
	public static double add(double a, double b) {
		// Double.toString gives the short form, e.g. 0.1 becomes "0.1" rather than its exact
		// binary value, so add(0.1, 0.2) returns 0.3.
		return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
	}

	/** 精确相减 */
	public static double sub(double a, double b) {
		return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
	}

	/** 精确相乘 */
	public static double mul(double a, double b) {
		return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
	}

	/** 四舍五入到两位小数 */
	public static double round2(double a) {
		return new BigDecimal(Double.toString(a)).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** 两位小数、四舍五入、无千分位，如 12345.5 → "12345.50" */
	public static String twoNumber(double a) {
		return new BigDecimal(Double.toString(a)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
