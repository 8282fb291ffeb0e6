package com.bbpos.wisepad;

import android.bluetooth.BluetoothGatt;

/**
 * 收到的数据处理出错后拆掉链路：断开并关闭 GATT，状态回 0，告诉控制器已断开。
 */
final class BluetoothManager$7$1 implements Runnable
{
	private final BluetoothManager$7 callback;

	BluetoothManager$7$1(BluetoothManager$7 callback)
	{
		this.callback = callback;
	}

	public final void run()
	{
		BluetoothManager manager = callback.manager;
		BluetoothGatt gatt = manager.bluetoothGatt;
		manager.bluetoothGatt = null;
		if (gatt != null)
		{
			gatt.disconnect();
			gatt.close();
		}
		manager.monitorThread = null;
		synchronized (manager.connectionLock)
		{
			manager.connectionLock.notify();
		}
		// 断开的回调（$7）若已收尾，状态已是 0，不再重复通知
		if (manager.connectionState != 0)
		{
			BluetoothManager.access$8300(manager, 0);
			manager.controller.onBtv4Disconnected();
		}
	}
}
