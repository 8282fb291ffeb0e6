/*
 * Shows a message screen where a back button closes it and a radio group switches between system
 * and user messages, with system selected when the screen is set up.
 */
package com.albeza.box.app;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

public class MessageActivity extends ABBaseActivity implements View.OnClickListener{
	RadioGroup radio_group;
	RadioButton rb_msg_sys;
	RadioButton rb_msg_user;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_message;
	}

	@Override
	protected void initWidget() {
		radio_group = getViewById(R.id.radio_group);
		rb_msg_sys = getViewById(R.id.rb_msg_sys);
		rb_msg_user = getViewById(R.id.rb_msg_user);
	}

	@Override
	protected void eventOnClick() {
		getViewById(R.id.tv_back).setOnClickListener(this);
		getViewById(R.id.layout_item1).setOnClickListener(this);
		getViewById(R.id.layout_item2).setOnClickListener(this);
		radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			}
		});
		
		// Checked after the listener is attached, so system messages start selected.
		rb_msg_sys.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.layout_item1:
			// The two items test opposite radio states before acting.
			if(!rb_msg_sys.isChecked()){
				
			}
			break;
		case R.id.layout_item2:
			if(rb_msg_sys.isChecked()){
				
			}
			break;
		default:
			break;
		}
	}
}
