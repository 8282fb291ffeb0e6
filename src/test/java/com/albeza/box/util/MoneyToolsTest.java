/*
 * Pins MoneyTools results for fixed inputs, including rounding, invalid text and fee caps.
 */
package com.albeza.box.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 金额格式、元分换算、手续费（封顶和附加费）和最低刷卡金额 */
public class MoneyToolsTest {

	@Test
	public void amountsAndConversions() {
		assertTrue(MoneyTools.isAmount("12."));
		assertTrue(MoneyTools.isAmount("0.01"));
		// A zero amount and more than two decimals are rejected, while a trailing dot passes.
		assertFalse(MoneyTools.isAmount("0.00"));
		assertFalse(MoneyTools.isAmount("1.234"));
		assertFalse(MoneyTools.isAmount("abc"));
		assertEquals("10050", MoneyTools.changeY2F("100.5"));
		// Half a fen rounds up to 1.
		assertEquals("1", MoneyTools.changeY2F("0.005"));
		assertEquals("100.50", MoneyTools.changeF2Y("10050"));
		// Non-numeric fen text gives 0.00 instead of an error.
		assertEquals("0.00", MoneyTools.changeF2Y("x"));
	}

	@Test
	public void feesAndMinimum() {
		// 128.5 × 0.60% = 0.771, so 127.729 rounds to 127.73.
		assertEquals(127.73, MoneyTools.getSwiperAmount(128.5, "1", "0.60", "0", "0"), 0.001);
		// The rate fee of 60 is capped at 25, leaving 9975.
		assertEquals(9975.0, MoneyTools.getSwiperAmount(10000, "2", "0.60", "0", "25"), 0.001);
		// The 0.26 comes off on top of the rate fee: 100 - 0.6 - 0.26 = 99.14.
		assertEquals(99.14, MoneyTools.getSwiperAmount(100, "1", "0.60", "0.26", "0"), 0.001);
		// For 100, the floor of 2 beats 0.5% (0.5), and adding 2 gives 4. For 1000, the rate fee
		// of 5 plus 2 gives 7.
		assertEquals(4.0, MoneyTools.getTixianFee(100, "0.5", "2", "2"), 0.001);
		assertEquals(7.0, MoneyTools.getTixianFee(1000, "0.5", "2", "2"), 0.001);
		assertEquals("2.02", MoneyTools.getMinSwiper("1", "0.60", "0", "0", "0", "2", "0"));
	}
}
