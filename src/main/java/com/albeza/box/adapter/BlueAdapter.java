/*
 * Lists discovered Bluetooth devices, rewriting known model codes in each name into the app's
 * product name plus a letter suffix.
 */
package com.albeza.box.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.adapter.ABViewHolder;
import com.albeza.box.app.cjkxfb.R;

public class BlueAdapter extends ABBaseAdapter<BluetoothDevice> {
	
	public BlueAdapter(Context context) {
		super(context);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.bluetooth_device_list_item_dialog;
	}
	
	@Override
	public void convert(ABViewHolder holder, BluetoothDevice model) {
		// 没有名称的设备（getName 为 null）显示为空名
		String tempBluename=model.getName() == null ? "" : model.getName();
		// Checks run in order and only the first match applies. The first two need the code at the
		// start, the rest anywhere in the name. replace swaps every occurrence, so "ME15-01" shows
		// as the app name followed by "X-01".
		if(tempBluename.startsWith("M188")){
			tempBluename=	tempBluename.replace("M188", mContext.getResources().getString(com.albeza.box.res.R.string.app_old_name));
		}else  if(tempBluename.startsWith("TY63250")){
			tempBluename=	tempBluename.replace("TY63250", mContext.getResources().getString(com.albeza.box.res.R.string.app_old_name)+"T");
		}else  if(tempBluename.contains("ME15")){
				tempBluename=	tempBluename.replace("ME15", mContext.getResources().getString(com.albeza.box.res.R.string.app_old_name)+"X");
		}else  if(tempBluename.contains("P27")){
			tempBluename=	tempBluename.replace("P27", mContext.getResources().getString(com.albeza.box.res.R.string.app_old_name)+"D");
	      }else  if(tempBluename.contains("M198")){
	    	  tempBluename=	tempBluename.replace("M198", mContext.getResources().getString(com.albeza.box.res.R.string.app_old_name)+"B");
	    }
		// Names matching no code are shown as they are.
		holder.setText(android.R.id.text1, tempBluename);
	}
}
