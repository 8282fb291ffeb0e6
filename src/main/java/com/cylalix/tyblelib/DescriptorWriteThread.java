/*
 * Writes the notification descriptor of a new connection on its own thread, retrying until
 * onDescriptorWrite reports success. It shares descriptorPending and notificationsEnabled with
 * ApiGattCallback, which clears the first and sets the second.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;
import android.util.Log;

class DescriptorWriteThread extends Thread {
    final ApiGattCallback callback;
    final BluetoothGattDescriptor descriptor;

    DescriptorWriteThread(ApiGattCallback callback,
                          BluetoothGattDescriptor descriptor) {
        this.callback = callback;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        callback.api.descriptorPending = false;
        int count = 3;
        // Makes at most three writes and waits up to 4 s for each one. It stops early once the
        // link drops or gatt is nulled. Example: three failed writes end the thread with
        // notifications still off, so the connect waits time out.
        while (!(callback.api.notificationsEnabled)) {     //通知未开启时最多尝试写入描述符count次
            if (count > 0) {
                count--;
                callback.api.descriptorPending = true;
                if ((callback.api.connected) && (callback.api.gatt != null)) {
                    callback.api.gatt.writeDescriptor(descriptor);   //写入描述符
                    long start = SystemClock.elapsedRealtime();

                    while (callback.api.descriptorPending) {
                        if (SystemClock.elapsedRealtime() - start > 4 * 1000) {
                            Log.d(callback.api.tag,
                                    "连接的时候等待writeDescriptor回复超时");
                            break;
                        }
                        if ((!callback.api.connected) || callback.api.gatt == null) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }
}
