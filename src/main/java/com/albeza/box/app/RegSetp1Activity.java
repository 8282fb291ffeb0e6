/*
 * Registers a merchant in three requests. btn_time first checks the phone with register_setp1. On
 * success it makes a 4-digit code locally, remembers the phone, starts a 60-second countdown and
 * sends the code by SMS with register_setp3. btn_next checks the typed code and phone locally,
 * then register_setp2 sends the phone and the RSA-encrypted password. A successful registration
 * stores the credentials in UserData, sets result 100 and closes.
 */
package com.albeza.box.app;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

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
import com.albeza.box.util.CardTools;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.RandomUtils;
import com.albeza.box.util.UserData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 注册：手机号、短信验证码、登录密码，注册成功后回到登录页面（结果 100）直接登录
 */
public class RegSetp1Activity extends ABBaseActivity implements View.OnClickListener {
	ClearEditText et_phone, et_msg, et_password;
	Button btn_time, btn_next;
	CountDownTimer mCountDownTimer;
	/**
	 * Each flag is set by its own field watcher. setEnabled turns btn_next on only when all three
	 * are true.
	 */
	boolean isPhone = false, isMsg = false, isPassWord = false;
	/**
	 * Empty until a code has been generated. An empty value never passes btn_next, because the
	 * button stays disabled while the code field is empty.
	 */
	String randomMsg = "";
	String tempPhoneNo = "";// 收到验证码的手机号

	@Override
	protected int getLayoutId() {
		return R.layout.activity_registersetp1;
	}

	@Override
	protected void initWidget() {
		et_phone = (ClearEditText) getViewById(R.id.et_phone);
		et_msg = (ClearEditText) getViewById(R.id.et_msg);
		et_password = (ClearEditText) getViewById(R.id.et_password);
		btn_time = (Button) getViewById(R.id.btn_time);
		btn_next = (Button) getViewById(R.id.btn_next);
		// 60000 ms with 1000 ms ticks, so the text counts down about 59, 58, … 1. onFinish
		// re-enables btn_time for a new code.
		mCountDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btn_time.setText(String.format(getString(R.string.msg_time), millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				btn_time.setText(getString(R.string.msg_restart));
				btn_time.setEnabled(true);
			}
		};
	}

	@Override
	protected void eventOnClick() {
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Gates only the next button. btn_time checks the number separately with
				// CardTools.mobile.
				isPhone = ABRegUtil.isRegiest(s, "^[1][3-8]+\\d{9}");
				setEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_msg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isMsg = !TextUtils.isEmpty(s);
				setEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Accepts 4 to 20 letters or digits with at least one letter next to a digit.
				// "abc1" passes, while "abcd", "1234" and "ab_1" fail.
				isPassWord = ABRegUtil.isRegiest(s, "^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
				setEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btn_time.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_time:
				// The button is not disabled here. It is disabled only after the phone check
				// succeeds.
				if (CardTools.mobile(et_phone.getText().toString().trim())) {
					showProgressDialog();
					sendHttpRequest(ApiUtil.register_setp1_tag);
				} else {
					showToast(getString(R.string.register_activity_err_phone));
				}
				break;
			case R.id.btn_next:
				// 验证码要和发给这个手机号的一致（换了手机号就要重新获取）
				if (randomMsg.equals(et_msg.getText().toString().trim())
						&& tempPhoneNo.equals(et_phone.getText().toString().trim())) {
					showProgressDialog(getString(R.string.register_loading));
					sendHttpRequest(ApiUtil.register_setp2_tag);
				} else {
					showToast(getString(R.string.register_msgcode_error));
				}
				break;
		}
	}

	private void setEnabled() {
		if (isPhone && isMsg && isPassWord) {
			btn_next.setEnabled(true);
			btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
		} else {
			btn_next.setEnabled(false);
			btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
		}
	}

	@Override
	protected void sendHttpRequest(int taskId) {
		Task task = null;
		switch (taskId) {
			case ApiUtil.register_setp1_tag:
				/** 查询手机号是否已注册 **/
				task = ApiUtil.getTask(ApiUtil.register_setp1_url, taskId);
				task.addParam("mobile", et_phone.getText().toString().trim());
				task.addParam("hmac", task.getHMACM(ApiUtil.API_HMAC, ApiUtil.register_setp1_suffix, task.getParams()));
				break;
			case ApiUtil.register_setp3_tag:
				/** 发送验证码短信 **/
				task = ApiUtil.getTask(ApiUtil.register_setp3_url, taskId);
				// Uses tempPhoneNo, the number that passed the check, not whatever the field holds
				// now.
				task.addParam("mobile", tempPhoneNo);
				try {
					// UTF-8 is always supported, so the catch does not run in practice.
					task.addParam("context", URLEncoder.encode(String.format(getString(R.string.register_msg), randomMsg), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case ApiUtil.register_setp2_tag:
				/** 注册商户 **/
				task = ApiUtil.getTask(ApiUtil.register_setp2_url, taskId, true);
				task.addParam("mobile", tempPhoneNo);
				try {
					// If encryption throws, the method returns before any request is sent.
					task.addParam("loginPwd", EncRSA.EncPass(et_password.getText().toString().trim()));
				} catch (Exception e) {
					dismissProgressDialog();
					showToast(getString(R.string.network_err));
					return;
				}
				task.addParam("hmac", task.getHMACM(ApiUtil.API_HMAC, ApiUtil.register_setp2_suffix, task.getParams()));
				break;
		}
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onException(int taskId) {
				dismissProgressDialog();
				showToast(getString(R.string.network_err));
			}

			@Override
			public void onComplete(String str, int taskId) {
				// Only the phone check and the registration replies are handled. A completed SMS
				// reply falls through with no action.
				switch (taskId) {
					case ApiUtil.register_setp1_tag:
						dismissProgressDialog();
						ParseResult parseResult = ParseUtil.getParseResult(str);
						if (parseResult.isSucceed()) {
							tempPhoneNo = et_phone.getText().toString().trim();
							// The code exists only in memory, which is why btn_next can check it
							// without a request.
							randomMsg = RandomUtils.getRandomNumbers(4);
							mCountDownTimer.start();
							btn_time.setEnabled(false);
							sendHttpRequest(ApiUtil.register_setp3_tag);
						} else {
							showToast(parseResult.getError());
						}
						break;
					case ApiUtil.register_setp2_tag:
						dismissProgressDialog();
						ParseResult result = ParseUtil.getParseResult(str);
						if (result.isSucceed()) {
							// 登录页面用这里存的手机号和密码直接登录
							UserData.getInstance().setPhone(tempPhoneNo);
							// The login screen reads these values after result 100 to sign in
							// directly.
							UserData.getInstance().setDecPassword(et_password.getText().toString().trim());
							UserData.getInstance().saveUserInfo();
							showToast(getString(R.string.register_suss));
							setResult(100);
							finish();
						} else {
							showToast(result.getError());
						}
						break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so onTick and onFinish no longer touch the buttons once the screen is
		// gone.
		mCountDownTimer.cancel();
	}
}
