package com.albeza.box.app;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

/**
 * 注册第一步
 */
public class RegSetp1Activity extends ABBaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_registersetp1;
	}

	@Override
	protected void initWidget() {
		// pending: Register, forgot password, change password, change phone, log out
	}

	@Override
	protected void eventOnClick() {
		// pending: Register, forgot password, change password, change phone, log out
	}
}
