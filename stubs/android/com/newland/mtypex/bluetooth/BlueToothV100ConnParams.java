// Stand-in for the Newland ME-series reader SDK (ME15): Bluetooth connection parameters.
package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

/**
 * 蓝牙连接参数
 */
public class BlueToothV100ConnParams implements DeviceConnParams {
	private String address;

	/**
	 * @param address 蓝牙设备地址
	 */
	public BlueToothV100ConnParams(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public DeviceConnType getConnectType() {
		return DeviceConnType.BLUETOOTH_V100;
	}
}
