/*
 * Implements the ICommunication interface over a BLE link: scanning, connecting, exchanging framed
 * commands and disconnecting. Caller threads start each step and then poll volatile flags and
 * buffers that ApiGattCallback and DescriptorWriteThread fill from the Bluetooth callbacks. A
 * connection counts as ready only when both connected and notificationsEnabled are set.
 * transCommand goes through exchangeData, receiveResponse and sendData: the command is framed and
 * written in 20-byte chunks, and the reply the callback assembles is copied out, repeating while
 * the reply header says more packets follow. Connects, scans, exchanges and closes lock this
 * instance, so only one of them runs at a time.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.configs.BleConfig;
import com.cylalix.tyblelib.configs.BleUuids;
import com.cylalix.tyblelib.utils.BleCacheReset;
import com.cylalix.tyblelib.utils.CommandBuilder;
import com.cylalix.tyblelib.utils.HexBytesUtils;
import com.cylalix.tyblelib.utils.ReflectInvoker;
import com.cylalix.tyblelib.utils.ScanResultItem;
import com.cylalix.tyblelib.utils.ScanResultStore;

import java.util.ArrayList;

public class DeviceBLEApi implements ICommunication<Boolean, Context, Object> {
    static ScanResultStore scanStore = null;
    // 通用参数
    String tag = DeviceBLEApi.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter = null;
    // 连接相关
    BluetoothGatt gatt = null;
    BluetoothGattCharacteristic readCharacteristic;       //用来接收数据的是这里，这里的数据来源于onCharacteristicChanged
    BluetoothGattCharacteristic writeCharacteristic;      //该变量为往设备发送数据
    volatile boolean connecting = false;                  //开始连接时置为true
    /**
     * Set by DescriptorWriteThread before each descriptor write and cleared by onDescriptorWrite.
     */
    volatile boolean descriptorPending = false;
    /**
     * Set when the descriptor write succeeds, or directly when the read characteristic has no such
     * descriptor.
     */
    volatile boolean notificationsEnabled = false;
    volatile boolean connected = false;                   //收到onConnectionStateChange方法置为true
    volatile boolean serviceNotFound = false;             //遍历蓝牙服务时找不到读写特征，置为true
    //发送数据相关
    volatile boolean writePending = false;              //往writeCharacteristic写数据时置为true，当收到onCharacteristicWrite置为false
    /**
     * Base of the current transfer deadline. sendData sets it and each wait frame moves it
     * forward; sendData and receiveResponse both time out relative to it.
     */
    volatile long lastActivityTime;
    volatile boolean responseReady = false;             //数据接收完成时置为true
    volatile byte[] response;                           //当response不为空的时候就将数据回复给client
    /**
     * recvBuffer, recvOffset and responseLength hold the reply that
     * ApiGattCallback.handleReceivedData is assembling. sendData resets all three before each
     * send, and exchangeData reads header byte 9 from recvBuffer after each reply.
     */
    byte[] recvBuffer = null;
    int recvOffset = 0;
    //接收数据相关
    int responseLength = 0;
    private long loopTime;
    private Context context;

    /**
     * Field initializers, including scanCallback and gattCallback below, run before this body, so
     * resetState can already pass scanCallback to stopLeScan. The UUIDs go into the static
     * BleUuids, so they apply to every instance and are what onServicesDiscovered matches against.
     */
    public DeviceBLEApi() {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.resetState();
        this.configureUuids(
                "49535343-FE7D-4AE5-8FA9-9FAFD205E455",                         //对应读取特征的服务
                "49535343-FE7D-4AE5-8FA9-9FAFD205E455",                         //对应写特征服务
                "49535343-1E4D-4BD9-BA61-23C647249616",                         //接收数据的特征值的uuid
                "49535343-8841-43F4-A8D4-ECBE34729BB3",                         //写数据的特征值的uuid
                "00002902-0000-1000-8000-00805f9b34fb");

    }

    private BluetoothAdapter.LeScanCallback scanCallback = new DeviceScanCallback(this);
    private BluetoothGattCallback gattCallback = new ApiGattCallback(this);

    // =============================================================================//
    private int receiveResponse(byte[] ba, int dataLength, byte[] receivedData,
                                long timeout, boolean needResponse) {
        synchronized (this) {
            BleConfig.setTransTimeout(timeout);
            if (!isConnected()) {
                Log.d(tag, "当前无设备连接");
                return -1;
            }
            if (sendData(ba, dataLength)) {
                // 等待回应
                while (true) {
                    if (!responseReady || response == null) {
                        loopTime = SystemClock.elapsedRealtime();
                        if ((loopTime - lastActivityTime) >= BleConfig.getTransTimeout()) {
                            return -3;
                        } else {
                            try {
                                Thread.sleep(1 * 2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (responseLength > receivedData.length
                                || responseLength > response.length) {
                            Log.e(tag, "指令接收空间不足");
                            return -4;
                        }
                        System.arraycopy(response, 0, receivedData, 0,
                                responseLength);
                        break;
                    }
                }
            } else {
                Log.e(tag, "发送数据失败");
                return -2;
            }
            return (responseLength);
        }
    }

    // =============================================================================//

    // 等待连接完成并开启通知，超时则断开连接
    private boolean waitForConnection(float timeoutMillis){
        // Second connect stage, used after connectDevice fails. It asks an existing client to
        // reconnect and then applies the same exit rules as connectDevice's loop: false at once
        // when a disconnect cleared connecting, close and false when services were missing, and
        // close and false on timeout unless both flags came up.
        if (gatt != null) {
            Log.d(tag, "Trying to connect to an existing bluetoothGattServer");
            gatt.connect();
        }
        long start = SystemClock.elapsedRealtime();

        while(true){
            if(SystemClock.elapsedRealtime()-start > timeoutMillis){  //连接超时
                break;
            }
            if (connected && notificationsEnabled) {
                return true;
            }

            if(!connecting){ //如果未在连接状态跳出循环
                return false;
            }
            if(serviceNotFound){
                System.out.println("连接失败");
                closeGatt();
                return false;
            }
            try{
                Thread.sleep(5);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        if (!connected || !notificationsEnabled) {
            System.out.println("连接失败");
            closeGatt();
            return false;
        }
        return true;
    }

    private boolean applyTimeout(long timeoutMillis) {
        BleConfig.setConnectTimeout(timeoutMillis);
        return true;
    }

    //连接实现
    private boolean connectDevice(String mac, float timeoutMillis) {
        // A link that is already ready ends the call with true before the address is used.
        if ((bluetoothAdapter == null) || (mac == null)) {
          //接口没有初始化或者没有指定mac地址
            Log.e(tag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (isConnected()) {          //前置条件，是否已有设备连接
            Log.d(tag, "当前有设备连接");
            return true;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device == null) {
            // Device not found.  Unable to connect.
            Log.d(tag, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.

        try {
            // Cleared so that onServicesDiscovered's null check and serviceNotFound reflect only
            // this connection.
            writeCharacteristic = null;
            readCharacteristic = null;
            serviceNotFound = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            // connecting is raised before connectGatt, so in the loop below its being false can
            // only mean a disconnect callback arrived. Any earlier client is closed first, so one
            // client is held at a time.
            connecting = true;
            if(gatt!= null){
                gatt.close();
                gatt = null;
            }
            gatt = device.connectGatt(context, false, gattCallback);        //gattCallback 是连接的时候的监听类

            Log.d(tag, "Trying to create a new connection. Gatt: " + gatt);


            try{
                Thread.sleep(50);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            long start = SystemClock.elapsedRealtime();

            // Polls every 5 ms for up to timeoutMillis. Returns true once the link is ready, and
            // false as soon as connecting is cleared or serviceNotFound is set, closing the link
            // in the second case. On timeout, a link that is not ready is closed.
            while(true){
                if(SystemClock.elapsedRealtime()-start > timeoutMillis){  //连接超时
                    break;
                }
                if (connected && notificationsEnabled) {
                    return true;
                }

                if(!connecting){ //如果未在连接状态跳出循环
                    return false;
                }
                if(serviceNotFound){
                    System.out.println("连接失败");
                    closeGatt();
                    return false;
                }
                try{
                    Thread.sleep(5);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
            if (!connected || !notificationsEnabled) {
                System.out.println("连接失败");
                closeGatt();
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // =============================================================================//
    private synchronized boolean connectWithTimeout(String mac, long timeout) {
        // Splits the connect timeout into a first stage of at most 6 s in connectDevice and the
        // rest in waitForConnection. Example: 10000 ms gives 6000 ms to connectDevice and, if that
        // fails, 4000 ms to waitForConnection; 3000 ms gives 3000 ms and no second stage. A
        // timeout of 0 or less returns false without connecting.
        boolean result = false;
        if (timeout <= 0) {
            Log.e(tag, "蓝牙连接超时设置有误");
        } else {
            applyTimeout(timeout);
            result = connectDevice(mac, (float) Math.min(getTimeout(),
                    (float) (6 * 1000)));

            if (!result && getTimeout() > 6 * 1000) {
                result = waitForConnection((float) (getTimeout() - 6 * 1000));
            }
        }

        return result;
    }

    // =============================================================================//
    private boolean configureUuids(String readServiceUuid, String writeServiceUuid, String readCharacteristicUuid, String writeCharacteristicUuid, String notifyDescriptorUuid) {
        // An exception is printed, and the setters after the failing one are skipped.
        try {
            BleUuids.setReadServiceUuid(readServiceUuid);                //对应读取特征的服务
            BleUuids.setWriteServiceUuid(writeServiceUuid);                //对应写特征服务
            BleUuids.setReadCharacteristicUuid(readCharacteristicUuid);        //读取特征
            BleUuids.setWriteCharacteristicUuid(writeCharacteristicUuid);       //写特征
            BleUuids.setDescriptorUuid(notifyDescriptorUuid);           //读取特征里面的描述符
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // =============================================================================//
    private boolean sendData(byte[] ba, int dataLength) {
        // Returns false when discovery found no write characteristic. Otherwise it resets the
        // reply state so handleReceivedData reads the next data as a new header, frames the
        // command, and writes it 20 bytes at a time, waiting for each success callback before the
        // next write. Example: a 45-byte frame goes out as 20, 20 and 5 bytes.
        if (writeCharacteristic == null) {
            Log.e(tag, "未找到可以用来发送数据的characteristic");
            return false;
        }
        // All chunks share one deadline: the transfer timeout counted from this time, which only
        // wait frames move.
        lastActivityTime = SystemClock.elapsedRealtime();
        recvBuffer = null;
        responseReady = false;
        response = null;
        recvOffset = 0;
        responseLength = 0;
        int sentLen = 0;
        byte[] buffer;                                  //最终拼接好的数据
        int bufferLen = 0;                              //申请的buffer的大小
        // A null or empty command sends CommandBuilder.EMPTY_COMMAND and ignores dataLength.
        // exchangeData relies on this for follow-up packets, and cancel relies on it for its
        // probe.
        if (ba == null || ba.length == 0) {
            buffer = CommandBuilder.EMPTY_COMMAND;
        } else {
            buffer = CommandBuilder.build(ba, dataLength);             //处理好与CCID报文头拼接好的数据
        }
        bufferLen = buffer.length;
        Log.d(tag, "准备发送数据:" + HexBytesUtils.bytesToHexString(buffer) + "   长度:" + bufferLen);
        try {
            while (bufferLen >= 20) {
                byte[] data = new byte[20];
                System.arraycopy(buffer, sentLen, data, 0, 20);
                writeCharacteristic.setValue(data);
                writePending = true;

                gatt.writeCharacteristic(writeCharacteristic);

                // writePending is cleared only on a successful write callback. A write that is
                // rejected or fails ends the send once the transfer timeout has passed.
                while (writePending) {
                    if (SystemClock.elapsedRealtime() - lastActivityTime >= BleConfig.getTransTimeout()) {
                        return false;
                    }
                    Thread.sleep(5);
                }
                sentLen = sentLen + 20;
                bufferLen = bufferLen - 20;
            }
            if (bufferLen > 0) {
                byte[] data = new byte[bufferLen];
                System.arraycopy(buffer, sentLen, data, 0, bufferLen);
                writeCharacteristic.setValue(data);

                writePending = true;
                gatt.writeCharacteristic(writeCharacteristic);

                while (writePending) {
                    if (SystemClock.elapsedRealtime() - lastActivityTime >= BleConfig.getTransTimeout()) {
                        return false;
                    }
                    Thread.sleep(5);

                }
            }

            Log.d(tag, "数据发送完成");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // =============================================================================//
    private synchronized int exchangeData(byte[] ba, int dataLength,
                                          byte[] receivedData, long timeoutMillis, boolean needResponse) {
        // Checks the arguments, then runs receiveResponse rounds under one overall deadline until
        // header byte 9 of the latest reply ends the exchange. Returns the total byte count. Every
        // receiveResponse failure, and a zero-length reply, becomes -3; byte 9 equal to 16 gives
        // -6, any other unknown value gives -7, and an exception gives -1.
        try {
            BleConfig.setTransTimeout(timeoutMillis);
            if (receivedData == null) {
                Log.d(tag, "指令接收空间为空");
                return -4;
            }
            // dataLength is checked only when a command is given; with ba null, sendData ignores
            // it.
            if ((ba != null) && ((dataLength > ba.length) || (dataLength < 0))) {
                Log.d(tag, "传入的指令长度不对");
                return -4;
            }
            int result = 0;
            StringBuffer recvStr = new StringBuffer();
            byte[] command;
            long startTime = SystemClock.elapsedRealtime();            //此次发送数据的开始时间
            command = ba;
            // Example: packets of 200 and 50 bytes, the first marked 1 and the second 2, take two
            // rounds and return 250 if receivedData holds 250 bytes. If receivedData is smaller,
            // the final copy throws and the result is -1.
            do {
                // This deadline counts from startTime and no wait frame moves it, unlike the
                // per-round deadline in receiveResponse.
                if (SystemClock.elapsedRealtime() - startTime >= BleConfig
                        .getTransTimeout()) {
                    Log.d(tag, "exchange data timeout");
                    return -3;
                }

                result = receiveResponse(command, dataLength, receivedData,
                        BleConfig.getTransTimeout(), false);
                // fail
                if (result <= 0) {
                    if (result == -3) {
                        Log.d(tag, "超时");
                    }
                    return -3;
                }

                // copy reply data
                byte[] psrData = new byte[result];
                System.arraycopy(receivedData, 0, psrData, 0, result);

                // judge if completed
                if (recvBuffer[9] == 0) {     // 单数据交互:接收完毕
                    Log.d(tag, "单包数据交互:接收完毕!");
                    recvStr.append(HexBytesUtils.bytesToHexString(psrData));
                    break;
                } else if ((recvBuffer[9] == 1) || (recvBuffer[9] == 3)) {    // 多包数据交互:首包/中间包接收完毕,等待接收下一包
                    Log.d(tag, "多包数据交互:首包/中间包接收完毕!");

                    // With the command cleared, the next round sends the empty frame instead of
                    // repeating the command.
                    command = null;

                    recvStr.append(HexBytesUtils.bytesToHexString(psrData));
                    continue;
                } else if (recvBuffer[9] == 2) {  // 多包数据交互:最后一包接收完毕
                    Log.d(tag, "多包数据交互:最后一包接收完毕!");
                    recvStr.append(HexBytesUtils.bytesToHexString(psrData));
                    break;
                } else if (recvBuffer[9] == 16) { // 终端发送剩余数据
                    Log.d(tag, "请求获取终端剩余数据");
                    return -6;
                } else {
                    Log.d(tag, "CCID头分包参数不对");
                    return -7;
                }
            } while (true);
            // Each byte became two hex characters, so half the string length is the byte count.
            // Example: 30 hex characters means 15 bytes. Every packet was copied to the start of
            // receivedData, so all packets are put back there in order.
            result = recvStr.toString().length() / 2;
            System.arraycopy(Utils.hexString2Bytes(recvStr.toString()), 0, receivedData, 0, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "error occurred.");
            return -1;
        }
    }

    // =============================================================================//

    // 初始数据
    private synchronized boolean resetState() {
        // Replaces the static scan store, clears the scan caches and stops any LE scan. The
        // constructor and init both run it, and it always returns true.
        scanStore = new ScanResultStore();
        BleCacheReset.clear();
        ScanResultStore.scanResults.clear();
        bluetoothAdapter.stopLeScan(scanCallback);
        return true;
    }

    // =============================================================================//
    private long getTimeout() {
        // Read from the static BleConfig, so every instance shares it.
        return BleConfig.getConnectTimeout();
    }

    // =============================================================================//
    private synchronized boolean closeGatt() {
        // Requests a disconnect and polls every 10 ms for up to 8 s until the disconnect callback
        // clears connected. With no client, it requests nothing and returns true once connected is
        // false. False means the link still reported connected at the end. The client is closed by
        // the callback, not here.
        if (gatt != null) {
            gatt.disconnect();
        }
        long start = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - start <= 8 * 1000) {          //超时时间为8秒
            if (!connected) {
                return true;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (connected) {                   //到此为止还未close
            return false;
        }
        return true;
    }

    // =======================================================================================

    @Override
    @SuppressWarnings("unchecked")
    public Object callMethod(Object[] obj) {
        // Expects exactly four elements: a String, a target object, an Object[] and a Class[],
        // cast in that order and passed to ReflectInvoker. Any other length, or any exception
        // including a failed cast, yields null.
        Object result = null;
        if ((obj == null) || (obj.length != 4)) {
            return null;
        }
        try {
            result = ReflectInvoker.invoke((String) obj[0], obj[1],
                    (Object[]) obj[2], (Class[]) obj[3]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the transfer timeout to 0 before taking the lock, which makes any exchange in progress
     * time out and give the lock up, then spins for 1 s. It then sends an empty frame and counts
     * the cancel as done only on a 10-byte reply whose first byte is 0x81.
     */
    @Override
    public boolean cancel() {
        boolean result = false;
        try {
            BleConfig.setTransTimeout(0);
            synchronized (this) {
                long start = SystemClock.elapsedRealtime();
                while (SystemClock.elapsedRealtime() - start <= 1 * 1000) {
                }
                // This local shadows the recvBuffer field, and exchangeData still reads header
                // byte 9 from the field.
                byte[] recvBuffer = new byte[300];
                // exchangeData sets the transfer timeout to 3 s, replacing the 0 set above. The
                // null command makes it send the empty frame.
                int dataLen = exchangeData(null, 0, recvBuffer, 3 * 1000, true);
                if (dataLen > 0) {
                    Log.d(tag, "cancel return"
                            + HexBytesUtils.bytesToHexString(
                            recvBuffer, dataLen));
                }
                if (dataLen == 10
                        && HexBytesUtils.bytesToHexString(recvBuffer, 1)
                        .equals("81")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * @param obj 要连接的设备mac地址
     */
    @Override
    public boolean connect(Object obj) {
        boolean result = false;
        // Only a String address is accepted; anything else returns false and is logged only when
        // debug output is allowed. The timeout used is the one already in BleConfig, which
        // applyTimeout stores back unchanged.
        if (!(obj instanceof String)) {
            showDebugInfo("连接失败:连接是传入的mac不是String类型");
        } else {
            String address = (String) obj;
            result = connectWithTimeout(address, getTimeout());
        }
        return result;
    }

    @Override
    public boolean disConnect() {
        // True once the disconnect callback clears connected within 8 s.
        return closeGatt();
    }

    public String getVersion() {
        return "V1.00.00.R3430";
    }

    @Override
    public Boolean init(Context context, Object... args) {
        // Neither argument is used; the call only reruns resetState.
        return resetState();
    }

    public boolean isConnected() {
        // A link whose descriptor write has not succeeded counts as not connected, so
        // receiveResponse refuses to send on it.
        if (connected) {
            if (notificationsEnabled) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public synchronized BluetoothDevice[] scan(long timeoutMillis) {
        // Scans for timeoutMillis, checked every 200 ms, so the scan can run up to 200 ms longer.
        // Returns the devices from the static ScanResultStore.scanResults list, which is cleared
        // at the start. A timeout of 0 or less, an empty list or an exception gives null, never an
        // empty array.
        if (!(timeoutMillis > 0)) {
            Log.d(tag, "扫描超时时间设置有误");
            return null;
        }
        try {
            BleCacheReset.clear();
            ScanResultStore.scanResults.clear();
            Log.d(tag, "scan started.");
            long start = SystemClock.elapsedRealtime();
            bluetoothAdapter.startLeScan(scanCallback);
            while (SystemClock.elapsedRealtime() - start < timeoutMillis) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            bluetoothAdapter.stopLeScan(scanCallback);
            Log.d(tag, "scan finished.");
            ArrayList<ScanResultItem> list = ScanResultStore.scanResults;
            if (list == null || list.size() == 0) {
                return null;
            }
            BluetoothDevice[] devices = new BluetoothDevice[list.size()];
            for (int i = 0; i < list.size(); i++) {
                devices[i] = list.get(i).getDevice();
            }
            return devices;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setAllowDebugInfo(boolean allowDebugInfo) {
        BleConfig.setAllowDebugInfo(allowDebugInfo);
    }

    public void showDebugInfo(String info) {
        // Logs at error level only when debug output is allowed and the text is not blank.
        if (BleConfig.isAllowDebugInfo()) {
            if (info == null || info.trim().length() == 0) {
                return;
            }
            Log.e(tag, info);
        }
    }

    @Override
    public int transCommand(byte[] send, int dataLength, byte[] recvData,
                            long timeoutMillis) {
        // Each call replaces the shared transfer timeout in BleConfig with timeoutMillis. The
        // result is exchangeData's byte count or its negative code.
        return exchangeData(send, dataLength, recvData, timeoutMillis, false);
    }

}
