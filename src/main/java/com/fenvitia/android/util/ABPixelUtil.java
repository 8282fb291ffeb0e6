/*
 * Converts between dp, sp and pixels by multiplying or dividing by density or scaledDensity and
 * rounding with +0.5. The overloads without a Context read metrics from ABApplication's Context
 * and fall back to the system metrics while that Context is null.
 */
package com.fenvitia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.fenvitia.android.application.ABApplication;

/**
 * 尺寸换算（不需要 Context 的版本使用应用的屏幕参数，取不到时用系统的）。
 */
public class ABPixelUtil {

	private ABPixelUtil() {
	}

	private static DisplayMetrics metrics() {
		Context context = ABApplication.getAppContext();
		if (context != null) {
			return context.getResources().getDisplayMetrics();
		}
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int dp2px(int dp) {
		return dp2px((float) dp);
	}

	public static int dp2px(float dp) {
		// Adding 0.5 before truncating rounds positive values to the nearest integer: at density
		// 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
		return (int) (dp * metrics().density + 0.5f);
	}

	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dp(float px) {
		return (int) (px / metrics().density + 0.5f);
	}

	/**
	 * scaledDensity includes the user's font scale, so sp results change with that setting while
	 * dp results do not.
	 */
	public static int sp2px(float sp) {
		return (int) (sp * metrics().scaledDensity + 0.5f);
	}

	public static int px2sp(float px) {
		return (int) (px / metrics().scaledDensity + 0.5f);
	}
}
