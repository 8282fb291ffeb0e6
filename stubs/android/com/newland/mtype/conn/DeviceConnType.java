// Stand-in for the Newland ME-series reader SDK (ME15): connection types.
package com.newland.mtype.conn;

/**
 * 连接方式
 */
public enum DeviceConnType {
	IM81CONNECTOR_V100, BLUETOOTH_V100, AUDIOPORT_V100
}
