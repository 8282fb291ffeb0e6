package com.albeza.box.app;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.util.ABRegUtil;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.enc.EncRSA;
import com.albeza.box.util.ParseUtil;

/**
 * 设置新密码
 */
public class ForgetPassInputActivity extends ABBaseActivity implements
		View.OnClickListener {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_forgetpass_input;
	}

	String phone = "";

	ImageView ivew_newShowpass, ivew_reShowpass;

	Button btn_next;

	ClearEditText et_newpass, et_repass;

	@Override
	protected void initWidget() {
		ivew_newShowpass = (ImageView) getViewById(R.id.iv_show_pass);
		ivew_reShowpass = (ImageView) getViewById(R.id.iv_show_new_pass);
		et_newpass = (ClearEditText) getViewById(R.id.et_newpass);
		et_repass = (ClearEditText) getViewById(R.id.et_repass);
		btn_next = (Button) getViewById(R.id.btn_next);
		phone = bundle.getString("phone");
	}

	@Override
	protected void eventOnClick() {
		// 密码框
		et_newpass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isNew = ABRegUtil
						.isRegiest(s,
								"^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
				setEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// 确认密码框
		et_repass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isReNew = ABRegUtil
						.isRegiest(s,
								"^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
				setEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		ivew_newShowpass.setOnClickListener(this);
		ivew_reShowpass.setOnClickListener(this);
		btn_next.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			if (et_repass.getText().toString().trim().equals(et_newpass.getText().toString().trim())) {
				sendHttpRequest(ApiUtil.forget_pass_fastplus_tag);
			} else {
				showToast("两次输入密码不相同，请重新输入");
			}
			break;
		case R.id.iv_show_new_pass:
			if (isShowRePass) {
				et_repass.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				ivew_reShowpass
						.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_normal);
			} else {
				et_repass
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				ivew_reShowpass
						.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_hold);
			}
			int index;
			if (TextUtils.isEmpty(et_repass.getText().toString()))
				index = 0;
			else
				index = et_repass.getText().toString().length();

			et_repass.setSelection(index);
			isShowRePass = isShowRePass ? false : true;
			break;
		case R.id.iv_show_pass:
			if (isShowPass) {
				et_newpass
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				ivew_newShowpass
						.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_normal);
			} else {
				et_newpass
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				ivew_newShowpass
						.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_hold);
			}
			if (TextUtils.isEmpty(et_newpass.getText().toString()))
				index = 0;
			else
				index = et_newpass.getText().toString().length();

			et_newpass.setSelection(index);
			isShowPass = isShowPass ? false : true;
			break;
		default:
			break;
		}
	}

	boolean isNew = false, isReNew = false, isShowPass = false;

	// 确认密码是否明文显示
	boolean isShowRePass = false;

	/**
	 * 设置下一步按钮状态
	 */
	private void setEnabled() {
		if (isReNew && isNew) {
			btn_next.setEnabled(true);
			btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
		} else {
			btn_next.setEnabled(false);
			btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
		}
	}

	@Override
	protected void sendHttpRequest(int taskId) {
		showProgressDialog();
		Task task = ApiUtil.getTask(ApiUtil.forget_pass_fastplus_url, taskId);
		String loginPwd = et_newpass.getText().toString().trim();
		String newLoginPwd = et_repass.getText().toString().trim();
		try {
			EncRSA.EncPass(loginPwd);
			newLoginPwd = EncRSA.EncPass(newLoginPwd);
			task.addParam("mobile", phone);
			task.addParam("newPwd", newLoginPwd);
			HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
				@Override
				public void onComplete(String retCode, int taskId) {
					dismissProgressDialog();
					ParseResult result = ParseUtil.getDatagramResult(retCode);
					if (result.isSucceed()) {
						Intent it = new Intent(mContext, LoginActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
						showToast("重置成功");
					} else {
						showToast(result.getErrMsg());
					}
				}

				@Override
				public void onException(int taskId) {
					dismissProgressDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
