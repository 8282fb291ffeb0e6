// Stand-in for the Newland ME-series reader SDK (ME15): device models.
package com.newland.mtype;

/**
 * 设备型号
 */
public enum DeviceType {
	ME15, ME30, ME31
}
