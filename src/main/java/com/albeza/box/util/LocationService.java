/*
 * Wraps one LocationClient that the constructor configures, so callers register listeners and then
 * call start and stop. setLocationOption replaces the defaults on that same client.
 */
package com.albeza.box.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位封装：一个 LocationClient，默认每3秒定位一次并要求返回地址。
 */
public class LocationService {

	private LocationClient client;

	public LocationService(Context context) {
		client = new LocationClient(context);
		client.setLocOption(getDefaultLocationClientOption());
	}

	/**
	 * 注册定位监听
	 */
	public void registerListener(BDLocationListener listener) {
		client.registerLocationListener(listener);
	}

	public void setLocationOption(LocationClientOption option) {
		client.setLocOption(option);
	}

	/**
	 * 默认参数：需要地址（getAddrStr），百度经纬度坐标，间隔3秒重复定位
	 */
	public LocationClientOption getDefaultLocationClientOption() {
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		// bd09ll requests latitude and longitude in Baidu's own coordinate system rather than raw
		// WGS84.
		option.setCoorType("bd09ll");
		option.setScanSpan(3000);
		return option;
	}

	public void start() {
		client.start();
	}

	public void stop() {
		client.stop();
	}
}
