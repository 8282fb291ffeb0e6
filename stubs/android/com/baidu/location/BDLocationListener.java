/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the listener a LocationClient answers.
 * Only onReceiveLocation, the one method the app implements.
 */
package com.baidu.location;

public interface BDLocationListener {

	/**
	 * 每次定位结果回调（在主线程）
	 */
	void onReceiveLocation(BDLocation location);
}
