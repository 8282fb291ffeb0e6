package com.bbpos.emv;

import android.util.Log;

/**
 * The SDK's debug log: frame traffic goes to logcat while debug mode is on (setDebugMode).
 */
final class Logger {
	/**
	 * volatile, so a change made on one thread reaches the threads that log.
	 */
	static volatile boolean enabled = false;

	private Logger() {
	}

	static void log(final String message) {
		if (enabled) {
			Log.d("EmvSwipeController", message);
		}
	}
}
