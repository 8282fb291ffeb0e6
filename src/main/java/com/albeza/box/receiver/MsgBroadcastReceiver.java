/*
 * Handles JPush broadcasts. A custom message, or a notification the user opens, is shown as a
 * system-level alert dialog with one acknowledge button. Registration and received-notification
 * broadcasts cause nothing visible. The two dialog branches build the same dialog and differ only
 * in which extra supplies its text: the message body or the notification's alert text.
 */
package com.albeza.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;

public class MsgBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the most recently built dialog; each matching broadcast replaces it with a new one.
     */
    CustomDialog mCustomDialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        System.out.println("intent.getAction()=" + intent.getAction());
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 注册ID不做处理
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {// 后台推送的自定义消息
            bundle.getString(JPushInterface.EXTRA_TITLE);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            mCustomDialog = DialogUtil.getSingleCustomDialog(context, "通知", message, "我知道了", new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                }
            });
            // A receiver has no activity window, so the dialog is given an overlay window type:
            // TYPE_APPLICATION_OVERLAY from API 26, where apps may no longer use the older
            // system-alert type, and TYPE_SYSTEM_ALERT below that.
            mCustomDialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mCustomDialog.setCancelable(true);
            // 没有悬浮窗权限时弹不出系统级对话框
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
                mCustomDialog.show();
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {// 广播接收
            bundle.getString(JPushInterface.EXTRA_ALERT);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {// 打开
            // An opened notification shows its alert text in the same kind of dialog as a custom
            // message.
            String string = bundle.getString(JPushInterface.EXTRA_ALERT);
            mCustomDialog = DialogUtil.getSingleCustomDialog(context, "通知", string, "我知道了", new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                }
            });
            mCustomDialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mCustomDialog.setCancelable(true);
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
                mCustomDialog.show();
            }
            
        }
    }
}
