package com.cylalix.device.inter;

import android.content.Context;

/**
 * 设备通讯接口：按 init 传入的通讯类型选择具体的通讯实现，并把调用转给它
 */
public class AndroidDeviceApi<T> {

	public AndroidDeviceApi() {
	}

	/**
	 * @param args 第一个参数为通讯类型，如 "BlueToothDevice"
	 */
	public T init(Context context, Object... args) {
		// pending: Reader TY63250: connect, sign in, read a card
		return null;
	}

	public int transCommand(byte[] send, int dataLength, byte[] recvData,
			long timeoutMillis) {
		// pending: Reader TY63250: connect, sign in, read a card
		return 0;
	}

	public boolean cancel() {
		// pending: Reader TY63250: connect, sign in, read a card
		return false;
	}

	public boolean disConnect() {
		// pending: Reader TY63250: connect, sign in, read a card
		return false;
	}
}
