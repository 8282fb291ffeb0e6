package com.cylalix.tyblelib.configs;

/**
 * BLE 通讯参数：指令交互超时、连接超时、是否输出调试信息
 */
public class BleConfig {
	/**
	 * Milliseconds: 3 s for a command exchange, 10 s to connect.
	 */
	private static volatile long transTimeout = 3 * 1000;
	private static long connectTimeout = 10 * 1000;
	private static boolean allowDebugInfo = false;

	public static void setTransTimeout(long timeout) {
		transTimeout = timeout;
	}

	public static long getTransTimeout() {
		return transTimeout;
	}

	public static void setConnectTimeout(long timeout) {
		connectTimeout = timeout;
	}

	public static long getConnectTimeout() {
		return connectTimeout;
	}

	public static void setAllowDebugInfo(boolean allow) {
		allowDebugInfo = allow;
	}

	public static boolean isAllowDebugInfo() {
		return allowDebugInfo;
	}
}
