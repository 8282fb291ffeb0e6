/*
 * Receives the Bluetooth events of one DeviceBLEApi and turns them into the shared fields that its
 * caller threads poll. A successful connect starts service discovery. Discovery picks the read and
 * write characteristics and hands the notification descriptor to DescriptorWriteThread. Write and
 * descriptor results clear the pending flags that the senders wait on. Notifications go through
 * handleReceivedData, which drops wait frames and gathers reply bytes until the length named in
 * the first header has arrived. A disconnect clears the flags and closes the client.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.configs.BleUuids;
import com.cylalix.tyblelib.utils.FrameParser;
import com.cylalix.tyblelib.utils.HexBytesUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class ApiGattCallback extends BluetoothGattCallback {
    final DeviceBLEApi api;

    ApiGattCallback(DeviceBLEApi api) {
        this.api = api;
    }

    /**
     * Sorts one notification into wait frames, a stop frame or reply data. A wait frame is 10
     * bytes with 0x80 at offsets 0 and 7, and it only refreshes api.lastActivityTime, which pushes
     * back the transfer timeouts in DeviceBLEApi. A reply is a 10-byte header plus the data length
     * that FrameParser reads from it, and it may span several notifications. api.responseLength
     * being 0 marks the start of a new reply, and sendData resets it before each send.
     */
    private void handleReceivedData(byte[] bytes, int length) {
        Log.d(api.tag, "收到数据:" + HexBytesUtils.bytesToHexString(bytes));
        boolean isLink = true;
        // Strips leading wait frames while more bytes follow them. Example: 25 bytes starting with
        // a wait frame become 15 bytes; if those lack 0x80 at offsets 0 and 7, isLink turns false
        // and the 15 bytes are handled as reply data.
        while (true) {
            if (length <= 10)
                break;
            if (!(bytes[0] == -128 && bytes[7] == -128)) {
                isLink = false;
                break;
            }
            Log.d(api.tag, "收到等待帧!");
            api.lastActivityTime = SystemClock.elapsedRealtime();
            length = length - 10;
            byte[] newData = new byte[length];
            System.arraycopy(bytes, 10, newData, 0, length);
            bytes = newData;
            isLink = true;
        }
        // A lone 10-byte wait frame, including one left over after stripping, only refreshes the
        // activity time. A 10-byte frame starting with 0x81 is only logged and leaves the reply
        // state untouched.
        if (isLink && length == 10
                && (bytes[0] == -128 && bytes[7] == -128)) {
            Log.d(api.tag, "收到等待帧!");
            api.lastActivityTime = SystemClock.elapsedRealtime();
        } else if (length == 10 && bytes[0] == -127) {
            Log.d(api.tag, "收到停止帧!");
        } else {
            // The first chunk of a reply must hold a whole header. The upper bound keeps 10 +
            // dataLength from overflowing int in the checks below.
            if (api.responseLength == 0) {
                if (bytes.length < 10) {
                    Log.e(api.tag, "收到的数据帧头不完整");
                    return;
                }
                int dataLength = FrameParser.getDataLength(bytes);
                if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 10) {
                    Log.e(api.tag, "收到的回复数据长度不正确:" + dataLength);
                    return;
                }
                api.responseLength = dataLength;
                api.recvBuffer = new byte[0];
                Log.d(api.tag, "收到的回复数据长度:" + (10 + api.responseLength));
            }

            // Rejects a chunk larger than what the reply still lacks, which is the full frame (10
            // + responseLength) minus the bytes already held. Example: a data length of 25 means
            // 35 bytes, so after a 20-byte chunk the next may be at most 15.
            if (api.recvBuffer == null
                    || bytes.length > 10 + api.responseLength - api.recvOffset) {
                Log.e(api.tag, "收到的数据超出回复数据长度");
                return;
            }
            api.recvBuffer = Arrays.copyOf(api.recvBuffer, api.recvOffset + bytes.length);
            System.arraycopy(bytes, 0, api.recvBuffer, api.recvOffset, bytes.length);
            api.recvOffset += bytes.length;

            // Continuing the example, 20 + 15 gives recvOffset 35 and 35 - 10 = 25, so bytes 10 to
            // 34 become api.response. responseReady is set only after response is filled, and
            // receiveResponse waits for both. With a data length of 0, no response array is made.
            if (api.recvOffset - 10 == api.responseLength) {
                Log.d(api.tag, "recevData:" + HexBytesUtils.bytesToHexString(api.recvBuffer));
                if (api.responseLength > 0) {
                    api.response = new byte[api.responseLength];
                    System.arraycopy(api.recvBuffer, 10, api.response, 0, api.responseLength);
                    Log.d(api.tag, "接收到设备返回:" + HexBytesUtils.bytesToHexString(api.response));
                }
                Log.d(api.tag, "数据接收完成");
                api.responseReady = true;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();

        handleReceivedData(bytes, bytes.length);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(api.tag, "数据发送失败");
        } else {
            // A failed write leaves writePending set, and sendData waits on it until the transfer
            // timeout.
            api.writePending = false;
            Log.d(api.tag, "成功发送数据段:"
                    + HexBytesUtils.bytesToHexString(characteristic.getValue()));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        Log.i(api.tag, "onConnectionStateChange : " + status
                + "  newState : " + newState);
        // A connected state with a failure status sets nothing, so connecting stays true and the
        // connect wait loops run to their timeout. DeviceBLEApi treats the link as ready only once
        // notificationsEnabled is also set.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(api.tag, "operation completed failed.");
                Log.d(api.tag, "status:" + status);
            } else {
                Log.i(api.tag, "device connected.");
                api.gatt.discoverServices();
                api.connected = true;
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect with a non-success status, such as a link loss, closes the client and
            // clears the flags the same way.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(api.tag, "operation completed failed.");
            } else {
                Log.i(api.tag, "device disconnected.");
            }
            // Clearing connecting makes the connect wait loops return false, and clearing
            // connected lets closeGatt return true. Nulling gatt makes waitForConnection skip its
            // reconnect and makes connectDevice build a new client.
            api.connecting = false;
            api.connected = false;
            api.notificationsEnabled = false;

            api.gatt.close();
            api.gatt = null;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // descriptorPending is cleared on both outcomes so DescriptorWriteThread stops waiting.
        // Only success sets notificationsEnabled, so a failure makes that thread write again while
        // it has tries left.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(api.tag, "descriptor write failed.");
        } else {
            api.notificationsEnabled = true;
            Log.i(api.tag, "DescriptorWrite successfully");
        }
        api.descriptorPending = false;
    }


    /*
     * 发现服务后检索相关服务下的读写特征，并打开readCharacteristic读数据特征的通知
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(api.tag, "onServicesDiscovered method involked.");
        List<BluetoothGattService> services = gatt.getServices();
        // A service matches if its UUID text equals either configured service UUID, ignoring case.
        // If several characteristics match, the last one seen is kept.
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equalsIgnoreCase(
                    BleUuids.getReadServiceUuid())
                    || service.getUuid().toString().equalsIgnoreCase(
                    BleUuids.getWriteServiceUuid())) {
                List<BluetoothGattCharacteristic> characteristics = service
                        .getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic
                            .getUuid()
                            .toString()
                            .equalsIgnoreCase(
                                    BleUuids
                                            .getReadCharacteristicUuid())) {
                        api.readCharacteristic = characteristic;
                        continue;
                    }
                    if (characteristic
                            .getUuid()
                            .toString()
                            .equalsIgnoreCase(
                                    BleUuids
                                            .getWriteCharacteristicUuid())) {
                        api.writeCharacteristic = characteristic;
                    }
                }
            }
        }
        // connectDevice nulls both characteristics before connecting, so this check reflects the
        // current discovery. serviceNotFound makes the connect wait loops close the link and
        // return false.
        if (api.readCharacteristic == null || api.writeCharacteristic == null) {
            Log.e(api.tag, "未找到符合要求的读写特征");
            api.serviceNotFound = true;
        } else {
            System.out.println("找到的readCharacteristic:"
                    + api.readCharacteristic.getUuid().toString());
            System.out.println("找到的writeCharacteristic:"
                    + api.writeCharacteristic.getUuid().toString());

            api.gatt.setCharacteristicNotification(api.readCharacteristic,   //打开读取特征的推送消息的接受。readCharacteristic对应的onCharacteristicChanged回调接受数据
                    true);
            try {
                // UUID.fromString throws IllegalArgumentException for a malformed descriptor UUID;
                // it is printed here, and notificationsEnabled stays false, so the connect waits
                // time out.
                BluetoothGattDescriptor descriptor = api.readCharacteristic
                        .getDescriptor(UUID.fromString(BleUuids

                                .getDescriptorUuid()));
                // When the descriptor is missing, no write is made and notificationsEnabled is set
                // directly, so the link still counts as ready. Otherwise the write and its wait
                // run on their own thread and this callback returns at once.
                if(descriptor != null){
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);       //设置接受通知打开
                    new DescriptorWriteThread(this, descriptor).start();                             //在线程中写入读取特征的描述符
                }else{
                    Log.e(api.tag, "descriptor is null");
                    api.notificationsEnabled = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }
}
