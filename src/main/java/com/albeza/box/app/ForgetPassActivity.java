package com.albeza.box.app;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.RandomUtils;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.Util;

/**
 * 忘记密码
 */
public class ForgetPassActivity extends ABBaseActivity implements
		View.OnClickListener {
	@Override
	protected int getLayoutId() {
		smsContent = new SmsContent(new Handler());
		// 注册短信变化监听
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsContent);
		return R.layout.activity_forgetpass;
	}

	Button btn_commit, btn_time;

	ClearEditText et_phone, et_msg;

	boolean isMsg = false;

	String msg, orderNo, phone;

	SmsContent smsContent;

	@Override
	protected void initWidget() {
		phone = bundle.getString("text");
		orderNo = TimeUtil.getCurrentTime("yyyyMMddHHmmss")
				+ RandomUtils.getRandomNumbers(3);
		btn_commit = (Button) getViewById(R.id.btn_commit);
		et_msg = (ClearEditText) getViewById(R.id.et_msg);
		btn_time = (Button) getViewById(R.id.btn_time);
		et_phone = (ClearEditText) getViewById(R.id.tv_msg_phone);
		et_phone.setText(phone);
	}

	@Override
	protected void eventOnClick() {
		btn_time.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		getViewById(R.id.tv_kh).setOnClickListener(this);
		et_msg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s == null || s.length() != 6) {
					isMsg = false;
				} else {
					isMsg = true;
				}
				if (isMsg) {
					btn_commit.setEnabled(true);
					btn_commit
							.setBackgroundResource(R.drawable.btn_lvse_select_bg);
				} else {
					btn_commit.setEnabled(false);
					btn_commit
							.setBackgroundResource(R.drawable.btn_enabled_select_bg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		mCountDownTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				btn_time.setText(String.format(getString(R.string.msg_time),
						millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				btn_time.setText(getString(R.string.msg_restart));
				btn_time.setEnabled(true);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			showProgressDialog();
			msg = et_msg.getText().toString().trim();
			sendHttpRequest(ApiUtil.register_setp1_tag);
			break;
		case R.id.btn_time:
			if (CardTools.mobile(et_phone.getText().toString().trim())) {
				mCountDownTimer.start();
				btn_time.setEnabled(false);
				sendHttpRequest(ApiUtil.forget_pass_msg_tag);
			} else {
				showToast("请输入正确手机号");
			}
			break;
		case R.id.tv_kh:
			mCustomDialog = new CustomDialog(mContext);
			mCustomDialog.setTitles("客服热线");
			mCustomDialog.setMessage(getString(com.albeza.box.res.R.string.lib_telephone));
			mCustomDialog
					.setPositiveButton("拨打", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent("android.intent.action.CALL",
									Uri.parse("tel:"
											+ getString(com.albeza.box.res.R.string.lib_telephone)));
							mContext.startActivity(intent);
						}
					})
					.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void sendHttpRequest(int taskId) {
		Task task = null;
		switch (taskId) {
		case ApiUtil.register_setp1_tag:
			if (CardTools.mobile(et_phone.getText().toString().trim())) {
				/** 查询手机 **/
				task = ApiUtil.getTask(ApiUtil.register_setp1_url, taskId);
				task.addParam("mobile", et_phone.getText().toString().trim());
				String hmac = task.getHMACM("API",
						ApiUtil.register_setp1_suffix, task.getParams());
				task.addParam("hmac", hmac);
			} else {
				showToast("请输入正确手机号");
			}
			break;
		case ApiUtil.forget_pass_tag:
			showProgressDialog();
			task = ApiUtil.getTask(ApiUtil.forget_pass_url, taskId);
			task.addParam("mobile", et_phone.getText().toString().trim());
			task.addParam("orderNo", orderNo);
			task.addParam("verifyCode", msg);
			break;
		case ApiUtil.forget_pass_msg_tag:
			/** 验证码发送接口 **/
			task = ApiUtil.getTask(ApiUtil.forget_pass_msg_url, taskId);
			task.addParam("mobile", et_phone.getText().toString().trim());
			task.addParam("orderNo", orderNo);
			break;
		}
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onComplete(String retCode, int taskId) {
				switch (taskId) {
				case ApiUtil.register_setp1_tag:
					ParseResult result = ParseUtil.getParseResult(retCode);
					if (result.isSucceed()) {
						dismissProgressDialog();
						showToast("请输入正确的账号");
					} else {
						sendHttpRequest(ApiUtil.forget_pass_tag);
					}
					break;
				case ApiUtil.forget_pass_tag:
					dismissProgressDialog();
					ParseResult parseResult = ParseUtil
							.getDatagramResult(retCode);
					if (parseResult.isSucceed()) {
						Bundle b = new Bundle();
						b.putString("phone", et_phone.getText().toString()
								.trim());
						goActivity(ForgetPassInputActivity.class, b);
					} else {
						showToast(parseResult.getErrMsg());
					}
					break;
				case ApiUtil.forget_pass_msg_tag:
					parseResult = ParseUtil.getDatagramResult(retCode);
					parseResult.isSucceed();
					break;
				}
			}

			@Override
			public void onException(int taskId) {
				dismissProgressDialog();
			}
		});
	}

	CountDownTimer mCountDownTimer;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	CustomDialog mCustomDialog;

	/**
	 * 短信观察者
	 */
	class SmsContent extends ContentObserver {

		private Cursor cursor = null;

		public SmsContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// 读取收件箱中的未读短信
			cursor = managedQuery(Uri.parse("content://sms/inbox"),
					new String[] { "_id", "address", "read", "body" },
					" read=?", new String[] { "0" }, "_id desc");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("read", "1");
					cursor.moveToNext();
					int smsbodyColumn = cursor.getColumnIndex("body");
					String smsBody = Util.getDynamicPassword(
							cursor.getString(smsbodyColumn), 6);
					et_msg.setText(smsBody);
					et_msg.setSelection(smsBody.length());
				}
				if (Build.VERSION.SDK_INT < 14) {
					cursor.close();
				}

			}
		}
	}

	// 取消短信数据观察者的注册
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCountDownTimer.cancel();
		this.getContentResolver().unregisterContentObserver(smsContent);
	}

	public class LocalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cn.albeza.exit".equals(action)) {
				finish();
			}
		}
	}

}
