/*
 * Runs the login screen: it checks the phone and password fields as the user types, and fetches
 * the server public key when none is cached. It then chains three requests: key and update info,
 * RSA-encrypted login, and wallet login. Each response fills the shared UserData singleton and
 * static fields before the next request starts. When the whole chain succeeds it opens
 * MainActivity, whose resume broadcasts the exit action this screen listens for, so the login
 * screen closes itself. A single progress dialog and a single Toast are reused across all
 * requests.
 */
package com.albeza.box.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABRegUtil;
import com.fenvitia.android.util.ScreenSwitch;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.enc.EncRSA;
import com.albeza.box.util.AppUpdateUtil;
import com.albeza.box.util.ConfigPorperties;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;
import com.albeza.box.util.Util;
import com.xml.parse.Datagram;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * @描述： 登录页面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	ClearEditText et_phone;
	ClearEditText et_password;
	Button btn_login;
	/**
	 * Both flags must be true for setEnabled to turn the login button on; initWidget and the two
	 * text watchers keep them current.
	 */
	boolean isPhone = false;
	boolean isPassWord = false;
	/**
	 * Hold the credentials sent with the request; they are refreshed on a login click or from
	 * UserData in onActivityResult, and written back to UserData after a successful login.
	 */
	String phone;
	String password;

	private Toast mToast;
	// 用来显示等待的ProgressDialog
	protected CustomDialog progressDialog;
	/**
	 * Set in onCreate before initWidget, because the broadcast manager, dialogs and toasts all use
	 * it.
	 */
	protected Activity mContext;

	private LocalBroadcastManager localBroadcastManager;
	private LocalReceiver localReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);          //去标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏屏幕信息
		setContentView(R.layout.activity_login);
		mContext = this;
		// Must run before eventOnClick, which attaches listeners to the views this call looks up.
		initWidget(); // 初始化控件
		eventOnClick();
	}

	// 初始化控件
	protected void initWidget() {
		// 注册广播
		localReceiver = new LocalReceiver();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(mContext);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.cn.albeza.exit");
		// Paired with the unregister call in onDestroy; MainActivity.onResume sends this action.
		localBroadcastManager.registerReceiver(localReceiver, intentFilter);

		btn_login = getViewById(R.id.btn_login);
		et_phone = getViewById(R.id.et_phone);
		et_password = getViewById(R.id.et_password);
		iv_showpass = (ImageView) getViewById(R.id.iv_show_pass);

		et_phone.setText(UserData.getInstance().getPhone());
		// Puts the cursor after the prefilled number; the stored phone must not be null, since
		// length() is called on it.
		et_phone.setSelection(UserData.getInstance().getPhone().length());
		phone = et_phone.getText().toString().toString();
		password = et_password.getText().toString().toString();

		// Example: "13812345678" is matched as '1', then '3' for [3-8]+, then the nine digits
		// "812345678".
		isPhone = ABRegUtil
				.isRegiest(phone, "^[1][3-8]+\\d{9}");
		// Needs 4 to 20 letters or digits, with at least one place where a letter and a digit sit
		// next to each other; "abc1" passes and "abcd" fails. This check only runs at startup,
		// while typing uses the looser length rule below.
		isPassWord = ABRegUtil.isRegiest(password,
				"^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
		setEnabled();

		// Uses update flags left in the static AppUpdateUtil fields by an earlier key response, so
		// it can prompt before any request in this run.
		isUpDataApp();
	}

	// 给组件设置监听事件
	protected void eventOnClick() {

		btn_login.setOnClickListener(this);// 点击登录
		getViewById(R.id.btn_register).setOnClickListener(this);// 点击注册
		getViewById(R.id.btn_forgot_pass).setOnClickListener(this);// 点击忘记密码
		iv_showpass.setOnClickListener(this);// 点击密码可见
		
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 判断是否是手机号
				isPhone = ABRegUtil.isRegiest(s,
						"^[1][3-8]+\\d{9}");
				// Rechecked on every keystroke, so the button follows the current text.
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

		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 判断密码是否规范
				if (!TextUtils.isEmpty(s) && s.length() > 3) {
					// While typing, any password longer than three characters counts as valid,
					// with no check on which characters it contains.
					isPassWord = true;
					getAppType(s.toString());
				} else {
					isPassWord = false;
				}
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
	}

	/**
	 * Opens TestUpdateIPAct only when the password field holds exactly this literal text.
	 */
	public void getAppType(String s){
		if("#*apptype*#".equals(s)){
			Intent intent = new Intent(this,TestUpdateIPAct.class);
			startActivity(intent);
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		Bundle mBundle;
		switch (v.getId()) {
		case R.id.btn_login:
			// 登录
			phone = et_phone.getText().toString().trim();
			password = et_password.getText().toString().trim();
			// Checks run in order and the first failure shows its toast and stops; the password
			// gets only an emptiness check here.
			if (TextUtils.isEmpty(phone)) {
				showToast(getString(R.string.register_activity_phone)); // 手机号码不能为空
				break;
			} else if (!Pattern.matches("^[1][3-8]+\\d{9}", phone)) {
				showToast(getString(R.string.register_activity_err_phone));// 手机号码不正确
				break;
			} else if (TextUtils.isEmpty(password)) {
				showToast(getString(R.string.register_activity_password));// 密码不能为空
				break;
			}
			// A login needs the public key, so with none cached the key request runs first and its
			// response starts the login.
			if (TextUtils.isEmpty(CustomApplcation.publicKey)){
				showProgressDialog();
				sendHttpRequest(ApiUtil.siss_tag);// 公钥获取
			}else{
				showProgressDialog();
				sendHttpRequest(ApiUtil.login_tag);// 登录
			}
			break;
		case R.id.iv_show_pass: // 显示密码切换
			if (isShowPass) {
				et_password.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				iv_showpass
						.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_normal);
			} else {
				et_password
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				iv_showpass
						.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_hold);
			}
			// Moves the cursor to the end after the transformation change, or to 0 when the field
			// is empty.
			int index = TextUtils.isEmpty(et_password.getText().toString()) ? 0
					: et_password.getText().toString().length();
			et_password.setSelection(index);
			// Flips the flag so the next tap reverses the icon and the transformation.
			isShowPass = !isShowPass ? true : false;
			break;
		case R.id.btn_register:
			// 注册
			goActivity(RegSetp1Activity.class);
			break;
		case R.id.btn_forgot_pass:
			// 忘记密码
			phone = et_phone.getText().toString().trim();
			// Only a number that passes the phone pattern is passed on; otherwise
			// ForgetPassActivity gets an empty "text".
			if (Pattern.matches("^[1][3-8]+\\d{9}", phone)) {
				mBundle = new Bundle();
				mBundle.putString("text", phone); // 把已经输入的手机号传递过去
				goActivity(ForgetPassActivity.class, mBundle);
			} else {
				mBundle = new Bundle();
				mBundle.putString("text", "");
				goActivity(ForgetPassActivity.class, mBundle);
			}
			break;
		default:
			break;
		}
	}
	

	// 从其他页面返回登录，获取用户输入信息，直接登录
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
		// Result code 100 reloads the saved phone and decrypted password and runs the full key,
		// login and wallet chain without showing the progress dialog.
		if (resultCode == 100) {
			phone = UserData.getInstance().getPhone();
			password = UserData.getInstance().getDecPassword();
			sendHttpRequest(ApiUtil.siss_tag);
		}
	}

	/**
	 * 登录
	 */
	protected void sendHttpRequest(int taskId) {
		// Builds one of three requests by tag; the completion callback below moves the chain
		// forward by calling this method again with the next tag.
		Task task = null;
		switch (taskId) {
		case ApiUtil.siss_tag:
			task = ApiUtil.getTask(ApiUtil.siss_url, taskId);
			task.addParam("tradeId", "merPubData");
			break;
		case ApiUtil.login_tag:
			try {
				// Encrypts with the key cached in CustomApplcation; if encryption throws, encPwd
				// keeps its earlier value (null on the first attempt).
				encPwd = EncRSA.EncPass(password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			task = ApiUtil.getTask(ApiUtil.login_url, taskId);
			task.addParam("tradeId", "merLoginMbs");
			task.addParam("loginMobile", phone);
			task.addParam("loginPwd", encPwd);
			break;
		case ApiUtil.wallet_login_tag:
			task = ApiUtil.getTask(ApiUtil.WALLET_LOGIN_CODE, taskId);
			// Reads the phone and encrypted password that the login branch saved into UserData
			// just before this request.
			task.addParam("mobileNo", UserData.getInstance().getPhone());		// 手机号
			task.addParam("loginPwd", UserData.getInstance().getPassword());	// 密码
			break;
		default:
			break;
		}
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onComplete(String result, int requestTag) {
				switch (requestTag) {
				case ApiUtil.siss_tag:
					// 公钥获取
					ParseResult parseResult = ParseUtil
							.getDatagramResult(result);
					// Update fields and the public key must be stored before isUpDataApp runs,
					// because it reads downFlag.
					if (parseResult.isSucceed()) {
						AppUpdateUtil.downFlag = parseResult.getDatagram()
								.get("downFlag");
						AppUpdateUtil.downloadUrl = parseResult.getDatagram()
								.get("downloadUrl");
						AppUpdateUtil.verDesc = parseResult.getDatagram()
								.get("verDesc");
						CustomApplcation.publicKey = parseResult.getDatagram()
								.get("loginPubkey");
						// When an update is required, the chain stops here and the dialog closes
						// instead of continuing to log in.
						if (!isUpDataApp()) {
							sendHttpRequest(ApiUtil.login_tag);// 登录
						}else{
							dismissProgressDialog();
						}
					} else {
						dismissProgressDialog();
						showToast(parseResult.getErrMsg());
					}
					break;
				case ApiUtil.login_tag:
					// 登录
					parseResult = ParseUtil.getDatagramResult(result);
					if (parseResult.isSucceed()) {
						// 在这里存储用户信息
						Datagram dataParm = parseResult.getDatagram();
						// info
						UserData.getInstance().setPhone(phone);
						// The encrypted password is stored for the wallet request, and the plain
						// one for automatic re-login.
						UserData.getInstance().setPassword(encPwd);
						UserData.getInstance().setDecPassword(password);
						UserData.getInstance().setMerchantNo(dataParm.get("merchantNo"));
						UserData.getInstance().setUserName(dataParm.get("posName"));

						UserData.getInstance().setImprove("true".equals(dataParm.get("improve")) ? true : false);
						UserData.getInstance().setOpenStatus(dataParm.get("openStatus"));

						// Entries arrive as key/value pairs; only terminal_Status and terminal_no
						// are kept and other keys are ignored.
						List<Map<String, String>> listMap = dataParm.getBodyItemsItem("terminal/entry");
						for (int i = 0, lisSize = listMap.size(); i < lisSize; i++) {
							if(listMap.get(i).get("key").equals("terminal_Status")){
								UserData.getInstance().setTerminal_Status(listMap.get(i).get("value"));
							}else if(listMap.get(i).get("key").equals("terminal_no")){
								UserData.getInstance().setTerminal_no(listMap.get(i).get("value"));
							}
						}
 
						UserData.getInstance().setFeeType(dataParm.get("posMerchantFee/feeType"));
						UserData.getInstance().setFeeRate(dataParm.get("posMerchantFee/feeRate"));
						UserData.getInstance().setLadderFee(dataParm.get("posMerchantFee/ladderFee"));
						UserData.getInstance().setFeeCapAmount(dataParm.get("posMerchantFee/feeCapAmount"));
						UserData.getInstance().setFeeMaxAmount(dataParm.get("posMerchantFee/feeMaxAmount"));
						UserData.getInstance().saveUserInfo();

						// saveUserInfo runs first, so the wallet request reads the new phone and
						// password.
						sendHttpRequest(ApiUtil.wallet_login_tag);  // 订单、钱包接口
					} else {
						dismissProgressDialog();
						showToast(parseResult.getErrMsg()); // 登录错误提示
					}
					break;
				case ApiUtil.wallet_login_tag:
					// The dialog closes on any wallet response, whether it succeeds or fails.
					dismissProgressDialog();
					Datagram out = new Datagram(result);
					String success = out.getNOBody("success");// 请求是否处理成功，true成功，false处理失败
					String msg = out.getNOBody("msg"); // 处理后返回的结果信息
					if (success.equals("true")) {
						String isAuth = out.getNOBody("isAuth");// 实名认证true，false为未认证
						String balance = out.getNOBody("balance");

						String bankId = "";
						List<Map<String, String>> listCards = out.getItemsItem("list");
						if (listCards.size() != 0) {
							for (int i = 0, tempsize = listCards.size(); i < tempsize; i++) {
								// The loop does not stop at the first match, so the last card
								// marked "1" becomes the bank id.
								if (listCards.get(i).get("isDefault").equals("1")) {
									bankId = listCards.get(i).get("id");
								}
							}
							// 如果没有默认的就取第一个
							if (TextUtils.isEmpty(bankId)) {
								// If no card is the default, the first card is used; with no cards
								// at all, bankId stays "".
								bankId = listCards.get(0).get("id");
							}
						} else {
							LogUtils.d("无提现银行卡>>>>>>>>>>>>>>>>>>>>>>>");
						}
 
						// Parses the entry elements under paramsMap; missing values default to
						// "0".
						Map<String, String> map = Util.getAllMap(Util.getNodeText(result, "paramsMap"), "<entry>(.+?)</entry>");
						if(map != null){
							UserData.getInstance().setExtractionRate(TextUtils.isEmpty(map.get("extractionRate")) ? "0" : map.get("extractionRate"));
							UserData.getInstance().setFixedFee(TextUtils.isEmpty(map.get("fixedFee")) ? "0" : map.get("fixedFee"));
							UserData.getInstance().setExtractionMinFee(TextUtils.isEmpty(map.get("extractionMinFee")) ? "0" : map.get("extractionMinFee"));
							// Only app type 81 takes cjkExtractionSwitch from the server; every
							// other type forces "1".
							if (ConfigPorperties.getInstance().getApptype() == 81) {
								UserData.getInstance().setCjkExtractionSwitch(TextUtils.isEmpty(map.get("cjkExtractionSwitch")) ? "0" : map.get("cjkExtractionSwitch"));
							} else {
								UserData.getInstance().setCjkExtractionSwitch("1");
							}
						}else{
							// With no paramsMap, all four rates and the switch are set to "0".
							UserData.getInstance().setExtractionRate("0");
							UserData.getInstance().setFixedFee("0");
							UserData.getInstance().setExtractionMinFee("0");
							UserData.getInstance().setCjkExtractionSwitch("0");
						}

						UserData.getInstance().setWalletBalance(TextUtils.isEmpty(balance) ? "0" : balance);
						UserData.getInstance().setBankId(bankId);
						UserData.getInstance().saveUserInfo();
						// Reached only after all three requests succeed; MainActivity then
						// broadcasts the exit action that closes this screen.
						goActivity(MainActivity.class);
					} else {
						showToast("获取钱包数据异常");
					}
					break;
				}
			}

			@Override
			public void onException(int requestTag) {
				// One handler covers network failure at any step, closing the dialog so the user
				// can retry.
				dismissProgressDialog();
				showToast(getString(R.string.network_err));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(localReceiver);
	}

	/**
	 * 接收本地广播
	 */
	public class LocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Closes the login screen once MainActivity has resumed.
			if("com.cn.albeza.exit".equals(action)){
				finish();
			}
		}
	}

	// 是否显示密码
	boolean isShowPass = false;
	// 眼睛
	ImageView iv_showpass;
	/**
	 * The RSA-encrypted password from the latest login attempt.
	 */
	String encPwd = null;

	private void setEnabled() {
		// The button is enabled and turned green only when both flags hold; otherwise it is
		// disabled with the inactive background.
		if (isPhone && isPassWord) {
			btn_login.setEnabled(true);
			btn_login.setBackgroundResource(R.drawable.btn_lvse_select_bg);
		} else {
			btn_login.setEnabled(false);
			btn_login.setBackgroundResource(R.drawable.btn_enabled_select_bg);
		}
	}

	private boolean isUpDataApp() {
		// An update is required when downFlag is set and is not "0"; returning true tells the
		// caller to stop the login chain.
		if(!TextUtils.isEmpty(AppUpdateUtil.downFlag) && !"0".equals(AppUpdateUtil.downFlag)){
			// 新版本更新
			AppUpdateUtil.doNewVersionUpdate(mContext);
			return true ;
        }else{
        	return false ;
        }
	}

	// -------------------------------- 公用方法----------------------------------//

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * 根据控件ID获取控件对象
	 * 
	 * @param id
	 *            控件id
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getViewById(int id) {
		// The unchecked cast means a wrong target type fails with ClassCastException where the
		// result is assigned.
		View view = findViewById(id);
		return (T) view;
	}

	/**
	 * 弹出Toast消息
	 * 
	 * @param text
	 */
	public void showToast(final String text) {
		// Posted to the UI thread so network callbacks can call it. Reusing one Toast means a new
		// message replaces the current one instead of queueing behind it.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
				mToast.show();
			}
		});
	}

	/**
	 * 关闭Toast消息
	 */
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 通过Class跳转界面
	 * 
	 * @param descClass
	 * @param bundle
	 */
	public void goActivity(Class<?> descClass, Bundle bundle) {
		ScreenSwitch.switchActivity(mContext, descClass, bundle);
	}

	/**
	 * 通过Class跳转界面
	 * 
	 * @param descClass
	 */
	public void goActivity(Class<?> descClass) {
		goActivity(descClass, null);
	}

	/**
	 * 显示进度框
	 */
	public void showProgressDialog() {
		if (progressDialog == null)
			progressDialog = DialogUtil.getHorizontalProgressDialog(mContext);
		progressDialog.show();
	}

	/**
	 * 显示进度框
	 * 
	 * @param string
	 *            进度框内容
	 */
	public void showProgressDialog(String string) {
		// The text is used only when the dialog is first created; later calls show the existing
		// dialog with its original text.
		if (progressDialog == null)
			progressDialog = DialogUtil.getHorizontalProgressDialog(mContext,
					string);
		progressDialog.show();
	}

	/**
	 * 取消显示进度框
	 */
	public void dismissProgressDialog() {
		// Does nothing if the dialog was never created or is already hidden, so any failure branch
		// can call it.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
