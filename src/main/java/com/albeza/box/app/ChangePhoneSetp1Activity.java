package com.albeza.box.app;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

/**
 * 修改手机号第一步：验证登录密码
 */
public class ChangePhoneSetp1Activity extends ABBaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_changerphone_setp1;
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
