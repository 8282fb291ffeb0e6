package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;

/**
 * 蓝牙配置
 */
public class BlueToothConfig {
	/**
	 * Read once at class load; null on a device without Bluetooth.
	 */
	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
}
