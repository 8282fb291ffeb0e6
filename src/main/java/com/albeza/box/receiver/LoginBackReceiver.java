/*
 * Logs and then opens the login screen for any broadcast it receives, without checking the action
 * or reading any extras.
 */
package com.albeza.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvitia.android.log.LogUtils;
import com.albeza.box.app.LoginActivity;

/**
 * 登录广播
 */
public class LoginBackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("LoginBackReceiver");
        Intent intent1 = new Intent(context, LoginActivity.class);
        // A receiver's context has no activity task, so NEW_TASK is needed to start an activity;
        // CLEAR_TOP removes screens stacked above an existing login screen.
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent1);

    }

}
