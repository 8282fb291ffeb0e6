package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Locale;

final class BluetoothManager$4 implements BluetoothAdapter.LeScanCallback
{
	private BluetoothManager manager;
	BluetoothManager$4(BluetoothManager bluetoothManager)
	{
		this.manager = bluetoothManager;
	}
	
	public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
	{
		List files = BluetoothManager.AdRecord.parseScanRecord(scanRecord);
		for(int i = 0; i < files.size(); i++) 
		{
			// A manufacturer-specific record (type -1, i.e. 0xFF) of length 14 whose second data
			// byte is 2 ends processing, so such advertisers are never listed.
			if(((BluetoothManager.AdRecord)files.get(i)).type == -1 && ((BluetoothManager.AdRecord)files.get(i)).length == 14 && ((BluetoothManager.AdRecord)files.get(i)).data[1] == 2)
			{
				return;
			}
		}
		
		// Each address is recorded only once per scan, so repeated advertisements are ignored.
		for(int i = 0; i < manager.scannedDevices.size(); i++)
		{
			if(((BluetoothDevice)manager.scannedDevices.get(i)).getAddress().equals(bluetoothDevice.getAddress()))
			{
				return;
			}
		}
		
		// Only devices whose name contains one of the filters, ignoring case, are kept; with an
		// empty filter array nothing is kept.
		for(int i = 0; i < manager.deviceNameFilters.length; i++)
		{
			if(bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).contains(manager.deviceNameFilters[i].toLowerCase(Locale.ENGLISH)))
			{
				boolean alreadyFound = false;
				manager.scannedDevices.add(bluetoothDevice);
				String baseName = bluetoothDevice.getName();
				// A name ending in "-LE" is compared without that suffix, so a device already
				// found under its base name is not listed twice.
				if(baseName.endsWith("-LE"))
				{
					baseName = baseName.substring(0, baseName.length() - 3);
				}
				
				for(int j = 0; j < manager.foundDevices.size(); j++)
				{
					if(((BluetoothDevice)manager.foundDevices.get(j)).getName().equalsIgnoreCase(baseName))
					{
						alreadyFound = true;
						break;
					} 
				}
				
				if(!alreadyFound)
				{
					manager.foundDevices.add(bluetoothDevice);
					// The listener hears of the new device only while connectionState is 1 or 2.
					if(manager.connectionState == 2 || manager.connectionState == 1)
					{
						manager.controller.onDeviceListUpdated(manager.foundDevices);
					}
				}
				
				return;
			}
		}
		
	}
}
