package com.cylalix.adiplugins;

import android.content.Context;

import com.cylalix.device.inter.AndroidDeviceApi;

/**
 * 设备连接插件
 */
public class ADIPlugin {

	/**
	 * 通过设备通讯接口连接指定MAC地址的蓝牙设备
	 */
	public static boolean connectBTDevice(AndroidDeviceApi api, String mac,
			Context context) {
		// pending: Reader TY63250: connect, sign in, read a card
		return false;
	}
}
