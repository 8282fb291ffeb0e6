package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;

final class BluetoothManager$7 extends BluetoothGattCallback
{
	BluetoothManager manager;
	private final BluetoothDevice device;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	BluetoothManager$7(BluetoothManager bluetoothManager, BluetoothDevice device)
	{
		this.manager = bluetoothManager;
		this.device = device;
	}
	
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		if(newState == 2)
		{
			// A connect is accepted only while connectionState is 4; any other state tears the
			// link down and resets the state to 0.
			if(this.manager.connectionState == 4)
			{
				if(status != BluetoothGatt.GATT_SUCCESS)
				{
					if(this.manager.bluetoothGatt != null)
					{
						this.manager.bluetoothGatt.disconnect();
						this.manager.bluetoothGatt.close();
						this.manager.bluetoothGatt = null;
					}
					
					WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
					BluetoothManager.access$8300(this.manager, 0);
					this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
				}
				else
				{
					this.manager.isConnected = true;
					BluetoothManager.access$8300(this.manager, 5);
					this.manager.connectedDevice = device;
					// Service discovery follows a successful connect; setup then continues in
					// onServicesDiscovered.
					gatt.discoverServices();
				}
			}
			else
			{
				if(this.manager.bluetoothGatt != null)
				{
					this.manager.bluetoothGatt.disconnect();
					this.manager.bluetoothGatt.close();
					this.manager.bluetoothGatt = null;
				}
				
				BluetoothManager.access$8300(this.manager, 0);
			}
		}
		else if(newState == BluetoothProfile.STATE_DISCONNECTED) 
		{
			if(WisePadController.passThroughMode && this.manager.connectionState != 0)
			{
				WisePadController.rawDataHandler.onDisconnected();
			}
			
			if(this.manager.bluetoothGatt != null)
			{
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			
			this.manager.isConnected = false;
			// Threads waiting on writeLock or connectionLock are woken so they do not wait on a
			// link that is gone.
			synchronized(BluetoothManager.writeLock)
			{
				BluetoothManager.writeLock.notify();
			}
			
			synchronized(this.manager.connectionLock)
			{
				this.manager.connectionLock.notify();
			}
			
			this.manager.monitorThread = null;
			BluetoothManager.access$8300(this.manager, 0);
			this.manager.controller.onBtv4Disconnected();
		}

	}

	public final void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		// Each missing piece (service, RX characteristic, its client config descriptor) or a
		// refused descriptor write ends setup the same way: error, close the GATT, state 0.
		BluetoothGattService service = gatt.getService(BluetoothManager.SERVICE_UUID);
		if(service == null)
		{
			WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
			this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
			if(this.manager.bluetoothGatt != null)
			{
				this.manager.bluetoothGatt.disconnect();
				this.manager.bluetoothGatt.close();
				this.manager.bluetoothGatt = null;
			}
			
			BluetoothManager.access$8300(this.manager, 0);
		}
		else
		{
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothManager.RX_CHARACTERISTIC_UUID);
			if(characteristic == null)
			{
				WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
				this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");				
				if(this.manager.bluetoothGatt != null)
				{
					this.manager.bluetoothGatt.disconnect();
					this.manager.bluetoothGatt.close();
					this.manager.bluetoothGatt = null;
				}
				
				BluetoothManager.access$8300(this.manager, 0);
			}
			else
			{
				// txCharacteristic is set to null just before the test, so the else branch always
				// runs and TX comes from TX_CHARACTERISTIC_UUID.
				this.manager.txCharacteristic = null;
				if(this.manager.txCharacteristic != null)
				{
					this.manager.separateTxCharacteristic = false;
				} 
				else
				{
					this.manager.separateTxCharacteristic = true;
					this.manager.txCharacteristic = service.getCharacteristic(BluetoothManager.TX_CHARACTERISTIC_UUID);
				}
				
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothManager.CLIENT_CONFIG_UUID);
				if(descriptor == null)
				{
					WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
					this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");				
					if(this.manager.bluetoothGatt != null) 
					{
						this.manager.bluetoothGatt.disconnect();
						this.manager.bluetoothGatt.close();
						this.manager.bluetoothGatt = null;
					}
					
					BluetoothManager.access$8300(this.manager, 0);
				}
				else
				{
					gatt.setCharacteristicNotification(characteristic, true);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// The descriptor write finishes in onDescriptorWrite, which starts the worker
					// and monitor threads.
					if(!gatt.writeDescriptor(descriptor)) 
					{
						WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
						this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");						
						if(this.manager.bluetoothGatt != null)
						{
							this.manager.bluetoothGatt.disconnect();
							this.manager.bluetoothGatt.close();
							this.manager.bluetoothGatt = null;
						}
						
						BluetoothManager.access$8300(this.manager, 0);
					}
				}
			}
		}
	}

	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{		

		try
		{
			byte[] data = characteristic.getValue();
			int offset;
			ByteArrayOutputStream baos;
			byte[] data0;
			if (WisePadController.passThroughMode) {
				this.manager.rawDataStream.write(data, 0, data.length);
			} else {

				this.buffer.write(data, 0, data.length);
				data0 = this.buffer.toByteArray();
				// Frames are either length-prefixed, starting 00 00, or delimited by 0xAA ...
				// 0xBB; bytes stay buffered until a full frame is present.
				if (!this.manager.shortFrameMode) {
					while(data0 != null && data0.length >= 7) {
						// Length-prefixed frame starting with two zero bytes, followed by a checksum byte
						if (data0[0] == 0 && data0[1] == 0) {
							// Bytes 2 and 3 hold a big-endian body length; the frame is 4 header
							// bytes plus the body plus one checksum byte, e.g. length 3 gives 8
							// bytes.
							offset = (data0[2] & 255) << 8 | data0[3] & 255;
							if(data0.length >= offset + 5) {
								byte[] temp = new byte[offset + 4];
								System.arraycopy(data0, 0, temp, 0, temp.length);
								// The frame leaves the buffer either way; one with a bad checksum is
								// not handed on.
								this.buffer.reset();
								if(temp.length + 1 < data0.length) {
									this.buffer.write(data0, temp.length + 1, data0.length - temp.length - 1);
								}
								if(ChecksumUtil.calculate(temp) == data0[temp.length]) {
									byte[] sbuf = new byte[offset + 5];
									System.arraycopy(data0, 0, sbuf, 0, sbuf.length);
									baos = new ByteArrayOutputStream();
									baos.write(170);

									// Wrap in 0xAA ... 0xBB, escaping 0xAA, 0xBB and 0xCC with 0xCC
									for(offset = 0; offset < sbuf.length; ++offset) {
										if(sbuf[offset] == -86 || sbuf[offset] == -69 || sbuf[offset] == -52) {
											baos.write(204);
										}

										baos.write(sbuf[offset]);
									}

									baos.write(187);
									this.manager.handleFramedData(baos.toByteArray());
								}
							}
							// Returns after one length-prefixed frame, so any bytes left over wait
							// for the next notification.
							return;
						}

						int packetLength = 0;

						// Bytes before the first 0xAA are dropped.
						while(packetLength < data0.length && data0[packetLength] != -86) {
							++packetLength;
						}

						if(packetLength > 0) {
							this.buffer.reset();
							this.buffer.write(data0, packetLength, data0.length - packetLength);
							data0 = this.buffer.toByteArray();
						}

						boolean found = false;
						// Find an end marker 0xBB that is not escaped by an odd number of 0xCC bytes
						for(offset = 1; offset < data0.length; ++offset) {
							if(data0[offset] == -69) {
								int escapeCount = 0;

								// Counts 0xCC bytes just before 0xBB: an odd count means the 0xBB
								// is escaped data, not the end marker.
								for(int i = offset - 1; i >= 0 && data0[i] == -52; --i) {
									++escapeCount;
								}

								if(escapeCount % 2 == 0) {
									byte[] packet = new byte[offset + 1];
									System.arraycopy(data0, 0, packet, 0, packet.length);
									BluetoothManager.access$8800(this.manager, packet);
									this.buffer = new ByteArrayOutputStream();
									if(data0.length == packet.length) {
										data0 = null;
									} else {
										this.buffer.write(data0, packet.length, data0.length - packet.length);
										data0 = this.buffer.toByteArray();
									}
									found = true;
									break;
								}
							}
						}

						if(!found) {
							return;
						}
					}
				} else if(data0.length > 1) {
					while(data0.length > 1) {
						// Short frames carry their body length in byte 1, plus 3 bytes overhead,
						// e.g. byte 1 = 5 gives 8 bytes.
						int packetLengthx = (data0[1] & 255) + 3;
						if(packetLengthx > data0.length) {
							break;
						}

						byte[] packet = new byte[(data0[1] & 255) + 3];
						System.arraycopy(data0, 0, packet, 0, packet.length);
						BluetoothManager.access$8800(this.manager, packet);
						this.buffer = new ByteArrayOutputStream();
						if(data0.length == packet.length) {
							break;
						}

						this.buffer.write(data0, packet.length, data0.length - packet.length);
						data0 = this.buffer.toByteArray();
					}
				}
			}

		}
		catch(Exception e)
		{
			// Any parse or handling error drops the link once; the isConnected check stops a
			// second teardown thread.
			if(this.manager.isConnected)
			{
				this.manager.isConnected = false;
				new Thread(new BluetoothManager$7$1(this)).start();
			}
		}

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{

	}

	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		synchronized(BluetoothManager.writeLock)
		{
			// notifyAll releases every writer waiting for the previous write to finish.
			BluetoothManager.writeLock.notifyAll();
		}
	}

	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

	}

	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
		BluetoothManager.access$6100(this.manager, 0);
		BluetoothManager.access$6200(this.manager, -1);
		this.manager.workerThread = this.manager.new WorkerThread((byte)0);
		this.manager.workerThread.start();
		this.manager.monitorThread = this.manager.new MonitorThread((byte)0);
		this.manager.monitorThread.start();
		BluetoothManager.access$8000(this.manager, true);
		// The GATT link is ready only after notifications are on, so the worker threads and the
		// first command start here.
		this.manager.txCharacteristic.setValue(HexUtil.hexToBytes("5507003F0000000101B8"));
		gatt.writeCharacteristic(this.manager.txCharacteristic);
	}

	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

	}

	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

	}
}
