package com.cylalix.device.inter;

import android.content.Context;

import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.DeviceBLEApi;

/**
 * 设备通讯接口：按 init 传入的通讯类型选择具体的通讯实现，并把调用转给它
 */
public class AndroidDeviceApi<T> {
	/** 蓝牙BLE通讯 */
	public static final String BLUETOOTH_DEVICE = "BlueToothDevice";

	private ICommunication communication;

	public AndroidDeviceApi() {
	}

	/**
	 * @param args 第一个参数为通讯类型，如 "BlueToothDevice"；其余参数原样交给通讯实现
	 * @return 通讯实现 init 的结果；不支持的通讯类型返回 null
	 */
	@SuppressWarnings("unchecked")
	public T init(Context context, Object... args) {
		// Only "BlueToothDevice" selects an implementation, and the whole args array, type name
		// included, is passed to its init.
		if (args != null && args.length > 0 && BLUETOOTH_DEVICE.equals(args[0])) {
			DeviceBLEApi ble = new DeviceBLEApi();
			communication = ble;
			return (T) ble.init(context, args);
		}
		// Any other type drops the previous implementation, so later calls return false, or -1
		// from transCommand.
		communication = null;
		return null;
	}

	/**
	 * 连接设备，蓝牙时 target 为设备的MAC地址
	 */
	@SuppressWarnings("unchecked")
	public boolean connect(Object target) {
		// Calls before a successful init return false instead of throwing.
		if (communication == null) {
			return false;
		}
		return communication.connect(target);
	}

	/**
	 * @return 收到的数据长度，小于等于0表示失败（未初始化时为 -1）
	 */
	public int transCommand(byte[] send, int dataLength, byte[] recvData,
			long timeoutMillis) {
		if (communication == null) {
			return -1;
		}
		return communication.transCommand(send, dataLength, recvData, timeoutMillis);
	}

	public boolean cancel() {
		if (communication == null) {
			return false;
		}
		return communication.cancel();
	}

	public boolean disConnect() {
		if (communication == null) {
			return false;
		}
		return communication.disConnect();
	}
}
