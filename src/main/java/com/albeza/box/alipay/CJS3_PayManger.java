/*
 * Drives a WisePad card reader over Bluetooth LE as one shared PayManger and reports each outcome
 * through callback with a SwipeConfig code. Connecting scans for the reader's LE identity, and the
 * CallBackPos listener picks up every later reader event. Sign-in runs doTask(100), then the
 * sign-up HTTP request, then requestPosSignUp to load the returned working key, then
 * onReturnUpdateWorkingKeyResult, which saves the KSN or falls through to the bind request (task
 * 7). A swipe runs swiperCard, then checkCard, then onReturnCheckCardResult to build cardInfo and
 * the MAC input, then calculateMac, then onReturnMacResult. tempKsn, tempBlueName, strMd5,
 * cardInfo and isSign carry state between these asynchronous steps, so getSKN must have filled
 * tempKsn before sign-in or binding.
 */
package com.albeza.box.alipay;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.widget.Toast;

import com.bbpos.terminal.TerminalEnums;
import com.bbpos.wisepad.WisePadController;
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
import com.xml.parse.Datagram;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * M188/M198 刷卡机操作类
 */
public class CJS3_PayManger extends PayManger {
	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built object.
	 */
	private static volatile CJS3_PayManger instance = null;// 单例模式
	/**
	 * 设备型号标志：SwipeConfig.Device_M188 或 SwipeConfig.Device_M198
	 */
	private String deviceFlag;
	/**
	 * Created once by init. destroy sets it to null together with instance, so the next
	 * getInstance builds a new manager and a new controller.
	 */
	private WisePadController controller;
	private WisePadController.WisePadControllerListener callBackPos;
	/**
	 * Rebuilt on every card read in onReturnCheckCardResult and finished with the MAC in
	 * onReturnMacResult. It is the object sent with swiper_ok.
	 */
	Map<String, String> cardInfo;
	/**
	 * yyMMddHHmmss time of the current read. It is sent as transTime and is also part of the MAC
	 * input.
	 */
	String tradeTime;
	/**
	 * Taken from the md5 entry of the swiperCard data and joined into the MAC input, so it must be
	 * set before the card result arrives.
	 */
	String strMd5;
	/**
	 * Filled by onReturnDeviceInfo. It is used as deviceSn for sign-up and as psam_no for binding,
	 * and it is saved to preferences after either succeeds.
	 */
	private String tempKsn;
	/**
	 * Name of the device passed to connectionDevice. LE names are compared against it after "-LE"
	 * is removed.
	 */
	private String tempBlueName;
	/**
	 * True while a sign-in started by doTask(100) is still running. The bind success branch reads
	 * it to decide whether to keep the link open.
	 */
	private boolean isSign = false;
	/** 正在按 tempBlueName 找读卡器的蓝牙 LE 身份（名字带 "-LE"） */
	private boolean searching = false;
	/** 蓝牙 LE 扫描时长（秒） */
	private static final int SCAN_TIMEOUT = 15;
	/** 等刷卡/插卡的时长（秒） */
	private static final int CARD_TIMEOUT = 60;

	/**
	 * Private so that getInstance is the only way in. The application context is used, so the
	 * manager holds no Activity.
	 */
	private CJS3_PayManger() {
		this.mContext = CustomApplcation.getCustomApplcation();
		init();
	}

	/**
	 * Every call, not only the first one, overwrites deviceFlag on the shared instance. The latest
	 * caller's model therefore sets the scan filter and the diviDevice of later reads.
	 */
	public static CJS3_PayManger getInstance(String deviceFlag) {
		if (instance == null) {
			synchronized (CJS3_PayManger.class) {
				if (instance == null) {
					instance = new CJS3_PayManger();
					LogUtils.d("Pay", "初始化刷卡对象");
				}
			}
		}
		instance.deviceFlag = deviceFlag;
		return instance;
	}

	/* 初始化刷卡设备 */
	@Override
	public void init() {
		if (controller == null) {
			callBackPos = new CallBackPos();
			controller = new WisePadController(mContext, callBackPos);
			LogUtils.d("Pay", "初始WisePad设备对象");
		}
	}

	/**
	 * Stops the scan and the link before dropping the references. Clearing instance makes the next
	 * getInstance start from scratch.
	 */
	@Override
	public void destroy() {
		if (controller != null) {
			controller.stopBTv4Scan();
			controller.stopBTv4();
		}
		callBackPos = null;
		controller = null;
		instance = null;
		LogUtils.d("Pay", "销毁刷卡对象");
	}

	@Override
	public void stopConnectionDevice() {
		LogUtils.d("Pay", "断开蓝牙设备连接");
		// Cleared first, so a device-list refresh or scan timeout that arrives late does nothing.
		searching = false;
		controller.stopBTv4Scan();
		controller.stopBTv4();
	}

	/**
	 * 连接蓝牙刷卡设备：搜索到的是读卡器的经典蓝牙名字（如 M188xxxx），连接走它的蓝牙 LE 身份（M188xxxx-LE），
	 * 所以先按型号扫描 LE 设备，找到同名的再连
	 */
	@Override
	public void connectionDevice(Object obj) {
		// The argument must be a BluetoothDevice, because any other type throws ClassCastException
		// here.
		BluetoothDevice bluetooth = (BluetoothDevice) obj;
		tempBlueName = bluetooth.getName();
		if (TextUtils.isEmpty(tempBlueName)) {
			LogUtils.d("Pay", "没有蓝牙设备，连接失败");
			callback(SwipeConfig.device_error, "连接设备异常");
		} else {
			LogUtils.d("Pay", "蓝牙设备连接 " + tempBlueName);
			// Set before scanning so onBTv4DeviceListRefresh will accept a match. The scan is
			// filtered by deviceFlag, and if nothing matches within SCAN_TIMEOUT seconds,
			// onBTv4ScanTimeout reports the failure.
			searching = true;
			controller.startBTv4Scan(new String[] { deviceFlag }, SCAN_TIMEOUT);
		}
	}

	@Override
	public void cancelswiperCard() {
		LogUtils.d("Pay", "取消刷卡");
		controller.cancelCheckCard();
	}

	@Override
	public void getSKN() {
		LogUtils.d("Pay", "获取SKN");
		// The KSN arrives later, asynchronously, in onReturnDeviceInfo.
		controller.getDeviceInfo();
	}

	/**
	 * Left empty. Sign-in runs through doTask(100) instead.
	 */
	@Override
	public void sign() {
	}

	@Override
	public void doTask(int tag) {
		// Tag 100 starts sign-in (HTTP task 100) and tag 101 starts a plain bind (HTTP task 7).
		// isSign records which one started, because the bind result uses it. Any other tag is
		// ignored.
		switch (tag) {
		case 100:
			isSign = true;
			LogUtils.d("Pay", "发送签到请求");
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
		// Saved before the connection check, so it is overwritten even when the read does not
		// start.
		strMd5 = data.get("md5");
		if (deviceConnected) {
			LogUtils.d("Pay", "启动刷卡");
			// The money entry goes through MoneyTools.changeY2F before it is passed as the amount.
			// The reader accepts a swipe or an inserted chip and waits up to CARD_TIMEOUT seconds.
			controller.checkCard(TerminalEnums.CardEntryMode.SWIPE_OR_INSERT, MoneyTools.changeY2F(data.get("money")),
					CARD_TIMEOUT);
		} else {
			callback(SwipeConfig.no_device, mContext.getString(R.string.no_device));
		}
	}

	/* 请求mac验证：MAC 数据先做 MD5，由读卡器对 MD5 的字节算 MAC */
	public void requestMacDataEnc(String bytArrMacData) {
		String MD5 = Md5.encode(bytArrMacData);
		LogUtils.d("Pay", "md之后数据：" + MD5);
		// The Md5.encode result is treated as hex text, and a non-hex character would make
		// hexStr2ByteArr throw. The MAC arrives in onReturnMacResult.
		controller.calculateMac(HexAscByteUtil.hexStr2ByteArr(MD5));
	}

	/* 签到：把后台发下的工作密钥装进读卡器 */
	public void requestPosSignUp(String strEncData) {
		LogUtils.d("Pay", "请求签到");
		// An empty key fails the sign-in at once without touching the reader.
		if (TextUtils.isEmpty(strEncData)) {
			callback(SwipeConfig.device_sign_fail, null);
			return;
		}
		// Success or failure comes back in onReturnUpdateWorkingKeyResult.
		controller.updateWorkingKey(strEncData);
	}

	/**
	 * Receives the controller's events. Each handler either moves the sign-in or swipe chain to
	 * its next step or reports to callback.
	 */
	class CallBackPos implements WisePadController.WisePadControllerListener {

		@Override
		public void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) {
			// 只连名字（去掉 "-LE"）与选中的读卡器相同的那台
			for (BluetoothDevice device : foundDevices) {
				// Clearing searching on the first match means later refreshes from the same scan
				// are ignored. The scan is stopped before startBTv4 opens the link.
				if (searching && tempBlueName.equals(device.getName().replace("-LE", ""))) {
					searching = false;
					LogUtils.d("Pay", "找到蓝牙LE设备 " + device.getName());
					controller.stopBTv4Scan();
					controller.startBTv4(device);
					return;
				}
			}
		}

		@Override
		public void onBTv4ScanTimeout() {
			// Reports only while still searching. A timeout after a match, or after
			// stopConnectionDevice, is silent.
			if (searching) {
				searching = false;
				LogUtils.d("Pay", "没有找到蓝牙LE设备 " + tempBlueName);
				callback(SwipeConfig.device_error, "打开设备失败");
			}
		}

		@Override
		public void onBTv4Connected() {
			LogUtils.d("Pay", "打开设备成功");
			callback(SwipeConfig.open_device_ok, "打开设备成功");
		}

		@Override
		public void onBTv4Disconnected() {
			// Only logs. No callback is sent and no state changes.
			LogUtils.d("Pay", "设备断开连接");
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
			// Reply to getSKN. A missing or empty KSN gives device_error, otherwise getksn carries
			// the KSN.
			tempKsn = deviceInfo.get("ksn");
			LogUtils.d("Pay", "KSN:" + tempKsn);
			if (TextUtils.isEmpty(tempKsn)) {
				callback(SwipeConfig.device_error, "返回设备信息错误");
			} else {
				callback(SwipeConfig.getksn, tempKsn);
			}
		}

		@Override
		public void onReturnUpdateWorkingKeyResult(boolean success) {
			if (success) {
				LogUtils.d("Pay", "签到成功");
				// 已绑定的终端记下签到标记（当天日期加 KSN）、KSN 和蓝牙名，报 104；未绑定的先绑定
				if ("true".equals(UserData.getInstance().getTerminal_Status())) {
					isSign = false;
					// The stored value is today's date in yyyy-MM-dd followed directly by the KSN.
					ABPreferenceUtils.saveParam("is_sign", TimeUtil.getCurrentTime("yyyy-MM-dd") + tempKsn);
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_ksn", tempKsn);
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_bluename",
							tempBlueName.replace("-LE", ""));
					callback(SwipeConfig.connect_ok, null);
				} else {
					// For an unbound terminal, isSign stays true. The bind success branch then
					// keeps the link open and reports bind_device_succ instead of connect_ok.
					sendHttpRequest(7);
				}
			} else {
				LogUtils.d("Pay", "签到失败");
				callback(SwipeConfig.device_sign_fail, null);
			}
		}

		@Override
		public void onReturnCheckCardResult(TerminalEnums.CardReadError result, Hashtable<String, String> cardData) {
			// Only NO_CARD is treated as a timeout. ICC takes the chip branch below, and every
			// other result value is handled as a magnetic read.
			if (result == TerminalEnums.CardReadError.NO_CARD) {
				callback(SwipeConfig.device_error, "刷卡超时");
				return;
			}
			String strChipCode = cardData.get("ksn");
			String strEncTracks1 = cardData.get("encTrack1");
			String strEncTracks2 = cardData.get("encTrack2");
			String strEncTracks3 = cardData.get("encTrack3");
			String strRandomNum = cardData.get("randomNumber");
			cardInfo = new HashMap<String, String>();
			// Twelve digits, for example yyMMddHHmmss at 09:05:03 gives ...090503 at the end.
			tradeTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime()); // 交易时间
			cardInfo.put("cardNo", cardData.get("pan"));
			cardInfo.put("divNo", strChipCode);
			cardInfo.put("trackMsgTwo", strEncTracks2);
			cardInfo.put("Div_random", strRandomNum);
			cardInfo.put("transTime", tradeTime);
			cardInfo.put("expiryDate", cardData.get("expiryDate"));
			cardInfo.put("diviDevice", deviceFlag);
			// A yyyyMMddHHmmss stamp followed by StringChange.get4Random(). It is both sent and
			// joined into the MAC input.
			String mbsSeqNo = TimeUtil.getCurrentTime("yyyyMMddHHmmss") + StringChange.get4Random();
			cardInfo.put("mbsSeqNo", mbsSeqNo);
			String strOriData;
			if (result == TerminalEnums.CardReadError.ICC) {
				// 芯片卡：卡序列号补足 3 位，带 55 域；MAC 数据只有二磁道
				String seq = cardData.get("cardSequence");
				// "01" becomes "001" and a 3-character value is kept. Any other length, such as 1,
				// is passed as it is.
				cardInfo.put("seq", seq.length() == 2 ? "0" + seq : seq);
				cardInfo.put("icMsg", cardData.get("icData"));
				cardInfo.put("isICcard", "Yes");
				// Order is KSN, track 2, md5, tradeTime, mbsSeqNo. Java string concatenation turns
				// a null part into the text "null".
				strOriData = strChipCode + strEncTracks2 + strMd5 + tradeTime + mbsSeqNo;
			} else {
				cardInfo.put("trackMsgOne", strEncTracks1);
				cardInfo.put("trackMsgThree", strEncTracks3);
				cardInfo.put("isICcard", "No");
				strOriData = strChipCode + strEncTracks1 + strEncTracks2 + strEncTracks3 + strMd5 + tradeTime
						+ mbsSeqNo;
			}
			LogUtils.d("Pay", "设备随机数：" + strRandomNum);
			// cardInfo is not delivered yet. It is only delivered once the reader returns the MAC.
			requestMacDataEnc(strOriData);
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean cancelled) {
			LogUtils.d("Pay", "取消刷卡:" + cancelled);
		}

		@Override
		public void onReturnMacResult(String mac) {
			// Completes the cardInfo built by the most recent onReturnCheckCardResult.
			cardInfo.put("transMac", mac);
			cardInfo.put("newTransMacFlag", "yes");
			callback(SwipeConfig.swiper_ok, cardInfo);
			LogUtils.d("Pay", "刷卡成功");
		}

		@Override
		public void onError(WisePadController.Error error, String message) {
			LogUtils.d("Pay", "设备错误:" + error + " " + message);
			String msg;
			// Five controller errors get their own message and any other error gets the generic
			// one. All of them are sent as device_error.
			switch (error) {
			case FAIL_TO_START_BTV4:
				msg = "打开设备失败";
				break;
			case TIMEOUT:
				msg = "设备响应超时";
				break;
			case ILLEGAL_STATE:
				msg = "设备未签到";
				break;
			case DEVICE_BUSY:
				msg = "设备正在通信中";
				break;
			case COMM_LINK_UNINITIALIZED:
				msg = mContext.getString(R.string.no_device);
				break;
			default:
				msg = "设备异常";
				break;
			}
			callback(SwipeConfig.device_error, msg);
		}
	}

	/**
	 * Task 100 sends the KSN and model to the sign-up endpoint. Task 7 sends the merchant number
	 * and KSN with an hmac to the bind endpoint. The task id comes back as the tag in both
	 * callbacks.
	 */
	protected void sendHttpRequest(int taskId) {
		Task task = null;
		switch (taskId) {
		case 100:
			task = ApiUtil.getTask(ApiUtil.SIGN_UP_CODE, 100);
			task.addParam("deviceSn", tempKsn);
			task.addParam("deviceName", deviceFlag);
			break;
		case 7:
			task = ApiUtil.getTask(ApiUtil.bind_device_url, taskId, true);
			task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
			task.addParam("psam_no", tempKsn);
			// hmac 按已加的参数算，必须最后加
			String hmac = task.getHMACM("API", ApiUtil.bind_device_suffix, task.getParams());
			task.addParam("hmac", hmac);
			break;
		default:
			break;
		}

		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

			@Override
			public void onException(int tag) {
				// Every network failure shows network_err. For tags 7 and 100 it also drops an
				// open link and reports bind_device_err or device_sign_fail.
				Toast.makeText(mContext, mContext.getString(R.string.network_err), Toast.LENGTH_SHORT).show();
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
					// The sign-up reply is XML. A "true" succeed header loads keyContent into the
					// reader, "false" reports failure and disconnects, and any other value does
					// nothing.
					Datagram resultDatagram = new Datagram(httpResult);
					if ("true".equals(resultDatagram.getHeader("succeed"))) {
						LogUtils.d("Pay", "签到网络请求成功返回");
						requestPosSignUp(resultDatagram.get("keyContent"));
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
						// The bind reply is JSON, read through header.succeed and header.error.
						JSONObject header = new JSONObject(httpResult).getJSONObject("header");
						if ("true".equals(header.getString("succeed"))) {
							// Keys are prefixed with the user's phone, so each account keeps its
							// own reader. UserData is then marked as bound to this KSN.
							ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_ksn", tempKsn);
							ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_bluename",
									tempBlueName.replace("-LE", ""));
							UserData.getInstance().setTerminal_Status("true");
							UserData.getInstance().setTerminal_no(tempKsn);
							// 签到途中的绑定保持连接；单纯绑定成功后断开
							if (!isSign && isDeviceConnected())
								stopConnectionDevice();
							callback(SwipeConfig.bind_device_succ, tempKsn);
							LogUtils.d("Pay", "绑定机具请求成功  tempKsn:" + tempKsn);
						} else {
							// Failure disconnects, clears the terminal status and number in
							// UserData, and shows the server's error text.
							LogUtils.d("Pay", "绑定机具请求失败 tempKsn:" + tempKsn);
							if (isDeviceConnected())
								stopConnectionDevice();
							callback(SwipeConfig.bind_device_err, "");
							UserData.getInstance().setTerminal_Status("false");
							UserData.getInstance().setTerminal_no("");
							showToast(header.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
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
