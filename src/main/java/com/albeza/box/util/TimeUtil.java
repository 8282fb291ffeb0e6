/*
 * Formats dates with a new SimpleDateFormat on each call, so no formatter instance is shared
 * between threads. It also labels a timestamp by how many local calendar days lie between it and
 * now.
 */
package com.albeza.box.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具。
 */
public class TimeUtil {

	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * 按格式取当前时间，如 "yyyyMMddHHmmss"（订单号、流水号）、"yyyy-MM-dd"（签到标记）。
	 * 数字总是 ASCII。
	 */
	public static String getCurrentTime(String pattern) {
		return format(new Date(), pattern);
	}

	/** 按格式格式化时间（ASCII 数字） */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * 以天为单位的相对说明：今天、昨天、前天；其余（更早或将来）为星期几。
	 * 交易列表在旁边另有 "MM-dd" 一栏。
	 */
	public static String getDescriptionTimeFromTimestamp(long timestamp) {
		return getDescriptionTime(timestamp, System.currentTimeMillis());
	}

	/** 相对于 now 的说明，见 {@link #getDescriptionTimeFromTimestamp(long)} */
	public static String getDescriptionTime(long timestamp, long now) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timestamp);
		// Counts calendar-day boundaries, not 24-hour spans: 23:59 yesterday seen at 00:01 today
		// is 1, "昨天".
		long days = dayNumber(now) - dayNumber(timestamp);
		if (days == 0)
			return "今天";
		if (days == 1)
			return "昨天";
		if (days == 2)
			return "前天";
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes WEEK.
		return WEEK[day.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** 本地时区下从纪元起的天数 */
	private static long dayNumber(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// In UTC+8, millis 0 becomes local 08:00 of day 0; floor keeps times before the epoch on
		// the correct day.
		long local = millis + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return (long) Math.floor(local / 86400000d);
	}
}
