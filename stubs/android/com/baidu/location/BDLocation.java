/*
 * Stand-in for the Baidu location SDK (com.baidu.location): one location fix, as LocationClient
 * builds it from the system properties baidu.location.lat, baidu.location.lon and
 * baidu.location.addr.
 */
package com.baidu.location;

public class BDLocation {

	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;
	private String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	/**
	 * 纬度，无定位结果时为 Double.MIN_VALUE
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * 经度，无定位结果时为 Double.MIN_VALUE
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * 详细地址；未要求地址或没有地址时为 null
	 */
	public String getAddrStr() {
		return addrStr;
	}
}
