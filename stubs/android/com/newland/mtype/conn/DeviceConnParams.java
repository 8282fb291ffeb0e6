// Stand-in for the Newland ME-series reader SDK (ME15): connection parameters.
package com.newland.mtype.conn;

/**
 * 设备连接参数
 */
public interface DeviceConnParams {
	DeviceConnType getConnectType();
}
