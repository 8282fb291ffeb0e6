package com.cylalix.bluetooth.manage.util;

/**
 * 蓝牙状态
 */
public class BlueToothUtil {
	/**
	 * 蓝牙设备是否已连接
	 */
	public static boolean ACL_BT_CONN_STATE = false;
}
