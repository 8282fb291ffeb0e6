/*
 * Holds one BluetoothDevice found by a scan; it is set once in the constructor and read back
 * through getDevice.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的一个BLE设备
 */
public class ScanResultItem {
	private BluetoothDevice device;

	public ScanResultItem(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}
