package com.bbpos.emv;

import android.util.Log;

/**
 * The SDK's debug log: frame traffic goes to logcat while debug mode is on (setDebugMode).
 */
final class Logger2 {
	static volatile boolean enabled = false;

	private Logger2() {
	}

	static void log(final String message) {
		if (enabled) {
			Log.d("EmvSwipeController", message);
		}
	}
}
