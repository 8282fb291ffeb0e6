/*
 * Broadcast receiver that, for each broadcast it receives, clears the static Bluetooth connection
 * flag and then, if a callback is set, calls the owner's callBack.deviceDisconn.
 */
package com.cylalix.yifubao.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylalix.bluetooth.manage.util.BlueToothUtil;

/**
 * 监听蓝牙断开广播（ACTION_ACL_DISCONNECTED），通知 RequestPos 的回调
 */
public class DisconnectReceiver extends BroadcastReceiver {
	private RequestPos owner;

	public DisconnectReceiver(RequestPos owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 链路断开后不能再通讯，清掉连接状态再通知回调
		BlueToothUtil.ACL_BT_CONN_STATE = false;
		if (owner.callBack != null) {
			owner.callBack.deviceDisconn();
		}
	}
}
