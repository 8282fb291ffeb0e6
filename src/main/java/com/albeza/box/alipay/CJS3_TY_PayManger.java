/*
 * Drives a Bluetooth card terminal through a single `IRequestPosInteface` request object. Each
 * result comes back asynchronously on the inner `CallBackPos` and is reported to the app through
 * the inherited `callback` with `SwipeConfig` codes. The expected order is: `connectionDevice`
 * opens the terminal, `getSKN` fills `tempKsn`, then `doTask` sends a sign-in or device-binding
 * HTTP request keyed by that chip code, and a successful sign-in reply is loaded back into the
 * terminal by `requestPosSignUp`. For a payment, `swiperCard` starts `checkCard`; the magnetic or
 * IC card callback builds `cardInfo`, `requestMacDataEnc` asks the terminal for a MAC, and
 * `onReceiveMacDataEnc` completes and delivers `cardInfo`. The mutable fields are shared between
 * worker threads, callbacks and HTTP results.
 */
package com.albeza.box.alipay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABPreferenceUtils;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.enc.Md5;
import com.albeza.box.util.MoneyTools;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.cylalix.yifubao.api.ICallBackPosInteface;
import com.cylalix.yifubao.api.IRequestPosInteface;
import com.cylalix.yifubao.api.impl.RequestPos;
import com.xml.parse.Datagram;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡机操作类
 */
public class CJS3_TY_PayManger extends PayManger {

	/**
	 * Rebuilt by each card callback; `onReceiveMacDataEnc` adds to whatever map the latest card
	 * callback left here, so a card callback must come first.
	 */
	Map<String, String> cardInfo;
	private ICallBackPosInteface callBackPos;
	private IRequestPosInteface posInstance;
	/**
	 * Volatile so the double-checked locking in `getInstance` never hands another thread a partly
	 * built instance.
	 */
	private static volatile CJS3_TY_PayManger instance = null;// 单例模式
	String tradeTime;
	/**
	 * Chip code from `onReceiveDeviceInfo`; it is sent as `deviceSn` and `psam_no`, passed to
	 * sign-up and saved per phone, so `getSKN` must finish before `doTask`.
	 */
	private String tempKsn;
	/**
	 * Set by `connectionDevice`; sign-up and bind success call `replace` on it, so a named device
	 * must have been connected first.
	 */
	private String tempBlueName;
	protected static long startTime;
	boolean isIC = false;
	/**
	 * Taken from the swipe request's `md5` entry and mixed into every MAC input.
	 */
	String strMd5;
	String strMoney = "100";
	/**
	 * True while a sign-in flow runs; bind success keeps the connection open only when it is true.
	 */
	private boolean isSign = false;

	/**
	 * Private so `getInstance` is the only way in; `init` creates the terminal object at once.
	 */
	private CJS3_TY_PayManger() {
		this.mContext = CustomApplcation.getCustomApplcation();
		init();
	}

	public static CJS3_TY_PayManger getInstance() {
		if (instance == null) {
			synchronized (CJS3_TY_PayManger.class) {
				if (instance == null) {
					instance = new CJS3_TY_PayManger();
					LogUtils.d("Pay", "初始化刷卡对象");
				}
			}
		}
		return instance;
	}

	/* 初始化刷卡设备 */
	@Override
	public void init() {
		// Guard keeps one request object and one callback per instance; after `destroy` a fresh
		// `getInstance` builds new ones.
		if (posInstance == null) {
			posInstance = new RequestPos(mContext);
			callBackPos = new CallBackPos();
			posInstance.setCallBack(callBackPos);
			LogUtils.d("Pay", "初始天翼设备对象");
		}
	}

	@Override
	public void sign() {

	}

	/**
	 * Timeout passed only to MAC requests; the other requests pass a literal 3000.
	 */
	private int intTimeOut = 3000;
	
	@Override
	public void getSKN() {
		// The request runs off the caller's thread and its answer arrives later in
		// `onReceiveDeviceInfo`; only a thrown exception is reported here.
		new Thread() {
			public void run() {
				LogUtils.d("Pay", "获取SKN");
				try {
					posInstance.requestDeviceInfo(1, 3000);
				} catch (Exception e) {
					callback(SwipeConfig.device_error, "获取设备信息异常");
				}
			}
		}.start();
	}

	@Override
	public void connectionDevice(Object object) {
		// The argument must be a `BluetoothDevice`, or the cast throws before any thread starts.
		final BluetoothDevice bluetooth = (BluetoothDevice) object;
		tempBlueName = bluetooth.getName();
		// A null or empty name is only logged, so the caller gets no callback at all.
		if (tempBlueName != null && tempBlueName.length() >0){
			new Thread() {
				public void run() {
					LogUtils.d("Pay", "蓝牙设备连接");
					try {
						posInstance.requestOpenDevice(1, bluetooth.getAddress(), 3000);
					} catch (Exception e) {
						callback(SwipeConfig.device_error, "打开设备异常");
					}
				}
			}.start();
		}else{
			LogUtils.d("Pay", "没有蓝牙设备，连接失败");
		}
	}

	@Override
	public void stopConnectionDevice() {
		// Closing also runs on its own thread; the null check covers a call after `destroy`.
		new Thread() {
			public void run() {
				if (posInstance != null){
					LogUtils.d("Pay", "请求断开蓝牙设备连接");
					posInstance.requestCloseDevice();
				}
			}
		}.start();
	}

	@Override
	public void cancelswiperCard() {
		new Thread() {
			public void run() {
				if (posInstance != null){
					LogUtils.d("Pay", "取消刷卡");
					posInstance.cancel();
				}
			}
		}.start();

	}

	@Override
	public void doTask(int tag) {
		// Tag 100 starts sign-in (HTTP task 100) and tag 101 starts binding (HTTP task 7);
		// `isSign` is set first because the HTTP results read it.
		switch (tag) {
		case 100:
			isSign = true;
			LogUtils.d("Pay", "发送签到请求");
			ABPreferenceUtils.getStringParam("is_sign", "0");
			sendHttpRequest(100);
			break;
		case 101:
			LogUtils.d("Pay", "发送绑定机具请求");
			isSign = false;
			sendHttpRequest(7);
			break;
		default:
			break;
		}
	}

	/**
	 * 开始刷卡
	 */
	@Override
	public void swiperCard(HashMap<String, String> data) {
		strMd5 = data.get("md5");
		// `deviceConnected` comes from the base class; when it is false, `no_device` is reported
		// synchronously and no thread starts.
		if (deviceConnected){
			new Thread() {

				@SuppressLint("SimpleDateFormat")
				public void run() {
					SimpleDateFormat time=new SimpleDateFormat("yyMMddHHmmss");
		            String terminalTime=time.format(new Date());
					LogUtils.d("Pay", "启动刷卡");
					try {
						// The amount from the `money` entry goes through `MoneyTools.changeY2F`,
						// and the terminal time is a 12-digit `yyMMddHHmmss` string.
						posInstance.checkCard(1, new byte[] { 0x01, 0x02, 0x03 }, MoneyTools.changeY2F(data.get("money")), terminalTime, (byte) 0x00);
					} catch (Exception e) {
						callback(SwipeConfig.device_error, "刷卡异常");
					}
				}
			}.start();
		}else{
			callback(SwipeConfig.no_device, mContext.getString(R.string.no_device));
		}
	}

	@Override
	public void destroy() {
		// Clearing `instance` lets the next `getInstance` build a new object with a new terminal
		// connection object.
		callBackPos = null;
		posInstance = null;
		instance = null;
		LogUtils.d("Pay", "销毁刷卡对象");
	}

	/**
	 * Receives every terminal answer and turns the meaningful ones into `callback` codes; several
	 * methods are left empty.
	 */
	class CallBackPos implements ICallBackPosInteface {
		public CallBackPos() {
		}

		@Override
		/* 接收到打开设备请求结果 */
		public void onReceiveOpenDevice(boolean blnIsOpenSuc) {
			// Success here is what lets the app move on to `getSKN`; failure is reported as
			// `device_error`.
			if (blnIsOpenSuc) {
				LogUtils.d("Pay", "打开设备成功");
				callback(SwipeConfig.open_device_ok, "打开设备成功");
				LogUtils.d("SwipeConfig.open_device_ok, 打开设备成功");
			} else {
				LogUtils.d("Pay", "打开设备失败");
				callback(SwipeConfig.device_error, "打开设备失败");
			}
		}

		@Override
		public void onReceiveDeviceInfo(String strChipCode, String strTerminalNum) {
			LogUtils.d("Pay", "安全芯片卡号:" + strChipCode + " 终端号:" + strTerminalNum);
			// Stored before the check, so an empty code still overwrites `tempKsn` before
			// `device_error` is reported.
			tempKsn=strChipCode;
			if (TextUtils.isEmpty(tempKsn))
			{
				callback(SwipeConfig.device_error, "返回设备信息错误");
			}
			else
			{
				callback(SwipeConfig.getksn, strChipCode);
			}
		}

		@Override
		public void onReceiveSignUp(boolean blnIsSignUpSuc) {
			// If the user's terminal is already bound ("true"), the sign date plus chip code, the
			// chip code and the device name are saved, and `connect_ok` follows. Otherwise binding
			// starts with `isSign` still true, so bind success keeps the link open.
			if (blnIsSignUpSuc) {
				LogUtils.d("Pay", "签到成功");
				if ("true".equals(UserData.getInstance().getTerminal_Status())) {
					isSign = false;
					ABPreferenceUtils.saveParam("is_sign", TimeUtil.getCurrentTime("yyyy-MM-dd") + tempKsn);
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_ksn",tempKsn);
					// A "-LE" suffix is stripped, e.g. "ABC-LE" is saved as "ABC".
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_bluename", tempBlueName.replace("-LE", ""));
					callback(SwipeConfig.connect_ok, null);
				} else {
					sendHttpRequest(7);
				}
			} else {
				LogUtils.d("Pay", "签到失败");
				callback(SwipeConfig.device_sign_fail, null);
			}
		}

		//普通刷卡回调
		@Override
		public void onReceiveCardInfo(String strFormatID, String strChipCode, String strTerminalNum, String strEncTracks1, String strEncTracks2, String strEncTracks3, String strEncPin, String strRandomNum, String strPAN, String strValidDate, String strCardHolderName) {
			StringBuffer sb = new StringBuffer();
			sb.append("strFormatID:\n" + strFormatID + "\n");
			sb.append("安全芯片号：\n" + strChipCode + "\n");
			sb.append("终端号：\n" + strTerminalNum);
			LogUtils.d("Pay", "onReceiveCardInfo=" + sb.toString());
			// Magnetic-stripe path: a new map per swipe, marked `isICcard` "No", carrying all
			// three encrypted tracks.
			cardInfo = new HashMap<String, String>();
			tradeTime = new SimpleDateFormat("yyMMddHHmmss")
					.format(Calendar.getInstance().getTime()); // 交易时间
			cardInfo.put("cardNo", strPAN); // 用户信息
			cardInfo.put("divNo", strChipCode); // 设备信息
			cardInfo.put("trackMsgOne", strEncTracks1);
			cardInfo.put("trackMsgTwo", strEncTracks2);
			cardInfo.put("trackMsgThree", strEncTracks3);
			cardInfo.put("Div_random", strRandomNum);
			cardInfo.put("transTime", tradeTime);
			cardInfo.put("expiryDate", strValidDate);
			cardInfo.put("isICcard", "No"); // 交易信息
			cardInfo.put("diviDevice", "TY63250");
			// The sequence number is a 14-digit timestamp followed by four random characters. It
			// goes into the MAC input and is sent with cardInfo, so the receiver can recompute it.
			String mbsSeqNo = TimeUtil.getCurrentTime("yyyyMMddHHmmss") + StringChange.get4Random();
			cardInfo.put("mbsSeqNo", mbsSeqNo);
			// Built with `+`, so any null part becomes the text "null" in the MAC input. The order
			// is chip code, tracks 1–3, PIN, md5, trade time, then the sequence number.
			String strOriData = strChipCode + strEncTracks1 + strEncTracks2
					+ strEncTracks3 + strEncPin + strMd5
					+ tradeTime + mbsSeqNo;
			LogUtils.d("Pay", "DAY_YU 获取磁道信息 onReceiveCardInfo");
			LogUtils.d("Pay", "seimma 设备随机数：" + strRandomNum);
			 requestMacDataEnc(strRandomNum,strOriData, intTimeOut);
		}

		@Override
		public void onReceiveCardCode(String strCardCode) {
			StringBuffer sb = new StringBuffer();
			sb.append("卡号：" + strCardCode);
			LogUtils.d("Pay", "获取卡号");
		}

		@Override
		public void onReceiveMacDataEnc(String strEncMacData, String strRandomNum) {
			// Completes the map from the latest card callback, stops the EMV session, then
			// delivers the card data with `swiper_ok`.
			cardInfo.put("transMac", strEncMacData);
			cardInfo.put("newTransMacFlag", "yes");
			posInstance.emvStop();
			callback(SwipeConfig.swiper_ok, cardInfo);
			LogUtils.d("Pay", "刷卡成功");
		}

		@Override
		public void onReceivePrintOver(boolean blnIsPrintOk) {
			LogUtils.d("Pay", "blnIsPrintOk:" + blnIsPrintOk);
		}

		@Override
		/* 刷卡错误 */
		public void onReceiveError(String strStatusCode, int intTradeType, String strMsgInfo) {
			StringBuffer sb = new StringBuffer();
			sb.append("状态码:" + strStatusCode + "\n");
			sb.append("交易类型:" + intTradeType + "\n");
			sb.append("交易信息：" + strMsgInfo);
			callback(SwipeConfig.device_error, strMsgInfo);
			LogUtils.d("Pay", "刷卡错误:" + sb.toString());
			LogUtils.d("Pay", "刷卡错误:" + strMsgInfo);
		}

		@Override
		/* 更新AID/公钥参数结果 */
		public void onReceiveUpdateParam(boolean blnIsUpdateOK) {
			LogUtils.d("Pay", "更新AID/公钥参数");
			StringBuffer sb = new StringBuffer();
			if (blnIsUpdateOK) {
				sb.append("更新AID/公钥参数成功");
			} else {
				sb.append("更新AID/公钥参数失败");
			}
		}

		@Override
		public void onReceiveEncPin(String encPin) {

		}

		// IC卡刷卡回调
		@Override
		public void onReceiveEMVStartResult(String strChipCode, String strTerminalNum, String strEncTracks2, String strEncPin, String strRandomNum, String strPAN, String strCardSequence, String resultBytes) {
			StringBuffer sb = new StringBuffer();
			sb.append("安全芯片号:\n" + strChipCode + "\n");
			sb.append("终端号：\n" + strTerminalNum + "\n");
			sb.append("卡片序列号:\n" + strCardSequence);
			LogUtils.d("Pay", "onReceiveEMVStartResult=" + sb.toString());
			// IC-card path: only track 2 is available, and the EMV result bytes go in `icMsg`.
			cardInfo = new HashMap<String, String>();
			tradeTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime()); // 交易时间
			cardInfo.put("cardNo", strPAN); // 用户信息
			cardInfo.put("divNo", strChipCode); // 设备信息
			cardInfo.put("trackMsgTwo", strEncTracks2);
			cardInfo.put("Div_random", strRandomNum);
			// A two-character card sequence is left-padded to three, e.g. "01" becomes "001";
			// other lengths pass through unchanged.
			String seq = strCardSequence.length() == 2 ? "0" + strCardSequence : strCardSequence;
			cardInfo.put("seq", seq);
			cardInfo.put("icMsg", resultBytes);
			cardInfo.put("isICcard", "Yes"); // 交易信息
			cardInfo.put("diviDevice", "TY63250");
			cardInfo.put("transTime", tradeTime);
			String mbsSeqNo = TimeUtil.getCurrentTime("yyyyMMddHHmmss") + StringChange.get4Random();
			cardInfo.put("mbsSeqNo", mbsSeqNo);
			// Same layout as the magnetic path, but without tracks 1 and 3.
			String strOriData = strChipCode + strEncTracks2 + strEncPin+ strMd5
					+ tradeTime + mbsSeqNo;
			LogUtils.d("Pay", "DAY_YU 获取磁道信息 onReceiveCardInfo");
			LogUtils.d("Pay", "seimma 设备随机数：" + strRandomNum);
			requestMacDataEnc(strRandomNum,strOriData, intTimeOut);
		}

		@Override
		public void onReceiveEMVOnlineDataProcessResult(String resultBytes, String strScriptResult) {
			StringBuffer sb = new StringBuffer();
			sb.append("预留接口，暂未实现");

		}

		@Override
		public void onOpenCard(boolean openFlag) {

		}

		@Override
		public void onCloseCard(boolean closeFlag) {

		}

		@Override
		public void onResetCard(boolean resetFlag, String resetInfo) {

		}

		@Override
		public void onSendAPDU(String APDUOut) {

		}

		@Override
		public void onReceiveCloseDevice(boolean isClosed) {

		}

		@Override
		public void deviceDisconn() {

		}
	}

	/* 请求mac验证 */
	public void requestMacDataEnc(String bytArrRandom, String bytArrMacData,
			int intTimeOut) {
		// The concatenated data is hashed with `Md5.encode`. Both the random number and the digest
		// are parsed as hex strings into bytes, so both must be hex. The result arrives in
		// `onReceiveMacDataEnc`.
		String MD5 = Md5.encode(bytArrMacData); // 交易信息md5加密
		LogUtils.d("Pay", "md之后数据：" + MD5);
		byte[] bRandom = null;
		byte[] bMacData = null;
		bRandom = HexAscByteUtil.hexStr2ByteArr(bytArrRandom);
		bMacData = HexAscByteUtil.hexStr2ByteArr(MD5);
		posInstance.requestMacDataEnc(bRandom, bMacData, intTimeOut);
	}
	
	/* 签到 */
	public void requestPosSignUp(int intPosType, int intKeyIndex ,String strChipCode,
			String strEncData, int intTimeOut) {
		LogUtils.d("Pay", "请求签到");
		// Loads the server's key content into the terminal; the outcome arrives in
		// `onReceiveSignUp`.
		posInstance
				.requestPosSignUp(intPosType,intKeyIndex, strChipCode, strEncData, intTimeOut);

	}

	protected void sendHttpRequest(int taskId) {
		Task task = null;
		// Task 100 sends the chip code for sign-in. Task 7 sends the merchant number and chip
		// code, and the HMAC is computed over the parameters present at that moment, so it does
		// not cover itself.
		switch (taskId) {
		case 100:
			task = ApiUtil.getTask(ApiUtil.SIGN_UP_CODE, 100);
			task.addParam("deviceSn", tempKsn);
			task.addParam("deviceName", "TY63250");
			break;
		case 7:
			task = ApiUtil.getTask(ApiUtil.bind_device_url, taskId, true);
			task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
			task.addParam("psam_no", tempKsn);
			String hmac = task.getHMACM("API", ApiUtil.bind_device_suffix, task.getParams());
			task.addParam("hmac", hmac);
			break;
		default:
			break;
		}

		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

			@Override
			public void onException(int tag) {
				// On network failure, a toast is shown, the link is dropped if connected, and the
				// error code matching the task is reported.
				Toast.makeText(mContext, mContext.getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();
				switch (tag) {
				case 7:
					if (isDeviceConnected())
						stopConnectionDevice();
					callback(SwipeConfig.bind_device_err, "");
					break;
				case 100:
					if (isDeviceConnected())
						stopConnectionDevice();
					callback(SwipeConfig.device_sign_fail, null);
					break;
				default:
					break;
				}
			}

			@Override
			public void onComplete(String httpResult, int tag) {
				switch (tag) {
				case 100:
					// Only an explicit "true" or "false" in the `succeed` header is acted on; any
					// other value ends the flow with no callback.
					Datagram resultDatagram = new Datagram(httpResult);
					if ("true".equals(resultDatagram.getHeader("succeed"))) {
						String keyContent = resultDatagram.get("keyContent");
						LogUtils.d("Pay", "签到网络请求成功返回");
						requestPosSignUp(0,1, tempKsn,keyContent, 3000);
					}
					if ("false".equals(resultDatagram.getHeader("succeed"))) {
						isSign = false;
						LogUtils.d("Pay", "签到网络请求失败返回");
						callback(SwipeConfig.device_sign_fail, null);
						if (isDeviceConnected())
							stopConnectionDevice();
					}
					break;
				case 7:
					try {
						// The binding reply is JSON with a `header` object; its `succeed` field
						// decides the branch.
						JSONObject jsonObject = new JSONObject(httpResult);
						JSONObject header = jsonObject.getJSONObject("header");
						if ("true".equals(header.getString("succeed"))) {
							ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_ksn", tempKsn);
							ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_bluename", tempBlueName.replace("-LE", ""));
							UserData.getInstance().setTerminal_Status("true");
							UserData.getInstance().setTerminal_no(tempKsn);
							// Plain binding (tag 101) disconnects after success, while binding
							// started from sign-in keeps the connection.
							if (!isSign && isDeviceConnected())
								stopConnectionDevice();
							callback(SwipeConfig.bind_device_succ, tempKsn);
							LogUtils.d("Pay", "绑定机具请求成功  tempKsn:" + tempKsn);
						} else {
							LogUtils.d("Pay", "绑定机具请求失败 tempKsn:" + tempKsn);
							if (isDeviceConnected() )
								stopConnectionDevice();

							callback(SwipeConfig.bind_device_err, "");
							// Failure clears the stored terminal status and number and shows the
							// server's `error` text.
							UserData.getInstance().setTerminal_Status("false");
							UserData.getInstance().setTerminal_no("");
							showToast(header.getString("error"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// An unparsable reply is treated as a binding error.
						callback(SwipeConfig.bind_device_err, "");
					}
					break;
				default:
					break;
				}
			}
		});
	}
}
