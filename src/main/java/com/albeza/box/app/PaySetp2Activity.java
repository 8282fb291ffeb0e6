/*
 * Collects the cardholder's name, ID number and phone for a card, requests an SMS verification
 * code, then submits the details for verification and, on success, opens the signature step. The
 * card number and amount come in through the bundle, and the same bundle is passed on to
 * PaySetp3Activity. A code request creates orderNO and the verification request sends whatever
 * orderNO then holds, so the code must be requested first. The verification fields are signed with
 * MD5 and RSA-encrypted in chunks by setReqParam before they are sent.
 */
package com.albeza.box.app;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.view.ClearEditText;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.enc.Base64;
import com.albeza.box.enc.EncRSA;
import com.albeza.box.enc.Md5;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.xml.parse.Datagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 激活用户
 */
public class PaySetp2Activity extends DeviceActivity implements View.OnClickListener {

	TextView tv_cardno;
	/**
	 * Set again by each code request and reused by the verification request, so verification
	 * carries the order number of the latest code request.
	 */
	String orderNO;
	Button btn_time, btn_reg;
	ClearEditText et_msg;
	EditText edtxt_name, edtxt_cardid, edtxt_phone;
	CountDownTimer mCountDownTimer;
	String money, cardNo, msg;
	/**
	 * True until the first code request is built; that request sends smsType "sms" and every later
	 * one sends "vsms".
	 */
	boolean isSms = true;
	Map<String, String> cardInfo;

	CustomDialog mCustomDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_paysetp2;
	}

	@Override
	protected void initWidget() {
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		tv_cardno = (TextView) getViewById(R.id.tv_cardno);
		edtxt_name = (EditText) getViewById(R.id.edtxt_name);
		edtxt_cardid = (EditText) getViewById(R.id.edtxt_cardid);
		edtxt_phone = (EditText) getViewById(R.id.edtxt_phone);
		btn_time = (Button) getViewById(R.id.btn_time);
		btn_reg = (Button) getViewById(R.id.btn_reg);
		et_msg = (ClearEditText) getViewById(R.id.et_msg);
		// cardNo and money are read from the incoming bundle, which goes unchanged to the
		// signature screen on success.
		cardNo = bundle.getString("cardNo");
		money = bundle.getString("money");
		tv_cardno.setText("卡号："+CardTools.hideCardNumWithStar(cardNo));
		et_msg.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The submit button stays disabled until the code field holds at least four
				// characters, e.g. "123" disables it and "1234" enables it.
				if (s == null || s.length() < 4) {
					btn_reg.setEnabled(false);
					btn_reg.setBackgroundResource(R.drawable.btn_enabled_select_bg);

				} else {
					btn_reg.setEnabled(true);
					btn_reg.setBackgroundResource(R.drawable.btn_lvse_select_bg);

				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int after,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Sixty-second countdown ticking once a second; each tick shows whole seconds left (42500
		// ms shows 42), and finishing re-enables the button for a resend.
		mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btn_time.setText(String.format(getString(R.string.msg_time),
						(millisUntilFinished / 1000)));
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
		super.eventOnClick();
		// 注册点击监听器
		btn_reg.setOnClickListener(this);
		btn_time.setOnClickListener(this);
		titleBar.setShowRight(View.INVISIBLE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_time:
			if (CardTools.mobile(edtxt_phone.getText().toString())) {
				// Timer and disabled button come before the request, so no second code can be
				// asked for until the countdown ends, whatever the request's outcome.
				mCountDownTimer.start();
				btn_time.setEnabled(false);
				sendHttpRequest(ApiUtil.usersmsvalidate_tag);
			} else {
				showToast("请输入正确手机号");
			}
			break;
		case R.id.btn_reg:
			if (checkWidget()) {
				// The trim here catches a code of only spaces, which the untrimmed length check on
				// the field lets through.
				msg = et_msg.getText().toString().trim();
				if (TextUtils.isEmpty(msg)) {
					showToast(getString(R.string.register_activity_phone));
					return;
				}
				sendHttpRequest(ApiUtil.verifyuser_tag);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the fields in order and toasts for the first that fails; returns true only when none
	 * fails.
	 */
	private boolean checkWidget() {
		boolean flag = false;
		// 检验姓名
		if (TextUtils.isEmpty(edtxt_name.getText().toString())) {
			showToast("请输入持卡人姓名");
			// 检验身份证号码
		} else if (CardTools.getInstance().checkCard(
				edtxt_cardid.getText().toString())) {
			showToast("请输入正确身份证号");
		} else if (!CardTools.mobile(edtxt_phone.getText().toString())) {
			showToast("请输入正确手机号");
		} else if (TextUtils.isEmpty(et_msg.getText().toString())
				&& et_msg.getText().toString().length() > 3) {
			showToast("请输入验证码");
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void sendHttpRequest(int taskId) {
		Task task = null;
		switch (taskId) {
		case ApiUtil.usersmsvalidate_tag:
			// A 14-digit yyyyMMddHHmmss timestamp plus three digits from createRandom, 17
			// characters in all.
			orderNO = TimeUtil.getCurrentTime("yyyyMMddHHmmss")
					+ createRandom(3);
			task = ApiUtil.getTask(ApiUtil.USERSMSVALIDATE_COOD, taskId);
			task.addParam("bizCode", "00");
			task.addParam("bizName", "PURCHASE");
			task.addParam("orderNo", orderNO);
			task.addParam("amount", money);
			task.addParam("cardNo", cardNo);
			task.addParam("mobile", edtxt_phone.getText().toString().trim());
			
			if (isSms) {
				task.addParam("smsType", "sms");
				isSms = false;
			} else {
				task.addParam("smsType", "vsms");
			}
			task.addParam("merchantNo", UserData.getInstance().getMerchantNo());

			break;
		case ApiUtil.verifyuser_tag:
			showProgressDialog();
			task = ApiUtil.getTask(ApiUtil.VERIFYUSER_COOD, taskId);
			// Pairs are joined as key=value& in the map's iteration order, leaving a trailing &
			// that setReqParam strips before hashing.
			Map<String, String> map = new HashMap<String, String>();
			map.put("cardNo", cardNo);
			map.put("mobileNo", edtxt_phone.getText().toString().trim());
			map.put("merchantNo", UserData.getInstance().getMerchantNo());
			map.put("orderNo", orderNO);
			map.put("bizName", "PURCHASE");
			map.put("verifyCode", et_msg.getText().toString().trim());
			// A lower-case x in the ID number is sent as upper-case X.
			map.put("idCred", edtxt_cardid.getText().toString().trim()
					.replace("x", "X"));
			map.put("name", edtxt_name.getText().toString().trim());
			String param = "";
			for (Map.Entry<String, String> entry : map.entrySet()) {
				param = param + entry.getKey() + "=" + entry.getValue() + "&";
			}
			task.addParam("data", setReqParam(param, map));
			break;
		default:
			break;
		}
		// Both requests share this callback, but only the verification reply is read; for the code
		// request only the network-error toast applies.
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

			@Override
			public void onException(int taskId) {
				dismissProgressDialog();
				showToast(getString(R.string.network_err));
			}

			@Override
			public void onComplete(String result, int taskId) {
				switch (taskId) {
				case ApiUtil.verifyuser_tag:
					dismissProgressDialog();
					Datagram dataParam = new Datagram(result);
					// success is compared as text, so a value other than "true" or "false" shows
					// no dialog.
					if ("true".equals(dataParam.getStrFas("success"))) {
						mCustomDialog = new CustomDialog(mContext);
						mCustomDialog.setTitles("温馨提示");
						mCustomDialog
								.setMessage("认证成功")
								.setPositiveButton("确认",
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goActivity(
														PaySetp3Activity.class,
														bundle);
												finish();
											}
										}).show();
						mCustomDialog.setCanceledOnTouchOutside(false);
					}
					// On failure the server's msg is shown; the button's own handler does nothing,
					// so the user stays on this screen to retry.
					if ("false".equals(dataParam.getStrFas("success"))) {
						mCustomDialog = new CustomDialog(mContext);
						mCustomDialog.setTitles("温馨提示");
						mCustomDialog
								.setMessage(dataParam.getStrFas("msg"))
								.setPositiveButton("确认",
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										}).show();
					}
					break;
				default:
					break;

				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		// 离开时停掉验证码倒计时，不再更新已销毁界面的按钮
		mCountDownTimer.cancel();
		super.onDestroy();
	}

	// 获取上送数据：拼接签名后按117字符分段RSA加密
	private static String setReqParam(String temp, Map<String, String> mReqParams) {
		ArrayList<String> mReqaram = new ArrayList<String>();
		// The MD5 is taken over the pairs without the trailing &, while allData keeps it so
		// "sign=md5" follows as one more pair.
		String temps = temp.substring(0, temp.length() - 1);
		String md5 = Md5.encode(temps);
		String allData = temp + "sign=" + md5;
		String[] allDatas;
		String[] md5base64Datas;
		String tempResult = "";
		int allDataSize = allData.length();
		// Chunk count is a ceiling division by 117, e.g. 250 characters gives 2 remainder 16, so 3
		// chunks: 0–116, 117–233 and 234–249.
		int forSize = allDataSize / 117;
		LogUtils.d("forSize=" + forSize);
		LogUtils.d("allDataSize % 117=" + allDataSize % 117);
		if (allDataSize % 117 > 0) {
			forSize = allDataSize / 117 + 1;
		}
		LogUtils.d("forSize2=" + forSize);
		allDatas = new String[forSize];
		md5base64Datas = new String[forSize];
		for (int i = 0; i < forSize; i++) {
			if (i == forSize - 1) {
				allDatas[i] = allData.substring(i * 117, allDataSize);
			} else {
				allDatas[i] = allData.substring(i * 117, i * 117 + 117);
			}
			try {
				// Each chunk is RSA-encrypted and Base64-encoded on its own.
				md5base64Datas[i] = Base64.encode(EncRSA.EncPass(allDatas[i]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (i == 0) {
				tempResult = md5base64Datas[0];
			} else {
				// Chunks are joined with "&data=", so the first goes under the data key the caller
				// adds and each later one follows as another data pair.
				tempResult = tempResult + "&data=" + md5base64Datas[i];
			}
			mReqaram.add(md5base64Datas[i]);
		}
		LogUtils.d("tempResult=" + tempResult);
		return tempResult;
	}

	// 获取随机数
	public static String createRandom(int num) {
		Random r = new Random(); // 创建一个Random类对象实例
		String temp = "";

		// 依次生成num个0~8的随机数
		for (int i = 0; i < num; i++) {
			// Digits are appended as text, so leading zeros are kept, e.g. 0, 4, 7 gives "047".
			temp = temp + r.nextInt(9);
		}
		return temp;
	}
}
