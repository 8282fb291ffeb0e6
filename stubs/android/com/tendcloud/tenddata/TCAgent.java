/*
 * 替身（stand-in）：TalkingData 统计 SDK 的 TCAgent。
 * 只有应用调用到的成员（CustomApplcation.onCreate 中的 setReportUncaughtExceptions 和 init）。
 * 不联网、不上报：只把每次调用记录下来（getCalls）并写到日志。
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TCAgent {

	private static final String TAG = "TCAgent";
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static volatile boolean reportUncaughtExceptions = false;
	private static volatile boolean initialized = false;

	/** 是否上报未捕获异常（替身中只记录该开关） */
	public static void setReportUncaughtExceptions(boolean report) {
		reportUncaughtExceptions = report;
		record("setReportUncaughtExceptions(" + report + ")");
	}

	/** 初始化统计（替身中只记录调用；真实 SDK 从清单读取 app key） */
	public static void init(Context context) {
		initialized = context != null;
		record("init(" + (context == null ? "null" : context.getPackageName()) + ")");
	}

	public static boolean isReportUncaughtExceptions() {
		return reportUncaughtExceptions;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** 已记录的调用，按先后顺序 */
	public static List<String> getCalls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	/** 清空记录与状态（测试之间使用） */
	public static void reset() {
		calls.clear();
		reportUncaughtExceptions = false;
		initialized = false;
	}

	private static void record(String call) {
		calls.add(call);
		try {
			Log.i(TAG, call);
		} catch (RuntimeException e) {
			// 非 Android 环境（纯 JVM）下 Log 不可用时忽略
		}
	}
}
