/*
 * Base screen that shows a Bluetooth connected or disconnected icon in its title bar and keeps it
 * current. On setup it registers a listener with the application, sets the icon from the stored
 * state and opens BlueDeviceDialog from the right button; onDestroy removes the listener.
 */
package com.albeza.box.app;

import android.view.View;

import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.alipay.BlueDeviceDialog;
import com.albeza.box.receiver.ReceiverListener;
import com.albeza.box.res.R;

public abstract class DeviceActivity extends ABBaseActivity {
	/**
	 * Assigned nowhere in this class, so subclasses must set it before eventOnClick runs.
	 */
	TitleBar titleBar;

	ReceiverListener.DeviceBlueStateListener blueStateListener = new ReceiverListener.DeviceBlueStateListener() {
		@Override
		public void getDeviceBlueState(boolean bluestate) {
			setStateIcon(bluestate);
		}
	};

	@Override
	protected void eventOnClick() {
		CustomApplcation.getCustomApplcation().addDeviceBlueStateListener(
				blueStateListener);
		setStateIcon(CustomApplcation.deviceBluestate);
		titleBar.setRightOnClickListener(new TitleBar.RightBtnOnClickListener() {
			@Override
			public void onRightClick(View v) {
				new BlueDeviceDialog(mContext).show();
			}
		});
	}

	protected void setStateIcon(boolean state) {
		if (state) {
			titleBar.setRightResource(R.drawable.icon_device_connect_suss);
		} else {
			titleBar.setRightResource(R.drawable.icon_device_connect_fail);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CustomApplcation.getCustomApplcation().removeDeviceBlueStateListener(
				blueStateListener);
	}
}
