/*
 * Drives an audio-jack card reader through the CSwiper library and reports each outcome through
 * callback with a SwipeConfig code. One lazily created instance owns the controller and its
 * CSwiperListener. getSKN reads the device serial (KSN) on a background thread, then either
 * reports connect_ok when the user's terminal is already bound or sends a bind request. doTask and
 * sendHttpRequest handle sign-in (tag 100) and binding (tag 7), and a successful sign-in reply
 * passes its key to requestPosSignUp. swiperCard starts an EMV read whose decoded data
 * onDecodeCompleted turns into the map sent with swiper_ok.
 */
package com.albeza.box.alipay;

import android.annotation.SuppressLint;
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
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.itron.android.ftf.Util;
import com.itron.android.lib.Logger;
import com.itron.cswiper4.CSwiper;
import com.itron.cswiper4.CSwiperStateChangedListener;
import com.itron.cswiper4.DecodeResult;
import com.itron.protol.android.TransactionDateTime;
import com.itron.protol.android.TransactionInfo;
import com.itron.protol.android.TransationCurrencyCode;
import com.itron.protol.android.TransationNum;
import com.itron.protol.android.TransationTime;
import com.itron.protol.android.TransationType;
import com.xml.parse.Datagram;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CJS2_Itron_PayManger extends PayManger {

	/**
	 * Volatile so the double-checked locking in getInstance sees a fully built object; destroy
	 * sets it back to null, so the next getInstance builds a new manager.
	 */
	private static volatile CJS2_Itron_PayManger instance = null;
	/**
	 * stopConnectionDevice and the failure path in swiperCard set this to null, and init only
	 * builds a controller while it is null.
	 */
	public CSwiper cSwiperController;
	private CSwiperListener cSwiperListener;
	/**
	 * Rebuilt on each onDecodeCompleted and handed to callback together with swiper_ok.
	 */
	Map<String, String> cardInfo;
	String strMd5;
	// 音频刷卡器没有蓝牙名称，保存的设备名为空
	private String tempBlueName = "";
	/**
	 * Set only by getSKN; the sign-in stamp, the saved preferences and both HTTP requests read it,
	 * so they rely on getSKN having run first.
	 */
	private String tempKsn;
	String tradeTime;
	boolean isIC = false;
	protected static long startTime;
	/**
	 * Default amount, replaced by the "money" entry each time swiperCard is called.
	 */
	String strMoney = "100";
	/**
	 * True while a sign-in started by doTask(100) is in progress; the bind reply leaves the reader
	 * connected while this is true and disconnects it otherwise.
	 */
	private boolean isSign = false;
	private int intTimeOut = 3000;
	/**
	 * getSKN reads the KSN only while this is false, and sets it to false again when its thread
	 * ends.
	 */
	private boolean thrun = false;
	boolean intest = false;
	/**
	 * True only while statEmvSwiper is running on the swipe thread.
	 */
	private boolean isRunning = false;

	private CJS2_Itron_PayManger() {
		mContext = CustomApplcation.getCustomApplcation();
		this.init();
	}

	/**
	 * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
	 * and the second check stops two threads that both saw null from building two managers.
	 */
	public static CJS2_Itron_PayManger getInstance() {
		if (instance == null) {
			synchronized (CJS2_Itron_PayManger.class) {
				if (instance == null) {
					instance = new CJS2_Itron_PayManger();
					LogUtils.d("Pay", "初始化刷卡对象");
				}
			}
		}
		return instance;
	}

	@Override
	public void init() {
		// Repeated init calls reuse the existing controller; the swiperCard error path nulls the
		// field first so this builds a fresh one.
		if (cSwiperController == null) { // 初始化设备
			cSwiperListener = new CSwiperListener();
			cSwiperController = CSwiper.GetInstance(mContext, cSwiperListener);
			LogUtils.d("Pay", "初始itron设备对象");
		}

	}

	/**
	 * 音频刷卡器插在耳机口上即为已连接：耳机插拔状态由 ReceiverListener 报给 CustomApplcation
	 */
	@Override
	public boolean isDeviceConnected() {
		return CustomApplcation.getCustomApplcation().isDevocestate();
	}

	@Override
	public void sign() {
	}

	@Override
	public void getSKN() {
		// The KSN read and every callback it triggers run on this new thread, not on the caller's
		// thread.
		new Thread(){
			public void run(){
				LogUtils.d("Pay", "获取SKN");
				if (!thrun) {
					intest = true;
					try {
						// The KSN read from the device is kept in tempKsn, which the empty check
						// below and every saved value and request use.
						tempKsn = cSwiperController.getKSN();
						if (TextUtils.isEmpty(tempKsn)) {
							callback(SwipeConfig.device_error, "返回设备信息错误");
						} else {
							callback(SwipeConfig.getksn, tempKsn);
							// For an already bound terminal, is_sign is stamped with the
							// yyyy-MM-dd date followed by the KSN; doTask(100) compares against
							// the same string to skip a second sign-in that day.
							if("true".equals(UserData.getInstance().getTerminal_Status())){
								isSign = false;
								ABPreferenceUtils.saveParam("is_sign", TimeUtil.getCurrentTime("yyyy-MM-dd") + tempKsn);
								ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_ksn", tempKsn);
								ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_bluename", tempBlueName.replace("-LE", ""));
								callback(SwipeConfig.connect_ok, null);
							}else{
								// Unbound terminal: the tag 7 reply handler in sendHttpRequest
								// reports bind_device_succ or bind_device_err.
								sendHttpRequest(7);
							}
						}
					} catch (IllegalStateException e) {
						callback(SwipeConfig.device_error, "获取设备信息错误");
					}finally{
						// Runs on success and on failure, so intest is true only during the KSN
						// read.
						intest = false;
					}
				}
				thrun = false;
			}
		}.start();
	}

	@Override
	public void connectionDevice(Object object) {

	}

	@Override
	public void stopConnectionDevice() {
		// After a successful delete the field is nulled so init can build a new controller and
		// later calls skip the device; if deleteCSwiper throws, the exception is ignored and the
		// field keeps the old controller.
		if (cSwiperController != null) {
			try {
				LogUtils.d("Pay", "del device");
				cSwiperController.deleteCSwiper();
				cSwiperController = null;
			} catch (IllegalStateException e) {
			}
		}
	}

	@Override
	public void cancelswiperCard() {
		if (cSwiperController != null) {
			LogUtils.d("Pay", "取消刷卡");
			cSwiperController.Cancellastcmd();
		}
	}

	@Override
	public void doTask(int tag) {
		// Tag 100 signs in, 101 only binds the device; any other tag is ignored.
		switch (tag) {
		case 100:
			isSign = true;
			LogUtils.d("Pay", "发送签到请求");
			String signStatus = ABPreferenceUtils.getStringParam("is_sign", "0");
			// Sign-in is skipped when is_sign already holds today's date joined with the current
			// KSN; then this branch behaves like getSKN's bound/unbound choice.
			if ((TimeUtil.getCurrentTime("yyyy-MM-dd") + tempKsn).equals(signStatus)) {
				if("true".equals(UserData.getInstance().getTerminal_Status())){
					isSign = false;
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_ksn", tempKsn);
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone() + "_bluename", tempBlueName.replace("-LE", ""));
					callback(SwipeConfig.connect_ok, null);
				}else{
					sendHttpRequest(7);
				}
			} else {
				// A successful reply to this request writes the returned key to the reader through
				// requestPosSignUp.
				sendHttpRequest(100);
			}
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

	@Override
	public void swiperCard(HashMap<String, String> data) {
		// A missing key in data leaves the field null; the money value is passed to statEmvSwiper
		// as the amount.
		strMd5 = data.get("md5");
		strMoney = data.get("money");
		// Only starts when the headset-port state reports a reader; otherwise no_device is
		// reported with the localized message.
		if (isDeviceConnected()) {
			new Thread() {
				@SuppressLint("SimpleDateFormat")
				public void run() {
					try {
						Logger logger = Logger.getInstance(mContext.getClass());
						logger.setDebug(false);
						isRunning = true;
						TransactionInfo transactionInfo = new TransactionInfo();
						Date date = new Date();
						
						// Date and time are taken from the same Date object, so they cannot
						// straddle midnight; at 09:05:30 the time part is "090530".
						TransactionDateTime tdt = new TransactionDateTime();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
						tdt.setDateTime(dateFormat.format(date));
						TransationTime tt = new TransationTime();
						SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
						tt.setTime(timeFormat.format(date));
						
						TransationCurrencyCode tcc = new TransationCurrencyCode();
						tcc.setCode("0156");
						TransationNum tn = new TransationNum();
						tn.setNum("00000001");
						TransationType to = new TransationType();
						to.setType("00");
						transactionInfo.setDateTime(tdt);
						transactionInfo.setCurrencyCode(tcc);
						transactionInfo.setNum(tn);
						transactionInfo.setTime(tt);
						transactionInfo.setType(to);
						
						String byte0 = "00100000";
						String byte1 = "00000010";
						int byteStr = Util.binaryStr2Byte(byte0);
						int byteStr1 = Util.binaryStr2Byte(byte1);
						
						int transactionType = 0;
						int timeout = 50;
						// 4 字节标志位，后两字节为 0
						cSwiperController.statEmvSwiper((byte)transactionType,  new byte[]{(byte) byteStr,(byte) byteStr1, 0, 0}, null, strMoney, null,timeout,transactionInfo);
						isRunning = false;
						
					} catch (IllegalStateException e) {
						// 设备拒绝指令：删除刷卡器后重建一个，之后的调用不再用已删除的对象
						cSwiperController.deleteCSwiper();
						cSwiperController = null;
						isRunning = false;
						init();
					}
				};
			}.start();
		} else {
			callback(SwipeConfig.no_device, mContext.getString(R.string.no_device));
		}
	}

	/**
	 * CSwiper calls these methods on reader events: error events become device_error, waiting
	 * states become swiper_ing and a completed decode becomes swiper_ok.
	 */
	class CSwiperListener implements CSwiperStateChangedListener {

		@Override
		public void onCardSwipeDetected() {

		}

		@Override
		public void onDecodeError(DecodeResult decodeResult) {
			// The reader is stopped for every decode error except DECODE_SWIPE_FAIL, and only CRC,
			// unknown and communication errors produce a callback, so a plain swipe failure
			// reports nothing here.
			if (decodeResult != DecodeResult.DECODE_SWIPE_FAIL) {
				cSwiperController.stopCSwiper();
			}
			DecodeResult result = DecodeResult.DECODE_SWIPE_FAIL;
			if (decodeResult == DecodeResult.DECODE_CRC_ERROR)
				callback(SwipeConfig.device_error, "校验错误");
			if (decodeResult == DecodeResult.DECODE_UNKNOWN_ERROR)
				callback(SwipeConfig.device_error, "异常错误");
			if (decodeResult == DecodeResult.DECODE_COMM_ERROR)
				callback(SwipeConfig.device_error, "通讯错误");
		}

		@Override
		public void onInterrupted() {
			callback(SwipeConfig.device_error, "用户中断操作");
		}

		@Override
		public void onNoDeviceDetected() {
			callback(SwipeConfig.device_error, "未检测到刷卡设备");
		}

		@Override
		public void onTimeout() {
			callback(SwipeConfig.device_error, "操作超时");
		}

		@Override
		public void onDecodingStart() {

		}

		@Override
		public void onWaitingForCardSwipe() {
			callback(SwipeConfig.swiper_ing, "请刷卡或者插卡..");
		}

		@Override
		public void onWaitingForDevice() {
			callback(SwipeConfig.swiper_ing, "查找设备中..");
		}

		@Override
		public void onDevicePlugged() {

		}

		@Override
		public void onDeviceUnplugged() {

		}

		@Override
		public void onError(int errcode, String message) {
			callback(SwipeConfig.device_error, "error" + message);
		}

		@Override
		public void onDecodeCompleted(String formatID, String ksn,
				String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN,
				String pan, String expiryDate, String cardHolderName,
				String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data) {
			cardInfo = new HashMap<String, String>();
			
			// yyMMddHHmmss gives a twelve-digit stamp, for example ending in "140509" at 14:05:09;
			// it is sent as transTime.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
			tradeTime = simpleDateFormat.format(Calendar.getInstance().getTime());
			StringBuffer strb = new StringBuffer();
			strb.append("formatID:" + formatID + "\n");
			strb.append("ksn:" + ksn + "\n");
			strb.append("track1Length :" + track1Length + "\n");
			strb.append("track2Length:" + track2Length + "\n");
			strb.append("track3Length:" + track3Length + "\n");
			// 磁道密文、有效期、持卡人姓名和 55 域（含卡号）不写进日志
			strb.append("randomNumber: " + randomNumber + "\n");
			strb.append("maskedPAN :" + maskedPAN + "\n");
			strb.append("tradeTime : " + tradeTime + "\n");
			
			// Both stay empty when the reader passes null arrays; an empty serial number is what
			// marks a magnetic-stripe read below.
			String cardSeriNoStr = "";
			String ic55DataStr = "";
			
			if (cardSeriNo != null) {
				cardSeriNoStr = Util.BinToHex(cardSeriNo, 0, cardSeriNo.length);
			}
			if (ic55Data != null) {
				ic55DataStr = Util.BinToHex(ic55Data, 0, ic55Data.length);
			}
			
			strb.append("mac: " + mac + "\n");
			strb.append("cardType: " + cardType + "\n");
			strb.append("cardSeriNo: " + cardSeriNoStr);
			LogUtils.d("Pay", strb.toString());
				// maskedPAN is sent under cardNo and the KSN under divNo; these keys are what the
				// swiper_ok receiver reads.
				cardInfo.put("divNo", ksn);
				cardInfo.put("track1Length", track1Length + "");
				cardInfo.put("track2Length", track2Length + "");
				cardInfo.put("track3Length", track3Length + "");
				cardInfo.put("trackMsg", encTracks);
				cardInfo.put("cardNo", maskedPAN);
				cardInfo.put("expiryDate", expiryDate);
				cardInfo.put("transTime", tradeTime);
				cardInfo.put("Div_random", randomNumber);
				cardInfo.put("newTransMacFlag", "yes");
				cardInfo.put("diviDevice", "TY63250");
			// A card serial number means an IC card, so seq, icMsg and isICcard "Yes" are added; a
			// one-byte serial such as "01" is padded to three characters, "001".
			if (!TextUtils.isEmpty(cardSeriNoStr)){
				if (cardSeriNoStr.length() == 2) {
					cardSeriNoStr = "0" + cardSeriNoStr;
				}
				cardInfo.put("seq", cardSeriNoStr);
				cardInfo.put("icMsg", ic55DataStr);
				cardInfo.put("isICcard", "Yes");
			}else{
				cardInfo.put("isICcard", "No");
			}
			callback(SwipeConfig.swiper_ok, cardInfo);
		}

		@Override
		public void EmvOperationWaitiing() {
			LogUtils.d("Pay", "EmvOperationWaitiing ic卡插入，请勿拔出");
			callback(SwipeConfig.swiper_ing, "ic卡插入，请勿拔出");
		}

		@Override
		public void onICResponse(int result, byte[] resuiltScript, byte[] data) {
			LogUtils.d("ic回写");
			if (resuiltScript != null) {
				Util.BinToHex(resuiltScript, 0, resuiltScript.length);
			}
			if (data != null) {
				Util.BinToHex(data, 0, data.length);
			}
		}
	}

	@Override
	public void destroy() {
		// Clearing instance makes the next getInstance build a new manager, whose constructor runs
		// init and creates a new controller.
		this.cSwiperListener = null;
		this.cSwiperController = null;
		instance = null;
		LogUtils.d("Pay", "销毁刷卡对象");
	}

	public void requestMacDataEnc(String bytArrRandom, String bytArrMacData,
			final int intTimeOut) {
		LogUtils.d("Pay", "md之前数据：" + bytArrMacData);
		// The MAC data is hashed with Md5.encode and logged both before and after hashing.
		bytArrMacData = Md5.encode(bytArrMacData);
		LogUtils.d("Pay", "md之后数据：" + bytArrMacData);
		HexAscByteUtil.hexStr2ByteArr(bytArrRandom);
		HexAscByteUtil.hexStr2ByteArr(bytArrMacData);
	}

	/**
	 * Called from the sign-in reply with the server's keyContent as strEncData.
	 */
	public void requestPosSignUp(int intPosType, int intKeyIndex,
			String strChipCode, String strEncData, final int intTimeOut) {
		LogUtils.d("Pay", "请求签到");
		// 工作密钥写入刷卡器；104 或绑定已由 getSKN 报出，这里只报写入失败
		if (!cSwiperController.updateWorkKey(strEncData)) {
			callback(SwipeConfig.device_sign_fail, "");
		}
	}

	/**
	 * 网络请求
	 */
	protected void sendHttpRequest(int taskId) {
		// Only ids 100 and 7 build a task; the same id comes back as tag in onComplete and
		// onException and picks the handler there.
		Task task = null;
		switch (taskId) {
		case 100:// 签到
			task = ApiUtil.getTask(ApiUtil.SIGN_UP_CODE, taskId);
			task.addParam("deviceSn", tempKsn);
			task.addParam("deviceName", "TY63250");
			break;
		case 7:
			task = ApiUtil.getTask(ApiUtil.bind_device_url, taskId, true);
			task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
			task.addParam("psam_no", tempKsn);
			// The HMAC covers the parameters added so far, so merchant_no and psam_no must be
			// added before it and hmac itself last.
			String strHmac_table = task.getHMACM("API", ApiUtil.bind_device_suffix, task.getParams());
			task.addParam("hmac", strHmac_table);
			break;
		}
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onComplete(String response, int tag) {
				Datagram dataParam = null;
				switch (tag) {
				case 100:// 签到
					dataParam = new Datagram(response);
					// A succeed header of "true" writes the key to the reader, "false" reports
					// bind_device_err and disconnects, and any other value does nothing.
					if ("true".equals(dataParam.getHeader("succeed"))) {
						String mingkey = dataParam.get("keyContent");
						LogUtils.d("Pay",
								"签到网络请求成功返回");
						requestPosSignUp(0, 1, tempKsn, mingkey, 3000);
					}
					if ("false".equals(dataParam.getHeader("succeed"))) {
						isSign = false;
						LogUtils.d("Pay",
								"签到网络请求失败返回");
						callback(SwipeConfig.bind_device_err, "");
						if (isDeviceConnected()) {
							stopConnectionDevice();
						}
					}
					break;
				case 7:
					try {
						JSONObject object = new JSONObject(response);
						JSONObject header = object.getJSONObject("header");
						// On success the KSN and device name are saved under phone-prefixed keys
						// and the terminal is marked bound, so later getSKN and doTask calls
						// report connect_ok without contacting the server.
						if ("true".equals(header.getString("succeed"))) {
							ABPreferenceUtils.saveParam(UserData.getInstance()
									.getPhone() + "_ksn", tempKsn);
							ABPreferenceUtils.saveParam(UserData.getInstance()
									.getPhone() + "_bluename", tempBlueName.replace("-LE", ""));
							UserData.getInstance().setTerminal_Status("true");
							UserData.getInstance().setTerminal_no(tempKsn);
							// A bind that follows a sign-in keeps the reader connected; a plain
							// bind disconnects it.
							if (!isSign && isDeviceConnected()) {
								stopConnectionDevice();
							}
							callback(SwipeConfig.bind_device_succ, tempKsn);
							LogUtils.d("Pay", "绑定机具请求成功"+""+"  tempKsn:"+tempKsn);
						} else {
							LogUtils.d("Pay", "绑定机具请求失败"+""+" tempKsn:"+tempKsn);
							if (isDeviceConnected()) {
								stopConnectionDevice();
							}
							callback(SwipeConfig.bind_device_err, "");
							UserData.getInstance().setTerminal_Status("false");
							UserData.getInstance().setTerminal_no("");
							// The user sees the error text from the server's header.
							showToast(header.getString("error"));
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON is only printed, so no callback reaches
						// the caller.
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onException(int tag) {
				// Every network failure shows a toast, then disconnects the reader for either
				// known tag.
				Toast.makeText(mContext,
						mContext.getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();
				switch (tag) {
				case 100:// 签到
					if (isDeviceConnected()) {
						stopConnectionDevice();
					}
					break;
				case 7:
					if (isDeviceConnected()) {
						stopConnectionDevice();
					}
					break;
				default:
					break;
				}
			}

		});

	}
}
