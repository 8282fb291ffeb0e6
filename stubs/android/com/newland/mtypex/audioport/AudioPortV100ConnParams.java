// Stand-in for the Newland ME-series reader SDK (ME15): audio-jack connection parameters.
package com.newland.mtypex.audioport;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

/**
 * 音频口连接参数
 */
public class AudioPortV100ConnParams implements DeviceConnParams {

	public AudioPortV100ConnParams() {
	}

	@Override
	public DeviceConnType getConnectType() {
		return DeviceConnType.AUDIOPORT_V100;
	}
}
