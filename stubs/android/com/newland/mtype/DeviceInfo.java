// Stand-in for the Newland ME-series reader SDK (ME15): device information.
package com.newland.mtype;

/**
 * 设备信息
 */
public class DeviceInfo {
	private DeviceType pid;

	public DeviceInfo(DeviceType pid) {
		this.pid = pid;
	}

	public DeviceType getPID() {
		return pid;
	}
}
