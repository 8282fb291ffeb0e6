// Stand-in for the Newland ME-series reader SDK (ME15): working key reference.
package com.newland.mtype.module.common.pin;

/**
 * 工作密钥：密钥索引，可带随机数
 */
public class WorkingKey {
	private int index;
	private byte[] random;

	public WorkingKey(int index) {
		this.index = index;
	}

	public WorkingKey(int index, byte[] random) {
		this.index = index;
		this.random = random;
	}

	public byte[] getRandom() {
		return random;
	}
}
