package com.bbpos.wisepad;

final class BluetoothManager$8 implements Runnable
{
	private BluetoothManager manager;
	public final void run()
	{
		try
		{
			// Waits 1 s, then resends the start command only if no reply has yet cleared
			// awaitingStartResponse.
			Thread.sleep(1000L);
		}
		catch(InterruptedException e)
		{
			;
		}
		
		if(manager.awaitingStartResponse)
		{
			BluetoothManager.access$8700(manager, HexUtil.hexToBytes("5507003F0000000101B8"));
		}
	}
	
	BluetoothManager$8(BluetoothManager bluetoothManager)
	{
		manager = bluetoothManager;
	}
}
