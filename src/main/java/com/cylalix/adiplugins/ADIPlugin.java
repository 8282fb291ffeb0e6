package com.cylalix.adiplugins;

import android.content.Context;

import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.device.inter.AndroidDeviceApi;

/**
 * 设备连接插件
 */
public class ADIPlugin {

	/**
	 * 通过设备通讯接口连接指定MAC地址的蓝牙设备，并记下连接状态（RequestPos 据此判断能否通讯）
	 */
	public static boolean connectBTDevice(AndroidDeviceApi api, String mac,
			Context context) {
		// Returns without touching the shared connection flag.
		if (api == null || mac == null) {
			return false;
		}
		boolean connected = api.connect(mac);
		// Overwritten on every attempt, so a failed connect clears a previous true.
		BlueToothUtil.ACL_BT_CONN_STATE = connected;
		return connected;
	}
}
