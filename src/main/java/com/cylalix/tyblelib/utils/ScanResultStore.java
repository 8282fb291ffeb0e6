/*
 * Keeps scan results in one static list that every caller and every instance shares.
 */
package com.cylalix.tyblelib.utils;

import java.util.ArrayList;

/**
 * 扫描结果列表
 */
public class ScanResultStore {
	public static ArrayList<ScanResultItem> scanResults = new ArrayList<ScanResultItem>();

	public ScanResultStore() {
	}
}
