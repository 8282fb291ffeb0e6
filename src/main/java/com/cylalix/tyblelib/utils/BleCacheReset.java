package com.cylalix.tyblelib.utils;

/**
 * 清除BLE缓存
 */
public class BleCacheReset {

	/**
	 * 清空扫描结果缓存；持有扫描回调所用的同一把锁，正在进行的扫描不会与清空交错
	 */
	public static void clear() {
		synchronized (ScanResultStore.scanResults) {
			// Devices seen again after clearing are added anew by the scan callback.
			ScanResultStore.scanResults.clear();
		}
	}
}
