// Stand-in for the Newland ME-series reader SDK (ME15): device manager types, only the members the app calls.
package com.newland.me;

/**
 * 设备管理
 */
public interface DeviceManager {

	/**
	 * 设备连接状态
	 */
	public enum DeviceConnState {
		CONNECTED, DISCONNECTED
	}
}
