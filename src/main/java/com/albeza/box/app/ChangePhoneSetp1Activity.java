/*
 * First step of changing the phone number. The next button is enabled only while the password
 * field has text. A click compares the trimmed input with the password UserData holds: a match
 * opens ChangePhoneSetp2Activity and closes this screen, and a mismatch shows pass_err.
 */
package com.albeza.box.app;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.UserData;

/**
 * 修改手机号第一步：验证登录密码
 */
public class ChangePhoneSetp1Activity extends ABBaseActivity implements View.OnClickListener {
	ClearEditText et_password;
	Button btn_next;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_changerphone_setp1;
	}

	@Override
	protected void initWidget() {
		et_password = (ClearEditText) getViewById(R.id.et_password);
		btn_next = (Button) getViewById(R.id.btn_next);
	}

	@Override
	protected void eventOnClick() {
		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The background drawable is swapped together with the enabled state, so the
				// button always looks as it behaves.
				if (TextUtils.isEmpty(s)) {
					btn_next.setEnabled(false);
					btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
				} else {
					btn_next.setEnabled(true);
					btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_next) {
			// 登录时记在内存里的明文密码
			if (et_password.getText().toString().trim().equals(UserData.getInstance().getDecPassword())) {
				goActivity(ChangePhoneSetp2Activity.class);
				finish();
			} else {
				showToast(getString(R.string.pass_err));
			}
		}
	}
}
