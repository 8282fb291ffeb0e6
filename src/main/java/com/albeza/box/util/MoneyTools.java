/*
 * Parses loosely formatted numeric strings through decimal(), then derives card fees, withdrawal
 * fees and the smallest worthwhile card amount from them. The variants without fee arguments read
 * the settings from UserData and pass them to the parameterized ones, which do all the arithmetic.
 */
package com.albeza.box.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * 金额与手续费。金额都是"元"，计算用 BigDecimal，手续费按分四舍五入。
 * <p>
 * 刷卡手续费（登录时 posMerchantFee 下发，存于 UserData）：
 * feeRate 为百分比（"0.60" 即 0.60%），fee = 金额 × feeRate% + ladderFee（每笔固定附加，元）；
 * feeType 为 "2"（封顶）且 feeCapAmount &gt; 0 时，fee 不超过 feeCapAmount。
 * feeMaxAmount 是单笔限额，由服务器校验，不参与计算。
 * <p>
 * 提现手续费（钱包 paramsMap 下发）：extractionRate 也是百分比，
 * fee = max(extractionMinFee, 金额 × extractionRate%) + fixedFee。
 * 空值和非数字都按 0。
 */
public class MoneyTools {

	/** 封顶费率类型 */
	public static final String FEE_TYPE_CAP = "2";

	/**
	 * Up to 9 integer digits and at most 2 decimals; signs, commas and exponents do not match.
	 */
	private static final Pattern AMOUNT = Pattern.compile("^\\d{1,9}(\\.\\d{0,2})?$");
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/** 是否是大于 0、最多两位小数的金额（"12." 也算，"0"、"0."、"0.00" 不算） */
	public static boolean isAmount(String str) {
		if (str == null || !AMOUNT.matcher(str.trim()).matches())
			return false;
		// Rejects the zero forms that the pattern lets through.
		return string2Double(str) > 0;
	}

	/** 字符串转 double；null、空串或非数字返回 0 */
	public static double string2Double(String str) {
		BigDecimal d = decimal(str);
		return d.doubleValue();
	}

	/** 刷卡金额扣除刷卡手续费后的到账金额（按 UserData 中的费率） */
	public static double getSwiperAmount(double amount) {
		UserData u = UserData.getInstance();
		return getSwiperAmount(amount, u.getFeeType(), u.getFeeRate(), u.getLadderFee(), u.getFeeCapAmount());
	}

	public static double getSwiperAmount(double amount, String feeType, String feeRate, String ladderFee, String feeCapAmount) {
		BigDecimal a = new BigDecimal(Double.toString(amount));
		return a.subtract(swiperFee(a, feeType, feeRate, ladderFee, feeCapAmount)).doubleValue();
	}

	/** 刷卡手续费（元，两位小数） */
	public static BigDecimal swiperFee(BigDecimal amount, String feeType, String feeRate, String ladderFee, String feeCapAmount) {
		// Dividing by exactly 100 always terminates, so divide without a scale cannot throw. E.g.
		// 1000 at rate 0.60 plus ladder 3 gives 6.00 + 3 = 9.00; with cap type 2 and cap 20, 10000
		// gives 63, which becomes 20.00.
		BigDecimal fee = amount.multiply(decimal(feeRate)).divide(HUNDRED).add(decimal(ladderFee));
		BigDecimal cap = decimal(feeCapAmount);
		if (FEE_TYPE_CAP.equals(feeType) && cap.signum() > 0 && fee.compareTo(cap) > 0)
			fee = cap;
		return fee.setScale(2, RoundingMode.HALF_UP);
	}

	/** 提现手续费（按 UserData 中的钱包参数） */
	public static double getTixianFee(double amount) {
		UserData u = UserData.getInstance();
		return getTixianFee(amount, u.getExtractionRate(), u.getExtractionMinFee(), u.getFixedFee());
	}

	public static double getTixianFee(double amount, String extractionRate, String extractionMinFee, String fixedFee) {
		return tixianFee(new BigDecimal(Double.toString(amount)), extractionRate, extractionMinFee, fixedFee).doubleValue();
	}

	private static BigDecimal tixianFee(BigDecimal amount, String extractionRate, String extractionMinFee, String fixedFee) {
		BigDecimal fee = amount.multiply(decimal(extractionRate)).divide(HUNDRED);
		// Example: 100 at rate 0.5 with minimum 2 and fixed 1 gives max(0.50, 2) + 1 = 3.00.
		fee = fee.max(decimal(extractionMinFee)).add(decimal(fixedFee));
		return fee.setScale(2, RoundingMode.HALF_UP);
	}

	/** 最低刷卡金额（"0.00" 格式）：扣除刷卡和提现手续费后仍大于 0 的最小金额 */
	public static String getMinSwiper() {
		UserData u = UserData.getInstance();
		return getMinSwiper(u.getFeeType(), u.getFeeRate(), u.getLadderFee(), u.getFeeCapAmount(),
				u.getExtractionRate(), u.getExtractionMinFee(), u.getFixedFee());
	}

	public static String getMinSwiper(String feeType, String feeRate, String ladderFee, String feeCapAmount,
			String extractionRate, String extractionMinFee, String fixedFee) {
		// 到账金额随刷卡金额单调不减，按分二分查找
		long low = 1, high = 100000000000L;
		// If even 1,000,000,000.00 leaves nothing, that ceiling is returned without searching.
		if (!enough(high, feeType, feeRate, ladderFee, feeCapAmount, extractionRate, extractionMinFee, fixedFee))
			return changeF2Y(String.valueOf(high));
		while (low < high) {
			long mid = (low + high) >>> 1;
			if (enough(mid, feeType, feeRate, ladderFee, feeCapAmount, extractionRate, extractionMinFee, fixedFee))
				high = mid;
			else
				low = mid + 1;
		}
		return changeF2Y(String.valueOf(low));
	}

	private static boolean enough(long fen, String feeType, String feeRate, String ladderFee, String feeCapAmount,
			String extractionRate, String extractionMinFee, String fixedFee) {
		// Scale 2 reads the count of fen as yuan, e.g. 202 becomes 2.02. With rate 0.6, no other
		// card fee and a withdrawal minimum of 2, 2.01 nets 2.00 and fails, while 2.02 nets 2.01
		// and passes, so the search returns "2.02".
		BigDecimal a = BigDecimal.valueOf(fen, 2);
		BigDecimal net = a.subtract(swiperFee(a, feeType, feeRate, ladderFee, feeCapAmount));
		return net.subtract(tixianFee(net, extractionRate, extractionMinFee, fixedFee)).signum() > 0;
	}

	/** 元转分："100.5" → "10050"（四舍五入到分）；非法输入返回 "0" */
	public static String changeY2F(String yuan) {
		return decimal(yuan).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	/** 分转元，两位小数："10050" → "100.50"；非法输入返回 "0.00" */
	public static String changeF2Y(String fen) {
		return decimal(fen).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static BigDecimal decimal(String str) {
		if (str == null)
			return BigDecimal.ZERO;
		try {
			// Commas and a trailing percent sign are tolerated, so "1,000.50" reads as 1000.50 and
			// "0.60%" as 0.60.
			String s = str.trim().replace(",", "");
			if (s.endsWith("%"))
				s = s.substring(0, s.length() - 1).trim();
			if (s.length() == 0)
				return BigDecimal.ZERO;
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
