/*
 * 模拟读卡器共用（stand-in，不是 App 的代码）：蓝牙这一侧的模拟。
 * discoverable(...) 让一台模拟读卡器以某个名字出现在某个地址上（手机正在搜索时，系统随即广播
 * ACTION_FOUND）；各模拟读卡器的驱动连上/断开时用 acl(...) 发系统的 ACL 广播。
 * 设备名记在 Robolectric 的 ShadowBluetoothDevice 上（宿主里才有 Robolectric，主代码编译时不依赖它，
 * 所以经反射调用）；getRemoteDevice 对同一地址返回同一个对象，驱动由地址取回设备名。
 */
package com.albeza.box.stub.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

public class Bluetooth {

	/** 读卡器在 address 上以 name 可被发现；手机正在搜索时广播 ACTION_FOUND */
	public static BluetoothDevice discoverable(Context context, String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		try {
			Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
					.getMethod("extract", Object.class).invoke(null, device);
			shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
		} catch (Exception e) {
			throw new IllegalStateException("模拟蓝牙设备需要 Robolectric", e);
		}
		if (adapter.isDiscovering()) {
			// The broadcast carries no EXTRA_CLASS, although Android always includes it in
			// ACTION_FOUND. A receiver that reads the device class therefore gets null here.
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, name));
		}
		return device;
	}

	/** 地址上那台设备的名字，没有则为 null */
	public static String nameAt(String address) {
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return null;
		}
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
	}

	/** 与读卡器的蓝牙链路连上或断开时系统发的广播 */
	public static void acl(Context context, String address, boolean connected) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		context.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED
				: BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}
}
