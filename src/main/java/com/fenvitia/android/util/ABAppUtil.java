/*
 * Static device and app queries: a device identifier from ANDROID_ID, the active network mapped to
 * one of four NETTYPE codes, screen size in pixels, and the app's version name and code. The
 * identifier, network and version lookups catch failures and return a fallback (the default id,
 * NETTYPE_NONE, an empty string or 0). The screen-size methods have no such guard and need a
 * usable Context.
 */
package com.fenvitia.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 设备、网络相关工具。
 */
public class ABAppUtil {

	/** 没有网络 */
	public static final int NETTYPE_NONE = 0;
	/** WIFI */
	public static final int NETTYPE_WIFI = 1;
	/** 手机网络 */
	public static final int NETTYPE_MOBILE = 2;
	/** 其他网络（以太网等） */
	public static final int NETTYPE_OTHER = 3;

	/** 取不到设备标识时使用 */
	public static final String DEFAULT_DEVICE_ID = "000000000000000";

	private ABAppUtil() {
	}

	/**
	 * 设备标识。SDK 35 上没有电话权限读不到 IMEI，所以返回 Settings.Secure.ANDROID_ID；
	 * 取不到时返回 "000000000000000"。
	 */
	public static String getDeviceIMEI(Context context) {
		String id = null;
		try {
			// A thrown exception, null or empty value falls through to DEFAULT_DEVICE_ID through
			// the TextUtils.isEmpty check below.
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			id = null;
		}
		return TextUtils.isEmpty(id) ? DEFAULT_DEVICE_ID : id;
	}

	/**
	 * 当前网络类型
	 * 
	 * @return NETTYPE_NONE / NETTYPE_WIFI / NETTYPE_MOBILE / NETTYPE_OTHER
	 */
	@SuppressWarnings("deprecation")
	public static int getNetworkType(Context context) {
		try {
			// A missing service, no active network, and a network that is not connected all map to
			// NETTYPE_NONE.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return NETTYPE_NONE;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return NETTYPE_NONE;
			}
			// Only WIFI and MOBILE are told apart; any other connected type, such as ethernet,
			// becomes NETTYPE_OTHER, which isNetworkAvailable still counts as available.
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NETTYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NETTYPE_MOBILE;
			default:
				return NETTYPE_OTHER;
			}
		} catch (Exception e) {
			// 没有 ACCESS_NETWORK_STATE 权限等
			return NETTYPE_NONE;
		}
	}

	/**
	 * 同 {@link #getNetworkType(Context)}
	 */
	public static int getNetWorkStatus(Context context) {
		// Alias: both spellings return the same code.
		return getNetworkType(context);
	}

	/**
	 * @return 是否有可用网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		// True for WIFI, MOBILE and OTHER alike; it reports a connected network, not that a
		// particular host can be reached.
		return getNetworkType(context) != NETTYPE_NONE;
	}

	/**
	 * @return 屏幕宽度（像素）
	 */
	public static int getDeviceWidth(Context context) {
		// DisplayMetrics follow the current orientation, so width and height swap when the device
		// rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * @return 屏幕高度（像素）
	 */
	public static int getDeviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * @return 应用版本名，取不到时为 ""
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A null versionName is turned into "" so callers never receive null.
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return 应用版本号，取不到时为 0
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A missing package or any other failure gives 0 through the catch below.
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
