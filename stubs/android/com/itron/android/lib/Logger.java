// Stand-in for the Itron audio-jack reader SDK (CSwiper): the SDK's logger.
package com.itron.android.lib;

/**
 * 日志开关：按类取得，可关闭调试输出
 */
public class Logger {
	private boolean debug = true;

	private Logger() {
	}

	public static Logger getInstance(Class<?> clazz) {
		return new Logger();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
