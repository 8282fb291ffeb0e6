/*
 * Settings screen with three entries: change password, change phone number, and exit. Exit asks
 * for confirmation in a two-button dialog, and only the confirm handler does the work. It
 * disconnects the payment device if one is connected, clears the stored user data, sends a local
 * "exit_app" broadcast, and then opens the login screen and closes this one.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.alipay.PayManger;
import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.UserData;

/**
 * 设置页面
 */
public class SettingActivity extends ABBaseActivity implements View.OnClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	protected void initWidget() {

	}

	@Override
	protected void eventOnClick() {
		// Registers this activity as the click handler for all three views, and onClick dispatches
		// on the view id.
		getViewById(R.id.value_xgmm).setOnClickListener(this);
		getViewById(R.id.value_xgsjhm).setOnClickListener(this);
		getViewById(R.id.btn_exit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.value_xgmm:
			goActivity(ChangePassActivity.class);
			break;
		case R.id.value_xgsjhm:
			goActivity(ChangePhoneSetp1Activity.class);
			break;
		case R.id.btn_exit:
			final CustomDialog dialog = DialogUtil.getDoubleCustomDialog(mContext, R.string.albeza_dialog_exit,
					R.string.albeza_dialog_exit_message,new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PayMangerUtil payMangerUtil = CustomApplcation.getCustomApplcation().getPayMangerUtil();
							// Disconnects only when the manager reports a device, and only if a
							// PayManger object actually exists.
							if(payMangerUtil.isDeviceConnected()){
								LogUtils.d( "payManger.isDeviceConnected() 断开设备" );
								PayManger payManager = payMangerUtil.getPayManger();
								if(payManager!=null){ //断开连接
									payManager.stopConnectionDevice();
									// Stops the connection and also sets the manager's connected
									// flag to false.
									payManager.setDeviceConnected(false);
								}
							}
							UserData.getInstance().clear();
							//发送广播
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.cn.albeza.exit_app"));

							Intent intent = new Intent(mContext,LoginActivity.class);
							// With CLEAR_TOP, if a LoginActivity already exists in the task, the
							// activities above it are removed.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					});
					// Nothing happens until the user presses the confirm button, and cancelling
					// leaves the session intact.
					dialog.show();
			break;
		default:
			break;
		}
	}
	
	
	
}
