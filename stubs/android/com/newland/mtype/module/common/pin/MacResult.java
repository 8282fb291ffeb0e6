// Stand-in for the Newland ME-series reader SDK (ME15): MAC result.
package com.newland.mtype.module.common.pin;

/**
 * MAC计算结果
 */
public class MacResult {
	private byte[] mac;
	private byte[] ksn;

	public MacResult(byte[] mac, byte[] ksn) {
		this.mac = mac;
		this.ksn = ksn;
	}

	public byte[] getMac() {
		return mac;
	}

	public byte[] getKsn() {
		return ksn;
	}
}
