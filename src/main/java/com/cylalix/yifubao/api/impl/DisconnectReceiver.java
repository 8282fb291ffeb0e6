package com.cylalix.yifubao.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
		// pending: Reader TY63250: connect, sign in, read a card
	}
}
