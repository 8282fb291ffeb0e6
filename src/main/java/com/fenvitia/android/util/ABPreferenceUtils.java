/*
 * Reads and writes one private SharedPreferences file through ABApplication's Context. Each method
 * looks the preferences up again and throws IllegalStateException if that Context does not exist
 * yet, so calls must come after the Application is created. Writes commit synchronously, and
 * getters return the supplied default when the stored value has a different type.
 */
package com.fenvitia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitia.android.application.ABApplication;

/**
 * SharedPreferences 工具（一个文件，使用应用 Context）。取值时类型不符或取不到按默认值返回。
 */
public class ABPreferenceUtils {

	/** SharedPreferences 文件名 */
	public static final String PREFERENCE_NAME = "ab_preferences";

	private ABPreferenceUtils() {
	}

	private static SharedPreferences getPreferences() {
		Context context = ABApplication.getAppContext();
		if (context == null) {
			// Throws instead of returning null, so a call made too early fails at once instead of
			// silently losing writes.
			throw new IllegalStateException("ABApplication not created");
		}
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveParam(String key, String value) {
		// commit writes synchronously on the calling thread, so calling it from the main thread
		// blocks that thread for the disk write; the same holds for every write method here.
		getPreferences().edit().putString(key, value).commit();
	}

	public static void saveParam(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static void saveParam(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static void saveParam(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public static void saveParam(String key, float value) {
		getPreferences().edit().putFloat(key, value).commit();
	}

	/**
	 * @return 保存的字符串；没有时为 ""（不会返回 null）
	 */
	public static String getStringParam(String key) {
		return getStringParam(key, "");
	}

	public static String getStringParam(String key, String defValue) {
		try {
			// A key stored with another type makes the getter throw ClassCastException, which is
			// caught: an int saved under key makes getStringParam(key, "x") return "x".
			return getPreferences().getString(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	/**
	 * @return 保存的值；没有时为 false
	 */
	public static boolean getBooleanParam(String key) {
		return getBooleanParam(key, false);
	}

	public static boolean getBooleanParam(String key, boolean defValue) {
		try {
			return getPreferences().getBoolean(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static int getIntParam(String key, int defValue) {
		try {
			return getPreferences().getInt(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static long getLongParam(String key, long defValue) {
		try {
			return getPreferences().getLong(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static float getFloatParam(String key, float defValue) {
		try {
			return getPreferences().getFloat(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static boolean contains(String key) {
		// True even when the stored type differs from what a getter expects, so contains followed
		// by a typed getter can still yield the default.
		return getPreferences().contains(key);
	}

	public static void removeKey(String key) {
		getPreferences().edit().remove(key).commit();
	}

	/**
	 * 清空全部
	 */
	public static void clear() {
		// Removes every key in this one preference file only.
		getPreferences().edit().clear().commit();
	}
}
