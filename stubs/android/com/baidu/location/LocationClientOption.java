/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the options of a LocationClient. Only
 * the ones the app sets: address wanted, scan span, coordinate type.
 */
package com.baidu.location;

public class LocationClientOption {

	private boolean isNeedAddress = false;
	private int scanSpan = 0;
	private String coorType = "gcj02";

	/**
	 * 是否需要地址信息
	 */
	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public boolean isNeedAddress() {
		return isNeedAddress;
	}

	/**
	 * 定位间隔（毫秒）；小于1000时只定位一次
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	/**
	 * 坐标类型，如 "bd09ll"
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
