package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.cylalix.tyblelib.utils.ScanResultItem;
import com.cylalix.tyblelib.utils.ScanResultStore;

/**
 * BLE扫描回调：把扫描到的设备加入扫描结果列表，同一设备只加一次
 */
class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
	final DeviceBLEApi api;

	DeviceScanCallback(DeviceBLEApi api) {
		this.api = api;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Same lock as BleCacheReset.clear, so adding and clearing never interleave.
		synchronized (ScanResultStore.scanResults) {
			// Duplicates are matched by MAC address; the first sighting is the one kept.
			for (ScanResultItem item : ScanResultStore.scanResults) {
				if (item.getDevice().getAddress().equals(device.getAddress())) {
					return;
				}
			}
			ScanResultStore.scanResults.add(new ScanResultItem(device));
		}
	}
}
