/*
 * Holds one TLV entry as tag, length and value; toString prints the value in hex, or "null" when
 * there is none.
 */
package com.cylalix.yifubao.api.utils;

import com.cylalix.bluetoothsdk.util.Utils;

/**
 * TLV 结构中的一项：标签、长度、值
 */
public class TlvItem {
	private String tag;
	/**
	 * Kept exactly as passed in; nothing checks it against value.length.
	 */
	private int len;
	private byte[] value;

	public TlvItem(String tag, int len, byte[] value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TlvItem[tag=" + tag + ", len=" + len + ", value="
				+ (value == null ? "null" : Utils.bytesToHexString(value, value.length))
				+ "]";
	}
}
