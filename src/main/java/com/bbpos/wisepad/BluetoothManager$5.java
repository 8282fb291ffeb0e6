package com.bbpos.wisepad;

import java.util.ArrayList;

final class BluetoothManager$5 implements Runnable
{
	private BluetoothManager manager;
	private final String[] names;
	private final int timeout;
	public final void run()
	{
		BluetoothManager.access$8400(manager, 2);
		manager.deviceNameFilters = names;
		// Blocks this thread, polling every 100 ms, until the adapter reports enabled; an
		// interrupt does not stop the wait.
		if(!manager.bluetoothAdapter.isEnabled())
		{
			manager.bluetoothAdapter.enable();
			while(true)
			{
				if(manager.bluetoothAdapter.isEnabled())
				{
					break;
				}

				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					;
				}
			}
		}

		// The seen-address list is reset so every scan starts from an empty list.
		manager.scannedDevices = new ArrayList();
		manager.bluetoothAdapter.startLeScan(manager.leScanCallback);
		// The timeout thread is started after the scan so that it can end it.
		manager.scanTimeoutThread = manager.new ScanTimeoutThread(timeout, (byte)0);
		manager.scanTimeoutThread.start();
	}
	
	BluetoothManager$5(BluetoothManager bluetoothManager, String[] names, int timeout)
	{
		this.manager = bluetoothManager;
		this.names = names;
		this.timeout = timeout;
	}
}
